/*
 * Describes a purchasable product mapped from JSON by Gson: the fields carry @Expose, and
 * @SerializedName gives the JSON key where it differs from the field name. The constructor sets
 * only title and description, so every other field stays null, or 0 for Billing_type, unless
 * deserialization fills it. Whether productId is present decides the product kind, which
 * isOperatorProduct reports and toString uses to pick its output format.
 */
package com.garvelin.model.shared;

import com.garvelin.utils.Utils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Product implements Serializable {

    @Expose
    private String id;
    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String price;
    @Expose
    @SerializedName("product_id")
    private String productId;
    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    private Integer duration;
    @Expose
    @SerializedName("purchase_post_url")
    private String purchasePostUrl;
    @Expose
    private String google_description;
    @Expose
    private String IVR_SC;
    @Expose
    private String SMS_SC;
    @Expose
    private String SMS_MSG;
    /**
     * A primitive int, so a product whose JSON has no billing type reads as 0.
     */
    @Expose
    private int Billing_type;
    @Expose
    private String pack;

    public Product(String title, String desc) {

        this.title = title;
        this.description = desc;
    }

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getPurchasePostUrl() {
        return purchasePostUrl;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * True when productId is null or empty, as checked by Utils.isNullOrEmpty; such products are
     * bought through purchasePostUrl rather than by a store product id.
     */
    public boolean isOperatorProduct() {
        return Utils.isNullOrEmpty(productId);
    }

    public Integer getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        // For an operator product, the duration part is left out when duration is null; for
        // example, "OperatorProduct 'a' [Title=T, Price=P, URL=u]".
        return isOperatorProduct() ?
                "OperatorProduct '" + id + "' [Title=" + title + ", Price=" + price + (duration == null ? "" : ", duration=" + duration) +  ", URL=" + purchasePostUrl + "]" :
                "PlayStoreProduct '" + id + "' [Title=" + title + ", ProductId=" + productId + "]";
    }

    public String getGoogleDes() {
        return google_description;
    }

    public String getIVR_SC() {
        return IVR_SC;
    }

    public int getBilling_type() {
        return Billing_type;
    }

    public String getSMS_MSG() {
        return SMS_MSG;
    }

    public String getSMS_SC() {
        return SMS_SC;
    }

    public String getPack() {
        return pack;
    }

}
