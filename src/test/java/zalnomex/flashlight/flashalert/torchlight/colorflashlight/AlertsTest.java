/*
 * Robolectric tests of the alert paths: a ringing phone broadcast, an SMS broadcast,
 * notification-listener posts, accessibility events and the blink service. Each test stores
 * preferences through Shared, or straight into "Color_Flash_light". It then runs the path inside
 * Flows.timeTasks and checks three things: how many blink-loop passes were logged, how long the
 * AsyncTasks took, and the preference flags afterwards. setUp provides a battery above the
 * threshold and a default SMS package, so that gating rules only fail when a test sets them to
 * fail.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowTelephony;

import java.util.function.BiConsumer;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.NotificationService;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.accesibility.MyAccessibilityService;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    private static final String SMS_APP = "com.example.sms";
    private static final String CHAT_APP = "com.example.chat";

    /**
     * Flows.context is the Robolectric application that the receivers, services and preferences
     * all share.
     */
    private final Application context = (Application) Flows.context();
    private final Shared shared = Shared.getInstance();

    @Before
    public void setUp() {
        // A level of 50 is above the default threshold; batteryMustBeAboveTheThreshold shows that
        // 16 passes and 15 does not.
        battery(50);
        // Makes SMS_APP the default SMS app, so notifications from it take the SMS path with its
        // stored count and times.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
    }

    private void battery(int level) {
        // Being sticky, this intent answers any later registerReceiver(null,
        // ACTION_BATTERY_CHANGED) query with this level.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    private void set(int key, boolean value) {
        shared.saveBooleanToPreferences(context.getString(key), value, context);
    }

    private boolean get(int key) {
        return shared.getBooleanValueFromPreference(context.getString(key), false, context);
    }

    /** The flash times as Incoming_Call_Act and Incomming_Sms store them. */
    private void storeTimes(String prefix, int on, int off) {
        // The keys are the prefix followed by "on_time" or "off_time": "mypref_" for calls and
        // "mypref_sms_" for SMS.
        context.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE).edit()
                .putInt(prefix + "on_time", on).putInt(prefix + "off_time", off).commit();
    }

    /** Two flashes per SMS, 700 ms on and 300 ms off, as Incomming_Sms stores them. */
    private void storeSmsAlert() {
        storeTimes("mypref_sms_", 700, 300);
        // Two SMS flashes, so a correct SMS alert logs exactly 2 loop passes.
        shared.saveIntToPreferences(context.getString(R.string.flash_per_sms_key), 2, context);
    }

    /** A camera that opens but rejects every flash change, as a failing or contended camera does. */
    @Implements(Camera.class)
    public static class RejectingCamera extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters params) {
            throw new RuntimeException("setParameters failed");
        }
    }

    private Intent phoneState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** Broadcasts as the system does, to the receivers that the manifest registers. */
    private void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receivers before this method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Notification notification(String ticker) {
        Notification notification = new Notification();
        // A current timestamp keeps the notification recent enough; one 3000 ms older produces no
        // blink.
        notification.when = System.currentTimeMillis();
        notification.tickerText = ticker;
        return notification;
    }

    private static StatusBarNotification posted(String packageName, Notification notification) {
        // The same uid and user as the test process, with the notification's own time as the post
        // time.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, 0, notification,
                UserHandle.getUserHandleForUid(Process.myUid()), notification.when);
    }

    @Test
    public void ringingBlinksWithTheCallTimesAndIdleEndsIt() throws Exception {
        // Call times of 700 ms on and 300 ms off, with 2 flashes, so the blink needs at least 2 ×
        // (700 + 300) = 2000 ms.
        storeTimes("mypref_", 700, 300);
        shared.saveIntToPreferences(context.getString(R.string.pref_flash_amount_key), 2, context);
        set(R.string.pref_call_off_key, true);
        Intent ringing = phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        long millis = Flows.timeTasks(() -> broadcast(ringing));
        assertEquals(2, Flows.loops());
        assertTrue(millis + " ms", millis >= 2 * (700 + 300));
        assertTrue(get(R.string.call_active));
        assertFalse(get(R.string.pref_call_off_key));
        // The receiver's mCamera must be released once its loop ends.
        assertTrue(shadowOf(Flows.camera(shadowOf(context).getReceiversForIntent(ringing).get(0))).isReleased());

        // Going idle clears call_active and raises the stop flag again.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        assertFalse(get(R.string.call_active));
        assertTrue(get(R.string.pref_call_off_key));
    }

    @Test
    public void offHookStopsTheCallBlink() throws Exception {
        // The loop runs on a held thread, so the test can send off-hook while the blink is still
        // going.
        Flows.holdTasks();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING));
        Flows.waitForLoops(1);
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertTrue(get(R.string.pref_call_off_key));
        Flows.awaitTasks();
        // The blink must end by itself within awaitTasks' 30 seconds and before 350 passes.
        assertTrue(Flows.loops() < 350);
    }

    @Test
    public void callRulesThatKeepTheFlashOff() throws Exception {
        // Each rule on its own must block the call blink: a silent ringer with the silent option
        // off, call mode off, the SCREEN_OFF_ON option on, or battery at 15.
        Runnable[] rules = {
                () -> {
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    set(R.string.pref_silent_key, false);
                },
                () -> set(R.string.pref_call_mode_key, false),
                () -> set(R.string.SCREEN_OFF_ON, true),
                () -> battery(15),
        };
        for (Runnable rule : rules) {
            // Clearing the preferences and restoring the ringer and battery means only the current
            // rule can stop the blink.
            context.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE).edit().clear().commit();
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            battery(50);
            rule.run();
            Flows.timeTasks(() -> broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING)));
            assertEquals(0, Flows.loops());
            assertFalse(get(R.string.call_active));
        }
    }

    @Test
    public void smsBroadcastOnlyRunsItsChecks() throws Exception {
        // With normal mode at its default, the broadcast clears the stop flag but starts no loop
        // and no service. With normal mode off, it leaves the flag as it was.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        set(R.string.pref_call_off_key, true);
        Flows.timeTasks(() -> broadcast(sms));
        assertFalse(get(R.string.pref_call_off_key));
        assertEquals(0, Flows.loops());
        assertNull(shadowOf(context).getNextStartedService());

        set(R.string.pref_call_off_key, true);
        set(R.string.pref_normal_mode_key, false);
        broadcast(sms);
        assertTrue(get(R.string.pref_call_off_key));
    }

    /**
     * Posts through {@code post} as its host does: an SMS blinks the stored count and times, an
     * opted-in app 3 times, another app and anything during a call not at all.
     */
    private void blinksForSmsAndOptedInApps(BiConsumer<String, Notification> post) throws Exception {
        long millis = Flows.timeTasks(() -> post.accept(SMS_APP, notification(null)));
        assertEquals(2, Flows.loops());
        assertTrue(millis + " ms", millis >= 2 * (700 + 300));

        // The opt-in is stored under the package name itself as the preference key.
        shared.saveBooleanToPreferences(CHAT_APP, true, context);
        Flows.timeTasks(() -> post.accept(CHAT_APP, notification("Hi")));
        assertEquals(3, Flows.loops());

        Flows.timeTasks(() -> post.accept("com.example.other", notification("Hi")));
        assertEquals(0, Flows.loops());
        set(R.string.call_active, true);
        Flows.timeTasks(() -> post.accept(SMS_APP, notification(null)));
        assertEquals(0, Flows.loops());
    }

    @Test
    public void notificationListenerBlinksForSmsAndOptedInApps() throws Exception {
        // The 3000 ms old notification must blink zero times. After all the posts, the listener's
        // camera must be left with the flash off.
        final NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        storeSmsAlert();
        Notification old = notification(null);
        old.when -= 3000;
        Flows.timeTasks(() -> service.onNotificationPosted(posted(SMS_APP, old)));
        assertEquals(0, Flows.loops());

        blinksForSmsAndOptedInApps((app, notification) -> service.onNotificationPosted(posted(app, notification)));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Flows.camera(service).getParameters().getFlashMode());
    }

    private static AccessibilityEvent event(String packageName, Notification notification) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setParcelableData(notification);
        return event;
    }

    @Test
    public void accessibilityEventsBlinkForSmsAndOptedInApps() throws Exception {
        // The same expectations as the notification listener, reached through
        // TYPE_NOTIFICATION_STATE_CHANGED events that carry the notification.
        final MyAccessibilityService service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        storeSmsAlert();
        blinksForSmsAndOptedInApps((app, notification) -> service.onAccessibilityEvent(event(app, notification)));
    }

    /**
     * Starts the service through Shared, checks that the intent names the full class, and builds
     * the service from that same intent so it receives the feature extra.
     */
    private CameraBlinkFlashServices startBlinkService(String feature) {
        shared.startFlashBlinkService(feature, context, CameraBlinkFlashServices.class.getSimpleName());
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(CameraBlinkFlashServices.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * SMS runs 2 passes and at least 2000 ms, in the foreground with id 1 on the first
     * notification channel, and then stops itself. CALL with the stop flag set, an unknown feature
     * name, and an intent without a feature all stop with no passes.
     */
    @Test
    public void blinkServiceBlinksTheFeatureInTheForegroundAndStopsItself() throws Exception {
        storeSmsAlert();
        CameraBlinkFlashServices[] service = new CameraBlinkFlashServices[1];

        long millis = Flows.timeTasks(() -> service[0] = startBlinkService(Feature.SMS.name()));
        assertEquals(2, Flows.loops());
        assertTrue(millis + " ms", millis >= 2 * (700 + 300));
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        assertEquals(1, shadowOf(service[0]).getLastForegroundNotificationId());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(shadowOf(service[0]).getLastForegroundNotification().getChannelId(),
                manager.getNotificationChannels().get(0).getId());

        set(R.string.pref_call_off_key, true);
        Flows.timeTasks(() -> service[0] = startBlinkService(Feature.CALL.name()));
        assertEquals(0, Flows.loops());
        assertTrue(shadowOf(service[0]).isStoppedBySelf());

        set(R.string.pref_call_off_key, false);
        Flows.timeTasks(() -> service[0] = startBlinkService("NO_SUCH_FEATURE"));
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        Flows.timeTasks(() -> service[0] = Robolectric.buildService(CameraBlinkFlashServices.class, new Intent()).create().startCommand(0, 1).get());
        assertTrue(shadowOf(service[0]).isStoppedBySelf());
        assertEquals(0, Flows.loops());

        shared.stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
        assertEquals(CameraBlinkFlashServices.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * With every setParameters throwing, the listener, the blink service and the call receiver
     * must each still release their camera.
     */
    @Test
    @Config(shadows = RejectingCamera.class)
    public void alertsReleaseACameraThatFails() throws Exception {
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();
        shared.saveBooleanToPreferences(CHAT_APP, true, context);
        Flows.timeTasks(() -> listener.onNotificationPosted(posted(CHAT_APP, notification("Hi"))));
        assertTrue(shadowOf(Flows.camera(listener)).isReleased());

        CameraBlinkFlashServices[] service = new CameraBlinkFlashServices[1];
        Flows.timeTasks(() -> service[0] = startBlinkService(Feature.SMS.name()));
        assertTrue(shadowOf(Flows.camera(service[0])).isReleased());
        assertTrue(shadowOf(service[0]).isStoppedBySelf());

        Intent ringing = phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        Flows.timeTasks(() -> broadcast(ringing));
        assertTrue(shadowOf(Flows.camera(shadowOf(context).getReceiversForIntent(ringing).get(0))).isReleased());
    }

    @Test
    public void batteryMustBeAboveTheThreshold() {
        AppDefaultValues values = AppDefaultValues.getInstance();
        battery(16);
        // The check passes only strictly above the threshold: with the default, 16 passes and 15
        // fails. Storing 10 under pref_battery_percent lowers the threshold, so 15 then passes.
        assertTrue(values.isBatteryAvailable(context));
        battery(15);
        assertFalse(values.isBatteryAvailable(context));
        shared.saveIntToPreferences(context.getString(R.string.pref_battery_percent), 10, context);
        assertTrue(values.isBatteryAvailable(context));
    }
}
