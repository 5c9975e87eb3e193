/*
 * Shows a set of eight background pictures on a 176x208 full screen, with animated transitions
 * between them, a zoomed view, a scrolling pan view, an intro sequence and a loading splash. A
 * timer requests a repaint every 45 ms. paint reads the state field and sends each frame to one
 * drawing routine: 2 intro fades, 3 button bar, 5 transition, 6 zoom, 7 pan, 8 exit banner, 9
 * splash, 4 quit. Key events only record the key, and handleKey then runs inside paint, where a
 * Graphics is available. While a key stays held, the drawing routines call handleKey again so the
 * action repeats. The constructor blocks in loadAssets until the whole resource stream has been
 * read, and only then starts the timer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * keyPressed and keyReleased are not synchronized, but paint is. Key handling is therefore
 * deferred: the key events store keyDown, lastKey and gameAction, and the next paint acts on them.
 */
public final class ReelCanvas extends FullCanvas
{

    private Timer timer;
    /**
     * 1 means a frame has been requested, 2 means paint is running and 3 means the last paint has
     * finished. paint only draws when it finds 1, so a timer tick that lands during a paint does
     * not start a second frame.
     */
    private byte paintState = 3;
    private int frameCounter;
    /**
     * A value of 2 means no change to the play button is pending. A fire press stores 0 or 1 here,
     * and drawBar applies it through setLayout after four frames of the pressed look.
     */
    private int slideshowToggle = 2;
    /**
     * The step of the button bar in state 3: 4 means one-time setup, 0 means sliding up, 1 means
     * resting, and 2 means sliding down.
     */
    private int barPhase = 4;
    /**
     * True while the floating icon in the bottom-left corner is visible. tickIdle clears it after
     * five seconds without a key, and drawFrame then closes the border around that corner.
     */
    private boolean iconShown = true;
    private int fadeStep;
    private long lastTime;
    private long elapsedTime;
    /**
     * Holds the four x values and then the four y values of the full-screen rectangle. fillPolygon
     * reads it with offsets 0 and 4.
     */
    public static final int fadeQuad[] = new int[] {
        0, 176, 176, 0, 0, 0, 208, 208
    };
    /**
     * Gives frame counts to drawFadeSequence. Index fadeIndex*3 plus 0, 1 or 2 selects the
     * fade-in, hold and fade-out length of each intro image; for example, the hold of image 1 is
     * entry 4, which is 60.
     */
    public static final int fadeDurations[] = new int[] {
        8, 15, 8, 8, 60, 8, 8, 10000, 8
    };
    private int step;
    private Image fadeImage;
    private byte fadeBytes[][];
    private int fadeAlpha;
    private int countdown;
    private boolean loading;
    public Image splashImage;
    private int fadeIndex;
    private int fadeState;
    private int particles[];
    private int shade;
    private int flashCounter;
    public boolean flashing;
    /**
     * Red in ARGB with rising alpha. drawFlash walks these 0, 1, 2, 1, 0 over five frames.
     */
    public static final int flashColors[] = new int[] {
        0x55ff0000, 0x99ff0000, 0xccff0000
    };
    private int barY;
    private int picture;
    private int direction;
    private int state;
    private int zoomScale;
    /**
     * Sets the order in which drawZoom resamples the four interleaved pixel grids. tile%2 is the
     * column parity and tile/2 is the row parity, so 0 and 2 fill the even columns first.
     */
    private int tileOrder[];
    private int tilePass;
    private int zoomState;
    /**
     * A 4444-format copy of the whole 196x230 background, with row stride 196, which the zoom
     * resampling reads from.
     */
    public short bigPixels[];
    /**
     * A 176-wide pixel buffer in 4444 format. blitRegion draws from it while renderMode is 0.
     * Offsets into it are y*176+x, so 13904 is the start of row 79 and 32032 is the start of row
     * 182.
     */
    private short screenPixels[];
    public DirectGraphics sourceDirect;
    public Image bigImage;
    public Image scratchImage;
    private Image background;
    public Graphics bigGraphics;
    public Graphics scratchGraphics;
    private int nextState;
    private int blinkCounter;
    private int viewX;
    private int viewY;
    private int maxX;
    private int maxY;
    private int stepSize;
    private int holdCount;
    private short arrowPixels[];
    public int centerX;
    public int centerY;
    private boolean keyDown;
    private int lastKey;
    private int gameAction;
    private boolean idle;
    private Image smallImage;
    private Image previousImage;
    private Graphics smallGraphics;
    private Graphics barGraphics;
    private Image images[];
    private DirectGraphics smallDirect;
    private DirectGraphics barDirect;
    /**
     * The 22x21 icon under the cursor, read in 4444 format with stride 22, with its alpha nibble
     * replaced by the tint passed to renderIcon.
     */
    private short iconPixels[];
    private byte backgroundData[][];
    /**
     * A 444-format copy of the screen under the floating icon at (1,186). It is saved just before
     * the icon is drawn and written back at the start of the next paint, which erases the icon
     * before the frame is redrawn.
     */
    private short savedPixels[];
    private int stepCount;
    /**
     * Gap half-widths for drawDoors. Direction 1 reads them from the end and direction -1 from the
     * start.
     */
    private static final int doorOffsets[] = new int[] {
        0, 5, 15, 30, 45, 65, 80, 88, 120
    };
    public static final int doorSteps;
    /**
     * Horizontal shift per frame for drawSlide. It rises past 176 to 190 and comes back to 176, so
     * the incoming picture overshoots and then settles at its normal place.
     */
    public static final int slideOffsets[] = new int[] {
        0, 10, 30, 50, 80, 120, 150, 165, 176, 184, 
        190, 184, 176
    };
    public static final int slideSteps;
    private int slideIndex;
    /**
     * Cells of a 4x4 grid (cell c is at column c%4 and row c/4). The order runs around the outer
     * ring clockwise, then the inner ring; drawCellReveal reveals one cell per frame.
     */
    public static final int cellOrder[] = new int[] {
        0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 
        8, 4, 5, 6, 10, 9
    };
    private static final int cellCount;
    private int orderIndex;
    private boolean stopping;
    public int currentCell;
    /**
     * Vertical offsets for the 11 one-pixel rows that drawSweep draws at the moving edge. Each
     * row shows the picture shifted up by its entry, which smears the edge.
     */
    private static final int smearOffsets[] = new int[] {
        1, 3, 5, 7, 8, 10, 12, 14, 15, 20, 
        30
    };
    private int smearRows;
    private int sweepPos;
    private int sweepHeight;
    private int sweepY;
    private boolean running;
    /**
     * A value of 0 means not yet seeded. nextRandom keeps drawing the clock until it gets a
     * non-zero value.
     */
    private static int randomSeed;
    /**
     * Each row is a button kind and each column is the look stored in layouts[row][1]: 0 plain, 1
     * at the cursor, 2 just pressed. The value is an index into images.
     */
    public static final int imageMap[][] = new int[][] {
        new int[] {
            0, 1, 2, 0
        }, new int[] {
            37, 38, 39, 37
        }, new int[] {
            3, 4, 5, 3
        }, new int[] {
            6, 6, 7, 6
        }, new int[] {
            19, 20, 21, 19
        }, new int[] {
            8, 9, 9, 8
        }, new int[] {
            10, 11, 11, 10
        }, new int[] {
            12, 13, 13, 12
        }, new int[] {
            14, 15, 15, 14
        }, new int[] {
            16, 17, 18, 16
        }, new int[] {
            22, 23, 24, 22
        }, new int[] {
            25, 26, 27, 25
        }, new int[] {
            28, 29, 30, 28
        }
    };
    /**
     * For each layout row, the button kinds its pop-up list offers. The length of a row bounds
     * advanceSelection, drawList and chooseEntry.
     */
    public static final int listKinds[][] = new int[][] {
        new int[] {
            1
        }, new int[] {
            2
        }, new int[] {
            3
        }, new int[] {
            0
        }, new int[] {
            10, 11, 9
        }, new int[] {
            4, 9
        }, new int[] {
            5, 6, 7, 8
        }, new int[] {
            12
        }
    };
    /**
     * The index of the highlighted entry in the open pop-up list. It is set to -1 when a list
     * opens while the bar is shown, so the first advance lands on 0 or the last entry.
     */
    public int selected;
    /**
     * Which listEntries row is open as a pop-up list; 3 means no list is open.
     */
    private int openList;
    /**
     * Picks the transition drawn by drawTransition: 0 slides, 1 closes or opens like doors, 2
     * sweeps vertically, 3 reveals grid cells.
     */
    private int transitionStyle;
    private boolean skipAnim;
    private int cursorRow;
    private boolean menuOpen;
    private int bannerStep;
    public int prevSelected;
    private boolean animDone;
    private int cursor;
    public int loadProgress;
    private int previousCursor;
    private int listEntries[][];
    public int layouts[][];
    /**
     * Pairs of (transitionStyle, button kind). They let handleKey find the transition style that
     * matches a kind chosen from pop-up list 0.
     */
    public static final int styleKinds[] = new int[] {
        0, 5, 1, 6, 2, 7, 3, 8
    };
    public static short particlePixels[];
    private boolean atLimit;
    /**
     * In mode 1 the background image is drawn directly. In mode 0, set once drawZoom has grabbed
     * pixels, screenPixels is drawn instead. drawTransition switches back to 1 for every
     * transition.
     */
    private int renderMode;
    private int menuItem;
    private boolean slideshow;
    private boolean barShown;
    private boolean pendingBarToggle;
    private int counter;
    private DiamondMIDlet midlet;
    private int slideshowDelay;
    private int menuImages[][];
    private int phase;
    /**
     * Width of the exit banner panel: 125 when the extra third label is shown, otherwise 100.
     */
    public static int panelWidth = 0;

