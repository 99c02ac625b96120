/*
 * Runs the settings screen for flash alerts. Each switch writes its on/off state through Shared
 * under a string-resource key, and the rows open the call, SMS, other-apps and battery screens or
 * dialogs. Turning on SMS alerts, or tapping the other-apps row, first checks for
 * notification-listener access or the app's accessibility service. When both are missing, it marks
 * which action asked (is_sms_layout_click or islayout_clicked) and shows a dialog that leads to
 * system settings. onResume reads those flags on return, and either opens the apps screen or sets
 * the SMS switch to match the access it finds.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.accesibility.MyAccessibilityService;

public class Settings extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Each switch mirrors one saved boolean, and its view id selects the preference key in
     * onCheckedChanged.
     */
    SwitchCompat  call_alerts, switch_normal, switch_vibrate, switch_silent, switch_sms, switch_screen_off;
    LinearLayout call_setting_layout, sms_setting_layout, battery_layout, otherapps_layout;
    /**
     * Set when the other-apps row found no access and showed a dialog; onResume reads it and
     * clears it to decide whether to open the apps screen.
     */
    Boolean islayout_clicked = false;
    /**
     * is_sms_layout_click marks that the SMS switch asked for access, so the dialogs and onResume
     * know to turn that switch off or back on.
     */
    boolean is_sms_layout_click, isLayoutClick;
    public TextView batteryPercentCount;
    Boolean start_sms_test = true;
    Boolean start_test = true;
    Context context;
    public String PACKAGE_NAME;
    /**
     * Joined with PACKAGE_NAME and a slash, this forms the component id passed to
     * isAccessibilityEnabled, for example package name/.accesibility.MyAccessibilityService.
     */
    public String ACCESSIBILITY_NAME = ".accesibility." + MyAccessibilityService.class.getSimpleName();
    ImageView back_btn;
    int currentApiVersion = Build.VERSION.SDK_INT;
    private Camera mCamera = null;
    /**
     * Holds the torch state that flashOnOff_sos flips; the code never reads it back from the
     * camera.
     */
    private boolean isFlashOn = false;
    private Camera.Parameters params;
    /**
     * flash_on_time and flash_off_time are the millisecond pauses blinkFlash makes after each
     * torch toggle.
     */
    public int flash_on_time, flash_off_time, flashCount;
    SharedPreferences sharedPreferences;
    public SharedPreferences.Editor prefEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, which is why it comes
        // first; the fullscreen flag hides the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);
        PACKAGE_NAME = getPackageName();
        context = this;
        // Views are looked up before the preferences are loaded, because initilize_prefrence sets
        // their checked state and label text.
        initilize_componenets();
        initilize_prefrence();

    }

    private void initilize_prefrence() {

        sharedPreferences = getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);
        prefEditor = sharedPreferences.edit();

        // Each switch is read through Shared with true passed as the fallback argument, except
        // screen-off, which gets false.
        boolean is_callmode_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_mode_key), true, context);
        boolean normal_mode_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_normal_mode_key), true, context);
        boolean is_vibrate_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_vibrate_key), true, context);
        boolean is_silent_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_silent_key), true, context);
        boolean is_sms_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, context);
        boolean is_screen_off_selected = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.SCREEN_OFF_ON), false, context);


        // call_alerts and the three mode switches already have their listener from
        // initilize_componenets, so restoring a changed checked state calls onCheckedChanged,
        // which saves the same value back.
        call_alerts.setChecked(is_callmode_selected);
        switch_normal.setChecked(normal_mode_selected);

        switch_vibrate.setChecked(is_vibrate_selected);
        switch_silent.setChecked(is_silent_selected);

        // The SMS and screen-off listeners are attached only after their state is restored, so
        // loading a saved true doesn't open the access or lock-screen dialog at startup.
        switch_sms.setChecked(is_sms_selected);
        switch_sms.setOnCheckedChangeListener(this);
        switch_screen_off.setChecked(is_screen_off_selected);
        switch_screen_off.setOnCheckedChangeListener(this);

        // The battery threshold is read with 15 as the fallback argument, so the label would then
        // read "15 %".
        int batteryPercent = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_battery_percent), 15, this);
        batteryPercentCount.setText(String.valueOf(batteryPercent) + " %");

    }


    private void initilize_componenets() {

        // Every id must exist in activity_settings, because each view gets a listener or text
        // right after it is found.
        call_alerts = findViewById(R.id.call_alerts);
        switch_sms = findViewById(R.id.switch_sms);
        switch_normal = findViewById(R.id.switch_normal);
        switch_vibrate = findViewById(R.id.switch_vibrate);
        switch_silent = findViewById(R.id.switch_silent);
        switch_screen_off = findViewById(R.id.switch_screen_off);
        call_setting_layout = findViewById(R.id.call_setting_layout);
        sms_setting_layout = findViewById(R.id.sms_setting_layout);
        battery_layout = findViewById(R.id.battery_layout);
        otherapps_layout = findViewById(R.id.otherapps_layout);
        batteryPercentCount = findViewById(R.id.batteryPercentCount);
        back_btn = findViewById(R.id.back_btn);


        call_alerts.setOnCheckedChangeListener(this);
        switch_normal.setOnCheckedChangeListener(this);
        switch_vibrate.setOnCheckedChangeListener(this);
        switch_silent.setOnCheckedChangeListener(this);


        call_setting_layout.setOnClickListener(this);
        sms_setting_layout.setOnClickListener(this);
        battery_layout.setOnClickListener(this);
        otherapps_layout.setOnClickListener(this);

        back_btn.setOnClickListener(this);



    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each case writes the new state b under that switch's key; a switch unchecked from code
        // also arrives here, so false is saved the same way.
        switch (compoundButton.getId()) {

            case R.id.call_alerts:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_mode_key), b, this);
                break;

            case R.id.switch_sms:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_sms_key), b, this);
                // Only turning SMS on needs access; when notification access or the accessibility
                // service is already on, nothing more happens.
                if (b) {
                    if (!hasNotificationAccess()) {
                        if (Shared.getInstance().isAccessibilityEnabled(context, PACKAGE_NAME + "/" + ACCESSIBILITY_NAME))

                            return;

                        // Marks the SMS switch as the requester and clears the other-apps flag, so
                        // onResume restores this switch instead of opening the apps screen.
                        is_sms_layout_click = true;
                        islayout_clicked = false;

                        // Below Lollipop (API 21) the user is sent to accessibility settings; on
                        // newer versions, to notification-listener settings.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                            accessiblity_alert();
                        } else {
                            showNotifcation_sAlert();
                        }
                    }
                }

                break;

            case R.id.switch_normal:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_normal_mode_key), b, this);
                break;

            case R.id.switch_vibrate:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_vibrate_key), b, this);
                break;

            case R.id.switch_screen_off:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.SCREEN_OFF_ON), b, this);
                // Enabling screen-off shows a confirm dialog; its No button unchecks the switch,
                // which comes back here and saves false.
                if (b) {
                    alert_only_when_locked_Dialoug();
                }
                break;

            case R.id.switch_silent:
                Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_silent_key), b, this);
                break;

            default:
                break;
        }

    }

    private void alert_only_when_locked_Dialoug() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog alrtDlg = alertDialog.create();

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.aler_when_screen_off, (ViewGroup) findViewById(R.id.root));

        layout.setMinimumWidth(100);

        alrtDlg.setView(layout);
        // Not cancelable, so the dialog closes only through Yes or No, and the switch state is
        // settled by one of them.
        alrtDlg.setCancelable(false);
        try {
            // A transparent window background lets the inflated layout's own shape show; any
            // failure is ignored and the default background stays.
            alrtDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {

        }
        alrtDlg.show();
        // The buttons are found through the dialog only after show(), since the dialog installs
        // its content view when it is first shown.
        final Button cancel_btn = alrtDlg.findViewById(R.id.no);
        Button ok_btn = alrtDlg.findViewById(R.id.yes);

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alrtDlg.dismiss();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unchecking fires onCheckedChanged, which saves false for screen-off.
                switch_screen_off.setChecked(false);
                alrtDlg.dismiss();
            }
        });

    }

    private void accessiblity_alert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog alrtDlg = alertDialog.create();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.accessibility_dialoug, (ViewGroup) findViewById(R.id.root));
        layout.setMinimumWidth(100);
        alrtDlg.setView(layout);
        alrtDlg.setCancelable(false);

        try {
            alrtDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }
        alrtDlg.show();

        Button ok = layout.findViewById(R.id.yes);
        Button cancel = layout.findViewById(R.id.no);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // OK opens system accessibility settings; the dismiss listener below still runs,
                // so the SMS switch is turned off for now.
                startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                alrtDlg.dismiss();

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alrtDlg.dismiss();

            }
        });

        // Runs after either button. When the SMS switch asked, the switch is unchecked (saving
        // false) and the flag stays set, so onResume can turn it back on once access is found.
        alrtDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (is_sms_layout_click) {
                    switch_sms.setChecked(false);
                    is_sms_layout_click = true;
                    islayout_clicked = false;
                }

            }
        });

    }

    public void BatteryDialoug() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog alrtDlg = alertDialog.create();

        @SuppressLint("InflateParams") View layout = LayoutInflater.from(this)
                .inflate(R.layout.battery_dialoug1, (ViewGroup) findViewById(R.id.battery_dialog_root_element));


        layout.setMinimumWidth(100);


        alrtDlg.setCancelable(false);
        alrtDlg.setView(layout);
        try {
            alrtDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {
        }
        alrtDlg.show();

        // The seek bar and label are fetched after show(), as in the other dialogs, and start at
        // the saved threshold.
        final SeekBar battery_seek_bar = alrtDlg.findViewById(R.id.battery_threshdold_seekbar);
        Button save_btn = alrtDlg.findViewById(R.id.save_battery_dialoug);
        Button cancel_btn = alrtDlg.findViewById(R.id.batterycancel);

        final TextView seeklabel = alrtDlg.findViewById(R.id.battery_threshdold_txt);

        int percentage_selected = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_battery_percent), 15, this);

        seeklabel.setText(String.valueOf(percentage_selected) + " %");
        battery_seek_bar.setProgress(percentage_selected);


        // Each move saves at once and updates the row label, so Save and Cancel both just close
        // the dialog. Dragging to 7 snaps to 10; that setProgress call comes back here with 10,
        // which is then saved.
        battery_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // the threshold never goes below 10 %
                if (i < 10) {
                    seekBar.setProgress(10);
                    return;
                }

                Shared.getInstance().saveIntToPreferences(getString(R.string.pref_battery_percent), i, Settings.this);

                batteryPercentCount.setText(String.valueOf(i) + " %");

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alrtDlg.dismiss();
            }
        });
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                alrtDlg.dismiss();
            }
        });

    }


    /**
     * One blink on the calling thread: toggle, sleep flash_on_time ms, toggle, sleep
     * flash_off_time ms. With 200 and 300, the call blocks for about 500 ms. It goes on then off
     * only when the torch starts off, since each toggle flips relative to isFlashOn.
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

    private void flashOnOff_sos() {


        // Writes the opposite flash mode into params, pushes them to mCamera, and only then
        // records the new state.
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
    public void onClick(View view) {
        // Rows open their screens or dialogs, and the back button finishes the activity.
        switch (view.getId()) {

            case R.id.call_setting_layout:
                startActivity(new Intent(Settings.this, Incoming_Call_Act.class));
                break;
            case R.id.sms_setting_layout:
                startActivity(new Intent(Settings.this, Incomming_Sms.class));
                break;
            case R.id.otherapps_layout:
                // The apps screen opens directly when notification access or the accessibility
                // service is on; the dialog is shown only when both are missing.
                if (!hasNotificationAccess()) {
                    Shared pref = Shared.getInstance();
                    if (pref.isAccessibilityEnabled(context, PACKAGE_NAME + "/" + ACCESSIBILITY_NAME)) {
                        startActivity(new Intent(Settings.this, NotificationsAppsActivity.class));
                        return;
                    }
                    // Marks the other-apps row as the requester and clears the SMS flag, so
                    // onResume opens the apps screen if access is granted meanwhile.
                    islayout_clicked = true;
                    is_sms_layout_click = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        accessiblity_alert();
                    } else {
                        showNotifcation_sAlert();
                    }
                } else {
                    startActivity(new Intent(Settings.this, NotificationsAppsActivity.class));
                }

                break;
            case R.id.battery_layout:
                BatteryDialoug();
                break;
            case R.id.back_btn:
                onBackPressed();
            default:
                break;
        }

    }
    /**
     * Shown on Lollipop and later when access is missing; the flag the caller set decides what
     * Cancel undoes.
     */
    private void showNotifcation_sAlert() {


        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final AlertDialog alrtDlg = alertDialog.create();

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.notification_access_dialog, (ViewGroup) findViewById(R.id.your_dialog_root_element));


        alrtDlg.setView(dialogView);
        alrtDlg.setCancelable(false);

        dialogView.setMinimumWidth(100);
        alrtDlg.show();
        try {
            alrtDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {

        }

        Button ok = dialogView.findViewById(R.id.ok_btn);
        Button cancel = dialogView.findViewById(R.id.cancel_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                try {
                    // Opens notification-listener settings by action string in a new task; if no
                    // activity handles it or the launch fails, a toast is shown and the dialog
                    // still closes.
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(Settings.this, "Opps Something went wrong please try again...", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(Settings.this, "Opps Something went wrong please try again...", Toast.LENGTH_LONG).show();
                }
                alrtDlg.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // OK leaves the switch on and the flag set, so onResume can decide once the user
                // returns. Cancel turns it off right away, and the apps screen won't open.
                if (is_sms_layout_click) {
                    switch_sms.setChecked(false);
                    is_sms_layout_click = false;
                }
                islayout_clicked = false;

                alrtDlg.dismiss();
            }
        });//end of on click listener


        alrtDlg.show();
    }

    /**
     * Reads the secure setting that lists the enabled notification listeners and counts access as
     * granted when the package name appears anywhere in it; a null setting gives false.
     */
    public boolean hasNotificationAccess() {
        String rawListeners = android.provider.Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        return rawListeners != null && rawListeners.contains(getPackageName());
    }



    @Override
    public void onResume() {
        super.onResume();

        // Set only by the other-apps row when access was missing. On return from system settings
        // the apps screen opens once access was granted, and the flag is cleared right after.
        if (islayout_clicked) {

            if (hasNotificationAccess() || Shared.getInstance().isAccessibilityEnabled(context, PACKAGE_NAME + "/" + ACCESSIBILITY_NAME)) {
                startActivity(new Intent(Settings.this, NotificationsAppsActivity.class));
            }
        }

        // Cleared on every resume, so each request opens the apps screen at most once.
        islayout_clicked = false;
        try {
            // Settles the SMS switch after a request. With neither kind of access, it is unchecked
            // (saving false). With either kind, a pending request turns it on (saving true), and
            // the flags are cleared.
            if (!hasNotificationAccess() && !Shared.getInstance().isAccessibilityEnabled(context, PACKAGE_NAME + "/" + ACCESSIBILITY_NAME)) {
                if (is_sms_layout_click) {
                    switch_sms.setChecked(false);
                    is_sms_layout_click = false;
                }
            } else {
                if (is_sms_layout_click) {
                    switch_sms.setChecked(true);
                }
                is_sms_layout_click = false;
                isLayoutClick = false;
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        // Only finishes this activity, without the default back handling.
        finish();

    }
}
