/*
 * Collapsible preference block: drawView inflates a frame with a clickable title bar, fills the
 * title and description, inserts the subclass's layout from getPreferenceContentLayoutId into
 * preferenceContentView, then calls initPreference. Tapping the bar flips folding through
 * setFolding, which swaps the open or close icon and shows or hides the content. Both the int and
 * the String constructors are supported; drawView falls back to the String texts when an int id
 * fails.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentezo.android.heliar.R;

/**
 * 复合类型视图,包括一标题和标题栏，可折叠展开
 * 
 */
public abstract class ComplexPreferenceView extends PreferenceView {

	protected boolean folding = false; // 折叠还是展开
	protected ImageView preferenceStatusIcon;
	protected LinearLayout preferenceContentView; // 大的高度自适应容器
	protected View preferenceView; // 开始就会调用的

	/**
	 * The title resource id is passed for the description as well, so the description row shows
	 * the title text.
	 */
	public ComplexPreferenceView(Context context, int resPreferenceTitle,
			int resPreferenceDescription) {
		// pre去掉描述
		super(context, resPreferenceTitle, resPreferenceTitle);

	}

	public ComplexPreferenceView(Context context, String prePreferenceTitle,
			String prePreferenceDescription) {
		super(context, prePreferenceTitle, prePreferenceDescription);
	}

	public abstract int getPreferenceContentLayoutId();

	public View drawView() {
		preferenceView = getViewFromLayoutXML(R.layout.heliar_ui_preference_complex_view);
		RelativeLayout categoryTitleBar = (RelativeLayout) preferenceView
				.findViewById(R.id.complexPreferenceBar);
		preferenceStatusIcon = (ImageView) preferenceView
				.findViewById(R.id.complexPreferenceStatusIcon);

		TextView preferenceTitleView = (TextView) preferenceView
				.findViewById(R.id.complexPreferenceTitle);
		// With the String constructor the int ids stay 0, and setText(0) throws
		// Resources.NotFoundException, so the catch shows resPreTitle instead.
		try {
			preferenceTitleView.setText(resPreferenceTitle);
		} catch (Exception e) {
			preferenceTitleView.setText(resPreTitle);
		}

		TextView preferenceDescView = (TextView) preferenceView
				.findViewById(R.id.complexPreferenceDesc);
		try {
			preferenceDescView.setText(resPreferenceDescription);

		} catch (Exception e) {
			preferenceDescView.setText(resPreDescription);
		}

		// 事件监听器
		categoryTitleBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("Heliar-Log", "ComplexPreference click");
				// Toggles the current fold state; content starts visible, unfolded.
				setFolding(!folding);
			}
		});
		preferenceContentView = (LinearLayout) preferenceView
				.findViewById(R.id.complexPreferenceContent);
		// The subclass content is added before initPreference so the subclass can find its widgets
		// inside it.
		preferenceContentView
				.addView(getViewFromLayoutXML(getPreferenceContentLayoutId()));

		initPreference();

		return preferenceView;
	}

	public View getContentView() {
		return preferenceContentView;
	}

	/**
	 * Needs drawView first, because preferenceStatusIcon and preferenceContentView are null until
	 * then.
	 */
	public void setFolding(boolean folding) {
		this.folding = folding;
		if (folding) {
			preferenceStatusIcon
					.setImageResource(R.drawable.heliar_ui_category_close);
			preferenceContentView.setVisibility(View.GONE);
		} else {
			preferenceStatusIcon
					.setImageResource(R.drawable.heliar_ui_category_open);
			preferenceContentView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 获取preference的描述
	 * 
	 * @return 描述
	 */
	public String getResPreStringDescription() {
		return resPreDescription;
	}

	/**
	 * 设置preference的描述
	 * 
	 * @param resPreferenceDescription
	 *            描述
	 */
	public void setResPreStringDescription(String resPreferenceDescription) {
		// Also needs drawView to have run, since it looks up the description view inside
		// preferenceView.
		this.resPreDescription = resPreferenceDescription;
		TextView preferenceDescView = (TextView) preferenceView
				.findViewById(R.id.complexPreferenceDesc);
		preferenceDescView.setText(this.resPreDescription);

	}
}
