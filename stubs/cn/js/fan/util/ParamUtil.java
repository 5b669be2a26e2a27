// Stand-in for the OA framework's cn.js.fan.util.ParamUtil (not served by any
// registry): a request parameter, or null when it is missing or empty.
package cn.js.fan.util;

import javax.servlet.http.HttpServletRequest;

public class ParamUtil {
	public static String get(HttpServletRequest req, String name) {
		return get(req, name, true);
	}

	public static String get(HttpServletRequest req, String name, boolean isTrim) {
		String value = req.getParameter(name);
		if (value != null && isTrim)
			value = value.trim();
		if (value == null || value.equals(""))
			return null;
		return value;
	}
}
