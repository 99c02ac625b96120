/*
 * Robolectric tests of the call and SMS timing screens, reached as a user reaches them: home, then
 * Settings, then the screen. Moving a seek bar stores its time or count under the keys the alert
 * code reads and updates the label. The test button starts an AsyncTask blink loop, which Flows
 * holds, counts and waits for, and the camera must end released, even when it fails.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

@RunWith(RobolectricTestRunner.class)
public class FlashTimesTest {

    /**
     * The same file that Shared writes, read directly so stored values can be checked by key.
     */
    private static SharedPreferences times() {
        return Flows.context().getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void callTimesAreStoredAndTestBlinksUntilStopped() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        settings.findViewById(R.id.call_setting_layout).performClick();
        ActivityController<Incoming_Call_Act> controller = Flows.followController(settings, Incoming_Call_Act.class);
        Incoming_Call_Act call = controller.get();
        // Before any change, the call on-time label reads 200 ms.
        assertEquals("200 ms", text(call, R.id.flash_on_time_ms));

        ((SeekBar) call.findViewById(R.id.flash_on_time_seekbar)).setProgress(0);
        ((SeekBar) call.findViewById(R.id.flash_off_time_seekbar)).setProgress(3);
        assertEquals(50, times().getInt("mypref_on_time", 0));
        assertEquals(300, times().getInt("mypref_off_time", 0));
        assertEquals("50 ms", text(call, R.id.flash_on_time_ms));
        assertEquals("300 ms", text(call, R.id.flash_off_time_num));

        // The call test button toggles between "Start Test" and "Stop Test"; the blink keeps going
        // until the second click.
        Button test = call.findViewById(R.id.test_dialoug);
        Flows.holdTasks();
        test.performClick();
        assertEquals("Stop Test", test.getText().toString());
        Flows.waitForLoops(2);
        // Sampling every 5 ms over 800 ms must see both torch and off, so the flash really
        // alternates.
        assertEquals(new HashSet<>(Arrays.asList(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF)),
                Flows.flashModes(call, 800));
        test.performClick();
        assertEquals("Start Test", test.getText().toString());
        Flows.awaitTasks();
        assertTrue(shadowOf(Flows.camera(call)).isReleased());

        // Leaving the screen stops a running test.
        Flows.holdTasks();
        test.performClick();
        Flows.waitForLoops(1);
        // Destroying the screen mid-test must raise the stop flag and end the loop before 350
        // passes.
        controller.pause().stop().destroy();
        assertTrue(Flows.callOff());
        Flows.awaitTasks();
        assertTrue(Flows.loops() < 350);
    }

    @Test
    public void smsTimesAndCountAreStoredAndTestBlinksThatOften() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        settings.findViewById(R.id.sms_setting_layout).performClick();
        final Incomming_Sms sms = Flows.follow(settings, Incomming_Sms.class);
        // The default count label has two spaces ("3  Time(s)"), while the label after a change
        // has one.
        assertEquals("3  Time(s)", text(sms, R.id.flashtimes_txtview));

        ((SeekBar) sms.findViewById(R.id.sms_on_time_seekbar)).setProgress(5);
        ((SeekBar) sms.findViewById(R.id.sms_off_time_seekbar)).setProgress(0);
        ((SeekBar) sms.findViewById(R.id.flash_times_sms_seekbr)).setProgress(1);
        assertEquals(500, times().getInt("mypref_sms_on_time", 0));
        assertEquals(50, times().getInt("mypref_sms_off_time", 0));
        assertEquals("500 ms", text(sms, R.id.on_time_sms_txtview));
        assertEquals("50 ms", text(sms, R.id.off_time_sms_num));
        assertEquals(2, Shared.getInstance().getIntValueFromPreference(
                Flows.context().getString(R.string.flash_per_sms_key), 0, Flows.context()));
        assertEquals("2 Time(s)", text(sms, R.id.flashtimes_txtview));

        // The SMS test runs a fixed 2 passes, at least 2 × (500 + 50) = 1100 ms, and does not
        // touch the call stop flag.
        long millis = Flows.timeTasks(() -> sms.findViewById(R.id.test_sms_dialoug).performClick());
        assertFalse(Flows.callOff());
        assertEquals(2, Flows.loops());
        assertTrue(millis >= 2 * (500 + 50));
        assertTrue(shadowOf(Flows.camera(sms)).isReleased());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Flows.camera(sms).getParameters().getFlashMode());
    }

    /**
     * Uses the throwing camera from AlertsTest: both screens' test blinks must still release their
     * camera.
     */
    @Test
    @Config(shadows = AlertsTest.RejectingCamera.class)
    public void testBlinksReleaseACameraThatFails() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        settings.findViewById(R.id.call_setting_layout).performClick();
        final Incoming_Call_Act call = Flows.follow(settings, Incoming_Call_Act.class);
        Flows.timeTasks(() -> call.findViewById(R.id.test_dialoug).performClick());
        assertTrue(shadowOf(Flows.camera(call)).isReleased());

        settings.findViewById(R.id.sms_setting_layout).performClick();
        final Incomming_Sms sms = Flows.follow(settings, Incomming_Sms.class);
        Flows.timeTasks(() -> sms.findViewById(R.id.test_sms_dialoug).performClick());
        assertTrue(shadowOf(Flows.camera(sms)).isReleased());
    }
}
