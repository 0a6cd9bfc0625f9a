/*
 * LinearLayout that inflates a bordered frame and lets code append labelled input rows to an inner
 * container. The layout-inflation constructor runs initialize, which inflates grouped_text_view
 * into this view and finds items_container. addInputBoxView builds an EditTextView, and
 * addItemView appends it at full width with the group's row background.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A bordered group of rows, declared in layouts. Rows go into items_container; every row after
 * the first shows its spacer line.
 */
public class GroupedTextView extends LinearLayout {
	/**
	 * Found once in initialize; every row is added here, never to this view directly.
	 */
	private ViewGroup container;

	public GroupedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	/**
	 * A null label hides the label and lets the editor take the whole row. The box gets id as
	 * its view id, so the caller finds it with findViewById(id).
	 */
	public void addInputBoxView(int id, String label, String hint, boolean security) {
		EditTextView view = new EditTextView(getContext(), LayoutInflater.from(getContext()));
		view.setId(id);
		if (label != null)
			view.setLabel(label);
		else
			view.setInputBoxStyle();
		if (hint != null)
			view.setHint(hint);
		view.setSecurityInput(security);
		addItemView(view);
	}

	/**
	 * As above with the label from a string resource; labelRes 0 means no label.
	 */
	public void addInputBoxView(int id, int labelRes, String hint, boolean security) {
		addInputBoxView(id, labelRes != 0 ? getContext().getString(labelRes) : null, hint, security);
	}

	private void addItemView(RootLayout view) {
		// The first row gets no spacer, so divider lines fall only between rows.
		if (container.getChildCount() > 0) {
			view.showSpacer();
		}
		// 0 means no resource is configured, and the row keeps its own background.
		if (Appearance.app_group_view_backgroud != 0) {
			view.setBackgroundResource(Appearance.app_group_view_backgroud);
		}
		container.addView(view, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Appearance is read here, so it must be set before the layout holding this view is
	 * inflated.
	 */
	private void initialize() {
		setOrientation(VERTICAL);
		LayoutInflater.from(getContext()).inflate(R.layout.grouped_text_view, this);
		container = (ViewGroup) findViewById(R.id.items_container);
		if (Appearance.app_group_view_border != 0) {
			setBackgroundResource(Appearance.app_group_view_border);
		}
	}
}
