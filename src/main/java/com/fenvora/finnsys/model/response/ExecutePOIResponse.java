/*
 * The PAN card's recognised details.
 */
package com.fenvora.finnsys.model.response;

/**
 * The card's details sit under getObject().getResult(), and a null object means there is no result
 * to read.
 */
public class ExecutePOIResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    /**
     * Holds four strings (name, father's name, number and dob) exactly as received, with no format
     * check.
     */
    public static class Result {

        private String name;
        private String fatherName;
        private String number;
        private String dob;

        public String getName() {
            return name;
        }

        public String getFatherName() {
            return fatherName;
        }

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }
    }
}
