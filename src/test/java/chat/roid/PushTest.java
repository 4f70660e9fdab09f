/*
 * Drives pushes through AppTest's push and deliver, and checks what Chatroid stores, broadcasts
 * and shows for the new, msg, status and finish types. Other tests cover the registration intents
 * and the sound, vibrate and notification choices both with and without an open TalkActivity. The
 * rest cover the is_pena rule, how old messages and silent friends age out, and whether the
 * package replaced receiver is declared. Each test uses its own user and message ids, such as
 * push_pat, and dates are offsets from NOW.
 */
package chat.roid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

// Pushes through GCMReceiver and GCMIntentService, the notification settings they obey,
// the rules behind them, and the package replaced receiver.
public class PushTest extends AppTest {
  /**
   * Taken once when the class loads; ages below are offsets from it, e.g. NOW - 91 * Chatroid.DAY
   * for a message past the cut-off.
   */
  static final long NOW = System.currentTimeMillis();

  ShadowNotificationManager notifications() {
    return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  static String title(Notification notification) {
    return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
  }

  void message(String user_id, String msg_id, String text) {
    // Every msg push names Pat#calm and is stamped NOW; the status test shows that the part after
    // # becomes the mood.
    push("msg", user_id, "msg_id", msg_id, "name", "Pat#calm", "message", text, "send_date", String.valueOf(NOW));
  }

  @Test
  public void pushesForMyUserIdChangeFriendsAndMessages() {
    List<Intent> found = new ArrayList<Intent>();
    app.registerReceiver(new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
        found.add(intent);
      }
    }, new IntentFilter("found_friend"));
    // The first new push for a user is expected to add the friend marked new, broadcast
    // found_friend once and post a notification tagged with the user id and id 0.
    push("new", "push_pat", "name", "Pat#calm", "send_date", String.valueOf(NOW - 1000));
    assertEquals("1", Chatroid.getFriend("push_pat").get("new"));
    assertEquals(1, found.size());
    assertNotNull(notifications().getNotification("push_pat", 0));
    // A second new push for a known user keeps the stored name and sends no second found_friend.
    push("new", "push_pat", "name", "Other", "send_date", String.valueOf(NOW));
    assertEquals("Pat#calm", Chatroid.getFriend("push_pat").get("name"));
    assertEquals(1, found.size());

    // The same msg_id arrives twice and only one message is stored; the text comes URL-encoded, so
    // hi%20there is stored as hi there.
    message("push_pat", "push_m1", "hi%20there");
    message("push_pat", "push_m1", "again");
    assertEquals(1, Chatroid.getMessages("push_pat").size());
    assertEquals("hi there", Chatroid.getMessages("push_pat").get(0).get("message"));
    // Expected effects of one message: unread becomes 1, last_date becomes its send date, the new
    // mark is cleared, and the notification title keeps only the part of the name before #.
    assertEquals("1", Chatroid.getFriend("push_pat").get("unread"));
    assertEquals(String.valueOf(NOW), Chatroid.getFriend("push_pat").get("last_date"));
    assertNull(Chatroid.getFriend("push_pat").get("new"));
    assertEquals("Pat", title(notifications().getNotification("push_pat", 0)));
    assertTrue(ShadowToast.showedCustomToast("hi there", R.id.message));

    // With tgt set to someone_else the push is not for this device, so the name must stay
    // Pat#calm.
    deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tgt", "someone_else").putExtra("type", "status").putExtra("user_id", "push_pat").putExtra("name", "Wrong"));
    assertEquals("Pat#calm", Chatroid.getFriend("push_pat").get("name"));
    push("status", "push_pat", "name", "Patty#sleepy");
    assertEquals("Patty", Chatroid.getFriendName("push_pat"));
    assertEquals("sleepy", Chatroid.getFriendMood("push_pat"));

    // finish marks the friend end and posts a notification with a null tag and id 0 that says the
    // friend left.
    push("finish", "push_pat");
    assertEquals("1", Chatroid.getFriend("push_pat").get("end"));
    Notification left = notifications().getNotification(null, 0);
    assertEquals("Patty", title(left));
    assertEquals(app.getString(R.string.leaving_from_talk_room), left.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }

