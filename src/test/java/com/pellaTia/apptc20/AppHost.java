package com.pellaTia.apptc20;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.AdapterView;

import com.pellaTia.apptc20.commons.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric: it launches an intent, idles the main
 * looper while background work finishes, launches each activity the app starts in turn and hands
 * each result back to the activity that asked for it, until the app rests on a screen.
 */
public class AppHost {

    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Started requester;
        final int requestCode;
        final Intent intent;

        Started(ActivityController<? extends Activity> controller, Started requester, int requestCode, Intent intent) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
            this.intent = intent;
        }
    }

    private final List<Started> stack = new ArrayList<>();
    private static StubServer server;
    private static File serverData;
    private static android.app.Application application;

    /** The first host of a test starts it as in a new process of the app (see freshProcess). */
    public AppHost() {
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            freshProcess();
        }
    }

    /**
     * Robolectric keeps static fields across the tests of a JVM, while each test has a new
     * application with new folders: drops what keeps an earlier test's Context or folders (the
     * TCDBHelper and CentraleNotificheDatiCambiati singletons, FileProvider's cached roots).
     */
    public static void freshProcess() {
        try {
            for (Class<?> c : new Class<?>[] { com.pellaTia.apptc20.beans.TCDBHelper.class,
                    com.pellaTia.apptc20.datafetch.CentraleNotificheDatiCambiati.class }) {
                java.lang.reflect.Field my = c.getDeclaredField("my");
                my.setAccessible(true);
                my.set(null, null);
            }
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the stand-in server once for the test JVM, with the shipped data, on the port of
     * R.string.indirizzo.
     */
    public static synchronized void startServer() {
        startServer(new File("stubs/server/data"));
    }

    /** The same with another data folder (the server is restarted when the folder changes). */
    public static synchronized void startServer(File data) {
        if (server != null && !data.equals(serverData)) {
            stopServer();
        }
        if (server == null) {
            String url = RuntimeEnvironment.getApplication().getString(R.string.indirizzo);
            server = StubServer.start(data, android.net.Uri.parse(url).getPort());
            serverData = data;
        }
    }

    /** Copies the shipped data into the folder, with the first match of the regex replaced in the file. */
    public static File datiCon(File cartella, String file, String regex, String sostituto) throws IOException {
        Path shipped = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(shipped)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, cartella.toPath().resolve(shipped.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path dati = new File(cartella, file).toPath();
        String json = new String(Files.readAllBytes(dati), StandardCharsets.UTF_8);
        Files.write(dati, json.replaceFirst(regex, sostituto).getBytes(StandardCharsets.UTF_8));
        return cartella;
    }

    /** Stops the server, so that the app's calls fail; startServer starts it again. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches the app from the manifest's launcher intent. */
    public Activity launchApp() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Opens an event the way the app does from its event list: PreLoginActivity with idEvento. */
    public Activity openEvent(String idEvento) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.pellaTia.apptc20.activities.PreLoginActivity.class);
        intent.putExtra("idEvento", idEvento);
        return launch(intent);
    }

    /**
     * Clicks, as a user would, the visible view of the current activity that shows the text: a
     * list row is clicked through its list, any other view through itself or its clickable parent.
     * Then follows the app until it rests.
     */
    public Activity click(String text) throws Exception {
        View v = find(current().getWindow().getDecorView(), text);
        if (v == null) {
            throw new AssertionError("no visible view shows \"" + text + "\" in " + visibleTexts(current()));
        }
        View child = v;
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int position = list.getPositionForView(p);
                list.performItemClick(p, position, list.getItemIdAtPosition(position));
                return settle();
            }
            if (p.isClickable()) {
                p.performClick();
                return settle();
            }
            child = p;
        }
        child.performClick();
        return settle();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fragment shown in the activity's main container. */
    public static android.app.Fragment shownFragment(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Launches the intent and follows the app's routing until nothing changes for a while. */
    public Activity launch(Intent intent) throws Exception {
        start(intent, null, -1);
        return settle();
    }

    /** The activity on top that is not finishing, or null when the app has closed. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity a = stack.get(i).controller.get();
            if (!a.isFinishing()) {
                return a;
            }
        }
        return null;
    }

    /** Idles the main looper while background work runs, following started activities and results. */
    public Activity settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (step() || backgroundBusy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            Thread.sleep(20);
        }
        return current();
    }

    /** True while the app's background work (TaskRunner, AsyncTask) is running. */
    private static boolean backgroundBusy() throws Exception {
        java.lang.reflect.Field f = com.pellaTia.androidAppUtils.Async.TaskRunner.class.getDeclaredField("executor");
        f.setAccessible(true);
        return ((ThreadPoolExecutor) f.get(null)).getActiveCount() > 0
                || ((ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    private boolean step() {
        boolean changed = false;
        if (!stack.isEmpty()) {
            // Robolectric keeps one queue for the whole app: what was started comes from the
            // activity on top, the one the user acts on.
            changed = startAll(stack.get(stack.size() - 1));
        }
        for (Started s : new ArrayList<>(stack)) {
            Activity a = s.controller.get();
            if (a.isFinishing() && stack.contains(s)) {
                stack.remove(s);
                if (s.requester != null && s.requestCode >= 0 && !s.requester.controller.get().isFinishing()) {
                    shadowOf(s.requester.controller.get()).receiveResult(s.intent,
                            shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Launches what is waiting in the queue as started by the activity; what an activity starts
     * while it is set up is its own, so it is launched next as started by it.
     */
    private boolean startAll(Started requester) {
        List<ShadowActivity.IntentForResult> waiting = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(requester.controller.get()).getNextStartedActivityForResult()) != null) {
            waiting.add(next);
        }
        for (ShadowActivity.IntentForResult w : waiting) {
            Started s = start(w.intent, requester, w.requestCode);
            if (s != null) {
                startAll(s);
            }
        }
        return !waiting.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private Started start(Intent intent, Started requester, int requestCode) {
        if (intent.getComponent() == null) {
            System.out.println("[host] not an activity of the app, not started: " + intent);
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            Started s = new Started(c, requester, requestCode, intent);
            stack.add(s);
            c.setup();
            return s;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the visible text views (buttons included) of the activity's window. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }
}
