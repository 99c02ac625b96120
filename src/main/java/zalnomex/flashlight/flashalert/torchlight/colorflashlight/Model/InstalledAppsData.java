/*
 * Mutable holder for one row of the installed-apps list: package name, label, icon and an opt-in
 * flag. Only the flag can change after construction, through setSelected, so a row can be toggled
 * in place.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the apps list, with whether its notifications flash.
 */
public class InstalledAppsData {

    private String packageName;
    private String appName;
    private Drawable icon;
    /**
     * Whether this app's notifications make the flash blink; AdaptorInstalledApps shows it as the
     * row's check.
     */
    private boolean selected;

    public InstalledAppsData(String packageName, String appName, Drawable icon, boolean selected) {
        this.packageName = packageName;
        this.appName = appName;
        this.icon = icon;
        this.selected = selected;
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

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
