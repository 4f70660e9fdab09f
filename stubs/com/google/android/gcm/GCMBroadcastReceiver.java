// Stand-in for GCMBroadcastReceiver of the GCM client library (com.google.android.gcm), which no
// registry serves: it hands the REGISTRATION and RECEIVE intents to the service that its subclass names.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the library, it takes no wake lock before starting the service.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
  public final void onReceive(Context context, Intent intent) {
    intent.setClassName(context, getGCMIntentServiceClassName(context));
    context.startService(intent);
  }

  protected String getGCMIntentServiceClassName(Context context) {
    return context.getPackageName() + ".GCMIntentService";
  }
}
