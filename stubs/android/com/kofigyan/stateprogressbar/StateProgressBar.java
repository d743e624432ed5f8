/*
 * Stand-in for the StateProgressBar library (com.kofigyan.stateprogressbar), which no registry
 * serves: a plain view that shows which of the four steps is the current one. It has only the
 * members that the app calls.
 */
package com.kofigyan.stateprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class StateProgressBar extends TextView {

    public enum StateNumber {
        ONE, TWO, THREE, FOUR
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentStateNumber(StateNumber stateNumber) {
        setText("Step " + (stateNumber.ordinal() + 1) + " of " + StateNumber.values().length);
    }
}
