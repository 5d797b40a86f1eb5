package com.garvelin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garvelin.api.user.UsersGenericParser;
import com.garvelin.model.ObjectLruCache;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page of users parses to their ids in order, each user lands in the memory cache, and the
 * paging cursor is kept as "after_id".
 */
@RunWith(RobolectricTestRunner.class)
public class UserAbstractParserTest {

    @Test
    public void usersPageGivesIdsCachesUsersAndKeepsAfterId() {
        ObjectLruCache.initialize();
        UsersGenericParser parser = new UsersGenericParser();

        assertTrue(parser.processJSON("{\"items\":["
                + "{\"id\":\"11\",\"user_name\":\"ann\",\"display_name\":\"Ann\"},"
                + "{\"id\":\"12\",\"user_name\":\"bob\",\"display_name\":\"Bob\"}],"
                + "\"after_id\":\"12\"}"));

        assertEquals(Arrays.asList("11", "12"), parser.getParams().get("items"));
        assertEquals("12", parser.getParams().get("after_id"));
        assertEquals("Ann", ObjectLruCache.getUserByIdFromMemCache("11").getDisplayName());
        assertEquals("12", ObjectLruCache.getUserByNameFromMemCache("bob").getId());
    }
}
