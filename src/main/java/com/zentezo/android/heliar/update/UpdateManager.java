/*
 * Checks a configured update server for a newer client, downloads the package and hands it to the
 * system installer, all through static methods that do their HTTP work on the calling thread.
 * checkUpdate sends the client version with phone, user-agent and channel headers. Status 900
 * means no update, and status 901 carries an XML body that is parsed into UpdateInfo; every other
 * outcome returns the info with update false. downloadUpdateFile first reports the download to the
 * same server, then streams the package into a fixed file and posts progress to a Handler.
 * installUpdate opens that same file, so it should run only after the download has returned
 * normally.
 */
package com.zentezo.android.heliar.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zentezo.android.heliar.R;
import com.zentezo.android.heliar.activities.service.HeliarService;
import com.zentezo.android.heliar.pub.ServiceManager;
import com.zentezo.android.heliar.utils.Configuration;
import com.zentezo.android.heliar.utils.Constant;
import com.zentezo.android.heliar.utils.FileSystem;
import com.zentezo.android.heliar.utils.HeliarUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>UpdateManager.java</p>
 * <p>自更新管理</p>
 *
 */
public class UpdateManager {

    /**
     * 强制更新
     */
    public static final int CODE_UPDATE_TYPE_FORCE_UPDATE = 1;

    /**
     * 更新
     */
    public static final int CODE_UPDATE_TYPE_UPDATE = 0;

    /**
     * update.server.url
     */
    public static String CONFIG_UPDATE_SERVER_URL = "update.server.url";

    /**
     * 应答编码
     */
    public static String RESPONSE_ENCODING = "utf-8";

    /**
     * 无需更新
     */
    public static int RESPONSE_CODE_NO_UPDATE = 900;

    /**
     * 需要更新
     */
    public static int RESPONSE_CODE_UPDATE = 901;

    /**
     * 应答正常
     */
    public static int RESPONSE_HTTP_STATUS_OK = 200;

    /**
     * 应答根节点
     */
    public static String NODE_RESPONSE = "response";

    /**
     * 属性：更新类型 0、更新；1、强制更新
     */
    public static String ATTR_UPDATE_TYPE = "updateType";

    /**
     * 属性：更新提示信息
     */
    public static String ATTR_SHOW_INFO = "show_info";

    /**
     * 属性：最新版本
     */
    public static String ATTR_VERSION = "version";

    /**
     * 属性：安装包下载地址
     */
    public static String ATTR_URL = "url";

    /**
     * 请求变量：连接超时时间
     */
    public static int CONFIG_TIMEOUT_CONNECTION = 5000;

    /**
     * 请求变量：传输超时时间
     */
    public static int CONFIG_TIMEOUT_SOCKET = 5000;

    /**
     * HTTP请求参数（终端版本号）
     */
    public static String HTTP_PARAMETER_CLIENT_VERSION = "clientVer";

    /**
     * 更新文件名
     */
    public static String UPDATE_FILENAME = "heliar_update.apk";

    /**
     * MIME type set on the installer intent in installUpdate; together with ACTION_VIEW it asks
     * the system to open the file as an installable package.
     */
    public static String CONTENT_TYPE_APK = "application/vnd.android.package-archive";

    /**
     * writeApkFile and installUpdate both resolve the package through this method, so installation
     * opens the file the download wrote. Each download replaces the previous file because the
     * stream is not opened in append mode.
     */
    public static File getUpdateFile() {
        File updateFile = new File(ServiceManager.getInstance().getFileStorageService().getHeliarHomeDirectory(),
                UPDATE_FILENAME);
        return updateFile;
    }

    /**
     *  下载安装包
     */
    public static void downloadUpdateFile(Context context, UpdateInfo updateInfo, Handler handler) {
        // 下载安装包的统计
        updateServerDownloadInfo(context);

        // HttpClient
        fetchApkFile(context, updateInfo, handler);
    }

    /**
     * Streams the package at updateInfo's url into the update file, and accepts only status 200.
     */
    private static void fetchApkFile(Context context, UpdateInfo updateInfo, Handler handler) {
        HttpClient client = new DefaultHttpClient();
        Log.d("Heliar-Log", updateInfo.getUrl());
        HttpGet get = new HttpGet(updateInfo.getUrl());

        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == RESPONSE_HTTP_STATUS_OK) {

                HttpEntity entity = response.getEntity();
                writeApkFile(context, handler, entity);
            } else {
                // This throw sits inside the try, so the catch below wraps it a second time: the
                // caller gets an UpdateException whose cause holds the status message, such as
                // "code:404".
                throw new UpdateException("Download Install APK Failure. code:"
                        + response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            Log.e("Heliar-Log", e.getMessage());
            // Every network, file or status failure reaches the caller as an unchecked
            // UpdateException, unlike the check path, which only logs.
            throw new UpdateException(e);
        }
    }

