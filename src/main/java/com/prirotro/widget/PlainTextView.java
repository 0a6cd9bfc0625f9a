/*
 * Builds a row holding a single text view by inflating plain_text_view into itself, styled with
 * the label color and size from Appearance; callers set the text, choose single-line mode or
 * center it.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class PlainTextView extends RootLayout {
		private TextView item;
		private View spacer;

		public PlainTextView(Context context, LayoutInflater inflater) {
			super(context);
			initialize(inflater);
		}

		public void setText(String text) {
			item.setText(text);
		}
		
		public void setText(int resid) {
			item.setText(resid);
		}
		
		/**
		 * Passing false lets long text wrap onto further lines.
		 */
		public void setSingleLine(boolean singleLine) {
			item.setSingleLine(singleLine);
		}

		public void centerText() {
			item.setGravity(Gravity.CENTER);
		}

		@Override
		public void showSpacer() {
			spacer.setVisibility(View.VISIBLE);
		}
		
		private void initialize(LayoutInflater inflater) {
			inflater.inflate(R.layout.plain_text_view, this);
			item = (TextView) findViewById(R.id.plain_text_view);
			if (item != null) {
				item.setTextColor(Appearance.app_label_text_color);
				item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
						Appearance.app_label_text_size);
			}
			// The divider follows the same rule as the other rows: it stays hidden unless
			// Appearance always shows it, until showSpacer is called.
			spacer = findViewById(R.id.spacer);
			if (spacer != null) {
				spacer.setBackgroundColor(Appearance.app_space_line_color);
				spacer.setVisibility(Appearance.app_always_show_spacer ? View.VISIBLE : View.GONE);
			}
		}
	}
