/*
 * Runs Server_Activity through a start, a peer's greeting, opening the own chat, and a confirmed
 * back press that finishes the activity and frees port 4444. It then starts again while the port
 * is taken and expects no crash. A third server must greet a new phone after a hundred phones
 * connected and left. Finally, an activity never started finishes on back without asking.
 */
package com.priberex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Running a server. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    @Test
    public void startOpensChatAndBackStopsTheServerForANewStart() throws Exception {
        Server_Activity server = Robolectric.buildActivity(Server_Activity.class).setup().get();
        server.findViewById(R.id.gotochat).performClick();
        // Before the server is started, "go to chat" starts nothing.
        assertNull(shadowOf(server).getNextStartedActivity());

        // A RoboMenu is built and passed in directly, so the start item's visibility can be read
        // after it is chosen.
        RoboMenu menu = new RoboMenu(server);
        server.onCreateOptionsMenu(menu);
        server.onOptionsItemSelected(menu.findItem(R.id.action_start));
        Helper.waitFor(() -> !menu.findItem(R.id.action_start).isVisible() && server.server.server != null);
        assertEquals(server.getString(R.string.started),
                ((TextView) server.findViewById(R.id.textView2)).getText().toString());

        try (Helper.Peer bob = new Helper.Peer("Bob")) {
            assertNotNull(bob.read("greetings"));
            server.findViewById(R.id.gotochat).performClick();
            Intent chat = shadowOf(server).getNextStartedActivity();
            assertEquals(Chat_Activity.class.getName(), chat.getComponent().getClassName());
            // The server phone's own chat reaches the server as "localhost", with type "server".
            assertEquals("localhost", chat.getStringExtra("IP"));
            assertEquals("server", chat.getStringExtra("type"));

            // Back only shows the "wish" dialog. The activity finishes on the positive button, and
            // Bob's read then returns null because his socket was closed.
            server.onBackPressed();
            AlertDialog wish = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(server.getString(R.string.wish), shadowOf(wish).getTitle().toString());
            assertFalse(server.isFinishing());
            wish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Helper.waitFor(server::isFinishing);
            assertNull(bob.read("anything"));
        }
        assertFalse(Helper.listening(4444));

        // With the port taken, a start ends without a crash.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Another ServerSocket holds 4444, so the start fails. Joining the starter thread and
        // waiting 500 ms gives any crash time to reach the handler.
        try (ServerSocket taken = new ServerSocket(4444)) {
            Server_Activity failed = Robolectric.buildActivity(Server_Activity.class).setup().get();
            shadowOf(failed).clickMenuItem(R.id.action_start);
            failed.starter.join();
            Thread.sleep(500);
            failed.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Helper.waitFor(failed::isFinishing);
        }
        assertEquals(List.of(), crashes);

        // A new start listens again, and a hundred phones that came and went don't fill it.
        Helper.startServer();
        // Each peer reads its greeting and disconnects. If the server still kept them, Carol could
        // not be greeted afterwards.
        for (int i = 0; i < 100; i++) {
            try (Helper.Peer probe = new Helper.Peer("Probe" + i)) {
                probe.read("greetings");
            }
        }
        try (Helper.Peer carol = new Helper.Peer("Carol")) {
            assertNotNull(carol.read("greetings"));
        }

        // Reset so that the null check sees only dialogs from the idle activity. A server never
        // started finishes at once on back, without the dialog.
        ShadowAlertDialog.reset();
        Server_Activity idle = Robolectric.buildActivity(Server_Activity.class).setup().get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
