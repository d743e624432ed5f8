/*
 * The investor's photo: the uploaded image's address.
 */
package com.fenvora.finnsys.model.request;

public class UpdatePhotoFormData {

    private String photoUrl;

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
