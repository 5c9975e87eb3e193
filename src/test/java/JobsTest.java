/*
 * Works the viewer's main jobs through the emulated phone, from the start screen to exit. Each
 * test waits out the intro, sends keys through press, and checks the canvas's private fields or
 * colours read from the screen. waitResting holds each test until the canvas is at rest again, so
 * a later key cannot land in an earlier animation.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One test for each job of the viewer, through the MIDlet as it starts. */
public class JobsTest extends EmulatorTest
{

    @Test
    public void startLoadsThenIntroThenRestsWithToolbar() throws Exception
    {
        // 54 is the progress the canvas reports once start returns; it is read without the lock
        // that number takes.
        assertEquals(54, canvas.loadProgress);
        skipIntro();
        assertTrue(flag("barShown"));
        assertEquals(PICTURES[0], picture());
        assertEquals(TOOLBAR, pixel(76, 195));
    }

    @Test
    public void browseStepsAndWraps() throws Exception
    {
        skipIntro();
        press(KEY_NEXT);
        waitResting();
        assertEquals(PICTURES[1], picture());
        press(KEY_PREVIOUS);
        waitResting();
        assertEquals(PICTURES[0], picture());
        press(KEY_PREVIOUS);
        waitResting();
        // With eight pictures, going back from the first wraps to the last, index 7.
        assertEquals(PICTURES[7], picture());
    }

    @Test
    public void eachTransitionStyleBrowses() throws Exception
    {
        skipIntro();
        cursorTo(5);
        for(int step = 1; step <= 4; step++)
        {
            press(KEY_FIRE);
            // The style goes 1, 2, 3, 0 over the four presses, so each style drives one browse, to
            // pictures 1 to 4 in turn.
            assertEquals(step % 4, number("transitionStyle"));
            press(KEY_NEXT);
            assertEquals(5, state());
            waitResting();
            assertEquals(PICTURES[step], picture());
        }
    }

    @Test
    public void zoomInOutAndFlashAtTheLimit() throws Exception
    {
        skipIntro();
        // Zoom in takes zoomScale from 10000 to 9000, zoom out gives back 10000, and the next zoom
        // out stops at 11056.
        press(KEY_ZOOM_IN);
        assertEquals(9000, number("zoomScale"));
        waitResting();
        press(KEY_ZOOM_OUT);
        assertEquals(10000, number("zoomScale"));
        waitResting();
        press(KEY_ZOOM_OUT);
        waitResting();
        assertEquals(11056, number("zoomScale"));
        // The zoom button set to zoom out, from its list, flashes at the limit.
        cursorTo(3);
        // The first UP opens the list and the second moves to its next entry, which FIRE applies
        // and the button then keeps.
        press(KEY_UP);
        press(KEY_UP);
        press(KEY_FIRE);
        waitResting();
        press(KEY_FIRE);
        assertTrue(canvas.flashing);
        assertEquals(11056, number("zoomScale"));
    }

    @Test
    public void panMovesTheViewUntilFire() throws Exception
    {
        skipIntro();
        cursorTo(4);
        press(KEY_FIRE);
        assertEquals(7, state());
        press(KEY_RIGHT);
        // The view starts centred at x 97, so one step right must raise viewX above it.
        assertTrue(number("viewX") > 97);
        press(KEY_FIRE);
        waitResting();
    }

    @Test
    public void slideshowAdvancesByItselfUntilASideKey() throws Exception
    {
        skipIntro();
        cursorTo(1);
        press(KEY_FIRE);
        waitFor("the second picture", () -> picture() == PICTURES[1]);
        waitFor("the third picture", () -> picture() == PICTURES[2]);
        assertFalse(flag("barShown"));
        press(KEY_LEFT);
        waitResting();
        int shown = picture();
        Thread.sleep(2500);
        assertEquals(shown, picture());
    }

    @Test
    public void hashHidesAndShowsTheToolbar() throws Exception
    {
        skipIntro();
        // With the toolbar hidden, the picture's colour shows at (76, 195), where the grey bar
        // was.
        press(KEY_TOOLBAR);
        waitResting();
        assertEquals(PICTURES[0], pixel(76, 195));
        press(KEY_TOOLBAR);
        waitResting();
        assertEquals(TOOLBAR, pixel(76, 195));
    }

    @Test
    public void exitBannerClosesOnTheFirstItemAndExitsOnTheSecond() throws Exception
    {
        skipIntro();
        openBanner();
        // The panel is translucent: the picture shows through its blue.
        int panel = pixel(88, 85);
        // The bounds leave out the bare picture, whose red is 0xcc and blue 0x33, so the sample
        // must be a mix.
        assertTrue((panel >> 16) > 0x11 && (panel >> 16) < 0xcc && (panel & 0xff) > 0x33 && (panel & 0xff) < 0x77);
        press(KEY_FIRE);
        waitResting();
        assertEquals(PICTURES[0], pixel(88, 85));
        openBanner();
        // RIGHT moves to the second item, whose FIRE ends the MIDlet.
        press(KEY_RIGHT);
        press(KEY_FIRE);
        waitFor("the MIDlet to end", () -> !midletRunning());
    }

}
