package com.alvavel.chat;

public class Message {
  private String user;
  private String message;

  public Message(String user, String message) {
    this.user = user;
    this.message = message;
  }

  // one protocol line: sender and text
  public String toString() {
    // A null user or message shows as the text null here.
    return user + ChatService.infg + message;
  }
}
