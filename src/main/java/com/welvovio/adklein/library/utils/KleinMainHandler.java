/*
 * Lazily created singleton that posts work to the main thread's looper, using double-checked
 * locking on r3's class object to create the instance.
 */
package com.welvovio.adklein.library.utils;

import android.os.Handler;
import android.os.Looper;

import com.welvovio.adklein.r3;

public class KleinMainHandler {

    public static volatile KleinMainHandler kleinMainHandler;

    public Handler sMainHandler = null;

    public static KleinMainHandler getInstance() {

        if (kleinMainHandler == null) {

            synchronized (r3.class) {

                if (kleinMainHandler == null) {

                    kleinMainHandler = new KleinMainHandler();
                }
            }
        }

        return kleinMainHandler;
    }

    public void runOnUiThread(Runnable r) {

        if (sMainHandler == null) {

            sMainHandler = new Handler(Looper.getMainLooper());
        }

        // Posting with zero delay queues r even when already on the main thread, so it runs later
        // rather than inline.
        sMainHandler.postDelayed(r, 0);
    }

}
