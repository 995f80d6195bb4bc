/*
 * Forwards change and invalidation events from a data model to the chooser view's adapter, so the
 * list rows rebuild or invalidate with it.
 */
package com.mivorio.dev5.app197875;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver {

	final ActivityChooserView chooserView;

	ChooserDataObserver(ActivityChooserView chooserview) {
		super();
		chooserView = chooserview;
	}

	@Override
	public final void onChanged() {
		super.onChanged();
		chooserView.adapter.notifyDataSetChanged();
	}

	@Override
	public final void onInvalidated() {
		super.onInvalidated();
		chooserView.adapter.notifyDataSetInvalidated();
	}
}
