/*
 * Bridges a Unity game to Android services through static methods, answering asynchronously via
 * UnityPlayer.UnitySendMessage to the "GameManager" object. It is not an Activity; init must run
 * first with the host activity, because it stores the root view, installs the keyboard-height
 * listener, caches the ActivityManager that getCurPhoneMemInfo uses and starts GCM registration.
 * Other state is shared between calls: setClipBoardText caches the ClipboardManager that
 * getClipBoardText reads, and setGCMData writes the server settings GCMIntentService uses when
 * unregistering. The remaining methods wrap single platform tasks or forward analytics events to
 * ReYunTrack.
 */
package com.fenvifen.apesrevolt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gcm.GCMRegistrar;
import com.reyun.sdk.ReYunTrack;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

public class MainActivity
{
    /**
     * Decor root view, read on every layout pass by the listener from hookIMMHeight.
     */
    public static View rootView;
    public static int immHeight;
    /**
     * Set only by setClipBoardText; getClipBoardText sees null until that has run once.
     */
    public static ClipboardManager clipboard;
    /**
     * Set in init; getCurPhoneMemInfo throws a NullPointerException if called before init.
     */
    private static ActivityManager myActivityManager;
    static String strURL = "";

    /**
     * Holds the latest lookup task; each PareseURL call replaces it and onPostExecute clears it.
     */
    static  AsyncTask<Void, Void, Void> mResolveTask = null;
    public static void init(Activity act)
    {
        rootView = act.getWindow().getDecorView().getRootView();
        immHeight = 1;
        // hookIMMHeight dereferences rootView at once, so it must follow the assignment above.
        hookIMMHeight();
        myActivityManager = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
        gcmInit(act);
    }

