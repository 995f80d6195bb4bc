/*
 * Lets callers ask whether a WebView can still scroll horizontally in a given direction, built
 * from WebView's protected offset, range and extent computations.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Custom Web View class to allow exposure of hasHorizontalScrollRoom() method.
 */

public class ExtendedWebView extends WebView {

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedWebView(Context context) {
        super(context);
    }

    public final boolean hasHorizontalScrollRoom(int direction){
        boolean rc = false;
        int offset = computeHorizontalScrollOffset();
        // Range is the scrollable distance, content width minus visible width; a range of 0 means
        // the content fits, and the result stays false.
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range != 0){
            if (direction < 0){
                if (offset > 0)
                    rc = true;
            }
            else{
                // Example: content 1000 and extent 400 give range 600, so scrolling right reports
                // room while offset is at most 598.
                if (offset < range-1)
                    rc = true;
            }
        }
        return rc;
    }


}
