/*
 * Label preference row: drawView inflates the label layout, keeps its panel, title and description
 * views, then calls initPreference for the subclass to fill them. Unlike the boolean row, it sets
 * no text itself. getLabelPreferenceView returns the inner panel, not the inflated root, and
 * returns null before drawView.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.R;

/**
 * Label视图，展示一个Label <br>
 * 主要展示登陆按钮
 * 
 */

public abstract class LabelPreferenceView extends PreferenceView {

	private View labelPreferenceView;
	private TextView mTitle, mDesc;
	private LinearLayout mPanel;

	public LabelPreferenceView(Context context, int resPreferenceTitle,
			int resPreferenceDescription) {
		super(context, resPreferenceTitle, resPreferenceDescription);
	}

	@Override
	public View drawView() {
		this.labelPreferenceView = getViewFromLayoutXML(R.layout.heliar_ui_preference_label_view);
		this.mPanel = (LinearLayout) labelPreferenceView
				.findViewById(R.id.unregist_label);
		this.mTitle = (TextView) labelPreferenceView
				.findViewById(R.id.unregist_title);
		this.mDesc = (TextView) labelPreferenceView
				.findViewById(R.id.unregist_desc);
		initPreference();
		return labelPreferenceView;
	}

	public LinearLayout getLabelPreferenceView() {
		return this.mPanel;
	}

}
