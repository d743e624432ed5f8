/*
 * Callback through which a proof fragment shows or hides AddressKYCFragment's proof choice.
 */
package com.fenvora.finnsys.common;

public interface IAddressKYCListener {
    void showHideDropdown(boolean show);
}
