/*
 * Plain Serializable holder filled only through setters; there is no JSON constructor, so every
 * field stays null until it is set.
 */
package com.daltezo.org.objects;

import java.io.Serializable;

/**
 * A product review: an editorial one (header, logo, text) or a customer's (city, initials, text).
 */
public class Review implements Serializable {

    private String header;
    /**
     * Kept as a plain string; nothing here checks or loads the URL.
     */
    private String logoURL;
    private String text;
    private String city;
    private String initials;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = logoURL;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }
}
