/*
 * Sends a user's feedback text to a configured server as a form-encoded HTTP POST on its own
 * thread, and reports the outcome to an Android Handler. A caller builds it with a context, the
 * text and a handler, then calls submit; the started thread runs run, which calls sendFeedBack.
 * The request carries device details from HeliarUtils as headers and carries the text in a single
 * form field. When a response arrives, its HTTP status code is posted under the key
 * HANDLER_FEEDBACK. Any exception posts FEEDBACK_CONECT_FAILURE instead, whose value 404 equals
 * the HTTP Not Found status.
 */
package com.zentezo.android.heliar.feedback;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.HandlerMessageUtils;
import com.zentezo.android.heliar.utils.HeliarUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class FeedBackManager extends Thread {

  /**
   * Configuration key whose value is the endpoint URL, looked up again on every send.
   */
  public static final String CONFIG_FEEDBACK_URL = "feedback.server.url";

  public static final String PARAMETER_FEEDBACK = "feedback";

  public static final int FEEDBACK_CONECT_FAILURE = 404;

  public static final int FEEDBACK_SUCCESS = 900;

  public static final int FEEDBACK_FAILURE = 901;

  public static final int FEEDBACK_FAILURE_REPEAT_SUBMIT = 902;

  /**
   * Timeouts in milliseconds. They are static and read when sendFeedBack runs, so a change affects
   * every later send from any instance.
   */
  public static int CONFIG_TIMEOUT_CONNECTION = 5000;

  public static int CONFIG_TIMEOUT_SOCKET = 5000;

  private Context context;

  private String feedbackContent;

  private Handler handler;

  public FeedBackManager(Context context, String feedbackContent, Handler handler) {
    this.context = context;
    this.feedbackContent = feedbackContent;
    this.handler = handler;
  }

  /**
   * 发送用户反馈到服务器
   */
  public void sendFeedBack() {
    String phoneNumber = HeliarUtils.getPhoneNumber(context);
    String channel = HeliarUtils.getChannel();
    String version = HeliarUtils.getVersion();
    String userAgent = HeliarUtils.getUserAgent();
    String url = Configuration.getInstance().getConfiguration(CONFIG_FEEDBACK_URL);
    // The URL is set inside the try below, so a missing or malformed one is reported too.
    HttpPost request = new HttpPost();

    // 参数设置
    HttpParams httpParams = new BasicHttpParams();
    // The connection timeout limits how long connecting may take; the socket timeout limits each
    // wait for data. Each is 5000 ms unless the statics are changed.
    HttpConnectionParams.setConnectionTimeout(httpParams, CONFIG_TIMEOUT_CONNECTION);
    HttpConnectionParams.setSoTimeout(httpParams, CONFIG_TIMEOUT_SOCKET);

    // 设置请求头
    request.setHeader("x-up-calling-line-id", phoneNumber);
    request.setHeader("user-agent", userAgent);
    request.setHeader("channel", channel);
    request.setHeader("clientVer", version);

    // 设置反馈内容
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair(PARAMETER_FEEDBACK, feedbackContent));

    try {
      request.setURI(new URI(url));
      // UTF-8 form encoding keeps non-ASCII feedback text, such as Chinese, intact in the body.
      request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
      DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
      HttpResponse response = httpClient.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      // Only the status code is used, and the response body is not read before the connection
      // manager shuts down. If execute throws, this line is skipped and the catch block runs.
      httpClient.getConnectionManager().shutdown();
      HandlerMessageUtils.sendMessage(handler, new String[] { "HANDLER_FEEDBACK" },
          new Object[] { statusCode });

    } catch (Exception e) {
      Log.e("Heliar-Log", e.getMessage(), e);
      HandlerMessageUtils.sendMessage(handler, new String[] { "HANDLER_FEEDBACK" },
          new Object[] { FEEDBACK_CONECT_FAILURE });
    }
  }

  /**
   * 启动线程方法，线程正式启动
   */
  public void submit() {
    // Thread.start may run only once per object, so calling submit a second time on the same
    // instance throws IllegalThreadStateException.
    this.start();
  }

  @Override
  public void run() {
    sendFeedBack();
  }

  public Context getContext() {
    return context;
  }

  /**
   * The setters change fields that sendFeedBack reads on the worker thread, so they only take
   * effect when called before submit.
   */
  public void setContext(Context context) {
    this.context = context;
  }

  public String getFeedbackContent() {
    return feedbackContent;
  }

  public void setFeedbackContent(String feedbackContent) {
    this.feedbackContent = feedbackContent;
  }
}
