/*
 * Three public integer limits with defaults: users, rooms and hosts.
 */
package com.priberex.chat;

public class Settings {
	public int max_users = 10;
	public int max_rooms = 3;
	public int max_hosts = 4;
}
