package com.netease.book;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;

import com.netease.book.activity.LocalShelfActivity;
import com.netease.book.activity.LoginActivity;
import com.netease.book.db.BookContentProvider;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Test set-up shared by the account and cloud tests: the first-run shelf and a login through LoginActivity. */
public final class Accounts {

    /** An account of stubs/server/data/accounts.json whose cloud shelf holds book 1002. */
    public static final String USER = "reader@163.com";
    public static final String PASSWORD = "shuxiang2012";

    private Accounts() {
    }

    /** Opens the shelf for the first time: the guide book and empty slots in t_local_book. */
    public static void firstRunShelf() {
        // setup() takes the shelf through create, start and resume, so its first-run set-up runs.
        Robolectric.buildActivity(LocalShelfActivity.class).setup();
    }

    /** Types the account into LoginActivity and signs in, as the user does; waits for the shelf copy. */
    public static LoginActivity logIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // Robolectric's window never reports the focused field, which a device does.
        shadowOf(login).setCurrentFocus(login.findViewById(R.id.login_password));
        // Returns right after the click without waiting for the sign-in. loggedIn does the
        // waiting.
        login.findViewById(R.id.sign_in_button).performClick();
        return login;
    }

    /** Signs in with the data's account on a first-run device and waits until the shelf is the user's. */
    public static void loggedIn() {
        // The first-run shelf comes before the login, so the login starts from a device that has
        // shown its shelf.
        firstRunShelf();
        LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), USER, PASSWORD);
        // Finishing marks the end of the sign-in. The user's shelf fills later, hence the second
        // wait.
        Screens.waitUntil(login::isFinishing);
        Screens.waitUntil(() -> !userShelf().isEmpty());
    }

    public static ArrayList<LocalBook> userShelf() {
        // The user's shelf and the device's shelf are read from different URIs.
        return BookUtils.getBookList(app(), app().getContentResolver(), BookContentProvider.UserLocalBookDbHelper.getUri());
    }

    public static ArrayList<LocalBook> deviceShelf() {
        return BookUtils.getBookList(app(), app().getContentResolver(), BookContentProvider.LocalBookDbHelper.getUri());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
