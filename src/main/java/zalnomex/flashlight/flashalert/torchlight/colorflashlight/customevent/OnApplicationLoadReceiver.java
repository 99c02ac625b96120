package zalnomex.flashlight.flashalert.torchlight.colorflashlight.customevent;

import java.util.ArrayList;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;

/**
 * Told by GetInstalledApps once the installed-app list is built.
 */
public interface OnApplicationLoadReceiver {

    void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData);
}
