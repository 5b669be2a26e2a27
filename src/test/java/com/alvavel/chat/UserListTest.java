/*
 * Checks UserList's idle tracking: after 60 ms, refreshing only active leaves quiet as the sole
 * nick idle past 50 ms, and active's nick stays taken.
 */
package com.alvavel.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Collections;

import org.junit.Test;

public class UserListTest {
    @Test
    public void inactiveListsOnlyUsersWhoHaveNotPolled() throws Exception {
        UserList users = new UserList();
        users.add("quiet");
        users.add("active");
        Thread.sleep(60);
        users.resetUser("active");
        assertEquals(Collections.singletonList("quiet"), Collections.list(users.inactive(50)));
        assertFalse(users.add("active"));
    }
}
