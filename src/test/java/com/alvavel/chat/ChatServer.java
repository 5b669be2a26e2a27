/*
 * Starts the webapp once per test JVM in an embedded Jetty on a port the system picks, with Basic
 * sign-in checked against a hash login realm. The chosen port goes into Global.port, which get
 * uses to build its URL. get issues one GET; connectionsOpen reads a statistics bean added to the
 * first connector.
 */
package com.alvavel.chat;

import cn.js.fan.web.Global;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.eclipse.jetty.io.ConnectionStatistics;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** The webapp (src/main/webapp, its web.xml) in an embedded Jetty on a free port, shared by the tests. */
class ChatServer {
    private static Server server;
    private static ConnectionStatistics connections = new ConnectionStatistics();

    static synchronized void start() throws Exception {
        // Both test classes call start; later calls keep the running server.
        if (server != null)
            return;
        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/oa");
        webapp.getSecurityHandler().setLoginService(new HashLoginService("chat", "stubs/realm.properties"));
        server.setHandler(webapp);
        server.getConnectors()[0].addBean(connections);
        server.start();
        // The real port is known only after start.
        Global.port = String.valueOf(((ServerConnector) server.getConnectors()[0]).getLocalPort());
    }

    /** Connections to the server that are open now. */
    static long connectionsOpen() {
        return connections.getConnections();
    }

    /** GET /oa/chat/{servlet}?{query}, signed in as userPass ("name:password") unless null; the body read as GBK. */
    static String get(String servlet, String query, String userPass) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + Global.port
                + "/oa/chat/" + servlet + (query == null ? "" : "?" + query)).openConnection();
        con.setInstanceFollowRedirects(false);
        if (userPass != null)
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes("UTF-8")));
        // Redirects are not followed, so a 302 comes back as "302 " followed by its target URL.
        if (con.getResponseCode() == 302)
            return "302 " + con.getHeaderField("Location");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            in.transferTo(body);
        }
        // A status of 400 or more makes getInputStream throw, failing the test.
        return body.toString("GBK");
    }
}
