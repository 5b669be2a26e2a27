/*
 * Holds one room's UserList, created empty along with the room.
 */
package com.alvavel.chat;

public class ChatRoom  {
	private UserList users = null;

	public ChatRoom () {
		users = new UserList();
	}

	public UserList getUsers() {
		return users;
	}
}
