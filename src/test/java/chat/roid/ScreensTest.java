/*
 * Builds each activity with Robolectric and checks what its views show and which screens it
 * starts. It covers sign-up and the terms, the friend list rows, the settings menu with its name,
 * mood and notification screens, the promotion dialog, the talk screen and the banner on every
 * screen. Data are set up through Chatroid's preference helpers or through AppTest pushes. Changes
 * that the server must hear about are read back from the ChatServer request log with request, and
 * list rows are rebuilt through row each time they are checked.
 */
package chat.roid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

// The screens.
public class ScreensTest extends AppTest {
  @Test
  public void signUpNeedsANameAndAsksForTheTerms() {
    // Opening sign-up starts the terms screen at once.
    Activity reg = Robolectric.buildActivity(Chatroid.RegActivity.class).setup().get();
    assertEquals(Chatroid.TosActivity.class.getName(), started(reg));
    reg.findViewById(R.id.ok).performClick();
    // The toast is read only after the main looper has run.
    shadowOf(getMainLooper()).idle();
    assertEquals("Input your name", ShadowToast.getTextOfLatestToast());
    assertNull(Chatroid.get_my_name());

    ((EditText)reg.findViewById(R.id.name)).setText("Ann");
    // With a name, OK saves it, opens the friend list and finishes sign-up.
    reg.findViewById(R.id.ok).performClick();
    assertEquals("Ann", Chatroid.get_my_name());
    assertEquals(Chatroid.ListActivity.class.getName(), started(reg));
    assertTrue(reg.isFinishing());
  }

  @Test
  public void termsAreAgreedOnceAndLeavingWithoutAgreeingClosesEveryScreen() {
    // This SettingActivity, opened first, shows that pausing the terms screen without agreeing
    // finishes other screens too, once the main looper runs.
    Activity other = Robolectric.buildActivity(Chatroid.SettingActivity.class).setup().get();
    ActivityController<Chatroid.TosActivity> tos = Robolectric.buildActivity(Chatroid.TosActivity.class).setup();
    assertEquals(View.VISIBLE, tos.get().findViewById(R.id.tos_agree).getVisibility());
    tos.pause();
    shadowOf(getMainLooper()).idle();
    assertTrue(other.isFinishing());

    tos = Robolectric.buildActivity(Chatroid.TosActivity.class).setup();
    // Agreeing stores tos_agreement as 1 and closes the terms; later terms screens hide the agree
    // button and offer only close.
    tos.get().findViewById(R.id.tos_agree).performClick();
    assertEquals("1", Chatroid.pref_get("tos_agreement"));
    assertTrue(tos.get().isFinishing());

    tos = Robolectric.buildActivity(Chatroid.TosActivity.class).setup();
    assertEquals(View.GONE, tos.get().findViewById(R.id.tos_agree).getVisibility());
    tos.get().findViewById(R.id.tos_close).performClick();
    assertTrue(tos.get().isFinishing());
  }

