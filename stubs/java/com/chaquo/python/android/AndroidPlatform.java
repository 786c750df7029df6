/*
 * Stand-in for Chaquopy's com.chaquo.python.android.AndroidPlatform. Chaquopy's own unpacks Python
 * built for Android; this one only stands for the app that starts Python (see Python.java here).
 */
package com.chaquo.python.android;

import android.content.Context;

public class AndroidPlatform {
    public AndroidPlatform(Context context) {
    }
}
