/*
 * Drives TouchImageView's gestures by reading and writing that view's shared fields: the scale
 * detector, the start and last points, the mode and the image matrix. A down starts a drag, and
 * each move pans by the finger's delta clamped to the scroll range. An up that moved less than
 * three pixels on both axes becomes a click. After every event the matrix is applied and the view
 * is redrawn.
 */
package com.mivorio.dev5.app197875;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

/**
 * TouchImageView's touch handling: every event goes to the pinch detector; one finger pans the
 * zoomed image within its scroll range, and a tap that barely moved is a click.
 */
final class ImageTouchListener implements View.OnTouchListener
{
 static final int DRAG = 1;
 private static final float CLICK_SLOP = 3f;

 private final TouchImageView view;

 ImageTouchListener(final TouchImageView view)
 {
  this.view = view;
 }

 @Override
 public final boolean onTouch(final View v, final MotionEvent event)
 {
  // The scale detector sees every event first, including the ones the drag also handles.
  view.scaleDetector.onTouchEvent(event);
  float x = event.getX();
  float y = event.getY();
  switch (event.getActionMasked())
  {
   case MotionEvent.ACTION_DOWN:
    view.lastPoint.set(x, y);
    view.startPoint.set(x, y);
    view.mode = DRAG;
    break;
   case MotionEvent.ACTION_MOVE:
    // Panning happens only after a down has set DRAG; a second finger lifting clears the mode, so
    // the rest of that gesture does not pan.
    if (DRAG == view.mode)
    {
     view.matrix.getValues(view.matrixValues);
     float dx = clamp(view.matrixValues[Matrix.MTRANS_X], x - view.lastPoint.x, view.scrollRangeX);
     float dy = clamp(view.matrixValues[Matrix.MTRANS_Y], y - view.lastPoint.y, view.scrollRangeY);
     view.matrix.postTranslate(dx, dy);
     view.lastPoint.set(x, y);
    }
    break;
   case MotionEvent.ACTION_UP:
    view.mode = TouchImageView.NONE;
    if (Math.abs(x - view.startPoint.x) < CLICK_SLOP && Math.abs(y - view.startPoint.y) < CLICK_SLOP)
    {
     view.performClick();
    }
    break;
   case MotionEvent.ACTION_POINTER_UP:
    view.mode = TouchImageView.NONE;
    break;
   default:
    break;
  }
  view.setImageMatrix(view.matrix);
  view.invalidate();
  // Consuming every event keeps the following moves and the up coming to this listener.
  return true;
 }

 /**
  * The move that keeps the translation between -range and 0; none when the image is not larger
  * than the view that way.
  */
 private static float clamp(final float translation, final float delta, final float range)
 {
  if (range <= 0)
  {
   return 0;
  }
  // Example: translation -50, delta -80 and range 100 give the sum -130, which is clamped to -100,
  // so the move is -50.
  return Math.max(-range, Math.min(0, translation + delta)) - translation;
 }
}
