/*
 * The body of the NSE gateway's CREATE_CUSTOMER call: the distributor's gateway login and the new
 * customer's details, sent as JSON.
 */
package com.fenvora.finnsys.model.nse;

/**
 * The outer object holds only the nested request, which stays null until setRequest runs; this
 * class declares no getter for it.
 */
public class CreateCustomerRequest {

    private ServiceRequest request;

    public void setRequest(ServiceRequest request) {
        this.request = request;
    }

    /**
     * The three credentials are private and set through setters, while every customer field below
     * is public and assigned directly with no default, so any field not assigned stays null.
     */
    public static class ServiceRequest {
        private String applicationId;
        private String password;
        private String brokerCode;
        public String investorName, pan, dob, holdingNature, taxStatus, occupation;
        public String addr1, addr2, city, state, pincode, mobileNo, email;
        public String bankName, accNo, accountType, ifscCode, branchName, branchAddr1;
        /**
         * The jh1 and jh2 fields repeat the same seven slots; nothing here requires them to be
         * filled together or checks them against holdingNature.
         */
        public String jh1Name, jh1Pan, jh1ValidPan, jh1Exemption, jh1Kyc, jh1Email, jh1MobileNo;
        public String jh2Name, jh2Pan, jh2ValidPan, jh2Exemption, jh2Kyc, jh2Email, jh2MobileNo;
        /**
         * noOfNominee is free text and is not compared with the single nominee1 slot, and
         * nominee1Percent is not parsed as a number.
         */
        public String noOfNominee, nominee1Type, nominee1Name, nominee1Relation, nominee1Percent;
        public String nriAddr1, nriAddr2, nriCity, nriPincode, nriState, nriCountry;
        public String guardianName, guardianPan, guardianValidPan, guardianExemption, guardianKyc;

        public void setApplicationId(String applicationId) {
            this.applicationId = applicationId;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setBrokerCode(String brokerCode) {
            this.brokerCode = brokerCode;
        }
    }
}
