/*
 * A dialog that shows a title, a message and either a spinner or a horizontal progress bar, each
 * from its own layout. The setters store the title, message, max and style in fields, and show
 * inflates the chosen layout and applies them, so they must be called before show. setMessage also
 * updates the text view directly once it exists. incrementProgressBy has an effect only after show
 * has looked up the progress bar.
 */
package com.zentezo.android.heliar.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentezo.android.heliar.R;

public class CustomProgressDialog extends Dialog {
	private static final int SPINNER_LAYOUT = R.layout.heliar_ui_progress_dialog;
	private static final int HORIZONTAL_LAYOUT = R.layout.heliar_ui_progress_dialog_horizon;
	public static final int STYLE_HORIZONTAL = 1;
	public static final int STYLE_SPINNER = 2;
	private Context context;
	private String title;
	private ProgressBar progressbar;
	private String message;
	private int max;

	/**
	 * Any value other than STYLE_HORIZONTAL falls back to the spinner layout in show.
	 */
	int style = STYLE_SPINNER;

	public CustomProgressDialog(Context context) {
		super(context);

		this.context = context;
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);

		this.context = context;
	}

	public CustomProgressDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		this.context = context;
	}

	/**
	 * Ignored before the first show, because progressbar is only assigned there.
	 */
	public void incrementProgressBy(int diff) {
		if (progressbar != null) {
			progressbar.incrementProgressBy(diff);
		}
	}

	public void setProgressStyle(int style) {
		this.style = style;
	}

	/**
	 * Sets the maximum allowed progress value, applied to the progress bar when the dialog is shown.
	 * 
	 * @param max
	 *            Maximum allowed progress value.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public void setTitle(int title) {
		this.title = context.getResources().getString(title);

		super.setTitle(this.title);
	}

	public void setTitle(String title) {
		this.title = title;

		super.setTitle(this.title);
	}

	public void setMessage(int message) {
		this.message = context.getResources().getString(message);

		// Before show no content view is set, so the lookup finds nothing and the stored text
		// waits for show to apply it.
		TextView messageView = (TextView) findViewById(R.id.progressDialogMessage);

		if (messageView != null) {
			messageView.setText(this.message);
		}
	}

	public void setMessage(String message) {
		this.message = message;

		TextView messageView = (TextView) findViewById(R.id.progressDialogMessage);

		if (messageView != null) {
			messageView.setText(this.message);
		}
	}

	@Override
	public void show() {
		// Dims whatever is behind the dialog to half brightness.
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		lp.dimAmount = 0.5f;
		this.getWindow().setAttributes(lp);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// The layout is chosen on every show, so a style change between shows applies the next
		// time.
		if (style == STYLE_HORIZONTAL) {
			this.setContentView(HORIZONTAL_LAYOUT);
		} else {
			this.setContentView(SPINNER_LAYOUT);
		}

		// Applies the stored title again after the content view is replaced.
		super.setTitle(this.title);

		TextView tv = (TextView) findViewById(R.id.progressDialogMessage);
		tv.setText(this.message);
		progressbar = (ProgressBar) findViewById(R.id.progressbar);
		// Uses the stored max, which is 0 if setMax was never called.
		progressbar.setMax(max);

		super.show();
	}
}
