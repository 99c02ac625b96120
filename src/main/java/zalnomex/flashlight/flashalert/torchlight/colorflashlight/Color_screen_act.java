/*
 * Full-screen activity at maximum window brightness whose background cycles endlessly through
 * every hue. It sweeps a ValueAnimator from 0 to 1 over 5 seconds and maps the fraction onto an
 * HSV hue with full saturation and value.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class Color_screen_act extends AppCompatActivity {

    RelativeLayout main_layout;
    int runColor;
    float[] hsv;
    ValueAnimator mAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_color_screen_act);

        main_layout = findViewById(R.id.main_layout);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        // A value of 1 sets this window to full brightness, whatever the system setting is.
        layout.screenBrightness = 1F;
        getWindow().setAttributes(layout);


        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(5000);

        hsv = new float[3];      // Transition color
        // Saturation and value stay fixed at 1, so only the hue changes and the colours stay
        // vivid.
        hsv[1] = 1;
        hsv[2] = 1;
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction is scaled to degrees: 0.5 gives hue 180, which is cyan, and 1 comes
                // back around to red.
                hsv[0] = 360 * animation.getAnimatedFraction();
                runColor = Color.HSVToColor(hsv);
                main_layout.setBackgroundColor(runColor);

            }
        });
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The animator repeats forever, so it is stopped with the screen.
        mAnimator.cancel();
    }




}
