/*
 * Drag and drawing tests for the shelf grid. The first test long-presses book a on a two-book
 * shelf, which starts a drag and adds a second page. It drags a over b to swap them, holds at the
 * layer's right edge until the grid turns to page two, drops a into an empty slot there, and
 * checks that the adapter order and the stored order match. The second test draws the grid and a
 * new SlidePageGrid on a native canvas, checking that the save count returns to 1. It also checks
 * that auto-hiding page dots become visible after the total or the current item changes.
 */
package com.netease.book.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.netease.book.R;
import com.netease.book.model.LocalBook;
import com.netease.book.util.BookUtils;
import com.netease.book.view.DragLayer;
import com.netease.book.view.Indicator;
import com.netease.book.view.SlideGridView;
import com.netease.book.view.SlidePageGrid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalShelfDragTest {

    @Before
    public void setUp() {
        ShelfFixture.clearFiles();
    }

    private static List<LocalBook> slots(SlideGridView grid) {
        List<LocalBook> slots = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            slots.add((LocalBook) grid.getAdapter().getItem(i));
        }
        return slots;
    }

    @Test
    public void longPressDragsABookOverAnotherAndOverThePageEdgeAndTheOrderIsSaved() throws Exception {
        ShelfFixture.fillShelf("a", "b");
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        SlideGridView grid = shelf.findViewById(R.id.gride);
        DragLayer layer = shelf.findViewById(R.id.drag_layer);

        ShelfFixture.longPress(shelf, grid.getViewAtPosition(0));
        assertTrue(layer.isDragging());
        // Starting a drag adds a second page even though two books fit on the first.
        assertEquals(2, grid.getTotalPages());
        // The dragged book's own slot view is hidden while its copy follows the touch.
        assertEquals(View.INVISIBLE, grid.getViewAtPosition(0).getVisibility());

        // over b: a and b change places
        ShelfFixture.dragTo(shelf, grid.getViewAtPosition(1));
        assertEquals(Arrays.asList("b", "a"), ShelfFixture.ids(slots(grid)).subList(0, 2));

        // resting at the right edge turns to the new page
        int[] loc = new int[2];
        layer.getLocationInWindow(loc);
        // Window coordinates two pixels inside the layer's right edge, one third of the way down.
        float edgeX = loc[0] + layer.getWidth() - 2;
        float y = loc[1] + layer.getHeight() / 3f;
        ShelfFixture.touch(shelf, MotionEvent.ACTION_MOVE, edgeX, y);
        // Holding at the edge for 1500 ms of frames gives the grid time to turn to page 1.
        ShelfFixture.frames(1500);
        assertEquals(1, grid.getmCurrentScreen());

        // over an empty slot of that page: a goes there
        float[] empty = ShelfFixture.dragTo(shelf, grid.getViewAtPosition(10));
        ShelfFixture.touch(shelf, MotionEvent.ACTION_UP, empty[0], empty[1]);
        ShelfFixture.idle(100);

        // Eighteen slots: b at 0, a at 10, and a's old slot 1 left empty rather than filled.
        List<String> expected = Arrays.asList("b", "", "", "", "", "", "", "", "", "", "a", "", "", "", "", "", "", "");
        assertEquals(expected, ShelfFixture.ids(slots(grid)));
        assertEquals(expected, ShelfFixture.ids(BookUtils.getBookList(shelf, shelf.getContentResolver())));
        assertTrue(!layer.isDragging());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGridDrawsOnACanvasOfItsOwnAndAutohideDotsShowOnChange() throws Exception {
        ShelfFixture.fillShelf("a");
        LocalShelfActivity shelf = Robolectric.buildActivity(LocalShelfActivity.class).setup().get();
        for (View grid : new View[] {shelf.findViewById(R.id.gride), new SlidePageGrid(shelf)}) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            grid.draw(canvas);
            // A save count of 1 after draw means every canvas save made while drawing was
            // restored.
            assertEquals(1, canvas.getSaveCount());
        }

        Indicator dots = shelf.findViewById(R.id.page_widget);
        dots.setAutoHide(true);
        dots.setTotalItems(dots.getTotalItems() + 1);
        assertEquals(View.VISIBLE, dots.getVisibility());
        // Auto-hide is set again before the current-item change, so each visibility check follows
        // its own setter.
        dots.setAutoHide(true);
        dots.setCurrentItem(1);
        assertEquals(View.VISIBLE, dots.getVisibility());
    }
}
