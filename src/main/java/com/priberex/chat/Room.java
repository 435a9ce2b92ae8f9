package com.priberex.chat;

import java.util.concurrent.CopyOnWriteArrayList;

public class Room {

	String name;
	String password;
	
	/**
	 * Usernames admitted by isconnect, in join order. A repeated successful call keeps the name
	 * once. The server's connection threads read and change it at the same time.
	 */
	CopyOnWriteArrayList<String> users= new CopyOnWriteArrayList<String>();
	
	Room(String name,String password){
		this.name=name;
		this.password=password;
		
	}
	// Adds the user to the room when name and password match
	boolean isconnect(String name,String password,String username){
		boolean r=false;
			if(name.equals(this.name)&&password.equals(this.password)) { 
				
                users.addIfAbsent(username);
				r=true;
			}
	

		return r;
		
	}
	
}
