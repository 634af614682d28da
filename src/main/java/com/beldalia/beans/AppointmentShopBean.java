/*
 * Plain Serializable holder with no logic: setters store values as given and getters return them.
 * Text fields start as "" so an unset field shows empty in a TextView instead of passing null, and
 * both ids start at 0.
 */
package com.beldalia.beans;

import java.io.Serializable;

/**
 * A shop that takes appointments, as Get_Deals lists it. It travels to the shop screen in the
 * Intent extra "shopBean".
 */
public class AppointmentShopBean implements Serializable {

    private int dealId;
    /**
     * ShopDetailsActivity sends this id, not dealId, when it opens the appointments.
     */
    private int shopId;
    private String ownerName = "";
    private String shopName = "";
    private String address = "";
    private String phone = "";
    /**
     * Rating and distance are Strings because they go straight to TextView.setText, where an int
     * would be read as a resource id.
     */
    private String rating = "";
    private String distance = "";
    /**
     * A remote image address; "" or "null" makes ShopDetailsActivity keep its default shop image.
     */
    private String logo = "";

    public int getDealId() {
        return dealId;
    }

    public void setDealId(int dealId) {
        this.dealId = dealId;
    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }
}
