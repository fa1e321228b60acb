// Stand-in for the GCM client library's GCMRegistrar, which is not served. register plays the
// push server, which can't be had: it answers with a newly generated registration id, sent as
// GCM's registration intent to the app's GCMIntentService. The id is stored in the app's
// preferences by GCMBaseIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    public static void register(Context context, String... senderIds) {
        Intent answer = new Intent(REGISTRATION)
                .setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService")
                .putExtra("registration_id", UUID.randomUUID().toString());
        context.startService(answer);
    }

    /** The stored registration id, or "" where there is none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString("registration_id", "");
    }

    /** True once the app has marked its registration id as known to its server. */
    public static boolean isRegisteredOnServer(Context context) {
        return preferences(context).getBoolean("on_server", false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean("on_server", flag).commit();
    }

    static void setRegistrationId(Context context, String registrationId) {
        preferences(context).edit().putString("registration_id", registrationId).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }
}
