/*
 * Builds a row with a label and a checkbox by inflating checkbox_view into itself, then styles the
 * label and the divider from Appearance; callers set the label and read or write the checked
 * state.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

public class CheckBoxView extends RootLayout {
	private TextView item;
	private CheckBox check;
	private View spacer;

	public CheckBoxView(Context context, LayoutInflater inflater) {
		super(context);
		initialize(inflater);
	}

	public void setLabel(String label) {
		item.setText(label);
	}

	public void setLabel(int resid) {
		item.setText(resid);
	}

	public CheckBox getCheckBox() {
		return this.check;
	}

	@Override
	public void showSpacer() {
		spacer.setVisibility(View.VISIBLE);
	}

	/**
	 * Reports false when the layout has no checkbox, rather than failing.
	 */
	public boolean getChecked() {
		return (check != null) ? check.isChecked() : false;
	}

	public void setChecked(boolean checked) {
		if (check != null)
			check.setChecked(checked);
	}

	private void initialize(LayoutInflater inflater) {
		inflater.inflate(R.layout.checkbox_view, this);

		item = (TextView) this.findViewById(R.id.text_label);
		if (item != null) {
			item.setTextColor(Appearance.app_label_text_color);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_label_text_size);
		}

		// No styling is applied to the checkbox itself.
		check = (CheckBox) this.findViewById(R.id.chkbox);

		// The divider starts hidden unless Appearance asks for it always; showSpacer can reveal it
		// later.
		spacer = this.findViewById(R.id.spacer);
		if (spacer != null) {
			spacer.setBackgroundColor(Appearance.app_space_line_color);
			spacer.setVisibility(Appearance.app_always_show_spacer ? View.VISIBLE
					: View.GONE);
		}
	}
}
