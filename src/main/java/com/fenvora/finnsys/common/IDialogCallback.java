/*
 * Callback receiving a dialog's response as an option string and a value.
 */
package com.fenvora.finnsys.common;

public interface IDialogCallback {
    void dialogResponse(String option, String value);
}
