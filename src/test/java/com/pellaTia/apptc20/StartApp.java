/*
 * Runs the app once under Robolectric with native graphics. The StubServer is started on port 8089
 * from the data folder, and the application's own launcher intent is handed to AppHost.launch. The
 * texts of the activity it settles on are printed, and its decor view is drawn into a PNG. The
 * finally block stops the server even when launching or drawing throws, or when the app closes
 * early.
 */
package com.pellaTia.apptc20;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start command (README: mvn -B test -Pstart): starts the stand-in server with its data
 * (-Dstub.data=DIR chooses another folder), launches the manifest's launcher activity, follows the
 * app's routing, prints the screen it rests on and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(new File(System.getProperty("stub.data", "stubs/server/data")), 8089);
        try {
            android.app.Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity shown = new AppHost().launch(launcher);
            // A null activity means no activity was left after routing, so there is nothing to
            // print or draw; the server is still stopped by the finally block.
            if (shown == null) {
                System.out.println("The app closed.");
                return;
            }
            System.out.println("Activity shown: " + shown.getClass().getName());
            for (String text : AppHost.visibleTexts(shown)) {
                System.out.println("  " + text.replace('\n', ' '));
            }
            View root = shown.getWindow().getDecorView();
            // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a zero
            // width or height, as a decor view that was never laid out would give.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
