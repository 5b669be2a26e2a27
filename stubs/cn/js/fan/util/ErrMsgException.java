// Stand-in for the OA framework's cn.js.fan.util.ErrMsgException (not served
// by any registry): an error whose message is shown to the user.
package cn.js.fan.util;

public class ErrMsgException extends Exception {
	public ErrMsgException(String msg) {
		super(msg);
	}
}
