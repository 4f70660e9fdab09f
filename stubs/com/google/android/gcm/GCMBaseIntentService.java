// Stand-in for GCMBaseIntentService of the GCM client library (com.google.android.gcm), which no
// registry serves: an IntentService that dispatches the REGISTRATION and RECEIVE intents to its callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Unlike the library, which also stores the registration id, retries registrations failing with
 * SERVICE_NOT_AVAILABLE and releases a wake lock, this stub only calls the matching callback.
 */
public abstract class GCMBaseIntentService extends IntentService {
  public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

  protected GCMBaseIntentService(String senderId) {
    super("GCMIntentService-" + senderId);
  }

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onError(Context context, String errorId);

  protected abstract void onMessage(Context context, Intent intent);

  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    if (RECEIVE.equals(intent.getAction())) {
      onMessage(context, intent);
    }
    else if (REGISTRATION.equals(intent.getAction())) {
      if (intent.getStringExtra("error") != null) {
        onError(context, intent.getStringExtra("error"));
      }
      else if (intent.getStringExtra("unregistered") != null) {
        onUnregistered(context, intent.getStringExtra("unregistered"));
      }
      else {
        onRegistered(context, intent.getStringExtra("registration_id"));
      }
    }
  }
}
