/*
 * Tests the torch screen and the screens it opens. The torch button switches the first camera's
 * torch through the camera2 manager and disables SOS while the torch is on. SOS blinks the flash
 * until it is pressed again, then releases the camera. The screen-light and color-screen buttons
 * open screens at full brightness. A grid of promoted apps appears when Shared holds grid
 * drawables, and a tap opens a market page. Shared is a singleton, so the After method clears
 * drawableG1 that the grid test sets.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

@RunWith(RobolectricTestRunner.class)
public class TourchTest {

    @After
    public void clearGrid() {
        Shared.getInstance().drawableG1 = null;
    }

    /**
     * Returns the resource id the image view's drawable was built from, so icon states can be
     * compared with drawable ids.
     */
    private static int image(Tourch tourch, int id) {
        return shadowOf(((ImageView) tourch.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void torchButtonTogglesFirstCameraTorch() throws Exception {
        CameraManager cameraManager = (CameraManager) Flows.context().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is the only camera and it reports a flash unit, giving the torch a camera to
        // switch.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager).addCamera("0", characteristics);
        Tourch tourch = Flows.fromHome(R.id.open_tourch, Tourch.class);

        // While the torch is on, the icon shows stop and SOS is disabled; the second press
        // reverses all three.
        tourch.findViewById(R.id.starttourch).performClick();
        assertTrue(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.ic_stoptourch, image(tourch, R.id.starttourch_imageview));
        assertFalse(tourch.findViewById(R.id.startSOS).isEnabled());

        tourch.findViewById(R.id.starttourch).performClick();
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        assertEquals(R.drawable.ic_starttourch, image(tourch, R.id.starttourch_imageview));
        assertTrue(tourch.findViewById(R.id.startSOS).isEnabled());
    }

    @Test
    public void sosBlinksUntilPressedAgain() throws Exception {
        Tourch tourch = Flows.fromHome(R.id.open_tourch, Tourch.class);
        // Tasks are held before SOS starts and awaited only after it is stopped, so the blinking
        // is inspected while it is still running.
        Flows.holdTasks();

        tourch.findViewById(R.id.startSOS).performClick();
        // callOff reads false while SOS runs and true after the second press.
        assertFalse(Flows.callOff());
        assertEquals(R.drawable.ic_stopsos, image(tourch, R.id.sos_imageview));
        assertFalse(tourch.findViewById(R.id.starttourch).isEnabled());
        Flows.waitForLoops(1);
        // Over 700 ms of blinking, the flash must have been set both to torch and to off; the set
        // checks which modes occurred, not their order or count.
        assertEquals(new HashSet<>(Arrays.asList(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF)),
                Flows.flashModes(tourch, 700));

        tourch.findViewById(R.id.startSOS).performClick();
        assertTrue(Flows.callOff());
        Flows.awaitTasks();
        // Once the held tasks finish, the camera is released, the start icon returns and the torch
        // button is enabled again.
        assertTrue(shadowOf(Flows.camera(tourch)).isReleased());
        assertEquals(R.drawable.ic_startsos, image(tourch, R.id.sos_imageview));
        assertTrue(tourch.findViewById(R.id.starttourch).isEnabled());
    }

    @Test
    public void screenLightIsFullBrightWhite() throws Exception {
        Tourch tourch = Flows.fromHome(R.id.open_tourch, Tourch.class);
        tourch.findViewById(R.id.startScreenlight).performClick();
        ScreenLight light = Flows.follow(tourch, ScreenLight.class);

        // White background with window brightness exactly 1, the maximum.
        assertEquals(Color.WHITE, ((ColorDrawable) light.findViewById(R.id.main_layout).getBackground()).getColor());
        assertEquals(1F, light.getWindow().getAttributes().screenBrightness, 0F);
    }

    @Test
    public void colorScreenCyclesHue() throws Exception {
        Tourch tourch = Flows.fromHome(R.id.open_tourch, Tourch.class);
        tourch.findViewById(R.id.color_screen).performClick();
        // Frames only as the clock moves, so the animator is seen mid-cycle.
        ShadowChoreographer.setPaused(true);
        // The controller is kept so the activity can later be driven through pause, stop and
        // destroy.
        ActivityController<Color_screen_act> controller = Flows.followController(tourch, Color_screen_act.class);
        Color_screen_act screen = controller.get();
        View layout = screen.findViewById(R.id.main_layout);

        // Colors are sampled at 1000 ms and again 1500 ms later; differing values show the hue
        // moves over time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int first = ((ColorDrawable) layout.getBackground()).getColor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNotEquals(first, ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(1F, screen.getWindow().getAttributes().screenBrightness, 0F);

        // Leaving the screen stops the cycle.
        controller.pause().stop().destroy();
        // After destroy, the color sampled before and after another 1500 ms must match, showing
        // the cycle no longer runs.
        int last = ((ColorDrawable) layout.getBackground()).getColor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(last, ((ColorDrawable) layout.getBackground()).getColor());
    }

    @Test
    public void promotedGridShowsAndOpensMarket() throws Exception {
        Tourch plain = Flows.fromHome(R.id.open_tourch, Tourch.class);
        // With no grid drawables set, the promoted area is gone; a screen opened after they are
        // set shows it.
        assertEquals(View.GONE, plain.findViewById(R.id.ads_layout).getVisibility());

        Shared shared = Shared.getInstance();
        // The chained assignment gives all three cells the same drawable.
        shared.drawableG1 = shared.drawableG2 = shared.drawableG3 = new ColorDrawable(Color.BLUE);
        shared.title1 = "One";
        shared.gridPackage1 = "com.example.one";
        Tourch tourch = Flows.fromHome(R.id.open_tourch, Tourch.class);
        assertEquals(View.VISIBLE, tourch.findViewById(R.id.ads_layout).getVisibility());

        tourch.findViewById(R.id.g1_layout).performClick();
        Intent market = shadowOf(tourch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Tapping the first cell opens the market details page with gridPackage1 as the id
        // parameter.
        assertEquals("market://details?id=com.example.one", market.getDataString());
    }
}
