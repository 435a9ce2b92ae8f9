/*
 * Runs a chat server on port 4444 in background threads once the start menu item is chosen. An
 * accept loop wraps each client socket in a Connection, which reads newline-separated JSON lines
 * on its own thread. Each line's "action" updates the shared tables of rooms and named users and
 * relays lines to other clients. A photo share borrows a port from a small pool, and a Getphoto
 * thread takes one upload on that port, stores it under a number kept in SharedPreferences, serves
 * it to each recipient on the same port and then returns the port. The chat button and the back
 * dialog only act once the server exists.
 */
package com.priberex.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Server_Activity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server);
		// The pool holds seven ports, 4445 to 4451, so at most seven photo shares can run at once.
		freeports.add(4445);
		freeports.add(4446);
		freeports.add(4447);
		freeports.add(4448);
		freeports.add(4449);
		freeports.add(4450);
		freeports.add(4451);
		
		this.textView = findViewById(R.id.textView2);
		this.gotochat = findViewById(R.id.gotochat);
		
		
		View.OnClickListener onclick = new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// server is set only by the start menu item, so until then the button does
				// nothing; once started, the chat screen reaches this device as "localhost".
				if(server!=null){
					Intent intent = new Intent (Server_Activity.this, Chat_Activity.class);
					intent.putExtra("IP", "localhost");
					intent.putExtra("type", "server");
					startActivity(intent);
				}
			}
			
		};
		gotochat.setOnClickListener(onclick);
		
	}

	
	/**
	 * Ports free for photo shares; parser takes them and Getphoto.free returns them, both under a
	 * lock on this list.
	 */
	ArrayList<Integer> freeports=new ArrayList<Integer>();
	
	
	TextView textView;
	Button gotochat;
	Server server;
	Thread starter;
	SharedPreferences sharedPreferences = null;
	
	
	/**
	 * Owns the listening socket and the tables that every Connection shares; run only binds port
	 * 4444 and starts the accept thread, so it returns at once.
	 */
	public class Server implements Runnable {
		ServerSocket server;
		Thread getter;
		
		// Each connection's thread reads and changes these while others go through them.
		CopyOnWriteArrayList<Socket> sockets=new CopyOnWriteArrayList<Socket>();
		CopyOnWriteArrayList<Connection> connections=new CopyOnWriteArrayList<Connection>();
		/**
		 * rooms is keyed by room name, and users maps the name sent in "firstconnection" to its
		 * Connection, so a client that has not sent one is in connections but not in users.
		 */
		ConcurrentHashMap<String, Room> rooms=new ConcurrentHashMap<String, Room>();
		ConcurrentHashMap<String, Connection> users=new ConcurrentHashMap<String, Connection>();
		
		@Override
		public void run() {
			try {
				// If binding fails, the error is only printed and no accept thread starts.
				server=new ServerSocket(4444);
				getter=new Thread( new Get());
				getter.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		public void stop(){
			// Each close removes its connection from connections, so a copy is iterated; closing
			// the listening socket afterwards makes the pending accept throw, which ends the Get
			// loop.
			for(Connection conn : new ArrayList<Connection>(this.connections)){
				conn.close();
			}
			try {
				if( server!=null ) server.close();
			} catch (IOException e) {
			}
		}
		
		class Get implements Runnable{
			@Override
			public void run() {
				Socket socket;
				Connection connection;
				Thread thread;
				// Accepts until 100 sockets are held or the listening socket is closed; after
				// stop, accept throws, the error is printed, and the closed check ends the loop.
				while( sockets.size()<100 && !server.isClosed() ){
					try {
						
						socket=server.accept();
						sockets.add(socket);
						// The constructor already writes the greeting line, before the reading
						// thread starts.
						connection=new Connection(socket);
						thread=new Thread( connection );
						thread.start();
						connections.add(connection);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}
		}
		
		/**
		 * One per client; its own thread reads, while send is synchronized because other
		 * connections' threads and Getphoto also write to it.
		 */
		private class Connection implements Runnable {
			BufferedWriter bw;
			BufferedReader br;
			String username;
			Socket s;
			
			Connection(Socket socket) throws IOException{
				s=socket;
				this.br=new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				this.bw=new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
				JSONObject js= new JSONObject();
				try {
					js.put("action", "greetings");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				send( js.toString() );
			}
			
			public void run(){
				String line=null;
				
				// The loop ends only when the socket is closed; end of stream or a read error
				// leaves line null, which closes the connection, and continue goes back to that
				// check.
				while(!s.isClosed()){
					line = null;
					try {
						line=br.readLine();
						if(line!=null){
							Log.d( "gg", line);
						}
					} catch (IOException e) { }
					if(line==null){
						System.out.println("disconnected "+ this.username);
						this.close();
						continue;
					} else {
						try {
							// A line that is not a JSON object with the needed keys throws
							// JSONException, which is printed while reading goes on.
							parser(line);
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			
			public synchronized void send( String line ){
				try {
					this.bw.write(line);
					this.bw.write( "\n" );
					this.bw.flush();
				} catch (IOException e) {
					this.close();
				}
			}
			
			
			/**
			 * Drops this client from every table and room member list, then notifies the named
			 * users left; it is already out of users, so it is not sent its own notice.
			 */
			public synchronized void close(){
				connections.remove(this);
				sockets.remove(this.s);
				// The key is the username, so the entry mapped to this connection is removed
				// through the values view.
				users.values().remove(this);
				for(Room room : rooms.values()){
					if(room.users.contains(this.username) ){
						room.users.remove(this.username);
					}
				}
				for(Connection connection : users.values()){
					connection.send( Js.sendlog(Logs.disconnected(username, getResources())) );
				}
				if(!this.s.isClosed()){
					try {
						this.bw.close();
						this.br.close();
						this.s.close();
					} catch (IOException e) {
					}
				}
			}
			
			/**
			 * Each action has its own if, so an unknown action gets no reply.
			 */
			public void parser(String line) throws JSONException, IOException{
				
				JSONObject js = new JSONObject( line );
				String action= js.get("action").toString();
				
				// Only the sender hears of a duplicate name; a new room's name list goes to every
				// connection, named or not, but the log line goes to named users only.
				if (action.equals("addroom")){
					String roomname = js.getString("roomname");
					if( !rooms.containsKey(roomname) ){
						String password = js.getString("password");
						rooms.put( roomname , new Room( roomname , password ));
						for( Connection conn : connections){
							conn.send( Js.roomlist( rooms.keySet() ) );
						}
						for(Connection connection : users.values()){
							connection.send( Js.sendlog( Logs.created( username, getResources() ) )  );
						}
					} else {
						this.send( Js.errorcreating( roomname ) );
					}
				}
				
				if (action.equals("removeroom")){
					String roomname = js.getString("roomname");
					if( rooms.containsKey(roomname) ){
						rooms.remove( roomname );
						for( Connection conn : connections){
							conn.send( Js.roomlist( rooms.keySet() ) );
						}
						for(Connection connection : users.values()){
							connection.send( Js.sendlog(Logs.removed( username, getResources() )) );
						}
					} else {
						this.send( Js.errorremoving( roomname ) );
					}
				}
							
				if (action.equals("share")){
					String name = js.getString("name");
					String type = js.getString("type");
					final int port;
					// Taking the port under the list's lock keeps two shares from getting the same
					// one; when the pool is empty the request is dropped without reply.
					synchronized (freeports) {
						if (freeports.isEmpty()) {
							return;
						}
						port = freeports.remove(0);
					}
					new Thread(new Getphoto(port, name, type)).start();
					send( Js.getting( port ) );
				}
				
				// A name already in users is overwritten, so the earlier connection no longer gets
				// messages sent to that name; each named user, the newcomer included, then gets
				// the log line, the new name and the full list.
				if (action.equals("firstconnection")){
					String name = js.getString("name");
					users.put(name, this);
					this.username = name;
					for(Connection connection : users.values()){
						connection.send( Js.sendlog(Logs.connected( username, getResources())) );
					}
					for( Connection conn : users.values()){
						conn.send(Js.newuser( name ));
						conn.send(Js.userlist( users.keySet() ));
					}
				}
				
				if (action.equals("getuserlist")){
					this.send(Js.userlist( users.keySet() ));
				}
				
				if (action.equals("getroomlist")){
					this.send(Js.roomlist( rooms.keySet() ));
				}
				
				if (action.equals("connect")){
					String roomname = js.getString("roomname");
					String password = js.getString("password");
						// Each room's isconnect gets the requested name, password and this
						// username; the first room returning true gets one "connected" reply
						// naming it, and if none does, there is no reply.
						for(Room room : rooms.values()){
							if( room.isconnect( roomname , password , this.username ) ){
								JSONObject reply = new JSONObject();
								reply.put("action", "connected");
								reply.put("roomname", room.name);
								this.send( reply.toString() );
								break;
							}
						}
				}				
				if (action.equals("write")){
					// "to" picks a user or a room; an unknown name is dropped silently, and a room
					// message goes to every member present in users, the sender too if a member.
					String type = js.getString("to");
					if (type.equals("user")){
						String user = js.getString("user");
						String message = js.getString("message");
						Connection target = users.get(user);
						if (target != null){
							target.send( Js.getmessageu( this.username , message ) );
						}
					} else if (type.equals("room")){
						String roomname = js.getString("room");
						String message = js.getString("message");
						Room room=rooms.get(roomname);
						if (room != null){
							for (String nameinuser : room.users){
								Connection target = users.get( nameinuser );
								if (target != null){
									target.send( Js.getmessager( roomname , message , this.username ) );
								}
							}
						}
					}
					
				}
			}
			
			
			/**
			 * Serves one share on one server socket in two phases: the first accepted connection
			 * uploads the file, then one accept per recipient downloads it.
			 */
			class Getphoto implements Runnable{
				int port;
				String name;
				String type;
				
				Getphoto(int port, String name, String type){
					this.port=port;
					this.name = name;
					this.type = type;
				}
				
				
				@Override
				public void run() {
					ServerSocket serverget = null;
					try {
						// The timeout set next covers every later accept too, so a three-member
						// room where nobody connects keeps the port about 30 more seconds.
						serverget=new ServerSocket(port);
						// A phone that never connects holds the port for this long at most.
						serverget.setSoTimeout(10000);
					} catch (IOException e) {
						e.printStackTrace();
						free(serverget);
						return;
					}
					Socket from = null;
					try {
						from = serverget.accept();
						Log.d( "gg" , "got");
					} catch (IOException e) {
						e.printStackTrace();
						free(serverget);
						return;
					}
					//start getting
					
					InputStream is = null;
					try {
						is = from.getInputStream();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The number is taken and increased at once, so shares at the same time get files of
					// their own.
					int n;
					synchronized (Server_Activity.this) {
						// A missing key reads as 0, so the first file is 0s.jpeg; with n = 4 the
						// file is 4s.jpeg and 5 is stored.
						n = loadData(SAVED_NUMBER);
						saveData(SAVED_NUMBER, n+1);
					}
					File photoFile = new File("storage/emulated/0/localchat/"+n+"s.jpeg");
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream( photoFile );
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					
					try {
						// Copies until the sender closes its side, since end of stream marks the
						// end of the file.
						IOUtils.copy(is, bos);
						Log.d("gg", "success");
						is.close();
						bos.close();
						from.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					//got photo
					
					
					//send others
					
					Room room = type.equals("room") ? rooms.get( name ) : null;
					Connection target = type.equals("user") ? users.get( name ) : null;
					// Each member found in users is told the port, but the number of accepts
					// follows room.users.size(), not how many were told.
					if( room != null ){
						for( String username : room.users ){
							Connection member = users.get( username );
							if( member != null ){
								member.send(Js.getphoto( port, Connection.this.username, type, name ) );
							}
						}
						// Each accepted socket gets the whole stored file and is then closed,
						// which marks the end of the file for the reader.
						for(int i=0; i < room.users.size(); i++){
							try {
								Socket sock = serverget.accept();
								BufferedInputStream bis = new BufferedInputStream( new FileInputStream( photoFile ) );
								OutputStream os = sock.getOutputStream();
								IOUtils.copy(bis, os);
								bis.close();
								os.flush();
								os.close();
								sock.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else if ( target != null ) {
						// A direct share passes an empty string where a room share passes the room
						// name.
						target.send( Js.getphoto(port, Connection.this.username, type, "") );
						try {
							Socket sock = serverget.accept();
							BufferedInputStream bis = new BufferedInputStream( new FileInputStream( photoFile ) );
							OutputStream os = sock.getOutputStream();
							IOUtils.copy(bis, os);
							bis.close();
							os.flush();
							os.close();
							sock.close();
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
					 //photo sent
					
					
					//free port
					free(serverget);
				}
				
				// The share's socket is closed before its port goes back to the pool.
				void free(ServerSocket serverget){
					try {
						if(serverget!=null){
							serverget.close();
						}
					} catch (IOException e) {
					}
				// Also runs after a failed bind or accept, so those paths still return the port.
				synchronized (freeports) {
					freeports.add(port);
				}
				}
			}
		}
	}
	
	
	
	/**
	 * Reopens the "saves" preferences on each call; a missing key yields 0.
	 */
	int loadData(String key){
		sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE); 
        return sharedPreferences.getInt(key, 0);
	}
	
	
	void saveData(String key, int n){
		sharedPreferences = getSharedPreferences("saves", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, n);
        // commit writes at once, so the new count is stored before Getphoto leaves its lock.
        editor.commit(); 
	}
	
	
	
	
	final String SAVED_NUMBER = "lastserverphoto";
	
	
	
	@Override
	public void onBackPressed() {
	    openQuitDialog();
	}

	/**
	 * Without a server, back just closes the screen; otherwise a yes stops the server, closing
	 * every connection and the listening socket, before finishing.
	 */
	private void openQuitDialog() {
		if( server!=null ){
			AlertDialog.Builder quitDialog = new AlertDialog.Builder(this);
			quitDialog.setTitle(R.string.wish);
	
			quitDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			        server.stop();
			        finish();
			    }
			});
	
			quitDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        //nothing
			    }
			});
	
			quitDialog.show();
		} else {
			finish();
		}
	}
	
	
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_server, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();
		switch (id){
		case R.id.action_start:
			// Each selection creates a fresh Server, and the item is then hidden so the menu
			// offers no second start.
			server = new Server();
			starter = new Thread (server);
			starter.start();
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Server_Activity.this.textView.setText(R.string.started);
					item.setVisible(false);
				}
			});
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

}
