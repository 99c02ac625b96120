/*
 * Eagerly created singleton shared by the whole process. Every preference read and write goes to
 * the one private file "Color_Flash_light", which the tests also open by name. The class also
 * checks runtime permissions and enabled accessibility services, and it starts and stops services
 * found by simple class name in CameraBlinkFlashServices' package.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;
import zalnomex.flashlight.flashalert.torchlight.colorflashlight.Services.CameraBlinkFlashServices;

/**
 * Process-wide singleton over the app's one preferences file, the permission and accessibility
 * checks, the blink service's start and stop, and the promoted apps that Tourch shows.
 */
public class Shared {
  /**
   * Built when the class loads, so getInstance never returns null and every caller shares the
   * public fields below.
   */
  private static Shared ourInstance = new Shared();

  public static Shared getInstance() {
    return ourInstance;
  }

  private Shared() {
  }

  public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

  public Drawable drawableG1, drawableG2, drawableG3;
  public String title1, title2, title3;
  public String gridPackage1, gridPackage2, gridPackage3;

  private SharedPreferences getPreferences(Context context) {
    // Tests read and clear this same file name directly, so renaming it cuts them off from what
    // the app stores.
    return context.getSharedPreferences("Color_Flash_light", Context.MODE_PRIVATE);
  }

  public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
    return getPreferences(context).getBoolean(key, defaultValue);
  }

  public void saveBooleanToPreferences(String key, boolean value, Context context) {
    // commit writes synchronously, so a read right after the call already sees the new value.
    getPreferences(context).edit().putBoolean(key, value).commit();
  }

  public int getIntValueFromPreference(String key, int defaultValue, Context context) {
    return getPreferences(context).getInt(key, defaultValue);
  }

  public void saveIntToPreferences(String key, int value, Context context) {
    getPreferences(context).edit().putInt(key, value).commit();
  }

  public boolean containsKey(String key, Context context) {
    return getPreferences(context).contains(key);
  }

  /**
   * The secure setting lists the enabled services as components joined by ':', in short or full
   * form; both are compared as components.
   */
  public boolean isAccessibilityEnabled(Context context, String id) {
    // The setting is null when no accessibility service has ever been enabled; that case is
    // reported as false.
    String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    if (enabled == null) {
      return false;
    }
    ComponentName service = ComponentName.unflattenFromString(id);
    // For example "a.b/.Svc:c.d/c.d.X" splits into two entries, and id "a.b/a.b.Svc" matches the
    // first one, because both forms unflatten to the same component.
    for (String name : enabled.split(":")) {
      if (service.equals(ComponentName.unflattenFromString(name))) {
        return true;
      }
    }
    return false;
  }

  public boolean hasPermissionsGranted(String[] permissions, Context context) {
    for (String permission : permissions) {
      // Returns false at the first permission that is not granted; an empty array yields true.
      if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Starts the named service of the Services package with the Feature name under feature_type;
   * from Android O as a foreground service.
   */
  public void startFlashBlinkService(String featureName, Context context, String serviceClassName) {
    Intent intent = getServiceIntent(context, serviceClassName);
    intent.putExtra(context.getString(R.string.feature_type), featureName);
    ContextCompat.startForegroundService(context, intent);
  }

  public void stopFlashBlinkService(Context context, String serviceClassName) {
    context.stopService(getServiceIntent(context, serviceClassName));
  }

  private Intent getServiceIntent(Context context, String serviceClassName) {
    // The service must live in the same package as CameraBlinkFlashServices: for example,
    // "CameraBlinkFlashServices" becomes that package name plus ".CameraBlinkFlashServices".
    return new Intent().setClassName(context, CameraBlinkFlashServices.class.getPackage().getName() + "." + serviceClassName);
  }
}
