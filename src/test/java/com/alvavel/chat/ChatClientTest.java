/*
 * Calls ChatClient's methods the way the chat page would and checks the exact script text each
 * returns, against the shared embedded server. Each test uses nicks of its own in the rooms lobby
 * and tech, so tests do not depend on one another's users. Messages, notices and requested info
 * reach a client only through poll, so tests poll once to clear queued notices before asserting on
 * what arrives next.
 */
package com.alvavel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.js.fan.util.ErrMsgException;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

/** ChatClient as the chat page calls it, against the embedded webapp. */
public class ChatClientTest {
    @BeforeClass
    public static void start() throws Exception {
        ChatServer.start();
    }

    /** A request whose signed-in user answers as the container's would (null: not signed in). */
    static HttpServletRequest signedIn(String user) {
        // getRemoteUser answers user, and every other request method answers null.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class},
                (proxy, method, args) -> method.getName().equals("getRemoteUser") ? user : null);
    }

    static ChatClient login(String nick, String room) throws Exception {
        ChatClient client = new ChatClient();
        // The nick need not match the signed-in user: bob below logs in under alice's request.
        assertTrue(client.login(signedIn("alice"), nick, room));
        return client;
    }

    static void assertLoginFails(HttpServletRequest req, String nick, String room, String message) {
        try {
            new ChatClient().login(req, nick, room);
            fail("login of " + nick + " passed");
        } catch (ErrMsgException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }

    @Test
    public void loginChecksSignInNickAndRoom() throws Exception {
        login("c_login", "lobby");
        // Signed-out is refused; c_login, logged in just above, makes the taken-nick case; nowhere
        // names no room.
        assertLoginFails(signedIn(null), "c_anon", "lobby", "您尚未登录");
        assertLoginFails(signedIn("alice"), "c_login", "lobby", "-出错:用户已存在");
        assertLoginFails(signedIn("alice"), "c_login", "nowhere", "-出错:茶室nowhere已被删除!");
    }

    @Test
    public void chineseMessageReachesOtherClientIntact() throws Exception {
        ChatClient sender = login("c_send", "lobby");
        ChatClient reader = login("c_read", "lobby");
        reader.poll("c_read", "lobby");
        // A send answers a window.status script; an empty message answers nothing and queues
        // nothing, as the single line of the next poll shows.
        assertEquals("\r\nwindow.status='信息送出'", sender.send("c_send", "lobby", "你好，世界 'x'"));
        assertEquals("", sender.send("c_send", "lobby", ""));
        // The polled line is sender, #$#, text, with each single quote escaped for the JavaScript
        // string.
        assertEquals("\r\nshowtalk('c_send#$#你好，世界 \\'x\\'')", reader.poll("c_read", "lobby"));
        assertEquals("", reader.poll("c_read", "lobby"));
        assertTrue(reader.poll("c_gone", "lobby").contains("showmsg('-出错:用户c_gone不存在"));

        // Ten calls may leave at most two more connections open half a second later, or the test
        // fails.
        long open = ChatServer.connectionsOpen();
        for (int i = 0; i < 5; i++) {
            sender.send("c_send", "lobby", "again");
            reader.poll("c_read", "lobby");
        }
        Thread.sleep(500);
        assertTrue("connections closed", ChatServer.connectionsOpen() - open <= 2);
    }

    @Test
    public void pollListPutsOwnNickFirst() throws Exception {
        login("c_list1", "tech");
        ChatClient client = login("c_list2", "tech");
        String nicks = client.pollList("c_list2", "tech");
        assertTrue(nicks, nicks.matches("\r\naddnicks\\('c_list2,.*'\\)") && nicks.contains(",c_list1"));
    }

    @Test
    public void roomlistGivesRoomsWithCounts() throws Exception {
        assertTrue(new ChatClient().roomlist("c_any", "lobby").matches(".*lobby#\\$#\\d+.*"));
    }

    @Test
    public void renameAnswersNewNick() throws Exception {
        ChatClient client = login("c_old", "lobby");
        login("c_taken", "lobby");
        // A rename answers just the new nick; onto a taken nick it answers a showmsg error script.
        assertEquals("c_new", client.ReName("c_old", "lobby", "c_new"));
        assertTrue(client.ReName("c_new", "lobby", "c_taken").startsWith("\r\nshowmsg('错误换名-出错:用户已存在"));
    }

    @Test
    public void jumptoroomMovesUser() throws Exception {
        ChatClient client = login("c_jump", "lobby");
        // Success answers two line breaks before the status script, and the nick then lists in
        // tech.
        assertEquals("\r\n\r\nwindow.status='成功跳转'", client.jumptoroom("c_jump", "lobby", "tech"));
        assertTrue(client.pollList("c_jump", "tech").contains("c_jump"));
        assertEquals("\r\nshowmsg('错误跳转:-出错:nowhere不存在!')", client.jumptoroom("c_jump", "tech", "nowhere"));
    }

    @Test
    public void roomAndUserInfoArriveByPoll() throws Exception {
        ChatClient client = login("c_info", "lobby");
        client.poll("c_info", "lobby");
        // Info requests answer only a status script or nothing; the info itself arrives as
        // showtalk lines on the next poll, in request order.
        assertEquals("\r\nwindow.status='取茶室lobby信息成功！'", client.getRoomInfo("c_info", "lobby"));
        assertEquals("", client.getUserInfo("c_info", "lobby", "alice"));
        assertEquals("\r\nshowtalk('yxbulletin#$#info#$#本室主题为:Talk about anything')"
                + "\r\nshowtalk('yxbulletin#$#info#$#用户alice信息:信箱alice@example.com OICQ 10001')",
                client.poll("c_info", "lobby"));
    }

    @Test
    public void managerAnnouncesAndKicks() throws Exception {
        ChatClient manager = login("bob", "tech"); // sq_chatroom names bob manager of tech
        ChatClient other = login("c_kicked", "tech");
        other.poll("c_kicked", "tech");
        // c_kicked is not tech's manager, so both manager actions answer a showmsg error and queue
        // nothing.
        assertEquals("\r\nshowmsg('-出错:您不是茶室主持,无权踢人')", other.kicksb("c_kicked", "tech", "bob"));
        assertEquals("\r\nshowmsg('-出错:您不是茶室主持,无权发布茶室公告')", other.sendAnnounce("c_kicked", "tech", "x"));
        assertEquals("", manager.sendAnnounce("bob", "tech", "news"));
        assertEquals("", manager.kicksb("bob", "tech", "c_kicked"));
        // The kicked user still receives the kick notice, after the announcement.
        assertEquals("\r\nshowtalk('yxbulletin#$#info#$#茶室公告:news')\r\nshowtalk('yxbulletin#$#kicksb#$#c_kicked')",
                other.poll("c_kicked", "tech"));
        manager.logout("bob", "tech");
    }

    @Test
    public void logoutLeavesRoom() throws Exception {
        ChatClient client = login("c_out", "lobby");
        // The status text joins user, the nick and the rest with no spaces.
        assertEquals("\r\nwindow.status='userc_outLogged out of Chat'", client.logout("c_out", "lobby"));
        assertFalse(client.pollList("c_other", "lobby").contains("c_out"));
        assertTrue(client.logout("c_out", "lobby").startsWith("\r\nwindow.status='error logging out"));
    }
}
