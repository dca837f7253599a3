/*
 * Sends SDK log messages to logcat under one tag when the SDK config reports debug mode, and
 * always writes them, prefixed with the tag, to AdLog. A separate buffer, used only in debug mode,
 * collects timestamped lines for an on-screen log and pushes the whole buffer to a registered
 * callback on every change.
 */
package com.dorvanor.sdk.util;

import android.util.Log;

import com.dorvanor.sdk.manager.BDAdvanceConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    public static final String TAG = "CydaRexSdk";

    public static void logVerbose(String msg) {
        if (isDebug()) {
            Log.v(TAG, msg);
        }
        AdLog.write(TAG + "---" + msg);
    }

    public static void logDebug(String msg) {
        if (isDebug()) {
            Log.d(TAG, msg);
        }
        AdLog.write(TAG + "---" + msg);
    }

    public static void logInfo(String msg) {
        if (isDebug()) {
            Log.i(TAG, msg);
        }
        AdLog.write(TAG + "---" + msg);
    }

    public static void logWarn(String msg) {
        if (isDebug()) {
            Log.w(TAG, msg);
        }
        AdLog.write(TAG + "---" + msg);
    }

    public static void logError(String msg) {
        if (isDebug()) {
            Log.e(TAG, msg);
        }
        AdLog.write(TAG + "---" + msg);
    }

    /**
     * A Throwable is logged as its full stack trace text.
     */
    public static void logInfo(Throwable t) {
        if (isDebug()) {
            Log.i(TAG, Log.getStackTraceString(t));
        }
        AdLog.write(TAG + "---" + Log.getStackTraceString(t));
    }

    public static void logError(Throwable t) {
        if (isDebug()) {
            Log.e(TAG, Log.getStackTraceString(t));
        }
        AdLog.write(TAG + "---" + Log.getStackTraceString(t));
    }

    public static boolean isDebug(){
        return BDAdvanceConfig.getInstance().isDebug();
    }


    //供给测试版本自己完成日志展示参数和回调
    public static String logBuffer = "";
    public static LogCallback logCallback;

    public static void setLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    /**
     * Each entry goes on a new line followed by " +HH:mm:ss". The buffer keeps growing until
     * clearLog, and the callback always receives the full text, not just the new line.
     */
    public static void appendLog(String log) {
        if(isDebug()){
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            logBuffer += ("\n" + log + " +" + df.format(curDate));
            if (logCallback != null) {
                logCallback.onLog(logBuffer);
            }
        }
    }

    /**
     * Outside debug mode, neither appendLog nor clearLog touches the buffer or the callback.
     */
    public static void clearLog() {
        if(isDebug()){
            logBuffer = "";
            if (logCallback != null) {
                logCallback.onLog(logBuffer);
            }
        }
    }
}
