/*
 * The driving licence's details, saved as the address proof.
 */
package com.fenvora.finnsys.model.request;

/**
 * Each field starts null and is written only through its setter; the class declares no getters.
 */
public class DLFormData {

    private String name;
    /**
     * Expiry and issue dates are strings; nothing checks their format or that the issue date comes
     * before the expiry date.
     */
    private String expiryDate;
    private String issueDate;
    private String dob;
    /**
     * The licence number is stored as given, with no format check.
     */
    private String number;
    /**
     * The address is kept whole and also split into pincode, city, district and state, each set on
     * its own, so the parts are not derived from the address text.
     */
    private String address;
    private String pincode;
    private String city;
    private String district;
    private String state;
    private String type;

    public void setName(String name) {
        this.name = name;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public void setType(String type) {
        this.type = type;
    }
}
