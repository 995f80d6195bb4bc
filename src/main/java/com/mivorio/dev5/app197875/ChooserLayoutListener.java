/*
 * On each global layout while the chooser popup is showing, it dismisses the popup if the view is
 * no longer shown. Otherwise it calls show again to reposition the popup and tells the provider
 * that the sub-UI is visible.
 */
package com.mivorio.dev5.app197875;

import android.view.ViewTreeObserver;

final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	final ActivityChooserView chooserView;

	ChooserLayoutListener(ActivityChooserView chooserview) {
		chooserView = chooserview;
	}

	@Override
	public final void onGlobalLayout() {
		if (chooserView.isShowingPopup()) {
			if (!chooserView.isShown()) {
				chooserView.getListPopupWindow().dismiss();
			} else {
				chooserView.getListPopupWindow().show();
				if (chooserView.provider != null) {
					chooserView.provider.subUiVisibilityChanged(true);
				}
			}
		}
	}
}