  @Test
  public void friendListShowsFriendsNewestFirstAndOpensTheirTalk() throws Exception {
    // The terms are agreed up front, so find opens FindActivity until tos_agreement is cleared at
    // the end.
    Chatroid.pref_set("tos_agreement", "1");
    Chatroid.set_my_name("Me");
    Chatroid.set_my_mood("fine");
    long now = System.currentTimeMillis();
    // The order follows the last date: Bob was found three days ago, but his message now makes him
    // newest, then Cid from a day ago, then Amy from two days ago, who has finished. The expected
    // rows below the header are therefore Bob, Cid, Amy.
    push("new", "list_amy", "name", "Amy#happy", "send_date", String.valueOf(now - 2 * Chatroid.DAY));
    push("finish", "list_amy");
    push("new", "list_cid", "name", "Cid", "send_date", String.valueOf(now - Chatroid.DAY));
    push("new", "list_bob", "name", "Bob", "send_date", String.valueOf(now - 3 * Chatroid.DAY));
    push("msg", "list_bob", "msg_id", "list_b1", "name", "Bob", "message", "hi", "send_date", String.valueOf(now));

    Activity activity = Robolectric.buildActivity(Chatroid.ListActivity.class).setup().get();
    ListView list = activity.findViewById(R.id.list);
    // Position 0 is the header with the user's own name and mood.
    View header = row(list, 0);
    assertEquals("Me", text(header, R.id.name));
    assertEquals("fine", text(header, R.id.mood));

    View bob = row(list, 1);
    assertEquals("Bob", text(bob, R.id.name));
    // Bob's name has no # part, so no mood is shown; one unread message shows its count and clears
    // the new tag.
    assertEquals(View.GONE, bob.findViewById(R.id.mood).getVisibility());
    assertEquals("1", text(bob, R.id.unread));
    assertEquals(View.VISIBLE, bob.findViewById(R.id.unread).getVisibility());
    assertEquals(View.GONE, bob.findViewById(R.id.new_tag).getVisibility());
    assertEquals(View.GONE, bob.findViewById(R.id.end_tag).getVisibility());
    // A date from today reads Today, a newline and the time; yesterday reads Yesterday, and older
    // dates read M/d and H:mm, as Amy's row checks.
    assertTrue(text(bob, R.id.last_date).startsWith("Today\n"));

    View cid = row(list, 2);
    assertEquals("Cid", text(cid, R.id.name));
    assertEquals(View.GONE, cid.findViewById(R.id.unread).getVisibility());
    assertEquals(View.VISIBLE, cid.findViewById(R.id.new_tag).getVisibility());
    assertTrue(text(cid, R.id.last_date).startsWith("Yesterday\n"));

    View amy = row(list, 3);
    assertEquals("Amy", text(amy, R.id.name));
    assertEquals("happy", text(amy, R.id.mood));
    // Amy finished, so the end tag shows and the new tag is gone; her mood comes from Amy#happy.
    assertEquals(View.VISIBLE, amy.findViewById(R.id.end_tag).getVisibility());
    assertEquals(View.GONE, amy.findViewById(R.id.new_tag).getVisibility());
    Date two_days_ago = new Date(now - 2 * Chatroid.DAY);
    assertEquals(new SimpleDateFormat("M/d").format(two_days_ago) + "\n" + new SimpleDateFormat("H:mm").format(two_days_ago), text(amy, R.id.last_date));

    // Tapping a row's clickable area opens TalkActivity with that friend's user_id.
    bob.findViewById(R.id.clickable).performClick();
    Intent talk = shadowOf(activity).getNextStartedActivity();
    assertEquals(Chatroid.TalkActivity.class.getName(), talk.getComponent().getClassName());
    assertEquals("list_bob", talk.getStringExtra("user_id"));

    Chatroid.set_my_mood("sleepy");
    // A freshly built header shows a changed mood without rebuilding the activity.
    assertEquals("sleepy", text(row(list, 0), R.id.mood));

    header.findViewById(R.id.setting).performClick();
    assertEquals(Chatroid.SettingActivity.class.getName(), started(activity));
    activity.findViewById(R.id.find).performClick();
    assertEquals(Chatroid.FindActivity.class.getName(), started(activity));
    // Without the terms agreement, find opens the terms screen instead.
    Chatroid.pref_set("tos_agreement", null);
    activity.findViewById(R.id.find).performClick();
    assertEquals(Chatroid.TosActivity.class.getName(), started(activity));
  }

  @Test
  public void friendListAsksForBackgroundData() {
    // Undoes the default that AppTest turns on.
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(false);
    Activity list = Robolectric.buildActivity(Chatroid.ListActivity.class).setup().get();
    shadowOf(getMainLooper()).idle();
    assertEquals("Please enable background data", ShadowToast.getTextOfLatestToast());
    assertEquals(Settings.ACTION_SYNC_SETTINGS, shadowOf(list).getNextStartedActivity().getAction());
    assertTrue(list.isFinishing());
  }

  @Test
  public void settingsMenuOpensEachSetting() {
    Activity setting = Robolectric.buildActivity(Chatroid.SettingActivity.class).setup().get();
    // Buttons and screens are paired by index.
    int[] buttons = {R.id.notification_setting, R.id.change_name, R.id.change_mood, R.id.tos};
    Class<?>[] screens = {Chatroid.NotificationActivity.class, Chatroid.ProfActivity.class, Chatroid.MoodActivity.class, Chatroid.TosActivity.class};
    for (int i = 0; i < buttons.length; i++) {
      setting.findViewById(buttons[i]).performClick();
      assertEquals(screens[i].getName(), started(setting));
    }
  }

