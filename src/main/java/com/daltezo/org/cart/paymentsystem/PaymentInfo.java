/*
 * Built from the "order" object of the recalculate answer, then completed by the caller with cart
 * items, customer and order id before it travels between screens as a Serializable extra. The
 * payment activities read the currency and the order id from it.
 */
package com.daltezo.org.cart.paymentsystem;

import com.daltezo.org.objects.CartItem;
import com.daltezo.org.objects.orderwizard.User;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amounts of an order as order/recalculate.json computes them ("order": "total", "shipping",
 * "subTotal", "currency"), plus what the payment screens need: cart, customer and order id.
 */
public class PaymentInfo implements Serializable {

    private BigDecimal total;
    private BigDecimal shipping;
    private BigDecimal subTotal;
    private String currency;
    private ArrayList<CartItem> cartItems;
    private User user;
    private long orderID;

    public PaymentInfo(JSONObject order) throws JSONException {
        // "total" is required and a missing key throws JSONException; the other amounts default to
        // zero. Parsing the string into BigDecimal keeps decimals exact, e.g. "19.99" stays 19.99
        // instead of passing through a binary double.
        total = new BigDecimal(order.getString("total"));
        shipping = new BigDecimal(order.optString("shipping", "0"));
        subTotal = new BigDecimal(order.optString("subTotal", "0"));
        currency = order.optString("currency", "EUR");
    }

    public BigDecimal getTotal() {
        return total;
    }

    public BigDecimal getShipping() {
        return shipping;
    }

    public BigDecimal getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(BigDecimal subTotal) {
        this.subTotal = subTotal;
    }

    public String getCurrency() {
        return currency;
    }

    public List<CartItem> getCartItems() {
        return cartItems;
    }

    public void setCartItems(List<CartItem> cartItems) {
        // Copies into an ArrayList, so the stored list is serializable and later changes to the
        // caller's list do not reach it; null stays null.
        this.cartItems = cartItems == null ? null : new ArrayList<CartItem>(cartItems);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getOrderID() {
        return orderID;
    }

    public void setOrderID(long orderID) {
        this.orderID = orderID;
    }
}