  @Test
  public void registrationErrorsAndUnregisteringReachTheApp() {
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
    assertEquals("SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
    // The registration error is shown as a toast and the sync settings screen is opened.
    assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

    // onServer is set to true first, so that the assert proves the unregistered intent clears it.
    app.getSharedPreferences("com.google.android.gcm", 0).edit().putBoolean("onServer", true).commit();
    deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "chat.roid"));
    assertFalse(app.getSharedPreferences("com.google.android.gcm", 0).getBoolean("onServer", true));
  }

  @Test
  public void notificationSettingsAreObeyed() {
    // Background pushes follow sound and vibrate, while pushes to an open TalkActivity for that
    // friend follow fg_sound and fg_vibrate; each pair is set opposite, so obeying the wrong pair
    // fails an assert.
    Chatroid.pref_set("sound", "1");
    Chatroid.pref_set("vibrate", "0");
    Chatroid.pref_set("fg_sound", "0");
    Chatroid.pref_set("fg_vibrate", "1");
    push("new", "push_sue", "name", "Sue", "send_date", String.valueOf(NOW));
    assertTrue(shadowOf(Chatroid.sSoundPool).wasResourcePlayed(R.raw.notification));
    assertFalse(shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    assertNotNull(notifications().getNotification("push_sue", 0));

    // Cleared so the next check sees only plays caused by the message.
    shadowOf(Chatroid.sSoundPool).clearPlayed();
    ActivityController<Chatroid.TalkActivity> talk = Robolectric.buildActivity(Chatroid.TalkActivity.class, new Intent(app, Chatroid.TalkActivity.class).putExtra("user_id", "push_sue")).setup();
    message("push_sue", "push_m2", "hello");
    assertFalse(shadowOf(Chatroid.sSoundPool).wasResourcePlayed(R.raw.notification));
    assertTrue(shadowOf((Vibrator)app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    // While that friend's talk is open, the test expects no notification under push_sue.
    assertNull(notifications().getNotification("push_sue", 0));
    talk.pause().stop().destroy();
  }

  @Test
  public void findingIsHeldBackByRecentNewFriendsAndFinishes() {
    assertFalse(Chatroid.is_pena());
    // pena entries map a millisecond time to a count. One entry of 1 is expected to give false,
    // and the same key with 2 gives true.
    Chatroid.pref_set(Chatroid.table("pena"), String.valueOf(NOW - 6000), "1");
    assertFalse(Chatroid.is_pena());
    Chatroid.pref_set(Chatroid.table("pena"), String.valueOf(NOW - 6000), "2");
    assertTrue(Chatroid.is_pena());
    // Null removes the key. An entry two hours old (7200 * 1000 ms) with a count of 100 is
    // expected not to count and to be removed by is_pena, which leaves the table empty.
    Chatroid.pref_set(Chatroid.table("pena"), String.valueOf(NOW - 6000), null);
    Chatroid.pref_set(Chatroid.table("pena"), String.valueOf(NOW - 7200 * 1000), "100");
    assertFalse(Chatroid.is_pena());
    assertTrue(Chatroid.table("pena").getAll().isEmpty());

    // A single new-friend push is expected to make is_pena true again.
    push("new", "push_ned", "send_date", String.valueOf(NOW));
    assertTrue(Chatroid.is_pena());
  }

  @Test
  public void oldMessagesAndSilentFriendsAreCleanedUp() {
    // Messages are stored as query strings under their msg_id; initializeLoadMessages is expected
    // to drop the 91-day-old one and keep the 89-day-old one, so the cut-off lies between.
    Chatroid.pref_set(Chatroid.table("message"), "push_old", "msg_id=push_old&user_id=push_kim&send_date=" + (NOW - 91 * Chatroid.DAY));
    Chatroid.pref_set(Chatroid.table("message"), "push_new", "msg_id=push_new&user_id=push_kim&send_date=" + (NOW - 89 * Chatroid.DAY));
    Chatroid.initializeLoadMessages();
    assertNull(Chatroid.pref_get(Chatroid.table("message"), "push_old"));
    assertEquals(1, Chatroid.getMessages("push_kim").size());

    // A friend whose last_date is 31 days back is expected to be removed, together with its
    // messages, when the friend list closes; one 29 days back stays.
    Chatroid.setFriend("push_kim", Chatroid.parse_query("user_id=push_kim&last_date=" + (NOW - 31 * Chatroid.DAY)));
    Chatroid.setFriend("push_lee", Chatroid.parse_query("user_id=push_lee&last_date=" + (NOW - 29 * Chatroid.DAY)));
    Robolectric.buildActivity(Chatroid.ListActivity.class).setup().pause().stop().destroy();
    // Idled so that any work the list posted while closing runs before the checks.
    shadowOf(getMainLooper()).idle();
    assertNull(Chatroid.getFriend("push_kim"));
    assertNull(Chatroid.pref_get(Chatroid.table("message"), "push_new"));
    assertNotNull(Chatroid.getFriend("push_lee"));
  }

  @Test
  public void packageReplacedReachesItsReceiver() {
    Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:chat.roid"));
    // Checks only the declaration: the receivers resolved for a package replaced broadcast with
    // package:chat.roid must include PackageReplacedReceiver.
    assertTrue(app.getPackageManager().queryBroadcastReceivers(replaced, 0).stream().anyMatch(r -> r.activityInfo.name.equals(Chatroid.PackageReplacedReceiver.class.getName())));
  }
}
