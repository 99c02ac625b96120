/*
 * Lets the user set how the SMS flash alert blinks (torch on time, off time and blinks per
 * message) and try the pattern out. Each seek bar writes its value to preferences as it moves: on
 * and off times go to the "Color_Flash_light" file, and the count goes through Shared. The test
 * button clears the pref_call_off flag. It then either starts CameraBlinkFlashServices or, on
 * Android O and later, runs the blink loop here on a background AsyncTask. That loop shares
 * mCamera, params and isFlashOn with blinkFlash and flashOnOff_sos, and it stops early once the
 * flag is true, which onDestroy sets when the screen closes.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.AppDefaultValues;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class Incomming_Sms extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    /**
     * Editor over sharedPreferences, created once in getting_prefrence and reused by the seek bar
     * listeners, so that method must run before initilize_componenets.
     */
    public SharedPreferences.Editor prefEditor;
    TextView flash_on_time_ms, flash_off_time_ms, flashtimes_txtview,notice_textview;
    SeekBar flash_on_time_seekbar, flash_off_time_seekbar, flashPerSmsSeekBar;
    private int flashSleep;
    FrameLayout frameLayout_1;
    Button save_dialoug, test_dialoug;
   ImageView back_btn;
    int defaultFlashOnTime;
    int defaultFlashOffTime;
    int defaultFlashPerInterval;
    /**
     * Tracks whether the torch was last set on; flashOnOff_sos flips it on each call, so the two
     * calls in each blink leave it as it started.
     */
    private boolean isFlashOn = false;
    /**
     * Opened in flashRunnable and used by flashOnOff_sos; it stays null until a test runs on
     * Android O or later.
     */
    private Camera mCamera = null;
    private Camera.Parameters params;
    /**
     * These three are copied from preferences when the test starts on Android O or later, and the
     * background blink loop reads them.
     */
    public int flash_off_time;
    public int flash_on_time;
   public int flashCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_incomming__sms);
        // The banner loads first; the preferences must be opened before initilize_componenets,
        // which reads sharedPreferences and writes through prefEditor.
        initilize_banner();
        getting_prefrence();
        initilize_componenets();
    }

    public void initilize_banner() {
        final AdView adView = findViewById(R.id.myadView1);
        AdRequest mAdRequest = new AdRequest.Builder().addTestDevice(MainActivity.vicky_S8).addTestDevice(MainActivity.test_device_j5) .addTestDevice(MainActivity.test_device_white).addTestDevice("A8BB8AEB69BF610A80EC8C21AACF3E20").build();
        adView.loadAd(mAdRequest);

        // The banner becomes visible only after an ad loads; no failure handler is set, so it
        // otherwise keeps its layout visibility.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

    }


    private void getting_prefrence() {

        // Private preference file holding the SMS on and off times in milliseconds.
        sharedPreferences = this.getSharedPreferences("Color_Flash_light", MODE_PRIVATE);
        prefEditor = sharedPreferences.edit();


    }

    private void initilize_componenets() {
        back_btn = findViewById(R.id.back_btn);
        flash_on_time_seekbar = findViewById(R.id.sms_on_time_seekbar);
        flash_off_time_seekbar = findViewById(R.id.sms_off_time_seekbar);
        flashPerSmsSeekBar = findViewById(R.id.flash_times_sms_seekbr);
        save_dialoug = findViewById(R.id.save_sms_dialoug);
        test_dialoug = findViewById(R.id.test_sms_dialoug);
        flashtimes_txtview = findViewById(R.id.flashtimes_txtview);
        notice_textview = findViewById(R.id.notice_textview);
        flash_on_time_ms = findViewById(R.id.on_time_sms_txtview);
        flash_off_time_ms = findViewById(R.id.off_time_sms_num);

        // Both times default to 200 ms until a seek bar has stored a value.
        defaultFlashOnTime = sharedPreferences.getInt("mypref_sms_on_time", 200);
        defaultFlashOffTime = sharedPreferences.getInt("mypref_sms_off_time", 200);


        // Progress is the time in 100 ms steps, rounded down: 200 ms gives 2, and a stored 50 ms
        // gives 0, which the listener maps back to 50. These calls come before the listeners are
        // attached, so restoring the bars does not rewrite the stored values.
        flash_on_time_seekbar.setProgress((defaultFlashOnTime / 100));
        flash_off_time_seekbar.setProgress((defaultFlashOffTime / 100));
        flash_on_time_ms.setText(String.valueOf(defaultFlashOnTime) + " ms");
        flash_off_time_ms.setText(String.valueOf(defaultFlashOffTime) + " ms");
        // The count defaults to 3 blinks when nothing is stored, which gives progress 2.
        defaultFlashPerInterval = Shared.getInstance().getIntValueFromPreference(getResources().getString(R.string.flash_per_sms_key), 3,getApplicationContext());
        // the stored count is progress + 1
        flashPerSmsSeekBar.setProgress(defaultFlashPerInterval - 1);
        flashtimes_txtview.setText(String.valueOf(defaultFlashPerInterval + "  Time(s)"));



        flash_on_time_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 stores a floor of 50 ms instead of 0; any other step is 100 ms, e.g.
                // progress 3 stores 300 ms. Each change is committed synchronously.
                if (progress < 1) {
                    prefEditor.putInt("mypref_sms_on_time", 50);
                    prefEditor.commit();
                    flash_on_time_ms.setText(String.valueOf(50) + " ms");

                } else {

                    int onTime = progress * 100;
                    prefEditor.putInt("mypref_sms_on_time", onTime);
                    prefEditor.commit();
                    flash_on_time_ms.setText(String.valueOf(onTime) + " ms");

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        flash_off_time_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Same mapping as the on time: 0 gives 50 ms, and 5 gives 500 ms.
                if (progress < 1) {
                    prefEditor.putInt("mypref_sms_off_time", 50);
                    prefEditor.commit();
                    flash_off_time_ms.setText(String.valueOf(50) + " ms");

                } else {

                    int offTime = progress * 100;
                    prefEditor.putInt("mypref_sms_off_time", offTime);
                    prefEditor.commit();
                    flash_off_time_ms.setText(String.valueOf(offTime) + " ms");


                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // Saving only closes the screen, since every seek bar change is already committed.
        save_dialoug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
    back_btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    });

        test_dialoug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stop flag first; flashRunnable leaves its loop when it reads true,
                // and onDestroy sets it back.
                Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), false,getApplicationContext());
                // Up to Android M, and on versions between M and O, the test goes to
                // CameraBlinkFlashServices under the SMS_TEST name; only Android O and later run
                // the blink loop in this activity.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    Shared.getInstance().startFlashBlinkService(Feature.SMS_TEST.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());

                } else  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Values are reread from storage at click time, so the test uses the latest
                    // seek bar positions.
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_PER_SMS_DEFAULT,getApplicationContext());
                    flash_on_time = sharedPreferences.getInt("mypref_sms_on_time", 200);
                    flash_off_time = sharedPreferences.getInt("mypref_sms_off_time", 200);
                    new flashTask().execute();

                } else {
                    Shared.getInstance().startFlashBlinkService(Feature.SMS_TEST.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());


                }


            }
        });

        flashPerSmsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Progress 0 means one blink, e.g. progress 4 stores 5.
                int times = progress + 1;
                Shared.getInstance().saveIntToPreferences(getString(R.string.flash_per_sms_key), times,getApplicationContext());
                flashtimes_txtview.setText(String.valueOf(times + " Time(s)"));

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the stop flag so that a running test loop ends at its next check after the screen
        // closes.
        Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), true,getApplicationContext());


    }

    /**
     * Runs flashRunnable off the UI thread, since it sleeps for the whole pattern.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {


        @Override
        public Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }
    /**
     * Opens the camera, blinks flashCount times, then stops the preview and releases the camera.
     * For example, 3 × (200 + 200) lasts about 1200 ms. A count of 0 opens and releases the camera
     * without blinking. A busy camera or a failed parameter change ends the test, and the camera
     * is released.
     */
    public void flashRunnable() {
        try {
            // Camera.open with no argument opens the first back-facing camera; the preview is
            // started before any torch mode is set.
            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                // The flag is checked before each blink, so a stop takes effect within one
                // on-plus-off period.
                if(Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false,getApplicationContext())) {
                   break;
                }



                blinkFlash();

            }

            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            e.printStackTrace();
            if (mCamera != null) mCamera.release();
        }

    }
    /**
     * One blink is torch on, sleep flash_on_time, torch off, sleep flash_off_time; 200 and 200
     * give 400 ms. An interrupted first sleep skips the second toggle and the off sleep, and each
     * catch re-sets the thread's interrupt status.
     */
    public void blinkFlash() {

        flashOnOff_sos();
        try {
            Thread.currentThread().sleep(flash_on_time);
            flashOnOff_sos();
            try {
                Thread.currentThread().sleep(flash_off_time);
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
     * Switches between FLASH_MODE_TORCH and FLASH_MODE_OFF according to isFlashOn and writes the
     * whole params back each time; it needs mCamera and params set up by flashRunnable.
     */
    private void flashOnOff_sos() {
        if (isFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        } else {
            // torchOn
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;

        }
    }
    /**
     * Finishes directly; onDestroy then sets the stop flag.
     */
    @Override
    public void onBackPressed() {
        finish();
        }

}
