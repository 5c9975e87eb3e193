/*
 * Runs a full-screen 208 by 208 page viewer. It reads a splash image, eight page images and the
 * interface images from resource /g, then plays intro screens from /s. After that it shows one
 * page at a time, with a toolbar of seven slots: previous page, auto play, next page, zoom, pan,
 * transition effect and toolbar toggle. A 45 ms timer task only requests frames, and paint does
 * the work: it feeds the last recorded key to handleKey and then dispatches on the state field to
 * the intro, menu, transition, zoom, pan or exit panel drawer. Pages are drawn from decoded
 * images, or from pixel arrays resampled at a scale where 10000 means 1:1. Slot pictures and
 * submenus live in shared tables (tileMap, slotItems, slotState, slotLayout) that handleKey edits
 * and drawSlotItem paints into the toolbar image.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The key callbacks only set fields. The synchronized paint, gated by paintPhase, reads those
 * fields and changes all other state on the display's paint thread.
 */
public final class DiamondCanvas extends Canvas {

    /**
     * Toolbar slot 0 to 6 under the cursor. A slot maps to slotLayout row slot, or slot + 1 for
     * slots above 1, because rows 1 and 2 are two pictures for slot 1.
     */
    private int selected;
    /**
     * Slot left by moveCursorNext, so it can be redrawn in its normal look.
     */
    private int previousSelected;
    /**
     * Non-null only between showNotify and hideNotify; the timer task checks it before doing
     * anything.
     */
    private Timer timer;
    /**
     * Index 0 to 7 of the page shown; beginTransition wraps it modulo 8 after saving the old value
     * in previousPageIndex.
     */
    private int pageIndex;
    private int previousPageIndex;
    /**
     * Screen mode read by paint: 2 intro, 3 menu, 4 quit, 5 page transition, 6 zoom render, 7
     * panning, 8 exit panel, 9 loading.
     */
    private int state;
    /**
     * Draws into the mutable copy of the toolbar that loadAssets stores in images[35], so slot
     * pictures persist there between frames.
     */
    private Graphics overlayGraphics;
    private Image[] images;
    /**
     * Encoded page images, read once at load and decoded into Image objects only when a page is
     * shown.
     */
    private byte[][] pageData;
    /**
     * 1 while moving to the previous page, -1 toward the next; every transition drawer mirrors its
     * motion on it.
     */
    private int direction;
    private DiamondMIDlet midlet;
    /**
     * True while the toolbar banner is on screen; handleAction flips it. While false, the selected
     * slot's picture is drawn as a corner icon instead.
     */
    private boolean compact;
    /**
     * Select pressed during a transition; drawStage calls handleAction for it once the transition
     * ends.
     */
    private boolean pendingSelect;
    /**
     * While set, drawMenu turns pages by itself after an idle count.
     */
    private boolean autoPlay;
    private Image pageImage;
    private Image prevPageImage;

    /**
     * Four ints per sparkle for updateParticles, room for 16. The initial zeros make each sparkle
     * spawn on its first update.
     */
    private int[] particles = new int[64];
    /**
     * Frames the play button has been shown pressed before applyLayout switches it. drawZoom sets
     * it to 4 so the switch happens at once.
     */
    private int tickCount;
    private int idleTicks;

    // 3 means no slot submenu is open
    private int cursor = 3;
    /**
     * Phase of drawStage: 0 redraws the toolbar, 1 decodes the two pages, 2 animates.
     */
    private int stage = 0;

    /**
     * Exit panel width: 125 when DiamondMIDlet.ok adds a third button, else 100. The height is
     * fixed at 50.
     */
    public static int panelSize;

    /**
     * Image index by item id (row) and look (column): 0 normal, 1 selected, 2 pressed. Column 3
     * repeats column 0.
     */
    public static final int[][] tileMap = {{ 0, 1, 2, 0 }, { 41, 42, 43, 41 }, { 3, 4, 5, 3 }, { 6, 6, 7, 6 }, { 19, 20, 21, 19 }, { 8, 9, 9, 8 }, { 10, 11, 11, 10 }, { 12, 13, 13, 12 }, { 14, 15, 15, 14 }, { 16, 17, 18, 16 }, { 22, 23, 24, 22 }, { 25, 26, 27, 25 }, { 28, 29, 30, 28 } };
    /**
     * Item ids offered by the submenu of each slotLayout row; a row with one id has no submenu.
     */
    public static final int[][] slotItems = { { 1 }, { 2 }, { 3 }, {  0 }, { 10, 11,  9 }, {  4,  9 }, {  5,  6,  7,  8 }, { 12 } };

    /**
     * One row per submenu, indexed by cursor, holding item id and look pairs. Pair 0 is the item
     * shown on the toolbar, and setSlotItem moves a chosen item there.
     */
    private int[][] slotState = { {5, 1, 6, 0, 7, 0, 8, 0}, {4, 1, 9, 0}, {10, 1, 11, 3, 9, 3} };
    /**
     * Columns read here: 0 item id, 1 look (tileMap column), 2 whether this row is the live
     * picture for its slot, 4 and 5 the x and y in the toolbar image.
     */
    public int[][] slotLayout = {
            {1, 0, 1, 0,  5, 3, 0},
            {2, 1, 1, 0, 33, 3, 0},
            {3, 0, 0, 0, 33, 3, 0},
            {0, 0, 1, 0, 62, 3, 0},
            {10, 0, 1, 0, 95, 3, 0},
            {4, 3, 1, 0, 124, 3, 0},
            {5, 0, 1, 0, 153, 3, 0},
            {12, 0, 1, 0, 182, 3, 0}
    };

    /**
     * Pairs of transition effect number and the item id standing for it: effect 0 (scroll) is item
     * 5, up to effect 3, item 8.
     */
    public static final int[] indexMap = { 0, 5, 1, 6, 2, 7, 3, 8 };

    private int[] pixels;
    public Display display;
    /**
     * Repaint handshake: 1 idle, 0 repaint requested, 2 paint running. paint draws only when it
     * finds 0.
     */
    private int paintPhase = 1;
    /**
     * Timer ticks that arrived during a paint. A nonzero count at the end of paint requests the
     * next frame at once.
     */
    private int waitTicks;
    private int animTick;
    /**
     * Set by showAlert; paint then flashes a red square over the active slot until drawCursor ends
     * its cycle.
     */
    public boolean alertActive;

    /**
     * One red at four rising alphas, stepped up and down by drawCursor.
     */
    public static final int[] cursorColors = { 0x22FF0000, 0x55FF0000, 0x99FF0000, 0xCCFF0000 };

    /**
     * 7 frames, alpha index 0,1,2,3,2,1,0.
     */
    public static final int cursorPeriod = cursorColors.length * 2 - 1;
    public static final int paletteMax = cursorColors.length - 1;
    /**
     * 21 by 21 ARGB square refilled by drawCursor.
     */
    public int[] frameBuffer = new int[441];

    private boolean transitionDone;
    private int menuSelection = 0;
    private int frameCount;

    /**
     * Half-gap in pixels for each drawSlide frame. drawSlide increments before reading, so frame
     * counts 1 to 8 are drawn.
     */
    private static final int[] stepTable = { 0, 7, 18, 30, 50, 70, 90, 104, 130 };
    public static final int stepCount = stepTable.length;

    /**
     * Horizontal shift per drawScroll frame, from index 1. The run past 208 to 217 and back
     * settles the new page at a full 208-pixel screen width with a small overshoot.
     */
    public static final int[] offsets = { 2, 30, 60, 90, 120, 145, 170, 190, 207, 217, 211, 208 };
    public static final int offsetCount = offsets.length;

    private int offsetIndex = 1;

    /**
     * Cells of a 4 by 4 grid in a clockwise spiral from the top-left corner inward. drawParticles
     * reveals them in this order or reversed.
     */
    public static final int[] waveOrder = { 0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9 };
    private static final int waveCount = waveOrder.length;

    private int waveIndex;
    public int currentCell;

    /**
     * Row offsets of the 11 one-pixel lines forming drawCollapse's folding edge.
     */
    private static final int[] lineOffsets = { 1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 30 };
    private int lineCount = lineOffsets.length;

    /**
     * Frames into drawCollapse, reset when it ends.
     */
    private int fallCounter;
    private int limitY;
    private int posY;

    /**
     * 208 by 208 image that transitions and zoom draw into before paint copies it to the screen.
     */
    public Image backBuffer;
    public Graphics backGraphics;

    /**
     * Generator state for nextRandom, shared by all instances; 0 means unseeded.
     */
    private static int randomSeed;

    private int bannerTick;
    // 2 means no layout change is pending
    private int pendingLayout = 2;
    /**
     * Menu phase: 4 first draw of every slot, 0 banner sliding in, 1 steady, 2 banner sliding out.
     */
    private int subState = 4;
    /**
     * Current top of the banner; drawCursor puts the alert square 3 pixels below it.
     */
    private int bannerY;
    /**
     * True while the corner icon is fully shown. drawTimer clears it after 5 s without input,
     * which also lets drawFrameBorder draw the bottom-left corner.
     */
    private boolean showTimer = true;
    /**
     * Fade step of the corner icon, counting 0 to 11.
     */
    private int timeoutTicks;
    /**
     * Clock time of the last accumulateTime call; elapsedMs sums idle time since resetTimer.
     */
    private long lastTimeMs;
    private long elapsedMs;

    private Image splashImage;
    /**
     * Fade level passed to drawFadeOverlay during the splash loops.
     */
    private int splashTicks;
    private boolean splashActive;
    /**
     * Loading steps done, capped at 57, which draws the progress bar at its full 144 pixels.
     */
    private int splashProgress;

    /**
     * Eight 208 by 13 white bands, clear at index 0 and opaque at 7.
     */
    private Image[] fadeImages;

    /**
     * Ticks of fade in, hold and fade out for intro screens 0, 1 and 2, read at screenIndex * 3 +
     * phaseIndex - 1.
     */
    public static final int[] animTimings = 
    { 
        7, 15, 7, 
        7, 75, 7, 
        7, 10000, 7
    };

