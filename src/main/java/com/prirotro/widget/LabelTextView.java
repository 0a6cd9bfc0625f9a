/*
 * Builds a read-only row showing a label beside a value by inflating label_text_view into itself;
 * the label and the value get separate colors and sizes from Appearance. The divider and the
 * accessory image start hidden, and callers reveal them with showSpacer and showAccessory.
 * setButtonStyle turns the label into centered bold text.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LabelTextView extends RootLayout {
	private TextView item;
	private TextView value;
	private View spacer;
	private ImageView accessory;

	public LabelTextView(Context context, LayoutInflater inflater) {
		super(context);
		initialize(inflater);
	}

	public void setLabel(String label) {
		item.setText(label);
	}

	public void setLabel(int resid) {
		item.setText(resid);
	}

	/**
	 * Returns the label's current text as a String, whether it was set from a string or from a
	 * resource id.
	 */
	public String getLabel() {
		return item.getText().toString();
	}

	public void setText(String text) {
		value.setText(text);
	}

	public void setText(int resid) {
		value.setText(resid);
	}
	
	public String getText() {
		return value.getText().toString();
	}

	@Override
	public void showSpacer() {
		spacer.setVisibility(View.VISIBLE);
	}
	
	public void showAccessory() {
		accessory.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fake bold is drawn by the paint, so the label looks bold even without a bold typeface.
	 */
	public void setButtonStyle() {
		item.setGravity(Gravity.CENTER);
		item.getPaint().setFakeBoldText(true);
	}
	
	private void initialize(LayoutInflater inflater) {
		inflater.inflate(R.layout.label_text_view, this);

		item = (TextView) this.findViewById(R.id.text_label);
		if (item != null) {
			item.setTextColor(Appearance.app_label_text_color);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_label_text_size);
		}

		value = (TextView) this.findViewById(R.id.text_value);
		if (value != null) {
			value.setTextColor(Appearance.app_label_value_color);
			value.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_label_value_size);
		}

		spacer = this.findViewById(R.id.spacer);
		if (spacer != null) {
			spacer.setBackgroundColor(Appearance.app_space_line_color);
			spacer.setVisibility(Appearance.app_always_show_spacer ? View.VISIBLE : View.GONE);
		}
		
		accessory = (ImageView) this.findViewById(R.id.accessory);
		// Hidden here regardless of Appearance; only showAccessory brings it back.
		accessory.setVisibility(View.GONE);
	}
}
