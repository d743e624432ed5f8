/*
 * The driving licence's recognised details.
 */
package com.fenvora.finnsys.model.response;

/**
 * Details sit under getObject().getResult(), and a null at either level means there is nothing to
 * read.
 */
public class DLExecuteResponse {

    private ResultObject<Result> object;

    public ResultObject<Result> getObject() {
        return object;
    }

    /**
     * Both dates stay as the strings received, with no parsing here, and the address comes whole
     * and split, where SplitAddress may hold several candidates for a part.
     */
    public static class Result {

        private String name;
        private String expiryDate;
        private String issueDate;
        private String number;
        private String dob;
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

        public String getNumber() {
            return number;
        }

        public String getDob() {
            return dob;
        }

        public String getAddress() {
            return address;
        }

        public SplitAddress getSplitAddress() {
            return splitAddress;
        }
    }
}
