package com.garvelin.main.home.conversations;

import static org.junit.Assert.assertEquals;

import com.garvelin.net.BaseJSONParserImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page of online users, as ConversationsFragment's parser reads it with the parsers' gson: the
 * users of "items" in order, and "after_id" as the cursor for the next page.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineUserDetailTest {

    @Test
    public void onlinePageGivesUsersInOrderAndNextCursor() {
        OnlineUserDetail.OnlineGroupList page = BaseJSONParserImpl.getGsonbuilder().fromJson(
                "{\"items\":[{\"id\":\"21\",\"user_name\":\"cy\",\"display_name\":\"Cy\"},"
                        + "{\"id\":\"22\",\"user_name\":\"di\",\"display_name\":\"Di\"}],"
                        + "\"after_id\":\"22\"}",
                OnlineUserDetail.OnlineGroupList.class);

        assertEquals(2, page.getgroups().size());
        assertEquals("21", page.getgroups().get(0).getId());
        assertEquals("Di", page.getgroups().get(1).getDisplayName());
        assertEquals("22", page.getAfterId());
    }
}
