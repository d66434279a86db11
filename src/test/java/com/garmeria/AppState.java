package com.garmeria;

import android.os.AsyncTask;
import android.os.Looper;

import com.garmeria.esupcommon.EsupFactory;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/** What a process restart clears: the config that EsupFactory keeps in static memory. */
public final class AppState {

    private AppState() {
    }

    public static void restartProcess() throws Exception {
        // a background task of the test that ends (such as the config check) delivers its result
        // now, not into the next test after the config is cleared
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        for (String name : new String[]{"config", "drawables"}) {
            Field field = EsupFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
