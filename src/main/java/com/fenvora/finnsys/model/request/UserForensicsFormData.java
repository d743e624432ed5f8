/*
 * Where the investor was (the IP-geolocation answer) on the pages of the KYC application.
 */
package com.fenvora.finnsys.model.request;

import com.fenvora.finnsys.model.response.IpApiJsonResponse;

/**
 * Stores a type plus one location record for each of three pages; the class only holds what its
 * setters are given and has no getters.
 */
public class UserForensicsFormData {

    private String type;
    private UserData userData;

    public void setType(String type) {
        this.type = type;
    }

    public void setUserData(UserData userData) {
        this.userData = userData;
    }

    /**
     * Holds one Data slot each for the address, bank account and video pages, and a page whose
     * setter is never called stays null.
     */
    public static class UserData {

        private Data address;
        private Data bankaccount;
        private Data video;

        public void setAddress(Data address) {
            this.address = address;
        }

        public void setBankaccount(Data bankaccount) {
            this.bankaccount = bankaccount;
        }

        public void setVideo(Data video) {
            this.video = video;
        }
    }

    /**
     * Pairs a location answer with the name of the page where it was taken, so each slot carries
     * its own label.
     */
    public static class Data {

        private IpApiJsonResponse geoLocationData;
        private String pageName;

        public void setGeoLocationData(IpApiJsonResponse geoLocationData) {
            this.geoLocationData = geoLocationData;
        }

        public void setPageName(String pageName) {
            this.pageName = pageName;
        }
    }
}
