package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zentezo.android.heliar.R;

/**
 * Shows the help text, started from the Help menu item through HeliarService.help().
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heliar_ui_help);
	}
}