    /**
     * Intro screen number; it also picks the entry read from resource /s.
     */
    private int screenIndex = 0;
    private Image textureImage;
    /**
     * Intro phase: 0 load, 1 fade in, 2 hold, 3 fade out, 4 next screen.
     */
    public int phaseIndex = 0;
    public int phaseTick;

    // zoom factor, 10000 is 1:1
    private int scale = 10000;

    /**
     * Order of the positions in each 2 by 2 cell for the four drawZoom passes, as x,y: (0,0),
     * (0,1), (1,0), (1,1).
     */
    private int cellOrder[] = { 0, 2, 1, 3 };
    /**
     * Passes done in the current drawZoom render, 0 to 4.
     */
    private int zoomPass;
    /**
     * 0 until drawZoom has copied the page into pixel arrays, then 1.
     */
    private int subPhase = 0;
    /**
     * Whole 228 by 228 page as ARGB, the resampling source.
     */
    public int[] sourcePixels;
    /**
     * 208 by 208 screen pixels written by drawZoom.
     */
    private int[] destPixels;
    /**
     * State to resume after a detour. 5 makes a zoom go on into a page transition, 7 makes the
     * menu return to panning, and the exit panel restores whatever state it saved.
     */
    private int returnState;
    /**
     * Frame count for the arrow blink in drawBoard; handleAction sets it to 10 when leaving
     * panning.
     */
    private int delayTicks;

    /**
     * View center in page pixels. 114 is the middle of a 228-pixel page, which gives the -10
     * offsets used to draw an unpanned page.
     */
    private int cursorX = 114;
    private int cursorY = 114;
    /**
     * Upper pan limits in unscaled page units, recomputed from scale by clampBounds.
     */
    private int maxX = (2280000 / scale - 104) - 1;
    private int maxY = (2280000 / scale - 104) - 1;
    /**
     * Pixels per pan step; it grows while a direction key is held.
     */
    private int stepSize = 1;
    private int moveTicks;
    private int arrowY;
    private int arrowY2;
    /**
     * Lower pan limits in unscaled page units; 104 is half the screen.
     */
    private int minX = 104;
    private int minY = 104;
    /**
     * 21 by 21 copy of the corner icon with alpha rewritten by loadIcon.
     */
    private int[] iconPixels = new int[441];

    /**
     * Highlighted item in the open submenu. It is -1 before the first move when the submenu is
     * opened with the toolbar shown.
     */
    public int selectedSlot;
    public int previousSlot;
    /**
     * Set once widening reaches the largest scale the page allows. It blocks further widening and
     * panning.
     */
    private boolean atLimit;
    /**
     * 1 draws pages from Image objects; 0 draws from destPixels once drawZoom has converted the
     * page.
     */
    private int renderMode = 1;

    /**
     * Highlighted exit panel button.
     */
    private int optionIndex = 0;
    /**
     * Exit panel step, 0 to 5; width and height grow in fifths.
     */
    private int panelStep;
    private boolean panelOpening = true;
    /**
     * Image indexes of the panel buttons, one row per highlighted option. The rows hold a third
     * button only when DiamondMIDlet.ok.
     */
    private int[][] optionImages = DiamondMIDlet.ok ? new int[][]{{38, 39, 44}, {37, 40, 44}, {37, 39, 45}} : new int[][]{{38, 39}, {37, 40}};
    /**
     * Translucent fill for the exit panel, panelSize wide and 50 rows high.
     */
    private int[] panelPixels;
    /**
     * Top-left of the panel box at the current step.
     */
    public int panelX;
    public int panelY;

    /**
     * slotLayout row of the selected slot, set by each handleKey call that passes the
     * actionPending check.
     */
    private int activeSlot;
    /**
     * Set by the '1' and '3' page keys. handleKey ignores every key until drawStage clears it at
     * the end of the transition.
     */
    private boolean actionPending;
    /**
     * A key press not yet handled; paint calls handleKey for it and then clears it.
     */
    private boolean inputPending;
    /**
     * Last key and its mapped game action are kept while the key is held, so drawBoard, drawZoom
     * and drawStage can repeat it.
     */
    private int keyCode;
    private int gameAction;
    /**
     * False from keyPressed until keyReleased; showNotify also sets it.
     */
    private boolean released;

    public DiamondCanvas(Display display, DiamondMIDlet midlet) {
        panelSize = DiamondMIDlet.ok ? 125 : 100;

        // start on the slot whose layout entry is marked as selected
        int index = 0;
        // Tests rows until one has look 1, each pass setting selected to the slot of the next row
        // to test. With the initial table, row 0 fails, selected becomes 1, and row 1 ends the
        // loop.
        while (slotLayout[index++][1] != 1) {
            selected = index - (index > 1 ? 1 : 0);
        }

        setFullScreenMode(true);
        // The toolbar starts shown.
        compact = true;

        this.display = display;
        this.midlet = midlet;
        // Blocks until every resource is read and both splash fades have played, then leaves state
        // 2 and starts the timer.
        loadAssets();
    }
    
    /**
     * Failures in loading or painting end here and quit the program.
     */
    private void logError(Throwable throwable) {
        System.out.println(throwable.toString());
        DiamondMIDlet.quit();
    }

    public final void showAlert() {
        this.alertActive = true;
    }

    /**
     * Flashes a 21-pixel red square over toolbar slot row mode when the toolbar is shown, or over
     * the corner icon otherwise. cycle is a triangle wave: animTick 0 to 6 gives 0,1,2,3,2,1,0.
     * When animTick reaches cursorPeriod, clearing alertActive ends the flash.
     */
    public final void drawCursor(Graphics g, int mode) {
        int cycle = paletteMax - Math.abs(animTick % (paletteMax << 1) - paletteMax);
        int drawY = compact ? bannerY + 3 : 186;
        int drawX = compact ? slotLayout[mode][4] : 1;
        int index = 0;

        for (; index < 441; ++index) {
            frameBuffer[index] = cursorColors[cycle];
        }

        g.drawRGB(frameBuffer, 0, 21, drawX, drawY, 21, 21, true);

        if (++animTick >= cursorPeriod) {
            animTick = 0;
            alertActive = false;
        }
    }

    /**
     * Repaints one slot picture into the toolbar image. For slot 1 the active flag in column 2
     * picks row 1 or row 2; for example, with row 1 inactive it draws row 2. For the selected
     * slot, the corner icon is refreshed too.
     */
    public final void drawSlotItem(Graphics graphics, int slot) {
        int row = slot > 1 ? slot + 1 : slot;
        int layoutIndex = row + (slotLayout[row][2] == 1 ? 0 : 1);
        Image image = images[tileMap[slotLayout[layoutIndex][0]][slotLayout[layoutIndex][1]]];
        graphics.drawImage(image, slotLayout[layoutIndex][4], slotLayout[layoutIndex][5], 0);

        if (selected == slot) {
            loadIcon(cursor, Integer.MIN_VALUE);
        }
    }

    /**
     * setClip then clipRect with the same rectangle leaves the clip exactly that rectangle.
     */
    public final void clipTo(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    /**
     * One frame of a page turn (state 5). The first frame shows the toolbar, the second decodes
     * both pages and starts animating, and the last resets the view and returns to the menu. A
     * held key can start the next turn at once.
     */
    public final void drawStage(Graphics graphics, Graphics backGraphics) {
        switch (stage) {
        case 0:
            stage = 1;
            if (compact) {
                // The toolbar is redrawn over the last frame before the decoding frame.
                graphics.drawImage(images[35], 0, 181, 0);
            }
            break;

        case 1:
            renderMode = 1;

            // Reuses the page being left as the previous image. Once drawZoom has released
            // pageImage, the previous page is decoded again from pageData.
            if (pageImage == null) {
                prevPageImage = Image.createImage(pageData[previousPageIndex], 0, pageData[previousPageIndex].length);
            } else {
                prevPageImage = pageImage;
            }
            pageImage = null;
            // Requests a collection after dropping the old image and before decoding the next one.
            System.gc();

            pageImage = Image.createImage(pageData[pageIndex], 0, pageData[pageIndex].length);
            // No break: the first animation frame runs in the same paint.
            stage = 2;

        case 2:
            // menuSelection picks the effect: 0 scroll, 1 slide, 2 collapse, 3 spiral reveal.
            switch (menuSelection) {
            case 0:
                drawScroll(backGraphics);
                break;
            case 1:
                drawSlide(backGraphics);
                break;
            case 2:
                drawCollapse(backGraphics, 8, 1);
                break;
            case 3:
                drawParticles(backGraphics);
                break;
            }

            clipTo(backGraphics, 0, 0, 208, 208);
            graphics.drawImage(backBuffer, 0, 0, 0);

            drawFrameBorder(graphics);
            if (compact) {
                graphics.drawImage(images[35], 0, 181, 0);
            }

            // Until the effect reports done, the state stays 5.
            if (!transitionDone) {
                break;
            }

            // Turn finished: back to the menu at 1:1 with the view centered.
            actionPending = false;
            prevPageImage = null;
            cursorX = 114;
            cursorY = 114;
            transitionDone = false;
            stage = 0;
            subState = 1;
            scale = 10000;
            state = 3;

            if (pendingSelect) {
                handleAction(backGraphics);
                pendingSelect = false;
                released = true;
            }

            // Chains another turn only while the starting key is still held: select, '1' (keyCode
            // 49) while moving to previous pages, or '3' (51) while moving to next pages.
            // Otherwise page buttons 0 and 2 get their selected look back.
            if (released || (gameAction != 8 && (keyCode != 49 || direction != 1) && (keyCode != 51 || direction != -1))) {
                if (selected == 2 || selected == 0) {
                    slotLayout[activeSlot][1] = 1;
                    drawSlotItem(overlayGraphics, selected);
                }
            } else {
                handleKey(keyCode, gameAction, backGraphics);
            }
            break;
        }
    }

    /**
     * Splits the screen at its vertical center line. For direction -1 the old page parts from the
     * middle over the new one; for 1 the new page closes in from the sides. Example: direction 1,
     * frame 1 reads stepTable[7] = 104, so both new-page strips are empty and the old page fills
     * the screen.
     */
    public final void drawSlide(Graphics graphics) {
        if (++frameCount >= stepCount) {
            frameCount = 0;
            transitionDone = true;
            return;
        }

        // Start index into stepTable: 8 when counting down, 0 when counting up.
        int direction = this.direction == 1 ? stepTable.length - 1 : 0;
        int offset = stepTable[direction - this.direction * frameCount];
        clipTo(graphics, 0, 0, 208, 208);

        if (this.direction == 1) {
            // The old page keeps whatever pan offset it had.
            graphics.drawImage(prevPageImage, 0 - cursorX + 104, 0 - cursorY + 104, 0);

            clipTo(graphics, 0, 0, 104 - offset, 208);
            graphics.drawImage(pageImage, -10, -10, 0);

            clipTo(graphics, 104 + offset, 0, 104 - offset, 208);
            graphics.drawImage(pageImage, -10, -10, 0);
        } else {
            graphics.drawImage(pageImage, -10, -10, 0);

            clipTo(graphics, 0, 0, 104 - offset, 208);
            graphics.drawImage(prevPageImage, 0 - cursorX + 104, 0 - cursorY + 104, 0);

            clipTo(graphics, 104 + offset, 0, 104 - offset, 208);
            graphics.drawImage(prevPageImage, 0 - cursorX + 104, 0 - cursorY + 104, 0);
        }

        // Shadows 3 pixels wide on the gap side of each strip edge, skipped on the last frame.
        if (frameCount < stepCount - 1) {
            int gap = 104 - offset;
            graphics.setClip(0, 0, 208, 208);
            graphics.drawRGB(pixels, 0, 3, Math.max(0, gap), 0, 3, 208, true);
            graphics.drawRGB(pixels, 0, 3, Math.min(208, 101 + offset), 0, 3, 208, true);
        }
    }

    /**
     * Slides both pages sideways together for 11 frames, with the new page a full width behind the
     * old. Example: direction -1, offsetIndex 1 gives shift -30, so the old page moves 30 left and
     * the new page starts at x 208 - 30 - 10 = 168.
     */
    public final void drawScroll(Graphics graphics) {
        int shift = direction * offsets[offsetIndex];
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);

        graphics.drawImage(prevPageImage, shift + 0 - cursorX + 104, 0 - cursorY + 104, 0);
        graphics.drawImage(pageImage, shift - direction * 208 - 114 + 104 + 0, -10, 0);

        // The frame that draws offsets[11] = 208 also ends the effect, leaving the new page at
        // -10.
        if (++offsetIndex >= offsetCount) {
            offsetIndex = 1;
            transitionDone = true;
        }
    }

