/*
 * Builds a name-sorted list of launchable apps on a background thread, each marked with its stored
 * selection flag. doInBackground collects the list. onPostExecute runs on the main thread, stores
 * the list in the application object and passes it to the listener. An OutOfMemoryError becomes a
 * null result, and then neither the application object nor the listener is touched.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.GlobalApp;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Model.InstalledAppsData;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.customevent.OnApplicationLoadReceiver;

public class GetInstalledApps extends AsyncTask<Void, Void, ArrayList<InstalledAppsData>> {

  /**
   * Called only after a successful load, and without a null check, so it must be set by then.
   */
  OnApplicationLoadReceiver listener;
  /**
   * Supplies the package manager and the application object, which must be a GlobalApp for the
   * cast in onPostExecute.
   */
  Activity context;


  public GetInstalledApps(Activity context, OnApplicationLoadReceiver listener) {
     this.context = context;
     this.listener = listener;
  }

  @Override
  public ArrayList<InstalledAppsData> doInBackground(Void... voids) {
    try{
      return getInstalledApps(context);
    }catch (OutOfMemoryError error){
      return null;
    }
  }

  @Override
  public void onPostExecute(ArrayList<InstalledAppsData> installedApps) {
    super.onPostExecute(installedApps);

    if (installedApps != null) {
      ((GlobalApp)context.getApplicationContext()).setInstalledAppsList(installedApps);
      listener.onApplicationLoad(installedApps);
    }
  }



  private ArrayList<InstalledAppsData> getInstalledApps(Activity activity) {

    PackageManager packageManager = activity.getPackageManager();
    // MAIN with LAUNCHER matches every activity shown in the home launcher, so an app with two
    // launcher icons gives two entries.
    Intent i = new Intent(Intent.ACTION_MAIN, null);
    i.addCategory(Intent.CATEGORY_LAUNCHER);


    List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(i, 0);

    ArrayList<InstalledAppsData> installedAppsArrayList = new ArrayList<InstalledAppsData>();

    for (ResolveInfo info : resolveInfoList) {

      // Entries flagged FLAG_SYSTEM land here and are kept only for one hard-coded package;
      // entries failing this test go to the else branch.
      if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1
              || ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)) {
        String packageName = info.activityInfo.packageName;
        String appName = info.loadLabel(activity.getPackageManager()).toString();
        Drawable icon = info.loadIcon(activity.getPackageManager());
        // The package name itself is the preference key for the selection flag, with false as the
        // default.
        boolean selected = Shared.getInstance().getBooleanValueFromPreference(packageName, false, activity);

        if(packageName.equalsIgnoreCase("com.whatsapp")){
          installedAppsArrayList.add(new InstalledAppsData(packageName, appName, icon, selected));
        }

      } else {
        String packageName = info.activityInfo.packageName;
        String appName = info.loadLabel(activity.getPackageManager()).toString();
        Drawable icon = info.loadIcon(activity.getPackageManager());
        boolean selected = Shared.getInstance().getBooleanValueFromPreference(packageName, false, activity);
        // Leaves this app's own package out of the list so it cannot be chosen.
        if(!packageName.equalsIgnoreCase(activity.getPackageName())){
          installedAppsArrayList.add(new InstalledAppsData(packageName, appName, icon, selected));
        }


      }
    }

    Collections.sort(installedAppsArrayList, new Comparator<InstalledAppsData>() {
      @Override
      public int compare(InstalledAppsData app1, InstalledAppsData app2) {
        // Compares without regard to case, so "apple" sorts before "Banana".
        return app1.getAppName().compareToIgnoreCase(app2.getAppName());
      }
    });

    return installedAppsArrayList;

  }
}
