/*
 * Drives the about screen in Robolectric and checks where each button leads: every click's started
 * intent is read back from the activity's shadow, so the target screens themselves never run.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.netease.book.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Clicks the button and names what it launched. An explicit intent gives its target class, and
     * an implicit one (the rating link) gives its data URI. getNextStartedActivity consumes the
     * intent, so each call sees only its own button's launch.
     */
    private static String next(AboutActivity about, int button) {
        about.findViewById(button).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getData().toString();
    }

    @Test
    public void showsTheVersionAndOpensRatingFeedbackAndMoreApps() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本号：1.0.0", ((TextView) about.findViewById(R.id.about_tx_version)).getText().toString());
        assertEquals("market://details?id=com.netease.book", next(about, R.id.about_btn_mark));
        assertEquals(FeedBackActivity.class.getName(), next(about, R.id.about_btn_sugesstion));
        assertEquals(MoreAppActivity.class.getName(), next(about, R.id.about_btn_moreapp));
    }

    @Test
    public void ratingFallsBackToTheWebFormWithoutAMarketApp() {
        String web = "https://market.android.com/details?id=com.netease.book";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, starting an intent that nothing resolves fails. Only the
        // browser is registered for the web URL, so the market URI cannot open and the screen's
        // fallback to the web form is what gets started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(web, next(about, R.id.about_btn_mark));
    }
}