    /**
     * The lengths are cached so that loops and skip-to-end values in handleKey use them without
     * reading the arrays.
     */
    static 
    {
        doorSteps = doorOffsets.length;
        slideSteps = slideOffsets.length;
        cellCount = cellOrder.length;
    }

    public final void advanceLoading()
    {
        // Counts one of the 54 loading steps: two buffers, two intro images, eight backgrounds and
        // 42 images. It then paints at once, so the splash bar grows by 144/54 pixels per step.
        // The count never passes 54.
        paintState = 1;
        loadProgress += loadProgress >= 54 ? 0 : 1;
        repaint();
        serviceRepaints();
    }

    public final void loadAssets()
    {
        try
        {
            // The stream holds a series of chunks, each an unsigned short length followed by that
            // many bytes. The splash image comes first.
            DataInputStream dIS = new DataInputStream(getClass().getResourceAsStream("/r"));
            byte data[] = new byte[dIS.readUnsignedShort()];
            dIS.readFully(data);
            splashImage = Image.createImage(data, 0, data.length);
            loading = true;
            // countdown controls the white overlay drawn in state 9. The loop below lowers it from
            // 6 to 1, which takes the overlay alpha from 0xCC down to 0x22 over six 45 ms frames.
            countdown = 7;
            DiamondMIDlet.display.setCurrent(this);
            // Waits until showNotify reports that the canvas is visible, so that the fade frames
            // are actually shown.
            while(!running)
                Thread.yield();
            // Fade the splash screen in
            while (countdown-- > 1) {
            	Thread.sleep(45);
            	paintState = 1;
            	this.repaint();
            	this.serviceRepaints();
            }     
            loading = false;
            smallImage = Image.createImage(22, 21);
            smallGraphics = smallImage.getGraphics();
            smallDirect = DirectUtils.getDirectGraphics(smallGraphics);
            scratchImage = Image.createImage(196, 230);
            bigImage = Image.createImage(196, 230);
            scratchGraphics = scratchImage.getGraphics();
            bigGraphics = bigImage.getGraphics();
            // Finds the first layout row whose look is 1 and derives the cursor from it. With the
            // initial table the loop stops at row 1, leaving cursor at 1.
            int slot = 0;
            while(layouts[slot++][1] != 1)
                cursor = slot - (slot > 1 ? 1 : 0);
            // iconPixels holds 22x22 shorts, although only 462 (22x21) are tinted. bigPixels and
            // screenPixels receive the 196-wide and 176-wide grabs made by drawZoom.
            iconPixels = new short[484];
            bigPixels = new short[45276];
            advanceLoading();
            screenPixels = new short[36784];
            advanceLoading();
            int l = 0;
            fadeBytes = new byte[2][];
            do
            {
                fadeBytes[l] = new byte[dIS.readUnsignedShort()];
                dIS.readFully(fadeBytes[l]);
                advanceLoading();
            } while(++l < 2);
            // Reads the backgrounds, images and pixel tables, then closes the stream.
            loadData(dIS);
            loading = true;
            // Counting up from 1 to 7 reverses the splash fade, from alpha 0x22 to 0xFF white,
            // before the intro sequence takes over in state 2.
            countdown = 0;
            while(countdown++ < 7)
            {
                Thread.sleep(45L);
                paintState = 1;
                repaint();
                serviceRepaints();
            }

            state = 2;
            splashImage = null;
        }
        catch(Exception ex)
        {
            // Any failure to read or decode a resource ends the application.
            DiamondMIDlet.quit();
        }
    }

    public ReelCanvas(int st, Display d, DiamondMIDlet m)
    {
        // panelWidth is static, so each new canvas sets it again from the midlet flag before
        // drawBanner or drawMenuLabels read it.
        panelWidth = DiamondMIDlet.ok ? 125 : 100;
        fadeIndex = 0;
        particles = new int[80];
        // Each row is a pop-up list stored as (kind, highlight) pairs. The first pair is the
        // current choice of that list, and a highlight of 1 marks the entry drawn as selected.
        listEntries = (new int[][] {
            new int[] {
                5, 1, 6, 0, 7, 0, 8, 0
            }, new int[] {
                4, 1, 9, 0
            }, new int[] {
                10, 1, 11, 3, 9, 3
            }
        });
        // Columns per row: 0 is the button kind, 1 is the look, 2 is the visible flag, and 4 and 5
        // are x and y in the bar image. Rows 1 and 2 share cursor position 1, and only the one
        // whose flag is 1 is used.
        layouts = (new int[][] {
            new int[] {
                1, 0, 1, 0, 2, 2, 0
            }, new int[] {
                2, 1, 1, 0, 26, 2, 0
            }, new int[] {
                3, 0, 0, 0, 26, 2, 0
            }, new int[] {
                0, 0, 1, 0, 50, 2, 0
            }, new int[] {
                10, 0, 1, 0, 81, 2, 0
            }, new int[] {
                4, 3, 1, 0, 105, 2, 0
            }, new int[] {
                5, 0, 1, 0, 129, 2, 0
            }, new int[] {
                12, 0, 1, 0, 153, 2, 0
            }
        });
        transitionStyle = 0;
        stopping = false;
        sweepPos = 0;
        paintState = 3;
        slideshowToggle = 2;
        barPhase = 4;
        iconShown = true;
        selected = 0;
        openList = 3;
        renderMode = 1;
        menuOpen = true;
        phase = 1;
        slideIndex = 1;
        smearRows = smearOffsets.length;
        zoomScale = 10000;
        tileOrder = new int[] {
            0, 2, 1, 3
        };
        viewX = 97;
        viewY = 115;
        // At scale 10000 these give maxX 107 and maxY 126: the largest view point that keeps the
        // 176x208 window inside the 196x230 picture.
        maxX = 1950000 / zoomScale - 88;
        maxY = 2300000 / zoomScale - 104;
        stepSize = 1;
        centerX = 88;
        centerY = 104;
        savedPixels = new short[484];
        state = st;
        midlet = m;
        barShown = true;
        // One row per banner item, each holding image indexes for the left, right and optional
        // middle labels. The number of rows is the number of items menuItem cycles through.
        menuImages = DiamondMIDlet.ok ? new int[][] {
            new int[] {
                34, 35, 40
            }, new int[] {
                33, 36, 40
            }, new int[] {
                33, 35, 41
            }
        } : new int[][] {
            new int[] {
                34, 35
            }, new int[] {
                33, 36
            }
        };
        // Blocks until the splash, intro images, backgrounds, images and pixel tables are read. It
        // ends by setting state to 2.
        loadAssets();
        // Runs after loadAssets has set state to 2, so the repaint timer is created now rather
        // than skipped as it is in state 9.
        showNotify();
    }

    public final void startFlash()
    {
        flashing = true;
    }

    public final void drawFlash(DirectGraphics g, int row)
    {
        // A triangle wave over the frame count: 0, 1, 2, 1 and 0 for counts 0 to 4. After the
        // fifth frame the flash stops itself.
        shade = 2 - Math.abs(flashCounter % 4 - 2);
        // With the bar shown, the square covers the button in the bar; otherwise it covers the
        // floating icon at (1,186).
        int y = barShown ? barY + 2 : 186;
        int x = barShown ? layouts[row][4] : 1;
        int planeX[] = {
            x, x + 20, x + 20, x, y, y, y + 20, y + 20
        };
        g.fillPolygon(planeX, 0, planeX, 4, 4, flashColors[shade]);
        if(flashCounter++ < 4)
        return;
        flashCounter = 0;
        flashing = false;
    }

    public final void drawButton(Graphics g, DirectGraphics dg2, int cursor)
    {
        // Maps cursor 0 to 6 onto layout rows 0 to 7. Positions from 2 upward skip row 2, and the
        // next line moves position 1 to row 2 when row 1 is hidden. For example, cursor 2 draws
        // row 3, and cursor 1 draws row 2 after setLayout(0).
        int row = cursor <= 1 ? cursor : cursor + 1;
        row += layouts[row][2] != 1 ? 1 : 0;
        g.drawImage(images[imageMap[layouts[row][0]][layouts[row][1]]], layouts[row][4], layouts[row][5], 0);
        // The parameter hides the field here, so this.cursor is the field. Redrawing the button
        // under the field's cursor also rebuilds the floating icon at full tint.
        if(this.cursor == cursor)
        renderIcon(openList, 32768);
    }

    public final void setClip(Graphics g, int x, int y, int w, int h)
    {
        // Followed by clipRect over the same rectangle, so the clip ends up exactly at x, y, w, h.
        // Calls with (0,0,176,208) restore full-screen drawing after partial draws.
        g.setClip(x, y, w, h);
        g.clipRect(x, y, w, h);
    }

