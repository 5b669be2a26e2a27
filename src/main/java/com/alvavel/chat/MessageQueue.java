/*
 * Holds one user's pending messages in arrival order. Callers append with add, read them with
 * listMessages and clear them with reset.
 */
package com.alvavel.chat;

import java.util.Enumeration;
import java.util.Vector;

public class MessageQueue{
  private Vector messageq = new Vector();

  protected void add(Message message) {
    messageq.addElement(message);
  }

  protected Enumeration listMessages() {
    return messageq.elements();
  }

  protected void reset() {
    messageq.removeAllElements();
  }
}
