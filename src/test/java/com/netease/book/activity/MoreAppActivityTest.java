/*
 * Checks the grid of other apps: the order of its labels, that the first tile has an image, and
 * that tapping a tile starts a VIEW intent whose URI is either a market link or a web address.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import com.netease.book.R;
import com.netease.book.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MoreAppActivityTest {

    /**
     * Clicks the tile at the given position, using the position as the row id too, and returns the
     * data URI of the intent the click started; it fails if the action is not VIEW.
     */
    private static String tap(MoreAppActivity activity, GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getData().toString();
    }

    @Test
    public void showsTheAppsAndOpensTheirMarketLinkOrWebPage() {
        MoreAppActivity activity = Robolectric.buildActivity(MoreAppActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.appinfogridview);
        assertEquals(Arrays.asList("网易新闻", "网易公开课", "网易应用", "网易微博", "网易彩票", "有道词典", "网易八方",
                "网易云相册", "网易手机邮", "网易阅读", "翻书大作战"), Screens.texts(grid));
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.appimg)).getDrawable());

        assertEquals("market://details?id=com.netease.newsreader.activity", tap(activity, grid, 0));
        // The third tile opens the activity's web address constant rather than a market URI.
        assertEquals(MoreAppActivity.APPER_3GURL, tap(activity, grid, 2));
    }
}
