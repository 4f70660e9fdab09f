/*
 * Tests the flows that reach the chat server: registering the push id, finding a friend, sending a
 * message, and blocking or reporting a friend. The talk helper pushes a new friend first, so that
 * TalkActivity has someone to open. Dialogs are answered through choose or chooseAndClose, and
 * what reached the server is read from the ChatServer request log through request and count.
 */
package chat.roid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The jobs that go through the chat server.
public class ServerJobsTest extends AppTest {
  ActivityController<Chatroid.TalkActivity> talk(String user_id) {
    // The friend must exist before TalkActivity starts, so the new push comes first.
    push("new", user_id, "name", "Friend", "send_date", String.valueOf(System.currentTimeMillis()));
    return Robolectric.buildActivity(Chatroid.TalkActivity.class, new Intent(app, Chatroid.TalkActivity.class).putExtra("user_id", user_id)).setup();
  }

  // The last choice closes the talk; the system pauses a finishing screen before it goes on.
  static void chooseAndClose(ActivityController<Chatroid.TalkActivity> talk, int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Runs the main looper one task at a time and stops as soon as finish has been called; the
    // idle after the pause lets anything posted by the pause run.
    while (!talk.get().isFinishing()) {
      shadowOf(getMainLooper()).runOneTask();
    }
    talk.pause();
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void startUpRegistersThePushIdWithTheServer() throws Exception {
    // Start-up is expected to have started a service carrying a registration_id extra; idling lets
    // it start before it is peeked and run.
    shadowOf(getMainLooper()).idle();
    String registration_id = shadowOf(app).peekNextStartedService().getStringExtra("registration_id");
    runService();
    String put = request("/api/put");
    // The /api/put request must carry that registration id and the app's secret.
    assertTrue(put.contains("registration_id=" + registration_id));
    assertTrue(put.contains("secret=" + Chatroid.get_secret()));
  }

  @Test
  public void findingAsksTheServerAfterTheWaitAndClosesOnAFriendATapOrLeaving() throws Exception {
    Chatroid.set_my_name("Ann");
    Chatroid.set_my_mood("happy");
    Activity find = Robolectric.buildActivity(Chatroid.FindActivity.class).setup().get();
    long started = System.currentTimeMillis();
    String request = request("/api/find");
    // The find request comes at least 9 seconds after the screen opens, within the roughly 20
    // seconds that waitFor allows.
    assertTrue(System.currentTimeMillis() - started >= 9000);
    assertTrue(request.contains("name=Ann#happy"));
    assertTrue(request.contains("appli_version=1"));
    // The pattern checks only the shape of location: lower-case letters, two numbers with two
    // decimals each, upper-case letters and an integer, separated by commas.
    assertTrue(request.matches(".*location=[a-z]*,-?\\d+\\.\\d\\d,-?\\d+\\.\\d\\d,[A-Z]*,-?\\d+.*"));
    push("new", "find_fay", "name", "Fay", "send_date", String.valueOf(System.currentTimeMillis()));
    // A new friend who arrives during the wait closes the find screen and stays marked new.
    assertTrue(find.isFinishing());
    assertEquals("1", Chatroid.getFriend("find_fay").get("new"));

    find = Robolectric.buildActivity(Chatroid.FindActivity.class).setup().get();
    // Tapping the wait group closes the screen, and so does pausing it.
    find.findViewById(R.id.wait_group).performClick();
    assertTrue(find.isFinishing());
    assertTrue(Robolectric.buildActivity(Chatroid.FindActivity.class).setup().pause().get().isFinishing());
  }

  @Test
  public void sendingStoresAndShowsTheMessageWithTheServersDate() throws Exception {
    Activity talk = talk("send_eve").get();
    EditText edit = talk.findViewById(R.id.edit);
    // With an empty edit nothing is sent, so the sending indicator stays invisible.
    talk.findViewById(R.id.send).performClick();
    assertEquals(View.INVISIBLE, talk.findViewById(R.id.sending).getVisibility());

    long before = System.currentTimeMillis();
    edit.setText("hello there");
    talk.findViewById(R.id.send).performClick();
    assertEquals(View.VISIBLE, talk.findViewById(R.id.sending).getVisibility());
    // The edit is cleared once the send completes, and exactly one /api/send is expected.
    waitFor(() -> edit.getText().length() == 0);
    assertTrue(request("/api/send").contains("user_id=send_eve"));
    assertEquals(1, count("/api/send"));
    Map<String, String> sent = Chatroid.getMessages("send_eve").get(0);
    assertEquals("hello there", sent.get("message"));
    assertEquals("1", sent.get("is_self"));
    long send_date = Long.parseLong(sent.get("send_date"));
    // The stored send_date comes from the server's answer, so the test only checks that it falls
    // between the click and now.
    assertTrue(send_date >= before && send_date <= System.currentTimeMillis());
    ListView list = talk.findViewById(R.id.list);
    assertEquals("hello there", text(row(list, 0), R.id.message));
    assertEquals(View.INVISIBLE, talk.findViewById(R.id.sending).getVisibility());
  }

  @Test
  public void sendingWithNoServerSaysSystemError() throws Exception {
    Activity talk = talk("send_gus").get();
    Chatroid.web_host = "http://127.0.0.1:1/";
    EditText edit = talk.findViewById(R.id.edit);
    edit.setText("hello");
    talk.findViewById(R.id.send).performClick();
    // The send button is enabled again once the failure is handled; after that the toast, the kept
    // text and the absence of a stored message are checked.
    waitFor(() -> talk.findViewById(R.id.send).isEnabled());
    assertEquals("system error", ShadowToast.getTextOfLatestToast());
    assertEquals("hello", edit.getText().toString());
    assertTrue(Chatroid.getMessages("send_gus").isEmpty());
  }

  @Test
  public void blockingOrReportingRemovesTheFriendAndTellsTheServer() throws Exception {
    ActivityController<Chatroid.TalkActivity> talk = talk("block_ivy");
    // Close, then positive, then negative is a block without a report, so the request for
    // block_ivy carries no warning.
    talk.get().findViewById(R.id.close).performClick();
    choose(AlertDialog.BUTTON_POSITIVE);
    chooseAndClose(talk, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(request("user_id=block_ivy").contains("warning"));
    assertNull(Chatroid.getFriend("block_ivy"));

    talk = talk("block_hal");
    push("msg", "block_hal", "msg_id", "block_h1", "message", "buy+now", "send_date", String.valueOf(System.currentTimeMillis()));
    talk.get().findViewById(R.id.close).performClick();
    choose(AlertDialog.BUTTON_POSITIVE);
    // Three positives reach the report dialog's OK with no details, which is refused with a toast
    // and keeps both the friend and the screen.
    choose(AlertDialog.BUTTON_POSITIVE);
    choose(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Please write the details", ShadowToast.getTextOfLatestToast());
    assertFalse(talk.get().isFinishing());
    assertNotNull(Chatroid.getFriend("block_hal"));

    talk.get().findViewById(R.id.close).performClick();
    choose(AlertDialog.BUTTON_POSITIVE);
    choose(AlertDialog.BUTTON_POSITIVE);
    ((EditText)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("spam");
    chooseAndClose(talk, AlertDialog.BUTTON_POSITIVE);
    // The request carries warning=spam; the friend and its stored message are removed, and an
    // admob_interstitial_block broadcast goes out.
    assertTrue(request("user_id=block_hal").contains("warning=spam"));
    assertNull(Chatroid.getFriend("block_hal"));
    assertNull(Chatroid.pref_get(Chatroid.table("message"), "block_h1"));
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "admob_interstitial_block".equals(i.getAction())));
  }
}
