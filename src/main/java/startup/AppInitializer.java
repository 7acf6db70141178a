package startup;

import android.app.Application;

import com.elvalio.itelmobiledialer.util.PrefsHelper;

/** Sets up the app-wide helpers that need the application before any screen or service runs. */
public final class AppInitializer {
    public static void initialize(Application application) {
        PrefsHelper.init(application);
    }
}
