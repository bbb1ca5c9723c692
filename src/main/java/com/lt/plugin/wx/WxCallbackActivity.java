/*
 * Receives WeChat's replies and hands each one to the callback stored for its kind of request.
 * Callers store a callback with putCallback before they send a request. When WeChat opens this
 * page, onCreate uses the API for the last registered app id to parse the launching intent, which
 * calls onResp, and then closes the page at once. onResp maps the reply type to a key and a text,
 * then removes that callback and calls it with the error code and the text. Only one callback is
 * kept per kind, so a second putCallback with the same key replaces the first.
 */
package com.lt.plugin.wx;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收微信回调的页面（wxapi.WXEntryActivity 与 wxapi.WXPayEntryActivity 指向这里）
 */
public class WxCallbackActivity extends Activity implements IWXAPIEventHandler {
    // 最后注册成功的 appid
    static String appId;
    /**
     * Keys are the "cb_" names that onResp chooses. The map is static so the callbacks outlive
     * each short-lived page.
     */
    private final static Map<String, com.lt.plugin.c<Integer, String>> callbacks = new HashMap<>();

    // 按请求保存回调，等待微信的回复
    static void putCallback(String key, com.lt.plugin.c<Integer, String> callback) {
        callbacks.put(key, callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no API comes back, the intent is ignored, but the page still finishes.
        IWXAPI api = Wx.getApi(null, appId);
        if (api != null) api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The text defaults to the reply's errStr. Login, subscribe and mini-program replies
        // replace it with their code, action or extMsg, so a login reply with code "auth-code"
        // gives (0, "auth-code").
        String key, text = resp.errStr;
        switch (resp.getType()) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                key = "cb_Login";
                text = ((SendAuth.Resp) resp).code;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                key = "cb_Share";
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                key = "cb_Pay";
                break;
            case ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE:
                key = "cb_SubscribeMsg";
                text = ((SubscribeMessage.Resp) resp).action;
                break;
            case ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM:
                key = "cb_LaunchMiniProgram";
                text = ((WXLaunchMiniProgram.Resp) resp).extMsg;
                break;
            case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
                key = "cb_OpenCustomerServiceChat";
                break;
            // Any other reply type is dropped and leaves the stored callbacks untouched.
            default:
                return;
        }
        // 取出后即删除，每个回调只调用一次
        com.lt.plugin.c<Integer, String> callback = callbacks.remove(key);
        if (callback != null) callback.callback(resp.errCode, text);
    }
}
