/*
 * Parses the full sticker listing into a list of packs, stores it under "packs" and passes the
 * same list to the sticker manager, as the recommended-pack parser does for one pack.
 */
package com.garvelin.api.stickers;

import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.stickers.StickerManager;

import java.util.List;

public class StickersGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(final String jsonString) {
        StickerPack.StickerPackList sp = gsonBuilder.fromJson(jsonString, StickerPack.StickerPackList.class);
        List<StickerPack> packs = sp.getStickerPacks();
        putParam("packs", packs);
        StickerManager.getInstance().update(packs);
    }
}
