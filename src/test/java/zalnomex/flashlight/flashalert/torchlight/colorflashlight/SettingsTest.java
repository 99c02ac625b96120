/*
 * Tests the settings screen. Each alert switch must save its state under its own string-resource
 * key and show that state when the screen is reopened. The SMS switch turns on only while the
 * accessibility service is enabled, and the screen-off switch is confirmed through a yes/no
 * dialog. The rows must open their screens, and the battery threshold must never drop below 10.
 * SWITCHES and KEYS are parallel arrays, and enableAccessibility is shared with
 * NotificationsAppsTest.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Index i pairs a switch view with the preference key it writes, so this array and KEYS must
     * keep the same order and length.
     */
    private static final int[] SWITCHES = {R.id.call_alerts, R.id.switch_normal, R.id.switch_vibrate,
            R.id.switch_silent, R.id.switch_sms, R.id.switch_screen_off};
    private static final int[] KEYS = {R.string.pref_call_mode_key, R.string.pref_normal_mode_key, R.string.pref_vibrate_key,
            R.string.pref_silent_key, R.string.pref_sms_key, R.string.SCREEN_OFF_ON};

    /**
     * Resolves the key through the app context and reads the boolean stored under it.
     */
    private static boolean pref(int key, boolean defaultValue) {
        Context context = Flows.context();
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(key), defaultValue, context);
    }

    private static boolean checked(Settings settings, int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    /** Accessibility on, as the system lists an enabled service: full component names joined by ':'. */
    static void enableAccessibility() {
        // Another service is listed first and this app's service follows after the ':' separator,
        // so the app's entry is found within a list rather than standing alone.
        String pkg = Flows.context().getPackageName();
        android.provider.Settings.Secure.putString(Flows.context().getContentResolver(),
                android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example/.Other:" + pkg + "/" + pkg + ".accesibility.MyAccessibilityService");
    }

    @Test
    public void switchesSaveAndShowWhenReopened() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        // Each click must store the opposite of the state shown before it; because the old state
        // is the default, a key that was never written fails the check.
        for (int i = 0; i < SWITCHES.length; i++) {
            boolean before = checked(settings, SWITCHES[i]);
            settings.findViewById(SWITCHES[i]).performClick();
            assertEquals(!before, pref(KEYS[i], before));
        }
        // Toggling screen-off raised a confirmation dialog; yes keeps the change made in the loop.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.yes).performClick();

        Settings reopened = Flows.fromHome(R.id.open_settings, Settings.class);
        for (int i = 0; i < SWITCHES.length; i++) {
            // Each reopened switch must match its stored value.
            assertEquals(pref(KEYS[i], false), checked(reopened, SWITCHES[i]));
        }
        // These fix the starting states: screen-off began off and call alerts began on, so after
        // one toggle each, they read on and off.
        assertTrue(checked(reopened, R.id.switch_screen_off));
        assertFalse(checked(reopened, R.id.call_alerts));
    }

    @Test
    public void smsOnWithoutAccessAsksForIt() throws Exception {
        // SMS is forced off first, so the click below is an attempt to turn it on.
        Shared.getInstance().saveBooleanToPreferences(Flows.context().getString(R.string.pref_sms_key), false, Flows.context());
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);

        // Without the accessibility service, the click shows a dialog; cancelling leaves both the
        // switch and the preference off.
        settings.findViewById(R.id.switch_sms).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel_btn).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(checked(settings, R.id.switch_sms));
        // With default true, only a stored false passes.
        assertFalse(pref(R.string.pref_sms_key, true));

        enableAccessibility();
        // The dialog record is cleared, so a null latest dialog proves the second click showed
        // none.
        ShadowAlertDialog.reset();
        settings.findViewById(R.id.switch_sms).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(pref(R.string.pref_sms_key, false));
    }

    @Test
    public void screenOffOnlyDialogNoUnchecks() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        settings.findViewById(R.id.switch_screen_off).performClick();
        // Answering no undoes the toggle: the switch is unchecked and false is stored.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.no).performClick();

        assertFalse(checked(settings, R.id.switch_screen_off));
        assertFalse(pref(R.string.SCREEN_OFF_ON, true));
    }

    @Test
    public void rowsOpenTheirScreensAndBackFinishes() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        // The call and SMS rows open their screens straight away. The other-apps row first shows a
        // dialog and starts nothing until accessibility is enabled.
        settings.findViewById(R.id.call_setting_layout).performClick();
        Flows.follow(settings, Incoming_Call_Act.class);
        settings.findViewById(R.id.sms_setting_layout).performClick();
        Flows.follow(settings, Incomming_Sms.class);

        settings.findViewById(R.id.otherapps_layout).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
        enableAccessibility();
        settings.findViewById(R.id.otherapps_layout).performClick();
        Flows.follow(settings, NotificationsAppsActivity.class);

        settings.findViewById(R.id.back_btn).performClick();
        // The back button finishes the settings activity.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void batteryThresholdNeverBelowTen() throws Exception {
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        TextView row = settings.findViewById(R.id.batteryPercentCount);
        // The threshold starts at 15, shown as "15 %".
        assertEquals("15 %", row.getText().toString());

        settings.findViewById(R.id.battery_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("15 %", ((TextView) dialog.findViewById(R.id.battery_threshdold_txt)).getText().toString());
        SeekBar bar = dialog.findViewById(R.id.battery_threshdold_seekbar);
        assertEquals(15, bar.getProgress());

        // Moving the bar updates the dialog's text and the settings row together.
        bar.setProgress(40);
        assertEquals("40 %", row.getText().toString());
        // A value under 10 is raised to 10: setting 4 leaves progress 10, the row reads "10 %" and
        // 10 is stored. The stored value is read with default 15, so only a written value passes.
        bar.setProgress(4);
        assertEquals(10, bar.getProgress());
        assertEquals("10 %", row.getText().toString());
        assertEquals(10, Shared.getInstance().getIntValueFromPreference(
                Flows.context().getString(R.string.pref_battery_percent), 15, Flows.context()));
        // Save closes the dialog; the value was already stored while the bar moved.
        dialog.findViewById(R.id.save_battery_dialoug).performClick();
        assertFalse(dialog.isShowing());
    }
}
