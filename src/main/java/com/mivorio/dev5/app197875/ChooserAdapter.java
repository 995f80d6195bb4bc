/*
 * Turns the activities of a ChooserModel into list rows for an ActivityChooserView popup. It can
 * hide the model's default activity and caps rows at maxActivityCount. When showAllItems is set,
 * it appends a final "see all" row of view type 1. It shares state with the chooser view: it reads
 * that view's adapter and its modelDataSetObserver. Every setter calls notifyDataSetChanged only
 * when a value actually changes, so redundant calls do not rebuild the list.
 */
package com.mivorio.dev5.app197875;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

final class ChooserAdapter extends BaseAdapter {

	private ChooserModel dataModel;
	private boolean showDefaultActivity;
	private boolean highlightDefault;
	/**
	 * Row cap for activities, 4 by default. measureContentWidth lifts it to Integer.MAX_VALUE for
	 * the duration of that call only.
	 */
	private int maxActivityCount;
	private boolean showAllItems;
	final ActivityChooserView chooserView;

	private ChooserAdapter(ActivityChooserView chooserview) {
		super();
		chooserView = chooserview;
		maxActivityCount = 4;
		showDefaultActivity = true;
	}

	ChooserAdapter(ActivityChooserView chooserview, byte ignored) {
		this(chooserview);
	}

	/**
	 * Measures every row the model could show, not just the capped ones, and returns the widest.
	 * It does this by lifting the cap, measuring each row and then restoring the old cap.
	 */
	public final int measureContentWidth() {
		int oldMaxCount = maxActivityCount;
		maxActivityCount = Integer.MAX_VALUE;
		int maxWidth = 0;
		// UNSPECIFIED measures each row at its natural size.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int count = getCount();
		View view = null;
		for (int position = 0; position < count; position++) {
			// Passes the previous row back in as convertView, so one view is reused for every
			// measurement. The null parent is accepted because the layout is inflated without
			// attaching.
			view = getView(position, view, null);
			view.measure(widthSpec, heightSpec);
			maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
		}

		// Restores the cap directly without notifying, so the temporary change is never seen by
		// the list.
		maxActivityCount = oldMaxCount;
		return maxWidth;
	}

	public final void setMaxActivityCount(int count) {
		if (maxActivityCount != count) {
			maxActivityCount = count;
			notifyDataSetChanged();
		}
	}

	public final void setDataModel(ChooserModel chooser) {
		// Unregisters the observer from the model held by the chooser view's adapter, but only
		// while the view is shown. An IllegalStateException from unregistering is ignored, so the
		// new model is still installed.
		ChooserModel currentModel = chooserView.adapter.dataModel;
		if (currentModel != null && chooserView.isShown()) {
			try {
			currentModel.unregisterObserver(chooserView.modelDataSetObserver);
			} catch(IllegalStateException e) {
			}
		}
		dataModel = chooser;
		if (chooser != null && chooserView.isShown()) {
			chooser.registerObserver(chooserView.modelDataSetObserver);
		}
		notifyDataSetChanged();
	}

	public final void setShowAllItems(boolean showAll) {
		if (showAllItems != showAll) {
			showAllItems = showAll;
			notifyDataSetChanged();
		}
	}

	public final void setShowDefaultAndHighlight(boolean showDefault, boolean highlight) {
		if (showDefaultActivity != showDefault || highlightDefault != highlight) {
			showDefaultActivity = showDefault;
			highlightDefault = highlight;
			notifyDataSetChanged();
		}
	}

	public final ResolveInfo getDefaultActivity() {
		return dataModel.getDefaultActivity();
	}

	public final int getActivityCount() {
		return dataModel.getActivityCount();
	}

	public final int getMaxActivityCount() {
		return maxActivityCount;
	}

	public final ChooserModel getDataModel() {
		return dataModel;
	}

	public final boolean isShowDefaultActivity() {
		return showDefaultActivity;
	}

	@Override
	public final int getCount() {
		// Worked example: 6 activities with the default hidden and present gives 5. The cap of 4
		// then gives 4, and the see-all row makes 5.
		int activityCount = dataModel.getActivityCount();
		if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
			activityCount--;
		}
		int count = Math.min(activityCount, maxActivityCount);
		if (showAllItems) {
			count++;
		}
		return count;
	}

	@Override
	public final Object getItem(int position) {
		switch (getItemViewType(position)) {
			case 0:
				break;
			case 1:
				return null;
			default:
				throw new IllegalArgumentException();
		}
		// When the default is hidden, row positions are shifted by one into model indexes, so row
		// 0 reads model index 1.
		if (!showDefaultActivity && dataModel.getDefaultActivity() != null) {
			position++;
		}
		return dataModel.getActivity(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final int getItemViewType(int position) {
		// Only the last row can be the see-all row, and only when showAllItems is set.
		if (showAllItems && position == getCount() - 1) {
			return 1;
		} else {
			return 0;
		}
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		switch (getItemViewType(position)) {
			case 0:
				// Reuses a recycled view only if it is a normal item row. A see-all view carries
				// id 1 and fails this test, so it is re-inflated.
				if (view == null || view.getId() != R.id.abs__list_item) {
					view = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
				}
				PackageManager packageManager = chooserView.context.getPackageManager();
				ImageView iconView = (ImageView) view.findViewById(R.id.abs__icon);
				ResolveInfo info = (ResolveInfo) getItem(position);
				iconView.setImageDrawable(info.loadIcon(packageManager));
				TextView labelView = (TextView) view.findViewById(R.id.abs__title);
				labelView.setText(info.loadLabel(packageManager));
				if (ActivityChooserView.supportsActivated) {
					// Highlights only row 0, and only while the default is shown in the list and
					// highlighting is on.
					if (showDefaultActivity && position == 0 && highlightDefault) {
						view.setActivated(true);
					} else {
						view.setActivated(false);
					}
				}
				break;
			case 1:
				// Marks the see-all view with id 1 so that it is recognised on reuse. Its label is
				// set once, at inflation.
				if (view == null || view.getId() != 1) {
					view = LayoutInflater.from(chooserView.getContext()).inflate(R.layout.abs__activity_chooser_view_list_item, parent, false);
					view.setId(1);
					TextView titleView = (TextView) view.findViewById(R.id.abs__title);
					titleView.setText(chooserView.context.getString(R.string.activity_chooser_view_see_all));
				}
				break;
			default:
				throw new IllegalArgumentException();
		}
		return view;
	}

	@Override
	public final int getViewTypeCount() {
		return 3;
	}
}
