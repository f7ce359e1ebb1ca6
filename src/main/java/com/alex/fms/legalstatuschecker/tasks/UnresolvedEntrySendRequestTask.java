/*
 * Submits an unresolved-entry request form in the background and shows the server's answer in an
 * alert dialog. onPreExecute opens an indeterminate progress dialog. doInBackground posts the form
 * fields with the supplied cookies and scrapes a title and a message from the returned HTML.
 * onPostExecute dismisses the progress dialog and displays the pair. Every failure is folded into
 * a title and message, so the alert always appears.
 */
package com.alex.fms.legalstatuschecker.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.alex.fms.legalstatuschecker.requests.UnresolvedEntryRequest;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * This task sends an unresolved entry request and shows the result
 */
public class UnresolvedEntrySendRequestTask extends AsyncTask<Void, Void, String[]> {

    private final String postUrl = "https://services.fms.gov.ru/info-service.htm";
    private Context context = null;
    private UnresolvedEntryRequest unresolvedEntryRequest = null;
    private Map<String, String> cookies = null;
    private String progressDialogTitle = "";
    private String progressDialogMessage = "";
    private ProgressDialog progressDialog;

    /**
     * Constructs {@link UnresolvedEntrySendRequestTask}
     *
     * @param context                  context of calling class
     * @param unresolvedEntryRequest   request which will be send
     * @param progressDialogTitle      title of progress dialog
     * @param progressDialogMessage    message of progress dialog
     * @param cookies                  cookies which will be used to send request
     */
    public UnresolvedEntrySendRequestTask(Context context, UnresolvedEntryRequest unresolvedEntryRequest,
                                          String progressDialogTitle, String progressDialogMessage, Map<String, String> cookies) {
        super();
        this.context = context;
        this.unresolvedEntryRequest = unresolvedEntryRequest;
        this.progressDialogTitle = progressDialogTitle;
        this.progressDialogMessage = progressDialogMessage;
        this.cookies = cookies;
    }

    @Override
    protected void onPreExecute() {
        // onPostExecute needs the dialog stored here, because it dismisses it before showing the
        // result.
        progressDialog = ProgressDialog.show(context, progressDialogTitle, progressDialogMessage, true);
    }

    @Override
    protected String[] doInBackground(Void... params) {
        String errorTitle = "";
        String errorMessage = "";
        try {
            // The form fields come from the request's toParams. The call waits up to 30000 ms,
            // then fails with an exception that the catch below handles.
            Connection.Response res = Jsoup.connect(postUrl).timeout(30000).cookies(cookies)
                    .data(unresolvedEntryRequest.toParams()).method(Connection.Method.POST).execute();
            Document doc = res.parse();
            Element errorDiv = doc.getElementById("error_div");
            // When error_div is present, each li becomes a sentence followed by ". ", so items "A"
            // and "B" give "A. B. ". The title comes from the first error-description-text
            // element.
            if (errorDiv != null) {
                Elements errors = errorDiv.getElementsByTag("li");
                StringBuilder errorsMessages = new StringBuilder();
                for (Element el : errors)
                    errorsMessages.append(el.text() + ". ");
                errorTitle = errorDiv.getElementsByClass("error-description-text").first().text();
                errorMessage = errorsMessages.toString();
            } else {
                // With neither error_div nor r_result on the page, a fixed fallback title and
                // message are used.
                Element result = doc.getElementsByClass("r_result").first();
                if (result == null) {
                    errorTitle = "Ошибка";
                    errorMessage = "Произошла ошибка при подаче заявления";
                } else {
                    // The title is the first span inside r_result. The message joins its li items
                    // in the same way, or uses the first strong element when there are none.
                    errorTitle = result.getElementsByTag("span").first().text();
                    Elements resultUl = result.getElementsByTag("li");
                    if (resultUl.size() > 0) {
                        StringBuilder resultMessages = new StringBuilder();
                        for (Element el : resultUl)
                            resultMessages.append(el.text() + ". ");
                        errorMessage = resultMessages.toString();
                    } else
                        errorMessage = result.getElementsByTag("strong").first().text();
                }
            }
        } catch (Exception exc) {
            // Catches network errors and also the exception thrown when an expected span, strong
            // or error-description-text element is missing, since first() then yields null. Both
            // are reported as a connection failure.
            Crashlytics.logException(exc);
            errorTitle = "Ошибка";
            errorMessage = "Произошла ошибка при соединении с сервером. попробуйте еще раз.";
        }

        // Index 0 holds the title and index 1 the message, which onPostExecute reads in that
        // order.
        return new String[]{errorTitle, errorMessage};
    }

    @Override
    protected void onPostExecute(String... params) {
        String errorTitle = params[0];
        String errorsMessages = params[1];

        progressDialog.dismiss();

        AlertDialog resultDialog = new AlertDialog.Builder(context).create();
        resultDialog.setTitle(errorTitle);
        resultDialog.setMessage(errorsMessages);
        resultDialog.show();
    }
}
