/*
 * Observes the chooser model and, on every change, asks the chooser view to update its appearance.
 */
package com.mivorio.dev5.app197875;

import android.database.DataSetObserver;

final class ChooserModelObserver extends DataSetObserver {

	final ActivityChooserView chooserView;

	ChooserModelObserver(ActivityChooserView chooserview) {
		super();
		chooserView = chooserview;
	}

	@Override
	public final void onChanged() {
		super.onChanged();
		chooserView.updateAppearance();
	}
}
