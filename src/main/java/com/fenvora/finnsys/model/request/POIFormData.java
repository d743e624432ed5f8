/*
 * The PAN card's details, saved as the identity proof.
 */
package com.fenvora.finnsys.model.request;

/**
 * Each field starts null and is set only through its setter; no getters are declared.
 */
public class POIFormData {

    private String fatherName;
    private String name;
    /**
     * The card number is kept as given; no PAN format or length is checked here.
     */
    private String number;
    private String dob;
    private String type;

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setType(String type) {
        this.type = type;
    }
}
