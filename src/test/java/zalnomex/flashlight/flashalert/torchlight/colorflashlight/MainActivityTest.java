/*
 * Robolectric tests of the home screen check two things: launching asks for SMS receiving first,
 * and the held background work then loads the one registered launcher app into the application.
 * They also check that permissions are requested one at a time, SMS then camera then phone state,
 * each only after the previous one is answered. The answer helper replies to the latest request
 * the way the system would. A denial must bring up an alert whose positive button asks for the
 * same permission again.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads the permissions in the activity's latest request; every request here names a single
     * permission, so answer can take index 0.
     */
    private static String[] requested(MainActivity home) {
        return shadowOf(home).getLastRequestedPermission().requestedPermissions;
    }

    /** Grants the permission asked for last, as the system does, and hands the result back. */
    private static void answer(MainActivity home, int requestCode, int result) {
        String permission = requested(home)[0];
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted in the shadow application before the callback, so any
            // check made while handling the result sees it; on denial nothing is granted and such
            // a check stays false.
            shadowOf(home.getApplication()).grantPermissions(permission);
        }
        // One-entry arrays, matching the single-permission requests.
        home.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    @Test
    public void launcherOpensHomeWhichAsksForSmsFirstAndLoadsApps() throws Exception {
        // Exactly one launcher entry is registered before launch, so the loaded list must hold
        // that package alone.
        NotificationsAppsTest.installLauncherApp("com.example.alpha", "alpha");
        // Tasks are held so the first permission request can be checked before loading finishes;
        // awaitTasks then lets the load complete before the list is read.
        Flows.holdTasks();
        MainActivity home = (MainActivity) Flows.launch();
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS}, requested(home));

        Flows.awaitTasks();
        GlobalApp app = (GlobalApp) home.getApplication();
        assertEquals(1, app.getInstalledAppsList().size());
        assertEquals("com.example.alpha", app.getInstalledAppsList().get(0).getPackageName());
        assertTrue(home.isInstalledAppsLoaded);
    }

    @Test
    public void permissionsChainOneByOneAndDenialAlerts() throws Exception {
        MainActivity home = (MainActivity) Flows.launch();
        // Granting SMS is what brings up the camera request; the chain moves on one permission per
        // answered request.
        answer(home, BaseActivity.MY_PERMISSIONS_REQUEST_RECIEVE_SMS, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, requested(home));
        answer(home, BaseActivity.MY_PERMISSIONS_REQUEST_CAMERA, PackageManager.PERMISSION_GRANTED);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, requested(home));
        // Denying phone state leads to the alert instead of another request.
        answer(home, BaseActivity.MY_PERMISSIONS_REQUEST_PHONE, PackageManager.PERMISSION_DENIED);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals("App needs to access Permissions.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button asks again for the denied permission, so the latest request is still
        // phone state.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, requested(home));
        answer(home, BaseActivity.MY_PERMISSIONS_REQUEST_PHONE, PackageManager.PERMISSION_GRANTED);
        // After all three grants the activity reports its permissions as held.
        assertTrue(home.hasPermissionsGranted());
    }
}
