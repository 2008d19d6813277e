package com.zentezo.android.heliar.utils;

/**
 * <p>Constant.java</p>
 *
 */
public interface Constant {
    /**
     * http header：终端版本号
     */
    String HTTP_HEADER_CLIENT_VERSION = "clientVer";
    /**
     * http header
     */
    String HTTP_HEADER_USER_AGENT = "user-agent";

    /**
     * http header
     */
    String HTTP_HEADER_CHANNEL = "channel";

    /**
     * http header：终端的手机号码
     */
    String HTTP_HEADER_X_UP_CALLING_UP_ID = "x-up-calling-line-id";

    /**
     * uid变量
     */
    String X_UID = "x-uid";

}
