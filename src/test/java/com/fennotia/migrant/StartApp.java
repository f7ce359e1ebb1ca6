/*
 * Starts the local HTTPS server on the https.proxyPort port, launches MainActivity under
 * Robolectric and renders its decor view into an ARGB bitmap saved as a PNG. NATIVE graphics mode
 * lets Canvas draw real pixels.
 */
package com.fennotia.migrant;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import docscheck.DocsCheckServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with the docs-check stand-in running, as the launcher
 * would, and writes a picture of the screen it shows to target/main-screen.png.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DocsCheckServer server = DocsCheckServer.start(Integer.getInteger("https.proxyPort"), "stubs/server/documents.tsv");
        try {
            View screen = Robolectric.setupActivity(MainActivity.class).getWindow().getDecorView();
            // setupActivity has measured and laid out the window, so the decor view has a size; a
            // zero width or height would make createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Runs even if drawing or writing fails, so the port is freed.
            server.stop();
        }
    }
}
