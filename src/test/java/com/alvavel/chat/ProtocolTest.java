/*
 * Sends the same HTTP requests to both chat servlets and checks the line-protocol answers: +OK or
 * an error line starting with -出错:, and list answers closed by a lone dot line. Requests are
 * signed in as alice unless a test passes other credentials. Each servlet keeps users of its own,
 * as the same nick logs in once under each; messages queue per user until that user polls, so
 * assertions on a poll depend on the calls before it in the same pass.
 */
package com.alvavel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The line protocol over HTTP, against both servlets. */
public class ProtocolTest {
    static final String[] SERVLETS = {"chatservice", "chatservlet"};

    @BeforeClass
    public static void start() throws Exception {
        ChatServer.start();
    }

    // chatservlet lets only a signed-in request log in, and then only its user act under the nick;
    // ChatService ignores the credentials
    static String get(String servlet, String query) throws Exception {
        return ChatServer.get(servlet, query, "alice:alice123");
    }

    static String login(String servlet, String room, String nick) throws Exception {
        return get(servlet, "mode=login&room=" + room + "&user=" + nick);
    }

    static String poll(String servlet, String room, String nick) throws Exception {
        return get(servlet, "mode=poll&room=" + room + "&user=" + nick);
    }

    @Test
    public void noQueryRedirectsToStartPage() throws Exception {
        // Without a query each servlet redirects to the chat start page; matches allows any port
        // in the Location.
        for (String s : SERVLETS)
            assertTrue(get(s, null), get(s, null).matches("302 http://localhost:\\d+/oa/chat/index.jsp"));
    }

    @Test
    public void roomsFromDatabaseAreListed() throws Exception {
        for (String s : SERVLETS) {
            String list = get(s, "mode=roomlist");
            // Each room line is name#$#user count, between a +OK line and a closing dot line.
            assertTrue(list, list.matches("\\+OK\r\n.*lobby#\\$#\\d+.*\r\n\\.\r\n"));
            assertTrue(list, list.contains("tech#$#"));
            assertTrue(get(s, "mode=roomlist1").contains("<A href=javascript:jumptoroom('lobby')>lobby</A>"));
        }
    }

    @Test
    public void onlyAdminAddsAndDeletesRooms() throws Exception {
        for (String s : SERVLETS) {
            // A room name per servlet keeps the two passes from meeting each other's room.
            String room = "garden" + s;
            assertTrue(ChatServer.get(s, "mode=addroom&newroom=" + room, "bob:bob123").startsWith("-出错:您不是管理员,无权添加茶室"));
            // A wrong password leaves the request not signed in, so it is refused like bob, who
            // lacks the admin role.
            assertTrue(ChatServer.get(s, "mode=addroom&newroom=" + room, "admin:wrong").startsWith("-出错:您不是管理员"));
            assertFalse(get(s, "mode=roomlist").contains(room));
            assertTrue(ChatServer.get(s, "mode=addroom&newroom=" + room, "admin:admin123").contains(room));
            login(s, room, "gardener");
            assertTrue(get(s, "mode=roomlist").contains(room + "#$#1"));
            // A room added here has no info for roominfo to return.
            assertEquals("-出错:未取得茶室信息\r\n", get(s, "mode=roominfo&room=" + room + "&user=gardener"));

            assertTrue(ChatServer.get(s, "mode=delroom&room=" + room, "bob:bob123").startsWith("-出错:您不是管理员,无权删除茶室"));
            ChatServer.get(s, "mode=delroom&room=" + room, "admin:admin123");
            assertFalse(get(s, "mode=roomlist").contains(room));
            // A member still logged in learns of the deletion on the next poll.
            assertEquals("-出错:茶室" + room + "已被删除!\r\n", poll(s, room, "gardener"));
        }
    }

    @Test
    public void loginSendPollListLogout() throws Exception {
        for (String s : SERVLETS) {
            assertEquals("+OK User logged in.\r\n", login(s, "lobby", "p1"));
            login(s, "lobby", "p2");
            assertTrue(login(s, "lobby", "p1").startsWith("-出错:用户已存在"));

            assertTrue(get(s, "mode=send&room=lobby&user=p2&message=%E4%BD%A0%E5%A5%BD").startsWith("+OK"));
            // p1's first poll begins with its own login notice and ends with p2's login and
            // message, in arrival order; polling clears the queue, so the next poll is empty.
            String polled = poll(s, "lobby", "p1");
            assertTrue(polled, polled.startsWith("+OK\r\nyxbulletin#$#login#$#p1\r\n"));
            assertTrue(polled, polled.endsWith("yxbulletin#$#login#$#p2\r\np2#$#你好\r\n.\r\n"));
            assertEquals("+OK\r\n.\r\n", poll(s, "lobby", "p1"));
            assertTrue(get(s, "mode=list&room=lobby").matches("(?s)\\+OK\r\n.*p1\r\n.*\\.\r\n"));

            assertTrue(get(s, "mode=logout&room=lobby&user=p2").startsWith("+OK"));
            // The logout notice reaches the users left in the room.
            assertEquals("+OK\r\nyxbulletin#$#logout#$#p2\r\n.\r\n", poll(s, "lobby", "p1"));
            assertFalse(get(s, "mode=list&room=lobby").contains("p2"));
            // After logout the nick is unknown both to poll and to a second logout.
            assertTrue(poll(s, "lobby", "p2").startsWith("-出错:用户"));
            assertTrue(get(s, "mode=logout&room=lobby&user=p2").startsWith("-出错:用户不存在"));
        }
    }

