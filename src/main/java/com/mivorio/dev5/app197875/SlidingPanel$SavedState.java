package com.mivorio.dev5.app197875;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved view state that carries one int after the superclass state.
 */
class SlidingPanel$SavedState extends View.BaseSavedState {
	int savedValue;

    /**
     * Constructor called from {@link #CREATOR}
     */
    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        // Must read in the same order writeToParcel writes: superclass state first, then the int.
        savedValue = in.readInt();
    }

    // used by SavedStateCreator to reach the private constructor
    SlidingPanel$SavedState(Parcel in, byte unused) {
        this(in);
    }

    // used by SlidingPanel.onSaveInstanceState
    SlidingPanel$SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(savedValue);
    }

    public static final Parcelable.Creator<SlidingPanel$SavedState> CREATOR 
    = new SavedStateCreator();
	
}