    public final void drawTransition(Graphics g1, DirectGraphics g2)
    {
        // Phase 1 only redraws the bar and waits a frame. Phase 2 prepares both pictures. Phase 3
        // runs one frame of the chosen transition per paint until animDone.
        switch(phase)
        {
        case 1:
            phase = 2;
            if(barShown)
            g1.drawImage(images[32], 0, 182, 0);
            break;

        case 2:
            renderMode = 1;
            previousImage = null;
            // The outgoing picture is copied into scratchImage before loadBackground overwrites
            // bigImage with the new frame. Reversing these steps would make both sides of the
            // transition the new picture.
            scratchGraphics.drawImage(background, 0, 0, 0);
            previousImage = scratchImage;
            loadBackground();
            phase = 3;
            // Drawn at (-9,-11), the 196x230 picture is centred on the 176x208 screen, which
            // matches the default view point (97,115).
            g1.drawImage(previousImage, -9, -11, 0);
            // fall through

        case 3:
            switch(transitionStyle)
            {
            case 0:
                drawSlide(g1);
                break;

            case 1:
                drawDoors(g1, g2);
                break;

            case 2:
                drawSweep(g1, g2, 8, 1);
                break;

            case 3:
                drawCellReveal(g1, g2, stopping);
                break;
            }
            setClip(g1, 0, 0, 176, 208);
            drawFrame(g1, g2);
            if(barShown)
            g1.drawImage(images[32], 0, 182, 0);
            // Restores the default view and scale, then returns to the resting bar in state 3.
            if(animDone)
            {
                viewX = 97;
                viewY = 115;
                animDone = false;
                phase = 1;
                barPhase = 1;
                zoomScale = 10000;
                state = 3;
                // A menu toggle requested during the transition is applied only now that it has
                // finished.
                if(pendingBarToggle)
                {
                    toggleBar(g1, g2);
                    pendingBarToggle = false;
                    idle = true;
                }
                // If the key that started this transition is still held (fire, '1' with direction
                // 1, or '3' with direction -1), handleKey starts the next transition straight
                // away. Otherwise only buttons 0 and 2 get their cursor look back.
                if(idle || (gameAction != 8 && (lastKey != 49 || direction != 1) && (lastKey != 51 || direction != -1)))
                {
                    if(cursor == 2 || cursor == 0)
                    {
                        layouts[cursorRow][1] = 1;
                        drawButton(barGraphics, barDirect, cursor);
                    }
                } else
                {
                    handleKey(lastKey, gameAction, g1, g2);
                }
            }
            break;
        }
    }

    public final void drawDoors(Graphics g, DirectGraphics d)
    {
        // stepCount runs from 1 to 8 while drawing and reaches 9 on the frame that ends the
        // transition. handleKey sets it to doorSteps, which ends the transition on the next frame.
        stepCount++;
        if(stepCount < doorSteps)
        {
            int base;
            // Direction 1 reads doorOffsets backwards, so x shrinks from 88 to 0 and the new
            // picture closes in from both sides. Direction -1 reads it forwards, so x grows from 5
            // to 120 and the old picture's side strips shrink away. Widths of 88-x below zero give
            // an empty clip.
            if(direction == 1)
            base = doorOffsets.length - 1;
            else
            base = 0;
            int x = doorOffsets[base - direction * stepCount];
            if(direction == 1)
            {
                g.drawImage(previousImage, 88 - viewX, 104 - viewY, 0);
                setClip(g, 0, 0, 88 - x, 208);
                g.drawImage(background, -9, -11, 0);
                setClip(g, 88 + x, 0, 88 - x, 208);
                g.drawImage(background, -9, -11, 0);
            } else
            {
                g.drawImage(background, -9, -11, 0);
                setClip(g, 0, 0, 88 - x, 208);
                g.drawImage(previousImage, 88 - viewX, 104 - viewY, 0);
                setClip(g, 88 + x, 0, 88 - x, 208);
                g.drawImage(previousImage, 88 - viewX, 104 - viewY, 0);
            }
            // Draws 3-pixel shadows at both seams, except on the last frame of direction 1, where
            // the gap has closed.
            if(stepCount < doorSteps - 1 || direction == -1)
            {
                int x1 = 88 - x;
                setClip(g, 0, 0, 176, 208);
                int leftShadow[] = {
                    x1, x1 + 3, x1 + 3, x1, 0, 0, 208, 208
                };
                d.fillPolygon(leftShadow, 0, leftShadow, 4, 4, 0x77000000);
                x1 = 88 + x;
                int rightShadow[] = {
                    x1 - 3, x1, x1, x1 - 3, 0, 0, 208, 208
                };
                d.fillPolygon(rightShadow, 0, rightShadow, 4, 4, 0x77000000);
            }
        } else
        {
            stepCount = 0;
            animDone = true;
        }
    }

    public final void drawSlide(Graphics g)
    {
        // For direction 1 at slideIndex 4, x is 80: the old picture sits 80 pixels right and the
        // new one's left edge is at 80-185. On the last step x is 176, which puts the new picture
        // at -9, its resting place.
        int x = direction * slideOffsets[slideIndex];
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(previousImage, x + 88 - viewX, 104 - viewY, 0);
        g.drawImage(background, x - direction * 176 - 97 + 88, -11, 0);
        // Twelve frames use slideIndex 1 to 12, and the counter is put back to 1 for the next pan.
        // handleKey's skip sets it to 12 so the settled frame is still drawn.
        if(++slideIndex >= slideSteps)
        {
            slideIndex = 1;
            animDone = true;
        }
    }

    public final void drawCellReveal(Graphics g, DirectGraphics d, boolean forward)
    {
        // Only the current 44x52 cell is redrawn each frame. Earlier cells are not repainted, so
        // the reveal relies on them staying on screen between paints.
        if(orderIndex < cellCount)
        {
            // Direction 1 reads cellOrder backwards, starting at the inner ring. For example, cell
            // 9 clips to x 44, y 104.
            if(direction == 1)
            currentCell = cellOrder[cellCount - orderIndex++ - 1];
            else
            currentCell = cellOrder[orderIndex++];
            int x = (currentCell % 4) * 44;
            int y = (currentCell / 4) * 52;
            setClip(g, x, y, 44, 52);
            g.drawImage(background, -9, -11, 0);
        } else
        {
            animDone = true;
            orderIndex = currentCell = 0;
        }
    }

    public final void drawSweep(Graphics g, DirectGraphics d, int bandHeight, int start)
    {
        // With start 1 the sweep covers 230 rows in bands of bandHeight pixels per frame. Direction
        // -1 moves the edge down from 0, taking 29 frames before sweepY passes 230. Direction 1
        // moves it up from 222 until it drops below -24, taking 31 frames.
        sweepHeight = start != 0 ? 230 : 195;
        sweepY = direction != -1 ? sweepHeight - ++sweepPos * bandHeight : sweepPos++ * bandHeight;
        if(sweepY <= sweepHeight && direction == -1 || sweepY >= -3 * bandHeight && direction == 1)
        {
            int planeX[] = {
                0, 195, 195, 0, sweepY + smearRows - 1, sweepY + smearRows - 1, sweepY + smearRows + 3, sweepY + smearRows + 3
            };
            switch(direction)
            {
            case -1: 
                // The rows just under the edge take the new picture with growing upward shifts.
                // The clip then exposes the new picture above the edge, leaving the old picture
                // below as it was.
                for(int i = 0; i < smearRows; i++)
                {
                    setClip(g, 0, sweepY + i, 195, 1);
                    g.drawImage(background, 88 - viewX, -smearOffsets[i] - viewY + 104, 0);
                }

                setClip(g, 0, 0, 195, sweepY);
                break;

            case 1:
                // Moving up, the smeared rows take the old picture. The clip then exposes the new
                // picture from below the smear to the bottom.
                for(int i = 0; i < smearRows; i++)
                {
                    setClip(g, 0, sweepY + i, 195, 1);
                    g.drawImage(previousImage, 88 - viewX, -smearOffsets[i] - viewY + 104, 0);
                }

                setClip(g, 0, sweepY + smearRows, 195, 230 + sweepY);
                break;
            }
            g.drawImage(background, -9, -11, 0);
            setClip(g, 0, 0, 176, 208);
            // A translucent 4-pixel shadow at rows sweepY+10 to sweepY+14 follows the edge.
            d.fillPolygon(planeX, 0, planeX, 4, 4, 0x77000000);
        } else
        {
            // sweepPos is set back to 0 so the next sweep starts from its first band. handleKey's
            // skip sets it to 100000 to end the sweep on the next frame.
            animDone = true;
            sweepPos = 0;
        }
    }

    public final void loadImages(DataInputStream dIS)
    {
        try
        {
            byte data[];
            images = new Image[42];
            // Reads exactly 42 length-prefixed images, and each one counts as a loading step. An
            // exception stops loading silently and leaves later entries null.
            for(int x = 0; x < 42; x++)
            {
                data = new byte[dIS.readUnsignedShort()];
                dIS.readFully(data);
                Image im = Image.createImage(data, 0, data.length);
                if(x != 32)
                {
                    images[x] = im;
                } else
                {
                    // The bottom bar is kept as a mutable image so its icons can be redrawn
                    images[32] = Image.createImage(im.getWidth(), im.getHeight());
                    barGraphics = images[32].getGraphics();
                    barDirect = DirectUtils.getDirectGraphics(barGraphics);
                    barGraphics.drawImage(im, 0, 0, 0);
                }
                advanceLoading();
            }

        }
        catch(Exception ex) { }
    }

    public final void showNotify()
    {
        running = true;
        paintState = 1;
        // No timer is created in state 9, so the splash is painted only by the loops in loadAssets
        // and advanceLoading.
        if(timer == null && state != 9)
        {
            timer = new Timer();
            // Every 45 ms the task marks a frame as requested and repaints the screen. If a paint
            // is still running, it first flushes pending repaints. The task does nothing once
            // hideNotify has cleared timer.
            timer.schedule(new TimerTask() {

                public final void run()
                {
                    if(timer != null)
                    {
                        if(paintState == 2)
                        serviceRepaints();
                        paintState = 1;
                        repaint(0, 0, 176, 208);
                    }
                }
            }, 1L, 45L);
        }
        // Marks no key as held, so the repeat checks in the drawing methods stay quiet after the
        // canvas is shown again.
        idle = true;
    }