    /**
     * Reveals the new page one 52-pixel cell per frame in waveOrder's spiral, reversed for
     * direction 1 so it grows from the center cell outward. Cells drawn earlier stay, because the
     * back buffer is not cleared between frames. The 17th call only ends the effect.
     */
    public final void drawParticles(Graphics graphics) {
        if (waveIndex < waveCount) {
            currentCell = direction == 1 ? waveOrder[waveCount - waveIndex++ - 1] : waveOrder[waveIndex++];
            // Cell n is at column n % 4, row n / 4; for example, cell 9 is at x 52, y 104.
            clipTo(graphics, currentCell % 4 * 52, currentCell / 4 * 52, 52, 52);
            graphics.drawImage(pageImage, -10, -10, 0);
        } else {
            transitionDone = true;
            currentCell = 0;
            waveIndex = 0;
        }
    }

    /**
     * Moves a horizontal edge down (direction -1) or up (1) by height pixels a frame, with the new
     * page on the side already passed. Example with height 8: going down, posY is 0, 8, 16... and
     * the effect ends at 232; going up it starts at 220 and ends once below -16.
     */
    public final void drawCollapse(Graphics graphics, int height, int clearFlag) {
        limitY = clearFlag == 0 ? 228 : 228;
        posY = direction == -1 ? fallCounter++ * height : limitY - ++fallCounter * height;

        if ((posY > limitY || direction != -1) && (posY < -2 * height || direction != 1)) {
            transitionDone = true;
            fallCounter = 0;
            return;
        }

        Image image = direction == -1 ? pageImage : prevPageImage;

        // The edge band: 11 screen rows, each showing a page row further down by lineOffsets. The
        // band spans page rows 1 to 40 past the edge, so the page looks folded.
        for (int index = 0; index < lineCount; ++index) {
            clipTo(graphics, 0, posY + index, 228, 1);
            graphics.drawImage(image, 0 - cursorX + 104, 0 - lineOffsets[index] - cursorY + 104, 0);
        }

        // Clips to the side the edge has passed, so the new page shows only there.
        switch (direction) {
        case -1:
            clipTo(graphics, 0, 0, 228, posY);
            break;
        case 1:
            clipTo(graphics, 0, posY + lineCount, 228, 228 + posY);
            break;
        }

        graphics.drawImage(pageImage, -10, -10, 0);
        graphics.setClip(0, 0, 208, 208);
        // A shadow 3 rows deep at the band's lower edge.
        graphics.drawRGB(pixels, 0, 208, 0, Math.max(0, posY + lineCount - 1), 208, 3, true);
    }

