/*
 * Builds a row with a label and a seek bar by inflating seekbar_view into itself, then styles the
 * label and the divider from Appearance; callers set the bar's maximum and move or read its
 * position.
 */
package com.prirotro.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarView extends RootLayout {
	private TextView item;
	private SeekBar seekBar;
	private View spacer;

	public SeekBarView(Context context, LayoutInflater inflater) {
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
	 * The bar runs from 0 to max; for example, after setRange(10), setProgress(15) lands on 10.
	 */
	public void setRange(int max) {
		seekBar.setMax(max);
	}

	public void setProgress(int progress) {
		seekBar.setProgress(progress);
	}

	public int getProgress() {
		return seekBar.getProgress();
	}

	@Override
	public void showSpacer() {
		spacer.setVisibility(View.VISIBLE);
	}

	private void initialize(LayoutInflater inflater) {
		inflater.inflate(R.layout.seekbar_view, this);

		item = (TextView) this.findViewById(R.id.text_label);
		if (item != null) {
			item.setTextColor(Appearance.app_label_text_color);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_label_text_size);
		}

		// The seek bar keeps the layout's styling; only the label and the divider are themed.
		seekBar = (SeekBar) this.findViewById(R.id.seek_bar);

		spacer = this.findViewById(R.id.spacer);
		if (spacer != null) {
			spacer.setBackgroundColor(Appearance.app_space_line_color);
			spacer.setVisibility(Appearance.app_always_show_spacer ? View.VISIBLE
					: View.GONE);
		}
	}
}