    public final void hideNotify()
    {
        // Stops the timer. paintState 3 means a paint that is still queued will draw nothing.
        running = false;
        paintState = 3;
        if(timer != null)
        {
            timer.cancel();
            timer = null;
        }
    }

    public final synchronized void paint(Graphics g1)
    {
        try
        {
            DirectGraphics g2 = DirectUtils.getDirectGraphics(g1);
            setClip(g1, 0, 0, 176, 208);
            // A key press is acted on once per paint, before drawing, so handleKey can draw with
            // this frame's Graphics.
            if(keyDown && state != 9)
            handleKey(lastKey, gameAction, g1, g2);
            if(paintState == 1)
            {
                paintState = 2;
                // Erases the floating icon from the last frame by writing back the pixels saved
                // under it. The same is done on the first frame of the bar sliding up while the
                // bar is shown.
                if(state != 9)
                {
                    tickIdle(g1, g2);
                    if(!barShown || state == 3 && barPhase == 0)
                    g2.drawPixels(savedPixels, false, 0, 22, 1, 186, 21, 21, 0, 444);
                }
                switch(state)
                {
                case 2:
                    drawFadeSequence(g1, g2);
                    break;

                case 3:
                    drawBar(g1, g2);
                    break;

                case 4:
                    hideNotify();
                    DiamondMIDlet.quit();
                    return;

                case 5:
                    drawTransition(g1, g2);
                    break;

                case 6:
                    drawZoom(g1, g2, zoomScale);
                    break;

                case 7:
                    drawPanMode(g1, g2);
                    break;

                case 8:
                    drawBanner(g1, g2);
                    setClip(g1, 0, 0, 176, 208);
                    break;

                case 9:
                    if(splashImage != null)
                    {
                        g1.drawImage(splashImage, 0, 0, 0);
                        g1.setColor(0xffff66);
                        // Two one-pixel lines in two shades form the progress bar. For example, 27
                        // of 54 steps fills 72 of its 144 pixels.
                        g1.fillRect(16, 125, loadProgress * 144 / 54, 1);
                        g1.setColor(0xffcc00);
                        g1.fillRect(16, 126, loadProgress * 144 / 54, 1);
                        if(loading)
                        {
                            setClip(g1, 0, 0, 176, 208);
                            // The overlay alpha repeats the nibble countdown*15/7. For example,
                            // countdown 3 gives 6, so the alpha is 0x66.
                            g2.fillPolygon(fadeQuad, 0, fadeQuad, 4, 4, ((countdown * 15) / 7) << 28 | ((countdown * 15) / 7) << 24 | 0xffffff);
                        }
                    }
                    break;
                }
                // After the state has drawn, the area under the icon is saved, and then the frame
                // and icon are drawn on top. A pending flash is drawn last.
                if(state != 9)
                {
                    drawIcon(g1, g2);
                    if(flashing)
                    drawFlash(g2, cursorRow);
                }
                paintState = 3;
                keyDown = false;
            }
        }
        catch(Throwable ex)
        {
            DiamondMIDlet.quit();
        }
    }

    public static final int nextRandom()
    {
        // A zero seed would stay zero under multiplication, so the clock is read until it gives a
        // non-zero value.
        if(randomSeed == 0)
        {
            do
            randomSeed = (int)System.currentTimeMillis();
            while(randomSeed == 0);
        }
        // The product can overflow and the stored seed can be negative. Only the returned value is
        // made non-negative, and it stays below 2796203; for example, seed 2 gives 250.
        return Math.abs(randomSeed = randomSeed * 125 % 2796203);
    }

    // Each particle takes five ints: delay, life, x, y and colour offset
    public static final void updateParticles(DirectGraphics g, int arr[], int count, boolean varyColor, int xMin, int yMin, int xRange, int yRange, 
            int timerMin, int timerRange)
    {
        for(int i = 0, n = 0; n < count; i += 5, n++)
        {
            // When the delay runs out, it keeps going negative on later calls, so from then on the
            // life counter drops once per call.
            if(--arr[i] >= 0)
                continue;
            // When life ends, including on the first call with an all-zero buffer, the particle is
            // placed again with a new delay, 16 frames of life, a random position and, if
            // varyColor is set, one of seven colour variants 105 pixels apart.
            if(--arr[i + 1] < 0)
            {
                arr[i] = timerMin + nextRandom() % timerRange;
                arr[i + 1] = 16;
                arr[i + 2] = xMin + nextRandom() % xRange;
                arr[i + 3] = yMin + nextRandom() % yRange;
                arr[i + 4] = varyColor ? (nextRandom() % 7) * 105 : 0;
                continue;
            }
            int x = arr[i + 2];
            int y = arr[i + 3];
            int color = -1;
            // Life 15 to 0, halved, gives 7 to 0. Frames 0, 1, 2, 2, 1 and 0 follow in turn, and
            // nothing is drawn for life 1 and 0, so each particle grows and shrinks. A frame is a
            // 7x5 sprite, 35 pixels, in particlePixels.
            switch(arr[i + 1] >> 1)
            {
            case 1:
            case 6:
            case 7:
                color = 0;
                break;

            case 2:
            case 5:
                color = 1;
                break;

            case 3:
            case 4:
                color = 2;
                break;
            }
            if(color >= 0)
                g.drawPixels(particlePixels, true, arr[i + 4] + color * 35, 7, x, y, 7, 5, 0, 4444);
        }

    }

    public final void drawFrame(Graphics g, DirectGraphics d2)
    {
        g.setColor(0);
        // While the floating icon is shown, the left border line stops at y 185 and the bottom
        // line starts at x 22, which leaves the icon's corner open.
        int ty = iconShown ? 186 : 208;
        int offset = iconShown ? 22 : 0;
        g.drawLine(1, 10, 1, ty - 1);
        g.drawLine(174, 0, 174, 208);
        g.drawLine(2, 1, 174, 1);        
        g.drawLine(offset, 206, 176, 206);
        g.setColor(0xb7bfff);
        g.drawLine(0, 0, 0, 208);
        g.drawLine(175, 0, 175, 208);
        g.drawLine(0, 0, 176, 0);
        g.drawLine(0, 207, 176, 207);
        // The same corner image is drawn in each corner, using the DirectGraphics rotations of 0,
        // 90, 180 and 270 degrees.
        d2.drawImage(images[31], 1, 1, 0, 0);
        d2.drawImage(images[31], 1, 1, 0, 90);
        d2.drawImage(images[31], 174, 1, 0, 0);
        d2.drawImage(images[31], 165, 1, 0, 270);
        if(!iconShown)
        {
            d2.drawImage(images[31], 1, 197, 0, 180);
            d2.drawImage(images[31], 1, 206, 0, 90);
        }
        d2.drawImage(images[31], 174, 197, 0, 180);
        d2.drawImage(images[31], 165, 206, 0, 270);
    }

    public final void setLayout(int layoutType)
    {
        // Layout 0 shows row 2 of the shared cursor position with the cursor look and hides row 1;
        // layout 1 does the reverse. Both end any pending toggle by setting slideshowToggle back
        // to 2.
        switch(layoutType)
        {
        case 0:
            layouts[2][1] = 1;
            layouts[2][2] = 1;
            layouts[1][2] = 0;
            break;

        case 1:
            layouts[1][1] = 1;
            layouts[2][2] = 0;
            layouts[1][2] = 1;
            break;
        }
        slideshowToggle = 2;
        counter = 0;
    }

    public final void drawBar(Graphics g, DirectGraphics d)
    {
        switch(barPhase)
        {
        case 4:
            // Loads the current picture, draws it and paints all seven buttons into the bar image
            // before the first slide.
            loadBackground();
            blitRegion(g, d, 0, 176, 0, 0, 176, 208);
            for(int x = 0; x < 7; x++)
                drawButton(barGraphics, barDirect, x);

            barPhase = 0;
            // fall through
            
        case 0:
            // The area under the icon is saved on the first frame of the slide only, before the
            // bar starts to cover the corner.
            if(frameCounter == 0)
            d.getPixels(savedPixels, 0, 22, 1, 186, 22, 21, 444);
            drawFrame(g, d);
            // The bar rises 26 pixels over five frames. For example, frame 1 puts it at y 203 and
            // frame 5 at y 182.
            g.drawImage(images[32], 0, barY = 208 - (26 * ++frameCounter) / 5, 0);
            if(frameCounter >= 5)
            {
                frameCounter = 0;
                // A slide that was started to leave pan mode returns to state 7 once it finishes,
                // with its limits recomputed.
                if(nextState == 7)
                {
                    updateLimits();
                    state = 7;
                    nextState = 0;
                }
                layouts[7][1] = cursor != 6 ? 0 : 1;
                drawButton(barGraphics, barDirect, 6);
                barPhase = 1;
            }
            break;

        case 1:
            if(barShown)
            {
                g.drawImage(images[32], 0, 182, 0);
                if(openList != 3)
                drawList(g, d, openList);
            }
            if(slideshowToggle != 2)
            {
                // A pending toggle shows its row pressed for four frames, then swaps rows 1 and 2.
                // Toggling with slideshowToggle 0 starts the automatic slideshow.
                int i = slideshowToggle != 0 ? 2 : 1;
                if(counter++ >= 4)
                {
                    slideshow = slideshowToggle == 0;
                    setLayout(slideshowToggle);
                } else
                {
                    layouts[i][1] = 2;
                }
                drawButton(barGraphics, barDirect, cursor);
            } else
            if(slideshow && ++slideshowDelay >= 35)
            {
                state = 5;
                picture = ++picture % 8;
                direction = -1;
                slideshowDelay = 0;
            }
            break;

        case 2:
            layouts[7][1] = 2;
            drawButton(barGraphics, barDirect, 6);
            // The bar strip from row 182 is restored from screenPixels in mode 0. In mode 1,
            // blitRegion redraws the whole picture instead.
            blitRegion(g, d, 32032, 176, 0, 182, 176, 26);
            // The bar moves the other way: frame 1 puts it at y 188 and frame 5 at 208, off
            // screen.
            g.drawImage(images[32], 0, barY = 208 - (26 * (5 - ++frameCounter)) / 5, 0);
            if(frameCounter >= 5)
            {
                layouts[7][1] = cursor != 6 ? 0 : 1;
                renderIcon(openList, 32768);
                frameCounter = 0;
                if(nextState == 7)
                {
                    updateLimits();
                    state = 7;
                    nextState = 0;
                }
                barPhase = 1;
            }
            break;
        }
    }

