package com.priberex.chat;

import java.util.ArrayList;

public class Room {

	String name;
	String password;
	
	/**
	 * Usernames admitted by isconnect, in join order. A repeated successful call adds the same
	 * name again.
	 */
	ArrayList<String> users= new ArrayList<String>();
	
	Room(String name,String password){
		this.name=name;
		this.password=password;
		
	}
	// Adds the user to the room when name and password match
	boolean isconnect(String name,String password,String username){
		boolean r=false;
			if(name.equals(this.name)&&password.equals(this.password)) { 
				
                users.add(username);
				r=true;
			}
	

		return r;
		
	}
	
}
