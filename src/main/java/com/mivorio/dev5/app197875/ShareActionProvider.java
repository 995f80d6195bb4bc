/*
 * Supplies the share menu item's action view: each onCreateActionView builds a fresh
 * ActivityChooserView. Its adapter reads the ChooserModel looked up by context and the current
 * history file name, and the view carries the theme's share icon and a spoken description.
 * setShareIntent hands the intent to the model found under that same name. So
 * setShareHistoryFileName must come before both for the view and the intent to meet in one model.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;

/**
 * The share action item's provider (a menu item's actionProviderClass): its view is the app's
 * ActivityChooserView over the activities that answer the share intent, the choices remembered in
 * the history file.
 */
public class ShareActionProvider extends ActionProvider
{
 private final Context context;
 private String shareHistoryFileName = "share_history.xml";

 public ShareActionProvider(final Context context)
 {
  super(context);
  this.context = context;
 }

 @Override
 public View onCreateActionView()
 {
  ActivityChooserView view = new ActivityChooserView(context);
  view.adapter.setDataModel(ChooserModel.get(context, shareHistoryFileName));
  TypedValue shareDrawable = new TypedValue();
  // Passing true follows references, so resourceId names the drawable itself rather than the
  // attribute.
  context.getTheme().resolveAttribute(R.attr.actionModeShareDrawable, shareDrawable, true);
  view.expandActivitiesImage.setImageResource(shareDrawable.resourceId);
  view.expandActivitiesImage.setContentDescription(context.getString(R.string.abs__shareactionprovider_share_with));
  view.provider = this;
  return view;
 }

 public void setShareHistoryFileName(final String shareHistoryFileName)
 {
  this.shareHistoryFileName = shareHistoryFileName;
 }

 public void setShareIntent(final Intent shareIntent)
 {
  ChooserModel.get(context, shareHistoryFileName).setIntent(shareIntent);
 }
}
