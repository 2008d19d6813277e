/*
 * Sends HTTP requests through the Apache client and saves a response body to a file. doPost sends
 * params as a UTF-8 form body, doGet appends them to the URL as a query string, and downloadFile
 * runs doGet and streams the entity into a local file while checking the app's network state per
 * chunk. Each call builds its own DefaultHttpClient with the same 5000 ms timeouts.
 */
package com.zentezo.android.heliar.utils;

import android.util.Log;

import com.zentezo.android.heliar.HeliarApp;
import com.zentezo.android.heliar.activities.PeriodReadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * HttpUtils 帮助类
 * 
 */
public class HttpUtils {

	public static HttpResponse doPost(String url, Map<String, Object> header, Map<String, Object> param) throws ClientProtocolException,
			IOException {

		HttpPost request = new HttpPost(url);
		HttpParams params = new BasicHttpParams();
		// Both limits are in milliseconds: 5000 ms to connect and 5000 ms of waiting for data on
		// the socket.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		// 设置请求体的header(参考api文档)
		if (header != null && header.size() > 0) {
			for (Iterator<String> iterator = header.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				// Header values must be Strings; any other type throws ClassCastException here, in
				// doGet as well.
				request.addHeader(key, (String) header.get(key));
			}
		}
		// 添加请求体的参数(参考api文档)
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (param != null && param.size() > 0) {
			for (Iterator<String> iterator = param.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				// Form values are cast to String too, unlike doGet, which calls toString on each
				// value.
				list.add(new BasicNameValuePair(key, (String) param.get(key)));
			}
		}

		// An empty or null param map still yields a form entity, so the POST carries an empty
		// body.
		request.setEntity(new UrlEncodedFormEntity(list, HTTP.UTF_8));
		// 发送请求,获取响应
		HttpClient client = new DefaultHttpClient(params);
		HttpResponse response = client.execute(request);
		//用于进行调试,在发送请求之后检查下返回的Header
		Header[] headers = response.getAllHeaders();
		// Response headers are only printed to standard output; the entity is returned unread for
		// the caller.
		System.out.println("headers.length:" + headers.length);
		for (int i = 0; i < headers.length; i++) {
			Header header1 = headers[i];
			System.out.println("headers[" + i + "]" + "header.Name:" + header1.getName() + "; header.Value:" + header1.getValue());
		}
		return response;
	}

	public static HttpResponse doGet(String url, Map<String, Object> header, Map<String, Object> param) throws ClientProtocolException,
			IOException {
		// For params {a=1, b=2} this builds "?a=1&b=2": every key but the last gets a trailing
		// "&", in the map's iteration order, with keys and values appended as given. With no
		// params the URL still ends in "?".
		String queryString = "?";
		if (param != null && param.size() > 0) {
			int count = 0;
			Iterator<String> iterator = param.keySet().iterator();
			int size = param.size(); // param是需要进行get请求的map,然后将map拼装成字符串,添加到url后.
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (count < size - 1) {
					queryString += key + "=" + param.get(key).toString() + "&";
				}
				if (count == size - 1) {
					queryString += key + "=" + param.get(key).toString();

				}
				count++;
			}
		}
		url = url + queryString;
		Log.i("HttpUtils", "doGet#url:" + url);
		// 创建Get请求
		HttpGet request = new HttpGet(url);
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		// 设置请求体的header(参考api文档)
		if (header != null && header.size() > 0) {
			for (Iterator<String> iterator = header.keySet().iterator(); iterator.hasNext();) {
				String key = iterator.next();
				request.addHeader(key, (String) header.get(key));
			}
		}
		// 发送请求,获取响应
		HttpClient client = new DefaultHttpClient(params);
		HttpResponse response = client.execute(request);

		return response;
	}

	/**
	 * 根据http方式下载文件
	 * 
	 * @param url
	 *            下载文件请求的url(根据需要,该请求的条件,如果另当别论).
	 * @param header
	 *            Http请求的header
	 * @param param
	 *            Http请求的参数
	 * @param localFile
	 *            需要存储到本地的File对象
	 * @throws ClientProtocolException
	 * @throws HeliarNetworkErrorException
	 * @throws IOException
	 */
	public static void downloadFile(String url, Map<String, Object> header, Map<String, Object> param, File localFile)
			throws ClientProtocolException, IOException, HeliarNetworkErrorException {

		// Header and params go through doGet, so the same query-string rules and timeouts apply.
		HttpResponse response = HttpUtils.doGet(url, header, param);
		HttpEntity entity = response.getEntity();
		// tricky code for checking user status
		PeriodReadActivity.isKickedOutServer = PeriodReadActivity.isKickedOutServer(response);

		// The entity reports a negative length when it is unknown, so the progress log can show
		// "count/-1".
		long length = entity.getContentLength();
		InputStream is = entity.getContent();
		FileOutputStream fileOutputStream = null;
		if (is != null) {
			Log.d("downloadProcess", "---------------start download---------------");
			fileOutputStream = new FileOutputStream(localFile);
			byte[] buf = new byte[1024];// each download size is 1k
			int ch = -1;
			int count = 0;
			while ((ch = is.read(buf)) != -1) {
				// The network state is checked after each chunk of up to 1024 bytes is read; if it
				// is off, the partial file is flushed and closed and HeliarNetworkErrorException
				// is thrown, leaving the partial data in localFile.
				if (HeliarApp.isNetworkEnable()) {
					fileOutputStream.write(buf, 0, ch);
					count += ch;
					Log.d("downloadProcess", count + "/" + length);
				} else {
					Log.e("downloadProcess", "network error");
					fileOutputStream.flush();
					fileOutputStream.close();
					throw new HeliarNetworkErrorException("network error");
				}
			}
			// With a known length of 2048 and only 1024 bytes written, this only logs a possible
			// break; the method still returns normally.
			if (length > 0 && count < length) {
				Log.d("downloadProcess", "maybe download has been broken:" + count + "/" + length);
			} else if (count == length){
				Log.d("downloadProcess", "download process has been finished");
			}
		}
		fileOutputStream.flush();
		fileOutputStream.close();
	}
}
