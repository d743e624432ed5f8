/*
 * The passport's recognised details.
 */
package com.fenvora.finnsys.model.response;

/**
 * Details sit under getObject().getResult(), and either level is null until set.
 */
public class PassportExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    /**
     * Unlike the licence result, the number and birth date are named passportNumber and birthDate,
     * so code that reads both kinds of result cannot share field names between them.
     */
    public static class Result {

        private String name;
        private String expiryDate;
        private String issueDate;
        private String passportNumber;
        private String birthDate;
        private String address;
        private SplitAddress splitAddress;

        public String getName() {
            return name;
        }

        public String getExpiryDate() {
            return expiryDate;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public String getPassportNumber() {
            return passportNumber;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getAddress() {
            return address;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }
}
