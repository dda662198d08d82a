/*
 * Stand-in for Baidu's map SDK (not served by any registry). A map renderer, so a plain stand-in
 * that draws nothing and keeps what the screens hand it.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void setAgreePrivacy(Context context, boolean agree) {
    }

    public static void initialize(Context context) {
    }
}
