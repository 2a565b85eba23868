package com.pellaTia.apptc20.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pellaTia.apptc20.AppHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the programme tests (J19-J27) do as a user of event 101: open its classic programme, be
 * logged in, answer a dialog, tap a session on a synoptic grid.
 */
public final class Programma {

    /** The days of event 101 (the server dates them from today), as the day tabs show them. */
    public static final String OGGI = giorno(0), DOMANI = giorno(1);

    /**
     * Static helpers only.
     */
    private Programma() {
    }

    private static String giorno(int dopo) {
        // 86400000 ms = 24 × 60 × 60 × 1000, one day; the L keeps the product in long. dopo = 1
        // gives tomorrow's date.
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + dopo * 86400000L));
    }

    /** Opens event 101 and taps "Programma classico" in its menu. */
    public static Activity apri(AppHost host) throws Exception {
        // Every open starts the server first, so callers need not.
        AppHost.startServer();
        host.openEvent("101");
        return host.click("Programma classico");
    }

    /** Opens event 101 and its new programme by hour ("Programme", then "Per orario"). */
    public static Activity apriPerOrario(AppHost host) throws Exception {
        AppHost.startServer();
        host.openEvent("101");
        host.click("Programme");
        return host.click("Per orario");
    }

    /** The state a login leaves (the screens read it when they are created). */
    public static void accedi(String email) {
        // commit writes synchronously, so the email is stored before the next screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE)
                .edit().putString("com.pellaTia.apptc20.EMAIL0", email).commit();
    }

    /** A device the server has not seen (votes are kept per device for the whole test run). */
    public static void nuovoDispositivo() {
        // nanoTime gives a new id on every call, so earlier votes do not count against this
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev" + System.nanoTime());
    }

    public static String messaggio(AlertDialog d) {
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Types into the latest dialog's field and presses the button. */
    public static Activity rispondi(AppHost host, String testo, int bottone) throws Exception {
        // The latest dialog's view must be an EditText, or the cast fails.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(testo);
        d.getButton(bottone).performClick();
        return host.settle();
    }

    /**
     * Draws the grid view of the given class and taps it, point after point as a finger would, until
     * a session opens; hands back the intent of the card it started.
     */
    public static Intent toccaSessione(AppHost host, Class<? extends View> griglia) throws Exception {
        Activity a = host.current();
        View v = vista(a, griglia);
        // The grid is drawn once into an offscreen bitmap before any tap; createBitmap throws if
        // the view has zero width or height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        // Empties the queue of started activities, so the peek below sees only a start caused by a
        // tap.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // earlier starts, already followed by the host
        }
        // 25 px steps over 1000 × 3000 px of the view: at most 40 × 120 = 4800 taps.
        for (int y = 0; y < 3000; y += 25) {
            for (int x = 0; x < 1000; x += 25) {
                long t = SystemClock.uptimeMillis();
                // A DOWN and an UP at the same time and point make a tap.
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                // peek leaves the intent in the queue.
                Intent i = shadowOf(a).peekNextStartedActivity();
                if (i != null) {
                    host.settle();
                    return i;
                }
            }
        }
        // No tap anywhere on the grid started an activity.
        throw new AssertionError("no session opens from " + griglia.getSimpleName());
    }

    /** The first view of the class in the activity's window. */
    public static <V extends View> V vista(Activity a, Class<V> c) {
        // null when no view of the class exists; the cast passes null through.
        return c.cast(cerca(a.getWindow().getDecorView(), c));
    }

    /**
     * Depth-first: a parent is tested before its children, and the first matching child wins.
     */
    private static View cerca(View v, Class<? extends View> c) {
        if (c.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View trovata = cerca(((ViewGroup) v).getChildAt(i), c);
                if (trovata != null) {
                    return trovata;
                }
            }
        }
        return null;
    }
}
