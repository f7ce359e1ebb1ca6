/*
 * Loads the captcha for a form page in the background. A GET to the form page supplies session
 * cookies and the captcha image path, then a second request sends those cookies back to fetch the
 * image as a bitmap. onPreExecute swaps the captcha area for a spinner, and onPostExecute either
 * shows the image or reveals the refresh button. After a successful run, getCookies yields the
 * session map, in the same Map form the send-request tasks take as their cookies argument.
 */
package com.alex.fms.legalstatuschecker.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * This class downloads cookies and captcha image
 */
public class CaptchaTask extends AsyncTask<Void, Void, Bitmap> {

    private final String hostUrl = "https://services.fms.gov.ru/";
    LinearLayout captchaProgressLayout = null;
    LinearLayout captchaLayout = null;
    private ProgressBar progressBar = null;
    private ImageView imageView = null;
    private Button updateCaptchaButton = null;
    private Map<String, String> cookies;
    private String formUrl = "";

    /**
     * Constructs {@link CaptchaTask}
     *
     * @param params array of objects that contains visual elements that need to be controlled
     *               in this form: [captchaProgressLayout, captchaLayout, progressBar, imageView,
     *               updateCaptchaButton, formUrl]
     */
    public CaptchaTask(Object... params) {
        super();
        // Arguments are cast by position, so another order fails with ClassCastException and fewer
        // than six fails with an index error. The sixth is turned into a string path that is
        // appended to the host.
        this.captchaProgressLayout = (LinearLayout) params[0];
        this.captchaLayout = (LinearLayout) params[1];
        this.progressBar = (ProgressBar) params[2];
        this.imageView = (ImageView) params[3];
        this.updateCaptchaButton = (Button) params[4];
        this.formUrl = params[5].toString();
    }

    /**
     * Gets downloaded cookies
     *
     * @return downloaded cookies
     */
    public Map<String, String> getCookies() {
        // Null until the GET in doInBackground succeeds, because the field is only assigned there.
        return this.cookies;
    }

    @Override
    protected void onPreExecute() {
        captchaLayout.setVisibility(View.GONE);
        captchaProgressLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        updateCaptchaButton.setVisibility(View.GONE);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        String imageUrl = "";
        try {
            Connection.Response res = Jsoup.connect(hostUrl + formUrl).timeout(30000)
                    .method(Connection.Method.GET).execute();
            this.cookies = res.cookies();
            Document doc = res.parse();
            // If there is no captcha_image element, getElementById returns null and the attr call
            // throws. The catch below turns that into a null result.
            imageUrl = hostUrl + doc.getElementById("captcha_image").attr("src");
        } catch (Exception exc) {
            Crashlytics.logException(exc);
            return null;
        }

        return loadBitmap(imageUrl);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        // A null bitmap, from a failed page load, a failed image fetch or undecodable data, leaves
        // the progress layout visible but swaps its spinner for the refresh button.
        if (result != null) {
            captchaLayout.setVisibility(View.VISIBLE);
            captchaProgressLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(result);
        } else {
            progressBar.setVisibility(View.GONE);
            updateCaptchaButton.setVisibility(View.VISIBLE);
        }
    }

    private Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            URLConnection urlConnection = imageUrl.openConnection();

            // Builds a header such as "a=1;b=2;" from the page request's cookies, in map iteration
            // order, so the image request carries the session that the page request started.
            String cookiesString = "";
            Iterator it = cookies.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                cookiesString += String.format("%s=%s;", pair.getKey(), pair.getValue());
            }
            urlConnection.setRequestProperty("Cookie", cookiesString);
            InputStream in = urlConnection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception exc) {
            Crashlytics.logException(exc);
        }

        return bitmap;
    }
}