    public static void PareseURL(final String strParse)
    {
        // Stored only; the lookup below uses the parameter itself.
        strURL = strParse;

        // The DNS lookup blocks, so it runs in doInBackground off the calling thread and the
        // result reaches Unity as a message rather than a return value.
        mResolveTask = new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long startTime = System.currentTimeMillis();//当前时间
                    // A null strParse becomes the string "null" here.
                    InetAddress address = InetAddress.getByName(strParse + "");
                    long elapsed = System.currentTimeMillis() - startTime;
                    // The resolved address is sent as a numeric string to GameManager.SetIP.
                    String ip = address.getHostAddress();
                    Log.d("putoutmsg", "IP：" + ip);
                    Log.d("putoutmsg", "IP time ：" + elapsed);
                    UnityPlayer.UnitySendMessage("GameManager", "SetIP", ip);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    Log.d("putoutmsg", "error");
                    UnityPlayer.UnitySendMessage("GameManager", "SetIP", "error");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // Clearing the field marks that no lookup is pending.
                mResolveTask = null;
            }
        };
        // execute AsyncTask
        mResolveTask.execute(null, null, null);
    }

    /**
     * Must be called before unregistering for GCMIntentService.SendUnReg to contact the server;
     * with an empty URL it sends nothing.
     */
    public static void setGCMData(String strURL, String strZone, String strUID)
    {
        GCMIntentService.serverURL = strURL;
        GCMIntentService.ZoneID = strZone;
        GCMIntentService.UID = strUID;
    }

    public static void gcmInit(Activity act)
    {
        // The server flag, not the token, picks the path: unflagged devices request a new
        // registration and report an empty token until onRegistered fills regID.
        if (!GCMRegistrar.isRegisteredOnServer(act))
        {
            GCMIntentService.regID = "";
            GCMRegistrar.register(act,CommonUtilities.SENDER_ID);

            Log.d("regID","GCMRegistrar is not Online");
        }
        else
        {
            // Flagged devices reuse the token GCMRegistrar stored locally.
            GCMIntentService.regID = GCMRegistrar.getRegistrationId(act);
            Log.d("regID", GCMIntentService.regID);
        }
    }

    public static String getGCMRegistrationToken()
    {
        // May be empty right after gcmInit, since registration completes later in
        // GCMIntentService.onRegistered.
        return GCMIntentService.regID;
    }
    public static void appReboot(Activity act)
    {
        Intent intent = act.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(act.getBaseContext().getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(act.getApplicationContext(),
                0, intent,PendingIntent.FLAG_ONE_SHOT );

        AlarmManager mgr = (AlarmManager)act.getSystemService(Context.ALARM_SERVICE);
        // Schedules the launch intent 5000 ms ahead on wall-clock time, then asks Unity to quit;
        // the alarm outlives the process and starts the app again once.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000, restartIntent); // 5秒钟后重启应用

        UnityPlayer.UnitySendMessage("GameManager", "QuitGame", "");
    }

    public static void hookIMMHeight()
    {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                // Height hidden below the visible frame, such as the area covered by a soft
                // keyboard; e.g. root height 1920 with visible bottom 1200 gives 720.
                int rootInvisibleHeight = rootView.getRootView().getHeight() - rect.bottom;
                // Either branch sends the same raw value, so GameManager.setinputH receives the
                // height on every global layout pass.
                if (rootInvisibleHeight > 200)
                {
                    UnityPlayer.UnitySendMessage("GameManager", "setinputH", rootInvisibleHeight+"");
                }
                else
                {
                    UnityPlayer.UnitySendMessage("GameManager", "setinputH", rootInvisibleHeight+"");
                }
            }
        });
    }

    public static void showWebview(String strUrl, Activity act)
    {
        Intent intent = new Intent();
        // Hands the URI to whatever app handles ACTION_VIEW; an unhandled URI throws
        // ActivityNotFoundException to the caller.
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(strUrl);
        intent.setData(content_url);
        act.startActivity(intent);
    }

    public static String getLanguage(Activity act)
    {
        Locale locale = act.getResources().getConfiguration().locale;
        // Language and country joined by a dash, e.g. "en-US"; a locale without a country gives
        // "en-".
        return locale.getLanguage() + "-" + locale.getCountry();
    }

	public static void setClipBoardText(Activity act, String str)
    {
    	// Prepares a Looper when the calling thread has none, before the clipboard service is
    	// fetched.
    	if(Looper.myLooper()==null)
    		Looper.prepare();
    	
    	clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);  
        // The outcome goes to GameManager.SetClipResult as "OK" or "Fail"; nothing is returned.
        if(clipboard==null){
        	UnityPlayer.UnitySendMessage("GameManager", "SetClipResult", "Fail");
    	}else{
    		// 创建一个新的文本clip对象  
            ClipData textCd = ClipData.newPlainText("data", str);  
            // 把clip对象放在剪贴板中  
            clipboard.setPrimaryClip(textCd);
            UnityPlayer.UnitySendMessage("GameManager", "SetClipResult", "OK");
    	}
    }

    public static String getClipBoardText()
    {
    	String text = "";
    	if(clipboard==null){
    		UnityPlayer.UnitySendMessage("GameManager", "AndroidLog", "clipboard is null");
    	}else {
            // Reads only the first clip item; an item without text, a null clipboard or an empty
            // clipboard all yield "".
            if(clipboard.hasPrimaryClip()){
            	ClipData clip = clipboard.getPrimaryClip();
                ClipData.Item item = clip.getItemAt(0);
                if (item.getText() != null)
                    text = item.getText().toString();
            }else {
            	UnityPlayer.UnitySendMessage("GameManager", "AndroidLog", "clipboard hasPrimaryClip is fail");
            }
            
            
        }
    	return text;
    }
    
    public static String getCurPhoneMemInfo(Activity act)
    {
    	// Reports available memory, not total, as the size string from Formatter.formatFileSize;
    	// requires init to have set myActivityManager.
    	ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    	//获取内存状态信息，信息保存在outInfo中
    	myActivityManager.getMemoryInfo(memoryInfo);
    	//获取可用内存的大小
    	 long memSize = memoryInfo.availMem;
    	//把获取到的可用内存大小格式化为XX.xxMB类型
         return Formatter.formatFileSize(act.getBaseContext(), memSize);
    }

    public static void doStartApplicationWithPackageName(Activity act,String packagename) {

    	// 通过包名获取此APP详细信息，包括Activities、services、versioncode、name等等
    	PackageInfo packageinfo = null;
    	try {
    	packageinfo = act.getPackageManager().getPackageInfo(packagename, 0);
    	} catch (PackageManager.NameNotFoundException e) {
    	e.printStackTrace();
    	}
    	// An uninstalled package ends the call after only a stack trace.
    	if (packageinfo == null) {
    	return;
    	}
    	
    	// 创建一个类别为CATEGORY_LAUNCHER的该包名的Intent
    	Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
    	resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	resolveIntent.setPackage(packageinfo.packageName);
    	
    	// 通过getPackageManager()的queryIntentActivities方法遍历
    	List<ResolveInfo> resolveinfoList = act.getPackageManager().queryIntentActivities(resolveIntent, 0);

    	// Takes the first launcher activity when the package has several; none means nothing
    	// starts.
    	ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
    	if (resolveinfo != null) {
    	// packagename = 参数packname
    	String packageName = resolveinfo.activityInfo.packageName;
    	// 这个就是我们要找的该APP的LAUNCHER的Activity[组织形式：packagename.mainActivityname]
    	String className = resolveinfo.activityInfo.name;
    	// LAUNCHER Intent
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.addCategory(Intent.CATEGORY_LAUNCHER);
    	
    	// 设置ComponentName参数1:packagename参数2:MainActivity路径
    	ComponentName cn = new ComponentName(packageName, className);
    	// The explicit component targets that activity directly instead of resolving the intent
    	// again.
    	intent.setComponent(cn);
    	act.startActivity(intent);
    	} 
    }

    public static void InitFJSDK(Activity act, String strAppKey, String channelId)
    {
        // Each method from here on forwards its arguments unchanged to one ReYunTrack call.
        ReYunTrack.initWithKeyAndChannelId(act,strAppKey,channelId);
    }

    public static void RegisterWithAccountID(String strAccount)
    {
        ReYunTrack.setRegisterWithAccountID(strAccount);
    }

    public static void setLoginSuccessBusiness(String strAccount)
    {
        ReYunTrack.setLoginSuccessBusiness(strAccount);
    }

    public static void BeginPay(String OrderNum,String PayType,String CurCY,float fPrice)
    {
        // BeginPay reports a payment start and PaySucces its completion, each with the same order
        // fields.
        ReYunTrack.setPaymentStart(OrderNum,PayType,CurCY,fPrice);
    }

    public static void PaySucces(String OrderNum,String PayType,String CurCY,float fPrice)
    {
        ReYunTrack.setPayment(OrderNum,PayType,CurCY,fPrice);
    }

    public static void SetEvent(String eventName)
    {
        ReYunTrack.setEvent(eventName);
    }

    public static void ExitSDK()
    {
        ReYunTrack.exitSdk();
    }
}
