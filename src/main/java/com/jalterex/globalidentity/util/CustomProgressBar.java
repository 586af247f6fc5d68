/*
 * A dialog with no title bar, styled by Theme_Dialog1, whose whole content is the progress_bar
 * layout.
 */
package com.jalterex.globalidentity.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

import com.jalterex.globalidentity.R;

public class CustomProgressBar extends Dialog {

	// progress_bar
	private ProgressBar mProgress;

	public CustomProgressBar(Context context) {
		super(context, R.style.Theme_Dialog1);
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress_bar);
		mProgress = (ProgressBar) findViewById(R.id.progress_bar);
	}
}
