/*
 * Describes a sticker pack read by Gson, with an optional store product and its list of stickers.
 * The JSON flags arrive as integers. Price and free status come from the product unless a price
 * has been set locally. Progress is counted from each sticker's isComplete, which can scan the
 * disk.
 */
package com.garvelin.model.stickers;

import com.garvelin.main.operator.OperatorUtils;
import com.garvelin.model.shared.Product;
import com.garvelin.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A pack of stickers.
 *
 */

public class StickerPack {

    @Expose
    private String name;

    @SerializedName("localized_name")
    @Expose
    private String localizedName;

    @Expose
    private Product product;

    @SerializedName("image_url")
    @Expose
    private String imageUrl;

    /**
     * Only the value 1 counts as true, both here and for the flag below; any other number counts
     * as false.
     */
    @SerializedName("is_system")
    @Expose
    private int system = 0;

    @SerializedName("is_new")
    @Expose
    private int isnew = 0;

    @Expose
    private int purchased;

    @Expose
    private List<Sticker> stickers;

    private String price = null;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }
    
    public boolean isSystem() {
        return system == 1;
    }

    public boolean isNew() {
        return isnew == 1;
    }

    public String getItemId() { return product != null ? product.getProductId() : null; }

    public List<Sticker> getStickers() {
        return stickers;
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * Linear, case-insensitive match on the part of each name after ": ". Returns null when
     * nothing matches. The list must not be null.
     */
    public Sticker getSticker(String strLabel) {
        for (Sticker oneSticker : stickers)
            if (oneSticker.getStickerName().equalsIgnoreCase(strLabel))
                return oneSticker;
        return null;
    }


    /**
     * Wrapper for a deserialized list of sticker packs.
     *
     */
    public class StickerPackList {
        @Expose
        private ArrayList<StickerPack> packs;

        public ArrayList<StickerPack> getStickerPacks() {
            return packs;
        }
    }


    public boolean isPurchased() { return purchased == 1; }

    public boolean isBeingPurchased() {
        return OperatorUtils.isBeingPurchased(product);
    }

    public Product getProduct() {
        return product;
    }

    public String getLocalizedName() { return localizedName; }

    /**
     * A price set through setPrice takes precedence; otherwise the product's price is used, and no
     * product gives null.
     */
    public String getPrice() {
        if (price == null)
            return product == null ? null : product.getPrice();
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * A pack with no product is free; an operator product is free only when its price is null or
     * empty; any other product is not free.
     */
    public boolean isFree() {
        if (product == null)
            return true;
        else if (product.isOperatorProduct())
            return Utils.isNullOrEmpty(product.getPrice());
        else
            return false;
    }

    public boolean isComplete() {
        // A null list counts as incomplete, but an empty list passes the loop and counts as
        // complete.
        if (stickers == null)
            return false;
        for (Sticker oneSticker : stickers)
            if (!oneSticker.isComplete())
                return false;
        return true;
    }

    public int getPercentComplete() {
        int nPercent = 0;
        if (stickers != null && !stickers.isEmpty()) {
            int nStickersComplete = 0;
            for (Sticker oneSticker : stickers) if (oneSticker.isComplete()) nStickersComplete ++;
            // Integer division rounds down: 2 of 3 stickers complete gives 200 / 3 = 66. An empty
            // or null list gives 0.
            nPercent = (nStickersComplete * 100) / stickers.size();
        }
        return nPercent;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean bEquals;
        // Packs compare and hash by name only; a null name makes these throw.
        if (o instanceof StickerPack) {
            StickerPack rvo = (StickerPack) o;
            bEquals = name.equals(rvo.getName());
        } else {
            bEquals = super.equals(o);
        }
        return bEquals;
    }


    @Override
    public int hashCode() {
        return name.hashCode();
    }

}
