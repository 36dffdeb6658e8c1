/*
 * Customer profile that extends UserAuth with personal data and nested Address, Phone (also used
 * for fax) and Packstation objects. The JSON constructor fills it from a server-style object;
 * getJson writes the profile back, optionally wrapped under a key, and getDeliveryJson writes only
 * the delivery part. User keeps its own email field and overrides the email accessors, so the
 * UserAuth maps and headers send this email. customerID is read here but written by neither JSON
 * method, and loz is not read or written.
 */
package com.daltezo.org.objects.orderwizard;

import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used to get and set values as a model.
 */
public class User extends UserAuth {

    /**
     * email hides the private UserAuth field of the same name; that field stays unused for a User.
     */
    private String  firstName, lastName, email, birthDay, etc;
    private Integer salutationID;
    private Address address;
    private Phone phone, fax;
    private Packstation packstation;
    /**
     * Only reachable through its setter; neither JSON method reads or writes it.
     */
    private boolean packstationEnable;

    public User() {
    }

    public User(JSONObject jsonobject) {

        // The id is read as a number and stored as text, e.g. 42 becomes "42"; isNull also covers
        // a missing key, leaving customerID untouched.
        if(!jsonobject.isNull("customerId"))
            setCustomerID(String.valueOf(jsonobject.optLong("customerId")));

        // optInt yields 0 for a missing id, so after this constructor salutationID is never null.
        this.salutationID = jsonobject.optInt("salutationId");
        this.firstName = jsonobject.optString("firstName");
        this.lastName = jsonobject.optString("lastName");
        this.email = jsonobject.optString("email");
        this.birthDay = jsonobject.optString("birthday");
        this.etc = jsonobject.optString("etc");

        // Each nested object is built only when its key is present and not JSON null; otherwise
        // the field stays null.
        if(!jsonobject.isNull("address"))
            this.address = new Address(jsonobject.optJSONObject("address"));

        if(!jsonobject.isNull("phone"))
            this.phone = new Phone(jsonobject.optJSONObject("phone"));

        if(!jsonobject.isNull("fax"))
            this.fax = new Phone(jsonobject.optJSONObject("fax"));

        if(!jsonobject.isNull("packstation"))
            this.packstation = new Packstation(jsonobject.optJSONObject("packstation"));

    }

    /**
     * salutationId is sent as a string, e.g. 3 becomes "3". Null fields and null nested objects
     * are left out, and with key "user" the result becomes {"user":{...}}.
     */
    public JSONObject getJson(String key) {

        JSONObject jsonObject = new JSONObject();

        try {

            if (this.getSalutationID() != null)
                jsonObject.putOpt("salutationId", this.getSalutationID().toString());

            jsonObject.putOpt("firstName", this.getFirstName());
            jsonObject.putOpt("lastName", this.getLastName());
            jsonObject.putOpt("email", this.getEmail());
            jsonObject.putOpt("birthday", this.getBirthDay());
            jsonObject.putOpt("etc", this.getEtc());

            if(getPhone() != null)
            jsonObject.put("phone", getPhone().getJson());

            if(getFax() != null)
            jsonObject.putOpt("fax", getFax().getJson());

            if(getPackstation() != null)
            jsonObject.putOpt("packstation", getPackstation().getJson());

            if(getAddress() != null)
            jsonObject.putOpt("address", getAddress().getJson());

            if(!Utils.isEmptyOrNullString(key)) {
                JSONObject wrapperJson = new JSONObject();
                wrapperJson.putOpt(key, jsonObject);
                jsonObject = wrapperJson;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Address and packstation are both written when both are set; nothing here picks one by
     * packstationEnable. A null or empty type leaves "deliveryType" out.
     */
    public JSONObject getDeliveryJson(String type) {

        JSONObject jsonObject = new JSONObject();

        try {

            if(!Utils.isEmptyOrNullString(type))
                jsonObject.putOpt("deliveryType", type);

            if(getAddress() != null)
                jsonObject.putOpt("address", getAddress().getJson());

            if(getPackstation() != null)
                jsonObject.putOpt("packstation", getPackstation().getJson());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public Integer getSalutationID() {
        return salutationID;
    }

    public void setSalutationID(Integer salutationID) {
        this.salutationID = salutationID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Overrides UserAuth so valuesMap and populateHeaderRequest read this class's email field.
     */
    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(String birthDay) {
        this.birthDay = birthDay;
    }

    public String getEtc() {
        return etc;
    }

    public void setEtc(String etc) {
        this.etc = etc;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public Phone getPhone() {
        return phone;
    }

    public void setPhone(Phone phone) {
        this.phone = phone;
    }

    public Phone getFax() {
        return fax;
    }

    public void setFax(Phone fax) {
        this.fax = fax;
    }

    public Packstation getPackstation() {
        return packstation;
    }

    public void setPackstation(Packstation packstation) {
        this.packstation = packstation;
    }

    /**
     * String concatenation writes a null name as "null", e.g. firstName "A" with no lastName gives
     * "A null".
     */
    public String getFullName(){
        return firstName +" "+ lastName;
    }

    public boolean isPackstationEnable() {
        return packstationEnable;
    }

    public void setPackstationEnable(boolean packstationEnable) {
        this.packstationEnable = packstationEnable;
    }
}
