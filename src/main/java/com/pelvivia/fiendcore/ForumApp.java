/*
 * Builds one Session and three helper objects when the process's Application starts, then hands
 * out those same instances through getters. Every caller therefore shares one Session and the
 * single Server it holds.
 */
package com.pelvivia.fiendcore;

import android.app.Application;

import com.ape.apps.library.AnalyticsHelper;
import com.ape.apps.library.ApeAppsPromotion;
import com.ape.apps.library.ApeMarketStatLogger;

public class ForumApp extends Application {
    private Session session;
    private ApeAppsPromotion aap;
    private ApeMarketStatLogger amsl;
    private AnalyticsHelper ah;

    @Override
    public void onCreate() {
        super.onCreate();
        // Session reads the saved preferences in its constructor, so the stored Server values are
        // loaded once per process start.
        session = new Session(this);
        aap = new ApeAppsPromotion(this, getString(R.string.ape_market_id));
        amsl = new ApeMarketStatLogger();
        ah = new AnalyticsHelper();
    }

    public Session getSession() {
        return session;
    }

    public ApeAppsPromotion getApeAppsPromotion() {
        return aap;
    }

    public ApeMarketStatLogger getApeMarketStatLogger() {
        return amsl;
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return ah;
    }
}
