/*
 * ImageViewTouch subclass that adds only the layout constructor, giving VolleyImageViewPager a
 * type to check.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class VolleyImageViewTouch extends ImageViewTouch {

	public VolleyImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