    public final void startBar()
    {
        zoomScale = 10000;
        barPhase = 4;
        state = 3;
        frameCounter = 0;
    }

    public final void accumulate(long now)
    {
        // Adds the time since the last call, so elapsedTime is the time since resetTimer.
        elapsedTime += now - lastTime;
        lastTime = now;
    }

    public final void resetTimer()
    {
        elapsedTime = 0L;
        fadeStep = 0;
        iconShown = true;
        lastTime = System.currentTimeMillis();
    }

    public final void drawFadeOut(Graphics g, DirectGraphics d)
    {
        // The alpha nibble drops from 8 to 0 over fadeStep 0 to 10. For example, step 5 gives 4,
        // so the tint is 0x4000.
        int alpha = 8 * (10 - fadeStep++) / 10 << 12;
        renderIcon(openList, alpha);
    }

    public final void tickIdle(Graphics g, DirectGraphics d)
    {
        // Any key, or a key still held, restores the icon at full tint and restarts the
        // five-second count.
        if(keyDown || !idle)
        {
            if(idle || !iconShown)
            renderIcon(openList, 32768);
            resetTimer();
        }
        if(!barShown)
        {
            accumulate(System.currentTimeMillis());
            // Fade the icon out after five seconds without input
            if(elapsedTime > 5000L)
            {
                iconShown = false;
                // Eleven frames of fading follow, after which the icon is left fully transparent
                // until the next key.
                if(fadeStep <= 10)
                {
                    drawFadeOut(g, d);
                    return;
                }
            }
        }
    }

    public final void loadData(DataInputStream dIS)
    {
        // Eight length-prefixed backgrounds come first, each counted as a loading step. After them
        // come the images and two pixel tables.
        backgroundData = new byte[8][];
        int j = 0;
        try
        {
            do
            {
                backgroundData[j] = new byte[dIS.readUnsignedShort()];
                dIS.readFully(backgroundData[j]);
                advanceLoading();
            }
            while(++j < 8);
            loadImages(dIS);
            // The stored value shifted right by one gives the number of shorts. They are filled
            // from the last index down, so the array holds them in reverse stream order.
            int i = dIS.readShort() >> 1;
            arrowPixels = new short[i];
            while(i-- > 0)
                arrowPixels[i] = dIS.readShort();
            i = dIS.readShort() >> 1;
            // Leaves room for the loaded shorts and six masked copies. updateParticles addresses
            // variant k at k*105, which lines up with the copies when 105 shorts were loaded.
            particlePixels = new short[i * 7];
            int fillCount = 0;
            while(fillCount < i)
                particlePixels[fillCount++] = dIS.readShort();
            // Six colour variants of the first 105 pixels, one per mask
            int colorMasks[] = {
                65520, 65295, 65280, 61695, 61680, 61455
            };
            for(int idx = 0; idx < 6; idx++)
            {
                int maskForRow = colorMasks[idx];
                for(int col = 0; col < 105; col++)
                    particlePixels[fillCount++] = (short)(particlePixels[col] & maskForRow);

            }

            dIS.close();
        }
        catch(IOException ioex)
        {
            // A read error ends the application. An exception other than IOException is not caught
            // here.
            DiamondMIDlet.quit();
        }
    }

    private final void drawBackdrop(Graphics g)
    {
        if(fadeImage != null)
        {
            // The shift binds more loosely than the minus, so the image is centred. With no image
            // the screen is painted white.
            g.drawImage(fadeImage, 176 - fadeImage.getWidth() >> 1, 208 - fadeImage.getHeight() >> 1, 0);
        } else
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
    }

    public final void drawFadeSequence(Graphics g, DirectGraphics d)
    {
        switch(fadeState)
        {
        case 0:
            // Each intro image is decoded only when its turn comes, and fadeState 4 drops the
            // reference again.
            fadeImage = Image.createImage(fadeBytes[fadeIndex], 0, fadeBytes[fadeIndex].length);
            fadeState = 1;
            // fall through

        case 1:
        case 3:
            drawBackdrop(g);
            // Fading in, a white overlay loses alpha: at step 1 of 8 it is 255*7/8 = 223. Fading
            // out, it gains alpha: at step 4 of 8 it is 127.
            fadeAlpha = fadeState != 1 ? ((255 * ++step) / fadeDurations[fadeState - 1]) << 24 | 0xffffff : ((255 * (fadeDurations[fadeState - 1] - ++step)) / fadeDurations[fadeState - 1]) << 24 | 0xffffff;
            d.fillPolygon(fadeQuad, 0, fadeQuad, 4, 4, fadeAlpha);
            // The end of each fade is looked up per image, at index fadeIndex*3 for fade-in and
            // fadeIndex*3+2 for fade-out.
            if(step >= fadeDurations[fadeIndex * 3 + (fadeState - 1)])
            {
                fadeState = fadeState != 1 ? 4 : 2;
                step = 0;
            }
            break;

        case 2:
            drawBackdrop(g);
            if(fadeIndex == 1)
            updateParticles(d, particles, 16, false, 0, 0, 176, 208, 1, 15);
            // The test runs before the increment, so the hold lasts one frame more than its table
            // entry: 16 frames for image 0 and 61 for image 1.
            if(step++ >= fadeDurations[fadeIndex * 3 + 1])
            {
                fadeState = 3;
                step = 0;
            }
            break;

        case 4:
            fadeImage = null;
            fadeState = 0;
            step = 0;
            // After image 0 comes image 1. After image 1 the intro ends and state 3 starts the
            // bar.
            switch(fadeIndex)
            {
            case 0:
                fadeIndex = 1;
                break;

            case 1:
            case 2:
                fadeIndex = 0;
                startBar();
                break;
            }
            break;
        }
        // Any key skips the rest of the intro.
        if(keyDown)
        {
            startBar();
            fadeImage = null;
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
        }
    }

    public final void loadBackground()
    {
        // The previous decoded picture is released before the next one is decoded. The result is
        // then copied into the mutable bigImage, so background always refers to bigImage
        // afterwards.
        background = null;
        System.gc();
        background = Image.createImage(backgroundData[picture], 0, backgroundData[picture].length);
        bigGraphics.drawImage(background, 0, 0, 0);
        background = bigImage;
    }

    public final void drawZoom(Graphics g, DirectGraphics d, int zoom)
    {
        switch(zoomState)
        {
        case 0:
            tilePass = 0;
            // The pixel buffers are filled only when leaving image mode, so zoom steps in a row
            // reuse the same grab.
            if(renderMode != 0)
            {
                sourceDirect = DirectUtils.getDirectGraphics(background.getGraphics());
                sourceDirect.getPixels(bigPixels, 0, 196, 0, 0, 196, 230, 4444);
                sourceDirect.getPixels(screenPixels, 0, 176, viewX - centerX, viewY - centerY, 176, 208, 4444);
                sourceDirect = null;
                renderMode = 0;
            }
            zoomState = 1;
            // fall through

        case 1:
            if(tilePass < 4)
            {
                // Each pass resamples one of four interleaved pixel grids
                int tile = tileOrder[tilePass++ % 4];
                int oddX = tile % 2;
                int oddY = tile / 2;
                // For a scale of 5000 with the view at (97,115), sampling starts at (53,63) and
                // steps half a source pixel per screen pixel, which doubles the picture. A scale
                // above 10000 samples more than the screen, which shrinks it.
                int startX = viewX - ((176 * zoom) / 10000 >> 1);
                int startY = viewY - ((208 * zoom) / 10000 >> 1);
                try
                {
                    for(int y = oddY; y < 208; y += 2)
                    {
                        int srcRow = (startY + zoom * y / 10000) * 196;
                        int scale = (zoom << 8) / 10000;
                        int dstRow = y * 176;
                        for(int x = oddX; x < 176; x += 2)
                            screenPixels[dstRow + x] = (short)(bigPixels[startX + (scale * x >> 8) + srcRow] | 0xf000);
                    }
                }
                catch(Exception ex) { }
                // A partial pass is shown at once, so the picture sharpens over four frames.
                blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                if(barShown)
                g.drawImage(images[32], 0, 182, 0);
                return;
            }
            // Holding fire on the zoom button presses it again, which gives continuous zoom.
            if(!idle && gameAction == 8 && cursor == 3)
            {
                tilePass = 0;
                handleKey(lastKey, gameAction, g, d);
                return;
            }
            if(state != 7)
            {
                // When a zoom reset came before a transition, the transition now starts. From the
                // play button without the '1'/'3' shortcut, the code returns to the bar instead,
                // with counter at 4 so the pending toggle is applied on the next frame.
                if(nextState == 5)
                {
                    state = cursor != 1 || skipAnim ? 5 : 3;
                    skipAnim = false;
                    counter = 4;
                    nextState = 3;
                    barPhase = 1;
                    resetZoom();
                } else
                {
                    state = 3;
                }
                zoomState = 0;
            }
            // In pan mode the passes start over, so each cycle of five frames resamples the view
            // again.
            tilePass = 0;
            if(cursor == 3)
            {
                layouts[cursorRow][1] = 1;
                drawButton(barGraphics, barDirect, cursor);
            }
            break;
        }
    }

