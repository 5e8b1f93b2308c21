/*
 * Checks that the progress service copies cloud reading progress onto a matching book on the
 * shelf. Progress recorded in the cloud as if from another device has to show up on the local book
 * after the service starts.
 */
package com.netease.book.service;

import static org.junit.Assert.assertEquals;

import com.netease.book.Accounts;
import com.netease.book.Screens;
import com.netease.book.model.LocalBook;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookUtils;
import com.netease.book.util.CloudSync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncProgressServiceTest {

    /**
     * Looks the book up by product id on the stored shelf each time, returning null when none
     * matches, so the wait sees the service's writes.
     */
    private static LocalBook book(String id) {
        for (LocalBook book : Accounts.userShelf()) {
            if (id.equals(book.getProductID())) {
                return book;
            }
        }
        return null;
    }

    @Test
    public void bringsDownTheCloudProgressOfTheBooksOnTheDevice() throws Exception {
        // The stub server is opened in try-with-resources, so it closes even when an assertion
        // fails.
        try (StubServer server = StubServer.start()) {
            Accounts.loggedIn();
            ArrayList<LocalBook> shelf = Accounts.userShelf();
            shelf.get(1).setProductID("1002");
            shelf.get(1).setType("book");
            BookUtils.updateDb(Accounts.app(), shelf);
            // read on another device
            new CloudSync(Accounts.app()).updateProgress("1002", "150", "42.0%-第二章 塔", null);

            Robolectric.buildService(CloudSyncProgressService.class).create().startCommand(0, 1);
            Screens.waitUntil(() -> book("1002").getReadWords() == 150);
            // The cloud text "42.0%-第二章 塔" is split at its dash into the percentage and the
            // chapter text.
            assertEquals("42.0%", book("1002").getReadProgress());
            assertEquals("第二章 塔", book("1002").getReadProgressText());
        }
    }
}
