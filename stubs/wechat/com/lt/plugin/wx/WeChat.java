/*
 * Plays WeChat for tests. install registers the package with SDK metadata and the provider and
 * clears lastQuery. Requests land either as started pages or as provider queries. reply encodes a
 * reply, sends it to the app, and opens the page it resolves to.
 */
package com.lt.plugin.wx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Stand-in for the WeChat app under Robolectric, not WeChat itself: it is installed as package
 * com.tencent.mm, takes the requests that the real OpenSDK hands to it (started pages and provider
 * queries) and sends replies back the way WeChat does.
 */
public final class WeChat {
    public static final String PACKAGE = "com.tencent.mm";
    /** The last provider query: its path, then its selection args. */
    public static String[] lastQuery;

    public static void install() {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = PACKAGE;
        app.metaData = new Bundle();
        app.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
        app.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayUI");
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
        lastQuery = null;
    }

    /** The extras of the last page that the app opened in WeChat, or null. */
    public static Bundle lastStarted() {
        Intent last = lastStarted(PACKAGE);
        return last == null ? null : last.getExtras();
    }

    private static Intent lastStarted(String pkg) {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && pkg.equals(i.getComponent().getPackageName())) last = i;
        }
        // The SDK sends through a PendingIntent, whose Robolectric cache would add these extras to the next one
        ShadowPendingIntent.reset();
        return last;
    }

    /** Sends WeChat's answer to the app, then opens the page that it is addressed to. */
    public static void reply(BaseResp resp) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        if (resp instanceof SubscribeMessage.Resp) {
            SubscribeMessage.Resp s = (SubscribeMessage.Resp) resp;
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            req.message = new WXMediaMessage();
            req.message.messageExt = new Uri.Builder().scheme("weixin").authority("subscribe")
                    .appendQueryParameter("wx_internal_resptype", "subscribemessage")
                    .appendQueryParameter("ret", String.valueOf(s.errCode))
                    .appendQueryParameter("openid", s.openId)
                    .appendQueryParameter("template_id", s.templateID)
                    .appendQueryParameter("scene", String.valueOf(s.scene))
                    .appendQueryParameter("action", s.action)
                    .appendQueryParameter("reserved", s.reserved).toString();
            req.toBundle(bundle);
        } else {
            resp.toBundle(bundle);
        }
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        if (resp instanceof PayResp) args.targetClassName = app.getPackageName() + ".wxapi.WXPayEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Intent sent = lastStarted(app.getPackageName());
        ActivityInfo page = app.getPackageManager().resolveActivity(sent, 0).activityInfo;
        String target = page.targetActivity != null ? page.targetActivity : page.name;
        Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), sent).setup();
    }

    /** WeChat's provider: records each query. */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastQuery = new String[args.length + 1];
            lastQuery[0] = uri.getPath();
            System.arraycopy(args, 0, lastQuery, 1, args.length);
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
