/*
 * The uploaded file, with the address where the KYC service serves it.
 */
package com.fenvora.finnsys.model.response;

public class UploadDocumentResponse {

    private File file;

    public File getFile() {
        return file;
    }

    public static class File {

        private String directURL;

        public String getDirectURL() {
            return directURL;
        }
    }
}
