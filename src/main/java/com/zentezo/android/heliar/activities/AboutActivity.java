/*
 * Shows the client version stored in Preferences and lets the user send feedback text. Submission
 * goes through FeedBackManager, which gets feedbackHandler. The handler turns the result code
 * under HANDLER_FEEDBACK into a toast.
 */
package com.zentezo.android.heliar.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zentezo.android.heliar.Heliar;
import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.feedback.FeedBackManager;
import com.zentezo.android.heliar.preferences.Preferences;
import com.zentezo.android.heliar.utils.ContextFactory;

public class AboutActivity extends Activity {

	/**
	 * HANDLER_FEEDBACK is the Bundle key for the result code. FEEDBACK_CONECT_FAILURE shows the
	 * same message as FEEDBACK_FAILURE.
	 */
	public static final String HANDLER_FEEDBACK = "HANDLER_FEEDBACK";
	public static final int FEEDBACK_SUCCESS = 900;
	public static final int FEEDBACK_FAILURE = 901;
	public static final int FEEDBACK_FAILURE_REPEAT_SUBMIT = 902;
	public static final int FEEDBACK_CONECT_FAILURE = 404;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.heliar_ui_about);
		// get the version of HeliarClient
		Preferences preferences = Preferences.getInstance(this);
		String version = preferences.getHeliarVersion();
		TextView aboutVersion = (TextView) findViewById(R.id.aboutVersion);
		aboutVersion.setText(version);
		// Feedback functionate
		final EditText feedbackEditText = (EditText) findViewById(R.id.feedback_text);
		Button feedbackButton = (Button) findViewById(R.id.feedback_button);
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String feedbackContent = feedbackEditText.getText().toString();
				Log.e(Heliar.LOG_TAG, "Feedback = " + feedbackContent );
				// not allow to submit null content.
				if (feedbackContent == null || feedbackContent.equals("")) {
					tips(R.string.about_activity_feedback_tips_null);
				} else {
					FeedBackManager fm = new FeedBackManager(AboutActivity.this, feedbackContent, feedbackHandler);
					fm.submit();
					// This tip appears as soon as submit returns, before the handler's result
					// toast, so the user sees two toasts in turn.
					tips(R.string.about_activity_feedback_tips_readlysubmit);
				}
			}
		});
	}

	private void tips(int resTips) {
		Toast.makeText(ContextFactory.getInstance(), resTips, Toast.LENGTH_LONG).show();
	}

	Handler feedbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// A message without the key reads as 0, which matches no code and shows no toast.
			int handlerMsg = data.getInt(HANDLER_FEEDBACK);
			switch (handlerMsg) {
			case FEEDBACK_SUCCESS:
				tips(R.string.about_activity_feedback_tips_success);
				break;
			case FEEDBACK_FAILURE:
				tips(R.string.about_activity_feedback_tips_failure);
				break;
			case FEEDBACK_FAILURE_REPEAT_SUBMIT:
				tips(R.string.about_activity_feedback_tips_failure_repeat_submit);
				break;
			case FEEDBACK_CONECT_FAILURE:
				tips(R.string.about_activity_feedback_tips_failure);
				break;
			default:
				break;
			}
		}
	};
}