    public final void resetZoom()
    {
        atLimit = false;
        zoomState = 0;
        zoomScale = 10000;
        viewX = 97;
        viewY = 115;
        // Recentres the view and runs it through clampView so it stays inside the picture at scale
        // 10000.
        clampView();
    }

    public final void toggleBar(Graphics g, DirectGraphics d)
    {
        switch(state)
        {
        case 3:
            if(barPhase == 1)
            {
                // If the bar is hidden it slides up (phase 0); if it is shown it slides down
                // (phase 2). barShown flips at the start of the slide.
                barPhase = !barShown ? 0 : 2;
                barShown = !barShown;
                if(openList != 3)
                {
                    // Closing the bar while a pop-up list is open first erases the list and resets
                    // it.
                    blitRegion(g, d, 354, 176, 2, 2, 172, 180);
                    closeList(selected);
                }
            }
            break;

        case 5:
            pendingBarToggle = true;
            break;

        case 7:
            // Leaving pan mode: the arrows are erased, and blinkCounter 10 starts the blink in its
            // off half. nextState 7 brings the code back to pan mode after the bar slide.
            drawArrows(g, d);
            blinkCounter = 10;
            pendingBarToggle = false;
            nextState = 7;
            state = 3;
            barPhase = !barShown ? 0 : 2;
            barShown = !barShown;
            break;
        }
        if(!barShown)
        {
            resetTimer();
            if(state != 5)
            renderIcon(openList, 32768);
        } else
        {
            layouts[7][1] = 2;
        }
    }

    public final void drawArrows(Graphics g, DirectGraphics d)
    {
        // With the bar shown, the side arrows move up to y 91 and the bottom arrow to y 173, so
        // they stay clear of the bar.
        int topY = !barShown ? 104 : 91;
        int bottomY = !barShown ? 199 : 173;
        // Each arrow area is erased by copying the same rectangle from screenPixels. The offset is
        // y*176+x: 436 is row 2 at x 84, and the right arrow sits at x 167.
        blitRegion(g, d, topY * 176 + 2, 176, 2, topY, 7, 9);
        blitRegion(g, d, topY * 176 + 176 - 2 - 7, 176, 167, topY, 7, 9);
        blitRegion(g, d, bottomY * 176 + 84, 176, 84, bottomY, 9, 7);
        blitRegion(g, d, 436, 176, 84, 2, 9, 7);
    }

    public final void drawPanMode(Graphics g, DirectGraphics d)
    {
        // Converts the view point into scaled picture coordinates, which is the same space as
        // maxX, maxY, centerX and centerY.
        int viewTX = ((viewX * 10000) << 8) / zoomScale >> 8;
        int viewTY = ((viewY * 10000) << 8) / zoomScale >> 8;
        drawZoom(g, d, zoomScale);
        // Blink the scroll arrows
        if((blinkCounter++ & 0xf) < 8)
        {
            if(viewTX < maxX)
            {
                int rightArrowY = !barShown ? 104 : 91;
                // One 7x9 sprite serves all four arrows, drawn plain, rotated 90 or 270 degrees,
                // or flipped horizontally.
                d.drawPixels(arrowPixels, true, 0, 7, 167, rightArrowY, 7, 9, 0, 4444);
            }
            if(viewTY > centerY)
            d.drawPixels(arrowPixels, true, 0, 7, 84, 2, 7, 9, 90, 4444);
            if(viewTX > centerX)
            {
                int y = !barShown ? 104 : 91;
                d.drawPixels(arrowPixels, true, 0, 7, 2, y, 7, 9, 8192, 4444);
            }
            if(viewTY < maxY)
            {
                int y = !barShown ? 199 : 173;
                d.drawPixels(arrowPixels, true, 0, 7, 84, y, 7, 9, 270, 4444);
            }
        }
        if(idle || gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6)
        {
            return;
        } else
        {
            // The pan step grows while a direction is held: two pixels at first, three after three
            // frames, and at most eight.
            stepSize = Math.min(Math.abs(holdCount++ / 3) + 2, 8);
            handleKey(lastKey, gameAction, g, d);
            return;
        }
    }

    private final void updateLimits()
    {
        // Recomputes the pan limits for the current scale. At 11056 they are 88 and 104, so the
        // view has no room to move.
        maxX = 1950000 / zoomScale - 88;
        maxY = 2300000 / zoomScale - 104;
    }

    public final void renderIcon(int list, int tint)
    {
        int row = cursor <= 1 ? cursor : cursor + 1;
        row += layouts[row][2] != 1 ? 1 : 0;
        Image img = null;
        // With no pop-up list open, the icon shows the button under the cursor; otherwise it shows
        // the highlighted list entry.
        boolean cursorMode = openList == 3;
        if(cursorMode)
        img = images[imageMap[layouts[row][0]][layouts[row][1]]];
        else
        img = images[imageMap[listEntries[list][selected << 1]][listEntries[list][(selected << 1) + 1]]];
        smallGraphics.drawImage(img, 0, 0, 0);
        smallDirect.getPixels(iconPixels, 0, 22, 0, 0, 22, 21, 4444);
        // Only 462 pixels, 22 by 21, are tinted. Each keeps its colour bits, and the tint becomes
        // its alpha nibble.
        for(int i = 0; i < 462; i++)
        iconPixels[i] = (short)((iconPixels[i] & 0xfff) | tint);

    }

    public final void drawIcon(Graphics g, DirectGraphics d)
    {
        // Nothing is drawn while the bar is shown, because the icon only appears when the bar is
        // hidden.
        if(!barShown)
        {
            d.getPixels(savedPixels, 0, 22, 1, 186, 22, 21, 444);
            drawFrame(g, d);
            d.drawPixels(iconPixels, true, 0, 22, 1, 186, 21, 21, 0, 4444);
        }
    }

    public final void moveCursor(Graphics g, DirectGraphics d)
    {
        previousCursor = cursor;
        int prevShift = cursor > 1 ? 1 : 0;
        // Clears the old button's look and sets the cursor look on the new one, using the same
        // skip of row 2 as drawButton. LEFT steps back and wraps, so 0 becomes 6; any other action
        // steps forward.
        layouts[previousCursor + prevShift][1] = 0;
        cursor = gameAction != 2 ? (cursor + 1) % 7 : (7 + cursor - 1) % 7;
        int nextShift = cursor > 1 ? 1 : 0;
        layouts[cursor + nextShift][1] = 1;
        drawButton(barGraphics, barDirect, previousCursor);
        drawButton(barGraphics, barDirect, cursor);
    }

    public final void drawList(Graphics g, DirectGraphics d, int list)
    {
        // Entries are stacked upward from the bar, 21 pixels apart, above the button of the active
        // row.
        for(int i = 0; i < listKinds[cursorRow].length; i++)
        {
            g.drawImage(images[imageMap[listEntries[list][i << 1]][listEntries[list][(i << 1) + 1]]], layouts[cursorRow][4], (182 - 21 * i) + layouts[cursorRow][5], 0);
        }

    }

    public final void chooseEntry(int list, int index, int cursor)
    {
        // Moves the chosen kind to the front and marks it highlighted. The other kinds of the slot
        // are written behind it in reverse scan order. For example, list 2 {10,11,9} with index 1
        // becomes {11,1,10,0,9,0}.
        int activeSlot = cursor <= 1 ? cursor : cursor + 1;
        int count = listKinds[activeSlot].length;
        layouts[activeSlot][0] = listEntries[list][0] = listEntries[list][index << 1];
        listEntries[list][1] = 1;
        layouts[activeSlot][1] = 1;
        // Fill the remaining entries with the other choices of this slot
        int dest = count - 1;
        for(int src = count - 1; src >= 0; src--)
        {
            if(listEntries[list][0] != listKinds[activeSlot][src])
            {
                listEntries[list][dest << 1] = listKinds[activeSlot][src];
                listEntries[list][(dest << 1) + 1] = 0;
                dest--;
            }
        }
    }

    public final void advanceSelection(int list)
    {
        int count = listKinds[cursorRow].length;
        // UP moves forward and every other action moves back, both wrapping. For example, with
        // three entries, DOWN from 0 gives 2. The flags are moved so that only the new entry is
        // highlighted.
        prevSelected = selected < 0 ? 0 : selected;
        selected = gameAction != 1 ? (selected + count - 1) % count : (selected + 1) % count;
        listEntries[list][2 * prevSelected + 1] = 0;
        listEntries[list][2 * selected + 1] = 1;
        // The floating icon is rebuilt only when the bar is hidden and the choice has actually
        // changed.
        if(selected != prevSelected && !barShown)
        renderIcon(list, 32768);
    }

    public final void clampView()
    {
        // Compares the view in scaled coordinates. For example, at scale 5000 a viewX of 40 gives
        // 80 ≤ 88, so viewX becomes 44 and the sampling window starts at the picture's left edge.
        // Above 10000 the view is put back at the default centre.
        int xr = viewX * 10000 / zoomScale;
        int yr = viewY * 10000 / zoomScale;
        if(xr <= 88)
        {
            viewX = zoomScale <= 10000 ? 88 * zoomScale / 10000 : 97;
        } else
        if(xr >= maxX)
        viewX = zoomScale <= 10000 ? maxX * zoomScale / 10000 : 97;
        if(yr <= 104)
        {
            viewY = zoomScale <= 10000 ? 104 * zoomScale / 10000 : 115;
            return;
        }
        if(yr > maxY)
        viewY = zoomScale <= 10000 ? maxY * zoomScale / 10000 : 115;
    }

