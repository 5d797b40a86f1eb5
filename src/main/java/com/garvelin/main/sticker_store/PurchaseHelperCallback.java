package com.garvelin.main.sticker_store;

import com.garvelin.model.stickers.StickerPack;

/**
 * Callbacks through which a purchase flow reports its outcome. Every method receives the sticker
 * pack the action concerned, so one listener can follow several packs.
 */
public interface PurchaseHelperCallback {
    
    /**
     * A Method to Implement to Receive Information about the Completion of a Transaction.
     * 
     * @param stickerPack
     */
    public void purchaseCompleted(StickerPack stickerPack);

    /**
     * Notifies the Callback to Implemented Callback of an Error Code fro a Purchase Action
     * 
     * @param stickerPack
     * @param responseCode
     */
    public void purchaseError(StickerPack stickerPack, int responseCode);
    
    /**
     * Notifies the Implementing Class of a Failed Purchase attempt
     * 
     * @param stickerPack
     */
    public void purchaserFailed(StickerPack stickerPack);

    /**
     * Notifies the Implementing Class 
     * that the Purchaser has been notified.
     * 
     * @param stickerPack
     */
    public void purchaserNotified(StickerPack stickerPack);

}
