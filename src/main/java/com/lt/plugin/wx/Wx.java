/*
 * Bridges the plugin's IWx calls to the WeChat OpenSDK. Every operation first gets a registered
 * IWXAPI from the static getApi: the share and install checks call it directly, and the other
 * operations go through getAvailableApi. The operation then copies its parameter object into an
 * SDK request. It stores the caller's callback in WxCallbackActivity under a fixed key and then
 * calls sendReq, so the callback is already in place when the request leaves. The class shares
 * static state with WxCallbackActivity: the apiMap cache, payRespAction and the appId of the last
 * successful registration.
 */
package com.lt.plugin.wx;

import android.content.Context;
import android.text.TextUtils;

import com.lt.plugin.IWx;
import com.lt.plugin.au;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信 插件
 */
public class Wx implements IWx {
    /**
     * Cache of SDK instances keyed by app id. An entry is added only after its registerApp call
     * succeeds.
     */
    private final static Map<String, IWXAPI> apiMap = new HashMap<>(2);
    // WX_PAY_RESP，以 app 的包名作为前缀
    static String payRespAction;

    // context 为 null 时只返回已缓存的 api，否则注册并缓存
    static IWXAPI getApi(Context context, String appid) {
        // An empty or null appid falls back to the fixed default id. All callers passing null,
        // such as share, login, subscribe, mini program and customer service, therefore resolve to
        // the same id.
        String id = TextUtils.isEmpty(appid) ? "YOUR_WECHAT_APP_ID" : appid;
        if (TextUtils.isEmpty(id)) return null;
        // A null context means lookup only: nothing is registered, and the result is null if this
        // id was never cached.
        if (context == null) return apiMap.get(id);
        // The action is built once, from the first non-null context. For example, package
        // com.example.app gives com.example.app.WX_PAY_RESP.
        if (payRespAction == null) payRespAction = context.getPackageName() + ".WX_PAY_RESP";
        // Every cached instance is unregistered before the requested id is registered again, so at
        // most one id stays registered. If registration then fails, none is registered, but the
        // map still holds all of them.
        for (IWXAPI api : apiMap.values()) {
            api.unregisterApp();
        }
        // A new instance is built on the application context rather than on the caller's context.
        IWXAPI wApi = apiMap.containsKey(id) ? apiMap.get(id)
                : WXAPIFactory.createWXAPI(context.getApplicationContext(), id, false);
        // On success, WxCallbackActivity.appId is set to this id, so it always reflects the most
        // recent successful registration.
        if (wApi != null && wApi.registerApp(id)) {
            WxCallbackActivity.appId = id;
            apiMap.put(id, wApi);
            return wApi;
        }
        // The message uses the raw appid argument, so it reads "null" when the default id was
        // used.
        au.ʾ(context, "微信 " + appid + " 注册失败");
        return null;
    }

    /**
     * Both failure cases report the same code, 100, with a localized message. The message is
     * passed to au.ʾ and, when the callback is non-null, to the callback.
     */
    private IWXAPI getAvailableApi(Context context, String appid,
                                   com.lt.plugin.c<Integer, String> callback) {
        IWXAPI api = Wx.getApi(context, appid);
        if (api == null) {
            String msg = context.getString(R.string.p_wx_no_config);
            au.ʾ(context, msg);
            if (callback != null) callback.callback(100, msg);
            return null;
        }
        if (!api.isWXAppInstalled()) {
            String msg = context.getString(R.string.p_wx_not_install);
            au.ʾ(context, msg);
            if (callback != null) callback.callback(100, msg);
            return null;
        }
        return api;
    }

    @Override
    public boolean ʻ(Context context) {
        // Each call re-registers the default id before checking for the app, because it passes a
        // non-null context.
        IWXAPI api = Wx.getApi(context, null);
        return api != null && api.isWXAppInstalled();
    }

