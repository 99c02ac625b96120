/*
 * Application object holding one installed-apps list, reachable through its getter and setter.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

import android.app.Application;

import java.util.ArrayList;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;

public class GlobalApp extends Application {


    /**
     * Null until setInstalledAppsList is called.
     */
    ArrayList<InstalledAppsData> installedAppsList;

    @Override
    public void onCreate() {
        super.onCreate();

    }



    public ArrayList<InstalledAppsData> getInstalledAppsList() {
        return installedAppsList;
    }

    public void setInstalledAppsList(ArrayList<InstalledAppsData> installedAppsList) {
        this.installedAppsList = installedAppsList;
    }

}
