/*
 * Turns a response holding one recommended sticker pack into a one-element list, stores it under
 * "packs" and passes that same list to the sticker manager.
 */
package com.garvelin.api.stickers;

import com.garvelin.model.stickers.StickerPack;
import com.garvelin.net.BaseJSONParserImpl;
import com.garvelin.stickers.StickerManager;

import java.util.ArrayList;
import java.util.List;

public class StickerRecommendedGetParser extends BaseJSONParserImpl {

    @Override
    protected void processJSONInternal(final String jsonString) {
        StickerPack sp = gsonBuilder.fromJson(jsonString, StickerPack.class);
        List<StickerPack> packs = new ArrayList<StickerPack>();
        packs.add(sp);
        putParam("packs", packs);
        StickerManager.getInstance().update(packs);
    }
}
