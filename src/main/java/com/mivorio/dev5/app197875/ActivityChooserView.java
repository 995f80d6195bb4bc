/*
 * Builds the chooser from a single inflated content view that holds two FrameLayout buttons, with
 * one ChooserClickListener serving every click, long click, row click and dismissal.
 * ChooserAdapter sits between the ChooserModel and a lazily created IcsListPopupWindow. showPopup
 * sets the adapter's row limit and its default-row mode before showing the popup. Each layout pass
 * reopens or dismisses the popup, so the rows follow size changes. The model observer is
 * registered on attach and removed on detach.
 */
package com.mivorio.dev5.app197875;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.actionbarsherlock.internal.widget.IcsListPopupWindow;
import com.actionbarsherlock.view.ActionProvider;

/**
 * The share action's view: a button with the most chosen activity (once anything has been chosen)
 * and a button that opens a popup list of the activities of its ChooserModel. ChooserAdapter fills
 * the list, ChooserClickListener answers the buttons and rows, ChooserModelObserver keeps the
 * buttons up to date and ChooserDataObserver the list.
 */
public class ActivityChooserView extends ViewGroup
{
 /**
  * Read once when the class loads: API level 11 or higher.
  */
 static final boolean supportsActivated = Build.VERSION.SDK_INT >= 11;

 final Context context;
 final ChooserAdapter adapter;
 /**
  * Registered with the data model in onAttachedToWindow and removed in onDetachedFromWindow.
  */
 final DataSetObserver modelDataSetObserver = new ChooserDataObserver(this);
 final FrameLayout defaultActivityButton;
 final FrameLayout expandActivitiesButton;
 final ImageView expandActivitiesImage;
 /**
  * While true, the popup lists the default activity and highlights it.
  */
 boolean isSelectingDefaultActivity;
 /**
  * Comes from the initialActivityCount attribute, 4 when the attribute is absent.
  */
 int initialActivityCount;
 PopupWindow.OnDismissListener onDismissListener;
 /**
  * When set, it is told the sub-UI became visible each time the popup opens.
  */
 ActionProvider provider;

 private final ChooserClickListener callbacks;
 private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ChooserLayoutListener(this);
 private final ImageView defaultActivityImage;
 private final View content;
 /**
  * Kept so updateAppearance can put the background back after removing it while the default button
  * is hidden.
  */
 private final Drawable contentBackground;
 /**
  * The larger of half the screen width and the dialog width dimension. On a 720 px wide screen
  * with a 320 px dimension, this is 360 px.
  */
 private final int popupMaxWidth;
 /**
  * Created on first use by getListPopupWindow.
  */
 private IcsListPopupWindow listPopupWindow;

 public ActivityChooserView(final Context context)
 {
  this(context, null);
 }

