/*
 * Reads a whole asset file as UTF-8 text once, when the object is built. Callers can then turn
 * that cached text into objects of any type Gson can map, as often as they like.
 */
package com.alex.fms.legalstatuschecker.json;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

/**
 * Returns {@link Object} constructed from given resource file.
 *
 */
public class JSONResourceReader {

    private static final String LOGTAG = JSONResourceReader.class.getSimpleName();
    /**
     * Holds the asset text with its line breaks removed, because readLine drops line terminators.
     * JSON tolerates this, since whitespace between its tokens carries no meaning.
     */
    private String jsonString;

    /**
     * Constructs JSONResourceReader from given resource file
     *
     * @param assetManager asset manager used to open the file
     * @param fileName     resource file name from which the {@link Object} will be constructed
     */
    public JSONResourceReader(AssetManager assetManager, String fileName) {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(assetManager.open(fileName), "UTF-8"));
            String str;
            while ((str = in.readLine()) != null) {
                builder.append(str);
            }
            in.close();
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, e.getMessage());
        } catch (IOException e) {
            Log.e(LOGTAG, e.getMessage());
        }
        jsonString = builder.toString();
    }

    /**
     * Constructs {@link Object} from current JSON
     *
     * @param type type of {@link Object}
     * @return constructed {@link Object}
     */
    public <T> T constructUsingGson(final Type type) {
        // A fresh Gson is built on every call. Taking a Type rather than a Class lets callers ask
        // for generic targets such as a typed list.
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonString, type);
    }
}