  @Test
  public void changeNameRefusesAnEmptyNameAndTellsTheServer() throws Exception {
    Chatroid.set_my_name("Ann");
    Chatroid.set_my_mood("happy");
    Activity prof = Robolectric.buildActivity(Chatroid.ProfActivity.class).setup().get();
    EditText name = prof.findViewById(R.id.name);
    assertEquals("Ann", name.getText().toString());
    // An empty name is refused with a toast, keeps the old name and leaves the screen open.
    name.setText("");
    prof.findViewById(R.id.ok).performClick();
    shadowOf(getMainLooper()).idle();
    assertEquals("Input your name", ShadowToast.getTextOfLatestToast());
    assertEquals("Ann", Chatroid.get_my_name());
    assertFalse(prof.isFinishing());

    name.setText("Bob");
    prof.findViewById(R.id.ok).performClick();
    assertEquals("Bob", Chatroid.get_my_name());
    // The server hears the new name joined with the kept mood as name#mood on /api/ping; request
    // waits for that request and decodes it.
    assertTrue(request("/api/ping").contains("name=Bob#happy"));
    assertTrue(prof.isFinishing());
  }

  @Test
  public void changeMoodIsSavedAndTellsTheServer() throws Exception {
    Chatroid.set_my_name("Ann");
    Activity mood = Robolectric.buildActivity(Chatroid.MoodActivity.class).setup().get();
    ((EditText)mood.findViewById(R.id.mood)).setText("sleepy");
    mood.findViewById(R.id.ok).performClick();
    assertEquals("sleepy", Chatroid.get_my_mood());
    // The same ping format, with the saved name and the new mood.
    assertTrue(request("/api/ping").contains("name=Ann#sleepy"));
    assertTrue(mood.isFinishing());
  }

  @Test
  public void notificationSettingsAreSaved() {
    Activity notification = Robolectric.buildActivity(Chatroid.NotificationActivity.class).setup().get();
    int[] boxes = {R.id.fg_sound, R.id.fg_vibrate, R.id.sound, R.id.vibrate};
    for (int id : boxes) {
      // All four boxes start checked when nothing has been saved.
      assertTrue(((CheckBox)notification.findViewById(id)).isChecked());
    }
    ((CheckBox)notification.findViewById(R.id.fg_sound)).setChecked(false);
    ((CheckBox)notification.findViewById(R.id.vibrate)).setChecked(false);
    notification.findViewById(R.id.ok).performClick();
    assertTrue(notification.isFinishing());
    // Each box is stored as 1 or 0. Read in the order fg_sound, fg_vibrate, sound, vibrate,
    // unchecking fg_sound and vibrate gives 0 1 1 0.
    assertEquals("0 1 1 0", Chatroid.pref_get("fg_sound") + " " + Chatroid.pref_get("fg_vibrate") + " " + Chatroid.pref_get("sound") + " " + Chatroid.pref_get("vibrate"));

    notification = Robolectric.buildActivity(Chatroid.NotificationActivity.class).setup().get();
    // A new screen reads the saved values back into the boxes.
    assertFalse(((CheckBox)notification.findViewById(R.id.fg_sound)).isChecked());
    assertTrue(((CheckBox)notification.findViewById(R.id.sound)).isChecked());
  }

  @Test
  public void promotionDialogOpensTheStoreOrCloses() {
    Activity ad = Robolectric.buildActivity(Chatroid.MyAdActivity.class).setup().get();
    // Showing the dialog records myad2 as view.
    assertEquals("view", Chatroid.pref_get("myad2"));
    choose(AlertDialog.BUTTON_POSITIVE);
    Intent store = shadowOf(ad).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    // Positive opens a store page with ACTION_VIEW; only the start of the URL is checked.
    assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id="));
    assertTrue(ad.isFinishing());

    ad = Robolectric.buildActivity(Chatroid.MyAdActivity.class).setup().get();
    choose(AlertDialog.BUTTON_NEGATIVE);
    // Negative starts nothing but still finishes the screen.
    assertNull(shadowOf(ad).getNextStartedActivity());
    assertTrue(ad.isFinishing());
  }

