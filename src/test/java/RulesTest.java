/*
 * Checks the rules under the jobs: the toolbar buttons' lists with wrapping selection, pan limits,
 * a soft key during a transition, the two-item banner, cursor wrap, zoom reset before browsing and
 * the floating icon's timeout. Each test starts a fresh MIDlet, waits out the intro, then mixes
 * key presses with reads of private fields and screen pixels.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends EmulatorTest
{

    @Test
    public void zoomListOpensMovesWithWrapAppliesAndClosesOnTheSoftKey() throws Exception
    {
        skipIntro();
        cursorTo(3);
        press(KEY_UP);
        assertEquals(2, number("openList"));
        assertEquals(0, canvas.selected);
        press(KEY_DOWN);
        // The selection wraps both ways: DOWN from 0 gives 2 and UP from 2 gives 0, so UP raises
        // the index.
        assertEquals(2, canvas.selected);
        press(KEY_UP);
        assertEquals(0, canvas.selected);
        press(KEY_UP);
        // UP moves to entry 1 and FIRE applies it: openList goes to 3, the button's layout takes
        // 11 and the view zooms out to the 11056 limit.
        press(KEY_FIRE);
        assertEquals(3, number("openList"));
        assertEquals(11, canvas.layouts[4][0]);
        waitResting();
        assertEquals(11056, number("zoomScale"));
        press(KEY_UP);
        // The right soft key closes a reopened list and leaves the canvas in state 3.
        press(KEY_SOFT_RIGHT);
        assertEquals(3, number("openList"));
        assertEquals(3, state());
    }

    @Test
    public void panListEntersPanAndRecentres() throws Exception
    {
        skipIntro();
        cursorTo(4);
        press(KEY_UP);
        // On button 4 the same UP opens list 1 instead.
        assertEquals(1, number("openList"));
        press(KEY_UP);
        press(KEY_FIRE);
        // Already centred: recentre only flashes.
        assertTrue(canvas.flashing);
        assertEquals(3, state());
        // The list reopens at entry 0, whose FIRE gives state 7; there DOWN moves the view, and
        // FIRE leaves it off centre.
        press(KEY_UP);
        press(KEY_FIRE);
        assertEquals(7, state());
        press(KEY_DOWN);
        press(KEY_FIRE);
        waitResting();
        assertNotEquals(115, number("viewY"));
        press(KEY_UP);
        press(KEY_UP);
        // Entry 1 now snaps the view back to x 97, y 115 at once.
        press(KEY_FIRE);
        assertEquals(97, number("viewX"));
        assertEquals(115, number("viewY"));
        waitResting();
    }

    @Test
    public void panStopsAtThePicturesEdges() throws Exception
    {
        skipIntro();
        cursorTo(4);
        press(KEY_FIRE);
        // Each row is a key and the viewX and viewY it stops at after 15 presses, so the view is
        // held to x 88 to 107 and y 104 to 126.
        int edges[][] = {{KEY_RIGHT, 107, 115}, {KEY_DOWN, 107, 126}, {KEY_LEFT, 88, 126}, {KEY_UP, 88, 104}};
        for(int i = 0; i < edges.length; i++)
        {
            for(int n = 0; n < 15; n++)
                press(edges[i][0]);
            assertEquals(edges[i][1], number("viewX"));
            assertEquals(edges[i][2], number("viewY"));
        }
    }

    @Test
    public void softKeyDuringATransitionEndsIt() throws Exception
    {
        skipIntro();
        press(KEY_NEXT);
        // slideIndex above 1 shows the transition has started before the soft key arrives.
        waitFor("the transition to move", () -> number("slideIndex") > 1);
        press(KEY_SOFT_RIGHT);
        assertEquals(8, state());
        // The soft key jumps slideIndex to 12 and goes to state 8; picture 1 showing after the
        // banner closes shows the transition finished, not undone.
        assertEquals(12, number("slideIndex"));
        waitFor("the banner to open", () -> number("bannerStep") == 5);
        press(KEY_FIRE);
        waitResting();
        assertEquals(PICTURES[1], picture());
    }

    @Test
    public void withoutTheLinkTheBannerHasTwoItems() throws Exception
    {
        assertFalse(DiamondMIDlet.ok);
        skipIntro();
        openBanner();
        // The 100 px panel spans x 38 to 138.
        assertEquals(PICTURES[0], pixel(30, 85));
        assertNotEquals(PICTURES[0], pixel(40, 85));
        // Two LEFT presses end on an item whose FIRE closes the banner and keeps the MIDlet
        // running.
        press(KEY_LEFT);
        press(KEY_LEFT);
        press(KEY_FIRE);
        waitResting();
        assertTrue(midletRunning());
    }

    @Test
    public void toolbarButtonsBrowseAndTheCursorWraps() throws Exception
    {
        skipIntro();
        // LEFT from the starting cursor gives 0, and button 0 browses back to picture 7.
        press(KEY_LEFT);
        assertEquals(0, number("cursor"));
        press(KEY_FIRE);
        waitResting();
        assertEquals(PICTURES[7], picture());
        press(KEY_LEFT);
        // LEFT from 0 wraps to 6 and three RIGHT presses go 0, 1, 2; button 2 browses forward to
        // picture 0.
        assertEquals(6, number("cursor"));
        press(KEY_RIGHT);
        press(KEY_RIGHT);
        press(KEY_RIGHT);
        assertEquals(2, number("cursor"));
        press(KEY_FIRE);
        waitResting();
        assertEquals(PICTURES[0], picture());
    }

    @Test
    public void browsingWhileZoomedResetsTheZoomFirst() throws Exception
    {
        skipIntro();
        press(KEY_ZOOM_IN);
        waitResting();
        press(KEY_NEXT);
        // Browsing while zoomed gives state 6, not 5, and the rest that follows has zoomScale back
        // at 10000.
        assertEquals(6, state());
        waitResting();
        assertEquals(10000, number("zoomScale"));
        assertEquals(PICTURES[1], picture());
    }

    @Test
    public void floatingIconFadesAfterFiveSecondsWithoutKeys() throws Exception
    {
        skipIntro();
        press(KEY_TOOLBAR);
        waitResting();
        // With the toolbar hidden, a colour other than the picture's at (10, 196) is the floating
        // icon.
        assertNotEquals(PICTURES[0], pixel(10, 196));
        // After five seconds without keys, waitFor allows up to ten more for the fade.
        Thread.sleep(5000);
        waitFor("the icon to fade", () -> pixel(10, 196) == PICTURES[0]);
        press(KEY_DOWN);
        // Any key, here DOWN, brings the icon back at once.
        assertNotEquals(PICTURES[0], pixel(10, 196));
    }

}
