/*
 * ImageView that fits its image into the view and pinch-zooms it through one Matrix. Setting an
 * image records its pixel size. onMeasure scales and centres that size in the view and resets zoom
 * to 1. ScaleListener then post-scales the matrix about the view centre, keeping zoom between
 * minZoom and maxZoom. canScrollHorizontally reads the translation back out of the matrix so a
 * pager can tell whether the zoomed image still has room to pan.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that supports pinch-zoom.
 */
public class TouchImageView extends ImageView {

	Context context;

    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();

    // Used for pan
    static final int NONE = 0;
    
    /**
     * Only NONE is defined here; onScaleBegin resets the mode to it.
     */
    int mode = NONE;
 
    // Remember some things for pan
    PointF lastPoint = new PointF();
    PointF startPoint = new PointF();
 
    // Remember some things for zooming
    ScaleGestureDetector scaleDetector;
 
    /**
     * Zoom is relative to the fitted size: 1 is the fitted image, and maxZoom 3 is three times
     * that.
     */
    float minZoom = 1f;
    float maxZoom = 3f;

    float currentZoom = minZoom;
      

    /**
     * Nine-entry buffer filled by Matrix.getValues.
     */
    float[] matrixValues;

	float scrollRangeY;
	float scrollRangeX;
	
	/**
	 * Half of the gap left on each axis after fitting.
	 */
	float offsetX;
	float offsetY;
	
	float fitWidth;
	float fitHeight;
	
	float viewWidth;
	float viewHeight;
	
    float imageWidth;
    float imageHeight;
	
	@Override
	public boolean canScrollHorizontally(int direction) {
		
		// get current scale and translation values
		matrix.getValues(matrixValues);		
		float xOffset = Math.abs(matrixValues[Matrix.MTRANS_X]);
		// Example: fitWidth 1080 at zoom 2 gives 2160. With view width 1080, translation -500 and
		// direction 1, 499 > 0 and 1579 < 2160, so it returns true.
		float fittedSize = Math.round(fitWidth * currentZoom);
		
		if (fittedSize < viewWidth) {
			// is fully zoomed out
			return false;
		}
		
		// The left edge has been reached.
		if (xOffset - direction <= 0) {
			return false;
		}
		
		// The right edge has been reached.
		if (xOffset + viewWidth - direction >= fittedSize) {
			return false;
		}
		
		return true;

	}
    
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs); 
        super.setClickable(true);
        this.context = context;
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        // The MATRIX scale type is what makes setImageMatrix take effect.
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
 
        setOnTouchListener(new ImageTouchListener(this));
    }
 
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = NONE;
            return super.onScaleBegin(detector);
        }
        @Override

        public boolean onScale(ScaleGestureDetector detector) {

            float factor = detector.getScaleFactor();
			float scaledZoom = currentZoom * factor;
			
            // keep the zoom between minZoom and maxZoom
			if (scaledZoom < minZoom){
				// Below the minimum, the matrix is rebuilt as the fitted scale and offset instead
				// of being scaled further.
				matrix.setScale(fitWidth / imageWidth, fitHeight / imageHeight);
				matrix.postTranslate(offsetX, offsetY);
				currentZoom = minZoom;
			}
			else if (scaledZoom > maxZoom){
				// Scales by the ratio left to the limit. Zoom 2.5 with factor 1.5 would give 3.75,
				// so it post-scales by 3/2.5 = 1.2 and lands exactly on 3.
				matrix.postScale(maxZoom/currentZoom, maxZoom/currentZoom, viewWidth / 2, viewHeight / 2);
				currentZoom = maxZoom;
			}
			else {
				matrix.postScale(factor, factor, viewWidth / 2, viewHeight / 2);
				currentZoom = scaledZoom;
			}
			
			scrollRangeY = viewHeight * currentZoom - viewHeight - offsetY * 2 * currentZoom;
			scrollRangeX = viewWidth * currentZoom - viewWidth - offsetX * 2 * currentZoom;		

			
            setImageMatrix(matrix);    
            return true;

		}
	}
	
  
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// scale bitmap to fit available width and height
        viewWidth = (float)MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = (float)MeasureSpec.getSize(heightMeasureSpec);
        
        // Example: a 1080x1920 view and a 540x540 image give scales of 2 and about 3.56. The
        // smaller, 2, fits the image to 1080x1080, so offsetY = (1920-1080)/2 = 420, offsetX = 0,
        // and fitWidth and fitHeight are both 1080.
        float fitScaleX = viewWidth / imageWidth;
        float fitScaleY = viewHeight / imageHeight;
        
		float scaleFactor = Math.min(fitScaleX, fitScaleY);
		this.matrix.setScale(scaleFactor, scaleFactor);
        setImageMatrix(this.matrix);
        // Every measure pass drops any current zoom back to the fitted view.
        currentZoom = 1f;        
		
        offsetY = viewHeight - imageHeight * scaleFactor;
        offsetX = viewWidth - scaleFactor * imageWidth;        
        
        offsetY /=2;
        offsetX /=2;

        matrix.postTranslate(offsetX, offsetY);

        fitWidth = viewWidth - offsetX * 2;
        fitHeight = viewHeight - offsetY * 2;
        
		scrollRangeX = viewWidth * currentZoom - viewWidth - offsetX * 2 * currentZoom;	
		scrollRangeY = viewHeight * currentZoom - viewHeight - offsetY * 2 * currentZoom;

		
        setImageMatrix(this.matrix);
    }
	
	// need to intercept all 3 methods.
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A null bitmap keeps the previous size.
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
    }
 
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A drawable that is not a BitmapDrawable leaves the recorded size unchanged.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) drawable;
            if (bd.getBitmap() != null) {
                imageWidth = bd.getBitmap().getWidth();
                imageHeight = bd.getBitmap().getHeight();
            }
        }
    }
 
    @Override
    public void setImageResource(int resId) {
        // A new resource image zooms up to the default maximum of 3.
        setMaxZoom(3f);
        super.setImageResource(resId);
        // Routes the resolved drawable through setImageDrawable so its bitmap size is recorded.
        setImageDrawable(getDrawable());
    }
    
    public void setMaxZoom(float x)
    {
        maxZoom = x;
    }    
}
