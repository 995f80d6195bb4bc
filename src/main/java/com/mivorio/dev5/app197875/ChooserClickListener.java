/*
 * Routes every user action on an ActivityChooserView. A click on the default button closes the
 * popup and launches the default activity. A click on the expand button opens the popup in launch
 * mode. A long click on the default button opens it in default-selection mode. List clicks either
 * expand to every activity (the see-all row), set a new default, or launch the chosen activity.
 * The mode travels between these paths through the chooser view's isSelectingDefaultActivity flag.
 */
package com.mivorio.dev5.app197875;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

final class ChooserClickListener implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener
{


	final ActivityChooserView chooserView;
	private ChooserClickListener(ActivityChooserView view)	{
		chooserView = view;
	}


	ChooserClickListener(ActivityChooserView activitychooserview, byte ignored) {
		this(activitychooserview);
	}

	@Override
	public final void onClick(View view) {
		if(view == this.chooserView.defaultActivityButton)
		{
			this.chooserView.dismissPopup();
			ResolveInfo defaultActivity = this.chooserView.adapter.getDefaultActivity();
			// Resolves the default activity to its model index, then lets the model build the
			// intent. A null intent starts nothing.
			int index = this.chooserView.adapter.getDataModel().getActivityIndex(defaultActivity);
			Intent intent = this.chooserView.adapter.getDataModel().chooseActivity(index);
			if(intent != null)
			{
				this.chooserView.context.startActivity(intent);
			}
		} else
		if(view == this.chooserView.expandActivitiesButton)
		{
			// Clears selection mode so that a later list click launches an activity instead of
			// changing the default.
			this.chooserView.isSelectingDefaultActivity = false;
			this.chooserView.showPopup(this.chooserView.initialActivityCount);
		} else
		{
			// Any view other than the two chooser buttons throws.
			throw new IllegalArgumentException();
		}
	}

	@Override
	public final void onDismiss() {
		// On dismissal, notifies the external listener if one is set, and tells the provider its
		// sub-UI is no longer visible.
		if(this.chooserView.onDismissListener != null)
			this.chooserView.onDismissListener.onDismiss();
		if(this.chooserView.provider != null)
			this.chooserView.provider.subUiVisibilityChanged(false);
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id) {
		switch(((ChooserAdapter)adapterview.getAdapter()).getItemViewType(position))
		{
		default:
			throw new IllegalArgumentException();
		case 1:
			// The see-all row reopens the popup with no row cap.
			this.chooserView.showPopup(Integer.MAX_VALUE);
			return;
		case 0:
			this.chooserView.dismissPopup();
			if(this.chooserView.isSelectingDefaultActivity)
			{
				// Row 0 is skipped in selection mode, so it never changes the default.
				if(position > 0)
					this.chooserView.adapter.getDataModel().setDefaultActivity(position);
			} else
			{
				// Shifts the row into a model index the same way ChooserAdapter.getItem does, so
				// row 2 becomes index 3 when the default is hidden.
				if(!this.chooserView.adapter.isShowDefaultActivity())
					position++;
				Intent intent = this.chooserView.adapter.getDataModel().chooseActivity(position);
				if(intent != null)
				{
					this.chooserView.context.startActivity(intent);
				}
			}
			return;
		}
	}

	@Override
	public final boolean onLongClick(View view) {
		if(view == this.chooserView.defaultActivityButton)
		{
			// Enters selection mode only when the list has at least one row. The long click is
			// reported as consumed either way.
			if(this.chooserView.adapter.getCount() > 0)
			{
				this.chooserView.isSelectingDefaultActivity = true;
				this.chooserView.showPopup(this.chooserView.initialActivityCount);
			}
		}
		else
		{
			throw new IllegalArgumentException();
		}
		return true;
	}
}
