/*
 * Runs the server phone's own chat beside a peer, Bob, over the socket protocol. It covers joining
 * and the user drawer, adding and removing rooms, password checks, room messages and their storage
 * in DbR, deleting a message, the server log, and leaving. Each step waits on the main looper
 * through Helper.waitFor, because drawer and list updates are posted there. Later steps depend on
 * earlier ones: the room, its membership and the log lines build up in order.
 */
package com.priberex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.chat.db.DbR;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server phone's chat beside another phone: joining, rooms, room chat, deletes, the log, leaving. */
@RunWith(RobolectricTestRunner.class)
public class RoomChatTest {
    /**
     * Kept as a field so that sentence can read string resources from the running chat.
     */
    Chat_Activity chat;

    /**
     * Returns each adapter item's toString in order, which for the drawers is the user or room
     * name.
     */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    /**
     * Rebuilds a toast or log text as a prefix resource, the name, then a suffix resource. The log
     * checks below use this result as a regular expression, so the names used there contain no
     * regex characters.
     */
    String sentence(int prefix, String name, int suffix) {
        return chat.getString(prefix) + name + chat.getString(suffix);
    }

    @Test
    public void joinRoomsChatLogAndLeave() throws Exception {
        Helper.saveName("Alice");
        Server_Activity server = Helper.startServer();
        ActivityController<Chat_Activity> controller = Helper.goToChat(server);
        chat = controller.get();
        ListView rooms = chat.findViewById(R.id.left_drawer);
        ListView users = chat.findViewById(R.id.right_drawer);

        // 5: join; the user drawer leaves out the own name, the newcomer is toasted.
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.welcome)));
        Helper.Peer bob = new Helper.Peer("Bob");
        // Without idling the main looper, the user drawer stays empty even after 500 ms. waitFor
        // then idles it until Bob appears.
        Thread.sleep(500);
        assertEquals("the drawer's list changes on the main thread only", 0, users.getAdapter().getCount());
        Helper.waitFor(() -> items(users).contains("Bob"));
        assertEquals(List.of("Bob"), items(users));
        assertTrue(ShadowToast.showedToast(sentence(R.string.news_connection, "Bob", R.string.news_connection1)));

        // 6: add a room; every room drawer shows it; a name that exists is an error.
        shadowOf(chat).clickMenuItem(R.id.addroom);
        // The name "my room" is stored as "my_room". The roomlist sent to Bob holds only that
        // room, without "Welcome".
        Helper.answer("my room", "pw");
        Helper.waitFor(() -> items(rooms).equals(List.of("Welcome", "my_room")));
        assertEquals("[my_room]", bob.read("roomlist").getString("roomlist"));
        shadowOf(chat).clickMenuItem(R.id.addroom);
        // The same name again, even with another password, is refused with a toast ending in the
        // name.
        Helper.answer("my_room", "other");
        Helper.waitFor(() -> ShadowToast.showedToast(chat.getString(R.string.error_addroom) + "my_room"));

        // 8: a wrong password lets nothing in, the right one opens the room at the next tap.
        bob.send(Js.connect("my_room", "pw"));
        // Bob joins the room first, so he is a member when the chat's messages are relayed.
        assertEquals("my_room", bob.read("connected").getString("roomname"));
        rooms.performItemClick(null, 1, 1);
        // A wrong password adds nothing to connectedrooms, so the next tap asks again, titled
        // connecttitle plus the room's name.
        Helper.answer("wrong");
        rooms.performItemClick(null, 1, 1);
        assertEquals(chat.getString(R.string.connecttitle) + "my_room",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        Helper.answer("pw");
        Helper.waitFor(() -> !Chat_Activity.connectedrooms.isEmpty());
        assertEquals(List.of("my_room"), Chat_Activity.connectedrooms);
        // Once joined, the same tap opens the room instead of asking, which sets the action bar
        // title.
        rooms.performItemClick(null, 1, 1);
        Helper.waitFor(() -> "my_room".equals(chat.getSupportActionBar().getTitle()));

        // 9: room chat reaches every member, is stored and shown, and comes back with its senders.
        bob.send(Js.publicmess("my_room", "hi all", "Bob"));
        ListView messages = chat.findViewById(R.id.messages);
        Helper.waitFor(() -> messages.getAdapter().getCount() == 1);
        ((EditText) chat.findViewById(R.id.editText)).setText("hello");
        chat.findViewById(R.id.send).performClick();
        // The server relays room messages to every member, Bob included. His first "read" is
        // therefore his own "hi all", and the second is Alice's "hello".
        assertEquals("hi all", bob.read("read").getString("message"));
        JSONObject read = bob.read("read");
        assertEquals("hello", read.getString("message"));
        assertEquals("Alice", read.getString("username"));
        Helper.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals(2, new DbR(chat).getmessagesfromroom("my_room").size());
        // Tapping the room again builds a new messages list from DbR. Its rows show the senders in
        // the order the messages arrived.
        rooms.performItemClick(null, 1, 1);
        Helper.waitFor(() -> chat.findViewById(R.id.messages) != messages);
        ListView history = chat.findViewById(R.id.messages);
        assertEquals(2, history.getAdapter().getCount());
        String[] senders = { "Bob", "Alice" };
        for (int i = 0; i < 2; i++) {
            TextView sender = history.getAdapter().getView(i, null, history).findViewById(R.id.text3);
            assertEquals(senders[i], sender.getText().toString());
        }

        // 11: a long press, then Delete, removes the message from the list and from DbR.
        history.getOnItemLongClickListener().onItemLongClick(history, null, 0, 0);
        AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(chat.getString(R.string.cancel),
                action.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((LinearLayout) shadowOf(action).getView()).getChildAt(0).performClick();
        assertEquals(1, history.getAdapter().getCount());
        List<Message> left = new DbR(chat).getmessagesfromroom("my_room");
        assertEquals(1, left.size());
        assertEquals("hello", left.get(0).message);

        // 7: remove a room; a name that is not there is an error.
        shadowOf(chat).clickMenuItem(R.id.removeroom);
        Helper.answer("nothere");
        // Removing a room that does not exist only toasts an error with that name. Removing
        // my_room then empties Bob's roomlist.
        Helper.waitFor(() -> ShadowToast.showedToast(chat.getString(R.string.error_removeroom) + "nothere"));
        shadowOf(chat).clickMenuItem(R.id.removeroom);
        Helper.answer("my_room");
        Helper.waitFor(() -> items(rooms).equals(List.of("Welcome")));
        assertEquals("[]", bob.read("roomlist").getString("roomlist"));

        // 14: the server log names who connected, created and removed, each with its time.
        shadowOf(chat).clickMenuItem(R.id.showlog);
        LinearLayout log = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Each log line ends with a time of two digits, a dot, two digits, a space, then hours and
        // minutes.
        String time = "\\d\\d\\.\\d\\d \\d\\d:\\d\\d";
        List<String> lines = items((ListView) log.getChildAt(0));
        // Four lines are expected. The first is not checked here; the other three name Bob's
        // connection and Alice's create and remove, in that order.
        assertEquals(4, lines.size());
        assertTrue(lines.get(1).matches(sentence(R.string.logs_connected1, "Bob", R.string.logs_connected2) + time));
        assertTrue(lines.get(2).matches(sentence(R.string.logs_roomcreated1, "Alice", R.string.logs_roomcreated2) + time));
        assertTrue(lines.get(3).matches(sentence(R.string.logs_roomremoved1, "Alice", R.string.logs_roomremoved2) + time));

        // 15: leaving closes the connection; the server drops the user and logs it.
        controller.destroy();
        String gone = sentence(R.string.logs_disconnected1, "Alice", R.string.logs_disconnected2);
        JSONObject line;
        do {
            line = bob.read("log");
        } while (!line.getString("log").startsWith(gone));
        assertFalse(server.server.users.containsKey("Alice"));
        bob.close();
    }
}
