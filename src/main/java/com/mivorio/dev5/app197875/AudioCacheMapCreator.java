/*
 * Parcelable creator that rebuilds AudioCacheMap objects from a Parcel and allocates typed arrays
 * of them during parcel unmarshalling.
 */
package com.mivorio.dev5.app197875;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioCacheMapCreator implements Parcelable.Creator
{
 @Override
 public final Object createFromParcel(final Parcel parcel)
 {
  return new AudioCacheMap(parcel, (byte) 0);
 }

 @Override
 public final AudioCacheMap[] newArray(final int length)
 {
  return new AudioCacheMap[length];
 }
}
