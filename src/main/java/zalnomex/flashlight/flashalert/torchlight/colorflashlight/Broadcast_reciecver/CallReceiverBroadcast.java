/*
 * Turns incoming phone-state broadcasts into flashlight blinking. When a ringing state arrives and
 * the power, call-mode, battery and ringer-mode preferences allow it, onReceive marks the call
 * active. It then either starts the blink service or, on API 26 and above, runs its own torch loop
 * on an AsyncTask through the legacy Camera API. Idle or off-hook states clear the call status,
 * set the call-off preference and stop the service. That call-off preference is the shared stop
 * flag: RingingMode writes false when flashing is allowed, the idle path writes true, and the loop
 * reads it before every blink.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Broadcast_reciecver;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class CallReceiverBroadcast extends BroadcastReceiver {
    private final String TAG = "PHONE STATE";
    /**
     * Set on each onReceive; RingingMode and the blink loop read preferences through it rather
     * than their own parameter, so it must be assigned before they run.
     */
    Context mContext;
    private boolean comparisonTrueFalse = false;
    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Tracks the torch state that flashOnOff toggles; it starts false, so the first toggle turns
     * the torch on.
     */
    private boolean isFlashOn;
    /**
     * Loaded in onReceive on API 26+ before the task starts; flashCount caps the number of blink
     * cycles and the two times are the sleep lengths in milliseconds.
     */
    private int flash_on_time, flash_off_time, flashCount, flashSleep;
    private SharedPreferences sharedPreferences;

    private List<ActivityManager.RunningServiceInfo> serviceInfos;


    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;
        sharedPreferences = context.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);

        // EXTRA_STATE is ringing, idle or off-hook; if it is missing, state is null and the equals
        // calls below throw, which the outer catch only logs.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // While comparisonTrueFalse is false the full state handling runs; otherwise every
        // broadcast just clears the call state and stops the service.
        if (!comparisonTrueFalse) {
            try {
                // presettings
                boolean settingAnimationPower = Shared.getInstance()
                        .getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                boolean settingAnimationCallRing = Shared.getInstance()
                        .getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);
                try {
                    mContext.getApplicationContext()
                            .registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                } catch (Exception e) {
                }

                // All three gates must pass: master power, call mode (both default true) and
                // isBatteryAvailable.
                if (settingAnimationPower) {
                    if (settingAnimationCallRing) {
                        if (AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                Log.e(TAG, "Ringing");
                                // Records that a call is ringing; the idle and off-hook path
                                // resets the flag to false.
                                if (!getCallStatus(context)) {
                                    setCallStatus(true, context);
                                }
                                if (isAudioEnable(context)) {
                                    // Besides checking the ringer-mode preference, RingingMode
                                    // writes call-off as false when flashing is allowed, which
                                    // clears a true left by the previous call so the loop does not
                                    // stop on its first check.
                                    if (RingingMode(context)) {
                                        Shared.getInstance()
                                                .saveBooleanToPreferences(mContext.getResources()
                                                        .getString(R.string.call_active), true, context);
                                        // Up to API 23 the blink service runs directly; API 26 and
                                        // above use the in-process loop; API 24 and 25 reach the
                                        // last branch, which needs the PHONE permissions and
                                        // ignores an IllegalArgumentException from starting the
                                        // service.
                                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                            Shared.getInstance()
                                                    .startFlashBlinkService(Feature.CALL.name(), context,
                                                            CameraBlinkFlashServices.class.getSimpleName());


                                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                            // Defaults are 350 cycles with 200 ms on and 200 ms
                                            // off, so a full run lasts about 350 × 400 ms = 140
                                            // seconds unless the stop flag ends it sooner.
                                            flashCount = Shared.getInstance()
                                                    .getIntValueFromPreference(context
                                                                    .getString(R.string.pref_flash_amount_key),
                                                            350,
                                                            context);
                                            flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                                            flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);

                                            // The loop sleeps between toggles, so it runs on the
                                            // AsyncTask thread and onReceive returns at once.
                                            new flashTask().execute();

                                        } else {
                                            if (Shared.getInstance()
                                                    .hasPermissionsGranted(Shared.getInstance().PHONE, context)) {
                                                try {
                                                    Shared.getInstance()
                                                            .startFlashBlinkService(Feature.CALL.name(), context,
                                                                    CameraBlinkFlashServices.class.getSimpleName());
                                                } catch (IllegalArgumentException e) {

                                                }
                                            }
                                        }
                                    }
                                }

                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)
                                    || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                                // Only idle clears call_active; off-hook leaves it set but still
                                // stops the flashing below.
                                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                    Shared.getInstance()
                                            .saveBooleanToPreferences(mContext.getResources()
                                                    .getString(R.string.call_active), false, context);
                                    Log.e(TAG, "IDLE");
                                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                    Log.e(TAG, "OFF HOOK");
                                }
                                setCallStatus(false, context);
                                // Setting call-off to true ends the API 26+ loop at its next
                                // check, while stopFlashBlinkService covers the service path.
                                Shared.getInstance()
                                        .saveBooleanToPreferences(context
                                                .getString(R.string.pref_call_off_key), true, context);
                                Shared.getInstance()
                                        .stopFlashBlinkService(context,
                                                CameraBlinkFlashServices.class.getSimpleName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {

                // Same teardown as the idle and off-hook path, without touching call_active.
                setCallStatus(false, context);
                Shared.getInstance().saveBooleanToPreferences(context
                        .getString(R.string.pref_call_off_key), true, context);
                Shared.getInstance()
                        .stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean getCallStatus(final Context context) {
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key),
                false, context);
    }

    private void setCallStatus(final boolean pCallStatus, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), pCallStatus,
                context);
    }

    /**
     * Returns false only when the device is unlocked and the SCREEN_OFF_ON preference is set;
     * every other path returns true. The RingingMode calls on the way still run for their write to
     * the call-off preference.
     */
    private boolean isAudioEnable(Context context) {
        boolean onlyWhenLocked = Shared.getInstance()
                .getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);

        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            // it is locked
            if (RingingMode(context)) {
                return true;
            }
        } else {
            if (onlyWhenLocked) {
                return false;
            } else {
                if (RingingMode(context)) {
                    return true;
                }

            }
        }

        return true;
    }

    /**
     * Inner class, so the background run uses this receiver's camera fields and the counts loaded
     * in onReceive.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }

    /**
     * Runs on the AsyncTask thread. It holds the camera for the whole loop and releases it
     * afterwards so other apps can open it. A camera that is busy, missing or fails on the way
     * ends the loop, and what was opened is released.
     */
    public void flashRunnable() {
        try {
            // Camera.open returns null when there is no back-facing camera; getParameters then
            // throws, and with mCamera null the catch skips release.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();


            // The stop flag is polled before each cycle, so after idle or off-hook the torch keeps
            // going for at most one more cycle, about 400 ms at the defaults.
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance()
                        .getBooleanValueFromPreference(mContext.getString(R.string.pref_call_off_key), false, mContext)) {
                    break;
                } else {
                    blinkFlash();
                }
            }
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null) mCamera.release();
        }
    }


    /**
     * One cycle is toggle, wait flash_on_time, toggle, wait flash_off_time; with isFlashOn
     * starting false this is on then off. An interrupt restores the thread's interrupt flag and
     * returns early.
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
     * Needs params and mCamera from flashRunnable; each call flips the flash mode between torch
     * and off and applies it with setParameters.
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
     * Maps the current ringer mode to its preference, where silent, vibrate and normal each
     * default to true. When that preference allows flashing it also writes call-off as false; any
     * other ringer mode returns false.
     */
    private boolean RingingMode(Context context) {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance()
                        .getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true,
                                mContext)) {
                    Shared.getInstance()
                            .saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false,
                                    mContext);
                    return true;
                }
                return false;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Shared.getInstance()
                        .getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true,
                                mContext)) {
                    Shared.getInstance()
                            .saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false,
                                    mContext);
                    return true;
                }
                return false;
            case AudioManager.RINGER_MODE_NORMAL:
                if (Shared.getInstance()
                        .getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true,
                                mContext)) {
                    Shared.getInstance()
                            .saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false,
                                    mContext);
                    return true;
                }
                return false;

        }
        return false;
    }
}
