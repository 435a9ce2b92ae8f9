/*
 * Holds one chat entry's fields, read directly by ChatAdapter.
 */
package com.priberex.chat;

public class Message {
	
	public String username;
	public String message;
	public String date;
    public String path;
	public String me;

}
