/*
 * Home screen that sends the user to the torch screen or the settings screen. onCreate inflates
 * the layout, makes this activity the click listener for both buttons, and hands the coordinator
 * layout to processMultiplePermissions, which BaseActivity provides. onClick then starts Tourch or
 * Settings, depending on which view was clicked.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

/**
 * Home screen: opens the flashlight and the flash alert settings, and runs the permission chain.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    // Ad test devices that the banners pass to AdRequest.Builder.addTestDevice.
    public static final String test_device_j5 = "test_device_j5";
    public static final String vicky_S8 = "vicky_S8";
    public static final String test_device_white = "test_device_white";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.open_tourch).setOnClickListener(this);
        findViewById(R.id.open_settings).setOnClickListener(this);
        // This runs after both listeners are set, so the buttons are already wired when the
        // permission handling begins.
        processMultiplePermissions((CoordinatorLayout) findViewById(R.id.coordinatorLayout));
    }

    @Override
    public void onClick(View v) {
        // A click from any view other than the two buttons matches no case and does nothing.
        switch (v.getId()) {
            case R.id.open_tourch:
                startActivity(new Intent(this, Tourch.class));
                break;
            case R.id.open_settings:
                startActivity(new Intent(this, Settings.class));
                break;
        }
    }
}
