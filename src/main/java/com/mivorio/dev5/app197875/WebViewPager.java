/*
 * ViewPager that defers to ExtendedWebView children by calling hasHorizontalScrollRoom with dx
 * negated; other views get the default ViewPager check.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y)
	{
		if (v instanceof ExtendedWebView) {
			ExtendedWebView flippingWebView = (ExtendedWebView) v;
			return flippingWebView.hasHorizontalScrollRoom(-dx);
		}
		else {
			return super.canScroll(v, checkV, dx, x, y);
		}
	}
}
