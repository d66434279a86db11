package com.garmeria;

import com.garmeria.esupcommon.EsupFactory;

import java.lang.reflect.Field;

/** What a process restart clears: the config that EsupFactory keeps in static memory. */
public final class AppState {

    private AppState() {
    }

    public static void restartProcess() throws Exception {
        for (String name : new String[]{"config", "drawables"}) {
            Field field = EsupFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