 public ActivityChooserView(final Context context, final AttributeSet attrs)
 {
  super(context, attrs);
  this.context = context;
  TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SherlockActivityChooserView, 0, 0);
  initialActivityCount = ta.getInt(R.styleable.SherlockActivityChooserView_initialActivityCount, 4);
  Drawable expandDrawable = ta.getDrawable(R.styleable.SherlockActivityChooserView_expandActivityOverflowButtonDrawable);
  ta.recycle();
  // Attached to this view, so the findViewById calls below find the inflated children.
  LayoutInflater.from(context).inflate(R.layout.abs__activity_chooser_view, this, true);
  callbacks = new ChooserClickListener(this, (byte) 0);
  content = findViewById(R.id.abs__activity_chooser_view_content);
  contentBackground = content.getBackground();
  defaultActivityButton = (FrameLayout) findViewById(R.id.abs__default_activity_button);
  defaultActivityButton.setOnClickListener(callbacks);
  defaultActivityButton.setOnLongClickListener(callbacks);
  defaultActivityImage = (ImageView) defaultActivityButton.findViewById(R.id.abs__image);
  expandActivitiesButton = (FrameLayout) findViewById(R.id.abs__expand_activities_button);
  expandActivitiesButton.setOnClickListener(callbacks);
  expandActivitiesImage = (ImageView) expandActivitiesButton.findViewById(R.id.abs__image);
  expandActivitiesImage.setImageDrawable(expandDrawable);
  adapter = new ChooserAdapter(this, (byte) 0);
  // Every change to the adapter's data reaches ChooserModelObserver.
  adapter.registerDataSetObserver(new ChooserModelObserver(this));
  Resources resources = context.getResources();
  popupMaxWidth = Math.max(resources.getDisplayMetrics().widthPixels / 2, resources.getDimensionPixelSize(R.dimen.abs__config_prefDialogWidth));
 }

 /**
  * Opens the popup with at most maxActivityCount rows (Integer.MAX_VALUE: all), the last one
  * "see all" when more activities are left.
  */
 final void showPopup(final int maxActivityCount)
 {
  // A data model must be set on the adapter before the popup can open.
  if (null == adapter.getDataModel())
  {
   throw new IllegalStateException("No data model");
  }
  // Removed again by dismissPopup or on detach.
  getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  boolean defaultShown = VISIBLE == defaultActivityButton.getVisibility();
  // The default button's activity is not a list row, so it adds one to the limit. With a limit of
  // 4, the default shown and 6 activities, 6 > 5: three activity rows plus "see all". With 5
  // activities, there are up to four rows and no "see all".
  if (Integer.MAX_VALUE != maxActivityCount && adapter.getActivityCount() > maxActivityCount + (defaultShown ? 1 : 0))
  {
   adapter.setShowAllItems(true);
   adapter.setMaxActivityCount(maxActivityCount - 1);
  }
  else
  {
   adapter.setShowAllItems(false);
   adapter.setMaxActivityCount(maxActivityCount);
  }
  // When the popup is already open, only the adapter's limits change; its width, default row and
  // provider call are left as they are.
  IcsListPopupWindow popupWindow = getListPopupWindow();
  if (!popupWindow.isShowing())
  {
   // The default activity has its own button, so the list shows it only while choosing a new
   // default (highlighted) or when its button is hidden.
   if (isSelectingDefaultActivity || !defaultShown)
   {
    adapter.setShowDefaultAndHighlight(true, defaultShown);
   }
   else
   {
    adapter.setShowDefaultAndHighlight(false, false);
   }
   // Sized to the widest row, but never wider than popupMaxWidth.
   popupWindow.setContentWidth(Math.min(adapter.measureContentWidth(), popupMaxWidth));
   popupWindow.show();
   if (null != provider)
   {
    provider.subUiVisibilityChanged(true);
   }
   popupWindow.getListView().setContentDescription(context.getString(R.string.abs__activitychooserview_choose_application));
  }
 }

 final boolean dismissPopup()
 {
  // Does nothing when the popup is closed, and returns true either way.
  if (isShowingPopup())
  {
   getListPopupWindow().dismiss();
   if (getViewTreeObserver().isAlive())
   {
    getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
   }
  }
  return true;
 }

 final boolean isShowingPopup()
 {
  // Creates the popup window on first call, so this never returns on null.
  return getListPopupWindow().isShowing();
 }

 final IcsListPopupWindow getListPopupWindow()
 {
  // Anchored to this view and modal; the adapter and listeners are attached once, here.
  if (null == listPopupWindow)
  {
   listPopupWindow = new IcsListPopupWindow(getContext());
   listPopupWindow.setAdapter(adapter);
   listPopupWindow.setAnchorView(this);
   listPopupWindow.setModal(true);
   listPopupWindow.setOnItemClickListener(callbacks);
   listPopupWindow.setOnDismissListener(callbacks);
  }
  return listPopupWindow;
 }

 /**
  * The expand button works while there is a row to show; the default button shows the most
  * chosen activity once anything has been chosen.
  */
 final void updateAppearance()
 {
  // getCount counts rows, which may include the "see all" row.
  expandActivitiesButton.setEnabled(adapter.getCount() > 0);
  // The default button appears only once the model has history, meaning something has been chosen.
  if (adapter.getActivityCount() > 0 && adapter.getDataModel().getHistorySize() > 0)
  {
   defaultActivityButton.setVisibility(VISIBLE);
   defaultActivityImage.setImageDrawable(adapter.getDefaultActivity().loadIcon(context.getPackageManager()));
   adapter.setShowDefaultAndHighlight(isSelectingDefaultActivity, isSelectingDefaultActivity);
   content.setBackgroundDrawable(contentBackground);
  }
  else
  {
   defaultActivityButton.setVisibility(GONE);
   // The background is restored from contentBackground when the button reappears.
   content.setBackgroundDrawable(null);
   content.setPadding(0, 0, 0, 0);
  }
 }

 @Override
 protected void onAttachedToWindow()
 {
  super.onAttachedToWindow();
  ChooserModel dataModel = adapter.getDataModel();
  if (null != dataModel)
  {
   try
   {
    dataModel.registerObserver(modelDataSetObserver);
   }
   catch (IllegalStateException e)
   {
    // already registered by setDataModel while shown
   }
  }
 }

 @Override
 protected void onDetachedFromWindow()
 {
  super.onDetachedFromWindow();
  ChooserModel dataModel = adapter.getDataModel();
  if (null != dataModel)
  {
   try
   {
    dataModel.unregisterObserver(modelDataSetObserver);
   }
   catch (IllegalStateException e)
   {
    // not registered
   }
  }
  if (getViewTreeObserver().isAlive())
  {
   // Stops layout callbacks from reaching a view that is no longer attached.
   getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
  }
 }

 @Override
 protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
 {
  int heightSpec = heightMeasureSpec;
  // Without the default button the view is as tall as the action bar, like an action button.
  if (VISIBLE != defaultActivityButton.getVisibility())
  {
   // Forces the parent's height with EXACTLY. For example, a 48 px at-most spec becomes exactly 48
   // px.
   heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
  }
  measureChild(content, widthMeasureSpec, heightSpec);
  // The view takes exactly the size its content measured.
  setMeasuredDimension(content.getMeasuredWidth(), content.getMeasuredHeight());
 }

 @Override
 protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom)
 {
  content.layout(0, 0, right - left, bottom - top);
  // Reopening an open popup with the same maximum recomputes its rows after a size change.
  // dismissPopup does nothing when the popup is closed.
  if (isShowingPopup())
  {
   showPopup(adapter.getMaxActivityCount());
  }
  else
  {
   dismissPopup();
  }
 }
}
