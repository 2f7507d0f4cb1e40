package ua.com.gallatec.broadlinkclient.dagger;

import android.app.Application;

import ua.com.gallatec.broadlinkclient.db.DatabaseHelperManager;

public class App extends Application {
    private static AppComponent appComponent;

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Builds the component around an AppModule holding this Application, so every module-created
     * service receives the application context.
     */
    private AppComponent buildComponent() {
        return DaggerAppComponent.builder()
                .setAppModule(new AppModule(this))
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before anything calls getAppComponent, which returns null until
        // onCreate has run.
        appComponent = buildComponent();
        // Opens the writable database at startup, before any screen uses it.
        DatabaseHelperManager.initHelper(getApplicationContext()).getWritableDatabase();
    }

    @Override
    public void onTerminate() {
        DatabaseHelperManager.releaseHelper();
        super.onTerminate();
    }
}
