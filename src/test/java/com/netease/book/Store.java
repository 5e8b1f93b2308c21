package com.netease.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.OnLineMainActivity;
import com.netease.book.view.LoadingListView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The online store as the tests reach it: from the shelf, through its tabs (real tabs, see RealTabs). */
public final class Store {

    private Store() {
    }

    /** Opens the store with the shelf's online_library button. */
    public static OnLineMainActivity open() {
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        shelf.findViewById(R.id.online_library).performClick();
        return Robolectric.buildActivity(OnLineMainActivity.class, started(shelf)).setup().get();
    }

    /** Taps the tab indicator at index and returns the activity it shows. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(ActivityGroup tabs, int index) {
        ((android.app.TabActivity) tabs).getTabWidget().getChildTabViewAt(index).performClick();
        return (T) tabs.getCurrentActivity();
    }

    /** The next activity started by anyone. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits until the list shows rows or its failed view, then returns the ListView. */
    public static ListView loaded(LoadingListView view) {
        Screens.waitUntil(() -> view.getLoadingFailedVisibility() == View.VISIBLE
                || view.getListView().getVisibility() == View.VISIBLE && view.getListView().getAdapter() != null);
        return view.getListView();
    }

    /** The values of a column of the list's rows (footer left out), in list order. */
    public static List<String> column(ListView list, int index) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((Cursor) list.getItemAtPosition(i)).getString(index));
        }
        return out;
    }
}
