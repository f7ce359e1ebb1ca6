package com.fennotia.migrant.json;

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
 * Reading JSON file and convert it using GSON (bind JSON entities into JAVA objects)
 *
 */
public class JSONResourceReader {
	/**
	 * Log-cat TAG
	 */
	private static final String LOGTAG = JSONResourceReader.class
			.getSimpleName();

	private String jsonString;

	/**
	 * Reads the whole asset as UTF-8 when constructed. On an I/O error it logs and keeps what was
	 * read so far, which is empty if the asset could not be opened.
	 */
	public JSONResourceReader(AssetManager assetManager, String jsonPath) {
		StringBuilder jsonBuilder = new StringBuilder();
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(assetManager.open(jsonPath), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line breaks; JSON treats them as whitespace, so the joined text
				// parses the same.
				jsonBuilder.append(line);
			}
			reader.close();
		} catch (UnsupportedEncodingException ex) {
			Log.e(LOGTAG, ex.getMessage());
		} catch (IOException ex) {
			Log.e(LOGTAG, ex.getMessage());
		}

		jsonString = jsonBuilder.toString();
	}

	/**
	 * Create object/entity using GSON, declare type with TypeToken
	 * 
	 * @param type
	 *            Gson's TypeToken representation of single entity or
	 *            list of entities
	 * @return type that was declared by calling object
	 */
	public <T> T constructUsingGson(Type type) {
		Gson gson = new GsonBuilder().create();
		// Gson returns null for empty input, so a missing asset yields null.
		return gson.fromJson(jsonString, type);
	}

}
