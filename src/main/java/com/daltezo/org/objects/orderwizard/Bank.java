/*
 * Bank details read from JSON and written back as a smaller JSON object, optionally wrapped under
 * a caller-chosen key. Only name, bin and account are written; bic and iban are read and kept but
 * never sent. toString returns just the name, and log gives all five fields.
 */
package com.daltezo.org.objects.orderwizard;

import com.daltezo.org.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bank {

    private String bin, account, name, bic, iBAN;

    public Bank() {
    }

    /**
     * The IBAN is read from the lowercase key "iban"; missing keys become "".
     */
    public Bank(JSONObject jsonobject) {
        this.name = jsonobject.optString("name");
        this.account = jsonobject.optString("account");
        this.bin = jsonobject.optString("bin");
        this.iBAN = jsonobject.optString("iban");
        this.bic = jsonobject.optString("bic");
    }

    /**
     * With key "bank" the result is {"bank":{"name":..,"bin":..,"account":..}}; with a null or
     * empty key the inner object is returned directly. put with a null value leaves that key out.
     */
    public JSONObject getJson(String key) {
        JSONObject jsonObject = new JSONObject();

        try {

            JSONObject bankJsonItems = new JSONObject();
            bankJsonItems.put("name", name);
                bankJsonItems.put("bin", bin);
                bankJsonItems.put("account", account);

            if(!Utils.isEmptyOrNullString(key)){
                JSONObject bankJsonObject = new JSONObject();
                bankJsonObject.putOpt(key, bankJsonItems);
                bankJsonItems = bankJsonObject;
            }

            jsonObject = bankJsonItems;

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonObject;
    }

    @Override
    public String toString() {
        // Returns null when the name was never set.
        return this.name;
    }

    public String getBin() {
        return bin;
    }

    public void setBin(String bin) {
        this.bin = bin;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBic() {
        return bic;
    }

    public void setBic(String bic) {
        this.bic = bic;
    }

    public String getiBAN() {
        return iBAN;
    }

    public void setiBAN(String iBAN) {
        this.iBAN = iBAN;
    }

    public String log() {
        return "Bank{" +
                "bin='" + bin + '\'' +
                ", account='" + account + '\'' +
                ", name='" + name + '\'' +
                ", bic='" + bic + '\'' +
                ", iBAN='" + iBAN + '\'' +
                '}';
    }


}
