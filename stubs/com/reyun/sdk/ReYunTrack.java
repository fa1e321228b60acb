// Stand-in for the ReYun tracking SDK, which no registry serves: it only logs each call with its
// arguments, under the tag "ReYunTrack".
package com.reyun.sdk;

import android.content.Context;
import android.util.Log;

public class ReYunTrack {

    private static void log(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args) {
            line.append(' ').append(arg);
        }
        Log.i("ReYunTrack", line.toString());
    }

    public static void initWithKeyAndChannelId(Context context, String appKey, String channelId) {
        log("initWithKeyAndChannelId", appKey, channelId);
    }

    public static void setRegisterWithAccountID(String accountId) {
        log("setRegisterWithAccountID", accountId);
    }

    public static void setLoginSuccessBusiness(String accountId) {
        log("setLoginSuccessBusiness", accountId);
    }

    public static void setPaymentStart(String orderId, String paymentType, String currency, float amount) {
        log("setPaymentStart", orderId, paymentType, currency, amount);
    }

    public static void setPayment(String orderId, String paymentType, String currency, float amount) {
        log("setPayment", orderId, paymentType, currency, amount);
    }

    public static void setEvent(String eventName) {
        log("setEvent", eventName);
    }

    public static void exitSdk() {
        log("exitSdk");
    }
}
