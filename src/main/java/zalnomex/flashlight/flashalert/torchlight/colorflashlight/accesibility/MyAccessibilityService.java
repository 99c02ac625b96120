/*
 * Blinks the camera flash when notifications arrive, with one rule set for the default SMS app and
 * another for user-picked apps. onAccessibilityEvent checks switches read through Shared, the
 * ringer mode, the lock screen and the battery level. It then writes the blink count and timings
 * into fields and starts a flashTask. The task opens the camera, toggles torch mode through
 * blinkFlash and flashOnOff, and releases the camera. The count and timing fields are shared by
 * every task this service starts.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class MyAccessibilityService extends AccessibilityService {

  /**
   * isFlashOn records whether flashOnOff last turned the torch on; it is not reset when a run
   * starts.
   */
  private boolean isLightOn, isFlashOn;
  private Camera.Parameters params;
  /**
   * Milliseconds the torch stays on and then off in one blink, written by onAccessibilityEvent
   * before each task starts.
   */
  private int flash_on_time, flash_off_time;
  /**
   * flashCount is the number of on-off blinks per run.
   */
  private int flashSleep, flashCount;
  private SharedPreferences sharedPreferences;


  private final String SYSTEM_UI_PACKAGE = "com.android.systemui";
  private final String TAG = MyAccessibilityService.class.getSimpleName();
  Runnable flashBlinkRunnable;
  /**
   * Replaced by whatever the system reports as the default SMS app on KitKat and later.
   */
  String defaultSmsPackageName = "com.android.mms";
  private static Camera cam;
  private Camera mCamera = null;
  Toast toast;
  int matchingIndex = -1;


  @Override
  public void onAccessibilityEvent(AccessibilityEvent event) {
    int eventType = event.getEventType();
    String packageName = (String) event.getPackageName();
    // A per-app switch keyed by package name, the same key GetInstalledApps reads for its
    // selection flag.
    boolean isPackageEnabled = Shared.getInstance().getBooleanValueFromPreference(packageName, false, getApplicationContext());
    boolean powerKey = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
    boolean smsKey = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
    boolean notification_status =  Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());


    sharedPreferences = getSharedPreferences("Color_Flash_light", MODE_PRIVATE);

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
      }
    } catch (Exception e) {
    }

    // SMS path. It runs only when no call is marked active, both master switches are on, the
    // ringer mode allows it, the lock-screen rule passes and the battery is above its threshold.
    if (packageName.equals(defaultSmsPackageName) && !Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_active) , false , getApplicationContext()) && powerKey  && smsKey && isAudioEnable_sms(getApplicationContext()) && Alert_only_whenLocked(getApplicationContext()) && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
      // Clears the stop flag so that a stop left over from earlier does not end the new blink loop
      // at once.
      Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key) , false , getApplicationContext());
      // The blink count defaults to 3 and each phase to 200 ms, so a default SMS alert lasts about
      // 3 × (200 + 200) = 1.2 s.
      flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), 3, getApplicationContext());
      flash_on_time = sharedPreferences.getInt("mypref_sms_on_time",200);
      flash_off_time = sharedPreferences.getInt("mypref_sms_off_time" , 200);

      new flashTask().execute();
    }


    // App-notification path. It needs the app's own switch on and stored, a Notification attached
    // to the event, and the notification-state event type. Both paths can fire for one event.
    if( powerKey && isPackageEnabled && smsKey && notification_status && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext()) && event.getParcelableData() instanceof Notification && Shared.getInstance().containsKey(packageName, getApplicationContext()) && isAudioEnable(getApplicationContext()) && eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
      Log.e("Package Found", packageName);
      Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false , MyAccessibilityService.this);
      Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false , MyAccessibilityService.this);
      // A fixed short pattern: 3 blinks of 50 ms on and 50 ms off, about 0.3 s in all.
      flashCount = 3;
      flash_on_time = 50;
      flash_off_time = 50;
      new flashTask().execute();
    }
  }


  /**
   * Returns true when the locked-only option is off. Otherwise it returns whether the keyguard is
   * showing, so alerts are held back while the screen is unlocked.
   */
  private boolean Alert_only_whenLocked(Context context) {
    boolean onlyWhenLocked = false;
    onlyWhenLocked = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
    if (onlyWhenLocked) {
      return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
    }
    return true;
  }

  /**
   * Runs the blink loop off the main thread, because the loop sleeps between toggles.
   */
  class flashTask extends AsyncTask<Void, Void, Void> {

    @Override
    public Void doInBackground(Void... params) {
      flashRunnable();
      return null;
    }

  }

  /**
   * Maps the ringer mode to the user's switch for that mode. Silent defaults to off, vibrate and
   * normal default to on, and any other mode blocks the alert.
   */
  private boolean isAudioEnable_sms(Context context) {
    AudioManager audioManager;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    switch (audioManager.getRingerMode()) {
      case AudioManager.RINGER_MODE_SILENT:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);

      case AudioManager.RINGER_MODE_VIBRATE:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);

      case AudioManager.RINGER_MODE_NORMAL:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);


      default:
        return false;
    }
  }

  @Override
  public void onServiceConnected() {
    super.onServiceConnected();
    AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    // Set the type of events that this service wants to listen to.  Others
    // won't be passed to this service.
    info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

    // Set the type of feedback your service will provide.
    info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

    // Events of the same type are delivered at most once per 100 ms, which damps bursts of
    // notifications.
    info.notificationTimeout = 100;

    this.setServiceInfo(info);
  }

  /**
   * Opens and releases the camera around the blink loop. The stop flag is checked before every
   * blink, so another component can cut the loop short. A busy camera or a failed parameter
   * change ends the loop, and the camera is released.
   */
  public void flashRunnable() {
    try {
      // Camera.open throws if another client holds the camera. The catch then releases whatever
      // was opened.
      mCamera = Camera.open();
      params = mCamera.getParameters();

      mCamera.startPreview();
      for (int i = 0; i < flashCount; i++) {
        Log.e("loop ", "at " + i);
        // A stop takes effect only after the current blink's two sleeps finish, so up to
        // flash_on_time plus flash_off_time later.
        if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
          break;
        }else{
          blinkFlash();
        }

      }
      // Reached only when the loop ends normally; on failure the catch does the release.
      mCamera.stopPreview();
      mCamera.release();
    } catch (Exception e) {
      e.printStackTrace();
      if (mCamera != null) mCamera.release();
    }
  }

  /**
   * One blink is two toggles, each followed by a sleep. If the first sleep is interrupted, the
   * second toggle is skipped and the interrupt flag is restored.
   */
  public void blinkFlash() {
    flashOnOff();
    try {
      Thread.currentThread().sleep(flash_on_time);
      flashOnOff();
      try {
        Thread.currentThread().sleep(flash_off_time);
      } catch (InterruptedException e) {
        e.printStackTrace();
        Log.e("Interrupt 2", e.toString());
        // Restoring the flag makes the next sleep in this run throw at once, so the remaining
        // blinks go by without pauses.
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

  private void flashOnOff() {

    // Toggles from the remembered state rather than reading the camera's mode. When isFlashOn
    // starts false, each blink turns the torch on and then off.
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
   * Same mapping as isAudioEnable_sms, used for the app-notification path.
   */
  private boolean isAudioEnable(Context context) {
    AudioManager audioManager;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    switch (audioManager.getRingerMode()) {
      case AudioManager.RINGER_MODE_SILENT:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);

      case AudioManager.RINGER_MODE_VIBRATE:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);

      case AudioManager.RINGER_MODE_NORMAL:
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);


      default:
        return false;
    }
  }


  @Override
  public void onInterrupt() {

  }


}