    /**
     * 写入安装包并通过handler通知下载进度
     *
     * @param context
     * @param handler
     * @param entity
     * @throws IOException
     * @throws FileNotFoundException
     */
    private static void writeApkFile(Context context, Handler handler, HttpEntity entity) throws IOException,
            FileNotFoundException {

        long length = entity.getContentLength();
        InputStream is = entity.getContent();
        FileOutputStream fileOutputStream = null;
        if (is != null) {
            fileOutputStream = new FileOutputStream(getUpdateFile());
            byte[] buf = new byte[1024];
            int ch = 0;
            int count = 0;
            // Each read writes up to 1024 bytes, adds them to count and then posts one progress
            // message, so a 10240-byte body takes ten messages when every read fills the buffer.
            while ((ch = is.read(buf)) != -1) {
                fileOutputStream.write(buf, 0, ch);
                count += ch;
                // Progress text is the localized downloading label, a newline, then
                // "(received/total)", with both sizes formatted to two decimals; total is the
                // entity's Content-Length.
                String downloadingProgress = context.getResources().getString(R.string.update_downloading) + "\n"
					+ String.format("(%s/%s)", FileSystem.formatFileSize(count, 2), FileSystem.formatFileSize(length, 2));
                // The bundle carries STEP_DOWNLOADING under KEY_UPDATE_CLIENT and the text under
                // KEY_UPDATE_MESSAGE; both keys are defined by HeliarService.
                Message message = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt(HeliarService.KEY_UPDATE_CLIENT, HeliarService.STEP_DOWNLOADING);
				b.putString(HeliarService.KEY_UPDATE_MESSAGE, downloadingProgress);
				message.setData(b);
				handler.sendMessage(message);
            }

        }
        // The file is flushed and closed only after the whole body has been read.
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    /**
     * Starts the installer on the update file without checking its size or contents, so it relies
     * on downloadUpdateFile having returned without an exception.
     */
    public static void installUpdate(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(getUpdateFile()), CONTENT_TYPE_APK);
        context.startActivity(intent);
    }

    /**
     * update check.
     *
     * @return
     */
    public static UpdateInfo checkUpdate(Context context) {
        UpdateInfo updateInfo = new UpdateInfo();
        // Marks the result as no update before any network call, so every path that does not
        // successfully parse a 901 body returns update false.
        setUpdateFailureInfo(updateInfo);
        String url = getUpdateUrl();
        return fetchUpdateInfo(context, updateInfo, url);
    }

    /**
     * Appends the client version as the only query parameter, so the configured base must not
     * already contain a query: base B with version 2.1 gives B?clientVer=2.1.
     */
    private static String getUpdateUrl() {
        String url = Configuration.getInstance().getConfiguration(CONFIG_UPDATE_SERVER_URL);
        String ver = HeliarUtils.getVersion();
        url = url + "?" + HTTP_PARAMETER_CLIENT_VERSION + "=" + ver;
        Log.d("Heliar-Log", "check update url = " + url);
        return url;
    }

