/*
 * Turns Wi-Fi on or off and reads its state through WifiManager, and switches mobile data by
 * reflection on the ConnectivityManager's internal service object. The reflective path swallows
 * every exception, so a caller gets no sign when the switch did not happen.
 */
package com.ralsavan.notifapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ConnectivityUtils {
  public static void setWIFIEnabled(Context context, boolean enabled) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    wifiManager.setWifiEnabled(enabled);
  }

  // Uses reflection to reach the hidden setMobileDataEnabled method
  public static void setMobileDataEnabled(Context context, boolean enabled) {
    try {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
              Context.CONNECTIVITY_SERVICE
      );
      // Reads the private mService field from the manager's runtime class, then looks up
      // setMobileDataEnabled(boolean) on the class of the object stored there.
      Field connectivityManagerField = Class.forName(connectivityManager.getClass()
              .getName())
              .getDeclaredField("mService"
              );
      connectivityManagerField.setAccessible(true);
      Object connectivityManagerObject = connectivityManagerField.get(connectivityManager);
      Class<?> connectivityManagerClass = Class.forName(connectivityManagerObject.getClass()
              .getName()
      );
      Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod(
              "setMobileDataEnabled", Boolean.TYPE
      );
      setMobileDataEnabledMethod.setAccessible(true);
      // A missing field, a missing method or a refused call all end in the empty catch below.
      setMobileDataEnabledMethod.invoke(connectivityManagerObject, enabled);
    } catch (Exception e) {
    }
  }

  public static boolean isWIFIEnabled(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    return wifiManager.isWifiEnabled();
  }
}
