/*
 * Keeps a room's users: each nick owns a message queue that receives every broadcast, plus the
 * time it last polled. add starts both entries, resetUser clears the queue after a poll and
 * refreshes the time, and inactive reports nicks idle past a limit for a caller to drop; drop
 * removes both entries.
 */
package com.alvavel.chat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UserList {
  // nick -> MessageQueue
  public Hashtable list = new Hashtable();
  // nick -> time of its last poll
  private Hashtable lastActive = new Hashtable();

  public synchronized boolean add(String nick) {
    // A taken nick is refused with false rather than replacing its queue and the messages waiting
    // in it.
    if (list.containsKey(nick))
      return false;
    list.put(nick, new MessageQueue());
    lastActive.put(nick, Long.valueOf(System.currentTimeMillis()));
    return true;
  }

  public synchronized boolean drop(String nick) {
    lastActive.remove(nick);
    return list.remove(nick) != null;
  }

  public boolean exist(String nick) {
    return list.containsKey(nick);
  }

  public int userNum() {
    return list.size();
  }

  public Enumeration list() {
    return list.keys();
  }

  public synchronized void addMessage(Message message) {
    Enumeration queues = list.elements();
    while (queues.hasMoreElements())
      ((MessageQueue)queues.nextElement()).add(message);
  }

  public Enumeration getMessage(String nick) {
    return ((MessageQueue)list.get(nick)).listMessages();
  }

  public synchronized void resetUser(String nick) {
    MessageQueue mq = (MessageQueue)list.get(nick);
    if (mq == null)
      return;
    mq.reset();
    lastActive.put(nick, Long.valueOf(System.currentTimeMillis()));
  }

  // nicks that have not polled for ms milliseconds
  public synchronized Enumeration inactive(int ms) {
    Vector inactive = new Vector();
    long now = System.currentTimeMillis();
    Enumeration nicks = lastActive.keys();
    while (nicks.hasMoreElements()) {
      String nick = (String)nicks.nextElement();
      // Strictly greater: with ms 50, a nick last seen exactly 50 ms ago still counts as active.
      if (now - ((Long)lastActive.get(nick)).longValue() > ms)
        inactive.addElement(nick);
    }
    return inactive.elements();
  }
}