    /**
     * Starts the 45 ms frame timer when the canvas is shown. A tick requests a frame only when
     * paintPhase is idle; a tick during a paint is only counted in waitTicks.
     */
    public final void showNotify() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public final void run() {
                    if (timer != null) {
                        // Sets the display backlight to full level on every tick.
                        DeviceControl.setLights(0, 100);
                        waitTicks++;
                        if (paintPhase == 1) {
                            waitTicks = 0;
                            paintPhase = 0;
                            repaint(0, 0, 208, 208);
                        }
                    }
                }
            }, 1L, 45L);
        }
        // A key held when the canvas was hidden is treated as released.
        released = true;
    }

    public final void hideNotify() {
        // Setting timer to null also makes a task that is already running skip its work, because
        // it checks timer first.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Draws only when paintPhase is 0, holding it at 2 during the frame and setting 1 after. A
     * paint call the timer handshake did not request draws nothing.
     */
    public synchronized final void paint(Graphics graphics) {
        try {
            if (paintPhase == 0) {
                paintPhase = 2;
                clipTo(graphics, 0, 0, 208, 208);

                if (state != 9) {
                    // Key presses are applied here, on the paint thread, rather than in
                    // keyPressed.
                    if (inputPending) {
                        handleKey(keyCode, gameAction, graphics);
                    }

                    // With the toolbar hidden, the pixels under the corner icon are restored first
                    // so the translucent icon does not build up. Offset 38689 = 186 * 208 + 1 is
                    // pixel (1, 186).
                    if (!compact) {
                        if (showTimer) {
                            if (renderMode == 0) {
                                graphics.drawRGB(destPixels, 38689, 208, 1, 186, 21, 21, true);
                            } else {
                                clipTo(graphics, 1, 186, 21, 21);
                                graphics.drawImage(backBuffer, 0, 0, 0);
                                clipTo(graphics, 0, 0, 208, 208);
                            }
                        }
                    }

                    switch (state) {
                    case 2:
                        drawIntro(graphics);
                        break;
                    case 3:
                        drawMenu(graphics);
                        break;
                    case 4:
                        // Quit: the timer is cancelled and paintPhase stays 2, so later paints
                        // draw nothing.
                        hideNotify();
                        DiamondMIDlet.quit();
                        return;
                    case 5:
                        drawStage(graphics, backGraphics);
                        break;
                    case 6:
                        drawZoom(graphics, scale);
                        break;
                    case 7:
                        drawBoard(graphics);
                        break;
                    case 8:
                        drawPanelAnim(graphics);
                        clipTo(graphics, 0, 0, 208, 208);
                        break;
                    }

                    drawTimer(graphics);

                    // The icon is drawn while fully shown and during its fade steps 0 to 10.
                    if (!compact && (showTimer || timeoutTicks <= 10)) {
                        drawCursorIcon(graphics);
                    }
                    if (this.alertActive) {
                        drawCursor(graphics, this.activeSlot);
                    }
                } else if (splashImage != null) {
                    // While loading: the splash and a two-line progress bar, splashProgress * 144
                    // / 57 pixels wide; for example, 19 steps give 48.
                    graphics.drawImage(splashImage, 0, 0, 0);
                    graphics.setColor(16777062);
                    graphics.fillRect(32, 125, splashProgress * 144 / 57, 1);
                    graphics.setColor(16763904);
                    graphics.fillRect(32, 126, splashProgress * 144 / 57, 1);

                    if (splashActive) {
                        drawFadeOverlay(graphics, splashTicks);
                    }
                }

                inputPending = false;
                paintPhase = 1;

                // A tick arrived during this paint, so the next frame is requested now.
                if (waitTicks > 0) {
                    waitTicks = 0;
                    paintPhase = 0;
                    repaint(0, 0, 208, 208);
                }
            }
        } catch (Throwable throwable) {
            logError(throwable);
        }
    }

    /**
     * Multiplies the seed by 125 and keeps the signed remainder mod 2796203 as the new seed. The
     * return is that remainder's absolute value, always below 2796203. A zero seed would stay
     * zero, so any call that finds 0 reseeds from the clock.
     */
    public static final int nextRandom() {
        if (randomSeed == 0) {
            do {
                randomSeed = (int) System.currentTimeMillis();
            } while (randomSeed == 0);
        }
        return Math.abs(randomSeed = randomSeed * 125 % 2796203);
    }

    // each particle uses four ints: delay, frame, x, y
    public static final void updateParticles(Graphics graphics, int[] particles, int count, int xMin, int yMin, int xRange, int yRange, int lifeMin, int lifeRange) {
         // Each particle waits out its random delay, then shows frames 15 down to 0, one per call,
         // and respawns at a random spot with a delay from lifeMin to lifeMin + lifeRange - 1.
         // Fresh zeros count as expired, so every particle spawns on the first call.
         for (int index = 0; index < count; ++index) {
                int base = index << 2;
                // After expiring, the delay keeps counting below 0, so each later call decrements
                // the frame until the particle respawns.
                if (--particles[base] < 0) {
                    int frame = --particles[base + 1];
                    if (frame < 0) {
                        particles[base] = nextRandom() % lifeRange + lifeMin;
                        particles[base + 1] = 16;
                        particles[base + 2] = nextRandom() % xRange + xMin;
                        particles[base + 3] = nextRandom() % yRange + yMin;
                    } else {
                        int x = particles[base + 2];
                        int y = particles[base + 3];
                        graphics.setColor(16777215);

                        // frame >> 1 pairs the frames. 14-15, 12-13 and 2-3 draw a 3-pixel plus;
                        // 10-11 and 4-5 a 5-pixel plus; 6 to 9 a 7-pixel plus with a filled
                        // center; 0-1 nothing. Each sparkle grows and then shrinks.
                        switch (frame >> 1) {
                        case 1:
                        case 6:
                        case 7:
                            graphics.drawLine(x, y + 1, x + 2, y + 1);
                            graphics.drawLine(x + 1, y, x + 1, y + 2);
                            break;
                        case 2:
                        case 5:
                            graphics.drawLine(x - 1, y + 1, x + 3, y + 1);
                            graphics.drawLine(x + 1, y - 1, x + 1, y + 3);
                            break;
                        case 3:
                        case 4:
                            graphics.drawLine(x - 2, y + 1, x + 4, y + 1);
                            graphics.drawLine(x + 1, y - 2, x + 1, y + 4);
                            graphics.fillRect(x, y, 3, 3);
                            break;
                        }
                    }
                }
            }
    }

    /**
     * Outlines the 208-pixel view with dark inner lines, a light outer rectangle and corner
     * images. While the corner icon is shown, the left line stops at 185, the bottom line starts
     * at 22, and the bottom-left corner pieces are left out.
     */
    public final void drawFrameBorder(Graphics graphics) {
        graphics.setColor(0);

        int bottom = showTimer ? 186 : 208;
        int leftInset = showTimer ? 22 : 0;

        graphics.drawLine(1, 10, 1, bottom - 1);
        graphics.drawLine(206, 0, 206, 208);
        graphics.drawLine(2, 1, 206, 1);
        graphics.drawLine(leftInset, 206, 208, 206);

        graphics.setColor(12042239);
        graphics.drawRect(0, 0, 207, 207);

        graphics.drawImage(images[31], 1, 1, 0);
        graphics.drawImage(images[34], 1, 1, 0);
        graphics.drawImage(images[32], 197, 1, 0);
        graphics.drawImage(images[34], 206, 1, 0);

        if (!showTimer) {
            graphics.drawImage(images[31], 1, 206, 0);
            graphics.drawImage(images[33], 1, 197, 0);
        }

        graphics.drawImage(images[32], 197, 206, 0);
        graphics.drawImage(images[33], 206, 197, 0);
    }

    /**
     * Switches slot 1 between its two pictures: mode 0 makes row 2 live and selected, mode 1 does
     * the same for row 1. Any other mode changes no picture. In every case the pending change and
     * its frame count are cleared.
     */
    public final void applyLayout(int mode) {

        switch (mode) {

            case 0:
                slotLayout[2][1] = 1;
                slotLayout[2][2] = 1;
                slotLayout[1][2] = 0;
                break;

            case 1:
                slotLayout[1][1] = 1;
                slotLayout[2][2] = 0;
                slotLayout[1][2] = 1;
                break;
        }

        pendingLayout = 2;
        tickCount = 0;
    }

    /**
     * Menu frame (state 3): back buffer and border, then, by subState, the banner animation or the
     * steady toolbar with any open submenu.
     */
    public final void drawMenu(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawFrameBorder(graphics);

        switch (subState) {

            // No break: after painting every slot, the slide-in starts in the same frame.
            case 4: {
                    int index = 0;

                    for (; index < 7; ++index) {
                        drawSlotItem(overlayGraphics, index);
                    }

                    subState = 0;
                }
            case 0:
                bannerTick++;
                // Rises 27 pixels over 5 ticks: tick 1 gives 203, tick 5 gives 181, the resting
                // banner position.
                bannerY = 208 - 27 * bannerTick / 5;
                graphics.drawImage(images[35], 0, bannerY, 0);

                if (bannerTick >= 5) {
                    bannerTick = 0;
                    // A toolbar shown while panning hands control back to panning once the banner
                    // is in.
                    if (returnState == 7) {
                        clampBounds();
                        state = 7;
                        returnState = 0;
                    }

                    // Slot 6 (row 7) goes back to selected or normal once the banner is in.
                    slotLayout[7][1] = selected == 6 ? 1 : 0;
                    drawSlotItem(overlayGraphics, 6);
                    subState = 1;
                    return;
                }
                break;

            case 1:
                if (compact) {
                    graphics.drawImage(images[35], 0, 181, 0);

                    if (cursor != 3) {
                        drawSlotColumn(graphics, cursor);
                    }
                }

                // Slot 1 stays pressed until tickCount passes 4, then applyLayout flips it; a
                // pendingLayout of 0 starts auto play.
                if (pendingLayout != 2) {

                    // The slot 1 row now visible: row 1 before starting auto play, row 2 before
                    // stopping it.
                    int mode = pendingLayout == 0 ? 1 : 2;

                    if ((tickCount++) >= 4) {
                        autoPlay = pendingLayout == 0;
                        applyLayout(pendingLayout);
                    } else {
                        slotLayout[mode][1] = 2;
                    }

                    drawSlotItem(overlayGraphics, selected);
                    break;
                }

                // in auto play the next page follows after 40 idle ticks
                if (autoPlay && (++idleTicks) >= 40) {
                    previousPageIndex = pageIndex;
                    state = 5;
                    // Auto play always moves forward, wrapping from page 7 to 0.
                    pageIndex = (++pageIndex) % 8;
                    direction = -1;
                    idleTicks = 0;
                }
                break;

            case 2:
                // Slot 6 shows pressed while the banner slides out.
                slotLayout[7][1] = 2;
                drawSlotItem(overlayGraphics, 6);

                bannerTick++;
                // Mirror of the slide-in: tick 1 gives 187, tick 5 gives 208, off screen.
                bannerY = 208 - 27 * (5 - bannerTick) / 5;
                graphics.drawImage(images[35], 0, bannerY, 0);

                if (bannerTick >= 5) {
                    slotLayout[7][1] = selected == 6 ? 1 : 0;
                    loadIcon(cursor, Integer.MIN_VALUE);
                    bannerTick = 0;

                    if (returnState == 7) {
                        clampBounds();
                        state = 7;
                        returnState = 0;
                    }
                    subState = 1;
                }
                break;
        }
    }

    /**
     * Returns to the menu at 1:1 with the banner about to slide in from the first-draw phase.
     */
    public final void resetMenu() {
        scale = 10000;
        subState = 4;
        state = 3;
        bannerTick = 0;
    }

    /**
     * Adds the clock time since the last call to elapsedMs.
     */
    public final void accumulateTime(long time) {
        elapsedMs += time - lastTimeMs;
        lastTimeMs = time;
    }

    /**
     * Restarts the idle count. The icon is marked shown only while the toolbar is hidden.
     */
    public final void resetTimer() {
        elapsedMs = 0L;
        timeoutTicks = 0;
        showTimer = !compact;
        lastTimeMs = System.currentTimeMillis();
    }

    /**
     * Restarts the idle count on any press or while a key is held, refreshing the icon at half
     * alpha. With the toolbar hidden, after 5 s idle the icon alpha steps down each frame.
     */
    public final void drawTimer(Graphics graphics) {

        if (inputPending || !released) {

            if ((released || !showTimer) && !compact) {
                loadIcon(cursor, Integer.MIN_VALUE);
            }

            resetTimer();
        }

        if (compact) {
            return;
        }

        accumulateTime(System.currentTimeMillis());

        // after five idle seconds the icon fades out
        if (elapsedMs > 5000L) {
            showTimer = false;
            if (timeoutTicks <= 10) {
                // The top alpha nibble is 8 * (10 - t) / 10: t 0 gives alpha 0x80, t 5 gives 0x40,
                // t 10 gives 0, fully clear. The step count stops at 11.
                loadIcon(cursor, (8 * (10 - timeoutTicks++) / 10) << 28);
            }
        }
    }

    /**
     * Reads resource /g as entries, each a 16-bit length followed by that many bytes: the splash,
     * 8 pages, then 46 interface images. A fade from white runs before the reads and a fade to
     * white after, each step painted at once with serviceRepaints. Every read advances the
     * progress bar through progressTick.
     */
    public final void loadAssets() {
        // State 9 makes paint draw the splash instead of any screen.
        state = 9;

        Class tempClass = getClass();
        DataInputStream inputStream = new DataInputStream(tempClass.getResourceAsStream("/g"));

        try {
            byte[] buffer = new byte[inputStream.readShort()];
            inputStream.readFully(buffer);
            splashImage = Image.createImage(buffer, 0, buffer.length);

            buildFadeImages();
            splashTicks = 7;

            display.setCurrent(this);
            splashActive = true;

            // Fade levels 6 down to 1, after which the splash shows plainly.
            while ((splashTicks--) > 1) {
                Thread.sleep(55L);
                paintPhase = 0;
                repaint(0, 0, 208, 208);
                serviceRepaints();
                Thread.yield();
            }

            splashActive = false;
            this.progressTick();

            backBuffer = Image.createImage(208, 208);
            backGraphics = backBuffer.getGraphics();

            // 228 * 228 and 208 * 208 ints.
            sourcePixels = new int[51984];
            destPixels = new int[43264];

            this.progressTick();

            Math.max(208, 208);
            // panelSize columns by 50 rows of one translucent color.
            panelPixels = new int[panelSize * 50];

            for (int index = panelSize * 50; --index >= 0;) {
                panelPixels[index] = 0x99111177;
            }

            this.progressTick();

            int maxSize = Math.max(208, 208);
            // Three rows of 208 for drawCollapse, read as three columns of 208 by drawSlide's
            // 3-wide scan.
            pixels = new int[3 * maxSize];

            for (int index = 0; index < 3 * maxSize; ++index) {
                pixels[index] = 0x77222222;
            }

            pageData = new byte[8][];
            int index = 0;

            while (index < 8) {
                pageData[index] = new byte[inputStream.readShort()];
                inputStream.readFully(pageData[index]);
                ++index;
                this.progressTick();
            }

            // Page 0 is shown first.
            pageImage = Image.createImage(pageData[pageIndex], 0, pageData[pageIndex].length);
            images = new Image[46];

            index = 0;
            while (index < 46) {
                buffer = new byte[inputStream.readShort()];
                inputStream.readFully(buffer);
                images[index] = Image.createImage(buffer, 0, buffer.length);
                ++index;
                this.progressTick();
            }

            // the toolbar is copied into a mutable image so slot icons can be drawn onto it
            Image overlayImage = Image.createImage(208, 27);
            // The copied toolbar replaces images[35], so every later toolbar draw uses the mutable
            // image.
            overlayGraphics = overlayImage.getGraphics();
            overlayGraphics.drawImage(images[35], 0, 0, 0);
            images[35] = overlayImage;

            this.progressTick();
            inputStream.close();

            // Seeds the back buffer with the centered first page.
            backGraphics.drawImage(pageImage, -cursorX + 104, -cursorY + 104, 0);
            this.progressTick();

            splashActive = true;
            splashTicks = 0;

            // Levels 1 to 7: the splash fades to white before the intro.
            while (splashTicks++ < 7) {
                Thread.sleep(55L);
                paintPhase = 0;
                repaint(0, 0, 208, 208);
                serviceRepaints();
                Thread.yield();
            }

            splashActive = false;
            splashImage = null;
            state = 2;
            // Starts the frame timer; the null check in showNotify prevents a second one if the
            // system also calls it.
            showNotify();
        }
        catch (Throwable throwable) {
            logError(throwable);
        }
    }

    /**
     * Skips the repaint when called during a paint, so the loading progress never restarts a frame
     * in progress.
     */
    public final void progressTick() {
        splashProgress += splashProgress < 57 ? 1 : 0;
        if (paintPhase != 2) {
            paintPhase = 0;
            repaint(0, 0, 208, 208);
            serviceRepaints();
        }
    }

    
    /**
     * Eight alpha levels in bands 208 wide and 13 high; 208 * 13 = 2704 pixels.
     */
    private static final int FADE_LEVELS = 8;
    private static final int FADE_PIXELS = 2704;
    private static final int FADE_BAND_H = 13;

    // white bands, one per alpha level
    private void buildFadeImages() {
        int[] pixels = new int[FADE_PIXELS];
        fadeImages = new Image[FADE_LEVELS];

        for (int level = 0; level < FADE_LEVELS; level++) {
            // level * 15 / 7 fills both alpha nibbles: level 0 gives alpha 0, level 3 gives 0x66,
            // level 7 gives 0xFF.
            int rgb = level * 15 / 7 << 28 | level * 15 / 7 << 24 | 0xFFFFFF;

            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = rgb;
            }
            fadeImages[level] = Image.createRGBImage(pixels, 208, FADE_BAND_H, true);
        }
    }

    /**
     * Covers the screen with the band of the given level in 13-pixel steps. The last band is drawn
     * at y 208, below the visible area.
     */
    private void drawFadeOverlay(Graphics g, int level) {
        for (int y = 0; ; y += FADE_BAND_H) {
            g.drawImage(fadeImages[level], 0, y, 0);
            if (y >= 208) break;
        }
    }

    /**
     * One intro frame: white, the screen image centered, then in fade phases a white overlay whose
     * level follows phaseTick. Phase 1 counts the level down from totalTicks and phase 3 counts it
     * up, so each screen fades in from white and out to white.
     */
    private final void drawWrappedRender(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 208, 208);
        if (textureImage != null) {
            g.drawImage(textureImage,
                (208 - textureImage.getWidth()) >> 1,
                (208 - textureImage.getHeight()) >> 1, 0);
        }
        int totalTicks = animTimings[(screenIndex * 3 + phaseIndex) - 1];
        if (phaseIndex == 1 || phaseIndex == 3) {
            int level = phaseIndex == 3 ? phaseTick : (totalTicks - phaseTick);
            drawFadeOverlay(g, level);
        }
        // Post-increment means a phase of length n lasts n + 1 frames. Phase 1 goes to 2, 3 to 4,
        // and 2 to 3.
        if (phaseTick++ >= totalTicks) {
            phaseIndex = phaseIndex == 1 ? 2 : (phaseIndex == 3 ? 4 : 3);
            phaseTick = 0;
        }
    }

    public final void drawIntro(Graphics graphics) {
        switch (phaseIndex) {
        case 0: {
            Class tempClass = getClass();
            // Each /s entry is a 16-bit length followed by data; skipping screenIndex entries
            // reaches this screen's image.
            DataInputStream inputStream = new DataInputStream(tempClass.getResourceAsStream("/s"));
            try {
                int skip = 0;
                while (skip < screenIndex) {
                    inputStream.skip(inputStream.readShort());
                    skip++;
                }
                byte[] buffer = new byte[inputStream.readShort()];
                inputStream.readFully(buffer);
                inputStream.close();
                textureImage = Image.createImage(buffer, 0, buffer.length);
            } catch (Exception ex) {
                logError(ex);
            }
            // No break: the loaded screen starts fading in on this frame.
            phaseIndex = 1;
            }

        case 1:
        case 2:
        case 3:
            drawWrappedRender(graphics);
            if (screenIndex == 1 && phaseIndex == 2) {
                // Sparkles appear only during screen 1's hold.
                updateParticles(graphics, particles, 16, 0, 0, 208, 208, 1, 15);
            }
            break;

        case 4:
            textureImage = null;
            phaseIndex = 0;
            // Screen 0 leads to screen 1; screens 1 and 2 end the intro and open the menu.
            switch (screenIndex) {
            case 0:
                screenIndex = 1;
                break;
            case 1:
            case 2:
                fadeImages = null;
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 208, 208);
                screenIndex = 0;
                resetMenu();
                break;
            }
            break;
        }

        // Any key jumps to the final step of screen 1, so the next frame opens the menu.
        if (inputPending) {
            screenIndex = 1;
            phaseIndex = 4;
        }
    }

    /**
     * Renders the view at scale into destPixels over four frames, one pixel of each 2 by 2 cell
     * per frame. Afterwards it repeats a held zoom, or leaves for the menu or a waiting page turn.
     * During panning it keeps re-rendering.
     */
    public final void drawZoom(Graphics graphics, int scale) {
        switch (subPhase) {

            case 0:
                // First render: the page is copied into pixel arrays and its Image dropped,
                // switching drawing to pixel mode.
                if (renderMode != 0) {
                    prevPageImage = null;
                    pageImage.getRGB(sourcePixels, 0, 228, 0, 0, 228, 228);
                    // The current view, top-left at cursor minus the lower pan limits.
                    pageImage.getRGB(destPixels, 0, 208, cursorX - minX, cursorY - minY, 208, 208);
                    pageImage = null;
                    renderMode = 0;
                }

                subPhase = 1;

            case 1:
                if (zoomPass < 4) {

                    // each pass fills one pixel of every 2x2 cell
                    int shift = cellOrder[(zoomPass++) % 4];
                    int startX = shift % 2;
                    int startY = shift / 2;
                    // The source window is 208 * scale / 10000 pixels wide, centered on the
                    // cursor. Example: scale 10000 and cursor 114 give offset 10, so screen x
                    // shows page x + 10, matching the -10 image offset.
                    int offsetX = cursorX - (((208 * scale) / 10000) >> 1);
                    int offsetY = cursorY - (((208 * scale) / 10000) >> 1);

                    try {
                        // Scale as 8-bit fixed point: 10000 gives 256, 5000 gives 128, so each
                        // screen pixel advances half a source pixel.
                        int scaleFactor = (scale << 8) / 10000;
                        int y = startY;

                        for (; y < 208; y += 2) {
                            int yOffset = offsetY + ((scale * y) / 10000);
                            int rowStart = yOffset * 228;
                            int targetRow = y * 208;
                            int x = startX;

                            for (; x < 208; x += 2) {
                                int xOffset = (scaleFactor * x) >> 8;
                                destPixels[targetRow + x] = sourcePixels[offsetX + xOffset + rowStart] | 0xff000000;
                            }
                        }
                    } catch (Exception ignored) {
                        // An index outside either array ends this pass; pixels written before it
                        // stay.
                        ;
                    }

                    drawBuffer(backGraphics, 0, 208, 0, 0, 208, 208);
                    graphics.drawImage(backBuffer, 0, 0, 0);

                    if (compact) {
                        graphics.drawImage(images[35], 0, 181, 0);
                    }
                } else {
                    if (state != 7 && zoomPass < 4) {
                        break;
                    }

                    // Holding select on the zoom slot repeats the zoom step after each finished
                    // render.
                    if (!released && gameAction == 8 && selected == 3 && !actionPending) {
                        zoomPass = 0;
                        handleKey(keyCode, gameAction, graphics);
                        return;
                    }

                    if (state != 7) {
                        // A zoom started by beginTransition goes on to the page turn, or to the
                        // menu when slot 1 is selected and no page key is pending. tickCount 4
                        // makes drawMenu apply a pending play change at once.
                        if (returnState == 5) {
                            state = selected == 1 && !actionPending ? 3 : 5;
                            tickCount = 4;
                            returnState = 3;
                            subState = 1;
                            resetZoom();
                        } else {
                            state = 3;
                        }
                        subPhase = 0;
                    }

                    // During panning this restarts the four passes every frame, so the view
                    // follows the cursor.
                    zoomPass = 0;

                    if (selected == 3) {
                        slotLayout[activeSlot][1] = 1;
                        drawSlotItem(overlayGraphics, selected);
                    }
                }
        }
    }

    /**
     * 1:1, centered, no widening limit, pixel copy to be redone.
     */
    public final void resetZoom() {
        atLimit = false;
        subPhase = 0;
        scale = 10000;
        cursorX = 114;
        cursorY = 114;
        clampZoom();
    }

    /**
     * Toggles the toolbar ('#' or slot 6). In the menu it starts a banner slide, during a turn it
     * is queued, and while panning it erases the arrows and slides the banner with panning to
     * resume. Then it refreshes the corner icon or hides it.
     */
    public final void handleAction(Graphics graphics) {

        switch (state) {
            case 3:
                if (subState == 1) {
                    subState = compact ? 2 : 0;
                    compact = !compact;
                    showTimer = false;
                    if (cursor != 3) {
                        // Erases an open submenu by redrawing the page from destPixels row 2,
                        // column 2 (offset 418 = 2 * 208 + 2).
                        drawBuffer(graphics, 418, 208, 2, 2, 204, 179);
                        clearSlot(selectedSlot);
                    }
                }
                break;

            case 5:
                pendingSelect = true;
                break;

            case 7:
                // Erases the arrows before the toolbar change moves where they are drawn.
                drawCorners(graphics);
                delayTicks = 10;
                pendingSelect = false;
                returnState = 7;
                state = 3;
                subState = compact ? 2 : 0;
                compact = !compact;
                break;
        }

        if (!compact) {
            resetTimer();

            if (state != 5) {
                loadIcon(cursor, Integer.MIN_VALUE);
            }
        } else {
            showTimer = false;
            // With the toolbar back, slot 6 shows pressed until drawMenu settles it.
            slotLayout[7][1] = 2;
        }
    }

    /**
     * Repaints the four pan-arrow spots from the screen pixels. The side arrows sit at y 90 and
     * the bottom arrow at 172 while the toolbar is shown, or at 104 and 199 while it is hidden.
     * Offset 516 = 2 * 208 + 100 is the top arrow at (100, 2).
     */
    public final void drawCorners(Graphics graphics) {
        int left = compact ? 90 : 104;
        int right = compact ? 172 : 199;
        drawBuffer(graphics, left * 208 + 2, 208, 2, left, 7, 10);
        drawBuffer(graphics, left * 208 + 208 - 2 - 7, 208, 199, left, 7, 10);
        drawBuffer(graphics, right * 208 + 100, 208, 100, right, 9, 7);
        drawBuffer(graphics, 516, 208, 100, 2, 9, 8);
    }

    /**
     * Panning frame (state 7): re-renders at the current scale and draws an arrow on each side
     * where the view can still move.
     */
    public final void drawBoard(Graphics graphics) {
        // The cursor in unscaled page units; the 8-bit shift round trip leaves cursorX * 10000 /
        // scale.
        int centerX = (((cursorX * 10000) << 8) / scale) >> 8;
        int centerY = (((cursorY * 10000) << 8) / scale) >> 8;

        drawZoom(graphics, scale);

        arrowY = compact ? 90 : 104;
        arrowY2 = compact ? 172 : 199;

        // arrows blink: visible for 8 of every 16 frames
        if ((delayTicks++ & 15) < 8) {
            // images[36] is drawn unchanged on the right, and with Sprite transforms 6, 3 and 5
            // (rotations of 270, 180 and 90 degrees) at the top, left and bottom.
            if (centerX < maxX) {
                graphics.drawImage(images[36], 199, arrowY, 0);
            }
            if (centerY > minY) {
                graphics.drawRegion(images[36], 0, 0, 7, 9, 6, 100, 2, 0);
            }
            if (centerX > minX) {
                graphics.drawRegion(images[36], 0, 0, 7, 9, 3, 2, arrowY, 0);
            }
            if (centerY < maxY) {
                graphics.drawRegion(images[36], 0, 0, 7, 9, 5, 100, arrowY2, 0);
            }
        }

        if (!released && (gameAction == 2 || gameAction == 5 || gameAction == 1 || gameAction == 6)) {
            // Acceleration while held: moveTicks 0 to 2 gives a step of 2, 3 to 5 gives 3, and the
            // step stays 6 from 12 on.
            stepSize = Math.min(Math.abs(moveTicks++ / 3) + 2, 6);
            handleKey(keyCode, gameAction, graphics);
        }
    }

    /**
     * Page extent 228 * 10000 / scale, less 105. Example: scale 10000 gives 123, scale 5000 gives
     * 351.
     */
    private final void clampBounds() {
        maxX = (2280000 / scale - 104) - 1;
        maxY = (2280000 / scale - 104) - 1;
    }

    /**
     * Fills iconPixels with the selected slot's picture, or with the highlighted item of submenu
     * slotIndex while one is open. Each pixel's alpha is replaced by toggleMask; Integer.MIN_VALUE
     * gives alpha 0x80.
     */
    public final void loadIcon(int slotIndex, int toggleMask) {
        int row = selected > 1 ? selected + 1 : selected;
        int layoutIndex = row + (slotLayout[row][2] == 1 ? 0 : 1);

        boolean inCursor = cursor == 3;
        Image image = inCursor ? images[tileMap[slotLayout[layoutIndex][0]][slotLayout[layoutIndex][1]]] : images[tileMap[slotState[slotIndex][selectedSlot << 1]][slotState[slotIndex][(selectedSlot << 1) + 1]]];

        image.getRGB(iconPixels, 0, 21, 0, 0, 21, 21);

        for (int pixel = 0; pixel < 441; ++pixel) {
            iconPixels[pixel] = iconPixels[pixel] & 0xffffff | toggleMask;
        }
    }

    public final void drawCursorIcon(Graphics g) {
        if (compact) {
            return;
        }

        drawFrameBorder(g);
        g.drawRGB(iconPixels, 0, 21, 1, 186, 21, 21, true);
    }

    /**
     * Left (game action 2) moves to the previous slot and any other action to the next, wrapping
     * over 7: left from 0 gives 6. The old row gets look 0, the new row look 1.
     */
    public final void moveCursorNext(Graphics graphics) {
        previousSelected = selected;
        int row = selected > 1 ? 1 : 0;
        slotLayout[previousSelected + row][1] = 0;

        if (gameAction == 2) {
            selected = (7 + selected - 1) % 7;
        } else {
            selected = (selected + 1) % 7;
        }

        int col = selected > 1 ? 1 : 0;
        slotLayout[selected + col][1] = 1;

        drawSlotItem(overlayGraphics, previousSelected);
        drawSlotItem(overlayGraphics, selected);
    }

    /**
     * Stacks the submenu items upward from the toolbar in the slot's column, 21 pixels apart; with
     * y 3 they land at 184, 163 and 142.
     */
    public final void drawSlotColumn(Graphics graphics, int slot) {
        for (int slots = 0; slots < slotItems[activeSlot].length; ++slots) {
            graphics.drawImage(images[tileMap[slotState[slot][slots << 1]][slotState[slot][(slots << 1) + 1]]], slotLayout[activeSlot][4], 181 - 21 * slots + slotLayout[activeSlot][5], 0);
        }
    }

    /**
     * Moves item pair slotIndex of submenu mode to pair 0, selected, and puts it on the toolbar
     * for slot value. The other items refill the later pairs in slotItems order. Example:
     * slotState[2] {10,1,11,3,9,3}, slotIndex 1, value 3 gives {11,1,10,0,9,0}, and
     * slotLayout[4][0] becomes 11.
     */
    public final void setSlotItem(int mode, int slotIndex, int value) {
        int row = value > 1 ? value + 1 : value;
        int length = slotItems[row].length;

        slotLayout[row][0] = slotState[mode][0] = slotState[mode][slotIndex << 1];

        int[] layoutRow = slotLayout[row];
        slotState[mode][1] = 1;
        layoutRow[1] = 1;
        int index = length - 1;

        for (int slot = length - 1; slot >= 0; --slot) {
            if (slotState[mode][0] != slotItems[row][slot]) {
                slotState[mode][index << 1] = slotItems[row][slot];
                slotState[mode][(index << 1) + 1] = 0;
                --index;
            }
        }
    }

    /**
     * Up advances because the column grows upward. A -1 highlight counts as item 0 when cleared;
     * with 3 items, up from -1 gives 0 and down gives 1.
     */
    public final void moveSlotCursor(int mode) {
        int count = slotItems[activeSlot].length;
        previousSlot = selectedSlot >= 0 ? selectedSlot : 0;

        if (gameAction == 1) {
            selectedSlot = (selectedSlot + 1) % count;
        } else {
            selectedSlot = (selectedSlot + count - 1) % count;
        }

        slotState[mode][2 * previousSlot + 1] = 0;
        slotState[mode][2 * selectedSlot + 1] = 1;

        if (selectedSlot != previousSlot && !compact) {
            loadIcon(mode, Integer.MIN_VALUE);
        }
    }

    /**
     * Pulls the cursor back inside the pan limits, comparing in unscaled units. At or below 1:1
     * the limit is converted back by scale; above it the view is centered at 114. Example: scale
     * 5000, cursorX 40 gives 80, at most 104, so cursorX becomes 52.
     */
    public final void clampZoom() {
        int left = (cursorX * 10000) / scale;
        int top = (cursorY * 10000) / scale;

        if (left <= 104) {
            cursorX = scale <= 10000 ? (104 * scale) / 10000 : 114;
        } else if (left >= maxX) {
            cursorX = scale <= 10000 ? (maxX * scale) / 10000 : 114;
        }

        if (top <= 104) {
            cursorY = scale <= 10000 ? (104 * scale) / 10000 : 114;
        } else if (top > maxY) {
            cursorY = scale <= 10000 ? (maxY * scale) / 10000 : 114;
        }
    }

    /**
     * zoom 9 returns to 1:1, 10 lowers scale (magnifies), 11 raises it (widens). A successful step
     * enters state 6 to re-render; isSwap true leaves slot looks unchanged.
     */
    public final void applyZoom(int scaleLevel, int zoom, Graphics graphics, boolean isSwap) {
        zoomPass = 0;

        switch (zoom) {

            case 9:
                // Already at 1:1 it only alerts, unless a page turn is waiting on this zoom.
                if (scale == 10000 && returnState != 5) {
                    showAlert();
                    break;
                }

                atLimit = false;
                state = 6;
                scale = 10000;

                if (!isSwap) {
                    slotLayout[scaleLevel][1] = 2;
                }
                break;

            case 10:
                atLimit = false;

                // Above 1:1 one step returns to 10000; at or below it, each step removes 1000,
                // down to 1000. Example: 3000 gives 2000, and at 1000 only an alert.
                if (scale > 1000) {
                    if (!isSwap) {
                        // Resets looks: slot 4 normal, zoom submenu items 1 and 2 normal, pan
                        // submenu item 0 selected.
                        int[] row = slotState[2];
                        int[] layout = slotState[2];
                        slotLayout[5][1] = 0;
                        layout[5] = 0;
                        row[3] = 0;
                        slotState[1][1] = 1;
                        slotLayout[scaleLevel][1] = 2;
                    }

                    state = 6;
                    scale -= scale > 10000 ? scale - 10000 : 1000;
                } else if (!isSwap) {
                    showAlert();
                }
                break;

            case 11:
                if (atLimit) {
                    if (!isSwap) {
                        showAlert();
                    }
                } else {
                    // Example: 10000 steps to 13000, and 228 * 10000 / 13000 = 175 is at most 208,
                    // so scale stops at 10960 and atLimit is set.
                    scale += scale < 10000 ? 1000 : 3000;
                    int compactLimit = 2280000 / scale;

                    if (compactLimit <= 208 || (2280000 / scale) <= 208) {
                        // 10960 is the largest scale whose source window, 208 * 10960 / 10000 =
                        // 227, fits the 228-pixel page.
                        scale = Math.min(10961, 10961) - 1;
                        atLimit = true;
                    }

                    state = 6;

                    if (!isSwap) {
                        slotLayout[scaleLevel][1] = 2;
                    }
                }
                break;
        }

        clampBounds();

        if (zoom == 9 || zoom == 11) {
            clampZoom();
        }

        // The zoom slot is repainted except when the zoom was started by a page turn.
        if (returnState != 5) {
            drawSlotItem(overlayGraphics, 4);
        }
    }

    /**
     * Closes the open submenu, with its highlight back on item 0.
     */
    public final void clearSlot(int index) {
        slotState[cursor][(index << 1) + 1] = 0;
        slotState[cursor][1] = 1;
        cursor = 3;
        selectedSlot = 0;
    }

    /**
     * In pixel mode the region is copied from destPixels at offset with row length scanLen. In
     * image mode the whole page is drawn at the cursor and the region arguments are not used.
     */
    public final void drawBuffer(Graphics graphics, int offset, int scanLen, int x, int y, int width, int height) {
        switch (renderMode) {

            case 0:
                graphics.drawRGB(destPixels, offset, scanLen, x, y, width, height, true);
                break;

            case 1:
                graphics.drawImage(pageImage, 0 - cursorX + 104, 0 - cursorY + 104, 0);
                break;
        }

        drawFrameBorder(graphics);
    }

    public final void drawButtons(Graphics graphics) {
        // Example: panelSize 100 puts the left button at 66 and the right at 208 - 66 - 24 + 1 =
        // 119; a third button goes at 92.
        int margin = (208 - panelSize) / 2;
        int left = margin + 12;

        graphics.drawImage(images[optionImages[optionIndex][0]], left, 92, 0);
        graphics.drawImage(images[optionImages[optionIndex][1]], 208 - left - 24 + 1, 92, 0);

        if (DiamondMIDlet.ok) {
            graphics.drawImage(images[optionImages[optionIndex][2]], 92, 92, 0);
        }
    }

    /**
     * Shadow, translucent fill, light border and buttons, all clipped to the box, so buttons show
     * only as far as the box has grown.
     */
    private void drawPanelBox(Graphics g, int w, int h) {
        g.setColor(0x202020);
        g.drawRect(panelX + 2, panelY + 2, w - 1, h - 1);
        g.drawRect(panelX + 1, panelY + 1, w - 1, h - 1);

        g.setClip(panelX, panelY, w, h);
        // The fill stops one pixel short of w and h, inside the border.
        g.drawRGB(panelPixels, 0, DiamondCanvas.panelSize, panelX, panelY,
            Math.max(0, w - 1), Math.max(0, h - 1), true);

        g.setColor(0xB7BFFF);
        g.drawRect(panelX, panelY, w - 1, h - 1);

        drawButtons(g);
    }

    /**
     * Opens over 5 frames and stays open until select on option 0 starts closing it over 5 frames;
     * then returnState is restored. Example: step 2 with panelSize 100 gives a 40 by 20 box at
     * (84, 94).
     */
    public final void drawPanelAnim(Graphics graphics) {
        graphics.drawImage(backBuffer, 0, 0, 0);
        drawFrameBorder(graphics);

        if (compact) {
            graphics.drawImage(images[35], 0, 181, 0);
        }

        if ((panelOpening && panelStep < 5) || (!panelOpening && panelStep > 0)) {
            panelStep = panelOpening ? panelStep + 1 : panelStep - 1;

            int w = panelSize * panelStep / 5;
            int h = 50 * panelStep / 5;
            panelX = (208 - w) >> 1;
            panelY = (208 - h) >> 1;

            drawPanelBox(graphics, w, h);
            return;
        }

        if (panelOpening) {
            drawPanelBox(graphics, panelSize, 50);
            return;
        }

        state = returnState;
        returnState = 3;

        // If the panel opened during a banner slide, the banner is settled as steady.
        if (subState == 0 || subState == 2) {
            subState = 1;
            slotLayout[7][1] = selected == 6 ? 1 : 0;
            drawSlotItem(overlayGraphics, 6);
        }

        bannerTick = 0;
        panelStep = 0;
        panelOpening = true;
    }

    /**
     * Side 0 turns to the previous page with direction 1; any other side turns to the next with
     * direction -1. Example: pageIndex 0, side 0 gives (8 - 1) % 8 = 7.
     */
    public final void beginTransition(int side, int slot, Graphics graphics, boolean isSwap) {
        pendingSelect = false;

        // In pixel mode the page is first redrawn at 1:1 in state 6, and returnState 5 sends it on
        // to the turn.
        if (renderMode == 0) {
            cursorX = 114;
            cursorY = 114;
            state = 6;
            returnState = 5;
            applyZoom(slot, 9, graphics, isSwap);
        } else {
            state = 5;
        }

        previousPageIndex = pageIndex;
        direction = side == 0 ? 1 : -1;
        pageIndex = side == 0 ? (8 + --pageIndex) % 8 : ++pageIndex % 8;
    }

    /**
     * Applies one key by keyCode first, then by mapped game action, against the current state. It
     * runs from paint and is repeated for held keys.
     */
    public final void handleKey(int keyCode, int gameAction, Graphics graphics) {

        if (actionPending) {
            return;
        }

        activeSlot = selected > 1 ? selected + 1 : selected;

        switch (keyCode) {

            // -7 closes an open submenu or opens the exit panel, saving the current state. In the
            // fully open panel it highlights option 1 and quits on the next press.
            case -7:
                if (state == 3 && (subState == 0 || subState == 2)) {
                    return;
                }

                if (state != 8 && state != 9 && state != 2) {
                    if (cursor != 3) {
                        clearSlot(selectedSlot);
                        drawBuffer(graphics, 0, 208, 0, 0, 208, 208);
                        return;
                    }
                    returnState = state;
                    state = 8;
                    return;
                }

                if (state == 8 && panelStep == 5) {
                    if (optionIndex == 1) {
                        state = 4;
                        return;
                    }
                    optionIndex = 1;
                }
                return;

            // '1' turns back and '3' forward, only from the steady menu without auto play.
            case '1':
            case '3':
                if (state == 3 && !autoPlay && subState == 1) {
                    int action = keyCode == 49 ? 0 : 2;
                    int slotIndex = activeSlot;
                    actionPending = true;
                    beginTransition(action, slotIndex, graphics, true);
                }
                return;

            // '7' magnifies (10) and '9' widens (11) under the same conditions.
            case '7':
            case '9':
                if (state == 3 && !autoPlay && subState == 1) {
                    int action = keyCode == 55 ? 10 : 11;
                    applyZoom(activeSlot, action, graphics, true);
                }
                return;

            case '#':
                handleAction(graphics);
                return;

            default:
                switch (gameAction) {

                    case 1:
                        // Up on slot 3 opens the zoom submenu (cursor 2), on slot 4 the pan
                        // submenu (cursor 1).
                        if (cursor == 3 && state == 3 && subState == 1) {
                            switch (selected) {
                                case 3:
                                    cursor = 2;
                                    break;
                                case 4:
                                    cursor = 1;
                                    break;
                            }
                            selectedSlot = compact ? -1 : 0;
                        }
                        if (cursor != 3) {
                            moveSlotCursor(cursor);
                        }
                        if (state == 7) {
                            // Moves up by stepSize if that still leaves 2 * stepSize above minY,
                            // else by 1 if possible. A blocked move sets minY to the current
                            // position, so the top arrow disappears.
                            int offset = (((cursorY - stepSize) * 10000) / scale) - 2 * stepSize >= minY ? stepSize : (((cursorY - 1) * 10000) / scale) >= minY ? 1 : 0;
                            cursorY -= offset;
                            minY = offset == 0 ? (cursorY * 10000) / scale : minY;
                        }
                        return;

                    case 2:
                        // A left or right press outside the panel stops auto play and shows the
                        // play picture again.
                        if (autoPlay && state != 8) {
                            applyLayout(1);
                            drawSlotItem(overlayGraphics, selected);
                            autoPlay = false;
                        }

                        switch (state) {

                            case 3:
                                if (subState == 1) {
                                    if (cursor != 3) {
                                        drawBuffer(graphics, 0, 208, 0, 0, 208, 208);
                                        clearSlot(selectedSlot);
                                    }
                                    moveCursorNext(graphics);
                                }
                                break;

                            case 7:
                                int leftOffset = (((cursorX - stepSize) * 10000) / scale) >= minX ? stepSize : (((cursorX - 1) * 10000) / scale) >= minX ? 1 : 0;
                                cursorX -= leftOffset;
                                minX = leftOffset == 0 ? (cursorX * 10000) / scale : minX;
                                break;

                            case 8:
                                // Left moves to the next panel button, wrapping.
                                optionIndex = ++optionIndex % optionImages.length;
                                break;
                        }
                        return;

                    case 6:
                        if (cursor != 3) {
                            moveSlotCursor(cursor);
                        }
                        if (state == 7) {
                            // Same rule as moving up, against maxY.
                            int offset = (((cursorY + stepSize) * 10000) / scale) + 2 * stepSize <= maxY ? stepSize : (((cursorY + 1) * 10000) / scale) <= maxY ? 1 : 0;
                            cursorY += offset;
                            maxY = offset == 0 ? (cursorY * 10000) / scale : maxY;
                        }
                        return;

                    case 5:
                        if (autoPlay && state != 8) {
                            applyLayout(1);
                            drawSlotItem(overlayGraphics, selected);
                            autoPlay = false;
                        }

                        switch (state) {

                            case 3:
                                if (subState == 1) {
                                    if (cursor != 3) {
                                        drawBuffer(graphics, 0, 208, 0, 0, 208, 208);
                                        clearSlot(selectedSlot);
                                    }
                                    moveCursorNext(graphics);
                                }
                                break;

                            case 7:
                                // Moves by stepSize or 1 without passing maxX; a blocked move
                                // records the position as maxX.
                                int rightOffset = (((cursorX + stepSize) * 10000) / scale) <= maxX ? stepSize : (((cursorX + 1) * 10000) / scale) <= maxX ? 1 : 0;
                                cursorX += rightOffset;
                                maxX = rightOffset == 0 ? (cursorX * 10000) / scale : maxX;
                                break;

                            case 8:
                                optionIndex = ((optionIndex + optionImages.length) - 1) % optionImages.length;
                                break;
                        }
                        return;

                    case 8:
                        switch (state) {

                            case 3:
                                if (cursor != 3) {
                                    switch (cursor) {

                                        case 0:
                                            // Effect submenu: the chosen item goes onto the
                                            // toolbar, and menuSelection takes the matching effect
                                            // number from indexMap.
                                            setSlotItem(cursor, selectedSlot, 5);
                                            drawBuffer(graphics, 0, 208, 0, 0, 208, 208);

                                            int slot = 0;
                                            while (slot < slotItems[activeSlot].length) {
                                                if (indexMap[(slot << 1) + 1] == slotState[cursor][0]) {
                                                    menuSelection = indexMap[slot << 1];
                                                }
                                                ++slot;
                                            }

                                            drawBuffer(graphics, 0, 208, 0, 0, 208, 208);
                                            selectedSlot = 0;
                                            break;

                                        case 1:
                                            drawBuffer(graphics, 0, 208, 0, 0, 208, 208);

                                            // Pan submenu: item 0 starts panning unless atLimit;
                                            // item 1 recenters and re-renders unless already
                                            // centered. Refusals alert.
                                            switch (selectedSlot) {

                                                case 0:
                                                    if (!atLimit) {
                                                        slotLayout[activeSlot][1] = 2;
                                                        state = 7;
                                                    } else {
                                                        showAlert();
                                                    }
                                                    break;

                                                case 1:
                                                    if (cursorX == 114 && cursorY == 114) {
                                                        showAlert();
                                                    } else {
                                                        cursorX = 114;
                                                        cursorY = 114;
                                                        clampZoom();
                                                        clampBounds();
                                                        slotLayout[activeSlot][1] = 1;
                                                        state = 6;
                                                    }
                                                    break;
                                            }

                                            slotState[1][3] = 0;
                                            slotState[1][1] = 1;
                                            selectedSlot = 0;
                                            break;

                                        case 2:
                                            int scaleVal;
                                            // Zoom submenu: a zoom item becomes the toolbar item
                                            // and is applied. Item 9 (back to 1:1) is applied
                                            // without replacing it, and released stops the
                                            // held-select repeat in drawZoom.
                                            if (slotState[cursor][selectedSlot << 1] != 9) {
                                                setSlotItem(cursor, selectedSlot, 3);
                                                scaleVal = slotLayout[activeSlot][0];
                                            } else {
                                                released = true;
                                                slotState[cursor][(selectedSlot << 1) + 1] = 0;
                                                slotState[cursor][1] = 1;
                                                scaleVal = 9;
                                            }

                                            drawBuffer(graphics, 0, 208, 0, 0, 208, 208);
                                            applyZoom(activeSlot, scaleVal, graphics, false);
                                            selectedSlot = 0;
                                            break;
                                    }

                                    cursor = 3;
                                    drawSlotItem(overlayGraphics, selected);
                                    return;
                                }

                                if (subState != 1) {
                                    return;
                                }

                                switch (selected) {

                                    // Page buttons: selected doubles as the side, 0 for previous
                                    // and 2 for next.
                                    case 0:
                                    case 2:
                                        if (!autoPlay && subState == 1) {
                                            slotLayout[activeSlot][1] = 2;

                                            int action = selected;
                                            int slotIndex = activeSlot;
                                            actionPending = false;
                                            beginTransition(action, slotIndex, graphics, false);
                                        }
                                        break;

                                    // Play button: leaves pixel mode first, then queues the
                                    // picture change that drawMenu applies. idleTicks 40 lets the
                                    // first automatic turn come as soon as that change is applied.
                                    case 1:
                                        if (renderMode == 0) {
                                            returnState = 5;
                                            state = 6;
                                            applyZoom(activeSlot, 9, graphics, false);
                                        }

                                        if (compact) {
                                            pendingSelect = true;
                                        } else if (autoPlay) {
                                            handleAction(graphics);
                                        }

                                        tickCount = 0;
                                        pendingLayout = autoPlay ? 1 : 0;
                                        idleTicks = 40;
                                        break;

                                    case 3:
                                        // Zoom button applies the item its toolbar picture shows.
                                        applyZoom(activeSlot, slotLayout[activeSlot][0], graphics, false);
                                        break;

                                    case 4:
                                        if (!atLimit) {
                                            clampBounds();
                                            state = 7;
                                            slotLayout[activeSlot][1] = 2;
                                        } else {
                                            showAlert();
                                        }
                                        break;

                                    case 5:
                                        // Effect button cycles menuSelection 0 to 3 and shows the
                                        // matching item from slotState[0].
                                        menuSelection = (menuSelection + 1) % 4;
                                        slotLayout[6][0] = slotState[0][menuSelection << 1];
                                        break;

                                    case 6:
                                        handleAction(graphics);
                                        break;
                                }

                                drawSlotItem(overlayGraphics, selected);
                                break;

                            case 5:
                                // During a turn with the toolbar hidden and auto play on, select
                                // queues stopping auto play.
                                if (compact || !autoPlay) {
                                    return;
                                }
                                pendingSelect = true;
                                tickCount = 0;
                                pendingLayout = autoPlay ? 1 : 0;
                                idleTicks = 40;
                                break;

                            case 6:
                                applyZoom(activeSlot, slotLayout[activeSlot][0], graphics, false);
                                break;

                            // Select leaves panning and re-renders at the current scale.
                            case 7:
                                slotLayout[activeSlot][1] = 1;
                                drawSlotItem(overlayGraphics, selected);
                                state = 6;
                                zoomPass = 0;
                                cursor = 3;
                                slotState[1][1] = 1;
                                slotState[1][3] = 0;
                                break;

                            case 8:
                                switch (optionIndex) {

                                    case 0:
                                        // Pressing option 0 while the panel is already closing
                                        // does nothing.
                                        if (!panelOpening) {
                                            break;
                                        }

                                        panelStep = 5;
                                        panelOpening = false;
                                        return;

                                    case 1:
                                        state = 4;
                                        break;

                                    case 2:
                                        // Sets the shared openLink flag, then quits like option 1.
                                        DiamondMIDlet.openLink = true;
                                        state = 4;
                                        break;
                                }
                                break;
                        }
                }
        }
    }

    /**
     * Maps digits 2, 4, 6 and 8 to the Canvas game actions UP, LEFT, RIGHT and DOWN, and 5 and -6
     * to FIRE. Keys that handleKey reads by keyCode map to 0, so no device game action also fires
     * for them. getGameAction throws IllegalArgumentException for codes it does not know, which
     * leaves 0.
     */
    private int mapKey(int keyCode) {
        int action = 0;
        try {
            switch (keyCode) {
                case '2':
                    action = 1;
                    break;
                case '4':
                    action = 2;
                    break;
                case '6':
                    action = 5;
                    break;
                case '8':
                    action = 6;
                    break;
                case '5':
                case -6:
                    action = 8;
                    break;
                case -7:
                case '#':
                case '*':
                case '0':
                case '1':
                case '3':
                case '7':
                case '9':
                    break;
                default:
                    action = getGameAction(keyCode);
            }
        } catch (IllegalArgumentException ignored) {
            ;
        }
        return action;
    }

    /**
     * Only records the key; paint applies it on its next frame.
     */
    public final void keyPressed(int keyCode) {
        inputPending = true;
        released = false;
        this.keyCode = keyCode;
        gameAction = mapKey(keyCode);
    }

    /**
     * Ends held-key repeats and resets pan acceleration to a step of 1.
     */
    public final void keyReleased(int keyCode) {
        moveTicks = 0;
        stepSize = 1;
        released = true;
    }
}
