/*
 * Boolean preference row: drawView inflates the boolean layout, fills the title and description
 * from the string resource ids held by PreferenceView, binds the check box, then hands off to the
 * subclass's initPreference. Subclasses read or set the value through the check box, and
 * getBooleanPreferenceValue returns null until drawView has run.
 */
package com.zentezo.android.heliar.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zentezo.android.heliar.R;

/**
 * 布尔类型的Preference
 *
 */
public abstract class BooleanPreferenceView extends PreferenceView {

	protected CheckBox booleanPreferenceValueView; //Boolean数值
	private View booleanPreferenceView; //Boolean preference 视图 
	private TextView title , desc; //标题、描述
	
	public BooleanPreferenceView(Context context, int resPreferenceTitle, int resPreferenceDescription) {
		super(context, resPreferenceTitle, resPreferenceDescription);
	}
	
	public View drawView(){
		this.booleanPreferenceView = getViewFromLayoutXML(R.layout.heliar_ui_preference_boolean_view);
		this.title =(TextView) booleanPreferenceView.findViewById(R.id.preferenceItemTitle);
		this.desc =(TextView) booleanPreferenceView.findViewById(R.id.preferenceItemDesc);
		this.title.setText(resPreferenceTitle);
		this.desc.setText(resPreferenceDescription);
		this.booleanPreferenceValueView = (CheckBox) this.booleanPreferenceView.findViewById(R.id.booleanPreferenceValue);
		
		// Called last so the subclass can already use booleanPreferenceValueView, for example to
		// load the saved value into it.
		initPreference();
		
		return this.booleanPreferenceView;
	}

	protected CheckBox getBooleanPreferenceValueView() {
		return booleanPreferenceValueView;
	}

	protected Boolean getBooleanPreferenceValue() {
		if(this.booleanPreferenceValueView!=null) return this.booleanPreferenceValueView.isChecked();
		return null;
	}

	/**
	 * 设置描述
	 */
	@Override
	public void setResPreferenceDescription(int resPreferenceDescription) {
		super.setResPreferenceDescription(resPreferenceDescription);
		// desc is bound only in drawView, so this override needs drawView to have run first.
		this.desc.setText(resPreferenceDescription);
	}
	
	
	
}
