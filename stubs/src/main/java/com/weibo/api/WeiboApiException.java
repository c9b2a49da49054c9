// Stand-in for the maker's com.weibo.api.WeiboApiException: the unchecked failure of an API call,
// with the error code and message of its ExcepFactor.
package com.weibo.api;

public class WeiboApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WeiboApiException(ExcepFactor factor) {
        this(factor, factor.getErrorMessage());
    }

    public WeiboApiException(ExcepFactor factor, String message) {
        super(factor.getErrorCode() + ": " + message);
    }
}
