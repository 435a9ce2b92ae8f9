/*
 * Drives Server_Choose under Robolectric, opened by clicking Client on a launched MainActivity. It
 * checks that a typed address or a picked search result starts Chat_Activity with that address as
 * "IP" and "user" as "type". The search steps must run in order: no server, then a server from
 * Helper, then after stopping it, idling the main looper so posted list updates land.
 */
package com.priberex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Find servers, and connect by address, from MainActivity's Client button. */
@RunWith(RobolectricTestRunner.class)
public class ServerChooseTest {

    /**
     * Takes the next started intent from the activity, so each call consumes one start.
     */
    static void assertOpensChat(Activity from, String ip) {
        Intent chat = shadowOf(from).getNextStartedActivity();
        assertEquals(Chat_Activity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ip, chat.getStringExtra("IP"));
        assertEquals("user", chat.getStringExtra("type"));
    }

    @Test
    public void searchListsAnsweringServersAndAddressesOpenTheChat() throws Exception {
        Helper.saveName("Alice");
        Activity main = MainActivityTest.launch();
        main.findViewById(R.id.client).performClick();
        Server_Choose choose = Robolectric
                .buildActivity(Server_Choose.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // 4: a typed address.
        ((EditText) choose.findViewById(R.id.ip)).setText("127.0.0.5");
        choose.findViewById(R.id.connectip).performClick();
        assertOpensChat(choose, "127.0.0.5");

        // 3: with nothing listening the list stays empty; with a server, every address answers.
        ListView list = choose.findViewById(R.id.iplist);
        choose.findViewById(R.id.searchiplist).performClick();
        // The sleep gives the background search time; idling then runs what it posted before the
        // count is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        Server_Activity server = Helper.startServer();
        choose.findViewById(R.id.searchiplist).performClick();
        Helper.waitFor(() -> list.getAdapter().getCount() == 7);
        String found = (String) list.getAdapter().getItem(3);
        assertEquals(true, found.matches("127\\.0\\.0\\.[1-7]"));
        list.performItemClick(null, 3, 3);
        assertOpensChat(choose, found);

        // A new search empties the shown list, on the main thread only.
        server.server.stop();
        choose.findViewById(R.id.searchiplist).performClick();
        Thread.sleep(1000);
        // Still seven before idling, so the clearing only happens once the main looper runs.
        assertEquals(7, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
