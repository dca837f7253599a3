package org.cocos2dx.javascript.ui;

import org.json.JSONObject;

public interface CLoginCallback {
    void onChargeFinished(int errorCode, JSONObject data);

    void onLoginFinished(int errorCode, JSONObject data);
}
