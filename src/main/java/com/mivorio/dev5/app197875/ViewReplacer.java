/*
 * Swaps a view for a freshly inflated layout at the same child index in the same parent, and
 * returns the new view.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewReplacer {

    public static View replaceView(View sourceView, int replacementLayout) {

        if(sourceView != null) {

            LayoutInflater layoutInflater = (LayoutInflater)sourceView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if(layoutInflater != null) {

                ViewGroup parent = (ViewGroup)sourceView.getParent();

                if(parent != null) {
                    // Records the index before removal so that the replacement takes the original
                    // slot.
                    int index = parent.indexOfChild(sourceView);
                    parent.removeView(sourceView);
                    // Inflates against the parent so the root gets matching layout params, but
                    // attachToRoot is false, so addView places it explicitly.
                    View replacement = layoutInflater.inflate(replacementLayout, parent, false);
                    parent.addView(replacement, index);
                    return replacement;
                }

            }

        }
        
        // Returns null when the view is null, no inflater is available, or the view has no parent.
        // Nothing is changed in those cases.
        return null;
    }

}
