// Stand-in for the OA framework's cn.js.fan.util.StrUtil (not served by any
// registry): the string helpers that the chat calls.
package cn.js.fan.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StrUtil {
	public static String UrlEncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static String getNullStr(String str) {
		return str == null ? "" : str;
	}

	public static String getNullString(String str) {
		return getNullStr(str);
	}

	// a quoted SQL string literal
	public static String sqlstr(String str) {
		return "'" + getNullStr(str).replaceAll("'", "''") + "'";
	}
}