  @Test
  public void talkShowsTheMessagesOldestFirstWithImagesFromTheServer() throws Exception {
    long now = System.currentTimeMillis();
    push("new", "talk_dan", "name", "Dan#sleepy", "send_date", String.valueOf(now - 5000));
    push("msg", "talk_dan", "msg_id", "talk_d1", "name", "Dan#sleepy", "message", "hello", "send_date", String.valueOf(now - 3000));
    Map<String, String> sent = new HashMap<String, String>();
    sent.put("msg_id", "talk_d2");
    sent.put("user_id", "talk_dan");
    sent.put("message", "hi");
    sent.put("send_date", String.valueOf(now - 2000));
    // A sent message is inserted directly with true and is expected on the right, while received
    // ones go on the left.
    Chatroid.insertMessage(sent, true);
    // The image message is the URL-encoded address of a file the server serves from the drawable
    // folder it was given; end_tag.xml is served too but is not a bitmap.
    String image = Chatroid.web_host + "image/notification.png";
    push("msg", "talk_dan", "msg_id", "talk_d3", "name", "Dan#sleepy", "message", Chatroid.url_encode(image), "send_date", String.valueOf(now - 1000));
    String broken = Chatroid.web_host + "image/end_tag.xml";
    push("msg", "talk_dan", "msg_id", "talk_d4", "name", "Dan#sleepy", "message", Chatroid.url_encode(broken), "send_date", String.valueOf(now - 500));
    push("finish", "talk_dan");

    // The header's name and mood are read from the decor view; the end tag shows because of the
    // finish push.
    Activity talk = Robolectric.buildActivity(Chatroid.TalkActivity.class, new Intent(app, Chatroid.TalkActivity.class).putExtra("user_id", "talk_dan")).setup().get();
    assertEquals("Dan", text(talk.getWindow().getDecorView(), R.id.name));
    assertEquals("sleepy", text(talk.getWindow().getDecorView(), R.id.mood));
    assertEquals(View.VISIBLE, talk.findViewById(R.id.header_end_tag).getVisibility());
    ListView list = talk.findViewById(R.id.list);
    assertEquals("hello", text(row(list, 0), R.id.message));
    // Rows are LinearLayouts whose horizontal gravity marks the sender: LEFT for received, RIGHT
    // for sent.
    assertEquals(Gravity.LEFT, ((LinearLayout)row(list, 0)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    assertTrue(text(row(list, 0), R.id.send_date).startsWith("Today\n"));
    assertEquals("hi", text(row(list, 1), R.id.message));
    assertEquals(Gravity.RIGHT, ((LinearLayout)row(list, 1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
    // A message holding an image address hides its text view and loads the image in the
    // background; waitFor polls until a bitmap is set.
    assertEquals(View.GONE, row(list, 2).findViewById(R.id.message).getVisibility());
    waitFor(() -> ((BitmapDrawable)((ImageView)row(list, 2).findViewById(R.id.image)).getDrawable()).getBitmap() != null);
    // The first /image/ request, without its leading slash and appended to server.url, must
    // rebuild the image address, which proves the app fetched exactly that URL.
    assertEquals(image, server.url() + request("/image/").substring(1));
    // An answer that is no image is fetched once each time it is shown, not again and again.
    ShadowBitmapFactory.setAllowInvalidImageData(false);
    row(list, 3);
    request("end_tag.xml");
    Thread.sleep(500);
    // Counted after the first fetch and a half-second pause; about half a second more of main
    // looper idling must add no fetch.
    long fetched = count("end_tag.xml");
    for (int i = 0; i < 25; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertEquals(fetched, count("end_tag.xml"));

    // The back button closes the talk.
    talk.findViewById(R.id.back).performClick();
    assertTrue(talk.isFinishing());
  }

  void assertBanner(Class<? extends Activity> screen, int ad_unit_id) {
    // Every screen gets the user_id extra so that TalkActivity has a friend to open; banner_user
    // is added as a friend beforehand.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("user_id", "banner_user")).setup();
    // The banner is expected as the first child of adarea, carrying the ad unit id from that
    // screen's own string resource.
    AdView banner = (AdView)((ViewGroup)controller.get().findViewById(R.id.adarea)).getChildAt(0);
    assertEquals(app.getString(ad_unit_id), banner.getAdUnitId());
    controller.pause();
  }

  @Test
  public void everyScreenShowsItsBanner() {
    // Copied into a HashMap because Map.of gives an immutable map, so addFriend gets a map it may
    // change.
    Chatroid.addFriend(new HashMap<String, String>(Map.of("user_id", "banner_user")));
    assertBanner(Chatroid.MainActivity.class, R.string.admob_id_banner);
    assertBanner(Chatroid.RegActivity.class, R.string.admob_id_banner_reg);
    assertBanner(Chatroid.TosActivity.class, R.string.admob_id_banner_tos);
    assertBanner(Chatroid.ProfActivity.class, R.string.admob_id_banner_prof);
    assertBanner(Chatroid.MoodActivity.class, R.string.admob_id_banner_mood);
    assertBanner(Chatroid.SettingActivity.class, R.string.admob_id_banner_setting);
    assertBanner(Chatroid.NotificationActivity.class, R.string.admob_id_banner_notification);
    assertBanner(Chatroid.ListActivity.class, R.string.admob_id_banner_list);
    assertBanner(Chatroid.FindActivity.class, R.string.admob_id_banner_find);
    assertBanner(Chatroid.TalkActivity.class, R.string.admob_id_banner_talk);
  }
}
