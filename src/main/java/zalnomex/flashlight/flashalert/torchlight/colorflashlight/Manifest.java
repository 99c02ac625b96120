/*
 * Holds the Android FLASHLIGHT permission name as a string constant.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight;

public final class Manifest {
  public static final class permission {
    public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
  }
}
