/*
 * Fetches a form description from the docs-check API on a background thread, pulls a cookie value
 * and a captcha image address out of its JSON, downloads that image and shows it in the supplied
 * views. onPreExecute hides the captcha area and shows the progress views, doInBackground does all
 * network work and stores the cookie in a field, and onPostExecute either reveals the image or
 * offers a retry button. getCookies returns the empty string until the background step has found a
 * cookie entry.
 */
package com.fennotia.migrant.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CaptchaTask extends AsyncTask<Void, Void, Bitmap> {
    private ProgressBar progressBar;
    private ImageView imageView;
    private Button updateCaptchaButton;
    private String formUrl = "";
    private final String hostUrl = "https://docs-check.example/api/";
    LinearLayout captchaProgressLayout;
    LinearLayout captchaLayout;
    private String cookies = "";

    /**
     * Arguments are positional and cast without checks: progress layout, captcha layout, progress
     * bar, image view, refresh button, then the form path appended to the host URL; a wrong order
     * or count fails here with a cast or index exception.
     */
    public CaptchaTask(Object... objects) {
        this.captchaProgressLayout = (LinearLayout) objects[0];
        this.captchaLayout = (LinearLayout) objects[1];
        this.progressBar = (ProgressBar) objects[2];
        this.imageView = (ImageView) objects[3];
        this.updateCaptchaButton = (Button) objects[4];
        this.formUrl = objects[5].toString();
    }

    public String getCookies(){
        return this.cookies;
    }

    @Override
    protected void onPreExecute() {
        this.captchaLayout.setVisibility(View.GONE);
        this.captchaProgressLayout.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
        this.updateCaptchaButton.setVisibility(View.GONE);
    }

    @Override
    protected Bitmap doInBackground(Void... objects) {
        String captchaUrl = "";
        try {
            String response = Jsoup.connect(hostUrl + this.formUrl).ignoreContentType(true)
                    .timeout(30000)
                    .method(Connection.Method.GET)
                    .execute()
                    .body();
            JSONObject toJson = new JSONObject(response);
            JSONObject data = toJson.optJSONObject("data");
            JSONArray form = data.optJSONArray("form");
            for (int i = 0; i < form.length(); i++) {
                JSONObject elem = form.getJSONObject(i);
                String inpName = elem.optString("name");
                switch (inpName) {
                    case "cookie":
                        cookies = elem.optString("value");
                        break;
                    case "captcha-input":
                        // The url value is joined to the site root, not to the api path used for
                        // the form request.
                        captchaUrl = "https://docs-check.example/" + elem.optString("url");
                        break;
                }
            }
        }catch (Exception ex) {
            return null;
        }
        return this.loadBitmap(captchaUrl);
    }

    @Override
    protected void onPostExecute(Bitmap captcha) {
        super.onPostExecute(captcha);
        if(captcha != null) {
            this.captchaLayout.setVisibility(View.VISIBLE);
            this.captchaProgressLayout.setVisibility(View.GONE);
            this.imageView.setImageBitmap(captcha);
        } else{
            // On failure the progress layout stays visible with only its spinner hidden, and the
            // refresh button is shown so a new task can be started.
            this.progressBar.setVisibility(View.GONE);
            updateCaptchaButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null on any connection or decode error, which onPostExecute treats the same as a
     * failed form request.
     */
    private Bitmap loadBitmap(String URL) {
        Bitmap bitmap = null;

        try {
            URL url = new URL(URL);
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception ex) {
        }
        return bitmap;
    }
}
