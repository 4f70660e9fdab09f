// Stand-in for GCMRegistrar of the GCM client library (com.google.android.gcm), which no registry
// serves; the push service behind it can't be had either. register() plays the device's part: it
// hands the app a newly made registration id through the REGISTRATION broadcast to its own package.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Unlike the library, register() asks no server but broadcasts a random id at once, checkDevice
 * skips the Google Services Framework check, and checkManifest checks no receivers.
 */
public final class GCMRegistrar {
  public static void checkDevice(Context context) {
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
    }
  }

  public static void checkManifest(Context context) {
    String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
    try {
      context.getPackageManager().getPermissionInfo(permission, 0);
    }
    catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Application does not define permission " + permission);
    }
  }

  public static void register(Context context, String senderId) {
    Intent intent = new Intent(GCMBaseIntentService.REGISTRATION);
    intent.setPackage(context.getPackageName());
    intent.addCategory(context.getPackageName());
    intent.putExtra("registration_id", senderId + ":" + new BigInteger(130, new SecureRandom()).toString(32));
    context.sendBroadcast(intent);
  }

  public static void setRegisteredOnServer(Context context, boolean flag) {
    context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putBoolean("onServer", flag).commit();
  }
}
