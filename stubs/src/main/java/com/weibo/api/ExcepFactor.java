// Stand-in for the maker's com.weibo.api.ExcepFactor: the error kinds an API call fails with, each
// an error code and its message.
package com.weibo.api;

public final class ExcepFactor {

    public static final ExcepFactor E_DEFAULT = new ExcepFactor(10001, "system error");
    public static final ExcepFactor E_PARAM_ERROR = new ExcepFactor(10008, "param error");
    public static final ExcepFactor E_INPUT_IDS_LIMIT = new ExcepFactor(10010, "too many ids");

    private final int errorCode;
    private final String errorMessage;

    private ExcepFactor(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
