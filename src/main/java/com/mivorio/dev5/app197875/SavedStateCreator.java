package com.mivorio.dev5.app197875;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds SlidingPanel's saved state from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator<SlidingPanel$SavedState>
{
 @Override
 public final SlidingPanel$SavedState createFromParcel(final Parcel in)
 {
  return new SlidingPanel$SavedState(in, (byte) 0);
 }

 @Override
 public final SlidingPanel$SavedState[] newArray(final int size)
 {
  return new SlidingPanel$SavedState[size];
 }
}
