/*
 * Runs every Wx job once against the simulated WeChat and prints what WeChat received and what
 * each callback got. Wx is loaded by reflection and used only through IWx. Each job first calls Wx
 * and prints the extras of the last page started in WeChat, or the last provider query when no
 * page was started. It then sends a prepared reply, which WeChat delivers back through the
 * callback page to the printing callback.
 */
package com.lt.plugin.wx;

import android.content.Context;
import android.os.Bundle;

import com.lt.plugin.IWx;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Plays the host app: runs each job once, prints what WeChat received and what its callback got. */
@RunWith(RobolectricTestRunner.class)
public class WxExample {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The returned callback prints the job's label with the (code, text) pair it receives. For
     * example, the login job prints "login callback got (0, AUTH_CODE_42)".
     */
    private static com.lt.plugin.c<Integer, String> print(String job) {
        return (code, text) -> System.out.println(job + " callback got (" + code + ", " + text + ")\n");
    }

    private static void job(String name, Runnable call, BaseResp reply) throws Exception {
        call.run();
        // Jobs that open no page fall back to lastQuery. WxTest checks the subscribe, mini-program
        // and customer-service jobs through such queries.
        Bundle started = WeChat.lastStarted();
        System.out.println(name + ": WeChat received "
                + (started != null ? started : Arrays.toString(WeChat.lastQuery)));
        // The reply must come after the call, because the call is what stores the callback that
        // receives it.
        WeChat.reply(reply);
    }

    @Test
    public void run() throws Exception {
        WeChat.install();
        // Wx is created by name and then used only through the host interface.
        IWx wx = (IWx) Class.forName("com.lt.plugin.wx.Wx").getDeclaredConstructor().newInstance();
        System.out.println("WeChat installed: " + wx.ʻ(context) + ", app id " + wx.ʻ() + "\n");

        IWx.e share = new IWx.e();
        IWx.e.f page = new IWx.e.f();
        page.ʻ = "https://example.com/news";
        share.ʼ = "Today's news";
        share.ʽ = "Read it in WeChat";
        share.ʿ = page;
        // The share carries web page content. The empty reply has error code 0 and no error text.
        job("share", () -> wx.ʻ(share, context, print("share")), new SendMessageToWX.Resp());

        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "AUTH_CODE_42";
        job("login", () -> wx.ʻ(context, print("login")), auth);

        IWx.c pay = new IWx.c();
        pay.ʻ = "wx_pay_app";
        pay.ʼ = "1900000109";
        pay.ʽ = "wx201410272009395522657a690389285100";
        pay.ʾ = "5K8264ILTKCH16CQ";
        pay.ʿ = "Sign=WXPay";
        pay.ˆ = "1412000000";
        pay.ˈ = "C380BEC2BFD727A4B6845133519F3AD6";
        job("pay", () -> wx.ʻ(pay, context, print("pay")), new PayResp());
        // WxTest expects this to be the payment's app id once paying has run.
        System.out.println("app id now " + wx.ʻ() + "\n");

        IWx.f subscribe = new IWx.f();
        subscribe.ʻ = "TEMPLATE_ID";
        subscribe.ʼ = 1000;
        // The reply echoes the request's template and scene. The callback receives its action,
        // "confirm", as the text.
        SubscribeMessage.Resp confirmed = new SubscribeMessage.Resp();
        confirmed.templateID = subscribe.ʻ;
        confirmed.scene = subscribe.ʼ;
        confirmed.action = "confirm";
        job("subscribe message", () -> wx.ʻ(subscribe, context, print("subscribe message")), confirmed);

        IWx.a mini = new IWx.a();
        mini.ʻ = "gh_d43f693ca31f";
        mini.ʼ = "pages/index?id=7";
        WXLaunchMiniProgram.Resp back = new WXLaunchMiniProgram.Resp();
        // The mini program's extMsg comes back as the callback text.
        back.extMsg = "{\"paid\":true}";
        job("mini program", () -> wx.ʻ(mini, context, print("mini program")), back);

        IWx.b chat = new IWx.b();
        chat.ʻ = "ww_corp";
        chat.ʼ = "https://work.weixin.qq.com/kfid/kfc123";
        job("customer service", () -> wx.ʻ(chat, context, print("customer service")),
                new WXOpenCustomerServiceChat.Resp());
    }
}
