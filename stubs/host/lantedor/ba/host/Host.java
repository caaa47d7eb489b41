// Host for this Android app on the JVM (there is no device here): starts the activity that the
// manifest names as launcher under Robolectric, lets the main looper run in step with the wall
// clock (the app's own threads sleep in real time and post their UI work), and takes screenshots.
// Used by StartApp and by the tests.
package lantedor.ba.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public final class Host {

    private static long clock;
    private static final Map<Field, Object> STATICS = new HashMap<>();

    private Host() {
    }

    /**
     * Starts the launcher activity as a fresh process would: the app keeps its manager in a static
     * field, which survives between runs in one JVM, so it is cleared first; other static fields
     * of the app get back the values they had at the first start; FileProvider's cache of file
     * roots, which would still point at the previous run's folders, is cleared.
     */
    public static Activity start() throws Exception {
        for (String name : new String[] {"aManager", "oldDataBaseDisplayed"}) {
            Field f = Class.forName("lantedor.ba.HomeActivity").getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("aManager") ? null : Boolean.FALSE);
        }
        // The set-up strings and the sound level windows' flags are static too.
        for (String name : new String[] {"lantedor.ba.commands.SetupString", "lantedor.ba.windows.SoundLevel"}) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (STATICS.containsKey(f)) f.set(null, STATICS.get(f));
                else STATICS.put(f, f.get(null));
            }
        }
        Field roots = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        clock = System.currentTimeMillis();
        return activity;
    }

    /**
     * Closes what the app's manager holds open (links, scans, its threads' loops), as leaving the
     * app does, and the dialogs still showing, whose timers would otherwise close them later. The
     * splash thread and the object field's watcher (which opens the object list 2 s after typing)
     * are let end first: they post to whichever run comes next.
     */
    public static void stop() throws Exception {
        await(Host::appThreadsEnded, 15000);
        Field f = Class.forName("lantedor.ba.HomeActivity").getDeclaredField("aManager");
        f.setAccessible(true);
        Object manager = f.get(null);
        if (manager != null) manager.getClass().getMethod("Close").invoke(manager);
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Neither the splash thread nor an object field's watcher is running. */
    public static boolean appThreadsEnded() {
        return Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().toString().equals("Splash Thread")
                || Arrays.stream(t.getValue()).anyMatch(e -> e.getClassName().startsWith("lantedor.ba.windows.MyWatcher")));
    }

    /** Runs the main looper, with its clock following the wall clock, for ms milliseconds. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper in real time until done holds; fails after timeoutMs. */
    public static void await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            step();
        }
    }

    private static void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits for the version history, which the first start shows when the splash ends, and returns
     * it (a dialog that an earlier run's thread may still open is not taken for it).
     */
    public static Dialog versionHistory() {
        Dialog[] found = new Dialog[1];
        await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && holds(d.getWindow().getDecorView(), WebView.class)) found[0] = d;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static boolean holds(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }

    /** The dialog shown last, if it is still showing. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Writes the activity's window, and a dialog showing over it, as PNG files. */
    public static void screenshot(Activity activity, File file) throws Exception {
        file.getParentFile().mkdirs();
        draw(activity.getWindow().getDecorView(), file);
        Dialog d = dialog();
        if (d != null) draw(d.getWindow().getDecorView(), new File(file.getPath().replace(".png", "-dialog.png")));
    }

    private static void draw(View view, File file) throws Exception {
        if (view.getWidth() == 0 || view.getHeight() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getPath());
    }
}
