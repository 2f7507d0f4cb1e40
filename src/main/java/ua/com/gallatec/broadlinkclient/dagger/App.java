package ua.com.gallatec.broadlinkclient.dagger;

import android.app.Application;
import android.content.Context;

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
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must be assigned before anything calls getAppComponent, which returns null until
        // then. Manifest receivers (WidgetProvider) may be built before onCreate runs.
        appComponent = buildComponent();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the writable database at startup, before any screen uses it.
        DatabaseHelperManager.initHelper(getApplicationContext()).getWritableDatabase();
    }

    @Override
    public void onTerminate() {
        DatabaseHelperManager.releaseHelper();
        super.onTerminate();
    }
}
