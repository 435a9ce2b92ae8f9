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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 2: run a server. */
@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    @Test
    public void startOpensChatAndBackStopsTheServerForANewStart() throws Exception {
        Server_Activity server = Robolectric.buildActivity(Server_Activity.class).setup().get();
        server.findViewById(R.id.gotochat).performClick();
        assertNull(shadowOf(server).getNextStartedActivity());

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
            assertEquals("localhost", chat.getStringExtra("IP"));
            assertEquals("server", chat.getStringExtra("type"));

            server.onBackPressed();
            AlertDialog wish = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(server.getString(R.string.wish), shadowOf(wish).getTitle().toString());
            assertFalse(server.isFinishing());
            wish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Helper.waitFor(server::isFinishing);
            assertNull(bob.read("anything"));
        }
        assertFalse(Helper.listening());

        Helper.startServer();
        try (Helper.Peer carol = new Helper.Peer("Carol")) {
            assertNotNull(carol.read("greetings"));
        }

        ShadowAlertDialog.reset();
        Server_Activity idle = Robolectric.buildActivity(Server_Activity.class).setup().get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
