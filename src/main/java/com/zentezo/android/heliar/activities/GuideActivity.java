package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zentezo.android.heliar.R;

/**
 * Shows the guide picture, started from the Guide menu item through HeliarService.guide().
 */
public class GuideActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.heliar_ui_guide);
	}
}
