/*
 * Once per process, reads the store type from a string resource and initialises the connection
 * status, database and cache helpers before any component runs.
 */
package com.norlarel.belreren;

import android.app.Application;

import com.norlarel.belreren.util.CacheManager;
import com.norlarel.belreren.util.ConStatus;
import com.norlarel.belreren.util.DbHelper;
import com.belreren.dynavox.phone.R;

public class TabletTalk extends Application {

    public static AppStoreType appStoreType;

    @Override
    public void onCreate() {
        super.onCreate();

        // valueOf throws unless the resource text exactly names an AppStoreType constant.
        appStoreType = AppStoreType.valueOf(getString(R.string.app_store_type));

        ConStatus.init(this);
        DbHelper.init(this);
        CacheManager.init(this);
    }
}
