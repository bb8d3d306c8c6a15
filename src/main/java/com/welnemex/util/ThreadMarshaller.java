/*
 * Runs callbacks on the Android main thread by posting them to a main-looper Handler; once
 * dispatch is switched off, each runnable runs at once on the calling thread instead.
 */
package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

public class ThreadMarshaller {

    private static boolean mainThreadDispatchDisabled = false;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void disableMainThreadDispatch()
    {
        // Nothing here turns dispatch back on, so every later dispatch runs inline.
        mainThreadDispatchDisabled = true;
    }

    public static void dispatch(Runnable r)
    {
        if (mainThreadDispatchDisabled)
        {
            r.run();
        }
        else
        {
            mainHandler.post(r);
        }
    }
}
