package org.cocos2dx.javascript.ui;

import org.json.JSONObject;

public interface CSdkCallback {
    void onFinished(int errorCode, JSONObject data);
}
