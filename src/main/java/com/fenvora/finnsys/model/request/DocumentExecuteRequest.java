/*
 * Asks the KYC service to run a task of one of its services on the uploaded documents, e.g.
 * identity / individualPan / autoRecognition. A new request holds its input data, and that holds
 * its data, so callers fill them in through the getters.
 */
package com.fenvora.finnsys.model.request;

import java.util.List;

public class DocumentExecuteRequest extends KycExecuteRequest<DocumentExecuteRequest.InputData> {

    public DocumentExecuteRequest() {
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

        private List<String> images;
        private String proofType;
        private Object toVerifyData;
        private Object searchParam;

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setProofType(String proofType) {
            this.proofType = proofType;
        }

        public void setToVerifyData(Object toVerifyData) {
            this.toVerifyData = toVerifyData;
        }

        public void setSearchParam(Object searchParam) {
            this.searchParam = searchParam;
        }
    }
}
