/*
 * Checks the local shelf's menu: a MENU press shows five entries in a fixed order. Then, for the
 * settings, personal-center and about entries, the test picks each one, checks the started
 * intent's target class and builds that activity from the intent. pick sends a single MENU
 * key-down, idles the main looper, clicks the entry that the recursive text search finds, and
 * idles again.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.book.Screens;
import com.netease.util.activity.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LocalShelfActivityTest {

    /** Opens the screen's menu with the MENU key and taps the entry with this title. */
    static void pick(BaseActivity screen, String title) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        find(screen.getmMenu().getContentView(), title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, pre-order search returning the first TextView whose text equals the given
     * string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        // The menu's texts must equal the five titles exactly, in this order.
        assertEquals(Arrays.asList("编辑", "搜索", "设置", "个人中心", "关于"),
                Screens.texts(shelf.getmMenu().getContentView()));
        shelf.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));

        // screens and titles are paired by index, so the two arrays must stay the same length and
        // order.
        Class<?>[] screens = {SettingsActivity.class, PersonalCenterActivity.class, AboutActivity.class};
        String[] titles = {"设置", "个人中心", "关于"};
        for (int i = 0; i < titles.length; i++) {
            pick(shelf, titles[i]);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity started by its own pick.
            Intent next = shadowOf(shelf).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Building and setting up the target from the captured intent fails the test if that
            // screen cannot be created with it.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }
    }
}