    @Override
    public void ʻ(e params, Context context,
                  com.lt.plugin.c<Integer, String> callback) {
        // Unlike the other operations, a missing api here returns silently: the callback is never
        // invoked and no installed check is done.
        IWXAPI api = Wx.getApi(context, null);
        if (api == null) return;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is "ltapp" followed by the current millisecond count.
        req.transaction = "ltapp" + System.currentTimeMillis();
        // The flag ʻ selects the timeline scene when true and the chat session otherwise. The
        // mini-program branch overrides this below.
        req.scene = params.ʻ ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;

        WXMediaMessage.IMediaObject mediaObject;
        // The media object is chosen by the runtime type of params.ʿ. Any other type returns at
        // the final else without sending and without calling the callback.
        if (params.ʿ instanceof e.d) {
            e.d tParams = (e.d) params.ʿ;
            WXTextObject textObject = new WXTextObject();
            textObject.text = tParams.ʻ;
            mediaObject = textObject;
        } else if (params.ʿ instanceof e.f) {
            e.f hParams = (e.f) params.ʿ;
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = hParams.ʻ;
            mediaObject = webpage;
        } else if (params.ʿ instanceof e.a) {
            e.a imgParams = (e.a) params.ʿ;
            WXImageObject imageObject = new WXImageObject();
            imageObject.imageData = imgParams.ʻ; // byte[] 数据
            mediaObject = imageObject;
        } else if (params.ʿ instanceof e.c) {
            e.c mParams = (e.c) params.ʿ;
            WXMusicObject music = new WXMusicObject();
            // The same URL is used for both the normal and the low-band fields, and the same holds
            // for the video below.
            music.musicDataUrl = mParams.ʻ;
            music.musicLowBandDataUrl = mParams.ʻ;
            music.musicUrl = mParams.ʼ;
            music.musicLowBandUrl = mParams.ʼ;
            music.songAlbumUrl = mParams.ʽ;
            music.songLyric = mParams.ʾ;
            mediaObject = music;
        } else if (params.ʿ instanceof e.e_2) {
            e.e_2 vParams = (e.e_2) params.ʿ;
            WXVideoObject video = new WXVideoObject();
            video.videoUrl = video.videoLowBandUrl = vParams.ʻ;
            mediaObject = video;
        } else if (params.ʿ instanceof e.b) {
            e.b mpParams = (e.b) params.ʿ;
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = mpParams.ʻ;
            miniProgramObj.miniprogramType = mpParams.ʼ;
            miniProgramObj.userName = mpParams.ʽ;
            miniProgramObj.path = mpParams.ʾ;
            miniProgramObj.withShareTicket = mpParams.ʿ;
            mediaObject = miniProgramObj;
            // Mini-program shares always go to the chat session, whatever the flag says.
            req.scene = SendMessageToWX.Req.WXSceneSession;
        } else return;

        req.message = new WXMediaMessage(mediaObject);
        req.message.title = params.ʼ;
        req.message.description = params.ʽ;
        // A thumbnail is set only when one is supplied.
        if (params.ʾ != null) req.message.setThumbImage(params.ʾ);
        WxCallbackActivity.putCallback("cb_Share", callback);
        // When sendReq returns false, only au.ʻ is called. The stored callback is not invoked
        // here.
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public void ʻ(Context context, com.lt.plugin.c<Integer, String> callback) {
        IWXAPI api = this.getAvailableApi(context, null, callback);
        if (api == null) return;
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is the current millisecond count as text.
        req.state = String.valueOf(System.currentTimeMillis());
        WxCallbackActivity.putCallback("cb_Login", callback);
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public void ʻ(c payParams, Context context,
                  com.lt.plugin.c<Integer, String> callback) {
        // Pay is the only operation that registers a caller-supplied app id. It unregisters the
        // default id, and a later call that passes null registers the default again.
        IWXAPI api = this.getAvailableApi(context, payParams.ʻ, callback);
        if (api == null) return;
        final PayReq req = new PayReq();
        req.appId = payParams.ʻ;
        req.partnerId = payParams.ʼ;
        req.prepayId = payParams.ʽ;
        req.nonceStr = payParams.ʾ;
        req.timeStamp = payParams.ˆ;
        req.packageValue = payParams.ʿ;
        req.sign = payParams.ˈ;
        // The constant tag "wxPay" travels with the request in extData.
        req.extData = "wxPay";
        WxCallbackActivity.putCallback("cb_Pay", callback);
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public void ʻ(f params, Context context,
                  com.lt.plugin.c<Integer, String> callback) {
        IWXAPI api = this.getAvailableApi(context, null, callback);
        if (api == null) return;
        SubscribeMessage.Req req = new SubscribeMessage.Req();
        req.templateID = params.ʻ;
        req.scene = params.ʼ;
        req.reserved = "";
        WxCallbackActivity.putCallback("cb_SubscribeMsg", callback);
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public void ʻ(a params, Context context,
                  com.lt.plugin.c<Integer, String> callback) {
        IWXAPI api = this.getAvailableApi(context, null, callback);
        if (api == null) return;
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = params.ʻ;
        req.path = params.ʼ;
        // A type inside the inclusive range from release to preview is kept. Any value outside
        // that range falls back to release.
        req.miniprogramType = params.ʽ >= WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
                && params.ʽ <= WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW
                ? params.ʽ : WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        WxCallbackActivity.putCallback("cb_LaunchMiniProgram", callback);
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public void ʻ(b params, Context context,
                  com.lt.plugin.c<Integer, String> callback) {
        IWXAPI api = this.getAvailableApi(context, null, callback);
        if (api == null) return;
        WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
        // The corpId and url are passed through unchecked; an empty value is only detected by the
        // SDK or by WeChat.
        req.corpId = params.ʻ;
        req.url = params.ʼ;
        WxCallbackActivity.putCallback("cb_OpenCustomerServiceChat", callback);
        if (!api.sendReq(req)) au.ʻ(context, R.string.p_wx_send_failed);
    }

    @Override
    public String ʻ() {
        // Returns the id stored by WxCallbackActivity, set to the last successfully registered app.
        return WxCallbackActivity.appId;
    }
}