    @Test
    public void chatservletNeedsSignedInUserOfNick() throws Exception {
        assertTrue(ChatServer.get("chatservlet", "mode=login&room=lobby&user=anon", null).startsWith("-出错:您尚未登录"));
        assertTrue(ChatServer.get("chatservlet", "mode=login&room=lobby&user=anon", "bob:wrong").startsWith("-出错:您尚未登录"));

        login("chatservlet", "lobby", "own");
        // Each action on nick own is refused with one error line, both for another signed-in user
        // and for an unsigned request.
        for (String mode : new String[] {"send&message=x", "poll", "rename&newusername=own2", "logout"}) {
            assertEquals("-出错:您不是用户own\r\n", ChatServer.get("chatservlet", "mode=" + mode + "&room=lobby&user=own", "bob:bob123"));
            assertEquals("-出错:您不是用户own\r\n", ChatServer.get("chatservlet", "mode=" + mode + "&room=lobby&user=own", null));
        }
        String polled = poll("chatservlet", "lobby", "own");
        // The refused send queued nothing: own's poll holds its login notice but no own#$#x line.
        assertTrue(polled, polled.startsWith("+OK\r\nyxbulletin#$#login#$#own\r\n") && !polled.contains("own#$#x"));
    }

    @Test
    public void requestErrors() throws Exception {
        for (String s : SERVLETS) {
            // This request has a room but neither mode nor user, and gets the mode error, so mode
            // is checked first.
            assertEquals("-出错:未设发送模式\r\n", get(s, "room=lobby"));
            assertEquals("-出错:茶室nowhere已被删除!\r\n", login(s, "nowhere", "e1"));
            assertEquals("-出错:用户尚未设置\r\n", get(s, "mode=send&room=lobby&message=x"));
            login(s, "lobby", "e1");
            // A message that is given but empty gets its own error, not the missing-user one.
            assertEquals("-出错:消息为空\r\n", get(s, "mode=send&room=lobby&user=e1&message="));
            assertEquals("-出错:非法的问询模式.\r\n", get(s, "mode=shout&room=lobby&user=e1"));
        }
    }

    @Test
    public void renameMovesNick() throws Exception {
        for (String s : SERVLETS) {
            login(s, "lobby", "r1");
            login(s, "lobby", "r2");
            // Other users get a notice naming old and new nick, rename#$#r1#$#r1new; renaming onto
            // a taken nick fails.
            assertEquals("+OK User is renamed.\r\n", get(s, "mode=rename&room=lobby&user=r1&newusername=r1new"));
            String list = get(s, "mode=list&room=lobby");
            assertTrue(list.contains("r1new\r\n") && !list.contains("r1\r\n"));
            assertTrue(poll(s, "lobby", "r2").contains("yxbulletin#$#rename#$#r1#$#r1new\r\n"));
            assertTrue(get(s, "mode=rename&room=lobby&user=r2&newusername=r1new").startsWith("-出错:用户已存在"));
        }
    }

    @Test
    public void jumpToRoom() throws Exception {
        for (String s : SERVLETS) {
            login(s, "lobby", "j1");
            // A jump moves the nick from lobby's list to tech's and queues an info line for the
            // mover.
            assertEquals("+OK User jump succeed.\r\n", get(s, "mode=jumptoroom&room=lobby&user=j1&newroom=tech"));
            assertTrue(get(s, "mode=list&room=tech").contains("j1\r\n"));
            assertFalse(get(s, "mode=list&room=lobby").contains("j1\r\n"));
            assertTrue(poll(s, "tech", "j1").contains("yxbulletin#$#info#$#j1跳转至tech"));

            assertEquals("-出错:nowhere不存在!\r\n", get(s, "mode=jumptoroom&room=tech&user=j1&newroom=nowhere"));
            // j1 sits in tech after the jump, so it can log into lobby again, and jumping back to
            // tech then finds the same nick there.
            login(s, "lobby", "j1");
            assertTrue(get(s, "mode=jumptoroom&room=lobby&user=j1&newroom=tech").startsWith("-出错:已有同名用户"));
        }
    }

