package com.lt.plugin;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the host app's WeChat plugin interface: the methods that Wx overrides and the
 * parameter classes that it reads.
 */
public interface IWx {
    boolean ʻ(Context context);

    void ʻ(e params, Context context, com.lt.plugin.c<Integer, String> callback);

    void ʻ(Context context, com.lt.plugin.c<Integer, String> callback);

    void ʻ(c payParams, Context context, com.lt.plugin.c<Integer, String> callback);

    void ʻ(f params, Context context, com.lt.plugin.c<Integer, String> callback);

    void ʻ(a params, Context context, com.lt.plugin.c<Integer, String> callback);

    void ʻ(b params, Context context, com.lt.plugin.c<Integer, String> callback);

    String ʻ();

    /** Mini program to open: userName, path, type. */
    class a {
        public String ʻ, ʼ;
        public int ʽ;
    }

    /** Customer-service chat: corpId, url. */
    class b {
        public String ʻ, ʼ;
    }

    /** Payment: appId, partnerId, prepayId, nonceStr, packageValue, timeStamp, sign. */
    class c {
        public String ʻ, ʼ, ʽ, ʾ, ʿ, ˆ, ˈ;
    }

    /** Share: timeline, title, description, thumbnail and one of the content classes. */
    class e {
        public boolean ʻ;
        public String ʼ, ʽ;
        public Bitmap ʾ;
        public Object ʿ;

        /** Image bytes. */
        public static class a {
            public byte[] ʻ;
        }

        /** Mini-program card: web page url, type, userName, path, withShareTicket. */
        public static class b {
            public String ʻ;
            public int ʼ;
            public String ʽ, ʾ;
            public boolean ʿ;
        }

        /** Music: data url, url, album url, lyric. */
        public static class c {
            public String ʻ, ʼ, ʽ, ʾ;
        }

        /** Text. */
        public static class d {
            public String ʻ;
        }

        /** Video url. */
        public static class e_2 {
            public String ʻ;
        }

        /** Web page url. */
        public static class f {
            public String ʻ;
        }
    }

    /** One-time subscribe message: templateID, scene. */
    class f {
        public String ʻ;
        public int ʼ;
    }
}
