package com.green.sdk;

/**
 * Answer of OtherUtils.HttpGetData: the response body, or why the request failed.
 */
public interface HttpCallBackInterface {

    void onSuccess(String result);

    void onFailure(String errorID);
}
