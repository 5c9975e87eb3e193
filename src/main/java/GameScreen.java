/*
 * Runs a full-screen picture viewer on a 240x299 canvas: a loading splash, two intro screens, then
 * a picture with an icon bar whose seven icons switch pictures with one of four animated
 * transitions, zoom, pan, auto-advance and open a menu. A 45 ms Timer only requests repaints, and
 * paint() dispatches on the state field (9 splash, 2 intro, 3 icon bar, 4 quit, 5 transition, 6
 * zoom, 7 pan, 8 menu). Key callbacks just record the key, and handleKey runs later inside paint,
 * so every state change happens on the paint thread. The cells, cellSlots and slotStates tables
 * are shared by drawing and input code to pick which icon image each position shows.
 */
import java.io.DataInputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas {

	/**
	 * Icon index 0..6. Icons 0 and 1 map to cells rows 0 and 1 (row 1 or its alternate row 2), and
	 * icons from 2 upward map to row index+1.
	 */
	private int selected;
	private int previousSelected;
	/**
	 * Non-null only while shown; the timer task checks it so a cancelled timer stops requesting
	 * repaints.
	 */
	private Timer timer;
	/**
	 * Picture number 0..7, loaded as the resource "/<tile>.dat"; oldTile holds the one being
	 * replaced during a transition.
	 */
	private int tile;
	private int oldTile;
	private int state;
	/**
	 * Draws into the mutable 240x30 bar image stored in images[35], so icon changes persist
	 * between frames.
	 */
	private Graphics bufferGraphics;
	private Image[] images;
	/**
	 * +1 or -1; chooses which way each transition animation runs.
	 */
	private int direction;
	private DiamondMIDlet midlet;
	/**
	 * True while the icon bar is drawn along the bottom at y 269; false shows the corner preview
	 * hint instead.
	 */
	private boolean flipped;
	private boolean pendingSwap;	//for swap after the slide transition
	/**
	 * When set, paintIconBar advances to the next picture every 40 steady bar frames.
	 */
	private boolean autoRotate;
	/**
	 * The incoming picture during a transition and the current one otherwise; released while in
	 * pixel-buffer render mode.
	 */
	private Image slideImage;
	private Image backgroundImage;
	/**
	 * Sixteen sparkles of four ints each: delay countdown, life counter, x, y.
	 */
	private int[] particles=new int[64];
	private int spriteStep;
	private int autoRotateTimer;
	private int openSlot=3;	//3 = no slot opened
	/**
	 * 0 draws only the bar for one frame, 1 loads the pictures, 2 animates the transition.
	 */
	private int sceneStep=0;

	/**
	 * Width of the menu box and scan length of menuData: 125 when DiamondMIDlet.ok is true, else
	 * 100.
	 */
	public static int cellSize;

	/**
	 * Rows are tile sets (the value kept in cells[][0] and slotStates), columns are frames: 0
	 * unselected, 1 selected, 2 set while an icon's action is running; the entry is an index into
	 * images.
	 */
	public static final int[][] cellTiles={
		{0, 1, 2,0}, {41,42,43,41},
		{3, 4, 5,3},
		{6, 6, 7,6},
		{19,20,21,19},
		{8, 9, 9,8},
		{10,11,11,10},
		{12,13,13,12},
		{14,15,15,14},
		{16,17,18,16},
		{22,23,24,22},
		{25,26,27,25},
		{28,29,30,28}
	};

	/**
	 * For each cells row, the tile sets offered when that icon's choice stack is opened; the
	 * length is how many entries are stacked.
	 */
	public static final int[][] cellSlots={
		{1},
		{2},
		{3},
		{0},
		{10,11,9}, //pan alpha, pan pic, center
		{4,9}, //zoom alpha, center
		{5,6,7,8},
		{12}
	};

	/**
	 * Per slot, (tile set, frame) pairs for each stacked position; position 0 is the one shown on
	 * the bar and frame 1 marks the highlighted entry.
	 */
	private int[][] slotStates={
		{5,1,6,0,7,0,8,0}, //control slot
		{4,1,9,0}, //pan slot
		{10,1,11,3,9,3} //zoom slot
	};

	//tile set, frame, selection flag, unused, x, y, unused
	public int[][] cells={
		{1,0,1,0,5,3,0},
		{2,1,1,0,38,3,0},
		{3,0,0,0,38,3,0},
		{0,0,1,0,71,3,0},
		{10,0,1,0,111,3,0},
		{4,3,1,0,144,3,0},
		{5,0,1,0,177,3,0},
		{12,0,1,0,210,3,0}
	};

	/**
	 * Pairs of (rotation, tile set), used to turn a chosen transition tile set back into a
	 * rotation value.
	 */
	public static final int[] tileMap={0,5,1,6,2,7,3,8};

	/**
	 * 3x299 translucent grey pixels drawn as a shadow band along the moving edge of transitions.
	 */
	private int[] edgeBuffer;
	public Display display;
	/**
	 * 1 idle, 0 repaint requested, 2 painting; paint only runs when it finds 0.
	 */
	private int paintState=1;
	/**
	 * Counts timer ticks that arrived while a paint was running, so paint can request the next
	 * frame at once.
	 */
	private int frames;
	private int flashStep;
	public boolean flashActive;

	public static final int[] flashColors={0x22ff0000,0x55ff0000,0x99ff0000,0xccff0000};
	/**
	 * Seven frames: the alpha ramps up through the four colours and back down.
	 */
	public static final int flashFrameCount=((flashColors.length*2)-1);

	public static final int fadeMax=flashColors.length-1;

	/**
	 * 25x25 overlay pixels, refilled each flash frame.
	 */
	public int[] flashPixels=new int[625];

	private boolean transitionDone;

	private int rotation=0;

	private int stepIndex;

	/**
	 * Half-width of the opening or closing gap per step of the slide transition.
	 */
	private static final int[] slideOffsets={0,7,20,35,55,75,100,120,140};
	public static final int slideSteps=slideOffsets.length;

	/**
	 * Horizontal offset per frame of the push transition; it overshoots to 255 and settles at 240,
	 * one full screen width.
	 */
	public static final int[] brightness={5,30,70,110,160,200,230,240,250,255,245,240};
	public static final int brightnessSteps=brightness.length;
	private int brightnessIndex=1;

	/**
	 * Order in which the 16 blocks of a 4x4 grid are revealed: a spiral from the top left inward.
	 */
	public static final int[] tileOrder={0,1,2,3,7,11,15,14,13,12,8,4,5,6,10,9};
	private static final int tileCount=tileOrder.length;
	private int tileIndex;
	public int transitionTile;

	/**
	 * Source offsets for the 11 one-pixel rows that form the smeared edge of the row transition.
	 */
	private static final int[] rowOffsets={1,3,5,7,8,10,12,14,15,20,30};
	private int rowCount=rowOffsets.length;
	private int slideStep,slideLimit;
	private int slidePosition;

	public Image frameImage;
	public Graphics frameGraphics;

	private static int randomSeed;

	private int animationStep;
	private int spriteFrame=2;
	private int cycle=4;
	private int iconY;
	private boolean hintsOn=true;
	private int hintFade;
	private long lastIdleEvent;
	private long elapse;

	private Image splashImage;
	private int stripeStep;
	private boolean blinkStep;
	private int spurt;
	private Image[] stripeImages;

	/**
	 * Three entries per intro screen, indexed displayIndex*3+displayState-1: fade-in steps, hold
	 * time in ms, fade-out steps.
	 */
	public static final int[] delayTable={6,3000,6,6,5000,6,6,300000,6};
	private int displayIndex=0;
	private Image introImage;
	public int displayState=0;
	public int introStep;
	private long introTime;

	/**
	 * Scale in ten-thousandths: 10000 shows 240 source columns at 1:1, 5000 shows 120 columns
	 * enlarged twice.
	 */
	private int zoom=10000;
	/**
	 * Interlace phases (column offset = phase%2, row offset = phase/2), filling even rows first,
	 * then odd rows.
	 */
	private int[] interlaceSequence={0,2,1,3};
	private int interlacePass;
	private int zoomStep=0;
	/**
	 * 264x329 ARGB copy of the picture (86856 ints); zoomPixels holds the 240x299 scaled view
	 * (71760 ints).
	 */
	public int[] snapshotPixels;
	private int[] zoomPixels;
	private int previousState;
	private int blinkCtr;

	/**
	 * View centre in source pixels; 132,164 is the middle of the 264x329 picture. At zoom 10000
	 * the limits start at 264-120-1=143 and 329-149-1=179.
	 */
	private int panX=132,panY=164;
	private int maxPanX=(2640000/zoom)-120-1;
	private int maxPanY=(3290000/zoom)-149-1;
	private int panStep=1;
	private int panHoldTicks;
	private int sideArrowY,bottomArrowY;
	private int minPanX=120,minPanY=149;

	/**
	 * 25x25 ARGB copy of the selected icon with its alpha replaced, drawn as the corner hint.
	 */
	private int[] cellPixels=new int[625];
	public int selectedCell;
	public int previousCell;

	private boolean zoomLimit;
	/**
	 * 1 draws slideImage directly; 0 draws from the zoomPixels buffer built by paintZoom.
	 */
	private int renderMode=1;

	private int menuChoice=0;
	private int fadeTimer;
	private boolean doFade=true;
	/**
	 * Per menu choice, image indexes of the buttons; one row per choice and a third button when
	 * DiamondMIDlet.ok is true.
	 */
	private int[][] menuButtons=DiamondMIDlet.ok?new int[][]{{38,39,44},{37,40,44},{37,39,45}}
			:new int[][]{{38,39},{37,40}};
	private int[] menuData;
	public int buttonX,buttonY;

	/**
	 * cells row of the selected icon, recomputed at the start of every handleKey call.
	 */
	private int activeCell;
	/**
	 * Set while a key-started transition runs; handleKey ignores every key until paintScene clears
	 * it.
	 */
	private boolean lock;
	private boolean keyDown;
	private int lastKey,keyAction;
	private boolean idle;

	public GameScreen(Display display,DiamondMIDlet midlet){
		cellSize=(DiamondMIDlet.ok)?125:100;

		int gc=0;

		// Walks rows until one has frame 1; with the table above row 0 fails (selected becomes
		// 1-0=1) and row 1 stops the loop, leaving selected at 1.
		while(cells[gc++][1]!=1)
			selected=gc-((gc<=1)?0:1);

		setFullScreenMode(true);

		this.flipped=true;
		this.display=display;
		this.midlet=midlet;

		// Blocks until the splash and all images are loaded, then leaves state 2 for the intro.
		init();
		}

	/**
	 * Any Throwable caught in paint, init or intro loading ends up here, which prints it and
	 * quits.
	 */
	private void debug(String string){
		System.out.println(string);
		DiamondMIDlet.quit();
		}

	public final void startFlash(){
		flashActive=true;
		}

	public final void drawFlash(Graphics g,int selected){
		int x,y,i;
		// Triangle wave over flashStep 0..6: flashStep%6 gives 0,1,2,3,4,5,0, so delta runs
		// 0,1,2,3,2,1,0.
		int delta=fadeMax-Math.abs(flashStep%(fadeMax<<1)-fadeMax);

		// Over the icon on the bar when it is shown, otherwise over the corner preview at (1,273).
		y=(flipped)?(iconY+3):273;
		x=(flipped)?(cells[selected][4]):1;

		i=0;
		while(i<625)
			flashPixels[i++]=flashColors[delta];

		g.drawRGB(flashPixels,0,25,x,y,25,25,true);

		// After flashFrameCount frames the flash resets and stops being drawn by paint.
		if(++flashStep<flashFrameCount)
			return;
		flashStep=0;
		flashActive=false;
		}

	public final void drawCellSprite(Graphics g,int n){
		// Maps icon n to its cells row; for icon 1 the flag in column 2 picks row 1 or its
		// alternate row 2. Example n=3 draws row 4.
		int selected=(n>1)?(n+1):n;
		int cell=selected+((cells[selected][2]!=1)?1:0);
		g.drawImage(images[cellTiles[cells[cell][0]][cells[cell][1]]],cells[cell][4],cells[cell][5],0);

		// Keeps the corner preview in step with the selected icon's new frame.
		if(this.selected==n)
			tintCellPixels(openSlot,0x80000000);
		}

	public final void clipTo(Graphics g,int x,int y,int w,int h){
		g.setClip(x,y,w,h);
		g.clipRect(x,y,w,h);
		}

	/**
	 * Yields around System.gc so memory from dropped images can be reclaimed before large
	 * allocations.
	 */
	private final void collectGarbage(){
		Thread.yield();
		System.gc();
		Thread.yield();
		}

	/**
	 * Returns null if the resource is absent or cannot be decoded.
	 */
	private Image loadImage(int id){
		try{
			return Image.createImage("/"+id+".dat");
			} catch(Exception ex){
			return null;
			}
		}

	public final void paintScene(Graphics offscreen,Graphics offscreen2){
		switch(sceneStep){
			case 0:
				// With the bar shown, this frame only redraws the bar; the heavy loading waits for
				// the next paint.
				sceneStep=1;

				if(flipped){
					offscreen.drawImage(images[35],0,269,0);
					return;
					}
				break;
			case 1:
				// Drops the zoom buffers first so the two full pictures can be held at once.
				snapshotPixels=null;
				zoomPixels=null;
				collectGarbage();
				backgroundImage=null;

				renderMode=1;

				// The already loaded picture becomes the outgoing one, avoiding a reload;
				// otherwise oldTile is loaded.
				backgroundImage=(slideImage!=null)?slideImage:loadImage(oldTile);

				slideImage=null;
				collectGarbage();
				slideImage=loadImage(tile);
				sceneStep=2;
			// Step 1 falls through so the first transition frame is drawn in the same paint as the
			// loading.
			case 2:
				switch(rotation){
					case 0: //brightness fade
						paintBrightnessFade(offscreen2);
						break;
					case 1: //slide intro
						paintSlideIntro(offscreen2);
						break;
					case 2: //rows sliding in
						paintSlideSideways(offscreen2,8,1);
						break;
					case 3: //tile transition
						paintTileTransition(offscreen2);
						break;
					}

				// Transition code narrows the clip of frameImage's Graphics; this restores it
				// before later drawing.
				clipTo(offscreen2,0,0,240,299);
				offscreen.drawImage(frameImage,0,0,0);

				drawFrame(offscreen);

				if(flipped)
					offscreen.drawImage(images[35],0,269,0);

				// On the last frame, unlocks input, resets pan and zoom to 1:1 centre and returns
				// to the steady icon bar.
				if(transitionDone){
					lock=false;

					backgroundImage=null;
					collectGarbage();

					panX=132;
					panY=164;

					transitionDone=false;

					sceneStep=0;
					cycle=1;
					zoom=10000;
					state=3;

					if(pendingSwap){
						toggle(offscreen2);
						pendingSwap=false;
						idle=true;
						}

					// If the key that started this transition is still held (FIRE, 1 going back or
					// 3 going forward), the next transition starts at once.
					if(!idle&&((keyAction==FIRE)||(lastKey==KEY_NUM1&&direction==1)||(lastKey==KEY_NUM3&&direction==-1))){
						handleKey(lastKey,keyAction,offscreen2);
						return;
						}

					// Icons 0 and 2 were shown in frame 2 during the transition; they go back to
					// the selected frame.
					if((selected==2)||(selected==0)){
						cells[activeCell][1]=1;
						drawCellSprite(bufferGraphics,selected);
						}
					}
				break;
			}
		}

	/**
	 * Curtain transition: with direction 1 the new picture closes in from both edges, with
	 * direction -1 the old picture parts from the centre. It runs until stepIndex reaches
	 * slideSteps, and that last call draws nothing.
	 */
	public final void paintSlideIntro(Graphics g){
		stepIndex++;

		if(stepIndex>=slideSteps){
			stepIndex=0;
			transitionDone=true;
			return;
			}

		// Direction 1 reads the table backwards: stepIndex 1 gives slideOffsets[7]=120 (zero-width
		// strips) and stepIndex 8 gives 0 (the strips cover all 240 columns).
		int slideOffset=slideOffsets[((direction==1)?(slideOffsets.length-1):0)-direction*stepIndex];

		clipTo(g,0,0,240,299);
		if(direction==1){
			// The outgoing picture keeps its pan position; -12,-15 centres the 264x329 picture in
			// 240x299, the same as panX 132 and panY 164.
			g.drawImage(backgroundImage,0-panX+120,0-panY+149,0);

			clipTo(g,0,0,120-slideOffset,299);
			g.drawImage(slideImage,-12,-15,0);

			clipTo(g,120+slideOffset,0,120-slideOffset,299);
			g.drawImage(slideImage,-12,-15,0);
		} else {
			g.drawImage(slideImage,-12,-15,0);

			clipTo(g,0,0,120-slideOffset,299);
			g.drawImage(backgroundImage,0-panX+120,0-panY+149,0);

			clipTo(g,120+slideOffset,0,120-slideOffset,299);
			g.drawImage(backgroundImage,0-panX+120,0-panY+149,0);
			}

		// Shadow bands mark the two moving edges on every step but the last, with x kept within
		// 0..240.
		if(stepIndex<slideSteps-1){
			int slideLimit=120-slideOffset;
			g.setClip(0,0,240,299);
			g.drawRGB(edgeBuffer,0,3,Math.max(0,slideLimit),0,3,299,true);
			g.drawRGB(edgeBuffer,0,3,Math.min(240,117+slideOffset),0,3,299,true);
			}
		}

	/**
	 * Push transition: both pictures shift by the same growing offset. With direction -1 at
	 * brightnessIndex 11 the offset is -240, so the new picture lands at -240+240-12=-12, exactly
	 * centred.
	 */
	public final void paintBrightnessFade(Graphics g){
		int c=direction*brightness[brightnessIndex];

		g.setColor(0);
		g.fillRect(0,0,240,299);

		g.drawImage(backgroundImage,c+0-panX+120,0-panY+149,0);
		g.drawImage(slideImage,c-direction*240-132+120+0,-15,0);

		brightnessIndex++;

		if(brightnessIndex<brightnessSteps)
			return;

		brightnessIndex=1;
		transitionDone=true;
		}

	/**
	 * Copies one 60x75 block of the new picture per frame over frameImage, which keeps earlier
	 * blocks, so 16 frames cover the 240x300 grid. Example block 7 is drawn at (180,75). Direction
	 * 1 uses tileOrder in reverse.
	 */
	public final void paintTileTransition(Graphics g){
		if(tileIndex<tileCount){
			transitionTile=(direction==1)?tileOrder[tileCount-tileIndex++-1]:tileOrder[tileIndex++];
			clipTo(g,0+(transitionTile%4)*60,0+(transitionTile/4)*75,60,75);
			g.drawImage(slideImage,-12,-15,0);
			return;
			}
		transitionDone=true;
		transitionTile=0;
		tileIndex=0;
		}

	/**
	 * Row transition: a horizontal edge of 11 smeared one-pixel rows moves 'amount' pixels per
	 * frame, down with direction -1 (new picture above it) or up with direction 1 (new picture
	 * below it).
	 */
	public final void paintSlideSideways(Graphics g,int amount,int upDown){
		slideLimit=upDown==0?264:329;
		// Direction -1 with amount 8 gives 0,8,...,328; the 42nd call gives 336, past the 329
		// limit, and ends it.
		slidePosition=direction==-1?(slideStep++*amount):(slideLimit-(++slideStep)*amount);

		if(!((slidePosition<=slideLimit&&direction==-1)||(slidePosition>=-3*amount&&direction==1))){
			transitionDone=true;
			slideStep=0;
			return;
			}

		Image image=direction==-1?slideImage:backgroundImage;

		for(int row=0;row<rowCount;row++){
			clipTo(g,0,0+slidePosition+row,264,1);
			// Each edge row samples the picture rowOffsets[row] pixels lower, stretching the edge
			// over 11 rows.
			g.drawImage(image,0-panX+120,0-rowOffsets[row]-panY+149,0);
			}

		switch(direction){
			case -1:
				clipTo(g,0,0,264,0+slidePosition);
				break;
			case 1:
				clipTo(g,0,0+slidePosition+rowCount,264,329+slidePosition);
				break;
			default:
			}

		g.drawImage(slideImage,-12,-15,0);

		g.setClip(0,0,240,299);

		// The 3-pixel shadow goes right under the smeared rows, clamped so it never starts above
		// the top.
		int slideThreshold=0+slidePosition+rowCount-1;
		if(slideThreshold<0)
			slideThreshold=0;

		g.drawRGB(edgeBuffer,0,240,0,slideThreshold,240,3,true);
		}

	public final void showNotify(){
		// Keeps the backlight on for 36,000,000 ms while the canvas is shown.
		display.flashBacklight(36000000);

		if(timer==null){
			timer=new Timer();
			timer.schedule(new TimerTask(){
					public final void run(){
						if(timer!=null){
							frames++;
							// Only asks for a repaint when the previous paint has finished;
							// otherwise the tick is counted in frames.
							if(paintState==1){
								frames=0;
								paintState=0;
								repaint(0,0,240,299);
								}
							}
						}},1L,45L);
			}
		// Stops any key recorded before the canvas was hidden from repeating.
		idle=true;
		}

	public final void hideNotify(){
		if(timer!=null){
			timer.cancel();
			timer=null;
			}
		}

	public final synchronized void paint(Graphics g){
		try{
			// Ignores repaints the system issues on its own; only timer or code requests set
			// paintState to 0.
			if(paintState!=0)
				return;

			collectGarbage();

			paintState=2;

			clipTo(g,0,0,240,299);

			if(state!=9){
				// Keys are handled here, on the paint thread, not in keyPressed.
				if(keyDown)
					handleKey(lastKey,keyAction,g);

				// Restores the 25x25 corner under the hint; offset 65521 is 273*240+1, the pixel
				// at (1,273) in zoomPixels.
				if((!flipped)&&hintsOn)
					if(renderMode==0)
						drawSurface(g,65521,240,1,273,25,25);
					else {
						clipTo(g,1,273,25,25);
						g.drawImage(frameImage,0,0,0);
						clipTo(g,0,0,240,299);
						}

				switch(state){
					case 2:
						paintIntro(g);
						break;
					case 3:
						paintIconBar(g);
						break;
					case 4:
						hideNotify();
						DiamondMIDlet.quit();
						return;
					case 5:
						paintScene(g,frameGraphics);
						break;
					case 6:
						paintZoom(g,zoom);
						break;
					case 7:
						paintPanScreen(g);
						break;
					case 8:
						paintMenu(g);
						clipTo(g,0,0,240,299);
						break;
					}

				updateIdleHint(g);

				if((!flipped)&&(hintsOn||(hintFade<=10)))
					drawCellPreview(g);

				if(flashActive)
					drawFlash(g,activeCell);
				}
			else if(splashImage!=null){
				g.drawImage(splashImage,0,0,0);
				g.setColor(0xffff66);
				// Two-line progress bar; spurt caps at 49, so full width is 185 pixels.
				g.fillRect(28,188,(spurt*185)/49,1);
				g.setColor(0xffcc00);
				g.fillRect(28,189,(spurt*185)/49,1);

				if(blinkStep)
					drawStripes(g,stripeStep);
				}
			collectGarbage();

			keyDown=false;
			paintState=1;

			// Ticks arrived during this paint, so the next frame is requested at once instead of
			// waiting for the timer.
			if(frames<=0)
				return;

			frames=0;
			paintState=0;
			repaint(0,0,240,299);
			} catch(Throwable error){
			debug(error.toString());
			}
		}

	/**
	 * Multiplicative generator: seed = seed*125 mod 2796203, seeded from the clock with a nonzero
	 * value. Math.abs is needed because % keeps the sign of a negative seed.
	 */
	public static final int nextRandom(){
		if(randomSeed==0)
			do randomSeed=(int)System.currentTimeMillis();while(randomSeed==0);
		return Math.abs((randomSeed=(randomSeed*125)%2796203));
		}

	/**
	 * Each sparkle waits out its delay, then counts its life down from 16; when that goes below 0
	 * it respawns with delay baseDuration plus random%randomDuration at a random spot. All-zero
	 * data respawns on the first call.
	 */
	public static final void updateParticles(Graphics g,int[] particleData,int particleCount,int xOffset,int yOffset,int width,int height,int baseDuration,int randomDuration){
		for(int i=0;i<particleCount;i++){
			int base=i<<2;

			if(--particleData[base]>=0)
				continue;

			if(--particleData[1+base]<0){
				particleData[0+base]=nextRandom()%randomDuration+baseDuration;
				particleData[1+base]=16;
				particleData[2+base]=nextRandom()%width+xOffset;
				particleData[3+base]=nextRandom()%height+yOffset;
				continue;
				}

			int x=particleData[2+base];
			int y=particleData[3+base];
			g.setColor(0xffffff);
			// Life 15..0 halved picks the size: small at 15..12, medium at 11..10, full at 9..6,
			// then medium and small again, nothing at 1..0.
			switch(particleData[1+base]>>1){
				case 1:
				case 6:
				case 7: //small sparkle
					g.drawLine(x,1+y,x+2,1+y);
					g.drawLine(1+x,y,1+x,y+2);
					break;
				case 2:
				case 5: //medium sparkle
					g.drawLine(-1+x,1+y,3+x,1+y);
					g.drawLine(1+x,-1+y,1+x,3+y);
					break;
				case 3:
				case 4: //full sparkle
					g.drawLine(-2+x,1+y,4+x,1+y);
					g.drawLine(1+x,-2+y,1+x,4+y);
					g.fillRect(x,y,3,3);
					break;
				default:
					break;
				}
			}
		}

	/**
	 * While hints are on, the left shadow stops at 273 and the bottom shadow starts at x 26,
	 * leaving room for the 25x25 preview, and the bottom-left corner pieces are skipped.
	 */
	public final void drawFrame(Graphics g){
		int lineCap=(hintsOn)?273:299;
		int offsetX=(hintsOn)?26:0;

		//dropshadow
		g.setColor(0);
		g.drawLine(1,10,1,lineCap-1);
		g.drawLine(238,0,238,299);
		g.drawLine(2,1,238,1);
		g.drawLine(offsetX,297,240,297);

		//highlight outline
		g.setColor(0xb7bfff);
		g.drawRect(0,0,239,298);

		//top left
		g.drawImage(images[31],1,1,0);
		g.drawImage(images[34],1,1,0);
		//top right
		g.drawImage(images[32],229,1,0);
		g.drawImage(images[34],238,1,0);
		if(!hintsOn){
			//bottom left
			g.drawImage(images[31],1,297,0);
			g.drawImage(images[33],1,288,0);
			}
		//bottom right
		g.drawImage(images[32],229,297,0);
		g.drawImage(images[33],238,288,0);
		}

	/**
	 * Picks which of the two alternate rows draws icon 1: n 0 sets cells[1][2] to 0, so row 2 is
	 * used, and n 1 uses row 1. Setting spriteFrame to 2 ends the swap animation.
	 */
	public final void setSlotState(int n){
		switch(n){
			case 0:
				cells[2][1]=1;
				cells[2][2]=1;
				cells[1][2]=0;
				break;
			case 1:
				cells[1][1]=1;
				cells[2][2]=0;
				cells[1][2]=1;
				break;
			}

		spriteFrame=2;
		spriteStep=0;
		}

	public final void paintIconBar(Graphics g){
		g.drawImage(frameImage,0,0,0);
		drawFrame(g);

		// cycle 4 first draws every icon into the bar image, then falls into 0 (slide up), 1 is
		// steady, 2 slides down.
		switch(cycle){
			case 4:
				for(int i=0;i<7;i++)
					drawCellSprite(bufferGraphics,i);
				cycle=0;
			case 0: //icon bar slides up
				// iconY = 299-30*step/5: step 1 gives 293, step 5 gives 269, the resting bar
				// position.
				g.drawImage(images[35],0,iconY=299-30*(++animationStep)/5,0);

				if(animationStep>=5){
					animationStep=0;

					// The bar was toggled from pan mode, so pan mode resumes with limits for the
					// current zoom.
					if(previousState==7){
						recomputePanLimits();
						state=7;
						previousState=0;
						}

					cells[7][1]=(this.selected==6)?1:0;
					drawCellSprite(bufferGraphics,6);

					cycle=1;
					return;
					}
				break;
			case 1:
				if(flipped){
					g.drawImage(images[35],0,269,0);
					if(openSlot!=3)
						drawSlotStack(g,openSlot);
					}
				// Swap animation for icon 1: the outgoing row shows frame 2 for four frames, then
				// setSlotState swaps rows.
				if(spriteFrame!=2){
					int spriteSelection=spriteFrame==0?1:2;

					if(spriteStep++>=4){
						autoRotate=(spriteFrame==0);
						setSlotState(spriteFrame);
						}
					else
						cells[spriteSelection][1]=2;

					drawCellSprite(bufferGraphics,this.selected);
					return;
					}
				// Setting autoRotateTimer to 40 on FIRE makes the first advance happen on the next
				// frame; after that about 40 frames of 45 ms pass between pictures.
				if(autoRotate&&++autoRotateTimer>=40){
					oldTile=tile;
					state=5;
					tile=(tile+1)%8;
					direction=-1;
					autoRotateTimer=0;
					return;
					}
				break;
			case 2: //icon bar slides down
				cells[7][1]=2;
				drawCellSprite(bufferGraphics,6);
				// Mirror of the slide up: step 1 gives 275, step 5 gives 299, off screen.
				g.drawImage(images[35],0,iconY=299-30*(5-(++animationStep))/5,0);

				if(animationStep>=5){
					cells[7][1]=(this.selected==6)?1:0;
					tintCellPixels(openSlot,0x80000000);
					animationStep=0;

					if(previousState==7){
						recomputePanLimits();
						state=7;
						previousState=0;
						}
					cycle=1;
					}
				break;
			}
		}

	/**
	 * cycle 4 makes the next icon bar frame redraw all icons and slide the bar in.
	 */
	public final void resetState(){
		zoom=10000;
		cycle=4;
		state=3;
		animationStep=0;
		}

	public final void accumulateElapsed(long now){
		// Sums time between idle checks; resetTimers zeroes it on any key.
		elapse+=(now-lastIdleEvent);
		lastIdleEvent=now;
		}

	public final void resetTimers(){
		elapse=0L;
		hintFade=0;
		hintsOn=!flipped;
		lastIdleEvent=System.currentTimeMillis();
		}

	public final void updateIdleHint(Graphics g){
		// Any key restores the half-transparent preview if it had faded, and restarts the 5 second
		// count.
		if(keyDown||!idle){
			if((idle||!hintsOn)&&!flipped)
				tintCellPixels(openSlot,0x80000000);
			resetTimers();
			}

		if(flipped)
			return;

		accumulateElapsed(System.currentTimeMillis());

		//hint fades out after 5 seconds without input
		if(elapse>5000L){
			hintsOn=false;

			// Fades the preview over 11 frames: hintFade 0 gives alpha 8<<28 = 0x80000000, 5 gives
			// 0x40000000, 10 gives 0; then paint stops drawing it.
			if(hintFade<=10)
				tintCellPixels(openSlot,8*(10-hintFade++)/10<<28);
			}
		}

	public final void init(){
		state=9;
		// "/g" holds length-prefixed blocks: the splash image first, then the 46 images read
		// below.
		DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/g"));
		try {
			byte[] data=new byte[dis.readShort()];
			dis.readFully(data);

			splashImage=Image.createImage(data,0,data.length);

			buildStripeImages();

			display.setCurrent(this);

			blinkStep=true;
			stripeStep=6;

			// Blocking fade of the splash from white to clear; paintState is set to 0 each time so
			// serviceRepaints actually paints.
			while(stripeStep>=0){
				Thread.sleep(45L);
				paintState=0;
				repaint(0,0,240,299);
				serviceRepaints();
				Thread.yield();
				stripeStep--;
				}

			blinkStep=false;

			advanceProgress();

			frameImage=Image.createImage(240,299);
			frameGraphics=frameImage.getGraphics();

			advanceProgress();

			Math.max(240,299);
			menuData=new int[cellSize*44];

			int index=cellSize*44;

			while(--index>=0)
				menuData[index]=0x99111177;

			advanceProgress();

			// 3*299=897 ints, enough for both the 3x299 vertical and 240x3 horizontal shadow
			// bands.
			edgeBuffer=new int[3*Math.max(240,299)];
			for(int i=0;i<3*Math.max(240,299);i++)
				edgeBuffer[i]=0x77222222;

			slideImage=loadImage(tile);

			images=new Image[46];

			for(int gc=0;gc<46;gc++){
				byte[] images2=new byte[dis.readShort()];
				dis.readFully(images2);
				images[gc]=Image.createImage(images2,0,images2.length);

				advanceProgress();
				}
			// Decoded images are immutable, so the bar is copied into a mutable image that icons
			// can be drawn into.
			Image barImage=Image.createImage(240,30);

			bufferGraphics=barImage.getGraphics();

			bufferGraphics.drawImage(images[35],0,0,0);

			images[35]=barImage;

			advanceProgress();
			dis.close();

			// Primes the off-screen frame with the first picture, centred, before the intro ends.
			frameGraphics.drawImage(slideImage,-panX+120,-panY+149,0);

			advanceProgress();

			blinkStep=true;
			stripeStep=0;

			while(stripeStep<7){
				Thread.sleep(45L);
				paintState=0;
				repaint(0,0,240,299);
				serviceRepaints();
				Thread.yield();
				stripeStep++;
				}

			blinkStep=false;

			splashImage=null;
			collectGarbage();
			// Switches to the intro and starts the repaint timer.
			state=2;

			showNotify();
			} catch(Throwable error){
			debug(error.toString());
			}
		}

	/**
	 * Called 51 times during loading; the cap at 49 holds the progress bar at full width for the
	 * last calls.
	 */
	public final void advanceProgress() throws Exception{
		spurt+=(spurt<49)?1:0;
		paintState=0;
		repaint(0,0,240,299);
		serviceRepaints();
		}

	/**
	 * Seven 240x19 overlays: i=0 is two fully transparent colours, i=6 two opaque whites, the rest
	 * mix adjacent alpha levels in a checkerboard, where j/240 is the row so the pattern
	 * alternates per row.
	 */
	private void buildStripeImages(){
		stripeImages=new Image[7];
		int[] pixels=new int[4560];

		int[] colors={0xffffff,0x33ffffff,0x88ffffff,0xffffffff};

		int i=6;

		while(i>=0){
			int top=colors[i>>1];
			int bottom=colors[(i+1)>>1];

			int j=4560;

			//checkerboard of two alpha levels
			while(--j>=0)
				pixels[j]=((j+(j/240))&1)==0?top:bottom;
			stripeImages[i--]=Image.createRGBImage(pixels,240,19,true);
			}
		}

	/**
	 * Tiles the chosen overlay down the screen in 19-pixel bands until the full height is covered.
	 */
	private void drawStripes(Graphics g,int step){
		try {
			int i=0;

			do
				g.drawImage(stripeImages[step],0,i*19,0);
			while(i++*15<299);
			} catch(Exception error){
			System.out.println(error.toString());
			}
		}

	/**
	 * Intro screen on white: displayState 1 fades in (stripe index from 6 down to 0), 2 holds for
	 * delay ms, 3 fades out (0 up to 6), then 4. Example displayIndex 1 holding reads
	 * delayTable[1*3+2-1]=5000 ms.
	 */
	private final void paintIntroImage(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0,0,240,299);
		if(introImage!=null)
			g.drawImage(introImage,(240-introImage.getWidth())>>1,(299-introImage.getHeight())>>1,0);

		int delay=delayTable[displayIndex*3+displayState-1];
		if(displayState==1||displayState==3){
			drawStripes(g,displayState==3?introStep:delay-introStep);
			if(introStep++>=delay){
				displayState=displayState==1?2:displayState==3?4:3;
				introStep=0;
				introTime=System.currentTimeMillis();
				}
			} else if(displayState==2){
			if(System.currentTimeMillis()-introTime>=delay){
				displayState=3;
				introStep=0;
				}
			}
		}

	/**
	 * displayState 0 loads intro picture number displayIndex from "/s" by skipping earlier
	 * length-prefixed records, then falls into drawing. State 4 moves from screen 0 to 1, and from
	 * screen 1 frees the stripes and enters the icon bar.
	 */
	public final void paintIntro(Graphics g){
		switch(displayState){
			case 0:
				{
				DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/s"));
				try {
					for(int i=0;i<displayIndex;i++)
						dis.skip(dis.readShort());

					byte[] data=new byte[dis.readShort()];
					dis.readFully(data);
					dis.close();

					introImage=null;
					collectGarbage();
					introImage=Image.createImage(data,0,data.length);
					} catch(Exception error){
					debug(error.toString());
					}
				displayState=1;
				}
			case 1: case 2: case 3:
				paintIntroImage(g);
				if(displayIndex==1&&displayState==2)
					updateParticles(g,particles,16,0,0,240,299,1,15);
				break;
			case 4:
				introImage=null;
				collectGarbage();

				displayState=0;

				switch(displayIndex){
					case 0:
						displayIndex=1;
						break;
					case 1:
					case 2:
						int gc=0;
						while(gc<stripeImages.length){
							stripeImages[gc++]=null;
							}
						stripeImages=null;

						collectGarbage();

						g.setColor(0xffffff);
						g.fillRect(0,0,240,299);
						displayIndex=0;
						resetState();
						break;
					}
				break;
			}

		// Any key jumps to the end of the second screen, so the next paint finishes the intro.
		if(this.keyDown){
			displayIndex=1;
			displayState=4;
			}
		}

	/**
	 * First entry (zoomStep 0) switches to pixel-buffer mode, copying the picture into
	 * snapshotPixels and releasing both images. Each later paint fills one interlaced quarter of
	 * zoomPixels, so a new view sharpens over four frames.
	 */
	public final void paintZoom(Graphics g,int s){
		switch(zoomStep){
			case 0:
				if(renderMode!=0){
					backgroundImage=null;
					collectGarbage();

					if(snapshotPixels==null)
						snapshotPixels=new int[86856];
					collectGarbage();

					slideImage.getRGB(snapshotPixels,0,264,0,0,264,329);
					slideImage=null;

					collectGarbage();

					if(zoomPixels==null)
						zoomPixels=new int[71760];
					collectGarbage();

					renderMode=0;
					}

				zoomStep=1;
			case 1:
				//scaled image is built in four interlaced passes
				if(interlacePass<4){
					int phase=interlaceSequence[interlacePass++%4];
					int xOffset=phase%2;
					int yOffset=phase/2;

					// Top-left of the source window: at s=5000 and panX 132 it is 132-(120>>1)=72.
					int x=panX-((240*s/10000)>>1);
					int y=panY-((299*s/10000)>>1);

					try {
						// Fixed-point step per output column with 8 fraction bits: s=5000 gives
						// 128, so column j=10 reads source column x+5.
						int upscale=(s<<8)/10000;

						int height=299;
						int width=240;

						int i=yOffset;

						while(i<height){
							int i2=(y+s*i/10000)*264;
							int q=i*width;
							for(int j=xOffset;j<width;j+=2)
								zoomPixels[q+j]=snapshotPixels[x+((upscale*j)>>8)+i2]|0xff000000;
							i+=2;
							}
						}catch (Exception error){}
					drawSurface(frameGraphics,0,240,0,0,240,299);
					g.drawImage(frameImage,0,0,0);

					if(flipped){
						g.drawImage(images[35],0,269,0);
						return;
						}
					} else if(state==7||interlacePass>=4){
					// FIRE held on the zoom icon repeats the zoom action once the view is
					// complete.
					if(!idle&&keyAction==FIRE&&this.selected==3&&!lock){
						interlacePass=0;
						handleKey(lastKey,keyAction,g);
						return;
						}
					if(state!=7){
						// A transition started while zoomed reset the zoom first; it now goes on
						// to the transition state.
						if(previousState==5){
							state=((this.selected==1)&&!lock)?3:5;
							spriteStep=4;
							previousState=3;
							cycle=1;
							resetZoom();
							}
						else
							state=3;
						zoomStep=0;
						}
					interlacePass=0;
					if(this.selected==3){
						cells[activeCell][1]=1;
						drawCellSprite(bufferGraphics,this.selected);
						}
					}
				break;
			}
		}

	/**
	 * Back to 1:1 centred view; clampPan keeps the centre inside the limits.
	 */
	public final void resetZoom(){
		zoomLimit=false;
		zoomStep=0;
		zoom=10000;
		panX=132;
		panY=164;
		clampPan();
		}

	/**
	 * In state 3 this only acts while the bar is steady; during a transition it is deferred with
	 * pendingSwap; from pan mode it runs the bar animation and returns to pan through
	 * previousState 7.
	 */
	public final void toggle(Graphics g){
		switch(state){
			case 3:
				if(cycle==1){
					cycle=(flipped)?2:0;
					flipped=!flipped;
					hintsOn=false;

					if(!(openSlot==3)){
						// Erases the open choice stack from zoomPixels; offset 482 is 2*240+2, the
						// pixel at (2,2).
						drawSurface(g,482,240,2,2,236,267);
						clearSlot(selectedCell);
						}
					}
				break;
			case 5:
				pendingSwap=true;
				break;
			case 7:
				drawCornerMarks(g);
				blinkCtr=10;
				pendingSwap=false;
				previousState=7;
				state=3;
				cycle=flipped?2:0;
				flipped=!flipped;
				break;
			}

		// Hiding the bar restarts the hint timers; showing it turns hints off and shows the toggle
		// icon in frame 2.
		if(!flipped){
			resetTimers();
			if(state!=5)
				tintCellPixels(openSlot,0x80000000);
			} else {
			hintsOn=false;
			cells[7][1]=2;
			}
		}

	/**
	 * Repaints the four pan arrow areas from zoomPixels to erase them; for the top one 595 is
	 * 2*240+115. The rows depend on where the bar leaves space.
	 */
	public final void drawCornerMarks(Graphics g){
		int startY=(flipped)?134:149;

		int bottomY=(flipped)?258:288;

		drawSurface(g,startY*240+2,240,2,startY,9,14);
		drawSurface(g,startY*240+240-2-9,240,229,startY,9,14);
		drawSurface(g,bottomY*240+115,240,115,bottomY,13,9);
		drawSurface(g,595,240,115,2,13,10);
		}

	public final void paintPanScreen(Graphics g){
		// Pan centre in zoomed-view units, compared with the pan limits.
		int sX=(panX*10000<<8)/zoom>>8;
		int sY=(panY*10000<<8)/zoom>>8;

		paintZoom(g,zoom);

		sideArrowY=flipped?134:149;
		bottomArrowY=flipped?258:288;

		// Arrows blink: shown 8 of every 16 frames, each only if panning further that way is
		// possible.
		if((blinkCtr++&15)<8){
			//right arrow
			if(sX<maxPanX)
				g.drawImage(images[36],229,sideArrowY,0);

			//up arrow
			if(sY>minPanY)
				g.drawRegion(images[36],0,0,9,13,6,115,2,0);

			//left arrow
			if(sX>minPanX)
				g.drawRegion(images[36],0,0,9,13,3,2,sideArrowY,0);

			//down arrow
			if(sY<maxPanY)
				g.drawRegion(images[36],0,0,9,13,5,115,bottomArrowY,0);
			}

		if(!idle&&(keyAction==LEFT||keyAction==RIGHT||keyAction==UP||keyAction==DOWN)){
			//panning speeds up while a key is held
			panStep=Math.min(Math.abs(panHoldTicks++/3)+2,6);
			handleKey(lastKey,keyAction,g);
			}
		}

	/**
	 * Limits in zoomed-view units: 2640000 is 264*10000, so zoom 10000 gives 264-120-1=143 and
	 * zoom 5000 gives 528-121=407.
	 */
	private final void recomputePanLimits(){
		maxPanX=(2640000/zoom)-240/2-1;
		maxPanY=(3290000/zoom)-299/2-1;
		}

	/**
	 * Copies the selected icon's 25x25 image, or with a slot open the highlighted stack entry,
	 * into cellPixels and replaces every alpha with blend; 0x80000000 gives half transparency.
	 */
	public final void tintCellPixels(int index,int blend){
		int cellIndex=(selected>1)?selected+1:selected;
		int cell=cellIndex+((cells[cellIndex][2]==1)?0:1);

		Image image=(openSlot==3)?images[cellTiles[cells[cell][0]][cells[cell][1]]]:images[cellTiles[slotStates[index][selectedCell<<1]][slotStates[index][(selectedCell<<1)+1]]];

		image.getRGB(cellPixels,0,25,0,0,25,25);

		for(int i=0;i<625;i++)
			cellPixels[i]=(cellPixels[i]&0xFFFFFF)|blend;
		}

	public final void drawCellPreview(Graphics g){
		if(flipped)
			return;

		drawFrame(g);
		g.drawRGB(cellPixels,0,25,1,273,25,25,true);
		}

	public final void moveSelection(Graphics g){
		previousSelected=this.selected;

		int offset=(this.selected>1)?1:0;
		cells[previousSelected+offset][1]=0;

		// Wraps over the seven icons: LEFT from 0 gives (7+0-1)%7=6; any other action moves right.
		this.selected=(keyAction==LEFT)?(7+this.selected-1)%7:(this.selected+1)%7;
		offset=(this.selected>1)?1:0;
		cells[this.selected+offset][1]=1;

		drawCellSprite(bufferGraphics,previousSelected);
		drawCellSprite(bufferGraphics,this.selected);
		}

	/**
	 * Stacks the slot entries upward from the bar: entry i at y 269-25*i plus the cell's y, so
	 * 272, then 247.
	 */
	public final void drawSlotStack(Graphics g,int index){
		for(int i=0;i<cellSlots[activeCell].length;i++)
			g.drawImage(images[cellTiles[slotStates[index][i<<1]][slotStates[index][(i<<1)+1]]],cells[activeCell][4],269-25*i+cells[activeCell][5],0);
		}

	/**
	 * The chosen entry moves to position 0 with frame 1 and becomes the icon's tile set; the
	 * others refill the positions from the end, unselected. Example: zoom slot choosing 11 from
	 * {10,11,9} gives {11,1,10,0,9,0}.
	 */
	public final void setSlotCells(int slotIndex,int cellIndex,int cellValue){
		int index=(cellValue>1)?cellValue+1:cellValue;
		int slotsFilled=cellSlots[index].length;

		cells[index][0]=slotStates[slotIndex][0]=slotStates[slotIndex][cellIndex<<1];
		cells[index][1]=slotStates[slotIndex][1]=1;

		//the remaining choices fill the other positions, unselected
		int slotPosition=slotsFilled-1;
		for(int i=slotsFilled-1;i>=0;i--)
			if(slotStates[slotIndex][0]!=cellSlots[index][i]){
				slotStates[slotIndex][slotPosition<<1]=cellSlots[index][i];
				slotStates[slotIndex][(slotPosition<<1)+1]=0;
				slotPosition--;
				}
		}

	public final void cycleSlot(int slotIndex){
		int slots=cellSlots[activeCell].length;

		// selectedCell is -1 when the stack was opened with the bar shown, so the first UP
		// highlights position 0.
		previousCell=(selectedCell>=0)?selectedCell:0;

		selectedCell=(keyAction==UP)?(selectedCell+1)%slots:(selectedCell+slots-1)%slots;
		slotStates[slotIndex][2*previousCell+1]=0;
		slotStates[slotIndex][2*selectedCell+1]=1;

		if(selectedCell!=previousCell&&!flipped)
			tintCellPixels(slotIndex,0x80000000);
		}

	/**
	 * At zoom up to 10000 an out-of-range centre is pulled back to the limit in source units (zoom
	 * 5000, panX 50: sX 100 gives panX 60); above 10000 it recentres.
	 */
	public final void clampPan(){
		int sX=panX*10000/zoom;
		int sY=panY*10000/zoom;

		if(sX<=120)
			panX=(zoom<=10000)?120*zoom/10000:132;
		else if(sX>=maxPanX)
			panX=(zoom<=10000)?maxPanX*zoom/10000:132;

		if(sY<=149)
			panY=(zoom<=10000)?149*zoom/10000:164;
		else if(sY>maxPanY)
			panY=(zoom<=10000)?maxPanY*zoom/10000:164;
		}

	/**
	 * actionCode is a tile set: 9 resets to 1:1, 10 zooms in, 11 zooms out. keyPressed false means
	 * it came from FIRE, which updates icon frames and slot highlights. A request that would
	 * change nothing flashes instead.
	 */
	public final void zoomAction(int currentCell,int actionCode,Graphics g,boolean keyPressed){
		interlacePass=0;

		switch(actionCode){
			case 9: //reset zoom
				// An already 1:1 reset only flashes, unless it comes from startTransition
				// (previousState 5).
				if(zoom==10000&&(previousState!=5)){
					startFlash();
					break;
					}
				zoomLimit=false;
				state=6;
				zoom=10000;
				if(!keyPressed)
					cells[currentCell][1]=2;
				break;
			case 10:
				zoomLimit=false;
				if(zoom>1000){
					if(!keyPressed){
						cells[5][1]=0;
						slotStates[2][5]=0;
						slotStates[2][3]=0;
						slotStates[1][1]=1;
						cells[currentCell][1]=2;
						}
					state=6;
					// Above 1:1 it returns to 10000 in one step, below it steps by 1000 down to
					// 1000.
					zoom-=(zoom>10000)?(zoom-10000):1000;
					break;
					}
				if(!keyPressed)
					startFlash();
				break;
			case 11:
				if(zoomLimit==false){
					zoom+=(zoom<10000)?1000:3000;
					// Stops once the source span no longer exceeds the screen: from 10000, +3000
					// gives 13000, 2640000/13000=203<=240, so zoom becomes 10999 and further
					// zoom-out flashes.
					if(2640000/zoom<=240||3290000/zoom<=299){
						zoom=Math.min(11000,11003)-1;
						zoomLimit=true;
						}
					state=6;
					if(!keyPressed)
						cells[currentCell][1]=2;
					break;
					}
				if(!keyPressed)
					startFlash();
				break;
			}

		recomputePanLimits();

		if(actionCode==9||actionCode==11)
			clampPan();

		// During a transition start the bar icon is redrawn later.
		if(previousState!=5)
			this.drawCellSprite(this.bufferGraphics,4);
		}

	/**
	 * Unhighlights the chosen entry, highlights position 0 and closes the stack.
	 */
	public final void clearSlot(int selection){
		slotStates[openSlot][(selection<<1)+1]=0;
		slotStates[openSlot][1]=1;
		openSlot=3;
		selectedCell=0;
		}

	/**
	 * Mode 0 copies the given region of zoomPixels (offset, scan length, position, size); mode 1
	 * ignores the region and redraws the whole picture at the pan position. Both redraw the
	 * border.
	 */
	public final void drawSurface(Graphics g,int frameBuffer,int panOffsetX,int x,int y,int xBuffer,int yBuffer){
		switch(renderMode){
			case 0: //pixel buffered
				g.drawRGB(zoomPixels,frameBuffer,panOffsetX,x,y,xBuffer,yBuffer,true);
				break;
			case 1:
				g.drawImage(slideImage,0-panX+120,0-panY+149,0);
				break;
			}
		drawFrame(g);
		}

	public final void drawButtons(Graphics g){
		// With cellSize 100 the first button is at x 83 and the second at 240-83-25+1=133; offsetY
		// is 149-12=137.
		int offsetX=(240-cellSize)/2+13;
		int offsetY=299/2-(25>>1);

		g.drawImage(images[menuButtons[menuChoice][0]],offsetX,offsetY,0);
		g.drawImage(images[menuButtons[menuChoice][1]],240-offsetX-25+1,offsetY,0);
		if(DiamondMIDlet.ok)
			g.drawImage(images[menuButtons[menuChoice][2]],108,offsetY,0);
		}

	/**
	 * Two dark outlines offset by 1 and 2 pixels form a shadow, then the translucent fill and a
	 * light outline.
	 */
	private void drawMenuBox(Graphics g,int w,int h){
		g.setColor(0x202020);
		g.drawRect(buttonX+2,buttonY+2,w-1,h-1);
		g.drawRect(buttonX+1,buttonY+1,w-1,h-1);
		g.setClip(buttonX,buttonY,w,h);
		g.drawRGB(menuData,0,cellSize,buttonX,buttonY,Math.max(0,w-1),Math.max(0,h-1),true);
		g.setColor(0xb7bfff);
		g.drawRect(buttonX,buttonY,w-1,h-1);
		drawButtons(g);
		}

	public final void paintMenu(Graphics g){
		g.drawImage(frameImage,0,0,0);
		drawFrame(g);

		if(flipped)
			g.drawImage(images[35],0,269,0);

		// The box grows from the centre over five frames and shrinks the same way when closing.
		// Example cellSize 100, fadeTimer 2: 40x17 at x 100.
		if((doFade&&fadeTimer<5)||(!doFade&&fadeTimer>0)){
			int xBuffer=cellSize*(fadeTimer+=doFade?1:-1)/5;
			int yBuffer=44*fadeTimer/5;

			buttonX=(240-xBuffer)>>1;
			buttonY=(299-yBuffer)>>1;
			drawMenuBox(g,xBuffer,yBuffer);
			return;
			}

		if(doFade){
			drawMenuBox(g,cellSize,44);
			return;
			}

		// Fully shrunk: returns to the state that opened the menu and settles the bar if it was
		// mid-slide.
		state=previousState;
		previousState=3;

		if(cycle==0||cycle==2){
			cycle=1;
			cells[7][1]=(this.selected==6)?1:0;
			drawCellSprite(bufferGraphics,6);
			}

		animationStep=0;
		fadeTimer=0;
		doFade=true;
		}

	/**
	 * Side 0 goes to the previous picture with direction 1, any other side to the next with
	 * direction -1; tile 0 going back gives (8-1)%8=7. When zoomed, the view is first reset
	 * through state 6, which then hands on to state 5.
	 */
	public final void startTransition(int side,int cellIndex,Graphics g,boolean rightMotion){
		pendingSwap=false;
		if(renderMode==0){
			panX=132;
			panY=164;
			state=6;

			previousState=5;
			zoomAction(cellIndex,9,g,rightMotion);
			} else
			state=5;

		oldTile=tile;
		direction=side==0?1:-1;
		tile=side==0?(8+--tile)%8:++tile%8;
		}

	public final void handleKey(int keyCode,int keyAction,Graphics g){
		if(lock)
			return;

		activeCell=(selected>1)?selected+1:selected;

		// Raw key codes come first; keys that mapKey leaves as action 0 are handled only here.
		myCase: switch(keyCode){
			case -22:
				// Ignored while the bar is sliding.
				if((state==3)&&((cycle==0)||(cycle==2)))
					break;
				if((state!=8)&&(state!=9)&&(state!=2)){
					if(!(openSlot==3)){
						clearSlot(selectedCell);
						drawSurface(g,0,240,0,0,240,299);
						return;
						}
					previousState=state;
					state=8;
					return;
					}
				// Only once the menu box is fully open: the first press selects choice 1, a second
				// press quits.
				if((state==8)&&(fadeTimer==5)){
					if(menuChoice==1){
						state=4;
						return;
						}
					menuChoice=1;
					return;
					}
				break;
			case KEY_POUND:
				toggle(g);
				return;
			case KEY_NUM1:
			case KEY_NUM3:
				if((state==3)&&(!autoRotate)&&(cycle==1)){
					lock=true;
					startTransition(keyCode==KEY_NUM1?0:2,activeCell,g,true);
					return;
					}
				break;
			case KEY_NUM7:
			case KEY_NUM9:
				if(state==3&&!autoRotate&&cycle==1){
					zoomAction(activeCell,(keyCode==KEY_NUM7)?10:11,g,true);
					return;
					}
				break;
			default:
		switch(keyAction){
			case UP:
				// Icon 3 opens the zoom stack and icon 4 the pan stack; UP then moves the
				// highlight.
				if(openSlot==3&&state==3&&cycle==1){
					switch(this.selected){
						case 3:
							openSlot=2;
							break;
						case 4:
							openSlot=1;
							break;
						}
					selectedCell=flipped?-1:0;
					}
				if(openSlot!=3)
					cycleSlot(openSlot);
				if(state==7){
					// Moves a full step if it stays inside the limit with margin, else 1 pixel,
					// else 0; at 0 the limit is set to the current position so the arrow hides.
					int stepZ=(panY-panStep)*10000/zoom-panStep*2>=minPanY?panStep:(panY-1)*10000/zoom>=minPanY?1:0;

					panY-=stepZ;
					minPanY=(stepZ==0)?(panY*10000/zoom):minPanY;
					return;
					}
				break;
			case LEFT:
				if(autoRotate&&state!=8){
					setSlotState(1);
					drawCellSprite(bufferGraphics,this.selected);
					autoRotate=false;
					}
				switch(state){
					case 3:
						if(cycle==1){
							if(openSlot!=3){
								drawSurface(g,0,240,0,0,240,299);
								clearSlot(selectedCell);
								}
							moveSelection(g);
							}
						break;
					case 7:
						{
						int stepZ=(panX-panStep)*10000/zoom>=minPanX?panStep:(panX-1)*10000/zoom>=minPanX?1:0;
						panX-=stepZ;
						minPanX=(stepZ==0)?panX*10000/zoom:minPanX;
						break;
						}
					case 8:
						menuChoice=(menuChoice+1)%menuButtons.length;
						break;
					}
				return;
			case RIGHT:
				if(autoRotate&&state!=8){
					setSlotState(1);
					drawCellSprite(bufferGraphics,this.selected);
					autoRotate=false;
					}
				switch(state){
					case 3:
						if(cycle==1){
							if(openSlot!=3){
								drawSurface(g,0,240,0,0,240,299);
								clearSlot(selectedCell);
								}
							moveSelection(g);
							}
						break;
					case 7:
						{
						int stepZ=(panX+panStep)*10000/zoom<=maxPanX?panStep:(panX+1)*10000/zoom<=maxPanX?1:0;
						panX+=stepZ;
						maxPanX=(stepZ==0)?panX*10000/zoom:maxPanX;
						break;
						}
					case 8:
						menuChoice=(menuChoice+menuButtons.length-1)%menuButtons.length;
						break;
					}
				return;
			case DOWN:
				if(openSlot!=3)
					cycleSlot(openSlot);
				if(state==7){
					int stepZ=(panY+panStep)*10000/zoom+panStep*2<=maxPanY?panStep:(panY+1)*10000/zoom<=maxPanY?1:0;

					panY+=stepZ;
					maxPanY=(stepZ==0)?(panY*10000/zoom):maxPanY;
					return;
					}
				break;
			case FIRE:
				switch(state){
					case 3:
						if(openSlot==3){
							if(cycle==1){
								// Icon actions: 0 and 2 change picture, 1 toggles auto-advance
								// with the swap animation, 3 zooms by its tile set, 4 enters pan
								// mode unless zoomed fully out, 5 cycles the four transitions, 6
								// shows or hides the bar.
								switch(this.selected){
									case 0:
									case 2:
										if(!autoRotate&&cycle==1){
											cells[activeCell][1]=2;
											lock=false;
											startTransition(this.selected,activeCell,g,false);
											}
										break;
									case 1:
										if(renderMode==0){
											previousState=5;
											state=6;
											zoomAction(activeCell,9,g,false);
											}
										if(flipped)
											pendingSwap=true;
										else if(autoRotate)
											toggle(g);
										spriteStep=0;
										spriteFrame=autoRotate?1:0;
										autoRotateTimer=40;
										break;
									case 3:
										zoomAction(activeCell,cells[activeCell][0],g,false);
										break;
									case 4:
										if(!zoomLimit){
											recomputePanLimits();
											state=7;
											cells[activeCell][1]=2;
											break;
											}
										startFlash();
										break;
									case 5:
										rotation=(rotation+1)%4;
										// The bar icon shows the tile set stored for the new
										// rotation in slot 0.
										cells[6][0]=slotStates[0][rotation<<1];
										break;
									case 6:
										toggle(g);
										break;
									}
								drawCellSprite(bufferGraphics,this.selected);
								return;
								}
							break;
							}

						// A choice stack is open: FIRE applies the highlighted entry.
						switch(openSlot){
							case 0: //transition choice
								setSlotCells(openSlot,selectedCell,5);
								drawSurface(g,0,240,0,0,240,299);

								// Looks up the chosen tile set in tileMap pairs to set the
								// matching rotation.
								for(int looper=0;looper<cellSlots[activeCell].length;looper++)
									if(tileMap[(looper<<1)+1]==slotStates[openSlot][0])
										rotation=tileMap[looper<<1];

								drawSurface(g,0,240,0,0,240,299);
								selectedCell=0;
								break;
							case 1: //pan choice
								drawSurface(g,0,240,0,0,240,299);
								switch(selectedCell){
									case 0:
										if(!zoomLimit){
											cells[activeCell][1]=2;
											state=7;
											break;
											}
										startFlash();
										break;
									case 1:
										if(panX==132&&panY==164){
											startFlash();
											break;
											}
										panX=132;
										panY=164;
										clampPan();
										recomputePanLimits();
										cells[activeCell][1]=1;
										state=6;
										break;
									}
								slotStates[1][3]=0;
								slotStates[1][1]=1;
								selectedCell=0;
								break;
							case 2: //zoom choice
								{
								int slideCell;
								// Tile set 9 is the reset entry; it leaves the stack order
								// unchanged and resets the zoom.
								if(slotStates[openSlot][selectedCell<<1]!=9){
									setSlotCells(openSlot,selectedCell,3);
									slideCell=cells[activeCell][0];
									}
								else {
									idle=true;
									slotStates[openSlot][(selectedCell<<1)+1]=0;
									slotStates[openSlot][1]=1;
									slideCell=9;
									}
								drawSurface(g,0,240,0,0,240,299);
								zoomAction(activeCell,slideCell,g,false);
								selectedCell=0;
								break;
								}
							}

						openSlot=3;
						drawCellSprite(bufferGraphics,this.selected);
						return;

					// During a transition with auto-advance on, FIRE schedules the bar swap and
					// stops auto-advance through the swap animation.
					case 5:
						if(!flipped&&autoRotate){
							pendingSwap=true;
							spriteStep=0;
							spriteFrame=autoRotate?1:0;
							autoRotateTimer=40;
							return;
							}
						break;
					case 6:
						zoomAction(activeCell,cells[activeCell][0],g,false);
						return;
					// FIRE leaves pan mode and rebuilds the view at the new position.
					case 7:
						cells[activeCell][1]=1;
						drawCellSprite(bufferGraphics,this.selected);
						state=6;
						interlacePass=0;
						openSlot=3;
						slotStates[1][1]=1;
						slotStates[1][3]=0;
						return;
					case 8:
						// Choice 0 closes the menu by fading it out, 1 quits, 2 sets
						// DiamondMIDlet.openLink and quits; break myCase leaves the outer switch
						// without quitting.
						switch(menuChoice){
							case 0:
								if(doFade){
									fadeTimer=5;
									doFade=false;
									return;
									}
								break myCase;
							case 1:
								break;
							case 2:
								DiamondMIDlet.openLink=true;
								break;
							default:
								break myCase;
							}
						state=4;
						break;
					}
				break;
			}
				break;
			}
		}

	/**
	 * The listed digit and soft keys map to action 0 so only handleKey's raw-code cases see them;
	 * 5 and -21 act as FIRE, 2/4/6/8 as directions, others use getGameAction, and an invalid code
	 * gives 0.
	 */
	private int mapKey(int code){
		int action=0;

		try {
			switch(code){
				case -22:
				case Canvas.KEY_POUND:
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM0:
				case Canvas.KEY_NUM1:
				case Canvas.KEY_NUM3:
				case Canvas.KEY_NUM7:
				case Canvas.KEY_NUM9:
					break;
				case Canvas.KEY_NUM5:
				case -21:
					action=FIRE;
					break;
				case Canvas.KEY_NUM2:
					action=UP;
					break;
				case Canvas.KEY_NUM4:
					action=LEFT;
					break;
				case Canvas.KEY_NUM6:
					action=RIGHT;
					break;
				case Canvas.KEY_NUM8:
					action=DOWN;
					break;
				default:
					action=getGameAction(code);
				}
			} catch(IllegalArgumentException iarg){
			}
		return action;
		}

	/**
	 * Only records the key; paint handles it on its next frame.
	 */
	public final void keyPressed(int k){
		keyDown=true;
		idle=false;
		lastKey=k;
		keyAction=mapKey(k);
		}

	/**
	 * Resets pan speed and marks input idle, which stops held-key repeats in pan mode and after
	 * transitions.
	 */
	public final void keyReleased(int k){
		panHoldTicks=0;
		panStep=1;
		idle=true;
		}
}
