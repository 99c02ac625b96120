package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as the launcher does: the launcher intent from the manifest, then its activity. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(start, intent).setup().get();
    }

    @Test
    public void launcherOpensHomeAndAsksForSmsFirst() throws Exception {
        Activity home = launch();
        assertEquals(MainActivity.class, home.getClass());
        assertNotNull(home.findViewById(R.id.open_tourch));
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS},
                shadowOf(home).getLastRequestedPermission().requestedPermissions);

        home.findViewById(R.id.open_settings).performClick();
        assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
