/*
 * Unchecked exception that fetchApkFile throws when a package download fails. All four
 * constructors pass straight to RuntimeException, so callers do not have to declare it.
 */
package com.zentezo.android.heliar.update;

/**
 * 
 * <code>UpdateException</code> 异常类
 *
 */
public class UpdateException extends RuntimeException {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 1L;

    public UpdateException() {
        super();
    }

    public UpdateException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UpdateException(String detailMessage) {
        super(detailMessage);
    }

    public UpdateException(Throwable throwable) {
        super(throwable);
    }

}