    public final void pressButton(int row, int value, DirectGraphics d, Graphics g, boolean silent)
    {
        tilePass = 0;
        // The outward limit below sets the scale to one less than this.
        int minScale = 11057;
        switch(value)
        {
        case 9:
            // A reset when nothing is zoomed only flashes, unless it comes before a transition.
            if(zoomScale == 10000 && nextState != 5)
            {
                startFlash();
                break;
            }
            atLimit = false;
            state = 6;
            zoomScale = 10000;
            if(!silent)
            layouts[row][1] = 2;
            break;

        case 10:
            atLimit = false;
            if(zoomScale > 1000)
            {
                if(!silent)
                {
                    layouts[5][1] = 0;
                    listEntries[2][5] = 0;
                    listEntries[2][3] = 0;
                    listEntries[1][1] = 1;
                    layouts[row][1] = 2;
                }
                state = 6;
                // Steps in by 1000, or goes straight back to 10000 from a zoomed-out scale. For
                // example, 12000 becomes 10000 and 10000 becomes 9000. The scale never goes below
                // 1000.
                zoomScale -= zoomScale > 10000 ? zoomScale - 10000 : 1000;
            } else
            if(!silent)
            startFlash();
            break;

        case 11:
            if(atLimit)
            {
                if(!silent)
                startFlash();
                break;
            }
            // Steps out by 2000 from 10000 or above, and by 1000 below it. For example, 10000
            // becomes 12000, which makes the picture narrower than the screen, so the scale is set
            // to 11056 and atLimit stops further steps.
            zoomScale += zoomScale >= 10000 ? 2000 : 1000;
            if(1950000 / zoomScale <= 176 || 2300000 / zoomScale <= 208)
            {
                zoomScale = minScale - 1;
                atLimit = true;
            }
            state = 6;
            if(!silent)
            layouts[row][1] = 2;
            break;

        default:
            break;
        }
        updateLimits();
        if(value == 9 || value == 11)
        clampView();
        // Redraws the zoom button, except during a reset before a transition.
        if(nextState != 5)
        drawButton(barGraphics, barDirect, 4);
    }

    public final void closeList(int i)
    {
        // Moves the highlight back to the list's first entry and closes the list.
        listEntries[openList][(i << 1) + 1] = 0;
        listEntries[openList][1] = 1;
        openList = 3;
        selected = 0;
    }

    public final void blitRegion(Graphics g, DirectGraphics d, int offset, int stride, int dstX, int dstY, int w, int h)
    {
        // In mode 1 the rectangle arguments are ignored and the whole picture is drawn at the view
        // offset. Both modes end by drawing the border.
        switch(renderMode)
        {
        case 0:
            d.drawPixels(screenPixels, true, offset, stride, dstX, dstY, w, h, 0, 4444);
            break;

        case 1:
            g.drawImage(background, 88 - viewX, 104 - viewY, 0);
            break;
        }
        drawFrame(g, d);
    }

    public final void drawMenuLabels(Graphics g)
    {
        // Centres the labels inside the panel. With a width of 100, the left label starts at x 51
        // and the right one is anchored by its top-right corner at x 126.
        int xl = (176 - panelWidth) / 2 + 12;
        g.drawImage(images[menuImages[menuItem][0]], xl + 1, 93, 0);
        g.drawImage(images[menuImages[menuItem][1]], 176 - xl, 93, 24);
        if(DiamondMIDlet.ok)
            g.drawImage(images[menuImages[menuItem][2]], 76, 93, 0);
    }

    public final void drawBanner(Graphics g, DirectGraphics d)
    {
        // The panel grows or shrinks one fifth per frame. For example, with width 100 at step 2 it
        // is 40 by 20 at (68,94). The band from row 79 is restored first, so earlier sizes are
        // erased.
        if(menuOpen && bannerStep < 5 || !menuOpen && bannerStep > 0)
        {
            bannerStep += !menuOpen ? -1 : 1;
            int panelW = (panelWidth * bannerStep) / 5;
            int panelH = (50 * bannerStep) / 5;
            int x = 176 - panelW >> 1;
            int y = 208 - panelH >> 1;
            blitRegion(g, d, 13904, 176, 0, 79, 176, 53);
            int planeX[] = {
                x, x + panelW, x + panelW, x, y, y, y + panelH, y + panelH
            };
            setClip(g, 0, 0, 176, 208);
            d.fillPolygon(planeX, 0, planeX, 4, 4, 0x99111177);
            if(!menuOpen && bannerStep > 0 || menuOpen)
            {
                g.setColor(0);
                g.drawRect(x + 1, y + 1, panelW, panelH);
                g.drawRect(x + 2, y + 2, panelW, panelH);
                g.setColor(0xb7bfff);
                g.drawRect(x, y, panelW, panelH);
            }
            setClip(g, x, y, panelW + 1, panelH + 1);
            drawMenuLabels(g);
        } else
        if(menuOpen)
        {
            drawMenuLabels(g);
        } else
        {
            blitRegion(g, d, 13904, 176, 0, 79, panelWidth + 3, 53);
            state = nextState;
            nextState = 3;
            if(barPhase == 0 || barPhase == 2)
            {
                barPhase = 1;
                layouts[7][1] = cursor != 6 ? 0 : 1;
                drawButton(barGraphics, barDirect, 6);
            }
            frameCounter = 0;
            bannerStep = 0;
            menuOpen = true;
        }
        if(barShown)
        {
            setClip(g, 0, 0, 176, 208);
            g.drawImage(images[32], 0, 182, 0);
        }
    }

    public final void startTransition(int menuIdx, int row, Graphics g, DirectGraphics d, boolean immediate)
    {
        pendingBarToggle = false;
        // Menu index 0 moves to the previous picture with direction 1; the other index moves to
        // the next with direction -1. For example, picture 0 becomes 7 or 1.
        int dir = menuIdx != 0 ? -1 : 1;
        // A zoomed view is reset first through state 6, and drawZoom starts the transition when it
        // finishes.
        if(renderMode == 0)
        {
            viewX = 97;
            viewY = 115;
            nextState = 5;
            state = 6;
            pressButton(row, 9, d, g, immediate);
        } else
        {
            state = 5;
        }
        direction = dir;
        picture = dir != 1 ? ++picture % 8 : (8 + --picture) % 8;
    }

