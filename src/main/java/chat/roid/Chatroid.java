/*
 * Runs a random-chat client as one Android application. Push messages arrive through the GCM
 * service and are posted to the main thread. They are stored as URL-encoded query strings in
 * private SharedPreferences tables: "me", "friends", "message", "pena", and the default table for
 * settings. Messages are also cached in the static messages map, which initializeLoadMessages
 * fills at startup and the insert and delete methods keep in step with the "message" table. Each
 * storage change sends a "notify_changed" broadcast, and the list and talk screens reload when
 * they receive it. Outgoing requests are HTTP GETs to web_host built with make_query, each
 * carrying the device secret; every screen extends BaseActivity, which adds banner ads, tracks
 * receivers and closes on "finish_all".
 */
package chat.roid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Application subclass whose onCreate has to run before any static helper is used, since almost
 * all of them reach preferences, services or views through the static context it stores.
 */
public class Chatroid extends Application {

  /**
   * Application context set in onCreate and used by every static helper for inflating views,
   * preferences, system services, broadcasts and receiver registration; it is null until onCreate
   * has run.
   */
  static Context context;
  /**
   * Separator between name and mood inside the single "name" field, as in "Sam#happy"; split
   * treats it as a regex, where "#" has no special meaning.
   */
  static String DELIM = "#";
  static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
  /**
   * Time-seeded generator, used only for the 63-bit message ids in send_message.
   */
  static Random rnd = new Random(System.currentTimeMillis());
  /**
   * Base URL for the api endpoints; TalkActivity also treats any message starting with this plus
   * "image/" as a picture to download.
   */
  static String web_host = "https://chat-backend.example/";

  @Override
  public void onCreate() {
    // Stored first because initializeLoadMessages and the GCM calls below reach preferences and
    // services through it.
    context = this;
    context.setTheme(android.R.style.Theme_Light);
    // Fills the message cache during startup on the main thread, before any push that
    // GCMIntentService posts to the main looper can be handled.
    initializeLoadMessages();
    // checkDevice and checkManifest throw when the device or manifest cannot use GCM, so register
    // is reached only when both pass; the registration id arrives later in
    // GCMIntentService.onRegistered.
    GCMRegistrar.checkDevice(context);
    GCMRegistrar.checkManifest(context);
    GCMRegistrar.register(context, GCM_SENDER_ID);
  }

  /**
   * Inflates with the application context and no parent; BaseActivity.setContentView, the toasts
   * and all list rows build their views through here.
   */
  static View viewInflate(int rid) {
    return View.inflate(context, rid, null);
  }

