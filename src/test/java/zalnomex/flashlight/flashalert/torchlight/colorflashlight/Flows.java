package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

/** Test helpers: the app's own ways between screens, and a hold on the blink loops' AsyncTasks. */
final class Flows {

    private static ExecutorService tasks;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as the launcher does: the launcher intent from the manifest, then its activity. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    /** Follows the activity that {@code from} started last, which must be of class {@code next}. */
    static <T extends Activity> T follow(Activity from, Class<T> next) {
        return followController(from, next).get();
    }

    static <T extends Activity> ActivityController<T> followController(Activity from, Class<T> next) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(next, intent).setup();
    }

    /** Opens a screen from the home screen through the given control. */
    static <T extends Activity> T fromHome(int control, Class<T> next) throws Exception {
        Activity home = launch();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drops the permission request, so that only what the screens start is left
        }
        home.findViewById(control).performClick();
        return follow(home, next);
    }

    /** Runs the AsyncTasks (blink loops, app list) started from now on in threads of our own, so a test can wait for them. */
    static void holdTasks() {
        ShadowLog.clear();
        tasks = Executors.newCachedThreadPool();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    static void awaitTasks() throws InterruptedException {
        tasks.shutdown();
        assertTrue("task still running", tasks.awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Milliseconds from {@code start} until the AsyncTasks it starts have ended. */
    static long timeTasks(Runnable start) throws InterruptedException {
        holdTasks();
        long begin = System.currentTimeMillis();
        start.run();
        awaitTasks();
        return System.currentTimeMillis() - begin;
    }

    /** Blink-loop passes so far; each logs "loop at i". */
    static int loops() {
        return ShadowLog.getLogsForTag("loop ").size();
    }

    static void waitForLoops(int count) throws InterruptedException {
        for (int i = 0; i < 500 && loops() < count; i++) {
            Thread.sleep(10);
        }
        assertTrue("fewer than " + count + " blinks", loops() >= count);
    }

    static Camera camera(Object owner) {
        return ReflectionHelpers.getField(owner, "mCamera");
    }

    /** Flash modes the owner's camera shows over the given time. */
    static Set<String> flashModes(Object owner, long millis) throws InterruptedException {
        Set<String> modes = new HashSet<>();
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5)) {
            modes.add(camera(owner).getParameters().getFlashMode());
        }
        return modes;
    }

    static boolean callOff() {
        return Shared.getInstance().getBooleanValueFromPreference(context().getString(R.string.pref_call_off_key), false, context());
    }
}
