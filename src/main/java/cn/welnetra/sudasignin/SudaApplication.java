/*
 * Sets up the account store and the shared database once per process, before any activity uses
 * AccountModel.get or DbBus.getDb.
 */
package cn.welnetra.sudasignin;

import android.app.Application;

import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.models.AccountModel;

/**
 * 启动时初始化账户和数据库
 */
public class SudaApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AccountModel.init(this);
        DbBus.init(this);
    }
}
