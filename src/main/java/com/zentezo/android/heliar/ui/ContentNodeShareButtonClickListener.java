/*
 * Share button handler: on click it builds a plain-text ACTION_SEND intent whose subject is the
 * node title and whose text is the title, a newline, then the content, and opens a chooser titled
 * with the title.
 */
package com.zentezo.android.heliar.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.zentezo.android.heliar.pub.vo.ContentNode;

public class ContentNodeShareButtonClickListener implements View.OnClickListener{
	
	private ContentNode contentNode;
	private Activity activity;
	
	public ContentNodeShareButtonClickListener(Activity activity , ContentNode contentNode){
		this.contentNode = contentNode;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent intent=new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, contentNode.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT, contentNode.getTitle()+"\n"+contentNode.getContent());
		activity.startActivity(Intent.createChooser(intent, contentNode.getTitle()));
	}
	

}