  /**
   * Posts to the main looper so worker threads such as the send and find loops can call it; the
   * toast appears near the top, offset 150 px down.
   */
  static void showToast(final String msg) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP, 0, 150);
        toast.show();
      }
    });
  }

  /**
   * Custom toast built from the toast layout with the sender name and text, used by
   * show_notification for each incoming message shown outside its talk screen.
   */
  static void showMessageToast(final String name, final String message) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        View view = viewInflate(R.layout.toast);
        ((TextView)view.findViewById(R.id.name)).setText(name);
        ((TextView)view.findViewById(R.id.message)).setText(message);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 50);
        toast.show();
      }
    });
  }

  /**
   * Points the GCM library's broadcast receiver at GCMIntentService, which handles the push
   * intents.
   */
  static public class GCMReceiver extends GCMBroadcastReceiver {
    protected String getGCMIntentServiceClassName(Context context) {
      return GCMIntentService.class.getName();
    }
  }

  /**
   * Receives GCM callbacks on a library worker thread; the handlers that touch storage or UI post
   * to the main looper first.
   */
  static public class GCMIntentService extends GCMBaseIntentService {
    public GCMIntentService() {
      // The same sender id that onCreate passes to GCMRegistrar.register.
      super(GCM_SENDER_ID);
    }

    /**
     * Each new registration id is sent to the server together with this device's secret, retrying
     * until it succeeds.
     */
    protected void onRegistered(Context context, String registrationId) {
      sendRegistrationIdToServer(registrationId);
    }

    protected void onUnregistered(Context context, String registrationId) {
      GCMRegistrar.setRegisteredOnServer(context, false);
    }

    /**
     * Shows the error id and opens the sync settings screen; FLAG_ACTIVITY_NEW_TASK is needed
     * because the context here is a service, not an Activity.
     */
    protected void onError(final Context context, final String errorId) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          showToast(errorId);
          Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
        }
      });
    }

    /**
     * Moves to the main thread because the storage helpers are synchronized static methods written
     * for main-thread use and the notifications build views.
     */
    protected void onMessage(final Context context, final Intent intent) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          onMessageInMainThread(context, intent);
        }
      });
    }

    /**
     * Ignores any push whose "tgt" extra is not this device's user id. "msg" stores a message and
     * alerts only when it was new. "new" adds a friend at most once per process, "status" replaces
     * a friend's name#mood field, and "finish" marks a friend as having left. Every handled type
     * ends with notify_changed for that user.
     */
    protected void onMessageInMainThread(final Context context, final Intent intent) {
      log("onMessage:" + intent.getExtras());
      // get_user_id() never returns null, so a missing "tgt" extra just fails the comparison and
      // the push is dropped.
      if (get_user_id().equals(intent.getStringExtra("tgt"))) {
        if ("msg".equals(intent.getStringExtra("type"))) {
          final String user_id = intent.getStringExtra("user_id");
          Map<String, String> map = new HashMap<String, String>();
          map.put("msg_id", intent.getStringExtra("msg_id"));
          map.put("user_id", user_id);
          map.put("name", intent.getStringExtra("name"));
          // The incoming text is URL-decoded once here; send_message encodes outgoing text once
          // itself before make_query encodes the whole request again.
          map.put("message", url_decode(intent.getStringExtra("message")));
          map.put("send_date", intent.getStringExtra("send_date"));
          // False for a msg_id that is already stored (a repeated push) and for a sender with no
          // friend record, where the message is still stored; in both cases no sound or
          // notification plays, but the screens are still refreshed.
          boolean is_success = insertMessage(map, false);
          if (is_success) {
            // A missing or non-numeric send_date parses as 0 here.
            play_notification(user_id, parseLong(map.get("send_date")), map.get("name"), map.get("message"));
          }
          notify_changed(user_id);
        }
        else if ("new".equals(intent.getStringExtra("type"))) {
          final String user_id = intent.getStringExtra("user_id");
          Map<String, String> map = new HashMap<String, String>();
          map.put("user_id", user_id);
          String name = intent.getStringExtra("name");
          if (name != null) {
            map.put("name", name);
          }
          map.put("last_date", intent.getStringExtra("send_date"));
          // block only ever grows during the process lifetime, so a second "new" push for the same
          // user id is ignored until the app restarts, even after that friend was deleted.
          if (block.add(user_id) == false) {
            log("block");
          }
          else {
            // The friend record is written whole, so any earlier record for this id loses its
            // unread count and "end" flag.
            addFriend(map);
            notify_changed(user_id);
            // Records one unit in the "pena" table, which is_pena later counts to hold back
            // FindActivity.
            update_pena(1);
            play_notification(user_id, parseLong(map.get("last_date")), map.get("name"), context.getResources().getString(R.string.found_new_friend));
            // FindActivity listens for this broadcast and closes once a partner is found.
            context.sendBroadcast(new Intent("found_friend"));
          }
        }
        else if ("status".equals(intent.getStringExtra("type"))) {
          final String user_id = intent.getStringExtra("user_id");
          String name = intent.getStringExtra("name");
          // setFriendName does nothing for an unknown user id; the name string may carry the mood
          // after DELIM.
          setFriendName(user_id, name);
          notify_changed(user_id);
        }
        else if ("finish".equals(intent.getStringExtra("type"))) {
          final String user_id = intent.getStringExtra("user_id");
          // Only the first "finish" for a friend raises the leave notification and records two
          // "pena" units; repeats just rewrite the record.
          setFriendFinish(user_id);
          notify_changed(user_id);
        }
      }
    }
  }

  /**
   * Retries forever on a new thread until api/put answers with any 200 body. While the wait is
   * below 300000 ms it is multiplied by a random factor in [1, 2) before each sleep. Starting from
   * 1000 ms, the first sleep is 1000–2000 ms and the next up to 4000 ms. Once the wait reaches
   * 300000 ms it stops growing, so it stays below 600000 ms.
   */
  static void sendRegistrationIdToServer(final String registrationId) {
    new Thread() {
      public void run() {
        long backoff_ms = 1000;
        while (true) {
          Map<String, String> map = new HashMap<String, String>();
          map.put("secret", get_secret());
          map.put("registration_id", registrationId);
          // Any non-null result counts as success; http_get returns null for network errors and
          // non-200 statuses.
          String result = http_get(web_host + "api/put?" + make_query(map));
          if (result != null) {
            break;
          }
          if (backoff_ms < 300000) {
            backoff_ms *= (1 + Math.random());
          }
          try {
            Thread.sleep(backoff_ms);
          }
          catch (InterruptedException e) {
          }
        }
      }
    }.start();
  }

  /**
   * Stores the name in the "me" table; notify_changed(null) makes ListActivity redraw its header,
   * while TalkActivity ignores it because its user id never equals null.
   */
  static void set_my_name(String name) {
    pref_set(table("me"), "name", name);
    notify_changed(null);
  }

  static String get_my_name() {
    return pref_get(table("me"), "name");
  }

  static void set_my_mood(String mood) {
    pref_set(table("me"), "mood", mood);
    notify_changed(null);
  }

  static String get_my_mood() {
    return pref_get(table("me"), "mood");
  }

  /**
   * Builds the combined field sent to the server: the name alone when the mood is null or empty,
   * otherwise name + DELIM + mood, so "Sam" and "happy" give "Sam#happy".
   */
  static String get_my_name_mood() {
    String mood = get_my_mood();
    if (mood == null || mood.length() <= 0) {
      return get_my_name();
    }
    return get_my_name() + DELIM + mood;
  }

  /**
   * Loads every stored message into the static messages map and deletes, in one batch commit,
   * those whose send_date is more than 90 days old. A missing or unparsable send_date counts as 0,
   * so that message is deleted. Each stored value is a query string written by insertMessage under
   * its msg_id.
   */
  static synchronized void initializeLoadMessages() {
    assert_main_thread();
    SharedPreferences sp = table("message");
    SharedPreferences.Editor spe = sp.edit();
    for (Object value_obj : sp.getAll().values()) {
      String value = (String)value_obj;
      Map<String, String> map = parse_query(value);
      // 90L forces long arithmetic: 90 × 86,400,000 ms is 7,776,000,000, beyond the int range.
      if (parseLong(map.get("send_date")) < System.currentTimeMillis() - 90L * DAY) {
        spe.remove(map.get("msg_id"));
      }
      else {
        messages.put(map.get("msg_id"), map);
      }
    }
    spe.commit();
  }

  /**
   * Linear scan of the cache; the returned list holds the same map objects as the cache, in
   * HashMap order, and user_id must not be null.
   */
  static synchronized ArrayList<Map<String, String>> getMessages(String user_id) {
    assert_main_thread();
    ArrayList<Map<String, String>> array = new ArrayList<Map<String, String>>();
    for (Map<String, String> map : messages.values()) {
      if (user_id.equals(map.get("user_id"))) {
        array.add(map);
      }
    }
    return array;
  }

  /**
   * Orders oldest first by send_date, the order TalkActivity shows; Collections.sort is stable, so
   * messages with equal dates keep their scan order.
   */
  static synchronized List<Map<String, String>> getMessagesAndSort(String user_id) {
    assert_main_thread();
    ArrayList<Map<String, String>> array = getMessages(user_id);
    Collections.sort(array, new Comparator<Map<String, String>>() {
      public int compare(Map<String, String> o1, Map<String, String> o2) {
        long sd1 = parseLong(o1.get("send_date"));
        long sd2 = parseLong(o2.get("send_date"));
        // Explicit three-way comparison of the longs; subtracting them and casting to int could
        // give the wrong sign.
        return (sd1 > sd2 ? 1 : sd1 == sd2 ? 0 : -1);
      }
    });
    return array;
  }

  /**
   * Persists the message under its msg_id, caches it, and for received messages updates the
   * sender's friend record. Returns false when the msg_id is already stored, in which case nothing
   * changes. Also returns false when a received message has no friend record, although the message
   * is stored anyway; otherwise it returns true. The caller's map gains an "is_self" entry.
   */
  static synchronized boolean insertMessage(Map<String, String> map, boolean is_self) {
    assert_main_thread();
    String user_id = map.get("user_id");

    // "1" marks sent messages; TalkActivity picks the send or receive row layout from this flag.
    map.put("is_self", is_self ? "1" : "0");

    // The duplicate check reads the persisted table rather than the cache, and returns before
    // anything is written.
    if (pref_get(table("message"), map.get("msg_id")) != null) {
      return false;
    }

    pref_set(table("message"), map.get("msg_id"), make_query(map));
    messages.put(map.get("msg_id"), map);

    if (is_self) {
      return true;
    }
    else {
      Map<String, String> friend = getFriend(user_id);
      if (friend == null) {
        return false;
      }
      else {
        // Unread counts are stored as strings; a missing value parses as 0, so the first message
        // sets "1".
        friend.put("unread", String.valueOf(parseLong(friend.get("unread")) + 1));
        if (map.get("name") != null) {
          friend.put("name", map.get("name"));
        }
        if (map.get("send_date") != null) {
          friend.put("last_date", map.get("send_date"));
        }
        // A received message clears the friend's "new" badge.
        friend.remove("new");
        setFriend(user_id, friend);
        return true;
      }
    }
  }

  /**
   * Replaces the whole name#mood field; a null name is stored as an empty value because url_encode
   * turns null into an empty string.
   */
  static synchronized void setFriendName(String user_id, String name) {
    assert_main_thread();
    Map<String, String> map = getFriend(user_id);
    if (map != null) {
      map.put("name", name);
      setFriend(user_id, map);
    }
  }

  /**
   * Marks a friend as having left, with the "end" key as a once-only guard. The first call shows
   * the leave notification with the part of the name before DELIM and calls hide_notification. It
   * then sets "end", clears "new" and records two "pena" units. Later calls only write the record
   * back.
   */
  static synchronized void setFriendFinish(String user_id) {
    assert_main_thread();
    Map<String, String> map = getFriend(user_id);
    if (map != null) {
      String name = map.get("name");
      if (name == null) {
        name = "";
      }
      if (map.get("end") == null) {
        if (name != null) {
          show_end_notification(user_id, name.split(DELIM)[0]);
        }
        hide_notification(user_id);
        map.put("end", "1");
        map.remove("new");
        update_pena(2);
      }
      setFriend(user_id, map);
    }
  }

  /**
   * Supplies a placeholder name when the push carried none and sets "new" for the list badge; the
   * record is written whole, replacing any earlier one.
   */
  static void addFriend(Map<String, String> map) {
    String name = map.get("name");
    if (name == null) {
      name = "(new friend)";
    }
    map.put("name", name);
    map.put("new", "1");
    setFriend(map.get("user_id"), map);
  }

  /**
   * Returns the part of the friend's name field before the first DELIM, so "Sam#happy" gives
   * "Sam"; unknown friends and missing names give "".
   */
  static String getFriendName(String user_id) {
    Map<String, String> friend = getFriend(user_id);
    if (friend == null) {
      return "";
    }
    else {
      String name = friend.get("name");
      if (name == null) {
        name = "";
      }
      return name.split(DELIM, 2)[0];
    }
  }

  /**
   * Returns the part after the first DELIM; with the split limit of 2, "Sam#happy#x" gives
   * "happy#x", and a field without DELIM gives "".
   */
  static String getFriendMood(String user_id) {
    Map<String, String> friend = getFriend(user_id);
    if (friend == null) {
      return "";
    }
    else {
      String name = friend.get("name");
      if (name == null) {
        return "";
      }
      else {
        String[] names = name.split(DELIM, 2);
        return names.length == 2 ? names[1] : "";
      }
    }
  }

  /**
   * Parses every record of the "friends" table; each value is a query string written by setFriend.
   */
  static synchronized List<Map<String, String>> getFriends() {
    assert_main_thread();
    List<Map<String, String>> array = new ArrayList<Map<String, String>>();
    for (Object value_obj : table("friends").getAll().values()) {
      String value = (String)value_obj;
      array.add(parse_query(value));
    }
    return array;
  }

  /**
   * Newest first by last_date, so the list shows recent conversations on top and purgeFriends
   * finds the oldest at the end.
   */
  static synchronized List<Map<String, String>> getFriendsAndSort() {
    assert_main_thread();
    List<Map<String, String>> array = getFriends();
    Collections.sort(array, new Comparator<Map<String, String>>() {
      public int compare(Map<String, String> o1, Map<String, String> o2) {
        long ld1 = parseLong(o1.get("last_date"));
        long ld2 = parseLong(o2.get("last_date"));
        return (ld1 < ld2 ? 1 : ld1 == ld2 ? 0 : -1);
      }
    });
    return array;
  }

  /**
   * Returns a freshly parsed copy, so changes persist only when passed back through setFriend;
   * unknown ids return null.
   */
  static Map<String, String> getFriend(String user_id) {
    String qs = pref_get(table("friends"), user_id);
    return qs == null ? null : parse_query(qs);
  }

  /**
   * Writes the whole record, so keys missing from the map disappear from storage.
   */
  static synchronized void setFriend(String user_id, Map<String, String> map) {
    assert_main_thread();
    pref_set(table("friends"), user_id, make_query(map));
  }

  /**
   * Used by purgeFriends; the block flow in TalkActivity deletes the messages its screen has
   * loaded and then the friend record separately.
   */
  static synchronized void deleteFriendAndMessage(String user_id) {
    assert_main_thread();
    pref_set(table("friends"), user_id, null);
    deleteMessageByFriend(user_id);
  }

  static synchronized void deleteFriend(String user_id) {
    assert_main_thread();
    pref_set(table("friends"), user_id, null);
  }

  /**
   * Removes each message from both the table and the cache so the two stay consistent, committing
   * once at the end.
   */
  static synchronized void deleteMessageByFriend(String user_id) {
    assert_main_thread();
    List<Map<String, String>> array = getMessages(user_id);
    SharedPreferences.Editor spe = table("message").edit();
    for (Map<String, String> map : array) {
      spe.remove(map.get("msg_id"));
      messages.remove(map.get("msg_id"));
    }
    spe.commit();
  }

  static synchronized void deleteMessageByArray(List<Map<String, String>> array) {
    assert_main_thread();
    SharedPreferences.Editor spe = table("message").edit();
    for (Map<String, String> map : array) {
      spe.remove(map.get("msg_id"));
      messages.remove(map.get("msg_id"));
    }
    spe.commit();
  }

  /**
   * Broadcasts only when resetUnread reports a change. TalkActivity's receiver calls this again
   * while its screen is visible, and for a known friend that second call returns false, so no
   * further broadcast follows. The notification is hidden either way.
   */
  static void resetUnreadAndNotify(String user_id) {
    if (resetUnread(user_id)) {
      notify_changed(user_id);
    }
    hide_notification(user_id);
  }

  /**
   * Returns true when no friend record exists or when a non-zero count was reset to "0"; returns
   * false when the count was already 0 or missing.
   */
  static synchronized boolean resetUnread(String user_id) {
    assert_main_thread();
    Map<String, String> map = getFriend(user_id);
    if (map == null) {
      return true;
    }
    if (parseLong(map.get("unread")) == 0) {
      return false;
    }
    map.put("unread", "0");
    setFriend(user_id, map);
    return true;
  }

  /**
   * Clears the "new" badge the first time a conversation is opened and broadcasts only when
   * something changed.
   */
  static synchronized void resetNewTag(String user_id) {
    assert_main_thread();
    Map<String, String> map = getFriend(user_id);
    if (map != null && map.containsKey("new")) {
      map.remove("new");
      setFriend(user_id, map);
      notify_changed(user_id);
    }
  }

  /**
   * Reports on its own thread that this device ended the conversation, adding the warning text
   * when one is given; the response is ignored.
   */
  static void send_finish(String user_id, String warning) {
    final Map<String, String> req = new HashMap<String, String>();
    req.put("secret", get_secret());
    req.put("user_id", user_id);
    if (warning != null) {
      req.put("warning", warning);
    }
    new Thread() {
      public void run() {
        http_get(web_host + "api/finish?" + make_query(req));
      }
    }.start();
  }

  /**
   * Builds "lang,lat,lon,country,tz". Latitude and longitude are random values in [-90, 90) and
   * [-180, 180) with two decimals, not the device position. tz is the raw UTC offset in whole
   * hours, found by integer division and ignoring daylight time, so +5:30 (19,800,000 ms) gives
   * "5".
   */
  static String location_get() {
    String lat = sprintf("%.2f", (Math.random() * 180) - 90);
    String lon = sprintf("%.2f", (Math.random() * 360) - 180);
    String lang = Locale.getDefault().getLanguage();
    String country = Locale.getDefault().getCountry();
    String timezone = String.valueOf(TimeZone.getDefault().getRawOffset() / 3600000);
    Chatroid.log("location:" + lang + "," + lat + "," + lon + "," + country + "," + timezone);
    return lang + "," + lat + "," + lon + "," + country + "," + timezone;
  }

  /**
   * The user id is the SHA-256 hex of the secret, 64 lowercase hex characters, and is compared
   * with the "tgt" of incoming pushes.
   */
  static String get_user_id() {
    return sha256_hex(get_secret());
  }

  /**
   * Loads the secret from the "me" table on first use, creating and storing one when absent, then
   * keeps it in the static field; if the stored data is cleared, a new secret and thus a new user
   * id follow.
   */
  static String get_secret() {
    if (secret == null) {
      secret = pref_get(table("me"), "secret");
      if (secret == null) {
        secret = make_secret();
        pref_set(table("me"), "secret", secret);
      }
    }
    return secret;
  }

  static String make_secret() {
    // Hash of the build fingerprint, the current time and a 256-bit SecureRandom number.
    return sha256_hex(String.format("%s; %d; %s", Build.FINGERPRINT, System.currentTimeMillis(), new BigInteger(256, new SecureRandom()).toString()));
  }

  /**
   * Joins URL-encoded key=value pairs with "&" in HashMap iteration order; null values become
   * empty through url_encode, and an empty map returns null rather than "".
   */
  static String make_query(Map<String, String> map) {
    String text = null;
    for (String k : map.keySet()) {
      if (text == null) {
        text = url_encode(k) + "=" + url_encode(map.get(k));
      }
      else {
        text += ("&" + url_encode(k) + "=" + url_encode(map.get(k)));
      }
    }
    return text;
  }

  /**
   * Reverses make_query: each "&" piece is split at its first "=", a piece without "=" gets an
   * empty value, and both sides are URL-decoded, so "a=1&b" gives {a=1, b=""}. An empty string
   * yields one entry with an empty key.
   */
  static Map<String, String> parse_query(String text) {
    Map<String, String> map = new HashMap<String, String>();
    for (String pair : text.split("&")) {
      String[] kv = pair.split("=", 2);
      String k = kv[0];
      String v = (kv.length == 2 ? kv[1] : "");
      map.put(url_decode(k), url_decode(v));
    }
    return map;
  }

  /**
   * Any RuntimeException, such as one from null input, yields ""; only the unsupported-charset
   * case, which UTF-8 never reaches, yields null.
   */
  static String url_encode(String text) {
    String result = "";
    try {
      result = URLEncoder.encode(text, "UTF-8");
    }
    catch (RuntimeException e) {
    }
    catch (UnsupportedEncodingException e) {
      result = null;
    }
    return result;
  }

  /**
   * Behaves like url_encode: null input or a malformed percent escape gives "".
   */
  static String url_decode(String text) {
    String result = "";
    try {
      result = URLDecoder.decode(text, "UTF-8");
    }
    catch (RuntimeException e) {
    }
    catch (UnsupportedEncodingException e) {
      result = null;
    }
    return result;
  }

  /**
   * Single-thread executors: images download one at a time, and api_ping requests run in the order
   * they were submitted.
   */
  static final Executor sBackgroundImageExecutor = Executors.newSingleThreadExecutor();
  static final Executor sBackgroundExecutor = Executors.newSingleThreadExecutor();

  /**
   * Tags the view with the URL it should show, so a bitmap that arrives later is applied only if
   * the view still carries that tag.
   */
  static void loadImage(final String url, final ImageView image_view) {
    log("loadImage:" + url + ":orig");
    image_view.setTag(url);
    loadImageLocal(url, image_view);
  }

  /**
   * Runs on the main thread. When the tag still matches, it sets the cached bitmap, or null to
   * clear the view. On a cache miss it queues a download on the image executor.
   */
  static synchronized void loadImageLocal(final String url, final ImageView image_view) {
    Bitmap bitmap = sBitmapCache.get(url);
    log("loadImage:" + url + ":local:" + bitmap);

    if (url.equals(image_view.getTag())) {
      image_view.setImageBitmap(bitmap);
    }
    if (bitmap == null) {
      sBackgroundImageExecutor.execute(new Runnable() {
        public void run() {
          loadImageRemote(url, image_view);
        }
      });
    }
  }

  /**
   * Runs on the image executor and rechecks the cache, because the same URL may have been queued
   * more than once. On success the bitmap is cached and loadImageLocal is posted back to the main
   * thread to apply it; if the five-entry cache evicted it meanwhile, that call queues another
   * fetch. Failures are only logged, leaving the view empty.
   */
  static void loadImageRemote(final String url, final ImageView image_view) {
    if (sBitmapCache.get(url) != null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          loadImageLocal(url, image_view);
        }
      });
    }
    else {
      try {
        log("loadImage:" + url + ":http");

        DefaultHttpClient http_client = new DefaultHttpClient();
        HttpParams http_params = http_client.getParams();
        HttpConnectionParams.setConnectionTimeout(http_params, 5000);
        HttpConnectionParams.setSoTimeout(http_params, 5000);
        HttpUriRequest request = new HttpGet(url);
        HttpResponse httpResponse = http_client.execute(request);
        int status_code = httpResponse.getStatusLine().getStatusCode();
        if (status_code != HttpStatus.SC_OK) {
          // Each call creates its own client, so its connection manager is shut down on both the
          // error and success paths.
          http_client.getConnectionManager().shutdown();
          throw new Exception("http status:" + status_code);
        }
        Bitmap bitmap = BitmapFactory.decodeStream(httpResponse.getEntity().getContent());
        http_client.getConnectionManager().shutdown();
        if (bitmap == null) {
          throw new Exception("not an image");
        }
        sBitmapCache.put(url, bitmap);

        log("loadImage:" + url + ":http done");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          public void run() {
            loadImageLocal(url, image_view);
          }
        });
      }
      catch (Exception e) {
        log(e);
      }
    }
  }

  /**
   * GET with 5-second connect and read timeouts. Returns the body decoded with the platform
   * default charset, or null for any exception or non-200 status, so callers test for null instead
   * of catching.
   */
  static String http_get(String url) {
    String body;
    try {
      DefaultHttpClient http_client = new DefaultHttpClient();
      HttpParams http_params = http_client.getParams();
      HttpConnectionParams.setConnectionTimeout(http_params, 5000);
      HttpConnectionParams.setSoTimeout(http_params, 5000);
      HttpUriRequest request = new HttpGet(url);
      HttpResponse httpResponse = http_client.execute(request);
      int status_code = httpResponse.getStatusLine().getStatusCode();
      if (status_code != HttpStatus.SC_OK) {
        throw new IOException("http status " + status_code);
      }
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      httpResponse.getEntity().writeTo(os);
      body = new String(os.toByteArray());
    }
    catch (Exception e) {
      log(e);
      body = null;
    }
    return body;
  }

  /**
   * commit writes synchronously, so a main-thread caller waits for the disk write; a null value
   * removes the key, which is how friends, messages and old entries are deleted.
   */
  synchronized static void pref_set(SharedPreferences sp, String k, String v) {
    if (v == null) {
      sp.edit().remove(k).commit();
    }
    else {
      sp.edit().putString(k, v).commit();
    }
  }

  /**
   * The overloads without a SharedPreferences argument use the default table, where settings such
   * as "fg_sound", "tos_agreement" and "myad2" live.
   */
  static void pref_set(String k, String v) {
    pref_set(table(null), k, v);
  }

  static String pref_get(SharedPreferences sp, String k, String def) {
    return sp.getString(k, def);
  }

  static String pref_get(SharedPreferences sp, String k) {
    return pref_get(sp, k, null);
  }

  static String pref_get(String k, String def) {
    return pref_get(table(null), k, def);
  }

  static String pref_get(String k) {
    return pref_get(table(null), k, null);
  }

  /**
   * null selects the default preferences; any other name opens a private named file such as "me",
   * "friends", "message" or "pena".
   */
  static SharedPreferences table(String name) {
    return name == null ? PreferenceManager.getDefaultSharedPreferences(context) : context.getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Deletes at most one friend per call: the one with the oldest last_date, and only when that
   * date is more than 30 days old; its messages go with it. A missing last_date counts as 0, so
   * that friend is deleted.
   */
  static void purgeFriends() {
    List<Map<String, String>> array = getFriendsAndSort();
    if (array.size() > 0) {
      Map<String, String> map = array.get(array.size() - 1);
      log("purge?:" + map.toString());
      if (parseLong(map.get("last_date")) < System.currentTimeMillis() - 30L * DAY) {
        log("purge!");
        deleteFriendAndMessage(map.get("user_id"));
      }
    }
  }

  /**
   * Removes null entries and entries whose date_key value is more than 90 days old or unparsable,
   * sleeping 300 ms after each such removal on whatever thread calls it.
   */
  static void purgeTable(SharedPreferences sp, String date_key) {
    Set<String> keys = sp.getAll().keySet();
    for (String key : keys) {
      String value = sp.getString(key, null);
      if (value == null) {
        pref_set(sp, key, null);
      }
      else {
        Map<String, String> map = parse_query(value);
        if (parseLong(map.get(date_key)) < System.currentTimeMillis() - 90L * DAY) {
          pref_set(sp, key, null);
          try {
            Thread.sleep(300);
          }
          catch (InterruptedException e) {
          }
        }
      }
    }
  }

  /**
   * Access-ordered LinkedHashMap (third argument true) that drops the least recently used entry
   * once more than 5 bitmaps are held; it is wrapped as synchronized because the image executor
   * writes while the main thread reads.
   */
  static Map<String, Bitmap> sBitmapCache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
    private static final long serialVersionUID = 5260319329805629438L;

    protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
      return size() > 5;
    }
  });

  /**
   * Logs the exception text and then each stack frame through log(String).
   */
  static void log(Exception ex) {
    log(ex.toString());
    for (StackTraceElement el : ex.getStackTrace()) {
      log(el.toString());
    }
  }

  /**
   * Only calls log.
   */
  static public class PackageReplacedReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
      log("package replaced");
    }
  }

  /**
   * Cache for get_secret, null until the first call.
   */
  static String secret = null;

  // logging is disabled
  static void log(String msg) {
  }

  /**
   * Created on the first playSound and kept for the process: up to 5 streams on the notification
   * stream, with the single notification sound loaded once.
   */
  static SoundPool sSoundPool;
  static int sSoundId;

  static void playSound() {
    if (sSoundPool == null) {
      sSoundPool = new SoundPool(5, AudioManager.STREAM_NOTIFICATION, 0);
      sSoundId = sSoundPool.load(context, R.raw.notification, 1);
    }
    sSoundPool.play(sSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
  }

  /**
   * Pattern {0, 500} with repeat -1: starts at once, vibrates for 500 ms, and does not repeat.
   */
  static void playVibrate() {
    ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0, 500}, -1);
  }

  /**
   * When the talk screen for this sender is in front, only the foreground sound and vibration
   * settings apply and no notification is shown. Otherwise the background settings apply, and
   * show_notification adds a toast and a status bar entry. Every setting defaults to "1", meaning
   * enabled. name must not be null, and only the part before DELIM is shown.
   */
  static void play_notification(String user_id, long send_date, String name, String message) {
    if (user_id.equals(TalkActivity.visible_talk_user_id)) {
      if (pref_get("fg_sound", "1").equals("1")) {
        playSound();
      }
      if (pref_get("fg_vibrate", "1").equals("1")) {
        playVibrate();
      }
    }
    else {
      if (pref_get("sound", "1").equals("1")) {
        playSound();
      }
      if (pref_get("vibrate", "1").equals("1")) {
        playVibrate();
      }
      show_notification(user_id, send_date, name.split(DELIM)[0], message);
    }
  }

  /**
   * Tags the notification with the friend's user id and id 0, so each friend has at most one
   * entry, replaced by each new message; tapping it opens MainActivity.
   */
  static void show_notification(String user_id, long send_date, String name, String message) {
    showMessageToast(name, message);

    // status bar
    Notification notification = new Notification(R.drawable.notification, message, 0);
    Intent intent = new Intent(context, MainActivity.class);
    notification.setLatestEventInfo(context, name, message, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(user_id, 0, notification);
  }

  /**
   * Cancels the friend's entry only while that friend has no unread messages, so callers reset
   * unread first, as resetUnreadAndNotify does; an unknown friend counts as having none.
   */
  static void hide_notification(String user_id) {
    if(hasNotification(user_id) == false) {
      ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(user_id, 0);
    }
  }

  /**
   * True only for a stored friend whose unread count parses above 0.
   */
  static boolean hasNotification(String user_id) {
    Map<String, String> map = getFriend(user_id);
    return map == null ? false : parseLong(map.get("unread")) > 0;
  }

  /**
   * User ids already announced by a "new" push during this process.
   */
  static HashSet<String> block = new HashSet<String>();
  /**
   * One day in ms, 86,400,000, which fits in an int; callers multiply it by a long literal.
   */
  static long DAY = 24 * 3600 * 1000;

  /**
   * Returns 0 for null, empty or non-numeric text; the sort, purge and unread code rely on this
   * for missing dates and counts.
   */
  static long parseLong(String num) {
    long l = 0;
    try {
      l = Long.parseLong(num);
    }
    catch (RuntimeException e) {
    }
    return l;
  }

  /**
   * Each digest byte is formatted as two hex digits; Formatter treats a negative Byte as unsigned
   * for %x, so 0xAB prints "ab". The checked exception is rewrapped because every Java platform
   * provides SHA-256.
   */
  static String sha256_hex(String base_string) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      StringBuilder buf = new StringBuilder();
      for (byte b : md.digest(base_string.getBytes())) {
        buf.append(sprintf("%02x", b));
      }
      return buf.toString();
    }
    catch (NoSuchAlgorithmException e) {
      throw new RuntimeException();
    }
  }

  /**
   * Uses a fixed US locale so decimals always use "." and digits stay ASCII, whatever the device
   * language.
   */
  static String sprintf(String format, Object... args) {
    return String.format(Locale.US, format, args);
  }

  /**
   * Reads the system-wide background data setting; ListActivity refuses to build without it.
   */
  static boolean getBackgroundDataSetting() {
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm.getBackgroundDataSetting();
  }

  /**
   * Returns two lines: localized "today" or "yesterday", or M/d for older dates, then H:mm, all in
   * the default time zone. Days are compared as y/M/d strings, so 23:59 yesterday and 00:01 today
   * count as different days even though they are minutes apart.
   */
  static String send_date_format(long send_date) {
    SimpleDateFormat ymd = new SimpleDateFormat("y/M/d");
    String day;
    String today = ymd.format(new Date());
    String yesterday = ymd.format(new Date(System.currentTimeMillis() - DAY));
    String send_day = ymd.format(new Date(send_date));
    if (send_day.equals(today)) {
      day = context.getResources().getString(R.string.today);
    }
    else if (send_day.equals(yesterday)) {
      day = context.getResources().getString(R.string.yesterday);
    }
    else {
      day = new SimpleDateFormat("M/d").format(new Date(send_date));
    }
    String time = new SimpleDateFormat("H:mm").format(new Date(send_date));
    return day + "\n" + time;
  }

  /**
   * Cache of all stored messages keyed by msg_id, mirroring the "message" table;
   * initializeLoadMessages fills it and insertMessage and the delete methods keep it in step.
   */
  static Map<String, Map<String, String>> messages = new HashMap<String, Map<String, String>>();

  /**
   * System-wide broadcast; the user_id extra is null for changes to the user's own profile.
   */
  static void notify_changed(final String user_id) {
    Intent intent = new Intent("notify_changed");
    intent.putExtra("user_id", user_id);
    context.sendBroadcast(intent);
  }

  /**
   * Expands the "pena" table into one timestamp per recorded unit, so a key holding a time in ms
   * with the value "2" contributes that time twice. Entries older than an hour are removed from
   * storage but still returned for this call. is_pena's widest window is 957 seconds, so those old
   * entries never count.
   */
  static ArrayList<Long> get_penalist() {
    ArrayList<Long> penalist = new ArrayList<Long>();
    SharedPreferences sp = table("pena");
    Set<String> keys = sp.getAll().keySet();
    for (String key : keys) {
      String value = sp.getString(key, null);
      if (value == null) {
        pref_set(sp, key, null);
      }
      else {
        long timestamp = parseLong(key);
        if (timestamp < System.currentTimeMillis() - 3600 * 1000) {
          pref_set(sp, key, null);
        }
        long count = parseLong(value);
        for (int i = 0; i < count; i++) {
          penalist.add(timestamp);
        }
      }
    }
    return penalist;
  }

  /**
   * The key is the current time in ms and the value the number of units.
   */
  static void update_pena(int num) {
    pref_set(table("pena"), String.valueOf(System.currentTimeMillis()), String.valueOf(num));
  }

  /**
   * True when, for some i from 1 to 29, at least i units fall within the last i·(4+i) seconds: 1
   * in 5 s, 2 in 12 s, 3 in 21 s, and so on up to 29 in 957 s. Example: a single "finish" (2
   * units) 8 seconds ago misses the 5-second window for i=1, but i=2 finds both units within 12 s
   * and returns true.
   */
  static boolean is_pena() {
    ArrayList<Long> penalist = get_penalist();
    for (int i = 1; i < 30; i++) {
      int sec = i * (4 + i);
      int count = 0;
      for (Long p : penalist) {
        if (p > (System.currentTimeMillis() - (1000 * sec))) {
          count++;
        }
      }
      if (count >= i) {
        log("is_too_many: count=" + count + ", sec=" + sec);
        return true;
      }
    }
    log("is_too_many: safe");
    return false;
  }

  /**
   * Returns the version code as a string, or null when the package lookup fails; a null is then
   * sent as an empty parameter through url_encode.
   */
  static String appli_version() {
    String s = null;
    try {
      s = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }
    catch (PackageManager.NameNotFoundException e) {
    }
    return s;
  }

  /**
   * Uses one shared notification, with a null tag and id 0, for friends who left. The title is
   * just the name until more than one user id has already been recorded; then the "etc" format is
   * used with that earlier count, so the third leave in a row shows 2. BaseActivity.onResume
   * clears both the notification and the set.
   */
  static void show_end_notification(String user_id, String name) {
    String ticker_text = context.getResources().getString(R.string.leaving_from_talk_room);
    String title_text = name;
    if (end_notification_user_ids.size() > 1) {
      title_text = String.format(context.getResources().getString(R.string.leaving_from_talk_room_etc), name, end_notification_user_ids.size());
    }
    Notification notification = new Notification(R.drawable.notification, ticker_text, 0);
    Intent intent = new Intent(context, MainActivity.class);
    notification.setLatestEventInfo(context, title_text, ticker_text, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(null, 0, notification);
    end_notification_user_ids.add(user_id);
  }

  /**
   * User ids covered by the current leave notification; hide_end_notification clears it.
   */
  final static HashSet<String> end_notification_user_ids = new HashSet<String>();

  static void hide_end_notification() {
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(null, 0);
    end_notification_user_ids.clear();
  }

  /**
   * Compares only the language code, whatever the country.
   */
  static boolean is_ja() {
    return "ja".equals(Locale.getDefault().getLanguage());
  }

  /**
   * First-run screen: a non-empty name is required, and saving it opens the list and closes this
   * screen; the terms screen opens on top when no agreement is stored.
   */
  static public class RegActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.reg);
      findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          String name = ((EditText)findViewById(R.id.name)).getText().toString();
          if (name.length() == 0) {
            showToast(context.getResources().getString(R.string.input_your_name));
          }
          else {
            set_my_name(name);
            Intent intent = new Intent(context, ListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            RegActivity.this.finish();
          }
        }
      });
      if (pref_get("tos_agreement") == null) {
        startActivity(new Intent(context, TosActivity.class));
      }
    }
  }

  /**
   * Edits the name; saving reports the combined name#mood through api_ping.
   */
  static public class ProfActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.prof);
      ((EditText)findViewById(R.id.name)).setText(get_my_name());
      findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          String name = ((EditText)findViewById(R.id.name)).getText().toString();
          if (name.length() == 0) {
            showToast(context.getResources().getString(R.string.input_your_name));
          }
          else {
            set_my_name(name);
            api_ping(get_my_name_mood());
            ProfActivity.this.finish();
          }
        }
      });
    }
  }

  /**
   * An empty mood is allowed; it makes get_my_name_mood send the name alone.
   */
  static public class MoodActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.mood);
      ((EditText)findViewById(R.id.mood)).setText(get_my_mood());
      findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          String mood = ((EditText)findViewById(R.id.mood)).getText().toString();
          set_my_mood(mood);
          api_ping(get_my_name_mood());
          MoodActivity.this.finish();
        }
      });
    }
  }

  /**
   * Routes on start: without a stored name it opens registration, otherwise the friend list, and
   * it finishes itself in both cases.
   */
  static public class MainActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main);
      String my_name = get_my_name();
      if (my_name == null) {
        Intent intent = new Intent(context, RegActivity.class);
        startActivity(intent);
        finish();
      }
      else {
        Intent intent = new Intent(context, ListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
      }
    }
  }

  /**
   * Friend list screen with a header showing the user's name and mood, one row per friend, and a
   * find button. An interstitial is shown after a block. Any "notify_changed" broadcast makes it
   * reload everything.
   */
  static public class ListActivity extends BaseActivity {
    InterstitialAd admob_interstitial_block;
    /**
     * Replaced whole on each reload; the adapter reads it through this field, so
     * notifyDataSetChanged sees the new list.
     */
    List<Map<String, String>> array;

    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setup_admob_interstitial_block();
      // Without background data the screen closes and opens the sync settings instead of building
      // the list.
      if (!getBackgroundDataSetting()) {
        showToast(context.getResources().getString(R.string.enable_background_data));
        startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
        finish();
      }
      else {
        setContentView(R.layout.list);
        final ListView list = (ListView)findViewById(R.id.list);
        array = getFriendsAndSort();
        final BaseAdapter adapter = new BaseAdapter() {
          public int getCount() {
            return array.size();
          }

          public Object getItem(int position) {
            return array.get(position);
          }

          public long getItemId(int position) {
            return position;
          }

          public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, String> map = (Map<String, String>)getItem(position);
            // Rows are inflated fresh each time; convertView is not reused.
            View view = Chatroid.viewInflate(R.layout.list_item);
            final String user_id = map.get("user_id");

            ((TextView)view.findViewById(R.id.name)).setText(getFriendName(user_id));

            String friend_mood = getFriendMood(user_id);
            TextView mood_view = (TextView)view.findViewById(R.id.mood);
            if (friend_mood != null && friend_mood.length() > 0) {
              mood_view.setVisibility(View.VISIBLE);
              mood_view.setText(friend_mood);
            }
            else {
              mood_view.setVisibility(View.GONE);
            }

            // Shows the unread count as text and hides it when it parses to 0, including when
            // missing.
            String unread = map.get("unread");
            TextView unread_view = (TextView)view.findViewById(R.id.unread);
            unread_view.setText(unread);
            if (parseLong(unread) == 0) {
              unread_view.setVisibility(View.GONE);
            }
            else {
              unread_view.setVisibility(View.VISIBLE);
            }

            String end_tag = map.get("end");
            TextView end_tag_view = (TextView)view.findViewById(R.id.end_tag);
            if (end_tag == null) {
              end_tag_view.setVisibility(View.GONE);
            }
            else {
              end_tag_view.setVisibility(View.VISIBLE);
            }

            String new_tag = map.get("new");
            TextView new_tag_view = (TextView)view.findViewById(R.id.new_tag);
            if (new_tag == null) {
              new_tag_view.setVisibility(View.GONE);
            }
            else {
              new_tag_view.setVisibility(View.VISIBLE);
            }

            ((TextView)view.findViewById(R.id.last_date)).setText(send_date_format(parseLong(map.get("last_date"))));
            // Tapping a row opens the conversation with this friend's id.
            view.findViewById(R.id.clickable).setOnClickListener(new View.OnClickListener() {
              public void onClick(View unused) {
                Intent intent = new Intent(context, TalkActivity.class);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
              }
            });
            return view;
          }
        };

        final View header = viewInflate(R.layout.list_header);
        ((TextView)header.findViewById(R.id.name)).setText(get_my_name());
        TextView mood_view = (TextView)header.findViewById(R.id.mood);
        String mood = get_my_mood();
        if (mood != null && mood.length() > 0) {
          mood_view.setVisibility(View.VISIBLE);
          mood_view.setText(mood);
        }
        else {
          mood_view.setVisibility(View.GONE);
        }
        header.findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            startActivity(new Intent(context, SettingActivity.class));
          }
        });
        list.addHeaderView(header);
        list.setAdapter(adapter);
        // Finding a partner requires the terms agreement; without it the terms screen opens
        // instead.
        findViewById(R.id.find).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            if (pref_get("tos_agreement") == null) {
              startActivity(new Intent(context, TosActivity.class));
            }
            else {
              startActivity(new Intent(context, FindActivity.class));
            }
          }
        });

        // Registered on the application context and removed in BaseActivity.onDestroy.
        registerReceiverInLifecycle(new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
            log("[list] notify data set changed");
            array = getFriendsAndSort();
            adapter.notifyDataSetChanged();
            ((TextView)header.findViewById(R.id.name)).setText(get_my_name());
            TextView mood_view = (TextView)header.findViewById(R.id.mood);
            String mood = get_my_mood();
            if (mood != null && mood.length() > 0) {
              mood_view.setVisibility(View.VISIBLE);
              mood_view.setText(mood);
            }
            else {
              mood_view.setVisibility(View.GONE);
            }
          }
        }, new IntentFilter("notify_changed"));

        registerReceiverInLifecycle(new BroadcastReceiver() {
          public void onReceive(Context context, Intent intent) {
            // Waits 500 ms after the block broadcast before trying to show the interstitial.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
              public void run() {
                show_admob_interstitial_block();
              }
            }, 500);
          }
        }, new IntentFilter("admob_interstitial_block"));

        if (pref_get("tos_agreement") == null) {
          startActivity(new Intent(context, TosActivity.class));
        }
      }
    }

    /**
     * Creates a new interstitial and starts loading it; runs on create and again after each
     * showing to prepare the next one.
     */
    private void setup_admob_interstitial_block() {
      log("setup_admob_interstitial_block");
      admob_interstitial_block = new InterstitialAd(this);
      admob_interstitial_block.setAdUnitId(getResources().getString(R.string.admob_id_interstitial_block));
      AdRequest adRequest = new AdRequest.Builder().build();
      admob_interstitial_block.loadAd(adRequest);
    }

    /**
     * Shows only when an ad has loaded and at least 600,000 ms (10 minutes) have passed since the
     * last showing in any ListActivity, because last_admob_interstitial_show is static.
     */
    boolean show_admob_interstitial_block() {
      if (admob_interstitial_block != null && admob_interstitial_block.isLoaded() && last_admob_interstitial_show <= System.currentTimeMillis() - 600000) {
        admob_interstitial_block.show();
        setup_admob_interstitial_block();
        last_admob_interstitial_show = System.currentTimeMillis();
        return true;
      }
      return false;
    }

    static long last_admob_interstitial_show;

    /**
     * Posts the purge so it runs after destruction completes, on the main thread where the storage
     * methods run.
     */
    public void onDestroy() {
      super.onDestroy();
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          log("purgeFriends");
          purgeFriends();
        }
      });
    }
  }

  /**
   * Settings menu linking to the notification settings, name, mood and terms screens.
   */
  static public class SettingActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.setting);
      findViewById(R.id.notification_setting).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startActivity(new Intent(context, NotificationActivity.class));
        }
      });
      findViewById(R.id.change_name).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startActivity(new Intent(context, ProfActivity.class));
        }
      });
      findViewById(R.id.change_mood).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startActivity(new Intent(context, MoodActivity.class));
        }
      });
      findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          startActivity(new Intent(context, TosActivity.class));
        }
      });
    }
  }

  /**
   * The four checkboxes start checked when a setting is unset; OK saves each one as "1" or "0" in
   * the default table, where play_notification reads them.
   */
  static public class NotificationActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.notification);
      ((CheckBox)findViewById(R.id.fg_sound)).setChecked(pref_get("fg_sound", "1").equals("1"));
      ((CheckBox)findViewById(R.id.fg_vibrate)).setChecked(pref_get("fg_vibrate", "1").equals("1"));
      ((CheckBox)findViewById(R.id.sound)).setChecked(pref_get("sound", "1").equals("1"));
      ((CheckBox)findViewById(R.id.vibrate)).setChecked(pref_get("vibrate", "1").equals("1"));
      findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          boolean fg_sound = ((CheckBox)findViewById(R.id.fg_sound)).isChecked();
          boolean fg_vibrate = ((CheckBox)findViewById(R.id.fg_vibrate)).isChecked();
          boolean sound = ((CheckBox)findViewById(R.id.sound)).isChecked();
          boolean vibrate = ((CheckBox)findViewById(R.id.vibrate)).isChecked();
          pref_set("fg_sound", fg_sound ? "1" : "0");
          pref_set("fg_vibrate", fg_vibrate ? "1" : "0");
          pref_set("sound", sound ? "1" : "0");
          pref_set("vibrate", vibrate? "1" : "0");
          NotificationActivity.this.finish();
        }
      });
    }
  }

  /**
   * Waits 10 seconds on a worker thread, then keeps asking the server for a partner until the
   * screen finishes; it closes on a "found_friend" broadcast, on a tap on the wait area, or when
   * paused.
   */
  static public class FindActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.wait);
      registerReceiverInLifecycle(new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          finish();
        }
      }, new IntentFilter("found_friend"));
      findViewById(R.id.wait_group).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });
      new Thread() {
        public void run() {
          try {
            Thread.sleep(10000);
          }
          catch (InterruptedException e) {
          }
          find_friend_loop();
        }
      }.start();
    }

    /**
     * Static so the 3-second spacing between api/find requests holds across FindActivity
     * instances.
     */
    static long last_api_find;
    int loop_count = 0;
    Map<String, String> last_response;

    /**
     * Runs on the worker thread. MyAdActivity opens and the loop ends only when all of these hold:
     * the locale is Japanese, "myad2" is unset, is_pena is true and the time is before a fixed
     * cutoff; otherwise the request branch runs. A request goes out only while is_pena is false
     * and at least 3000 ms after the last one, followed by a 13-second sleep. After finishing, the
     * loop can therefore run up to that long before it stops.
     */
    void find_friend_loop() {
      while (!isFinishing()) {
        if (!is_ja() || pref_get("myad2") != null || !Chatroid.is_pena() || System.currentTimeMillis() >= 1423407600000L) {
          if (Chatroid.is_pena() == false) {
            if (last_api_find > System.currentTimeMillis() - 3000) {
              log("api_find too_many");
              try {
                Thread.sleep(3000);
              }
              catch (InterruptedException e) {
              }
              continue;
            }
            last_api_find = System.currentTimeMillis();

            Map<String, String> map = new HashMap<String, String>();
            map.put("secret", get_secret());
            map.put("name", get_my_name_mood());
            map.put("location", location_get());
            map.put("appli_version", appli_version());
            http_get(web_host + "api/find?" + make_query(map));
          }
          try {
            Thread.sleep(13000);
          }
          catch (InterruptedException e) {
          }
        }
        else {
          startActivity(new Intent(context, MyAdActivity.class));
          finish();
          break;
        }
      }
    }

    /**
     * Leaving the screen ends the search; isFinishing then stops the loop at its next check.
     */
    public void onPause() {
      super.onPause();
      finish();
    }
  }

  /**
   * Conversation screen for the user id in the intent: it lists messages oldest first, sends new
   * ones, and blocks the friend through a chain of dialogs. While resumed, it marks itself as the
   * visible talk screen, which changes how play_notification alerts for this friend.
   */
  static public class TalkActivity extends BaseActivity {
    String user_id;
    /**
     * Set in onResume and cleared in onPause; play_notification compares incoming sender ids with
     * it.
     */
    static String visible_talk_user_id;
    List<Map<String, String>> array;

    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      user_id = getIntent().getStringExtra("user_id");
      log("onCreate Talk user_id=" + user_id);

      setContentView(R.layout.talk);
      // Opening the screen clears the unread count, the friend's notification and the "new" badge.
      resetUnreadAndNotify(user_id);
      resetNewTag(user_id);

      ((TextView)findViewById(R.id.name)).setText(getFriendName(user_id));

      String friend_mood = getFriendMood(user_id);
      TextView mood_view = (TextView)findViewById(R.id.mood);
      if (friend_mood != null && friend_mood.length() > 0) {
        mood_view.setVisibility(View.VISIBLE);
        mood_view.setText(friend_mood);
      }
      else {
        mood_view.setVisibility(View.GONE);
      }

      findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          TalkActivity.this.finish();
        }
      });

      findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          showBlockConfirmDialog();
        }
      });

      final ListView list = (ListView)findViewById(R.id.list);
      array = getMessagesAndSort(user_id);
      final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() {
          return array.size();
        }

        public Object getItem(int position) {
          return array.get(position);
        }

        public long getItemId(int position) {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
          Map<String, String> map = (Map<String, String>)getItem(position);
          View view;
          // Any is_self value other than "0" uses the send layout.
          if ("0".equals(map.get("is_self"))) {
            view = Chatroid.viewInflate(R.layout.talk_item_recv);
          }
          else {
            view = Chatroid.viewInflate(R.layout.talk_item_send);
          }

          String message = map.get("message");
          // A message that is a URL under web_host + "image/" is shown as a downloaded image
          // instead of text.
          if (message.startsWith(web_host + "image/")) {
            loadImage(message, (ImageView)view.findViewById(R.id.image));
            view.findViewById(R.id.message).setVisibility(View.GONE);
            view.findViewById(R.id.image).setVisibility(View.VISIBLE);
          }
          else {
            ((TextView)view.findViewById(R.id.message)).setText(message);
            view.findViewById(R.id.message).setVisibility(View.VISIBLE);
            view.findViewById(R.id.image).setVisibility(View.GONE);
          }
          ((TextView)view.findViewById(R.id.send_date)).setText(send_date_format(parseLong(map.get("send_date"))));
          return view;
        }
      };
      list.setAdapter(adapter);

      // Reacts only to broadcasts for this friend; while visible it also resets unread, which
      // broadcasts again only if a count actually changed.
      registerReceiverInLifecycle(new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          if (user_id.equals(intent.getStringExtra("user_id"))) {
            log("[talk] notify data set changed");
            array = getMessagesAndSort(user_id);
            adapter.notifyDataSetChanged();
            if (user_id.equals(visible_talk_user_id)) {
              resetUnreadAndNotify(user_id);
            }
            ((TextView)findViewById(R.id.name)).setText(getFriendName(user_id));
            String friend_mood = getFriendMood(user_id);
            TextView mood_view = (TextView)findViewById(R.id.mood);
            if (friend_mood != null && friend_mood.length() > 0) {
              mood_view.setVisibility(View.VISIBLE);
              mood_view.setText(friend_mood);
            }
            else {
              mood_view.setVisibility(View.GONE);
            }
            TalkActivity.this.refreshEndTag();
          }
        }
      }, new IntentFilter("notify_changed"));

      final EditText edit = (EditText)findViewById(R.id.edit);
      // Input is limited to 70 characters.
      edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(70)});
      findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          String message = edit.getText().toString();
          send_message(user_id, message);
        }
      });

      refreshEndTag();
    }

    /**
     * Shows the header tag once the friend has left, that is, once setFriendFinish has set the
     * "end" key.
     */
    private void refreshEndTag() {
      Map<String, String> map = getFriend(user_id);
      if (map != null && map.containsKey("end")) {
        findViewById(R.id.header_end_tag).setVisibility(View.VISIBLE);
      }
      else {
        findViewById(R.id.header_end_tag).setVisibility(View.GONE);
      }
    }

    /**
     * Starts the block flow: confirm, then choose between sending a warning with text or blocking
     * only; both paths end in doBlock.
     */
    private void showBlockConfirmDialog() {
      new AlertDialog.Builder(this)
      .setMessage(context.getResources().getString(R.string.block_confirm))
      .setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          showWarnConfirmDialog();
        }
      })
      .setNegativeButton(R.string.cancel, null)
      .show();
    }

    private void showWarnConfirmDialog() {
      new AlertDialog.Builder(this)
      .setMessage(context.getResources().getString(R.string.warning_confirm))
      .setPositiveButton(R.string.warning, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          showWarnInputDialog();
        }
      })
      .setNegativeButton(R.string.block_only, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          doBlock(null);
        }
      })
      .show();
    }

    /**
     * Empty warning text only shows a toast; the dialog closes without blocking.
     */
    private void showWarnInputDialog() {
      final EditText edit_text = new EditText(context);
      new AlertDialog.Builder(this)
      .setTitle(context.getResources().getString(R.string.warning_input))
      .setView(edit_text)
      .setPositiveButton(R.string.warning_send, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          String warning = edit_text.getText().toString();
          if (warning.length() == 0) {
            showToast(context.getResources().getString(R.string.empty_details));
          }
          else {
            doBlock(warning);
          }
        }
      })
      .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // nothing
        }
      })
      .show();
    }

    /**
     * Deletes the messages currently loaded in array along with the friend record and
     * notification. It reports the finish with the warning, closes the screen, refreshes the list
     * and triggers the interstitial.
     */
    private void doBlock(String warning) {
      deleteMessageByArray(array);
      deleteFriend(user_id);
      hide_notification(user_id);
      send_finish(user_id, warning);
      finish();
      notify_changed(user_id);
      context.sendBroadcast(new Intent("admob_interstitial_block"));
    }

    /**
     * Runs after onCreate and on every return to the front, so unread is reset each time the
     * screen becomes visible.
     */
    public void onResume() {
      super.onResume();
      log("TalkActivity#onResume");
      visible_talk_user_id = user_id;
      resetUnreadAndNotify(user_id);
    }

    public void onPause() {
      super.onPause();
      log("TalkActivity#onPause");
      visible_talk_user_id = null;
    }

    /**
     * Ignores empty messages. The request carries a random non-negative 63-bit decimal msg_id and
     * the text, URL-encoded once before make_query encodes it again. Up to three attempts run back
     * to back on a worker thread. The reply is parsed as a query string; only when it contains
     * send_date is the message stored locally as sent, with the plain text, and the input cleared.
     */
    void send_message(final String user_id, final String message) {
      if (message.length() == 0) {
        return;
      }

      final Map<String, String> req = new HashMap<String, String>();
      req.put("secret", get_secret());
      req.put("msg_id", new BigInteger(63, rnd).toString());
      req.put("user_id", user_id);
      req.put("name", get_my_name_mood());
      req.put("message", url_encode(message));

      // Send and edit stay disabled, and the sending indicator visible, until the reply has been
      // handled.
      findViewById(R.id.sending).setVisibility(View.VISIBLE);
      findViewById(R.id.send).setEnabled(false);
      findViewById(R.id.edit).setEnabled(false);
      new Thread() {
        public void run() {
          String result = null;
          for (int i = 0; i < 3; i++) {
            result = http_get(web_host + "api/send?" + make_query(req));
            if (result != null) {
              break;
            }
          }
          if (result == null) {
            showToast("system error");
          }
          final String date = result == null ? null : parse_query(result).get("send_date");
          // Storage and view updates run on the main thread; the controls are re-enabled whether
          // or not the send succeeded.
          new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              if (date == null) {
                showToast("system error");
              }
              else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("secret", req.get("secret"));
                map.put("msg_id", req.get("msg_id"));
                map.put("user_id", req.get("user_id"));
                map.put("name", req.get("name"));
                map.put("message", message);
                map.put("send_date", date);
                insertMessage(map, true);
                notify_changed(req.get("user_id"));

                ((EditText)findViewById(R.id.edit)).setText(null);
              }
              findViewById(R.id.edit).setEnabled(true);
              findViewById(R.id.send).setEnabled(true);
              findViewById(R.id.sending).setVisibility(View.INVISIBLE);
            }
          });
        }
      }.start();
    }
  }

  /**
   * Base of every screen. Content views come from viewInflate and get a banner in R.id.adarea when
   * the layout has one. Receivers registered through registerReceiverInLifecycle live on the
   * application context until onDestroy. A "finish_all" broadcast closes every screen, and each
   * resume clears the leave notification.
   */
  static public class BaseActivity extends Activity {
    /**
     * Overrides the int overload so every layout set through it gets a banner.
     */
    public void setContentView(int rid) {
      setContentView(Chatroid.viewInflate(rid));
      showAd();
    }

    private AdView admob;

    /**
     * Destroys any earlier banner before adding a new one, since setContentView may run more than
     * once; layouts without R.id.adarea get none.
     */
    void showAd() {
      View adarea = findViewById(R.id.adarea);
      if (adarea != null) {
        if (admob != null) {
          admob.destroy();
        }
        admob = new AdView(this);
        admob.setAdUnitId(getAdmobAdUnitId(this));
        admob.setAdSize(AdSize.BANNER);
        AdRequest adRequest = new AdRequest.Builder().build();
        admob.loadAd(adRequest);
        ((ViewGroup)adarea).addView(admob, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.WRAP_CONTENT));
        Chatroid.log("show admob");
      }
    }

    /**
     * Picks the ad unit by simple class name; other classes, including MainActivity and
     * MyAdActivity, get the default banner id.
     */
    String getAdmobAdUnitId(BaseActivity instance) {
      String class_name = instance.getClass().getSimpleName();
      log(class_name);
      if (class_name.equals("TosActivity")) {
        return getResources().getString(R.string.admob_id_banner_tos);
      }
      else if (class_name.equals("RegActivity")) {
        return getResources().getString(R.string.admob_id_banner_reg);
      }
      else if (class_name.equals("ProfActivity")) {
        return getResources().getString(R.string.admob_id_banner_prof);
      }
      else if (class_name.equals("MoodActivity")) {
        return getResources().getString(R.string.admob_id_banner_mood);
      }
      else if (class_name.equals("SettingActivity")) {
        return getResources().getString(R.string.admob_id_banner_setting);
      }
      else if (class_name.equals("NotificationActivity")) {
        return getResources().getString(R.string.admob_id_banner_notification);
      }
      else if (class_name.equals("ListActivity")) {
        return getResources().getString(R.string.admob_id_banner_list);
      }
      else if (class_name.equals("FindActivity")) {
        return getResources().getString(R.string.admob_id_banner_find);
      }
      else if (class_name.equals("TalkActivity")) {
        return getResources().getString(R.string.admob_id_banner_talk);
      }
      else {
        return getResources().getString(R.string.admob_id_banner);
      }
    }

    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      registerReceiverInLifecycle(new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          finish();
        }
      }, new IntentFilter("finish_all"));
    }

    public void onDestroy() {
      super.onDestroy();
      if (admob != null) {
        admob.destroy();
        admob = null;
      }
      // Unregisters on the same application context the receivers were registered on; an
      // IllegalArgumentException for a receiver that is no longer registered is swallowed.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          for (BroadcastReceiver receiver : mReceivers) {
            try {
              Chatroid.context.unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e) {
            }
          }
        }
      });
    }

    /**
     * Receivers registered by this screen, unregistered in onDestroy.
     */
    private ArrayList<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();

    public void registerReceiverInLifecycle(BroadcastReceiver receiver, IntentFilter filter) {
      Chatroid.context.registerReceiver(receiver, filter);
      mReceivers.add(receiver);
    }

    public void onResume() {
      super.onResume();
      hide_end_notification();
    }
  }

  /**
   * Terms screen: the agree button appears only until an agreement is stored, and leaving without
   * agreeing broadcasts "finish_all", which closes every screen.
   */
  static public class TosActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.tos);
      if (pref_get("tos_agreement") == null) {
        findViewById(R.id.tos_agree).setVisibility(View.VISIBLE);
        findViewById(R.id.tos_agree).setOnClickListener(new View.OnClickListener() {
          public void onClick(View unused) {
            pref_set("tos_agreement", "1");
            finish();
          }
        });
      }
      findViewById(R.id.tos_close).setOnClickListener(new View.OnClickListener() {
        public void onClick(View unused) {
          finish();
        }
      });
    }

    public void onPause() {
      super.onPause();
      if (pref_get("tos_agreement") == null) {
        Chatroid.finish_all();
      }
    }
  }

  /**
   * Every BaseActivity registers for this broadcast in onCreate and finishes when it arrives.
   */
  static void finish_all() {
    Intent intent = new Intent("finish_all");
    context.sendBroadcast(intent);
  }

  static boolean is_main_thread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  static void assert_main_thread() {
    if (!is_main_thread()) {
      // not enforced
    }
  }

  /**
   * Sends the name#mood to api/ping on the single background executor, so successive pings are
   * sent in order.
   */
  static void api_ping(final String name) {
    sBackgroundExecutor.execute(new Runnable() {
      public void run() {
        Map<String, String> req = new HashMap<String, String>();
        req.put("secret", get_secret());
        req.put("name", name);
        http_get(web_host + "api/ping?" + make_query(req));
      }
    });
  }

  /**
   * Shows a promotional dialog. "myad2" is stored as soon as it appears, so FindActivity does not
   * open it again while that setting remains. OK opens a store page and closes; cancel or leaving
   * the screen just closes.
   */
  static public class MyAdActivity extends BaseActivity {
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      new AlertDialog.Builder(this)
      .setMessage("新しいランダムチャットアプリが出ました！まだ人は少ないけどこれから人を集めるのでインストールお願いします！")
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          String store_url = "https://play.google.com/store/apps/details?id=jp.himazine";
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store_url));
          startActivity(intent);
          finish();
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          finish();
        }
      })
      .show();
      pref_set("myad2", "view");
    }
    public void onPause() {
      super.onPause();
      finish();
    }
  }
}
