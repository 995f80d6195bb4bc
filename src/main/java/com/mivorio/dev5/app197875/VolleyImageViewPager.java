/*
 * ViewPager that asks zoomable children whether they can pan before it pages. TouchImageView gets
 * dx unchanged, VolleyImageViewTouch answers through its own canScroll(dx), and any other view
 * gets the default check. When a child answers true, the pager leaves the drag to it.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class VolleyImageViewPager extends ViewPager {

	public VolleyImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		if (v instanceof TouchImageView) {
			TouchImageView imageView = (TouchImageView) v;
			return imageView.canScrollHorizontally(dx);
		}
		else if (v instanceof VolleyImageViewTouch) {
			VolleyImageViewTouch imageViewTouch = (VolleyImageViewTouch) v;
			return imageViewTouch.canScroll(dx);
		}
		else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
