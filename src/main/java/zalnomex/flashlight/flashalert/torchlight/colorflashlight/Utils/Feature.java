/*
 * Lists seven kinds of flash alert; this code defines only the names.
 */
package zalnomex.flashlight.flashalert.torchlight.colorflashlight.Utils;

public enum Feature{
  SMS,
  CALL,
  NOTIFICATION,
  TEST,
  SMS_TEST,
  NON_STOP,
  SOS
}
