// Stand-in for the OA framework's cn.js.fan.web.Global (not served by any
// registry): only the settings that the chat calls, each overridable by a
// system property of the same name prefixed with "chat.".
package cn.js.fan.web;

public class Global {
	public static String server = System.getProperty("chat.server", "localhost");
	public static String port = System.getProperty("chat.port", "8080");
	public static String virtualPath = System.getProperty("chat.virtualPath", "oa");
	public static String defaultDB = System.getProperty("chat.defaultDB",
			"jdbc:h2:mem:oa;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:chat.sql'");
}
