/*
 * Receives GCM callbacks for the app, posts a status-bar notification for each push whose body
 * parses as JSON, and tells a game server when the device unregisters. Its public static fields
 * are process-wide state written from outside: MainActivity.setGCMData fills serverURL, ZoneID and
 * UID, while regID is set both here on registration and by MainActivity.gcmInit, then read back
 * through MainActivity.getGCMRegistrationToken. The "registered on server" flag kept by
 * GCMRegistrar links the callbacks: onRegistered sets it, onUnregistered reports to the server
 * only while it is set, and gcmInit checks it to decide whether to register again.
 */
package com.fenvifen.apesrevolt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Action of the broadcast sent when a posted notification is tapped.
     */
    private final String SEND = "com.fenvifen.apesrevolt.GCMIntentService.action.SEND";
    public int msgID = 1;

    /**
     * Empty until setGCMData supplies them; SendUnReg does nothing while serverURL is empty.
     */
    public static String serverURL = "";
    public static String ZoneID = "";
    public static String UID = "";

    //register_ID
    public static String regID = "";

    public GCMIntentService() {
        // Passes the sender id to the base service, which registers against that project.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i("regID", "Device registered: regId = " + registrationId);
        // The token is kept only in this static field, and the server flag is set here without any
        // request to the server.
        regID = registrationId;
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // Skips the server call when the flag was never set, so an unregister before any
        // registration sends nothing.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            SendUnReg();
            GCMRegistrar.setRegisteredOnServer(context, false);
        }
    }

    public void SendUnReg()
    {
        // No server URL configured means no request and no error.
        if ("".equals(serverURL))return;

        // Parameters are appended as given; e.g. serverURL "S", UID "42" and ZoneID "3" yield
        // "S/RegID?type=unreg&UID=42&zoneID=3".
        String path = serverURL +"/RegID?type=unreg&UID=" + UID + "&zoneID=" + ZoneID;

        HttpURLConnection connection = null;
        InputStreamReader in = null;
        try {
            URL url = new URL(path);
            // Opening the input stream below performs a blocking GET on the calling thread.
            connection = (HttpURLConnection) url.openConnection();
            in = new InputStreamReader(connection.getInputStream());
            // 获取读取流
            BufferedReader reader = new BufferedReader(in);
            StringBuffer sbf = new StringBuffer();
            String line = null;
            // The body is read to the end and then discarded; only the completed request matters.
            while ((line = reader.readLine()) != null) {
                sbf.append(line);
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL or an HTTP error status, is printed and
            // swallowed, so the caller still clears the server flag.
            e.printStackTrace();
        } finally {
            if (connection != null ) {
                // 料理后事 断开连接
                connection.disconnect();
            }
            // The reader is closed after disconnecting; a close failure is also only printed.
            if (in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void Notification(String ticker,String title,String content)
    {
        Context context = getBaseContext();
        Intent intent = new Intent();
        intent.setAction(SEND);
        intent.putExtra("act", "launchapp");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so every notification sends the same "launchapp" broadcast when tapped.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 定义notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(title)// 标题
                .setTicker(ticker)// 通知一出来在上面状态栏显示的通知内容
                .setDefaults(Notification.DEFAULT_SOUND)
                .setContentIntent(pendingIntent)// 用来响应通知被点击后的动作
                .setContentText(content)// 主要内容
                .setSmallIcon(android.R.drawable.ic_dialog_email);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 2 makes each new notification replace the previous one instead of stacking.
        nm.notify(2, builder.build());
        msgID ++;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        if (intent.getExtras() != null) {
            // Logs every extra before any parsing.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }

        //从intent中取录需要的数据
        String ticker = "";
        String title = "";
        String txt= "";
        // The payload is expected as a JSON string under this key, holding ticker, title and txt.
        String body = intent.getStringExtra("gcm.notification.body");
        try
        {
            JSONObject jsonObject = new JSONObject(body);
            ticker = jsonObject.getString("ticker");
            title= jsonObject.getString("title");
            txt= jsonObject.getString("txt");
        }catch (Exception e)
        {
            // A body that fails to parse, or lacks any of the three keys, ends the call silently
            // with no notification.
            return;
        }

        Notification(ticker,title,txt);

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // When the server reports dropped messages, the app's own launcher activity is started.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.fenvifen.apesrevolt");
        startActivity(launchIntent);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        // Broadcasts the fixed text "gcm_error" through DISPLAY_MESSAGE_ACTION rather than the
        // error id.
        CommonUtilities.displayMessage(context, "gcm_error");
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Returns the base class decision unchanged; only the logging is added.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Logs a received push message.
     */
    private static void generateNotification(Context context, String message) {
        // Only logs; no notification is posted here.
        Log.i(TAG, "recv push message:" + message);
    }
}
