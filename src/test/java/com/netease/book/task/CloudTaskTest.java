/*
 * Runs CloudTask against a stub server with a logged-in user and reads the outcome back through
 * CloudSync. Books are added to and deleted from the cloud shelf, reading progress is updated, and
 * bookmarks are added and one is deleted. The test then checks what the cloud holds and one
 * request the stub received.
 */
package com.netease.book.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.book.Accounts;
import com.netease.book.Screens;
import com.netease.book.model.BookMark;
import com.netease.book.stub.StubServer;
import com.netease.book.util.BookStringUtils;
import com.netease.book.util.CloudSync;
import com.netease.util.task.BaseDataAsyncTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** What the shelf and the readers send to the cloud goes through CloudTask; the user's cloud answers from it. */
@RunWith(RobolectricTestRunner.class)
public class CloudTaskTest {

    private StubServer server;
    /**
     * Reads the user's cloud state, and is also the sync object passed to every task.
     */
    private CloudSync cloud;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Accounts.loggedIn();
        cloud = new CloudSync(Accounts.app());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Only onPostExecute matters here: it stores the task's result so that send can wait for it.
     */
    private static final class Result implements BaseDataAsyncTask.DataAsyncCallback {
        Object value;

        public void onPreExecute(int what) {
        }

        public void onPostExecute(int what, Object result) {
            value = result;
        }

        public void onProgressUpdate(int what, Object progress) {
        }

        public void onCancelled(int what) {
        }
    }

    /**
     * Runs one task with the given params and waits until a result arrives. The cast means every
     * task kind used here answers with a Boolean success flag.
     */
    private boolean send(int what, Object... params) {
        Result result = new Result();
        new CloudTask(Accounts.app(), cloud, what, result).execute(params);
        Screens.waitUntil(() -> result.value != null);
        return (Boolean) result.value;
    }

    /**
     * Collects the book ids of the cloud shelf in the order CloudSync returns them.
     */
    private List<String> cloudShelf() {
        List<String> ids = new ArrayList<>();
        for (HashMap<String, Object> book : cloud.getBooks()) {
            ids.add((String) book.get(CloudSync.BOOKID));
        }
        return ids;
    }

    @Test
    public void shelfProgressAndBookmarksReachTheUsersCloud() {
        // The stub's cloud shelf starts with 1002 alone.
        assertEquals(Arrays.asList("1002"), cloudShelf());
        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_ADD, new ArrayList<>(Arrays.asList("1001", "1003"))));
        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_DELETE, new ArrayList<>(Arrays.asList("1001"))));
        // Adding 1001 and 1003 and then deleting 1001 leaves 1002 and 1003, in that order.
        assertEquals(Arrays.asList("1002", "1003"), cloudShelf());
        // The request carries the user id encoded, not in plain form.
        assertEquals(BookStringUtils.encode(Accounts.USER), server.posted("/book/user/books/add/").get(0).get("userid"));

        // The progress params are book id, word position, percentage and chapter text.
        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_UPDATE_PROGRESS, "1002", 120, "35.5%", "第一章 灯"));
        HashMap<String, Object> read = cloud.getBooks().get(0);
        assertEquals("120", read.get(CloudSync.PROGRESS));
        // Percentage and chapter text are stored joined by a dash, the form that the progress
        // service later splits.
        assertEquals("35.5%-第一章 灯", read.get(CloudSync.PROGRESS_TEXT));

        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_ADD_BOOKMARK, "1002", 120, "灯塔下的小城"));
        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_ADD_BOOKMARK, "1002", 300, "守塔人"));
        // A single bookmark is deleted by book id and start position, so 300 removes the second
        // mark and keeps the one at 120.
        assertTrue(send(DataAsyncTask.TASK_CLOUD_TYPE_DELETE_BOOKMARK_SINGLE, "1002", 300));
        ArrayList<BookMark> marks = cloud.getBookMarks("1002");
        assertEquals(1, marks.size());
        assertEquals(120, marks.get(0).getMarkBegin());
        assertEquals("灯塔下的小城", marks.get(0).getContent());
        // The bookmark id is the Base64 of "bookid-begin" in UTF-8, here "1002-120".
        assertEquals(BookStringUtils.base64Encode("1002-120", "utf-8"), marks.get(0).getBookMarkId());
    }
}
