/*
 * Link handler for stickers: it opens the sticker store with no pack selected, while a further
 * segment goes to the pack child.
 */
package com.garvelin.main.login.urlparser;

import com.garvelin.main.sticker_store.StickerStoreActivity;

public class StickerStoreElement extends ConstantLinkHandler {
    public StickerStoreElement() {
        super(DeepLinks.STICKERS);
    }

    @Override
    protected boolean show(ParseState state) {
        StickerStoreActivity.start(state.activity);
        return true;
    }
}
