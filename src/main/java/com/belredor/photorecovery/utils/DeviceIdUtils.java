/*
 * Collects device identifiers (IMEI, serial, Wi-Fi MAC address, Android ID), each from its own
 * static method that picks the call matching the running Android version. IMEI and Android ID need
 * a Context; the others read global state.
 */
package com.belredor.photorecovery.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceIdUtils {
  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getIMEI(Context context) {
    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Reflection asks for the IMEI of slots 0 and 1 and joins them with a comma; any failure
      // falls back to the single getImei().
      try {
        // 双卡设备：取两个卡槽的IMEI
        Method method = tm.getClass().getMethod("getImei", int.class);
        String imeiOne = (String) method.invoke(tm, 0);
        String imeiTwo = (String) method.invoke(tm, 1);
        return imeiOne + "," + imeiTwo;
      } catch (Exception e) {
        e.printStackTrace();
        return tm.getImei();
      }
    } else {
      // Below API 26 getDeviceId() supplies the identifier.
      return tm.getDeviceId();
    }
  }

  @SuppressLint({"MissingPermission", "HardwareIds"})
  public static String getSerial() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      return Build.getSerial();
    } else {
      return Build.SERIAL;
    }
  }

  @SuppressLint("HardwareIds")
  public static String getMacAddress() {
    String macSerial = null;
    try {
      // Only the interface named wlan0 is read; without it, or on an exception, the method returns
      // null, while wlan0 with no hardware address returns an empty string.
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (nif.getName().equalsIgnoreCase("wlan0")) {
          byte[] macBytes = nif.getHardwareAddress();
          if (macBytes == null) {
            return "";
          }

          StringBuilder res1 = new StringBuilder();
          for (byte b : macBytes) {
            res1.append(String.format("%02X:",b));
          }

          // Drops the trailing colon, so bytes 0A and FF become "0A:FF".
          if (res1.length() > 0) {
            res1.deleteCharAt(res1.length() - 1);
          }
          return res1.toString();
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
    return macSerial;
  }
  @SuppressLint("HardwareIds")
  public static String getAndroidId(Context context) {
    return Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
