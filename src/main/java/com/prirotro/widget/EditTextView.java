/*
 * Builds a labelled text-entry row by inflating edit_text_view into itself and styling the label,
 * editor and divider from Appearance. Callers then set the label, hint, text, length limit or
 * read-only mode. They can also switch the editor between hidden and visible password input,
 * optionally through a toggle button whose clicks flip the security field.
 */
package com.prirotro.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class EditTextView extends RootLayout {
	private TextView item;
	private EditText editor;
	private View spacer;
	private ImageButton toggle;
	
	/**
	 * Tracks the mode last chosen by setSecurityInput, so the toggle knows which way to flip.
	 */
	private boolean security = false;

	public EditTextView(Context context, LayoutInflater inflater) {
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
	 * Hides the label and gives the editor zero width with weight 1, so it takes the row's free
	 * space.
	 */
	public void setInputBoxStyle() {
		item.setVisibility(View.GONE);
		editor.setLayoutParams(new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		editor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	}

	public void setHint(String text) {
		editor.setHint(text);
	}

	public void setHint(int resid) {
		editor.setHint(resid);
	}

	public void setText(String text) {
		editor.setText(text);
	}

	public void setText(int resid) {
		editor.setText(resid);
	}

	public void setTextColor(int color) {
		editor.setTextColor(color);
	}

	/**
	 * Replaces any existing filters with one length cap; for example, len 20 stops input after 20
	 * characters.
	 */
	public void setTextLimit(int len) {
		InputFilter[] filters = new InputFilter[1];
		filters[0] = new InputFilter.LengthFilter(len);
		editor.setFilters(filters);
	}

	/**
	 * Turning off focus keeps the keyboard from editing the text, and the touch, key and click
	 * listeners are cleared as well.
	 */
	public void setReadOnly() {
		editor.setFocusable(false);
		editor.setOnTouchListener(null);
		editor.setOnKeyListener(null);
		editor.setOnClickListener(null);
	}
	
	public String getText() {
		 return editor.getText().toString();
	}
	
	public void setDrawables(int left, int top, int right, int bottom) {
		if (editor != null) {
			editor.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		}
	}
	
	/**
	 * With hide false, the visible-password variation is added, so typed characters show instead
	 * of being masked.
	 */
	public void setSecurityInput(boolean hide) {
		security = hide;
		if (hide)
			editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else
			editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}

	/**
	 * A resid of 0 keeps the button's existing background; the click listener is attached even
	 * when the button is hidden.
	 */
	public void enableToogleSecurity(boolean enable, int resid) {
		if (toggle != null) {
			toggle.setVisibility(enable ? View.VISIBLE : View.GONE);
			if (resid != 0) {
				toggle.setBackgroundResource(resid);
			}
			toggle.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					setSecurityInput(! security);
				}
			});
		}
	}

	@Override
	public void showSpacer() {
		spacer.setVisibility(View.VISIBLE);
	}

	private void initialize(LayoutInflater inflater) {
		inflater.inflate(R.layout.edit_text_view, this);

		item = (TextView) this.findViewById(R.id.edit_text_label);
		if (item != null) {
			item.setTextColor(Appearance.app_label_text_color);
			item.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_label_text_size);
		}

		editor = (EditText) this.findViewById(R.id.edit_text);
		if (editor != null) {
			editor.setHintTextColor(Appearance.app_editor_hint_color);
			editor.setTextColor(Appearance.app_editor_text_color);
			editor.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Appearance.app_editor_text_size);
		}

		spacer = this.findViewById(R.id.spacer);
		if (spacer != null) {
			spacer.setBackgroundColor(Appearance.app_space_line_color);
			spacer.setVisibility(Appearance.app_always_show_spacer ? View.VISIBLE
					: View.GONE);
		}
		// The toggle is only looked up here; it stays inert until enableToogleSecurity wires it.
		toggle = (ImageButton) this.findViewById(R.id.btn_toggle);
	}
}
