/*
 * Settings screen for the on and off blink durations of call flash alerts, plus a test button. The
 * seekbars commit durations in milliseconds to the "Color_Flash_light" preferences. The test
 * either starts CameraBlinkFlashServices or, on API 26 and up, runs a background loop that toggles
 * the torch through the legacy Camera API. The pref_call_off_key flag is shared by the button,
 * onDestroy and the loop: false lets blinking run, and true stops it.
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
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Feature;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class Incoming_Call_Act extends AppCompatActivity {
    SharedPreferences sharedPreferences;
    public SharedPreferences.Editor prefEditor;
    ImageView back_btn;
    SeekBar flash_on_time_seekbar, flash_off_time_seekbar;
    Button save_dialoug, test_dialoug;
    TextView flash_on_time_ms, flash_off_time_ms, notice_textview;
    int defaultFlashOnTime, defaultFlashOffTime;
    private int flashSleep;
    /**
     * Tracks the torch state so flashOnOff_sos knows which mode to set next.
     */
    private boolean isFlashOn = false;
    private Camera.Parameters params;
    /**
     * Upper bound of blink cycles in flashRunnable.
     */
    public int flashCount;
    Boolean start_test, start_sms_test;
    /**
     * Opened and released inside flashRunnable on the background thread.
     */
    private Camera mCamera = null;
    /**
     * Copied from preferences when the test starts, so later seekbar moves do not affect a running
     * test.
     */
    public int flash_on_time;
    public int flash_off_time;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_incoming__call_);

        // start_test being true means the next press of the test button starts a test.
        start_test = start_sms_test = true;
        initilize_prefrence();
        initilize_components();
        initilize_banner();

    }


    /**
     * The banner is set visible only when onAdLoaded fires.
     */
    public void initilize_banner() {
        final AdView adView = findViewById(R.id.myadView1);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(MainActivity.vicky_S8)
                .addTestDevice(MainActivity.test_device_j5)
                .addTestDevice(MainActivity.test_device_white)
                .addTestDevice("A8BB8AEB69BF610A80EC8C21AACF3E20")
                .build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }

        });
    }

    private void initilize_prefrence() {
        sharedPreferences = getSharedPreferences("Color_Flash_light", MODE_PRIVATE);
        prefEditor = sharedPreferences.edit();
    }


    private void initilize_components() {


        back_btn = findViewById(R.id.back_btn);

        flash_on_time_seekbar = findViewById(R.id.flash_on_time_seekbar);
        flash_off_time_seekbar = findViewById(R.id.flash_off_time_seekbar);

        save_dialoug = findViewById(R.id.save_dialoug);
        test_dialoug = findViewById(R.id.test_dialoug);

        flash_on_time_ms = findViewById(R.id.flash_on_time_ms);
        flash_off_time_ms = findViewById(R.id.flash_off_time_num);

        notice_textview = findViewById(R.id.notice_textview);


        // Both durations default to 200 ms when nothing has been saved.
        defaultFlashOnTime = sharedPreferences.getInt("mypref_on_time", 200);
        defaultFlashOffTime = sharedPreferences.getInt("mypref_off_time", 200);

        // Milliseconds are converted to seekbar steps of 100 ms: 200 becomes 2, and 50 becomes 0,
        // which the listener maps back to 50. The listeners are attached after this point, so
        // these calls do not write preferences.
        flash_on_time_seekbar.setProgress(defaultFlashOnTime / 100);
        flash_off_time_seekbar.setProgress(defaultFlashOffTime / 100);


        flash_on_time_ms.setText(String.valueOf(defaultFlashOnTime) + " ms");
        flash_off_time_ms.setText(String.valueOf(defaultFlashOffTime) + " ms");


        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });


        flash_on_time_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                // Step 0 is stored as 50 ms rather than 0. Any other step becomes step × 100, so 3
                // gives 300 ms. commit writes synchronously, so a test started next reads the new
                // value.
                if (progress < 1) {
                    prefEditor.putInt("mypref_on_time", 50);
                    prefEditor.commit();
                    flash_on_time_ms.setText(String.valueOf(50) + " ms");
                } else {
                    prefEditor.putInt("mypref_on_time", progress * 100);
                    prefEditor.commit();
                    flash_on_time_ms.setText(String.valueOf(progress * 100) + " ms");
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
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

                if (progress < 1) {
                    prefEditor.putInt("mypref_off_time", 50);
                    prefEditor.commit();
                    flash_off_time_ms.setText(String.valueOf(50) + " ms");
                } else {
                    prefEditor.putInt("mypref_off_time", progress * 100);
                    prefEditor.commit();
                    flash_off_time_ms.setText(String.valueOf(progress * 100) + " ms");
                }


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {


            }
        });


        // Saving only closes the screen, because each seekbar change has already been committed.
        save_dialoug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

        test_dialoug.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (start_test) {

                    start_test = false;
                    test_dialoug.setText("Stop Test");
                    // Clears the stop flag first; otherwise the loop, which checks it before every
                    // cycle, would exit at once.
                    Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key), false, getApplicationContext());

                    // API 23 and below, and also 24–25, use the service; 26 and above run the
                    // in-activity camera loop.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                        Shared.getInstance().startFlashBlinkService(Feature.NON_STOP.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // default blink count
                        flashCount = 350;
                        flash_on_time = sharedPreferences.getInt("mypref_on_time", 200);
                        flash_off_time = sharedPreferences.getInt("mypref_off_time", 200);
                        new flashTask().execute();
                    } else {
                        Shared.getInstance().startFlashBlinkService(Feature.NON_STOP.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                    }
                } else {
                    start_test = true;
                    test_dialoug.setText("Start Test");
                    // Setting the flag to true makes flashRunnable break out at its next check.
                    Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_call_off_key), true, getApplicationContext());
                }
            }
        });
    }

    /**
     * Runs on the flashTask thread. It opens the camera, starts the preview, and performs up to
     * flashCount blink cycles, rechecking the stop flag before each one. With the defaults, 350 ×
     * (200 + 200) ms = 140 s.
     */
    public void flashRunnable() {
        try {

            mCamera = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, Incoming_Call_Act.this))
                    break;

                blinkFlash();

            }

            // Stopping the preview and releasing the camera returns it to the system once the loop
            // ends.
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
            // Any camera failure ends here: what was opened is released, and the toast is shown
            // from the main thread. The inner catch stops an exception from the toast itself.
            if (mCamera != null) mCamera.release();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(Incoming_Call_Act.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    } catch (Exception e1) {

                    }
                }
            });

        }
    }

    /**
     * One cycle toggles the torch twice, with sleeps of flash_on_time and then flash_off_time, so
     * the torch ends in the state it started in.
     */
    public void blinkFlash() {
        //turning on flash

        flashOnOff_sos();


        try {
            Thread.currentThread().sleep(flash_on_time);
            flashOnOff_sos();
            try {
                Thread.currentThread().sleep(flash_off_time);

            } catch (InterruptedException e) {

                e.printStackTrace();
                Log.e("Interrupt 2", e.toString());
                // Restores the thread's interrupt status, which catching InterruptedException
                // clears.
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
     * Needs mCamera and params from flashRunnable, and flips between TORCH and OFF according to
     * isFlashOn.
     */
    private void flashOnOff_sos() {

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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Sets the stop flag so a background loop still running ends at its next check after the
        // screen closes.
        Shared.getInstance().saveBooleanToPreferences(getApplicationContext().getString(R.string.pref_call_off_key), true, getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Inner task so that flashRunnable, with its blocking sleeps, runs off the main thread.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... voids) {

            flashRunnable();
            return null;

        }
    }
}
