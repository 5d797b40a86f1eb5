/*
 * Describes a block or unblock of one user on the same URL, where only the HTTP method differs:
 * true gives POST, false gives DELETE.
 */
package com.garvelin.api.user;

import com.garvelin.api.BubblyApi;
import com.garvelin.net.RequestImpl;

import twitter4j.internal.http.RequestMethod;

public class BlockAddOrRemoveRequest extends RequestImpl {

    /**
     * Id of the user to block or unblock, placed in the URL path.
     */
    private String blkUserId;
    private static final int TYPE_ADD = 1;
    private static final int TYPE_REMOVE = 2;

    public BlockAddOrRemoveRequest(boolean ifBlock,String pUserId) {
        if(ifBlock) {
            setHttpMethod(RequestMethod.POST);
        }
        else {
            setHttpMethod(RequestMethod.DELETE);
        }
        
        blkUserId = pUserId;
    }

    @Override
    public String getURL() {
        return BubblyApi.getAddOrRemoveBlock(blkUserId);
    }
}
