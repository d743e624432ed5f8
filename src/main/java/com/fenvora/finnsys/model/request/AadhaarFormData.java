/*
 * The Aadhaar card's details, saved as the address proof.
 */
package com.fenvora.finnsys.model.request;

/**
 * Each field starts null and is written only through its setter; the class declares no getters.
 */
public class AadhaarFormData {

    private String name;
    private String address;
    /**
     * Kept as text, so no date format is enforced here.
     */
    private String dob;
    private String pincode;
    private String city;
    private String district;
    private String state;
    private String uid;
    /**
     * Free text set by the caller; nothing here limits which values it may hold.
     */
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setType(String type) {
        this.type = type;
    }
}
