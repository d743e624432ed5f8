/*
 * The Aadhaar card's recognised details, front (name, gender, uid, dob) and back (address).
 */
package com.fenvora.finnsys.model.response;

/**
 * Reading the card's details takes two hops, getObject().getResult(), and either level is null
 * until a value is set.
 */
public class AadhaarExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    /**
     * The address comes both as one string and as a pincode plus a SplitAddress, whose parts may
     * each list several candidates.
     */
    public static class Result {

        private String name;
        private String gender;
        private String uid;
        private String dob;
        private String address;
        private String pincode;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getGender() {
            return gender;
        }

        public String getUid() {
            return uid;
        }

        public String getDob() {
            return dob;
        }

        public String getAddress() {
            return address;
        }

        public String getPincode() {
            return pincode;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }
}
