/*
 * Called on a fragment when it becomes the shown step; implementations here update the host's
 * progress bar.
 */
package com.fenvora.finnsys.common;

public interface IFragmentVisibleListener {
    void onFragmentVisible();
}
