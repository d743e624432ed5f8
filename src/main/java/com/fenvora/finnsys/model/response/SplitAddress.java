/*
 * A recognised address split into its parts; each part may have several candidates.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

public class SplitAddress {

    private String pincode;
    private List<String> city;
    private List<String> district;
    private List<List<String>> state;

    public String getPincode() {
        return pincode;
    }

    public List<String> getCity() {
        return city;
    }

    public List<String> getDistrict() {
        return district;
    }

    public List<List<String>> getState() {
        return state;
    }
}
