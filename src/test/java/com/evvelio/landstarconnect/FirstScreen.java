/*
 * Renders the screen the app settles on as text and as an image. show() applies the device
 * qualifiers, starts the carrier server and prepares the host, follows the launch, then stops the
 * server before it reads anything from the screen. dump walks the decor view depth-first and
 * prints one indented line for each visible view, and the PNG is drawn from that same decor view.
 * main runs this single test through JUnitCore and turns its result into the exit status.
 */
package com.evvelio.landstarconnect;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric against the stand-in carrier server: launches SplashScreen, does
 * the host's part (AppHost), follows the app to the screen it opens, prints that screen's visible
 * views and writes a PNG of it. Not matched by surefire's default includes, so it only runs when
 * asked for:  mvn -q test-compile exec:java   [-Dqualifiers=w360dp-h640dp-xhdpi] [-Dpng=file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstScreen {

    @Test
    public void show() throws Exception {
        // Passing -Dqualifiers= with an empty value skips setQualifiers below and leaves
        // Robolectric's default device configuration in place.
        String qualifiers = System.getProperty("qualifiers", "w360dp-h640dp-xhdpi");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // The order matters: the server and its property come first, then prepare for Firebase,
        // the Android ID and permissions, and only then start, which launches SplashScreen.
        com.evvelio.stubserver.CarrierServer server = AppHost.startServer();
        AppHost.prepare();
        Activity activity = AppHost.start();
        String name = activity.getClass().getName();
        // The class is kept for the default file name. For a registration screen this gives
        // target/screenshots/PhoneNumberRegistration.png.
        Class<? extends Activity> cls = activity.getClass();
        // Everything after this line only reads views that are already laid out, so the server is
        // not needed any more.
        server.stop();

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + decor.getWidth() + "x" + decor.getHeight() + " px, " + qualifiers + ")");
        dump(decor, "", activity.getResources());

        // The bitmap has the decor's pixel size. A decor with zero width or height makes
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File(System.getProperty("png", "target/screenshots/" + cls.getSimpleName() + ".png"));
        // getAbsoluteFile gives a bare file name a parent directory to create. mkdirs returning
        // false for an existing directory is harmless.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("=== PNG written to " + out.getAbsolutePath());
    }

    private static void dump(View v, String indent, Resources res) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids declared in resources print as their entry name. Ids that have no resource
                // entry, such as ones generated at run time, fall back to hex.
                sb.append(" #").append(res.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        // Each line reads as indent, class name, optional #id, then [x,y widthxheight] in screen
        // pixels, followed by the quoted text for a non-empty TextView.
        sb.append(" [").append(xy[0]).append(',').append(xy[1]).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                sb.append(" \"").append(t).append('"');
            }
        }
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent + "  ", res);
            }
        }
    }

    /** Same launch without surefire: java -cp <test class path> com.example.proto.FirstScreen */
    public static void main(String[] args) {
        // Preinstrumented jars are turned off only when the property was not set on the command
        // line.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result r = JUnitCore.runClasses(FirstScreen.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        // The exit status is 0 when the test passed and 1 otherwise, after each failure's trace
        // has gone to stderr.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
