/*
 * Holds one shared instance that stores a phone-vendor push token and hands it to the IM SDK as
 * the offline push token. A caller must store the token with setThirdPushToken before calling
 * setPushTokenToTIM, which reads it, picks a fixed ID by the device brand, and registers the pair.
 * It logs the result. An empty token or an unmatched brand ends the call without contacting the
 * SDK.
 */
package com.telrinor.guangyan.thirdpush;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMOfflinePushToken;
import com.tencent.imsdk.utils.IMFunc;

public class ThirdPushTokenMgr {

    private static final String TAG = ThirdPushTokenMgr.class.getSimpleName();
    public static final boolean USER_GOOGLE_FCM = false;

    /**
     * Class initialization of this holder creates the single instance once, on the first
     * getInstance call.
     */
    private static class ThirdPushTokenHolder {

        private static final ThirdPushTokenMgr instance = new ThirdPushTokenMgr();
    }

    public static ThirdPushTokenMgr getInstance() {
        return ThirdPushTokenMgr.ThirdPushTokenHolder.instance;
    }

    /**
     * Stays null until setThirdPushToken is called, and it holds only the last token set.
     */
    private String mThirdPushToken;

    public String getThirdPushToken() {
        return mThirdPushToken;
    }

    public void setThirdPushToken(String token) {
        this.mThirdPushToken = token;

    }

    public void setPushTokenToTIM() {
        String token = ThirdPushTokenMgr.getInstance().getThirdPushToken();
        // TextUtils.isEmpty treats both null and "" as empty, so a token that was never set stops
        // the call here.
        if (TextUtils.isEmpty(token)) {
            Log.i(TAG, "setPushTokenToTIM third token is empty");
            return;
        }

        //厂商的 token 为 OfflinePushToken 中 token
        TIMOfflinePushToken tokenConfig = null;
        // The brand checks run in order and the first match wins, with each branch pairing its own
        // fixed ID with the same token.
        if (IMFunc.isBrandXiaoMi()) {
            tokenConfig = new TIMOfflinePushToken(11064, token);
        } else if (IMFunc.isBrandHuawei()) {
            tokenConfig = new TIMOfflinePushToken(11079, token);
        } else if (IMFunc.isBrandMeizu()) {
            tokenConfig = new TIMOfflinePushToken(0, token);
        } else if (IMFunc.isBrandOppo()) {
            tokenConfig = new TIMOfflinePushToken(11089, token);
        } else if (IMFunc.isBrandVivo()) {
            tokenConfig = new TIMOfflinePushToken(11117, token);
        } else {
            // Any other brand gets no token registration and no log line.
            return;
        }

        TIMManager.getInstance().setOfflinePushToken(tokenConfig, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                Log.d(TAG, "setOfflinePushToken err code = " + code);
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "setOfflinePushToken success");
            }
        });
    }

}
