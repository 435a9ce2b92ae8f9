/*
 * Runs a chat client screen in which a left drawer lists rooms, a right drawer lists other users,
 * and the content area shows a welcome page, a room chat or a private chat. Client_connect
 * connects to the server at the given IP on port 4444. It queues outgoing JSON lines on one writer
 * thread and hands each incoming line to parser on a reader thread. parser updates the drawer
 * lists and stores messages through DbR and DbU, and when the matching chat is on screen it also
 * adds them to that chat's adapter on the main thread. Photos travel on separate sockets: Share
 * uploads a picked image to a port the server names, and GetPhoto downloads an incoming one and
 * saves a full-size copy and a screen-width copy. Static fields such as the lists, type and each
 * fragment's current name and adapter are the state that the activity, its fragments and these
 * threads share.
 */
package com.priberex.chat;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.priberex.chat.db.DbR;
import com.priberex.chat.db.DbU;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat_Activity extends AppCompatActivity {


	/**
	 * Backs the room drawer. Index 0 is the welcome entry that onCreate adds, so selectItem treats
	 * position 0 as the welcome page and any other position as an index into this list for
	 * RoomFragment.
	 */
	public static ArrayList<String> roomlist = new ArrayList<String>();
	/**
	 * Backs the user drawer and is rebuilt from each "userlist" action; parser never adds the
	 * local user's own name here.
	 */
	public static ArrayList<String> userlist = new ArrayList<String>();
	/**
	 * Rooms the server has confirmed with a "connected" action. A room in this list opens straight
	 * from the drawer, and any other room asks for a password first.
	 */
	public static ArrayList<String> connectedrooms = new ArrayList<String>();
	/**
	 * Text of each "log" action in arrival order, shown by the Logs dialog.
	 */
	public static ArrayList<String> logs = new ArrayList<String>();

	/**
	 * Starts as the "type" extra and is overwritten with "room" or "user" whenever a RoomFragment
	 * or ClientFragment view is created. onPrepareOptionsMenu hides room management while it is
	 * "user", and onActivityResult sends it with the chat title when a photo is shared.
	 */
	public static String type;
	/**
	 * The local user's name, read from the "name" preference. It goes into the first command sent
	 * to the server and is passed to each ChatAdapter.
	 */
	static String usernamem = null;

	static DbR dbR = null;
	static DbU dbU = null;
	/**
	 * Screen size in pixels; width is the target width for the scaled copy of a received photo.
	 */
	int width, height;


	private DrawerLayout leftDrawerLayout = null;
	private DrawerLayout rightDrawerLayout = null;
	private ListView leftDrawerList = null;
	private ListView rightDrawerList = null;

	private ActionBarDrawerToggle mDrawerToggle = null;
	private ActionBarDrawerToggle mDrawerToggle1 = null;

	private CharSequence mDrawerTitle = null;
	private CharSequence mTitle = null;

	ArrayAdapter<String> leftadapter = null;
	ArrayAdapter<String> rightadapter = null;
	/**
	 * Path of the last picked image, kept until the server's "getting" reply starts Share with it.
	 */
	String selectedImagePath;
	/**
	 * Static so the fragments' send buttons can reach the connection.
	 */
	static Client_connect client_connect = null;
	/**
	 * Server address from the "IP" extra, used for the control socket and for every photo socket.
	 */
	String ip = null;
	Thread t = null;

	/**
	 * Preference key of the counter that numbers received photo files; SAVED_TEXT is the key of
	 * the user name.
	 */
	final String SAVED_NUMBER = "lastuserphoto";
	final String SAVED_TEXT = "name";
	SharedPreferences sharedPreferences = null;


	/**
	 * The launching intent must carry both the "type" and "IP" extras, because get(...).toString()
	 * fails on a missing one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		dbR = new DbR(getApplicationContext());
		dbU = new DbU(getApplicationContext());

		width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		height = getApplicationContext().getResources().getDisplayMetrics().heightPixels;

		type = getIntent().getExtras().get("type").toString();
		ip = getIntent().getExtras().get("IP").toString();

		// roomlist is static and outlives a recreated activity, so the welcome entry is added only
		// once; it must stay at index 0 for selectItem.
		if (!roomlist.contains(WelcomeFragment.greetings)) {

			roomlist.add(WelcomeFragment.greetings);

		}
		Photos.createFolder("storage/emulated/0/localchat/");
		usernamem = loadData(SAVED_TEXT);
		mTitle = mDrawerTitle = getTitle();

		leftDrawerLayout = findViewById(R.id.drawer_layout);
		leftDrawerList = findViewById(R.id.left_drawer);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Both toggles show the current chat title while a drawer is closed and the launch title
		// while it is open. They also rebuild the menu so that onPrepareOptionsMenu decides again
		// which items show.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				leftDrawerLayout,
				R.string.drawer_open,
				R.string.drawer_close
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		leftDrawerLayout.setDrawerListener(mDrawerToggle);

		leftadapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, roomlist);
		leftDrawerList.setAdapter(leftadapter);
		leftDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Both drawers live in the same DrawerLayout; only their list views differ.
		rightDrawerLayout = findViewById(R.id.drawer_layout);
		rightDrawerList = findViewById(R.id.right_drawer);


		mDrawerToggle1 = new ActionBarDrawerToggle(
				this,
				rightDrawerLayout,
				R.string.drawer_open,
				R.string.drawer_close
		) {
			public void onDrawerClosed(View view) {
				getSupportActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
			}
		};

		rightDrawerLayout.setDrawerListener(mDrawerToggle1);
		rightadapter = new ArrayAdapter<String>(this, R.layout.drawer_list_item, userlist);
		rightDrawerList.setAdapter(rightadapter);
		rightDrawerList.setOnItemClickListener(new DrawerItemClickListener1());

		// Client_connect.run opens the socket and then starts the reader thread. Until it has done
		// so, the writer that send uses is still null.
		client_connect = new Client_connect();
		t = new Thread(client_connect);
		t.start();


		// On first creation the welcome page is shown; after a recreation the fragment manager
		// brings back the earlier fragment.
		if (savedInstanceState == null) {
			selectItem(0);
		}

	}

	/**
	 * Builds a dialog holding a single list view over the given list and no buttons.
	 */
	void showlog(ArrayList<String> list) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linLayout = new LinearLayout(this);
		ListView listview = new ListView(this);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(),
				android.R.layout.simple_list_item_1, list);
		listview.setAdapter(adapter);


		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.addView(listview);


		builder.setView(linLayout);
		builder.setTitle("Logs");

		AlertDialog alert = builder.create();
		alert.show();

	}


	/**
	 * The connection is closed only while the reader thread is alive. shutdown then lets writes
	 * that are already queued run, but it accepts no new ones.
	 */
	@Override
	protected void onDestroy() {

		if (client_connect.thread != null && client_connect.thread.isAlive())
			client_connect.close();
		client_connect.sender.shutdown();


		super.onDestroy();
	}


	/**
	 * addphoto starts hidden; onPrepareOptionsMenu decides its visibility each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_chat, menu);


		MenuItem addphoto = menu.findItem(R.id.addphoto);
		addphoto.setVisible(false);
		return true;

	}

	/**
	 * Request code 1 marks the image picker for onActivityResult.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent;

		switch (id) {

			case R.id.addroom:
				addroom();
				break;

			case R.id.removeroom:
				removeroom();
				break;

			case R.id.showlog:
				showlog(logs);
				break;

			case R.id.addphoto:
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, 1);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The photo item shows only when the action bar title is neither the welcome entry nor the app
	 * name, which means a room or user chat has set it. Room management is hidden whenever type is
	 * "user", and that is also the case after a private chat has been opened.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem addroom = menu.findItem(R.id.addroom);
		MenuItem removeroom = menu.findItem(R.id.removeroom);
		MenuItem addphoto = menu.findItem(R.id.addphoto);
		addphoto.setVisible(false);
		String title = getSupportActionBar().getTitle().toString();
		if (!title.equals(WelcomeFragment.greetings) && !title.equals(getString(R.string.app_name))) {
			addphoto.setVisible(true);
		}

		if (type.equals("user")) {
			addroom.setVisible(false);
			removeroom.setVisible(false);
		}

		return true;
	}


	/**
	 * Plain page for roomlist index 0. It sets the title but leaves type unchanged.
	 */
	public static class WelcomeFragment extends Fragment {

		public static final String greetings = "Welcome";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_first, container, false);

			getActivity().setTitle(greetings);


			return rootView;
		}
	}

	/**
	 * Chat view for one room. The static roomname and roomadapter refer to the room most recently
	 * opened, and parser and GetPhoto compare incoming room names with roomname before adding
	 * anything to roomadapter.
	 */
	public static class RoomFragment extends Fragment {
		public static final String position = "position";
		public static String type1 = "room";
		static ChatAdapter roomadapter;
		static String roomname;
		View rootView;
		static ImageView imageView;
		ListView list;
		List<Message> roomfrlist = new ArrayList<>();


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			rootView = inflater.inflate(R.layout.fragment_chat, container, false);

			// Marks the current chat as a room, for the options menu and for photo sharing.
			type = type1;

			// position is the room's index in roomlist at the moment it was tapped.
			int i = getArguments().getInt(position);
			final String name = roomlist.get(i);
			roomname = name;

			getActivity().setTitle(name);

			final EditText editText = rootView.findViewById(R.id.editText);
			Button send = rootView.findViewById(R.id.send);
			imageView = rootView.findViewById(R.id.image);


			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					String message = editText.getText().toString();

					// Nothing is added to the list or to DbR here. A room message shows up only
					// when parser handles a "read" action for this room.
					if (message != null) {


						client_connect.send(Js.publicmess(name, message, usernamem));
						editText.setText("");

					}
				}
			});
			list = rootView.findViewById(R.id.messages);


			// Loads this room's stored history from DbR, and the new adapter becomes the target
			// for live messages.
			roomfrlist = dbR.getmessagesfromroom(name);
			roomadapter = new ChatAdapter(getActivity().getApplicationContext(), R.layout.chatadapter, roomfrlist, usernamem);
			list.setAdapter(roomadapter);


			// A long press offers to delete the pressed message or to view its photo at full size.
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView,
											   int position, long id) {

					final Message message = (Message) parent.getItemAtPosition(position);


					Log.d("gg", position + message.username + message.date + message.path);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final LinearLayout linLayout = new LinearLayout(getActivity().getApplicationContext());


					final Button delete = new Button(getActivity().getApplicationContext());
					delete.setText(R.string.delete);

					final Button view = new Button(getActivity().getApplicationContext());
					view.setText(R.string.view);


					linLayout.addView(delete);
					linLayout.addView(view);


					builder.setView(linLayout);
					builder.setTitle(R.string.action);
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});


					final AlertDialog alert = builder.create();


					delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Removes the database row matched by room, sender, text and date,
							// then removes the item from the list and closes the dialog.
							dbR.delete(roomname, message.username, message.message, message.date);
							roomadapter.remove(message);
							alert.cancel();

						}

					});

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {


							// The list holds the path of the scaled copy, whose name contains
							// "su", and replacing that gives the full-size file. For n = 7,
							// .../7su.jpeg becomes .../7u.jpeg.
							String path = message.path.replace("su", "u");

							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Utils.path(getActivity().getApplicationContext(), new File(path)), "image/jpeg");
							startActivity(intent);
						}

					});


					alert.show();

					return true;
				}
			});

			return rootView;
		}
	}


	/**
	 * Private chat with one user. The static username and clientadapter refer to the peer most
	 * recently opened, and incoming private messages and photos from that peer are added to
	 * clientadapter.
	 */
	public static class ClientFragment extends Fragment {
		public static final String position = "position";
		public String type1 = "user";
		List<Message> clientfrlist;
		static String username;
		static ChatAdapter clientadapter;


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_chat, container, false);

			// type becomes "user", which hides room management in the menu.
			type = type1;

			int i = getArguments().getInt(position);
			final String name = userlist.get(i);
			username = name;
			getActivity().setTitle(name);

			final EditText editText = rootView.findViewById(R.id.editText);
			Button send = rootView.findViewById(R.id.send);


			send.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {


					String message = editText.getText().toString();

					if (message != null) {


						// Unlike in rooms, the sent text is shown at once and stored in DbU under
						// the peer's name with the flag "T". parser stores received rows with an
						// empty flag.
						client_connect.send(Js.privatemess(name, message));
						String date = DbU.getDate();

						Message message1 = new Message();

						message1.me = "T";
						message1.date = date;
						message1.message = message;
						message1.username = usernamem;
						clientadapter.add(message1);

						editText.setText("");
						dbU.addMessage(username, message, date, "T", "");
					}
				}
			});


			ListView list = rootView.findViewById(R.id.messages);

			// Loads the stored conversation with this peer from DbU.
			clientfrlist = dbU.getmessagesfromuser(name);
			clientadapter = new ChatAdapter(getActivity().getApplicationContext(), R.layout.chatadapter, clientfrlist, usernamem);
			list.setAdapter(clientadapter);

			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View itemView,
											   int position, long id) {

					final Message message = (Message) parent.getItemAtPosition(position);


					Log.d("gg", position + message.username + message.date + message.path);


					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final LinearLayout linLayout = new LinearLayout(getActivity().getApplicationContext());


					final Button delete = new Button(getActivity().getApplicationContext());
					delete.setText("Delete Message");

					final Button view = new Button(getActivity().getApplicationContext());
					view.setText("View in full size");


					linLayout.addView(delete);
					linLayout.addView(view);


					builder.setView(linLayout);
					builder.setTitle("Choose Action");
					builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					final AlertDialog alert = builder.create();


					delete.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// The user database is matched by the peer's name, under which both
							// sides' rows are stored, text and date. This dialog is left open
							// after the delete.
							dbU.delete(username, message.message, message.date);
							clientadapter.remove(message);

						}

					});

					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Same mapping as in RoomFragment, from the scaled copy to the
							// full-size file.
							String path = message.path.replace("su", "u");


							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Utils.path(getActivity().getApplicationContext(), new File(path)), "image/jpeg");
							startActivity(intent);

						}

					});

					alert.show();

					return true;
				}
			});
			return rootView;
		}
	}

	/**
	 * Handles only the image picker, request code 1. The picked file is not sent yet: its path is
	 * remembered and a sharephoto command names the current title and type. The upload starts when
	 * the server answers with a "getting" action.
	 */
	@Override
	public void onActivityResult(int requestCode,
								 int resultCode,
								 Intent data)

	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == 1 && data != null) {

				Uri selectedImageUri = data.getData();
				selectedImagePath = ImageFilePath.getPath(getApplicationContext(), selectedImageUri);


				String title = getSupportActionBar().getTitle().toString();
				client_connect.send(Js.sharephoto(title, type));


			}
		}
	}


	/**
	 * Every title change passes through here. mTitle, which the drawer toggles restore on close,
	 * therefore holds the current chat name, and onPrepareOptionsMenu can read that name from the
	 * action bar.
	 */
	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
	}


	/**
	 * A tap opens a room only if it is the welcome entry or is already in connectedrooms.
	 * Otherwise it asks for the room's password, and the room opens on a later tap once the
	 * server's "connected" reply has arrived.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String roomname = parent.getItemAtPosition(position).toString();

			if (connectedrooms.contains(roomname) || roomname.equals(WelcomeFragment.greetings)) {

				selectItem(position);
			} else {
				connect(roomname);
			}
		}
	}

	/**
	 * Users need no connect step and open on a tap.
	 */
	private class DrawerItemClickListener1 implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			selectItem1(position);
		}
	}


	/**
	 * position is an index into roomlist: 0 shows WelcomeFragment and any other value shows a
	 * RoomFragment for that index. Each call replaces the content fragment, checks the row, sets
	 * the title and closes the drawer.
	 */
	private void selectItem(int position) {


		if (position == 0) {
			Fragment fragment = new WelcomeFragment();
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			leftDrawerList.setItemChecked(position, true);
			setTitle(roomlist.get(position));
			leftDrawerLayout.closeDrawer(leftDrawerList);
		} else {
			Fragment fragment = new RoomFragment();
			Bundle args = new Bundle();
			args.putInt(RoomFragment.position, position);
			fragment.setArguments(args);
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
			leftDrawerList.setItemChecked(position, true);
			setTitle(roomlist.get(position));
			leftDrawerLayout.closeDrawer(leftDrawerList);
		}


	}

	/**
	 * Same steps as selectItem, for positions in userlist.
	 */
	private void selectItem1(int position) {

		Fragment fragment = new ClientFragment();
		Bundle args = new Bundle();
		args.putInt(ClientFragment.position, position);
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
		rightDrawerList.setItemChecked(position, true);
		setTitle(userlist.get(position));
		rightDrawerLayout.closeDrawer(rightDrawerList);
	}


	/**
	 * All three helpers use the private "saves" preferences. loadData falls back to an empty
	 * string and loadData1 falls back to 0 when the key is absent.
	 */
	public String loadData(String key) {
		sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
		return sharedPreferences.getString(key, "");
	}

	public int loadData1(String key) {
		sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
		return sharedPreferences.getInt(key, 0);
	}

	/**
	 * commit writes the value before returning.
	 */
	void saveData(String key, int n) {
		sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key, n);
		editor.commit();
	}


	/**
	 * Sends the room name and the typed password. The outcome arrives later through parser, where
	 * a "connected" action adds the room to connectedrooms.
	 */
	private void connect(final String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linLayout = new LinearLayout(this);
		final EditText password = new EditText(this);


		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.addView(password);


		builder.setView(linLayout); // добавляем наш EditView в диалоговое окно
		builder.setTitle(getResources().getString(R.string.connecttitle) + name);
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.connect), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String pass = password.getText().toString();
				client_connect.send(Js.connect(name, pass));
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Asks for a room name and password and sends an addroom command. The drawer changes only when
	 * a "roomlist" action arrives, and a failure comes back as "errorcreating".
	 */
	public void addroom() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linLayout = new LinearLayout(this);
		final EditText roomname = new EditText(this);
		final EditText password = new EditText(this);


		roomname.setHint(getResources().getString(R.string.editroom));
		password.setHint(getResources().getString(R.string.editpassword));


		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.addView(roomname);
		linLayout.addView(password);


		builder.setView(linLayout); // добавляем наш EditView в диалоговое окно
		builder.setTitle(getResources().getString(R.string.addtitle));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				client_connect.send(Js.addroom(roomname.getText().toString(), password.getText().toString()));
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Sends a removeroom command for the typed name. The drawer changes only through a later
	 * "roomlist" action, and a failure comes back as "errorremoving".
	 */
	public void removeroom() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout linLayout = new LinearLayout(this);
		final EditText roomname = new EditText(this);

		roomname.setHint(getResources().getString(R.string.editroom));


		linLayout.setOrientation(LinearLayout.VERTICAL);
		linLayout.addView(roomname);

		builder.setView(linLayout); // добавляем наш EditView в диалоговое окно
		builder.setTitle(getResources().getString(R.string.removeroomtitle));
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(getResources().getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				client_connect.send(Js.removeroom(roomname.getText().toString()));
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Downloads one photo from the server on the given port and files it as a room or private
	 * message. type chooses the database and which open chat may show the photo: roomname for
	 * "room", the sender's username for "user".
	 */
	class GetPhoto implements Runnable {
		int port;
		String username;
		String type;
		String roomname;


		GetPhoto(int port, String username, String type, String roomname) {
			this.port = port;
			this.username = username;
			this.roomname = roomname;
			this.type = type;
		}

		@Override
		public void run() {

			Socket socket = null;

			try {
				// A failed connect drops the photo without recording anything.
				socket = new Socket(ip, port);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			InputStream is = null;

			try {
				is = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}


			// Both names use the same counter value n. It is taken and increased at once, so
			// photos that arrive together get numbers of their own.
			int n;
			synchronized (Chat_Activity.this) {
				n = loadData1(SAVED_NUMBER);
				saveData(SAVED_NUMBER, n + 1);
			}
			// For n = 3 the full-size file is 3u.jpeg and the scaled copy is 3su.jpeg, both in the
			// localchat folder.
			String path = "storage/emulated/0/localchat/" + n + "u" + ".jpeg";
			String path1 = "storage/emulated/0/localchat/" + n + "su" + ".jpeg";


			try {
				FileOutputStream fos = new FileOutputStream(path);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				// IOUtils.copy reads until end of stream, so the file is complete only once the
				// sending side closes.
				IOUtils.copy(is, bos);
				bos.close();

				socket.close();


				String date = DbU.getDate();


				// scale the received photo to the screen width
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				// Example: on a screen 1080 pixels wide, a 2160×1440 photo gives scale 0.5 and a
				// 1080×720 copy. A photo narrower than the screen is scaled up.
				float scale = (float) width / bitmap.getWidth();
				int newHeight = Math.round(bitmap.getHeight() * scale);
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, newHeight, true);


				FileOutputStream fileout = new FileOutputStream(path1);
				// The database and the chat list refer to this scaled copy, not to the full-size
				// file.
				scaled.compress(Bitmap.CompressFormat.JPEG, 100, fileout);
				fileout.close();


				// Rows are written from this background thread, while the adapters are touched
				// only on the main thread.
				if (type.equals("room")) {
					dbR.addMessage(roomname, username, "", date, path1);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The photo is added to the list only when its room matches the room
							// RoomFragment last showed; otherwise it appears the next time that
							// room's history loads.
							if (roomname.equals(RoomFragment.roomname)) {

								Message message1 = new Message();

								message1.username = username;
								message1.message = "";
								message1.date = date;
								message1.path = path1;
								RoomFragment.roomadapter.add(message1);


							}
						}
					});

				} else if (type.equals("user")) {
					// Stored under the sender's name with an empty flag, like other received
					// private messages.
					dbU.addMessage(username, "", date, "", path1);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (username.equals(ClientFragment.username)) {

								Message message1 = new Message();

								message1.username = username;
								message1.message = "";
								message1.date = date;
								message1.path = path1;
								ClientFragment.clientadapter.add(message1);

							}
						}
					});

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


		}

	}

	/**
	 * Uploads the file at path to the server on the port taken from a "getting" action.
	 */
	class Share implements Runnable {

		String path;
		int port;

		Share(String path, int port) {
			this.path = path;
			this.port = port;
		}

		@Override
		public void run() {

			Socket socket = null;

			try {
				// Waits 1500 ms, then connects; a failed connect ends the upload.
				Thread.sleep(1500);
				socket = new Socket(ip, port);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			File file = new File(path);
			BufferedInputStream bis = null;

			try {
				bis = new BufferedInputStream(new FileInputStream(file));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// The whole file is read into one array sized by its length and written in one go.
			// Closing the socket afterwards marks the end of the data.
			byte[] bytes = new byte[(int) file.length()];
			try {
				bis.read(bytes, 0, bytes.length);
				bis.close();
				OutputStream os = socket.getOutputStream();
				os.write(bytes, 0, bytes.length);
				os.flush();
				socket.close();


			} catch (IOException e) {
				IOUtils.closeQuietly(socket);
			}

		}
	}


	/**
	 * Owns the control connection: one socket on port 4444 with a UTF-8 line reader and writer,
	 * the Get reader thread and the single-thread sender.
	 */
	private class Client_connect implements Runnable {

		BufferedReader reader;
		BufferedWriter writer;
		Socket socket;
		Get getter;
		Thread thread;
		// Writes run here one at a time, in order, off the main thread, where Android forbids
		// network I/O.
		ExecutorService sender = Executors.newSingleThreadExecutor();

		@Override
		public void run() {

			try {
				socket = new Socket(ip, 4444);
				reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				// The login, room-list and user-list requests are queued in that order once the
				// streams are open, and only then does the reader thread start.
				send(Js.firstconnection(usernamem));
				send(Js.getroomlist());
				send(Js.getuserlist());
				getter = new Get();
				thread = new Thread(getter);
				thread.start();


			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}





		/**
		 * Each command is one line, so the terminating newline is what separates messages. The
		 * write is queued on sender. A write failure closes the whole connection.
		 */
		public void send(final String line) {

			sender.execute(new Runnable() {
				@Override
				public void run() {
					try {
						writer.write(line);
						writer.write("\n");
						writer.flush();
					} catch (IOException e) {
						close();
					}
				}
			});
		}

		public synchronized void close() {
			// The closed check makes a second call, from the reader, the sender or onDestroy, do
			// nothing, and synchronized keeps two calls from running at once.
			if (!socket.isClosed()) {

				try {

					// The socket goes first: it ends Get's blocked readLine, which holds the lock
					// that reader.close() waits for.
					socket.close();
					reader.close();
					writer.close();


				} catch (IOException ignored) {
					ignored.printStackTrace();

				}
			}
		}

		/**
		 * Dispatches on the "action" field, giving each known action its own branch and ignoring
		 * any other. A missing field makes getString or getInt throw JSONException, which Get logs
		 * before reading the next line. It runs on the reader thread, so view and adapter changes
		 * are posted with runOnUiThread.
		 */
		public void parser(String line) throws JSONException {
			final JSONObject js = new JSONObject(line);
			String action = js.getString("action");


			if (action.equals("greetings")) {


				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.welcome)
								, Toast.LENGTH_LONG).show();
					}
				});

			}

			if (action.equals("newuser")) {
				final String username = js.getString("newuser");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(),
								getResources().getString(R.string.news_connection) + username + getResources().getString(R.string.news_connection1)
								, Toast.LENGTH_LONG).show();
					}
				});

			}



			if (action.equals("errorcreating")) {

				final String name = js.getString("roomname");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_addroom) + name, Toast.LENGTH_LONG).show();
					}
				});

			}

			if (action.equals("errorremoving")) {

				final String name = js.getString("roomname");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_removeroom) + name, Toast.LENGTH_LONG).show();
					}
				});

			}

			if (action.equals("roomlist")) {

				Gson gson = new GsonBuilder().create();

				final ArrayList<String> names = gson.fromJson(js.getString("roomlist"), ArrayList.class);

				// roomlist backs the room drawer's adapter, so it is changed on the main thread
				// only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Merges in two passes. It first appends names not yet present, then drops
						// any entry missing from the server list except the welcome entry. For
						// [Welcome, A, B] and names [B, C] this gives [Welcome, A, B, C] and then
						// [Welcome, B, C], so drawer positions can shift.
						for (int i = 0; i < names.size(); i++) {

							final String name = names.get(i);


							if (!roomlist.contains(name)) {
								roomlist.add(name);
							}

						}

						for (Iterator<String> it = roomlist.iterator(); it.hasNext(); ) {
							String name = it.next();
							if (!names.contains(name) && !name.equals(WelcomeFragment.greetings))

								it.remove();
						}


						leftadapter.notifyDataSetChanged();
					}
				});
			}

			// Runs on the reader thread; from now on the room opens straight from the drawer.
			if (action.equals("connected")) {
				connectedrooms.add(js.getString("roomname"));
			}

			if (action.equals("userlist")) {

				Gson gson = new GsonBuilder().create();

				final ArrayList<String> names = gson.fromJson(js.getString("userlist"), ArrayList.class);

				// userlist backs the user drawer's adapter, so it is changed on the main thread
				// only.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Same two passes as for roomlist, except that the own name is never added
						// and there is no fixed entry to keep. For userlist [Y] and names [me, X],
						// X is added and Y removed, giving [X].
						for (int i = 0; i < names.size(); i++) {

							final String name = names.get(i);


							if (!userlist.contains(name) && !name.equals(usernamem)) {
								userlist.add(name);
							}

						}
						for (Iterator<String> it = userlist.iterator(); it.hasNext(); ) {
							String name = it.next();
							if (!names.contains(name))
								it.remove();
						}

						rightadapter.notifyDataSetChanged();
					}
				});
			}

			if (action.equals("read")) {


				// from tells a private message from a room message. The stored date is taken on
				// arrival with DbR.getDate, not from the server.
				String type = js.getString("from");

				if (type.equals("user")) {
					final String username = js.getString("username");
					final String message = js.getString("message");
					final String date = DbR.getDate();
					// Stored under the sender's name with an empty flag, where sent messages carry
					// "T".
					dbU.addMessage(username, message, date, "", "");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Shown only if ClientFragment last opened this sender; the message is
							// in DbU either way.
							if (username.equals(ClientFragment.username)) {

								Message message1 = new Message();

								message1.username = username;
								message1.message = message;
								message1.date = date;
								ClientFragment.clientadapter.add(message1);

							}
						}
					});
				} else if (type.equals("room")) {

					final String roomname = js.getString("roomname");
					final String message = js.getString("message");
					final String username = js.getString("username");
					final String date = DbR.getDate();
					// Stored in DbR before it is shown, so it is in the history even when the room
					// is not on screen.
					dbR.addMessage(roomname, username, message, date, "");


					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							if (roomname.equals(RoomFragment.roomname)) {

								Message message1 = new Message();

								message1.username = username;
								message1.message = message;
								message1.date = date;
								RoomFragment.roomadapter.add(message1);


							}
						}
					});

				}
			}
			// The server's answer to sharephoto: Share uploads the image in selectedImagePath to
			// the given port on a new thread.
			if (action.equals("getting")) {
				int port = js.getInt("port");
				new Thread(new Share(selectedImagePath, port)).start();

			}

			if (action.equals("log")) {
				String log = js.getString("log");
				logs.add(log);
			}


			// Each incoming photo gets its own GetPhoto thread and socket.
			if (action.equals("getphoto")) {
				int port = js.getInt("port");
				String username = js.getString("name");
				String type = js.getString("type");
				String roomname = js.getString("roomname");

				new Thread(new GetPhoto(port, username, type, roomname)).start();

			}
		}

		/**
		 * This reads lines until the socket is closed, which it does itself at end of stream. Each
		 * line is parsed as one JSON object, and a line that fails to parse is logged and skipped.
		 */
		class Get implements Runnable {

			@Override
			public void run() {

				while (!socket.isClosed()) {

					String message = null;

					try {
						message = reader.readLine();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (message != null) {
						try {
							parser(message);
						} catch (JSONException e) {
							e.printStackTrace();

						}
					} else {
						// The server has closed the connection, or reading failed.
						close();
					}
				}
			}
		}
	}


}
