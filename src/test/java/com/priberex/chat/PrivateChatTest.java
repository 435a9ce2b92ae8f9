package com.priberex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priberex.chat.db.DbU;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** A private chat and its deletes, from a client of type "user". */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTest {

    @Test
    public void privateChatIsShownStoredAndDeleted() throws Exception {
        Helper.saveName("Bo");
        Intent intent = new Intent().putExtra("IP", "127.0.0.1").putExtra("type", "user");
        // A chat that finds no server there closes without fault.
        ActivityController<Chat_Activity> lost = Robolectric.buildActivity(Chat_Activity.class, intent).setup();
        lost.get().t.join();
        lost.destroy();

        Server_Activity server = Helper.startServer();
        Chat_Activity chat = Robolectric.buildActivity(Chat_Activity.class, intent).setup().get();

        // A "user" client has no add or remove room item.
        RoboMenu menu = new RoboMenu(chat);
        chat.onCreateOptionsMenu(menu);
        chat.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.addroom).isVisible());
        assertFalse(menu.findItem(R.id.removeroom).isVisible());
        assertTrue(menu.findItem(R.id.showlog).isVisible());

        // 10: a tap on a user opens the chat; a sent message shows on the right at once. Only
        // the own name is left out of the users: "Bob" holds "Bo".
        Helper.waitFor(() -> !Chat_Activity.logs.isEmpty());
        Helper.Peer bob = new Helper.Peer("Bob");
        ListView users = chat.findViewById(R.id.right_drawer);
        Helper.waitFor(() -> users.getAdapter().getCount() == 1);
        users.performItemClick(null, 0, 0);
        Helper.waitFor(() -> "Bob".equals(chat.getSupportActionBar().getTitle()));
        ListView messages = chat.findViewById(R.id.messages);
        ((EditText) chat.findViewById(R.id.editText)).setText("hi bob");
        chat.findViewById(R.id.send).performClick();
        assertEquals(1, messages.getAdapter().getCount());
        LinearLayout row = messages.getAdapter().getView(0, null, messages).findViewById(R.id.list1);
        assertEquals(Gravity.RIGHT, row.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        JSONObject read = bob.read("read");
        assertEquals("Bo", read.getString("username"));
        assertEquals("hi bob", read.getString("message"));

        bob.send(Js.privatemess("Bo", "hi bo"));
        Helper.waitFor(() -> messages.getAdapter().getCount() == 2);
        assertEquals(2, new DbU(chat).getmessagesfromuser("Bob").size());

        // 11: Delete removes the message just sent from the list and from DbU, for good.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        AlertDialog action = ShadowAlertDialog.getLatestAlertDialog();
        ((LinearLayout) shadowOf(action).getView()).getChildAt(0).performClick();
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(1, new DbU(chat).getmessagesfromuser("Bob").size());

        users.performItemClick(null, 0, 0);
        Helper.waitFor(() -> chat.findViewById(R.id.messages) != messages);
        ListView history = chat.findViewById(R.id.messages);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals("hi bo", ((Message) history.getAdapter().getItem(0)).message);
        bob.close();

        // When the server goes, the chat's reader ends.
        server.server.stop();
        Helper.waitFor(() -> Helper.running("Client_connect$Get") == 0);
    }
}
