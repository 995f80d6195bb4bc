package com.mivorio.dev5.app197875;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * Sets a loaded drawable on an ImageView only while the view still carries the tag recorded when
 * the request was made, so a view reused for another item keeps its own image.
 */
public final class ImageViewDrawableTarget implements DrawableCallback
{
 private final SoftReference<ImageView> imageViewRef;
 private final int expectedTag;

 public ImageViewDrawableTarget (final ImageView imageView, final int requestTag)
 {
  this.imageViewRef = new SoftReference<ImageView> (imageView);
  this.expectedTag = requestTag;
 }

 @Override
 public final void onDrawableLoaded(final Drawable drawable)
 {
  ImageView imageView = imageViewRef.get();
  if (null != imageView)
  {
   Object tag = imageView.getTag();
   // Example: if the request used tag 5 but the view has since been retagged 7, the drawable is
   // dropped. On a match the tag is cleared, so any later delivery for the same tag is ignored.
   if (null != tag && tag instanceof Integer && expectedTag == (int)tag)
   {
    imageView.setTag(null);
    imageView.setImageDrawable(drawable);
   }
  }
 }
}
