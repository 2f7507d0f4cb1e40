/*
 * Exposes one static key string through a static getter and through the Companion singleton, which
 * delegates to it.
 */
package ua.com.gallatec.broadlinkclient.activity.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DeviceArgs {
  public static final Companion Companion;
  private static String deviceMacKey;


  static
  {
    deviceMacKey = "deviceMac";
    Companion = new Companion((DefaultConstructorMarker)null);
    deviceMacKey = "deviceMac";
  }


  public final   static String getDeviceMacKey() {
    return deviceMacKey;
  }


  public static final class Companion {

     final   public String getDeviceMacKey() {
      return DeviceArgs.getDeviceMacKey();
    }


    private Companion() {
    }

    /**
     * The marker is ignored; this public constructor only forwards to the private one and is what
     * the static initializer calls.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }
}
