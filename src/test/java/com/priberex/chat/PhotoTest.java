/*
 * Runs photo sharing with Robolectric's native graphics. In the first test, the server phone's own
 * chat picks an image through the Gallery provider, the server saves it and offers it to a room on
 * its own port, and a peer downloads it. Peers then upload photos into a private chat, one alone
 * and two at once. Each port must end up closed again. In the second test the test plays the
 * server over plain ServerSockets, to show that two receivers running together write distinct
 * files and that a refused port crashes no thread.
 */
package com.priberex.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priberex.chat.db.DbR;
import com.priberex.chat.db.DbU;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Share a photo to a room and to a user, and view it full size. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * This path is relative, so it resolves against the working directory of the test run, and
     * every file name asserted below is built from it.
     */
    static final String FOLDER = "storage/emulated/0/localchat/";

    /** The phone's gallery: its images' MediaStore data column names their files. */
    public static class Gallery extends ContentProvider {
        /**
         * Set before the provider is built; it is static because Robolectric, not the test,
         * creates the provider instance.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection and always answers one row holding path in the
         * DATA column, the column getPath reads after moveToFirst.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { path });
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void photosArePassedOnStoredShownAndViewed() throws Exception {
        // Cleared first so files from an earlier run can't sit under the names asserted below,
        // such as 0s.jpeg and 0u.jpeg.
        FileUtils.deleteDirectory(new File(FOLDER));
        Helper.saveName("Alice");
        Server_Activity server = Helper.startServer();
        Chat_Activity chat = Helper.goToChat(server).get();
        // Bob creates the room "pics" with password "pw" and joins it. Carol joins as well but
        // never reads her getphoto line, so the port check at the end covers a member who never
        // downloads.
        Helper.Peer bob = new Helper.Peer("Bob");
        bob.send(Js.addroom("pics", "pw"));
        bob.send(Js.connect("pics", "pw"));
        bob.read("connected");
        Helper.Peer carol = new Helper.Peer("Carol"); // a member who never fetches the photo
        carol.send(Js.connect("pics", "pw"));
        carol.read("connected");
        ListView rooms = chat.findViewById(R.id.left_drawer);
        // Two rooms means "Welcome" and "pics", with pics at position 1. The first tap asks for
        // the password, and the second, once joined, opens the room.
        Helper.waitFor(() -> rooms.getAdapter().getCount() == 2);
        rooms.performItemClick(null, 1, 1);
        Helper.answer("pw");
        Helper.waitFor(() -> Chat_Activity.connectedrooms.contains("pics"));
        rooms.performItemClick(null, 1, 1);
        Helper.waitFor(() -> "pics".equals(chat.getSupportActionBar().getTitle()));

        // The JPEG goes to a temp file whose path Gallery hands back. The provider is registered
        // under the authority "gallery", so the content Uri given as the pick result reaches it.
        File picked = File.createTempFile("picked", ".jpg");
        byte[] bytes = jpeg();
        Files.write(picked.toPath(), bytes);
        Gallery.path = picked.getPath();
        Robolectric.buildContentProvider(Gallery.class).create("gallery");

        // 12: the picked image goes to the server, which saves it and passes it on to the room.
        shadowOf(chat).clickMenuItem(R.id.addphoto);
        IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Delivers the content Uri to the chat as the result of the pick, as if the user had
        // chosen an image.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/images/1")));
        // Bob, as a room member, is offered the photo with the sender's name, the room and a
        // download port.
        JSONObject getphoto = bob.read("getphoto");
        assertEquals("Alice", getphoto.getString("name"));
        assertEquals("pics", getphoto.getString("roomname"));
        // Reading until end of stream shows the server sends the whole file on that port and then
        // closes it.
        try (Socket download = new Socket("127.0.0.1", getphoto.getInt("port"))) {
            assertArrayEquals(bytes, download.getInputStream().readAllBytes());
        }
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(FOLDER + "0s.jpeg")));

        // Each receiver keeps it and a copy at the screen's width, stores and shows it.
        ListView messages = chat.findViewById(R.id.messages);
        // The chat keeps the full-size file as 0u.jpeg, byte for byte. The message points at
        // 0su.jpeg, whose decoded width equals the display width in pixels.
        Helper.waitFor(() -> messages.getAdapter().getCount() == 1);
        Message photo = (Message) messages.getAdapter().getItem(0);
        assertEquals(FOLDER + "0su.jpeg", photo.path);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(FOLDER + "0u.jpeg")));
        assertEquals(chat.getResources().getDisplayMetrics().widthPixels,
                BitmapFactory.decodeFile(photo.path).getWidth());
        ImageView image = messages.getAdapter().getView(0, null, messages).findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        Message text = new Message();
        text.username = "Bob";
        // A separate adapter over a photo row and a text row checks view reuse both ways. A photo
        // row reused for text must drop its image, and a text row reused for the photo must drop
        // Bob's name.
        ChatAdapter rows = new ChatAdapter(chat, R.layout.chatadapter, List.of(photo, text), "Alice");
        View recycled = rows.getView(1, rows.getView(0, null, messages), messages);
        assertNull("a recycled row keeps no old image", ((ImageView) recycled.findViewById(R.id.image)).getDrawable());
        recycled = rows.getView(0, rows.getView(1, null, messages), messages);
        assertEquals("", ((TextView) recycled.findViewById(R.id.text3)).getText().toString());
        // DbR stores the photo as a message with empty text, the same date and the scaled copy's
        // path.
        Message stored = new DbR(chat).getmessagesfromroom("pics").get(0);
        assertEquals("", stored.message);
        assertEquals(photo.date, stored.date);
        assertEquals(photo.path, stored.path);

        // 13: a long press, then View, opens the full-size file.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 0, 0);
        ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1).performClick();
        // The View choice starts its intent through the application, so the intent is read from
        // the application's shadow. Its data is the full-size 0u.jpeg file, not the scaled copy.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(new File(FOLDER + "0u.jpeg").getAbsolutePath(), view.getData().getPath());

        // 12: a photo that another phone shares with this user arrives in the private chat.
        ListView users = chat.findViewById(R.id.right_drawer);
        // Position 0 of the user drawer is Bob, as the title check confirms; this opens the
        // private chat with him.
        users.performItemClick(null, 0, 0);
        Helper.waitFor(() -> "Bob".equals(chat.getSupportActionBar().getTitle()));
        bob.send(Js.sharephoto("Alice", "user"));
        // The server answers a share with "getting" and the port to upload on. Bob waits 1.5 s
        // before connecting, as the existing comment notes.
        int port = bob.read("getting").getInt("port");
        Thread.sleep(1500); // as Share waits for the server's photo socket
        try (Socket upload = new Socket("127.0.0.1", port)) {
            upload.getOutputStream().write(bytes);
        }
        ListView privately = chat.findViewById(R.id.messages);
        Helper.waitFor(() -> privately.getAdapter().getCount() == 1);
        // The private photo is numbered after the room photo: DbU stores the scaled 1su.jpeg, and
        // 1u.jpeg holds the original bytes.
        assertEquals(FOLDER + "1su.jpeg", new DbU(chat).getmessagesfromuser("Bob").get(0).path);
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(FOLDER + "1u.jpeg")));

        // Two shares at the same time each keep a file of their own on the server.
        bob.send(Js.sharephoto("Alice", "user"));
        bob.send(Js.sharephoto("Alice", "user"));
        // Both upload ports are read before anything is sent, so the two shares are open on the
        // server at the same time.
        int[] ports = { bob.read("getting").getInt("port"), bob.read("getting").getInt("port") };
        Thread.sleep(1500);
        Socket[] uploads = { new Socket("127.0.0.1", ports[0]), new Socket("127.0.0.1", ports[1]) };
        Thread.sleep(300); // the server has named both files
        for (int i = 0; i < 2; i++) { // one after the other, as the host's graphics can't take two at once
            uploads[i].getOutputStream().write(bytes);
            uploads[i].close();
            int shown = 2 + i;
            Helper.waitFor(() -> privately.getAdapter().getCount() == shown);
        }
        // The server's own copies get separate numbers, 2s and 3s, so neither upload overwrote the
        // other.
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(FOLDER + "2s.jpeg")));
        assertArrayEquals(bytes, Files.readAllBytes(Paths.get(FOLDER + "3s.jpeg")));

        // Every port goes back closed, the room's too, though Carol never came for her copy.
        Helper.waitFor(() -> server.freeports.size() == 7);
        for (int used = 4445; used <= 4448; used++) {
            assertFalse(Helper.listening(used));
        }
        bob.close();
        carol.close();
    }

    /**
     * A 64 by 48 solid red bitmap compressed as JPEG at quality 90. These are real JPEG bytes, so
     * BitmapFactory can decode them and scale the received copies.
     */
    static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The server's part is played here: two photos arrive together, and a third port is shut. */
    @Test
    public void photosArrivingTogetherKeepTheirOwnFiles() throws Exception {
        // Collects exceptions thrown on any thread, so a crash on a receiver thread fails the
        // final assertion instead of going unseen.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        Helper.saveName("Alice");
        byte[] bytes = jpeg();
        Intent intent = new Intent().putExtra("IP", "127.0.0.1").putExtra("type", "user");
        try (ServerSocket control = new ServerSocket(4444); ServerSocket one = new ServerSocket(4445);
                ServerSocket two = new ServerSocket(4446)) {
            Chat_Activity chat = Robolectric.buildActivity(Chat_Activity.class, intent).setup().get();
            Writer phone = new OutputStreamWriter(control.accept().getOutputStream(), "UTF-8");
            // Three getphoto lines name ports 4445 to 4447. Nothing listens on 4447, so that
            // receiver's connection is refused, and this must not crash.
            for (int port = 4445; port <= 4447; port++) {
                phone.write(Js.getphoto(port, "Bob", "user", "") + "\n");
            }
            phone.flush();
            // Both photo connections are accepted before either write, so two GetPhoto threads are
            // waiting at the same time.
            Socket[] photos = { one.accept(), two.accept() };
            Thread.sleep(300); // both receivers have named their files
            for (int i = 0; i < 2; i++) { // one after the other, as the host's graphics can't take two at once
                photos[i].getOutputStream().write(bytes);
                photos[i].close();
                // After each photo, the count of threads running GetPhoto must fall to 1 and then
                // to 0. The thread for the refused port is therefore already gone.
                int left = 1 - i;
                Helper.waitFor(() -> Helper.running("Chat_Activity$GetPhoto") == left);
            }
            List<Message> got = new DbU(chat).getmessagesfromuser("Bob");
            assertEquals(2, got.size());
            // Two stored messages with different paths show each receiver picked its own file
            // name.
            assertNotEquals(got.get(0).path, got.get(1).path);
        }
        // Must be empty, including for the refused port; it is checked after the sockets close.
        assertEquals(List.of(), crashes);
    }
}
