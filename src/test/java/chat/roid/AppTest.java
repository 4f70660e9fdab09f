/*
 * Base for the Robolectric tests. Before each test it makes sure one ChatServer exists, empties
 * its request log, points Chatroid.web_host at it and turns background data on. The helpers read
 * started activities, list rows and dialogs, draining the main looper first so posted work lands.
 * A push is a RECEIVE intent addressed to this device's user id; deliver broadcasts it to the
 * app's own package, then runService builds and starts the GCMIntentService that the receiver
 * asked for, so every push goes push, deliver, runService in that order.
 */
package chat.roid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.URLDecoder;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.ChatServer;

// Starts the chat server stand-in once and points the app at it; plays the device's part for pushes.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Static, so the server is created only on the first test and reused by every later test and
   * class; its requests list is shared and is emptied in pointAtServer.
   */
  static ChatServer server;
  Application app;

  @Before
  public void pointAtServer() throws Exception {
    if (server == null) {
      server = new ChatServer(0, new File("src/main/res/drawable"));
    }
    server.requests.clear();
    // Set again each time because a test may move web_host elsewhere, as
    // sendingWithNoServerSaysSystemError does.
    Chatroid.web_host = server.url();
    app = RuntimeEnvironment.getApplication();
    // On by default because without background data the friend list shows a toast, opens sync
    // settings and finishes, as friendListAsksForBackgroundData shows.
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
  }

  static String started(Activity activity) {
    return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
  }

  static String text(View view, int id) {
    return ((TextView)view.findViewById(id)).getText().toString();
  }

  static View row(ListView list, int position) {
    // Idles first so pending list changes reach the adapter; every call builds a fresh view, so
    // after data changes a row must be fetched again.
    shadowOf(Looper.getMainLooper()).idle();
    return list.getAdapter().getView(position, null, list);
  }

  // Presses a button of the dialog on top and lets the main thread act on it.
  static void choose(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 1000 times with 20 ms sleeps, about 20 seconds, idling the main looper each
    // round so background results posted there can land; the final assert fails the test on
    // timeout.
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  // How many requests the server got that hold this part.
  long count(String part) {
    return server.requests.stream().filter(r -> r.contains(part)).count();
  }

  // The first request the server got that holds this part, decoded.
  String request(String part) throws Exception {
    waitFor(() -> count(part) > 0);
    // Waits for a matching request, then URL-decodes it so tests can search for plain text such as
    // name=Bob#happy.
    return URLDecoder.decode(server.requests.stream().filter(r -> r.contains(part)).findFirst().get(), "UTF-8");
  }

  // The device's part: the push service's broadcast reaches the app's GCMReceiver, which starts GCMIntentService.
  void deliver(Intent intent) {
    shadowOf(Looper.getMainLooper()).idle();
    // Cleared so that getNextStartedService in runService returns the service this broadcast
    // started, not one from earlier.
    shadowOf(app).clearStartedServices();
    // setPackage and the package category aim the broadcast at the app's own receiver.
    app.sendBroadcast(intent.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
    runService();
  }

  // ... and runs that service.
  void runService() {
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric does not run a started service by itself, so it is built from the started intent
    // and given one start command.
    Robolectric.buildService(Chatroid.GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // Draining every looper lets work the service posted to other threads finish; the last main
    // looper idle then handles what they posted back.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  void push(String type, String user_id, String... extras) {
    // tgt is this device's user id; PushTest shows that a push with another tgt is ignored.
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tgt", Chatroid.get_user_id()).putExtra("type", type).putExtra("user_id", user_id);
    // Extras are read as key, value pairs, so callers must pass an even number of them.
    for (int i = 0; i < extras.length; i += 2) {
      intent.putExtra(extras[i], extras[i + 1]);
    }
    deliver(intent);
  }
}
