/*
 * Tests the list of launchable apps opened from settings. Apps registered as launcher entries
 * appear sorted by label, ignoring case. Tapping a row flips a boolean preference stored under the
 * package name, along with the row's check box. The path runs from home to settings to the
 * other-apps row, which opens this list only while the app's accessibility service is enabled, so
 * the test turns it on first. installLauncherApp is also used by MainActivityTest to seed the
 * package manager.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils.Shared;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAppsTest {

    /**
     * Registers a fake activity for the MAIN/LAUNCHER intent, so package-manager queries for
     * launchable apps return it. The activity name is the package plus ".Main", and the label is
     * set as a non-localized label so it reads back exactly as given without any resources.
     */
    static void installLauncherApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(Flows.context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
    }

    @Test
    public void listsLaunchableAppsAndTapFlipsOptIn() throws Exception {
        // Zeta is registered before alpha and differs in case, so the expected order alpha, Zeta
        // shows a case-insensitive sort: a plain character comparison would put 'Z' (90) before
        // 'a' (97).
        installLauncherApp("com.example.zeta", "Zeta");
        installLauncherApp("com.example.alpha", "alpha");
        // The other-apps row opens this screen only when the accessibility service is listed as
        // enabled.
        SettingsTest.enableAccessibility();
        // Tasks are held until the list screen is open and then run, so the adapter is read after
        // the load completes.
        Flows.holdTasks();
        Settings settings = Flows.fromHome(R.id.open_settings, Settings.class);
        settings.findViewById(R.id.otherapps_layout).performClick();
        NotificationsAppsActivity apps = Flows.follow(settings, NotificationsAppsActivity.class);
        Flows.awaitTasks();

        ListView list = apps.findViewById(R.id.lvAppsList);
        ListAdapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((InstalledAppsData) adapter.getItem(i)).getAppName());
        }
        // The names are the failure message, so a wrong count shows what was actually listed.
        assertEquals(names.toString(), 2, names.size());
        assertEquals("alpha", names.get(0));
        assertEquals("Zeta", names.get(1));
        // The adapter matches the application's shared list in size, so every loaded app is shown.
        assertEquals(names.size(), ((GlobalApp) apps.getApplication()).getInstalledAppsList().size());

        // Each call builds a fresh row with no recycled view, so the check box reflects the stored
        // preference at that moment.
        View row = adapter.getView(0, null, list);
        assertFalse(((CheckBox) row.findViewById(R.id.app_selected)).isChecked());
        row.performClick();
        // Reading with default false proves the first tap wrote true under the package name.
        assertTrue(Shared.getInstance().getBooleanValueFromPreference("com.example.alpha", false, apps));
        assertTrue(((CheckBox) adapter.getView(0, null, list).findViewById(R.id.app_selected)).isChecked());
        adapter.getView(0, null, list).performClick();
        // Reading with default true proves the second tap wrote false rather than leaving the key
        // unset.
        assertFalse(Shared.getInstance().getBooleanValueFromPreference("com.example.alpha", true, apps));
    }
}
