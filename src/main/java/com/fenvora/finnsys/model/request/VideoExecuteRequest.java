/*
 * Asks the KYC service to verify the recorded video of a video transaction against the
 * investor's photo. A new request holds its input data, and that holds its data.
 */
package com.fenvora.finnsys.model.request;

public class VideoExecuteRequest extends KycExecuteRequest<VideoExecuteRequest.InputData> {

    public VideoExecuteRequest() {
        super(new InputData());
    }

    public static class InputData {

        private String service;
        private String type;
        private String task;
        private Data data = new Data();

        public Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }

        public void setService(String service) {
            this.service = service;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setTask(String task) {
            this.task = task;
        }
    }

    public static class Data {

        private String video;
        private String transactionId;
        private String matchImage;
        private String type;

        public void setVideo(String video) {
            this.video = video;
        }

        public void setTransactionId(String transactionId) {
            this.transactionId = transactionId;
        }

        public void setMatchImage(String matchImage) {
            this.matchImage = matchImage;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
