/*
 * Blinks the camera flash a set number of times for one alert, as a started service.
 * onStartCommand reads a Feature name from the intent extras and stores the blink count and on and
 * off times in fields. It then starts an AsyncTask whose background thread runs flashRunnable,
 * which opens the camera and calls blinkFlash once per blink. blinkFlash toggles the torch through
 * flashOnOff twice, with a sleep after each toggle. On Android O and later, onCreate first posts a
 * foreground notification.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class CameraBlinkFlashServices extends Service {

    SharedPreferences prefs;
    /**
     * Names both the channel created in getting_orieo_notification and the notifications built
     * there; on Android O and later a notification uses a channel only when these ids match.
     */
    String CHANNEL_ID = "Color_flash_on_call_and_sms";
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor prefEditor;
    private int flashSleep;
    /**
     * Milliseconds the torch stays on in each blink, passed to Thread.sleep; flash_off_time is the
     * dark gap that follows.
     */
    private int flash_on_time;
    private int flash_off_time;
    /**
     * Opened and released inside flashRunnable; flashOnOff uses it with params, so flashOnOff
     * works only between Camera.open and release.
     */
    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * Set only by the NOTIFICATION and CALL cases; other features keep the value left by an
     * earlier start, and it decides whether the call-off check in onStartCommand runs.
     */
    private boolean isCall;
    /**
     * Number of blinks; at zero or below the loop does not run, but the camera is still opened and
     * released.
     */
    private int flashCount;
    /**
     * Drives the toggle in flashOnOff; blinkFlash toggles twice, so after each full blink this is
     * back to its starting value.
     */
    private boolean isFlashOn;

    /**
     * Runs on the AsyncTask thread. The call-off preference is reread before every blink, so
     * another component can cut a long run short between blinks, for example the 350-blink CALL
     * default. If opening or driving the camera throws, what was opened is released, a toast is
     * attempted, and the service stops itself only when the toast also throws.
     */
    public void flashRunnable() {
        try {
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();

            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_call_off_key), false, this.getApplicationContext())) {
                    break;
                } else {
                    blinkFlash();
                }
            }
            mCamera.stopPreview();
            mCamera.release();
            stopSelf();
        } catch (Exception e) {
            if (mCamera != null) mCamera.release();
            try {
                Toast.makeText(this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                stopSelf();
            }
        }
    }


    /**
     * One blink: torch on for flash_on_time ms, then off for flash_off_time ms. With the 200 ms
     * defaults a blink takes about 400 ms, so the 350-blink CALL default lasts about 140 s. If the
     * first sleep is interrupted, the second toggle and the off sleep are skipped, and the
     * interrupt flag is set again, so the next Thread.sleep on this thread throws at once.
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

    @Override
    public void onCreate() {
        super.onCreate();
        // NotificationChannel and startForeground with a channel need API 26, so older versions
        // skip the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getting_orieo_notification();
        }
    }

    /**
     * Creates a low-importance channel and calls startForeground with notification id 1. If
     * anything throws, either catch posts a notification with a different title without creating
     * the channel first.
     */
    public void getting_orieo_notification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel serviceChannel = new NotificationChannel(
                        CHANNEL_ID,
                        getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_LOW
                );
                serviceChannel.setDescription("Color Flash on Call and SMS");
                NotificationManager manager = getSystemService(NotificationManager.class);
                // The channel must exist before a notification that names CHANNEL_ID is posted.
                manager.createNotificationChannel(serviceChannel);

                Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                        .setContentTitle("Flash on Call and SMS")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
                startForeground(1, notification);
            }

        } catch (NullPointerException e) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle("Color Flash on Call and SMS")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        } catch (Exception e) {
            Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle("Color Flash on Call and SMS")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        }

    }


    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Timing values come from the "Color_Flash_light" file, while blink counts and the
        // call-off flag are read through Shared.
        sharedPreferences = getApplicationContext().getSharedPreferences(
                "Color_Flash_light", MODE_PRIVATE);

        try {
            // A null intent, as delivered after a sticky restart, a missing extra, or an unknown
            // Feature name throws here. The catch skips flashing and stops the service.
            String notificationType = intent.getExtras().getString(this.getString(R.string.feature_type));
            Feature feature = Feature.valueOf(notificationType);
            switch (feature) {
                // NOTIFICATION ignores stored timings: 3 blinks of 50 ms on and 50 ms off, about
                // 300 ms in all.
                case NOTIFICATION:
                    isCall = false;
                    flashCount = 3;
                    flash_on_time = 50;
                    flash_off_time = 50;
                    break;
                case TEST:
                    flashCount = 3;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                // SMS_TEST and SMS set the same count and timings from the SMS keys, defaulting to
                // 3 blinks of 200 ms on and 200 ms off.
                case SMS_TEST:
                    flashCount = Shared.getInstance().getIntValueFromPreference(this.getString(R.string.flash_per_sms_key), 3, this.getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                // NON_STOP fixes the count at 350 but uses the stored call timings.
                case NON_STOP:
                    flashCount = 350;
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(this.getString(R.string.flash_per_sms_key), 3, this.getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(this.getString(R.string.pref_flash_amount_key), 350, this.getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                    break;
                // SOS is fully fixed: 350 blinks of 150 ms on and 150 ms off, about 105 s.
                case SOS:
                    flashCount = 350;
                    flash_on_time = 150;
                    flash_off_time = 150;
                    break;
                // Leaves the fields as an earlier start set them.
                default:
                    break;
            }


            // For a call, a call-off flag that is already true stops the service before the camera
            // is opened.
            if (isCall)
                if (Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_call_off_key), false, this.getApplicationContext())) {
                    stopSelf();
                    return START_STICKY;
                }

            // execute() uses AsyncTask's shared serial executor, so this run waits for any earlier
            // task to finish, and all sleeps stay off the main thread.
            new flashTask().execute();


        } catch (
                Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_STICKY;
    }


    class flashTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            flashRunnable();
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service only works when started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");
    }

    /**
     * Switches between torch and off based on isFlashOn and applies the change with setParameters;
     * it needs params and mCamera to be set by flashRunnable first.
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
}