    @Test
    public void roomAndUserInfoAreQueuedToCaller() throws Exception {
        for (String s : SERVLETS) {
            login(s, "lobby", "i1");
            assertEquals("+OK Get room info succeed.\r\n", get(s, "mode=roominfo&room=lobby&user=i1"));
            get(s, "mode=getuserinfo&room=lobby&user=i1&nick=bob");
            // An unknown nick still answers +OK with the failure text and queues a not-exists
            // line.
            assertEquals("+OK Get user info failed.\r\n", get(s, "mode=getuserinfo&room=lobby&user=i1&nick=ghost"));
            assertTrue(get(s, "mode=getuserinfo&room=lobby&user=i1").startsWith("-出错:未输入用户名"));
            // endsWith skips i1's login notice; the info lines follow in request order: room
            // topic, bob, ghost.
            assertTrue(poll(s, "lobby", "i1").endsWith("yxbulletin#$#info#$#本室主题为:Talk about anything\r\n"
                    + "yxbulletin#$#info#$#用户bob信息:信箱bob@example.com OICQ 10002\r\n"
                    + "yxbulletin#$#info#$#用户ghost不存在\r\n.\r\n"));
        }
    }

    @Test
    public void onlyManagerAnnouncesAndKicks() throws Exception {
        for (String s : SERVLETS) {
            login(s, "lobby", "alice"); // sq_chatroom names alice manager of lobby
            login(s, "lobby", "m1");
            // adm signs in with the admin role, which counts as manager of every room.
            ChatServer.get(s, "mode=login&room=lobby&user=adm", "admin:admin123");
            assertTrue(get(s, "mode=sendAnnounce&room=lobby&user=m1&announce=hi").startsWith("-出错:您不是茶室主持,无权发布茶室公告"));
            assertTrue(get(s, "mode=kicksb&room=lobby&user=m1&sb=alice").startsWith("-出错:您不是茶室主持,无权踢人"));
            assertEquals("-出错:消息为空\r\n", get(s, "mode=sendAnnounce&room=lobby&user=alice&announce="));
            assertTrue(get(s, "mode=sendAnnounce&room=lobby&user=alice&announce=hi").startsWith("+OK"));
            assertTrue(ChatServer.get(s, "mode=sendAnnounce&room=lobby&user=adm&announce=ho", "admin:admin123").startsWith("+OK"));
            assertTrue(get(s, "mode=kicksb&room=lobby&user=alice&sb=m1").startsWith("+OK 踢人成功."));
            assertTrue(get(s, "mode=kicksb&room=lobby&user=alice&sb=ghost").startsWith("+OK 用户ghost不在茶室中."));
            // m1, the kicked user, still receives the kick notice, after both announcements.
            assertTrue(poll(s, "lobby", "m1").endsWith("yxbulletin#$#info#$#茶室公告:hi\r\n"
                    + "yxbulletin#$#info#$#茶室公告:ho\r\nyxbulletin#$#kicksb#$#m1\r\n.\r\n"));
            get(s, "mode=logout&room=lobby&user=alice");
        }
    }

    @Test
    public void reaperDropsUserWhoStopsPolling() throws Exception {
        String polled = "";
        for (String s : SERVLETS) {
            login(s, "tech", "quiet");
            login(s, "tech", "active");
        }
        // The wait ends when quiet leaves both lists or twice TIMEOUT plus ten seconds pass, and
        // the asserts below then decide.
        long end = System.currentTimeMillis() + 2 * ChatService.TIMEOUT + 10000;
        while (System.currentTimeMillis() < end
                && (get("chatservice", "mode=list&room=tech").contains("quiet\r\n")
                    || get("chatservlet", "mode=list&room=tech").contains("quiet\r\n"))) {
            for (String s : SERVLETS)
                polled += poll(s, "tech", "active");
            Thread.sleep(3000);
        }
        for (String s : SERVLETS) {
            polled += poll(s, "tech", "active");
            String list = get(s, "mode=list&room=tech");
            assertFalse(list.contains("quiet\r\n"));
            assertTrue(list.contains("active\r\n"));
        }
        // One drop notice per servlet: split with limit -1 keeps a trailing empty part, so two
        // notices give three parts, minus one.
        assertEquals(polled, 2, polled.split("yxbulletin#\\$#Dropping#\\$#quiet\r\n", -1).length - 1);
    }
}
