/*
 * Common LinearLayout base for the rows; showSpacer does nothing unless overridden.
 */
package com.prirotro.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class RootLayout extends LinearLayout {
	public RootLayout(Context ctx) {
		super(ctx);
	}
	
	public void showSpacer() {
	}
}