    /**
     * Reports a download by sending the check URL with logType=1 added. The response is only
     * logged and errors are swallowed, so a failed report never stops the download that follows in
     * downloadUpdateFile.
     */
    public static void updateServerDownloadInfo(Context context) {
        String url = Configuration.getInstance().getConfiguration(CONFIG_UPDATE_SERVER_URL);
        String ver = HeliarUtils.getVersion();
        url = url + "?" + HTTP_PARAMETER_CLIENT_VERSION + "=" + ver + "&logType=" + 1;
        Log.d("Heliar-Log", "update server download count url = " + url);
        synchronized (ver) {

            // Uses the same headers and the same 5000 ms connection and socket limits as
            // fetchUpdateInfo.
            HttpGet httpGet = new HttpGet(url);
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, CONFIG_TIMEOUT_CONNECTION);
            HttpConnectionParams.setSoTimeout(httpParameters, CONFIG_TIMEOUT_SOCKET);
            String channel = HeliarUtils.getChannel();
            String userAgent = HeliarUtils.getUserAgent();
            String phone = HeliarUtils.getPhoneNumber(context);

            httpGet.setHeader(Constant.HTTP_HEADER_X_UP_CALLING_UP_ID, phone);
            httpGet.setHeader(Constant.HTTP_HEADER_USER_AGENT, userAgent);
            httpGet.setHeader(Constant.HTTP_HEADER_CHANNEL, channel);

            try {
                HttpClient httpClient = new DefaultHttpClient(httpParameters);
                HttpResponse response = httpClient.execute(httpGet);
                Log.d("Heliar-Log", "updateServerDownloadInfo#statusCode:" + response.getStatusLine().getStatusCode());

            } catch (Exception e) {
                Log.e("Heliar-Log", e.getMessage(), e);
            }
        }
    }

    /**
     * http client.
     * update check.
     * @param context
     * @param updateInfo
     * @param url
     * @return
     */
    private static UpdateInfo fetchUpdateInfo(Context context, UpdateInfo updateInfo, String url) {
        // The three headers carry the phone number, user agent and channel from HeliarUtils.
        // CONFIG_TIMEOUT_CONNECTION caps connecting at 5000 ms, and CONFIG_TIMEOUT_SOCKET caps
        // waiting for data at 5000 ms.
        HttpGet httpGet = new HttpGet(url);
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONFIG_TIMEOUT_CONNECTION);
        HttpConnectionParams.setSoTimeout(httpParameters, CONFIG_TIMEOUT_SOCKET);
        String channel = HeliarUtils.getChannel();
        String userAgent = HeliarUtils.getUserAgent();
        String phone = HeliarUtils.getPhoneNumber(context);

        httpGet.setHeader(Constant.HTTP_HEADER_X_UP_CALLING_UP_ID, phone);
        httpGet.setHeader(Constant.HTTP_HEADER_USER_AGENT, userAgent);
        httpGet.setHeader(Constant.HTTP_HEADER_CHANNEL, channel);

        try {
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpResponse response = httpClient.execute(httpGet);
            Log.d("Heliar-Log", "statusCode:" + response.getStatusLine().getStatusCode());
            // Response headers are only printed to standard output and play no part in the result.
            Header[] headersU = response.getAllHeaders();
            System.out.println("headersU.length:" + headersU.length);
            for (int i = 0; i < headersU.length; i++) {
                Header header = headersU[i];
                System.out.println("headersU[" + i + "]" + "header.Name:" + header.getName() + "; header.Value:"
                        + header.getValue());
            }
            // The server signals the outcome through non-standard status codes rather than the
            // body; 900 keeps the failure state set by checkUpdate.
            if (response.getStatusLine().getStatusCode() == RESPONSE_CODE_NO_UPDATE) {
                return updateInfo;
            } else if (response.getStatusLine().getStatusCode() == RESPONSE_CODE_UPDATE) {
                // Only a 901 reply has its body read, decoded as UTF-8 and parsed. Any other
                // status, such as 200 or 500, falls through to the final return with update false.
                String responseContent = EntityUtils.toString(response.getEntity(), RESPONSE_ENCODING);
                Log.d("Heliar-Log", responseContent);
                return parseUpdateInfo(responseContent, updateInfo);
            }

        } catch (Exception e) {
            // Network and decoding errors are logged and swallowed, so the caller always gets an
            // UpdateInfo rather than an exception.
            Log.e("Heliar-Log", e.getMessage(), e);
        }
        return updateInfo;
    }

    /**
     * setUpdateSuccessInfo sets update to true first and then fills fields in order. A later
     * failure resets the flag to false but leaves any fields already filled, such as the update
     * type.
     */
    private static UpdateInfo parseUpdateInfo(String responseContent, UpdateInfo updateInfo) {
        try {

            Element responseElement = getUpdateResponseRootElement(responseContent);
            setUpdateSuccessInfo(updateInfo, responseElement);

        } catch (Exception e) {
            Log.e("Heliar-Log", e.getMessage(), e);
            setUpdateFailureInfo(updateInfo);
        }
        return updateInfo;
    }

    private static void setUpdateFailureInfo(UpdateInfo updateInfo) {
        updateInfo.setUpdate(false);
    }

    private static void setUpdateSuccessInfo(UpdateInfo updateInfo, Element responseElement) throws Exception {
        updateInfo.setUpdate(true);

        // DOM getAttribute returns an empty string for an absent attribute. A missing or empty
        // updateType leaves the type untouched, and "0" or "1" is stored. "2" reaches the default
        // branch, and a non-number makes parseInt throw; both turn the whole result into a
        // failure.
        String updateTypeStr = responseElement.getAttribute(ATTR_UPDATE_TYPE);
        if (updateTypeStr != null && !updateTypeStr.equals("")) {
            int updateType = Integer.parseInt(updateTypeStr);
            Log.d("Heliar-Log", "updateType:" + updateType);
            switch (updateType) {
            case CODE_UPDATE_TYPE_UPDATE:
            case CODE_UPDATE_TYPE_FORCE_UPDATE:
                updateInfo.setUpdateType(updateType);
                break;
            default:
                throw new Exception();
            }
        }
        // version and show_info are stored as given, even when empty; among these attributes only
        // url is required.
        String version = responseElement.getAttribute(ATTR_VERSION);
        updateInfo.setVersion(version);
        String showInfo = responseElement.getAttribute(ATTR_SHOW_INFO);
        updateInfo.setShowInfo(showInfo);
        String url = responseElement.getAttribute(ATTR_URL);
        if (url != null && !url.equals("")) {
            updateInfo.setUrl(url);
        } else {
            throw new Exception();
        }
        // Detail is the full text content of the root element, including the text of all its
        // descendants.
        String detail = responseElement.getTextContent();
        updateInfo.setUpdateDetail(detail);
    }

    private static Element getUpdateResponseRootElement(String responseContent) throws ParserConfigurationException,
            SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // 禁止DOCTYPE声明，防止外部实体注入
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时按默认配置继续
        }
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Parsing runs on the in-memory string. With DOCTYPE disallowed, a reply that contains one
        // makes this throw, and parseUpdateInfo reports that as update false.
        Document dom = builder.parse(new InputSource(new StringReader(responseContent)));
        // Attributes are read from the root element whatever its tag name; it is never compared
        // with NODE_RESPONSE.
        Element responseElement = dom.getDocumentElement();
        return responseElement;
    }
}
