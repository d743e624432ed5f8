package com.fenvora.finnsys.common;

/**
 * A fragment that handles the back press itself returns true; false lets its activity pop it.
 */
public interface IFragmentBackPressedListener {
    boolean backPressed();
}
