/*
 * Decodes a drawable resource at a power-of-two reduction chosen from the screen size. It reads
 * only the bounds first, so the full-size image is never decoded.
 */
package com.mivorio.dev5.app197875;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Loads a large background image into a view, decoded no bigger than the screen needs.
 */
public final class ImageLoader
{
 private ImageLoader()
 {
 }

 public static void loadImage(final ImageView view, final Resources resources, final int drawableId)
 {
  final BitmapFactory.Options bounds = new BitmapFactory.Options();
  bounds.inJustDecodeBounds = true;
  BitmapFactory.decodeResource(resources, drawableId, bounds);
  final DisplayMetrics metrics = resources.getDisplayMetrics();
  // The larger screen side is the target, so the result fits in both orientations.
  final int wanted = Math.max(metrics.widthPixels, metrics.heightPixels);
  int sampleSize = 1;
  // Halves the size while the halved image still covers the larger side of the screen.
  while (wanted > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= wanted)
  {
   // Example: a 4000 px image on a 1920 px screen gives 4000/2 = 2000 ≥ 1920, so the size becomes
   // 2; then 4000/4 = 1000 < 1920 stops the loop, and the image is decoded at 2000 px.
   sampleSize *= 2;
  }
  final BitmapFactory.Options options = new BitmapFactory.Options();
  options.inSampleSize = sampleSize;
  final Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId, options);
  // A failed decode leaves the view's current image in place.
  if (null != bitmap)
  {
   view.setImageBitmap(bitmap);
  }
 }
}
