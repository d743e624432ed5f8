/*
 * A new video transaction: its id, and the number that the investor reads aloud in the video.
 */
package com.fenvora.finnsys.model.response;

import java.util.List;

public class GenerateTransactionIdResponse {

    private List<Item> object;

    public List<Item> getObject() {
        return object;
    }

    public static class Item {

        private String transactionId;
        private String randNumber;

        public String getTransactionId() {
            return transactionId;
        }

        public String getRandNumber() {
            return randNumber;
        }
    }
}
