package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Host setting (src/test/resources/robolectric.properties): Robolectric's own TabHost, TabSpec and
 * TabActivity shadows keep the tabs as a list and start no tab activity. These let the framework's
 * tab host run as on a device; only the start of a tab's activity is the host's, as Robolectric
 * runs activities (the framework's LocalActivityManager needs a device's ActivityThread).
 */
public final class RealTabHost {
    private RealTabHost() {
    }

    @Implements(TabHost.class)
    public static class TabHostShadow extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class TabSpecShadow {
    }

    @Implements(TabActivity.class)
    public static class TabActivityShadow extends ShadowActivityGroup {
    }

    @Implements(LocalActivityManager.class)
    public static class LocalActivityManagerShadow {
        @RealObject
        private LocalActivityManager realObject;
        private final Map<String, Activity> started = new HashMap<>();

        /** Starts the tab's activity once, as a child of the tab host, and hands its window to the tab. */
        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            Activity activity = started.get(id);
            if (activity == null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
                ReflectionHelpers.setField(controller.get(), "mParent", ReflectionHelpers.getField(realObject, "mParent"));
                // Robolectric's Activity shadow answers getParent() from its own field
                Shadows.shadowOf(controller.get()).setParent(ReflectionHelpers.getField(realObject, "mParent"));
                // not made visible on its own: its window goes into the tab host's content
                activity = controller.create().start().postCreate(null).resume().get();
                started.put(id, activity);
            }
            return activity.getWindow();
        }
    }
}
