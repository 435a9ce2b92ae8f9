/*
 * Lets the user pick a chat server address, either typed in or found by a scan, and opens
 * Chat_Activity with it as a plain user. The search button starts Checker, which runs the system
 * ip tool on wlan0 and reads the broadcast address. GetIPList then starts one IsREACH thread for
 * each address sharing its first three numbers, counting the last number down to 1. Each address
 * that answers isReachable within 20 ms and accepts a connection on port 4444 within 30 ms is
 * added to the list on the main thread.
 */
package com.priberex.chat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server_Choose extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		
		edittext=findViewById(R.id.ip);
		connect=findViewById(R.id.connectip);
		list=findViewById(R.id.iplist);
		search=findViewById(R.id.searchiplist);
		adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.drawer_list_item1, this.ips);
		list.setAdapter(adapter);
		
		View.OnClickListener onclick = new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String ip=Server_Choose.this.edittext.getText().toString();
				if(ip!=null){
					Intent intent = new Intent (Server_Choose.this, Chat_Activity.class);
					intent.putExtra("IP", ip);
					intent.putExtra("type", "user");
					startActivity(intent);
				}
			}	
		};
		
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Thread checker = new Thread(new Checker());
				checker.start();
			}
		};
		search.setOnClickListener(onClickListener);
		connect.setOnClickListener(onclick);
		
		AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				String ip = parent.getItemAtPosition(position).toString();
				Intent intent = new Intent (Server_Choose.this, Chat_Activity.class);
				intent.putExtra("IP", ip);
				intent.putExtra("type", "user");
				startActivity(intent);
			}
		};
		list.setOnItemClickListener(onItemClickListener);
	}

	
	ArrayList<String> ips=new ArrayList<String>();
	Button connect;
	Button search;
	EditText edittext;
	ListView list;
	ArrayAdapter<String> adapter;
	
	
	/**
	 * Tries a TCP connection to the chat server port with a 30 ms timeout; any IOException counts
	 * as unreachable.
	 */
	static boolean isreacheble( String ip ){
		boolean reach=false;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress( ip, 4444), 30);
			if(socket.isConnected()){
				Log.d("gg" , "reachable : "+ip);
				socket.close();
				reach=true;
			}
		} catch (IOException e) {
		}
		return reach;
	}
	
	class IsREACH implements Runnable {
		String ip;
		IsREACH(String ip){
			this.ip=ip;
		}
		@Override
		public void run() {
			try {
				// With &&, the port test runs only after the host has answered within 20 ms.
				if( InetAddress.getByName( ip ).isReachable( 20 ) && isreacheble(ip)){
					Log.d("gg" , "reachable "+ip);
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							ips.add(IsREACH.this.ip);
							adapter.notifyDataSetChanged();
						}
					});
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Reads the broadcast address of wlan0 and scans the subnet below it
	class Checker implements Runnable{
		String IPADDRESS = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
		String ptn_ip = "brd [0-9\\\\.]+ scope global ";
		String path="system/bin/ip";
		String cmd=" -f inet addr show ";
		String intf="wlan0";
		@Override
		public void run() {
			try {
				File ipbin=new File(path);
				if(ipbin.exists()){
					// ips backs the list's adapter, so it is changed on the main thread only
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							Server_Choose.this.ips.clear();
							adapter.notifyDataSetChanged();
						}
					});
					Pattern ptrn = Pattern.compile(ptn_ip+intf);
					// Runs "system/bin/ip -f inet addr show wlan0"; any exception ends the scan
					// silently, leaving the list cleared.
					Process p = Runtime.getRuntime().exec(path+cmd+intf);
					BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
                    String line;
                    while ((line = r.readLine()) != null) {
                        Matcher matcher = ptrn.matcher(line);
                        if (matcher.find()) {
                        	Log.d("gg", matcher.group(0));
                        	String [] ip=matcher.group(0).split(" ");
                            Thread ipget=new Thread (new GetIPList(ip[1]));
                            ipget.start();
                        }
                    }
                    r.close();
                    p.destroy();
				}
			} catch (Exception e) {
				
			}
		}
		
	}
	
	

	class GetIPList implements Runnable {
		String lastip;
		GetIPList (String lastip){
			this.lastip=lastip;
		}
		@Override
		public void run() {
			Log.d("gg",lastip);
			String [] parts=lastip.split("\\.");
			for(int i=Integer.parseInt(parts[3]) ; i>0 ; i--){
				String ip=parts[0]+"."+parts[1]+"."+parts[2]+"."+i;
				Log.d("gg",ip);
				Thread isreach=new Thread(new IsREACH(ip));
				isreach.start();
			}
		}	
	}
}
