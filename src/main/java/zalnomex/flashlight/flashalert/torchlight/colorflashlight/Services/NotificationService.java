/*
 * Watches notifications posted on the device and flashes the camera for new ones.
 * onNotificationPosted reads on/off preferences. It then takes either notifications from the
 * default SMS app or those from other apps that have ticker text, and runs each through a chain of
 * checks that differs per path: no active call, switches, ringer mode, lock state and battery.
 * When every check passes, it clears the call-off flag. It then either starts
 * CameraBlinkFlashServices with a Feature name, or sets flashCount and the timings in fields and
 * runs flashRunnable on an AsyncTask, which blinks through blinkFlash and flashOnOff.
 * flashRunnable reads the context field set in onCreate.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

/**
 * NotificationListenerService is available from API 18 (JELLY_BEAN_MR2).
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {


    public static String channel_id = "";
    private int flashSleep;
    /**
     * Milliseconds the torch stays on per blink; flash_off_time is the dark gap after it.
     */
    private int flash_on_time;
    private int flash_off_time;
    /**
     * Opened and released inside flashRunnable; flashOnOff uses it with params, so it is only
     * valid between those two steps.
     */
    private Camera mCamera = null;
    private SharedPreferences sharedPreferences;
    private Camera.Parameters params;
    private boolean isFlashOn;
    /**
     * Application context set in onCreate; flashRunnable reads the call-off flag through it.
     */
    Context context;
    /**
     * Set by onNotificationPosted just before each task is started.
     */
    private int flashCount;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String packagename = sbn.getPackageName();
        // Per-app opt-in keyed by the posting package's name and false when never saved, so an app
        // flashes only after it has been switched on.
        boolean appStatus = Shared.getInstance().getBooleanValueFromPreference(packagename, false, this.getApplicationContext());
        boolean PowerStatus = Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_power_key), true, this.getApplicationContext());
        boolean smsStatus = Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_sms_key), true, this.getApplicationContext());
        boolean notificationStatus = Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_notification_apps_status), true, this.getApplicationContext());


        // SMS timings come from "Color_Flash_light", where Incomming_Sms stores them and the blink
        // service reads them.
        sharedPreferences = context.getSharedPreferences(
                "Color_Flash_light", Context.MODE_PRIVATE);

        // Telephony.Sms.getDefaultSmsPackage needs API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Stays null if the lookup throws or returns null; equalsIgnoreCase(null) is false, so
            // the notification then goes to the ticker-text branch.
            String defaultSmsPackage = null;
            try {
                defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.getApplicationContext());
            } catch (Exception e) {
            }
            // Only notifications posted within the last 2 s are acted on. One whose time is more
            // than 2 s old, such as a repost or an update of an earlier one, is ignored.
            if ((System.currentTimeMillis() - sbn.getNotification().when) <= 2000) {
                // A missing ticker becomes "", which the second branch skips.
                String tickerText =
                        sbn.getNotification().tickerText != null ? sbn.getNotification().tickerText.toString() : "";
                if (packagename.equalsIgnoreCase(defaultSmsPackage)) {

                    // Nothing flashes while the call_active flag is true.
                    if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_active), false, context)) {
                        if (PowerStatus) {
                            if (smsStatus) {
                                // SMS only: the current ringer mode must allow flashing, as
                                // decided by isAudioEnable_sms.
                                if (isAudioEnable_sms(this.getApplicationContext())) {
                                    if (Alert_only_whenLocked(this.getApplicationContext())) {
                                        if (AppDefaultValues.getInstance().isBatteryAvailable(this.getApplicationContext())) {
                                            // Clears a call-off flag left over from an earlier
                                            // call; otherwise the blink loop would break before
                                            // the first blink.
                                            Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key),false,this.getApplicationContext());

                                            // Up to API 23 (M) the blink service is started, and
                                            // from API 26 (O) this listener blinks itself. API 24
                                            // and 25 fail both tests and reach the last branch,
                                            // which also starts the service.
                                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                                Shared.getInstance().startFlashBlinkService(Feature.SMS.name(),context,CameraBlinkFlashServices.class.getSimpleName());
                                            }
                                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                // Flash directly from this listener instead of starting the blink service
                                                flashCount = Shared.getInstance().getIntValueFromPreference(this.getString(R.string.flash_per_sms_key), 3, this.getApplicationContext());
                                                flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                                                flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                                                new flashTask().execute();
                                            } else {
                                                Shared.getInstance().startFlashBlinkService(Feature.SMS.name(),getApplicationContext(),CameraBlinkFlashServices.class.getSimpleName());
                                            }
                                            try {
                                                // Thread.interrupted clears the current thread's
                                                // interrupt flag so the 1.5 s sleep is not cut short
                                                // at once; the callback then blocks for 1.5 s after
                                                // each SMS flash starts.
                                                Thread.interrupted();
                                                Thread.sleep(1500);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (!tickerText.equalsIgnoreCase("")) {
                    if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_active), false, context)) {
                        if (PowerStatus) {
                            // Other apps need their per-app opt-in and the apps switch, but the
                            // ringer mode is not checked.
                            if (appStatus)
                                if (Alert_only_whenLocked(this.getApplicationContext())) {
                                    if (notificationStatus) {
                                        if (AppDefaultValues.getInstance().isBatteryAvailable(this.getApplicationContext())) {

                                            // Clears the call-off flag so the blink loop is not
                                            // stopped before it starts.
                                            Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key),false,this);


                                            Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key),false,this);


                                            // Fixed pattern: 3 blinks of 50 ms on and 50 ms off,
                                            // about 300 ms, the same as the service's NOTIFICATION
                                            // case.
                                            flashCount = 3;
                                            flash_on_time = 50;
                                            flash_off_time = 50;
                                            new flashTask().execute();
                                        }
                                    }
                                }
                        }

                    }

                }

            }
        } else {
            long interval = System.currentTimeMillis() - sbn.getNotification().when;
            if (sbn.getNotification().when > interval) {
            }
        }

    }


    /**
     * Runs flashRunnable on AsyncTask's shared serial executor, so a run for one notification
     * waits for an earlier run to finish.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            flashRunnable();
            return null;
        }
    }


    /**
     * True when the lock screen is up or the only-when-locked setting is off. Example: with the
     * setting on and the device unlocked, both parts are false, so nothing flashes; with the
     * setting off, the result is true whatever the lock state.
     */
    private boolean Alert_only_whenLocked(Context con) {
        boolean onlyWhenLocked = Shared.getInstance().getBooleanValueFromPreference(con.getString(R.string.SCREEN_OFF_ON), false, con);
        KeyguardManager myKM = (KeyguardManager) con.getSystemService(KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode() || !onlyWhenLocked;

    }

    /**
     * Reads the call-off flag through the application context before every blink. It stops no
     * service, since this listener keeps running. A busy camera or a failed parameter change
     * ends the loop, and the camera is released for later flashes and other apps.
     */
    public void flashRunnable() {
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();

            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_off_key), false, context)) {
                    break;
                } else {
                    blinkFlash();
                }
            }
            // Stopping and releasing after the loop frees the camera so the next notification's
            // Camera.open can succeed.
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null) mCamera.release();
        }


    }


    /**
     * One blink: torch on for flash_on_time ms, then off for flash_off_time ms. With the SMS
     * defaults of 200 ms each and 3 blinks, a run lasts about 1.2 s. If the first sleep is
     * interrupted, the second toggle and the off sleep are skipped, and the re-set interrupt flag
     * makes the next sleep throw at once.
     */
    public void blinkFlash() {

        flashOnOff();
        try {

            Thread.sleep(flash_on_time);
            flashOnOff();
            try {
                Thread.sleep(flash_off_time);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e("Interrupt 2", e.toString());
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }

    /**
     * Switches between torch and off based on isFlashOn and applies it with setParameters; it
     * needs params and mCamera from flashRunnable.
     */
    private void flashOnOff() {
        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        } else {

            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }
    }

    /**
     * Maps the current ringer mode to its SMS setting: normal defaults to true, silent to false
     * and vibrate to true. Any other mode value returns false, so no flash.
     */
    private boolean isAudioEnable_sms(Context context) {


        AudioManager audioManager = (AudioManager) context.getSystemService(AUDIO_SERVICE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);

            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);

            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);

        }
        return false;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal only logs; a blink run that has already started keeps going.
        Log.i("Msg", "Notification Removed");
    }
}
