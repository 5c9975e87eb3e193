import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/**
 * Starts DiamondMIDlet in MicroEmulator's headless runner, as a user's run does, and works the
 * phone: keys go to the canvas, and the emulated screen's pixels are read back.
 */
public abstract class EmulatorTest
{

    static final int KEY_SOFT_RIGHT = -7;
    static final int KEY_FIRE = 53;
    static final int KEY_UP = 50;
    static final int KEY_LEFT = 52;
    static final int KEY_RIGHT = 54;
    static final int KEY_DOWN = 56;
    static final int KEY_PREVIOUS = 49;
    static final int KEY_NEXT = 51;
    static final int KEY_ZOOM_IN = 55;
    static final int KEY_ZOOM_OUT = 57;
    static final int KEY_TOOLBAR = 35;
    /** The flat colours of the eight placeholder pictures in /r, and of the toolbar. */
    static final int PICTURES[] = {0xcc3333, 0x33aa33, 0x3355dd, 0xddbb22, 0xaa33cc, 0x22bbbb, 0xee7711, 0x775533};
    static final int TOOLBAR = 0x555555;

    ReelCanvas canvas;

    @Before
    public void start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DiamondMIDlet"});
        canvas = (ReelCanvas)DiamondMIDlet.display.getCurrent();
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while(!condition.holds())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** A key press and release, the press acted on by one paint as on the phone. */
    void press(int key) throws Exception
    {
        // Pressing while no paint runs, so the paint that follows sees the key.
        synchronized(canvas)
        {
            canvas.keyPressed(key);
        }
        waitFor("key " + key + " to be handled", () -> !flag("keyDown") || !midletRunning());
        canvas.keyReleased(key);
    }

    void skipIntro() throws Exception
    {
        waitFor("the intro", () -> state() == 2);
        press(KEY_FIRE);
        waitResting();
    }

    void waitResting() throws Exception
    {
        waitFor("the resting main view", () -> state() == 3 && number("barPhase") == 1);
    }

    void openBanner() throws Exception
    {
        press(KEY_SOFT_RIGHT);
        waitFor("the banner to open", () -> number("bannerStep") == 5);
    }

    /** Moves the toolbar's cursor to a button, 0 to 6, stepping right. */
    void cursorTo(int button) throws Exception
    {
        while(number("cursor") != button)
            press(KEY_RIGHT);
    }

    /** The picture's colour in the middle of the screen. */
    int picture()
    {
        return pixel(88, 100);
    }

    int state() throws Exception
    {
        return number("state");
    }

    /** Read between two paints, when the screen shows what the state says. */
    int number(String field) throws Exception
    {
        synchronized(canvas)
        {
            return ((Integer)field(field).get(canvas)).intValue();
        }
    }

    boolean flag(String field) throws Exception
    {
        synchronized(canvas)
        {
            return ((Boolean)field(field).get(canvas)).booleanValue();
        }
    }

    static Field field(String name) throws Exception
    {
        Field f = ReelCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The colour a user sees at (x, y) of the emulated screen, between two paints. */
    int pixel(int x, int y)
    {
        Image screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int rgb[] = new int[1];
        synchronized(canvas)
        {
            screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xffffff;
    }

    static boolean midletRunning()
    {
        return MIDletBridge.getCurrentMIDlet() instanceof DiamondMIDlet;
    }

}