    public final void handleKey(int key, int action, Graphics g, DirectGraphics d)
    {
        // cursorRow is the layout row of the cursor position, without the row-2 swap that
        // drawButton applies.
        cursorRow = cursor <= 1 ? cursor : cursor + 1;
        switch(key)
        {
        case -7:
            // The second soft key is ignored while the bar slides. Otherwise it closes an open
            // list, or it ends any running transition and opens the exit banner.
            if(state == 3 && (barPhase == 0 || barPhase == 2))
                break;
            idle = true;
            if(state != 8 && state != 9 && state != 2)
            {
                if(openList != 3)
                {
                    closeList(selected);
                    blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                    return;
                }
                // Jump any running transition to its last step
                if(slideshow || state == 5)
                {
                    // Only the counter of the transition in progress is moved to its end. Counters
                    // still at their start values are left alone, so an unused style does not
                    // begin a later transition already finished.
                    sweepPos = sweepPos == 0 ? 0 : 100000;
                    stepCount = stepCount == 0 ? 0 : doorSteps;
                    slideIndex = slideIndex == 1 ? 1 : slideSteps - 1;
                    orderIndex = orderIndex == 0 ? 0 : cellCount;
                }
                if(screenPixels != null)
                    drawArrows(g, d);
                nextState = state;
                state = 8;
                return;
            }
            // With the banner fully open, the first press selects item 1 and a second press quits.
            if(state == 8 && bannerStep == 5)
            {
                if(menuItem == 1)
                {
                    state = 4;
                    return;
                }
                menuItem = 1;
                return;
            }
            break;

        case 35: // '#'
            toggleBar(g, d);
            return;

        case 49: // '1'
        case 51: // '3'
            // '1' and '3' start a transition without showing the pressed look. They work only
            // while the bar rests and the slideshow is off.
            if(state == 3 && !slideshow && barPhase == 1)
            {
                skipAnim = true;
                startTransition(key != 49 ? 2 : 0, cursorRow, g, d, true);
                return;
            }
            break;

        case 55: // '7'
        case 57: // '9'
            if(state == 3 && !slideshow && barPhase == 1)
            {
                skipAnim = true;
                int value = key == 55 ? 10 : 11;
                pressButton(cursorRow, value, d, g, true);
                return;
            }
            break;

        default:
            switch(action)
            {
            case 1:
                // UP on button 3 or 4 opens its pop-up list before advancing it.
                if(openList == 3 && state == 3 && barPhase == 1)
                {
                    switch(cursor)
                    {
                    case 3:
                        openList = 2;
                        break;

                    case 4:
                        openList = 1;
                        break;
                    }
                    selected = barShown ? -1 : 0;
                }
                if(openList != 3)
                    advanceSelection(openList);
                if(state == 7)
                {
                    // Moves up by the full step only if the scaled position stays at least
                    // 2*stepSize above the limit, otherwise by one pixel. If neither fits, centerY
                    // is pulled to the current position, which also hides the up arrow.
                    int stepY = (viewY - stepSize) * 10000 / zoomScale - 2 * stepSize >= centerY ? stepSize : (viewY - 1) * 10000 / zoomScale >= centerY ? 1 : 0;
                    viewY -= stepY;
                    centerY = stepY != 0 ? centerY : viewY * 10000 / zoomScale;
                    return;
                }
                break;

            case 2:
                // A side key stops a running slideshow.
                if(slideshow && state != 8)
                {
                    setLayout(1);
                    drawButton(barGraphics, barDirect, cursor);
                    slideshow = false;
                }
                switch(state)
                {
                case 3:
                    if(barPhase == 1)
                    {
                        if(openList != 3)
                        {
                            blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                            closeList(selected);
                        }
                        moveCursor(g, d);
                    }
                    break;

                case 7:
                    // Moves left like the vertical case, lowering centerX when the view can no
                    // longer move.
                    int stepX = (viewX - stepSize) * 10000 / zoomScale >= centerX ? stepSize : (viewX - 1) * 10000 / zoomScale >= centerX ? 1 : 0;
                    viewX -= stepX;
                    centerX = stepX != 0 ? centerX : viewX * 10000 / zoomScale;
                    break;

                case 8:
                    // LEFT steps the banner item forward and RIGHT steps it back, both wrapping.
                    menuItem = ++menuItem % menuImages.length;
                    break;
                }
                return;

            case 5:
                if(slideshow && state != 8)
                {
                    setLayout(1);
                    drawButton(barGraphics, barDirect, cursor);
                    slideshow = false;
                }
                switch(state)
                {
                case 3:
                    if(barPhase == 1)
                    {
                        if(openList != 3)
                        {
                            blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                            closeList(selected);
                        }
                        moveCursor(g, d);
                    }
                    break;

                case 7:
                    // Moves right, and lowers maxX to the current position when the view is
                    // blocked, which hides the right arrow.
                    int inc = (viewX + stepSize) * 10000 / zoomScale <= maxX ? stepSize : (viewX + 1) * 10000 / zoomScale <= maxX ? 1 : 0;
                    viewX += inc;
                    maxX = inc != 0 ? maxX : viewX * 10000 / zoomScale;
                    break;

                case 8:
                    menuItem = (menuItem + menuImages.length - 1) % menuImages.length;
                    break;
                }
                return;

            case 6:
                if(openList != 3)
                    advanceSelection(openList);
                if(state == 7)
                {
                    // Moves down, keeping 2*stepSize of margin for the full step, and lowers maxY
                    // when blocked.
                    int stepY = (viewY + stepSize) * 10000 / zoomScale + 2 * stepSize <= maxY ? stepSize : (viewY + 1) * 10000 / zoomScale <= maxY ? 1 : 0;
                    viewY += stepY;
                    maxY = stepY != 0 ? maxY : viewY * 10000 / zoomScale;
                    return;
                }
                break;

            case 8:
                skipAnim = false;
                switch(state)
                {
                case 3:
                    if(openList == 3)
                    {
                        if(barPhase != 1)
                            break;
                        switch(cursor)
                        {
                        case 0:
                        case 2:
                            layouts[cursorRow][1] = 2;
                            startTransition(cursor, cursorRow, g, d, false);
                            break;

                        case 1:
                            if(renderMode == 0)
                            {
                                nextState = 5;
                                state = 6;
                                pressButton(cursorRow, 9, d, g, false);
                            }
                            if(barShown)
                            {
                                // Starting the slideshow with the bar shown hides the bar after
                                // the next transition.
                                pendingBarToggle = true;
                            } else
                            {
                                if(slideshow)
                                    toggleBar(g, d);
                            }
                            counter = 0;
                            // Toggles the slideshow: 0 starts it and 1 stops it. slideshowDelay at
                            // 35 makes the first automatic advance happen on the first resting
                            // frame after the toggle.
                            slideshowToggle = slideshow ? 1 : 0;
                            slideshowDelay = 35;
                            break;

                        case 3:
                            // The button's kind (9, 10 or 11) is used directly as the zoom action.
                            pressButton(cursorRow, layouts[cursorRow][0], d, g, false);
                            break;

                        case 4:
                            if(!atLimit)
                            {
                                updateLimits();
                                state = 7;
                                layouts[cursorRow][1] = 2;
                                break;
                            }
                            startFlash();
                            break;

                        case 5:
                            // Cycles through the four transition styles and shows the matching
                            // kind from list 0 on the button.
                            transitionStyle = (transitionStyle + 1) % 4;
                            layouts[6][0] = listEntries[0][transitionStyle << 1];
                            break;

                        case 6:
                            toggleBar(g, d);
                            break;
                        }
                        drawButton(barGraphics, barDirect, cursor);
                        return;
                    }
                    switch(openList)
                    {
                    case 0:
                        chooseEntry(openList, selected, 5);
                        blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                        // Looks up the transition style whose kind matches the newly chosen front
                        // entry of list 0.
                        for(int opt = 0; opt < listKinds[cursorRow].length; opt++)
                            if(styleKinds[(opt << 1) + 1] == listEntries[openList][0])
                                transitionStyle = styleKinds[opt << 1];

                        blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                        selected = 0;
                        break;

                    case 1:
                        blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                        switch(selected)
                        {
                        case 0:
                            if(!atLimit)
                            {
                                layouts[cursorRow][1] = 2;
                                state = 7;
                            } else
                            {
                                startFlash();
                            }
                            break;

                        case 1:
                            // Recentring when the view is already at the default position only
                            // flashes.
                            if(viewX == 97 && viewY == 115)
                            {
                                startFlash();
                            } else
                            {
                                viewX = 97;
                                viewY = 115;
                                clampView();
                                updateLimits();
                                layouts[cursorRow][1] = 1;
                                state = 6;
                            }
                            break;

                        default:
                            break;
                        }
                        listEntries[1][3] = 0;
                        listEntries[1][1] = 1;
                        selected = 0;
                        break;

                    case 2:
                        {
                            int pressVal;
                            // A choice other than kind 9 becomes the button's kind and is pressed
                            // at once. Kind 9 keeps the button unchanged and only resets the zoom.
                            if(listEntries[openList][selected << 1] != 9)
                            {
                                chooseEntry(openList, selected, 3);
                                pressVal = layouts[cursorRow][0];
                            } else
                            {
                                // idle is set so a fire key still held does not repeat the press
                                // through drawZoom.
                                idle = true;
                                listEntries[openList][(selected << 1) + 1] = 0;
                                listEntries[openList][1] = 1;
                                pressVal = 9;
                            }
                            blitRegion(g, d, 0, 176, 0, 0, 176, 208);
                            pressButton(cursorRow, pressVal, d, g, false);
                            selected = 0;
                            break;
                        }
                    }
                    openList = 3;
                    drawButton(barGraphics, barDirect, cursor);
                    return;

                case 5:
                    // Fire during a transition with the bar hidden stops the slideshow and shows
                    // the bar after the transition.
                    if(!barShown && slideshow)
                    {
                        pendingBarToggle = true;
                        counter = 0;
                        slideshowToggle = slideshow ? 1 : 0;
                        slideshowDelay = 35;
                        return;
                    }
                    break;

                case 6:
                    // In state 6, fire presses the zoom button again, which lets a held key keep
                    // zooming.
                    pressButton(cursorRow, layouts[cursorRow][0], d, g, false);
                    return;

                case 7:
                    // Fire in pan mode leaves it through one zoom redraw and resets list 1's
                    // highlight to its first entry.
                    layouts[cursorRow][1] = 1;
                    drawButton(barGraphics, barDirect, cursor);
                    state = 6;
                    tilePass = 0;
                    openList = 3;
                    listEntries[1][1] = 1;
                    listEntries[1][3] = 0;
                    return;

                case 8:
                    switch(menuItem)
                    {
                    // Item 0 closes the banner. Item 2 sets the midlet flag and then quits like
                    // item 1.
                    case 0:
                        if(menuOpen)
                        {
                            bannerStep = 5;
                            menuOpen = false;
                        }
                        return;

                    case 1:
                        break;

                    case 2:
                        DiamondMIDlet.openLink = true;
                        break;

                    default:
                        return;
                    }
                    state = 4;
                    break;
                }
                break;
            }
            break;
        }
    }

    private int mapKey(int key)
    {
        int action = 0;
        try
        {
            lastKey = key;
            // Keys with a meaning of their own return action 0, so handleKey matches them by key
            // code. '5' and the first soft key act as fire, and 2, 4, 6 and 8 act as UP, LEFT,
            // RIGHT and DOWN.
            switch(key)
            {
            case -7: 
            case 35: // '#'
            case 42: // '*'
            case 48: // '0'
            case 49: // '1'
            case 51: // '3'
            case 55: // '7'
            case 57: // '9'
                break;

            case -6: 
            case 53: // '5'
                action = 8;
                break;

            case 50: // '2'
                action = 1;
                break;

            case 52: // '4'
                action = 2;
                break;

            case 54: // '6'
                action = 5;
                break;

            case 56: // '8'
                action = 6;
                break;

            default:
                // getGameAction can throw IllegalArgumentException for a key code that is not
                // valid; the catch leaves action at 0.
                action = getGameAction(key);
                break;
            }
        }
        catch(IllegalArgumentException ex) { }
        return action;
    }

    public final void keyPressed(int key)
    {
        // Only records the key, and the next paint handles it. Clearing idle lets the drawing
        // methods repeat the action while the key stays down.
        keyDown = true;
        idle = false;
        lastKey = key;
        gameAction = mapKey(key);
    }

    public final void keyReleased(int key)
    {
        // Releasing a key brings the pan step back to one pixel and stops all held-key repeats.
        holdCount = 0;
        stepSize = 1;
        idle = true;
    }

}
