/*
 * Posts an unresolved-entry check to the info-passport endpoint on a background thread while a
 * modal progress dialog is shown, then displays the server's answer in an alert. doInBackground
 * always returns a two-element array of title and message, so onPostExecute indexes it without
 * checks; every failure path, including network errors and malformed JSON, is reduced to a fixed
 * Russian error title and text.
 */
package com.fennotia.migrant.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.fennotia.migrant.requests.UnresolvedEntryRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class UnresolvedEntrySendRequestTask extends AsyncTask<Void, Void, String[]> {
    private UnresolvedEntryRequest unresolvedEntryRequest;
    private ProgressDialog progressDialog;
    private Context context;
    private String progressDialogTitle;
    private String progressDialogMessage;
    private final String postUrl = "https://docs-check.example/api/info-passport";

    /**
     * The context must be able to host dialogs, since both the progress dialog and the result
     * alert are built from it.
     */
    public UnresolvedEntrySendRequestTask(Context context, UnresolvedEntryRequest unresolvedEntryRequest, String progressDialogTitle, String progressDialogMessage) {
        this.context = context;
        this.unresolvedEntryRequest = unresolvedEntryRequest;
        this.progressDialogTitle = progressDialogTitle;
        this.progressDialogMessage = progressDialogMessage;
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = ProgressDialog.show(context, this.progressDialogTitle, this.progressDialogMessage, true);
    }

    @Override
    protected String[] doInBackground(Void... objects) {
        String title = "";
        String mesage = "";
        try {
            String response = Jsoup.connect(this.postUrl).timeout(30000).ignoreContentType(true).data(this.unresolvedEntryRequest.toParams()).method(Connection.Method.POST).execute().body();
            JSONObject json = new JSONObject(response);

            // A missing or non-boolean status reads as false, so such a reply takes the error
            // branch and shows the message field, which becomes an empty string when absent.
            boolean result = json.optBoolean("status");
            if (result) {
                JSONObject mesObj = json.optJSONObject("message");
                StringBuilder messages = new StringBuilder();
                // If the message object is missing this call throws and the catch supplies the
                // generic error; a missing messages array throws the same way at the length check
                // below.
                JSONArray mesArr = mesObj.optJSONArray("messages");
                if(mesArr.length() > 0) {
                    for (int i = 0; i < mesArr.length(); i++) {
                        // Entries are joined with no separator and tabs are stripped afterwards,
                        // so ["a\t", "b"] becomes ab.
                        messages.append(mesArr.get(i).toString());
                    }
                    title = mesObj.optString("title");
                    mesage = messages.toString().replace("\t", "");
                }else{
                    title = "Ошибка";
                    mesage = "Произошла ошибка при соединении с сервером. попробуйте еще раз.";
                }
            } else {
                title = "Ошибка";
                mesage = json.optString("message");
            }
        } catch (Exception exc) {
            // The exception goes to Crashlytics before the user-facing text replaces it, so its
            // cause never reaches the dialog.
            Crashlytics.logException(exc);
            title = "Ошибка";
            mesage = "Произошла ошибка при соединении с сервером. попробуйте еще раз.";
        }
        return new String[]{title, mesage};
    }

    @Override
    protected void onPostExecute(String... params) {
        String errorTitle = params[0];
        String errorsMessages = params[1];
        // Dismisses the dialog opened in onPreExecute before the result alert appears.
        progressDialog.dismiss();
        AlertDialog resultDialog = new AlertDialog.Builder(this.context).create();
        resultDialog.setTitle(errorTitle);
        resultDialog.setMessage(errorsMessages);
        resultDialog.show();
    }
}
