/*
 * Base activity for the app's screens: on creation it starts loading the installed apps and sets a
 * flag when they arrive. It also runs a permission chain for RECEIVE_SMS, CAMERA and
 * READ_PHONE_STATE. processMultiplePermissions requests the first missing one of these. Each
 * answer in onRequestPermissionsResult either calls onPermissionGranted, once all three in
 * MANIFEST_PERMISSIONS are granted, or calls processMultiplePermissions again for the next missing
 * one. A denial opens an alert whose ALLOW button restarts the chain and whose DON'T ALLOW button
 * finishes the activity. Subclasses override onPermissionGranted to continue once everything is
 * granted.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.GetInstalledApps;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.accesibility.MyAccessibilityService;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.customevent.OnApplicationLoadReceiver;

public class BaseActivity extends AppCompatActivity implements OnApplicationLoadReceiver {

    /**
     * Request codes that tell onRequestPermissionsResult which single-permission request an answer
     * belongs to.
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int MY_PERMISSIONS_REQUEST_RECIEVE_SMS = 110;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 120;
    public static final String CAMERA_PREF = "camera_pref";
    public static final String SMS_PREF = "sms_pref";
    public static final String ALLOW_KEY = "ALLOWED";

    /**
     * All three of these must be granted before hasPermissionsGranted returns true and
     * onPermissionGranted runs.
     */
    public final String[] MANIFEST_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS

    };

    /**
     * Request code matched in onActivityResult, where returning with it rechecks every permission.
     */
    public final int PERMISSION_CODE = 2000;

    /**
     * Set only by onApplicationLoad, so it stays false until the installed-apps loader reports
     * back.
     */
    boolean isInstalledAppsLoaded;
    GetInstalledApps getInstalledApps;
    public String PACKAGE_NAME;
    /**
     * Holds this activity once onCreate calls setContext, and is null before that.
     */
    Activity context;

    int currentApiVersion = Build.VERSION.SDK_INT;

    /**
     * Relative service name built from the class, for example
     * ".accesibility.MyAccessibilityService".
     */
    public String ACCESSIBILITY_NAME = ".accesibility." + MyAccessibilityService.class.getSimpleName();

    CoordinatorLayout coordinatorLayout;


    public BaseActivity() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context must be set before the loader is built, because getContext supplies the
        // loader's constructor argument.
        setContext(this);
        PACKAGE_NAME = getPackageName();
        // This activity is passed in as the OnApplicationLoadReceiver, and its onApplicationLoad
        // below sets isInstalledAppsLoaded.
        getInstalledApps = new GetInstalledApps(getContext(), this);
        getInstalledApps.execute();

    }


    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }


    /**
     * Asks for at most one permission per call, in the order SMS, camera, phone, and does nothing
     * if all three are granted. The layout is stored so the alert and result handlers can re-enter
     * the chain with the same value.
     */
    public void processMultiplePermissions(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED){
            marshmallow_permissions_sms();
        } else if ( ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ){
            marshmallow_permission_camera();
        }  else if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED){
            marshmallow_permission_phone();
        }

    }


    /**
     * The dialog is not cancelable, so the user must pick. ALLOW re-runs
     * processMultiplePermissions, and DON'T ALLOW closes the activity.
     */
    private void showSettingsAlert() {
        AlertDialog alertDialog = new AlertDialog.Builder(BaseActivity.this).create();

        alertDialog.setTitle("Alert");
        alertDialog.setCancelable(false);
        alertDialog.setIcon(R.mipmap.alert);
        alertDialog.setMessage("App needs to access Permissions.");


        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "DON'T ALLOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "ALLOW", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processMultiplePermissions(coordinatorLayout);
            }
        });

        alertDialog.show();
    }



    /**
     * Returns at once if CAMERA is already granted. If the ALLOW_KEY flag read by getFromPref is
     * true, it shows the alert instead of asking the system. Otherwise, with or without a
     * rationale, only CAMERA is requested under MY_PERMISSIONS_REQUEST_CAMERA, and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void marshmallow_permission_camera() {


        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED){
            return;
        }

        boolean isDenied = getFromPref(BaseActivity.this,ALLOW_KEY);
        if(isDenied){
            showSettingsAlert();
        }else {



            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED){

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }
            }
        }
    }

    /**
     * Same flow as the camera step, but for READ_PHONE_STATE under MY_PERMISSIONS_REQUEST_PHONE.
     */
    private void marshmallow_permission_phone() {


        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED){
            return;
        }

        boolean isDenied = getFromPref(BaseActivity.this,ALLOW_KEY);
        if(isDenied){
            showSettingsAlert();
        }else {



            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED){

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_PHONE);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_PHONE);
                }
            }
        }
    }

    /**
     * Same flow as the camera step, but for RECEIVE_SMS under MY_PERMISSIONS_REQUEST_RECIEVE_SMS.
     */
    private void marshmallow_permissions_sms() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        boolean isDenied = getFromPref(BaseActivity.this, ALLOW_KEY);
        if (isDenied) {
            showSettingsAlert();
        }else {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECEIVE_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECEIVE_SMS)) {

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_RECIEVE_SMS);
                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(BaseActivity.this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_RECIEVE_SMS);
                }
            }
        }
    }

    /**
     * Always reads from the CAMERA_PREF file, whatever the key, and yields false when the key was
     * never stored. The Boolean result is unboxed by the callers.
     */
    public static Boolean getFromPref(Context context, String Key) {
        SharedPreferences preferences = context.getSharedPreferences(CAMERA_PREF, Context.MODE_PRIVATE);
        return (preferences.getBoolean(Key, false));
    }


    /**
     * Returns false at the first permission not granted, so true means all three are granted.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean hasPermissionsGranted() {
        boolean isGranted = true;
        for (int i = 0; i < MANIFEST_PERMISSIONS.length; i++) {
            if (checkSelfPermission(MANIFEST_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return isGranted;
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Each case treats an empty grantResults (a cancelled request) as a denial and shows the
        // alert. A grant while others are still missing moves the chain on to the next request.
        switch (requestCode) {


            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(hasPermissionsGranted()){
                        onPermissionGranted();
                    }else {
                        processMultiplePermissions(coordinatorLayout);
                    }


                } else {
                    showSettingsAlert();
                }
                return;
            }  case MY_PERMISSIONS_REQUEST_RECIEVE_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(hasPermissionsGranted()){
                        onPermissionGranted();
                    }else {
                        processMultiplePermissions(coordinatorLayout);
                    }



                } else {
                    showSettingsAlert();
                }
                return;
            }  case MY_PERMISSIONS_REQUEST_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if(hasPermissionsGranted()){
                        onPermissionGranted();
                    }else {
                        processMultiplePermissions(coordinatorLayout);
                    }


                } else {
                    showSettingsAlert();
                }
                return;
            }

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // Check which request we're responding to

        super.onActivityResult(requestCode, resultCode, data);
        // Only PERMISSION_CODE is handled; other request codes are left to the super call.
        switch (requestCode) {
            case PERMISSION_CODE: {
                if (hasPermissionsGranted()) {
                    onPermissionGranted();
                }
                return;
            }
        }

    }



    /**
     * Empty hook that the permission flow calls once every permission is granted; subclasses
     * supply the behaviour.
     */
    public void onPermissionGranted() {
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData) {
        isInstalledAppsLoaded = true;
    }
}
