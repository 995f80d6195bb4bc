/*
 * Parcelable creator that rebuilds AudioItem objects from a Parcel and allocates typed AudioItem
 * arrays during unmarshalling.
 */
package com.mivorio.dev5.app197875;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioItemCreator implements Parcelable.Creator
{
 @Override
 public final Object createFromParcel(final Parcel parcel)
 {
  return new AudioItem(parcel, (byte) 0);
 }

 @Override
 public final AudioItem[] newArray(final int length)
 {
  return new AudioItem[length];
 }
}
