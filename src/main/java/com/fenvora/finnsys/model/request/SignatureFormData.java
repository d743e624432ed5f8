/*
 * The investor's signature: the uploaded image's address, with their consent.
 */
package com.fenvora.finnsys.model.request;

public class SignatureFormData {

    private String consent;
    private String signatureImageUrl;
    private String type;

    public void setConsent(String consent) {
        this.consent = consent;
    }

    public void setSignatureImageUrl(String signatureImageUrl) {
        this.signatureImageUrl = signatureImageUrl;
    }

    public void setType(String type) {
        this.type = type;
    }
}
