/*
 * The passport's details, saved as the address proof.
 */
package com.fenvora.finnsys.model.request;

/**
 * Each field starts null and is set only through its setter; no getters are declared.
 */
public class PassportFormData {

    private String name;
    /**
     * Expiry and issue dates are plain strings, with no format or ordering check.
     */
    private String expiryDate;
    private String issueDate;
    /**
     * The date of birth is named birthDate here, unlike dob in AadhaarFormData, DLFormData and
     * POIFormData, so code that copies between them must map the name.
     */
    private String birthDate;
    /**
     * Likewise passportNumber, where DLFormData and POIFormData use number.
     */
    private String passportNumber;
    /**
     * The address and its parts are separate fields, and none is derived from another.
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

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setPassportNumber(String passportNumber) {
        this.passportNumber = passportNumber;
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
