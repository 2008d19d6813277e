/*
 * An EditText whose context menu opens only while the editable flag is set. setEditable keeps the
 * flag and the cursor's visibility in step.
 */
package com.zentezo.android.heliar.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.widget.EditText;

public class HeliarContentNodeView extends EditText {
	private boolean editable = false;
	
	public HeliarContentNodeView(Context context) {
		super(context);
	}

	public HeliarContentNodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeliarContentNodeView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		// When not editable the menu is left empty, so no platform text actions are shown.
		if (editable){
			super.onCreateContextMenu(menu);	
		}
	}

	public void setEditable(boolean editable) {
		if (editable){
			this.editable  = true;
			this.setCursorVisible(true);
		}else{
			this.editable = false;
			this.setCursorVisible(false);
		}
	}
}
