package com.netease.book;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.ViewAnimator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows (registered in robolectric.properties) that let the framework's own TabActivity, ActivityGroup
 * and TabHost run: Robolectric's shadows of them replace the tabs with a detached stand-in, so a tab
 * screen could not show its tabs' activities. With these, TabHost starts each tab's activity through the
 * real LocalActivityManager, the child's getParent() is its tab activity, and getCurrentActivity() is the
 * shown tab's activity. ViewAnimator's own code runs too, so a ViewSwitcher's next view is the child it shows.
 */
public final class RealTabs {

    private RealTabs() {
    }

    /** ShadowActivity answers getParent() from its own field; a child of a tab activity has its parent in mParent. */
    @Implements(Activity.class)
    public static class RealParent extends ShadowActivity {
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : ReflectionHelpers.getField(real, "mParent");
        }
    }

    /** No @Implementation: ActivityGroup's own code runs. */
    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends RealParent {
    }

    /** No @Implementation: TabActivity's own code runs. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends RealActivityGroup {
    }

    /** No @Implementation: TabHost's own code runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** No @Implementation: TabSpec's own code runs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** No @Implementation: Robolectric's shadow keeps the shown child apart from the framework's, which ViewSwitcher.getNextView() reads. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    /** The launch of a tab's activity asks this with the (absent) system context; no tab is an SDK sandbox activity. */
    @Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
