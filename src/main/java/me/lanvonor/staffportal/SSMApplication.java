package me.lanvonor.staffportal;

import android.app.Application;

/** Holds the app's one ApiClient, which every screen reaches through api(). */
public class SSMApplication extends Application {
    private ApiClient api;

    @Override
    public void onCreate() {
        super.onCreate();
        api = new ApiClient(this);
    }

    ApiClient api() {
        return api;
    }

    /**
     * SessionStore picks Production or Demo storage once, so a change of the "demo" flag takes
     * effect through a new client.
     */
    void rebuildApi() {
        api = new ApiClient(this);
    }
}
