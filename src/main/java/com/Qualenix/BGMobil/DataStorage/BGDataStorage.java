package com.Qualenix.BGMobil.DataStorage;

import android.content.Context;

/**
 * Holds one shared BgData for the app, so every caller sees the same loaded settings and
 * customers.
 */
public class BGDataStorage {
    private BgData bgData;
    private Context context;

    private static BGDataStorage instance;

    public BGDataStorage(Context context) {
        this.context = context;
        this.bgData = new BgData(context);
    }

    /**
     * The first call creates the instance on the application context; the context passed on later
     * calls is ignored.
     */
    public static BGDataStorage GetInstance(Context context) {
        if (instance == null) {
            instance = new BGDataStorage(context.getApplicationContext());
        }
        return instance;
    }

    public static BgData getData(Context context) {
        BGDataStorage ds = BGDataStorage.GetInstance(context);
        return ds.bgData;
    }
}
