/*
 * Turns the screen into a white light. onCreate hides the status bar, fills the main layout with
 * white, and raises this window's brightness to the maximum.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

/**
 * Full-screen activity that lights the screen plain white at full window brightness.
 */
public class ScreenLight extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_color_screen_act);
        findViewById(R.id.main_layout).setBackgroundColor(Color.WHITE);

        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // 1F is the top of the 0 to 1 range of screenBrightness; it affects only this window and
        // ends when the activity goes away.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);
    }
}
