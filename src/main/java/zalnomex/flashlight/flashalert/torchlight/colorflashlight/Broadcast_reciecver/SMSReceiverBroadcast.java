/*
 * Handles a received broadcast for SMS alerts by running the same preference gates as the call
 * receiver: master power and SMS mode (both default true), the lock-screen rule in isAudioEnable
 * and the ringer-mode preference in RingingMode. When all pass it calls isBatteryAvailable. Along
 * the way RingingMode writes the call-off preference as false whenever the ringer-mode preference
 * allows flashing, the same key the call receiver's blink loop polls as its stop flag.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Broadcast_reciecver;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class SMSReceiverBroadcast extends BroadcastReceiver {
    /**
     * Set at the start of onReceive; RingingMode reads the audio service and preferences through
     * it, so it must be assigned first.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        boolean settingFlashPower = Shared.getInstance()
                .getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
        boolean settingSMSMode = Shared.getInstance()
                .getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
        if (settingFlashPower) {
            if (settingSMSMode) {
                if (isAudioEnable(context)) {
                    // RingingMode runs here and again inside isAudioEnable, so the call-off write
                    // can happen twice per broadcast with the same result.
                    if (RingingMode(context)) {
                        AppDefaultValues.getInstance().isBatteryAvailable(context);
                    }
                }
            }
        }

    }

    /**
     * Returns false only when the device is unlocked and SCREEN_OFF_ON is set; every other path
     * returns true, including when RingingMode returns false.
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
     * Returns a boxed Boolean that the if in onReceive unboxes; it is never null, since each case
     * and the default return a literal, and unknown ringer modes give false.
     */
    private Boolean RingingMode(Context context) {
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
            default:
                return false;
        }
    }
}
