/*
 * Runs a full-screen flashlight screen with a steady torch, an SOS-style blink, two screen-light
 * launchers, three promoted-app tiles and banner and interstitial ads. The steady torch goes from
 * onClick through flashOnOff to turnFlashlightOn or turnFlashlightOff, which use CameraManager
 * torch mode on API 23 and above and an opened Camera below it. The blink runs flashTask off the
 * main thread: flashRunnable opens the Camera and calls blinkFlash once per cycle, and each call
 * toggles the flash twice through flashOnOff_sos. The loop stops after flashCount cycles or when
 * the pref_call_off_key preference reads true. isFlashOn, mCamera and params are shared by both
 * paths, so each button disables the other while its mode is active.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

public class Tourch extends AppCompatActivity implements View.OnClickListener {

    LinearLayout tourch, sos, screen, color_screen_light;
    ImageView starttourch_imageview, sos_imageview;
    /**
     * True while the flash is lit; flashOnOff toggles it for the steady torch and flashOnOff_sos
     * toggles it on every half pulse.
     */
    private boolean isFlashOn;
    /**
     * True when no blink is running; the startSOS branch flips it, onPostExecute sets it back to
     * true, and onResume sets it false when the blink service is found running.
     */
    private boolean flashblinkcancel = true;

    private Context context;

    private boolean isflashon4blink = false;
    private int flashCount;
    private Camera mCamera = null;


    private Camera.Parameters params, parameters;
    /**
     * Set just before each SOS start to 150 ms on and 150 ms off for 350 cycles, so a blink that
     * is never cancelled lasts about 350 × 300 ms = 105 s plus the camera call time.
     */
    private int flash_on_time, flash_off_time, flashSleep;


    public UnifiedNativeAd nativeAd;
    LinearLayout ads_layout;
    FrameLayout frameLayout_1;
    ImageView g1,g2,g3;
    LinearLayout g1_layout,g2_layout,g3_layout;
    TextView title1,title2,title3;
    Animation animation;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    private InterstitialAd interstitialAdFB;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so both window calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Starts loading the interstitial early so it may be ready by the time a screen-light
        // button is tapped.
        loadFBInterstitialAd();
        setContentView(R.layout.activity_tourch);
        initializecomponenets();
        // context is used by turnFlashlightOn and turnFlashlightOff, which are reached only from
        // clicks after onCreate has returned.
        context = this;
        animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim);

        // The promoted tiles are filled only when Shared already holds drawableG1; the other
        // drawables and titles are used as they stand, and otherwise ads_layout keeps its layout
        // visibility.
        if(Shared.getInstance().drawableG1!=null) {
            g1.setImageDrawable(Shared.getInstance().drawableG1);
            g2.setImageDrawable(Shared.getInstance().drawableG2);
            g3.setImageDrawable(Shared.getInstance().drawableG3);
            title1.setText(Shared.getInstance().title1);
            title2.setText(Shared.getInstance().title2);
            title3.setText(Shared.getInstance().title3);
            g1.startAnimation(animation);
            g2.startAnimation(animation);
            g3.startAnimation(animation);
            ads_layout.setVisibility(View.VISIBLE);
        }

    }

    private void initializecomponenets() {

        initilize_banner();

        tourch = findViewById(R.id.starttourch);
        sos = findViewById(R.id.startSOS);
        screen = findViewById(R.id.startScreenlight);
        color_screen_light = findViewById(R.id.color_screen);
        g1 = findViewById(R.id.g1);
        g2 = findViewById(R.id.g2);
        g3 = findViewById(R.id.g3);

        starttourch_imageview = findViewById(R.id.starttourch_imageview);
        sos_imageview = findViewById(R.id.sos_imageview);


        ads_layout =findViewById(R.id.ads_layout);
        g1_layout =findViewById(R.id.g1_layout);
        g2_layout =findViewById(R.id.g2_layout);
        g3_layout =findViewById(R.id.g3_layout);

        title1 =findViewById(R.id.title1);
        title2 =findViewById(R.id.title2);
        title3 =findViewById(R.id.title3);

        // Every listener is this activity, so all taps reach onClick, which branches on the view
        // id.
        tourch.setOnClickListener(this);
        color_screen_light.setOnClickListener(this);
        sos.setOnClickListener(this);
        screen.setOnClickListener(this);
        g1_layout.setOnClickListener(this);
        g2_layout.setOnClickListener(this);
        g3_layout.setOnClickListener(this);
    }


    private void initilize_banner() {
        final AdView adView = findViewById(R.id.myadView1);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(MainActivity.test_device_j5)
                .addTestDevice(MainActivity.vicky_S8)
                .addTestDevice(MainActivity.vicky_S8)
                .addTestDevice(MainActivity.test_device_white)
                .addTestDevice("A8BB8AEB69BF610A80EC8C21AACF3E20")
                .build();

        adView.loadAd(adRequest);

        // A failed request hides the banner and a later successful load shows it again, so an
        // empty slot takes no space.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The flag, the SOS button and the icon change before the camera call, and an exception from
     * that call is only logged.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void flashOnOff() {
        try {
            if (isFlashOn) {
                isFlashOn = false;
                sos.setEnabled(true);
                starttourch_imageview.setImageResource(R.drawable.ic_starttourch);
                Log.e("hello1", "alex");
                turnFlashlightOff();

            } else {
                Log.e("hello2", "alex2");
                isFlashOn = true;
                sos.setEnabled(false);
                starttourch_imageview.setImageResource(R.drawable.ic_stoptourch);
                turnFlashlightOn();
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Fetched again on every on or off call rather than cached across calls.
     */
    private CameraManager camManager;

    //Turn ON Flash On Button Click
    private void turnFlashlightOn() {
        // On API 23 and above setTorchMode needs no open Camera; below it the light lasts only
        // while mCamera stays open with preview, so mCamera is kept until turnFlashlightOff
        // releases it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    // The first listed camera is used; an empty list throws an index exception,
                    // which is not caught here and ends up logged by flashOnOff.
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, true);
                }
            } catch (CameraAccessException e) {
                Log.e("Exception", e.toString());
            }
        } else {
            mCamera = Camera.open();
            parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        }
    }


    private void turnFlashlightOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                camManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (camManager != null) {
                    String cameraId = camManager.getCameraIdList()[0];
                    camManager.setTorchMode(cameraId, false);
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            // Reuse the camera opened by turnFlashlightOn; it cannot be opened twice
            if (mCamera == null) {
                mCamera = Camera.open();
            }
            parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            mCamera.stopPreview();
            mCamera.release();
            // Cleared so the next turnFlashlightOn opens a fresh camera and the null check above
            // sees it as closed.
            mCamera = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The torch below API 23 or SOS may hold mCamera, so its own parameters are read. Any
        // exception here, for example when the camera is already released, is ignored so destroy
        // always completes.
        try {
            params = mCamera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
            mCamera.stopPreview();
            mCamera.release();
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Disable the torch while the blink service is still running
        try {
            // Listing up to Integer.MAX_VALUE services returns every running one; the match is by
            // the full class name of the blink service.
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo service : serviceInfos) {
                if ("zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices".equals(service.service.getClassName())) {
                    tourch.setEnabled(false);
                    // Setting it false sends the next SOS tap to the stop branch, which stops the
                    // service and re-enables the torch.
                    flashblinkcancel = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.starttourch:
                Log.e("Click me", "onclick");
                // Writing true makes a running flashRunnable loop break at its next check, and the
                // blink service is stopped too, before the torch toggles.
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), true, this);
                stopService(new Intent(this, CameraBlinkFlashServices.class));
                flashOnOff();

                break;


            case R.id.startSOS:

                if (flashblinkcancel) {
                    flashblinkcancel = false;
                    tourch.setEnabled(false);
                    sos_imageview.setImageResource(R.drawable.ic_stopsos);
                    // False must be stored before the task starts, or a true left by an earlier
                    // stop would end the new loop on its first check.
                    Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), false, this);
                    flashCount = 350;
                    flash_on_time = 150;
                    flash_off_time = 150;
                    // The task runs the blink loop off the main thread, so its sleeps never block
                    // the UI.
                    new flashTask().execute();
                } else {
                    // Stopping only writes the preference; the loop sees it between pulses, within
                    // about one 300 ms cycle, and onPostExecute then resets the icon and button.
                    flashblinkcancel = true;
                    Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), true, this);
                    sos_imageview.setImageResource(R.drawable.ic_startsos);
                    stopService(new Intent(this, CameraBlinkFlashServices.class));
                    tourch.setEnabled(true);
                }
                break;

            case R.id.startScreenlight:
                // The new screen starts first and the interstitial, if already loaded, shows over
                // it.
                startActivity(new Intent(this, ScreenLight.class));
                showFBInterstitial();
                break;

            case R.id.color_screen:
                startActivity(new Intent(this, Color_screen_act.class));
                showFBInterstitial();
                break;


            case R.id.g1_layout:
                String pack1 = "";
                try {
                    pack1 = Shared.getInstance().gridPackage1;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack1)));
                } catch (Exception ex) {
                    pack1 = Shared.getInstance().gridPackage1;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack1)));
                }
                break;
            case R.id.g2_layout:
                // Same store link and web fallback as the first tile, using gridPackage2.
                pack1 = "";
                try {
                    pack1 = Shared.getInstance().gridPackage2;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack1)));
                } catch (Exception ex) {
                    pack1 = Shared.getInstance().gridPackage2;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack1)));
                }
                break;
            case R.id.g3_layout:
                // Same store link and web fallback as the first tile, using gridPackage3.
                pack1 = "";
                try {
                    pack1 = Shared.getInstance().gridPackage3;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pack1)));
                } catch (Exception ex) {
                    pack1 = Shared.getInstance().gridPackage3;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pack1)));
                }
                break;
        }
    }

    /**
     * Runs on the flashTask background thread and holds the camera through mCamera and params
     * until the loop ends. Any exception from opening or driving the camera ends the blink,
     * releases what was opened and shows a toast on the main thread. A failure of the toast
     * itself is ignored.
     */
    public void flashRunnable() {
        try {

            mCamera = Camera.open();
            params = mCamera.getParameters();
            // Preview runs for the whole loop; each half pulse only changes the flash mode through
            // params.
            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                // The preference is read once per cycle, so a stop written during cycle 10 lets
                // that cycle finish and ends the loop before cycle 11.
                if (Shared.getInstance().getBooleanValueFromPreference(this.getString(R.string.pref_call_off_key), false, this)) {
                    break;
                } else {
                    blinkFlash();

                }
            }
            mCamera.stopPreview();
            mCamera.release();

        } catch (Exception e) {
            if (mCamera != null) mCamera.release();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Leaving the screen releases the camera under a running SOS; no other app
                    // holds it then.
                    if (isFinishing()) return;
                    try {
                        Toast.makeText(Tourch.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }

    /**
     * One cycle: toggle, wait flash_on_time, toggle, wait flash_off_time; starting from off, the
     * two toggles leave the flash off again, as at the start.
     */
    public void blinkFlash() {
        flashOnOff_sos();
        try {
            Thread.currentThread().sleep(flash_on_time);
            flashOnOff_sos();
            try {
                Thread.currentThread().sleep(flash_off_time);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                Log.e("Interrupt 2", ex.toString());
                // Re-setting the interrupt flag keeps the interruption visible to the rest of the
                // thread after it is caught here.
                Thread.currentThread().interrupt();
                ex.printStackTrace();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
            Log.e("Interrupt 1", ex.toString());
            Thread.currentThread().interrupt();
            ex.printStackTrace();
        }
    }

    /**
     * Needs mCamera and params already set by flashRunnable, so it is only called from inside that
     * loop.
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





    /**
     * An inner class, so the task reads and writes the activity's fields directly; doInBackground
     * runs on a worker thread and onPostExecute on the main thread, where the views can be
     * touched.
     */
    class flashTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {

            flashRunnable();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loop has ended, cancelled or after its last pulse, so SOS shows as off again.
            flashblinkcancel = true;
            sos_imageview.setImageResource(R.drawable.ic_startsos);
            tourch.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {

        // Finishing leads to onDestroy, which tries to turn the flash off and release mCamera.
        Tourch.this.finish();
    }


    private void loadFBInterstitialAd() {
        // The placement id comes from a string resource; a new ad object is built on every load.
        interstitialAdFB = new InterstitialAd(this, getResources().getString(R.string.fb_interstitial_2));
        // Set a listener to get notified on changes or when the user interact with the ad.
        interstitialAdFB.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                loadFBInterstitialAd();
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                // Ad error callback

            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });

        // Loading is asynchronous; showFBInterstitial shows the ad only once isAdLoaded reports
        // true and otherwise does nothing.
        interstitialAdFB.loadAd();

    }

    private void showFBInterstitial() {
        if (interstitialAdFB != null && interstitialAdFB.isAdLoaded()) {
            interstitialAdFB.show();
        }
    }



}
