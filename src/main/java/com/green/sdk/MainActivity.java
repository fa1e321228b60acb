/*
 * Shows a splash screen, sends package, channel and version to statisticsUrl, and then opens the
 * game activity named in gotoActivity. onCreate builds the view tree in code from two bundled
 * asset images: a full-screen background and a clickable banner near the bottom. Navigation is
 * driven by count and the handler: the first onResume queues message 0 for 8000 ms, onPause drops
 * it, and any later resume sends message 1 so the game opens at once. Tapping the banner copies a
 * fixed text, starts an external app's launcher activity and clears canOpenGame so a pending
 * message 0 is ignored.
 */
package com.green.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Destination handed to OtherUtils.HttpGetData by launch.
     */
    String statisticsUrl = "http://203.0.113.10:8801/index.php/index/Index/app_msg";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole layout is built in code; no layout resource is inflated.
        initView();
    }

    /**
     * While true, the delayed message 0 may open the game. A banner tap clears it.
     */
    private boolean canOpenGame = true;
    @SuppressLint("NewApi") private void initView(){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout root = new RelativeLayout(this);
        root.setLayoutParams(lp);

        LayoutParams ivp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        ImageView iv =new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setLayoutParams(ivp);
        Bitmap image = null;

        AssetManager am = getResources().getAssets();
        try {
            // Paths are relative to the assets folder; a missing file leaves image null and the
            // view blank.
            InputStream is = am.open("bg_index.png"); // 不能使用绝对路径
            // decodeStream returns null for undecodable data, which also leaves the view blank.
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        iv.setImageBitmap(image);
        root.addView(iv);

        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dip2px(80));
        rp.setMargins(dip2px(5),0,dip2px(5),dip2px(180));
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        final RelativeLayout rl =new RelativeLayout(this);
        rl.setBackgroundColor(Color.parseColor("#ffffff"));
        rl.setLayoutParams(rp);
        // Added after the background, so it draws on top.
        root.addView(rl,rp);

        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        ImageView img =new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        img.setLayoutParams(param);
        Bitmap bitmap = null;
        try {
            InputStream is = am.open("img.png"); // 不能使用绝对路径
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        img.setImageBitmap(bitmap);
        rl.addView(img);

        // requestWindowFeature must precede setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(root);
        // Starts the statistics request once the view is set; it runs alongside the countdown
        // queued by onResume.
        launch();

        // The listener sits on the banner container; the non-clickable image inside passes its
        // taps up to it.
        rl.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View view) {
                try{
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The text is copied before the launch attempt, so it stays on the clipboard
                    // even when the app is missing.
                    ClipData clipData = ClipData.newPlainText("Label","示例频道");
                    cm.setPrimaryClip(clipData);

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // NEW_TASK starts the external app in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);

                    Toast toast = Toast.makeText(MainActivity.this,"已复制‘示例频道’到粘贴板，请进入微信内搜索公众号", Toast.LENGTH_LONG);
                    showToast(toast,5000);

                    // Reached only when startActivity succeeded; a failed launch leaves
                    // canOpenGame true.
                    canOpenGame = false;
                }catch (ActivityNotFoundException e){
                    Toast toast = Toast.makeText(MainActivity.this,"您手机没有安装微信", Toast.LENGTH_LONG);
                    showToast(toast,5000);
                }
            }
        });
    }


    /**
     * Number of onResume calls so far; 0 marks the first resume after creation.
     */
    private int count = 0;
    private void gotoActivity() {
        Intent intent = new Intent();
        // The target is named by a class string in this package and resolved only at launch time.
        intent.setClassName(getPackageName(), "com.tap4fun.platformsdk.UnityTGTSActivity");
        startActivity(intent);
        // Finishing the splash keeps the back button from returning to it.
        finish();
    }

    private String path = "http://m.baidu.com.cn/s?word=%E9%AA%91%E5%A3%AB%E5%8A%A9%E6%89%8B&ts=0747843&t_kt=0&ie=utf-8&rsv_iqid=0352764222&rsv_t=4535Zq4WxTh5RpjTz0pR9rhXxGay2htINDOyPGtZIr29RRPMjJ5z&sa=ib&rsv_pq=0352764222&rsv_sug4=3861&inputT=1252&ss=100&tj=1";

    /**
     * Message 0 opens the game only while canOpenGame is true. Message 1 opens it unconditionally.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    if(canOpenGame)
                        gotoActivity();
                    break;
                case 1:
                    gotoActivity();
                    break;
            }
        }
    };

    private void launch(){
        final String packageName = "com.fenvifen.apesrevolt";
        final String version = "1.0";
        final String channel = "green4";

        // Gives a body like
        // {"package":"com.fenvifen.apesrevolt","channel":"green4","version":"1.0"}, in whatever
        // key order the map yields.
        Map<String,String> map = new HashMap<>();
        map.put("package", packageName);
        map.put("channel", channel);
        map.put("version", version);

        try {
            // StringEntity can throw UnsupportedEncodingException, an IOException, which the catch
            // below handles.
            final StringEntity se = new StringEntity(new JSONObject(map).toString());
            se.setContentType("text/json");
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            // The request runs on its own thread, away from the main thread.
            Thread thread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Both callbacks only log; the result never changes navigation.
                    OtherUtils.HttpGetData(statisticsUrl, se, new HttpCallBackInterface() {
                        @Override
                        public void onSuccess(String result) {
                            Log.e("HttpGetData", "post成功：" + result);
                            System.out.println("post成功：" + result);
                        }
                        @Override
                        public void onFailure(String errorID) {
                            Log.e("HttpGetData", "post失败：" + errorID);
                            System.out.println("post失败：" + errorID);
                        }
                    });
                }
            };
            thread.start();
        }catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest: 80 dp at density 2.0 gives 160, 5 dp at
        // 1.5 gives 8.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Keeps a toast visible for duration ms by re-showing it every 3000ms. With duration 5000 it
     * shows at 0 and 3000ms, then both the toast and the timer are cancelled at 5000ms.
     */
    public void showToast(final Toast toast, final int duration) {
        final Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.show();
            }
        },0,3000);
      timer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                timer.cancel();
            }
        }, duration);
    }


    /**
     * Drops the pending delayed message 0 whenever the screen loses focus; the next resume opens
     * the game at once.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // E.g. if the user leaves after 3000 ms, onPause drops message 0, and on return count is
        // 1, so message 1 opens the game immediately.
        if(count == 0){
            handler.sendEmptyMessageDelayed(0,8000);
        }else
            handler.sendEmptyMessage(1);
        // Incremented after the check, so the first call sees 0.
        count ++;
    }
}
