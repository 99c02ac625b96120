/*
 * Reads the battery level and decides whether it is above a stored threshold, through one eagerly
 * created singleton. If the level cannot be read, getBatteryPercentage returns the threshold
 * itself, so isBatteryAvailable then reports false.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.os.BatteryManager;

import zalnomex.flashlight.flashalert.torchlight.colorflashlight.R;

public class AppDefaultValues {
  // Flashes per SMS when none is stored.
  public static final int FLASH_PER_SMS_DEFAULT = 3;

  /**
   * Created when the class loads, so getInstance needs no locking and never returns null.
   */
  private static AppDefaultValues ourInstance = new AppDefaultValues();

  public static AppDefaultValues getInstance() {
    return ourInstance;
  }

  private AppDefaultValues() {
  }

  public int getBatteryPercentage(Context context) {
    try {
      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // Passing a null receiver returns the last sticky battery broadcast without subscribing, so
      // there is nothing to unregister afterwards.
      Intent batteryStatus = context.registerReceiver(null, ifilter);
      if (batteryStatus != null) {
        // EXTRA_LEVEL is returned as read; if the extra is missing the result is -1, which fails
        // any non-negative threshold.
        return batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
      } else {
        return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), 15, context);
      }
    } catch (NullPointerException e) {
      return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), 15, context);

    } catch (ReceiverCallNotAllowedException e) {
      return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), 15, context);
    } catch (Exception e) {
      return Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), 15, context);
    }
  }

  public boolean isBatteryAvailable(Context context){
    // The test is strictly greater than. A level of 40 against a threshold of 15 gives true, but
    // the fallback value of 15 against 15 gives false.
    if(getBatteryPercentage(context) > Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), 15, context)){
      return true;
    }
    return false;
  }
}
