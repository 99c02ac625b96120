package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the apps list, with whether its notifications flash.
 */
public class InstalledAppsData {

    private String packageName;
    private String appName;
    private Drawable icon;
    private boolean defaultValue;

    public InstalledAppsData(String packageName, String appName, Drawable icon, boolean defaultValue) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.defaultValue = defaultValue;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
