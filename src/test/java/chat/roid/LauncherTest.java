/*
 * Checks where the launcher screen sends the user: with no saved name MainActivity starts
 * RegActivity and finishes, and once a name is saved it starts ListActivity.
 */
package chat.roid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start command: Robolectric creates Chatroid and launches MainActivity.
public class LauncherTest extends AppTest {
  @Test
  public void noNameOpensSignUpAndANameOpensTheFriendList() {
    Activity main = Robolectric.buildActivity(Chatroid.MainActivity.class).setup().get();
    assertEquals(Chatroid.RegActivity.class.getName(), started(main));
    assertTrue(main.isFinishing());

    // The saved name persists into the next MainActivity and changes its choice.
    Chatroid.set_my_name("Ann");
    main = Robolectric.buildActivity(Chatroid.MainActivity.class).setup().get();
    assertEquals(Chatroid.ListActivity.class.getName(), started(main));
  }
}
