/*
 * Declares a log tag and an update-check method that takes a Context and whose body performs no
 * work.
 */
package com.melralor.honors;

import android.content.Context;

class AppUpdate
{
    public static final String TAG = "AppUpdate";


    public void checkUpdate(final Context ctx)
    {
    }

}
