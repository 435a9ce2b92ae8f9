package com.priberex.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Waits on the main looper, starts the server phone, and plays another phone over a socket. */
class Helper {

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** How many threads run code of the class whose name ends so. */
    static long running(String className) {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().endsWith(className))).count();
    }

    /** Fills the latest dialog's fields and presses its positive button. */
    static void answer(String... fields) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout view = (LinearLayout) shadowOf(dialog).getView();
        for (int i = 0; i < fields.length; i++) {
            ((EditText) view.getChildAt(i)).setText(fields[i]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static void saveName(String name) {
        RuntimeEnvironment.getApplication().getSharedPreferences("saves", 0).edit()
                .putString("name", name).commit();
    }

    /**
     * A Server_Activity whose start menu item has been pressed, listening on 4444. Its socket is
     * checked without connecting: the server's lists are shared by its threads unguarded, so a
     * probe's close would race the next phone's messages.
     */
    static Server_Activity startServer() throws InterruptedException {
        Server_Activity activity = Robolectric.buildActivity(Server_Activity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_start);
        waitFor(() -> activity.server.server != null);
        return activity;
    }

    /** Whether a server accepts connections on 127.0.0.1 at the port. */
    static boolean listening(int port) {
        try (Socket probe = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The server phone's own chat, as its "go to chat" button opens it, once the server has logged it in. */
    static ActivityController<Chat_Activity> goToChat(Server_Activity server) throws InterruptedException {
        server.findViewById(R.id.gotochat).performClick();
        ActivityController<Chat_Activity> chat =
                Robolectric.buildActivity(Chat_Activity.class, shadowOf(server).getNextStartedActivity()).setup();
        waitFor(() -> !Chat_Activity.logs.isEmpty());
        return chat;
    }

    /** Another phone: one JSON object a line on 127.0.0.1:4444. */
    static class Peer implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final BufferedWriter out;

        Peer(String name) throws IOException {
            socket = new Socket("127.0.0.1", 4444);
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            send(Js.firstconnection(name));
        }

        void send(String line) throws IOException {
            out.write(line + "\n");
            out.flush();
        }

        /** The next line whose action is the given one; null when the server closed the socket. */
        JSONObject read(String action) throws IOException, JSONException {
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject js = new JSONObject(line);
                if (action.equals(js.optString("action"))) {
                    return js;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
