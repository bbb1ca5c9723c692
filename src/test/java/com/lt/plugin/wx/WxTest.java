/*
 * Checks Wx against the simulated WeChat. Each test calls one IWx method, decodes what WeChat
 * received, replies, and checks what the callback recorded. What WeChat received is either page
 * extras, read back through the SDK's own fromBundle, or the provider query arguments.
 * WeChat.install runs before each test, so the package is present and lastQuery starts at null.
 * The callback appends code then text to got, so a two-item list means exactly one callback ran.
 */
package com.lt.plugin.wx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;

import com.lt.plugin.IWx;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WxTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final IWx wx = new Wx();
    /**
     * The list is flat: pairs of code and text in call order.
     */
    private final List<Object> got = new ArrayList<>();
    private final com.lt.plugin.c<Integer, String> callback = (code, text) -> {
        got.add(code);
        got.add(text);
    };

    @Before
    public void installWeChat() {
        WeChat.install();
    }

    /**
     * Builds share parameters from the timeline flag, a fixed title and the content object. No
     * description or thumbnail is set.
     */
    private IWx.e share(boolean timeline, Object content) {
        IWx.e params = new IWx.e();
        params.ʻ = timeline;
        params.ʼ = "title";
        params.ʿ = content;
        return params;
    }

    /**
     * WeChat.lastStarted drains the started pages, so this works once per share in a test.
     */
    private SendMessageToWX.Req sentShare() {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(WeChat.lastStarted());
        return req;
    }

    @Test
    public void sharesTextAndDeliversTheReply() throws Exception {
        IWx.e.d text = new IWx.e.d();
        text.ʻ = "hello";
        wx.ʻ(share(true, text), context, callback);
        SendMessageToWX.Req req = sentShare();
        assertEquals("hello", ((WXTextObject) req.message.mediaObject).text);
        // A timeline share with true is expected to target WXSceneTimeline.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("title", req.message.title);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = -2;
        resp.errStr = "cancelled";
        WeChat.reply(resp);
        assertEquals(Arrays.asList(-2, "cancelled"), got);
    }

    @Test
    public void sharesMiniProgramCardToAChat() {
        IWx.e.b card = new IWx.e.b();
        card.ʻ = "https://example.com";
        card.ʽ = "gh_card";
        IWx.e params = share(true, card);
        // The card is given an 8x8 thumbnail.
        params.ʾ = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        wx.ʻ(params, context, callback);
        SendMessageToWX.Req req = sentShare();
        assertEquals("https://example.com", ((WXMiniProgramObject) req.message.mediaObject).webpageUrl);
        // Although the share was built with timeline true, the mini-program card is expected to go
        // to a chat.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
    }

    @Test
    public void shareOfUnknownContentSendsNothing() {
        // A plain String is not one of the content classes, so no page is opened.
        wx.ʻ(share(false, "plain string"), context, callback);
        assertNull(WeChat.lastStarted());
    }

    @Test
    public void logsInAndDeliversTheCodeOnce() throws Exception {
        wx.ʻ(context, callback);
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(WeChat.lastStarted());
        assertEquals("snsapi_userinfo", req.scope);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code";
        // The same reply is sent twice. The first removes the login callback, so the second finds
        // none, and got holds only one pair.
        WeChat.reply(resp);
        WeChat.reply(resp);
        assertEquals(Arrays.asList(0, "auth-code"), got);
    }

    @Test
    public void paysWithItsOwnAppId() throws Exception {
        IWx.c pay = new IWx.c();
        pay.ʻ = "wxpay";
        pay.ʼ = "partner";
        pay.ʽ = "prepay";
        pay.ʾ = "nonce";
        pay.ʿ = "Sign=WXPay";
        pay.ˆ = "1700000000";
        pay.ˈ = "sign";
        wx.ʻ(pay, context, callback);
        PayReq req = new PayReq();
        req.fromBundle(WeChat.lastStarted());
        // The request fields are taken from the payment parameters in order, and the extData is
        // expected to be "wxPay".
        assertEquals(Arrays.asList("wxpay", "partner", "prepay", "nonce", "Sign=WXPay", "1700000000", "sign", "wxPay"),
                Arrays.asList(req.appId, req.partnerId, req.prepayId, req.nonceStr, req.packageValue,
                        req.timeStamp, req.sign, req.extData));
        // After paying, the reported app id is the one from the payment.
        assertEquals("wxpay", wx.ʻ());

        PayResp resp = new PayResp();
        resp.errCode = -1;
        resp.errStr = "failed";
        WeChat.reply(resp);
        assertEquals(Arrays.asList(-1, "failed"), got);
    }

    @Test
    public void asksForASubscribeMessage() throws Exception {
        IWx.f params = new IWx.f();
        params.ʻ = "template";
        params.ʼ = 7;
        wx.ʻ(params, context, callback);
        // The scene 7 travels as the string "7", followed by the template id.
        assertEquals(Arrays.asList("/openTypeWebview", wx.ʻ(), "1", "7", "template", ""),
                Arrays.asList(WeChat.lastQuery));

        SubscribeMessage.Resp resp = new SubscribeMessage.Resp();
        resp.templateID = "template";
        resp.action = "confirm";
        WeChat.reply(resp);
        // For a subscribe reply the callback gets the action, not errStr.
        assertEquals(Arrays.asList(0, "confirm"), got);
    }

    @Test
    public void opensAMiniProgram() throws Exception {
        IWx.a params = new IWx.a();
        params.ʻ = "gh_app";
        params.ʼ = "pages/index";
        params.ʽ = 2;
        wx.ʻ(params, context, callback);
        assertEquals(Arrays.asList("/launchWXMiniprogram", wx.ʻ(), "gh_app", "pages/index", "2"),
                Arrays.asList(WeChat.lastQuery).subList(0, 5));

        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "from mini program";
        WeChat.reply(resp);
        assertEquals(Arrays.asList(0, "from mini program"), got);
    }

    @Test
    public void miniProgramTypeOutsideZeroToTwoOpensRelease() {
        IWx.a params = new IWx.a();
        params.ʻ = "gh_app";
        params.ʽ = 5;
        wx.ʻ(params, context, callback);
        // Index 4 holds the type. The type 5 falls back to the release value.
        assertEquals(String.valueOf(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE), WeChat.lastQuery[4]);
    }

    @Test
    public void opensACustomerServiceChat() throws Exception {
        IWx.b params = new IWx.b();
        params.ʻ = "corp";
        params.ʼ = "https://work.example.com/kf";
        wx.ʻ(params, context, callback);
        assertEquals(Arrays.asList("/openCustomerServiceChat", wx.ʻ(), "corp", "https://work.example.com/kf"),
                Arrays.asList(WeChat.lastQuery));

        WXOpenCustomerServiceChat.Resp resp = new WXOpenCustomerServiceChat.Resp();
        resp.errStr = "opened";
        WeChat.reply(resp);
        // A customer-service reply passes its errStr through as the text.
        assertEquals(Arrays.asList(0, "opened"), got);
    }

    @Test
    public void withoutWeChatNothingIsSent() {
        // Without the WeChat package, the installed check gives false. Login then shows the
        // not-installed toast, passes code 100 with the same text, and starts nothing.
        shadowOf(context.getPackageManager()).removePackage(WeChat.PACKAGE);
        assertFalse(wx.ʻ(context));
        wx.ʻ(context, callback);
        String text = context.getString(R.string.p_wx_not_install);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(100, text), got);
        assertNull(WeChat.lastStarted());
    }
}
