package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Panel that slides in from, and out to, the bottom edge. The duration comes from the styled
 * attribute animationDuration and defaults to 300 ms.
 */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean isOpen = false;
	private Animation fadeAnimation = null;
	Animation.AnimationListener hideListener = new PanelAnimationListener(this);
	
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
		ta.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}
	
	   /**
     * Sets whether or not the panel is visible/open.
     * 
     * @param open
     * Set to true to open the panel, false to close it.
     * @param animate
     * Set to true to animate the transition, false to ignore animation.
     */
    public final void setOpen(boolean open, boolean animate) {
    	// Does nothing when the panel is already in the requested state.
    	if(open != isOpen) {    		
    		Rect panelRect = new Rect();
    		// Measured before any change. Hiding animates only if part of the panel is on screen
    		// right now.
    		boolean onScreen = getLocalVisibleRect(panelRect);
			TranslateAnimation preTransAnimation = null;
			AnimationSet aset = new AnimationSet(true);

    		isOpen  = open;
			if (isOpen) {
				// Opening replaces the layout params with full-width, bottom-aligned
				// RelativeLayout params, so the parent must be a RelativeLayout.
				ViewGroup.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				setLayoutParams(layout);
				setVisibility( LinearLayout.VISIBLE);
				if (animate) {	
					// Starts one panel height below the resting place. If the panel has not been
					// laid out yet, getHeight() is 0 and there is no visible slide.
					preTransAnimation = new TranslateAnimation(0.0f, 0.0f, getHeight(), 0.0f);
				}
			}
			else { // animate hiding it
				if (animate && onScreen ) { 
					// Visibility is not set to GONE here. hideListener is attached to the
					// slide-out animation instead.
					preTransAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, getHeight());
					preTransAnimation.setAnimationListener(hideListener);
					aset.addAnimation(fadeAnimation);
				}
				else {
					setVisibility( LinearLayout.GONE);
				}
			}
			if (animate && preTransAnimation != null) {
				aset.addAnimation(preTransAnimation);
				// Because the set shares settings with its children, this duration and
				// interpolator apply to the fade as well.
				aset.setDuration(duration);
				aset.setInterpolator(new AccelerateInterpolator(1f));
				startAnimation(aset);	
			}
    	}	


    }

	// The open state outlives the view: saved as 1 or 0 and reopened without animation.
	@Override
	protected Parcelable onSaveInstanceState() {
		SavedState state = new SavedState(super.onSaveInstanceState());
		state.savedValue = isOpen ? 1 : 0;
		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState) state;
		super.onRestoreInstanceState(savedState.getSuperState());
		setOpen(savedState.savedValue != 0, false);
	}

    /**
     * Saved view state that carries one int after the superclass state.
     */
    static class SavedState extends View.BaseSavedState {
    	int savedValue;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: superclass state first, then the int.
            savedValue = in.readInt();
        }

        // used by SlidingPanel.onSaveInstanceState
        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        public static final Parcelable.Creator<SavedState> CREATOR 
        = new SavedStateCreator();
    }

    /**
     * Rebuilds SlidingPanel's saved state from a parcel.
     */
    static final class SavedStateCreator implements Parcelable.Creator<SavedState>
    {
     @Override
     public final SavedState createFromParcel(final Parcel in)
     {
      return new SavedState(in);
     }

     @Override
     public final SavedState[] newArray(final int size)
     {
      return new SavedState[size];
     }
    }
}
