/*
 * The IP-geolocation service's answer: where the device is, by country code and name.
 */
package com.fenvora.finnsys.model.response;

public class IpApiJsonResponse {

    private String country;
    private String countryName;

    public String getCountry() {
        return country;
    }

    public String getCountryName() {
        return countryName;
    }
}
