/*
 * Runs a side-scrolling platform game on a 128x116 canvas as one class. A loop on its own thread
 * reads key flags that keyPressed sets, advances whichever screen the numeric screen field names,
 * then draws that screen into the off-screen buffer and flushes it. setScreen is the one switch
 * between screens. It also clears one-shot keys, frees level images when the main menu is entered,
 * and resets fade and level-select state. Loading runs inside the loop thread in a fixed order:
 * intro logos, then interface images, then per-level images, a 120x20 tile map and a dialog
 * script, with renderFrame called between steps to show a percentage. During play the tile map and
 * a parallel collision map drive both drawing and isBlocked, while score, lives, timers and
 * particles sit in public fields shared with the sprite objects, each of which receives this
 * screen.
 */
package unnamed;

import Container.GameMIDlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * run is the body of the thread that startGameThread creates; the Sprites interface is implemented
 * alongside it.
 */
public final class GameScreen extends GameCanvas implements Runnable, Sprites
{
	//graphics
	public Graphics graphics = null;

	/**
	 * Used only to quit the application, from the main menu's back key or the quit menu action.
	 */
	private GameMIDlet midlet = null;

	public SaveData saveData;

	//threading
	public Thread gameThread = null;
	/**
	 * Set by stopGame. run checks it together with gameThread at the top of each pass, so the loop
	 * ends on the next pass after either changes.
	 */
	private boolean stopped = false;

	/**
	 * When set, the next fire press is swallowed and the flag cleared, so exactly one press is
	 * ignored.
	 */
	public boolean keyLocked = false;

	/**
	 * Polled by run once per pass, outside the frame timer: level 0 moves to level 4, level 4 to
	 * level 6, and any other level returns to the main menu.
	 */
	public boolean pendingLevelChange = false;

	//game data
	public int screen;

	/**
	 * Level number 0 to 7; selects the .lvl and .utf files under /levels/ and the optional image
	 * groups in loadLevelAssets.
	 */
	public int level = 0;
	/**
	 * 0 for levels 0 to 3 and 1 for level 4 and up, set in startLevel. Hits spawn particles only
	 * when it is 1, and it is passed to the player sprite.
	 */
	public int levelType = 0;

	/**
	 * Shared by every caller of randomInt; the constructor reseeds it from the clock again.
	 */
	public static Random random = new Random(System.currentTimeMillis());

	public PakReader resourceLoader = new PakReader();
	/**
	 * Passed with each pak path to resourceLoader.open.
	 */
	public byte resourceVersion = 1;
	/**
	 * Holds the raw bytes of one pak entry only while loadPakImage decodes it, then goes back to
	 * null.
	 */
	public byte[] buffer;

	/**
	 * Counts down once per HUD draw; while it is odd, drawHud shows one life fewer, so the life
	 * row blinks.
	 */
	public int flashTimer = 0;

	/**
	 * Screen position and remaining draws of the hit flash; hitSpritesAt sets the timer to 1, and
	 * drawWorld draws the flash once and decrements it.
	 */
	public int effectX = 0, effectY = 0, effectTimer = 0;

	public final TextRenderer font = new TextRenderer();

	/**
	 * Time in ms at which run opens the level's last dialog during play; -1 means nothing is
	 * pending. Only startTimer arms it.
	 */
	public long deadline = 0;

	public boolean debugFlag = false;

	/**
	 * Indexed [column][row]: 120 columns by 20 rows of 20-px tiles, so the level is 2400 by 400
	 * px. Values are tile codes read from the .lvl file, interpreted by buildLevel and drawWorld.
	 */
	public byte[][] levelMap;
	/**
	 * Same shape as levelMap. 0 is open and 1 is solid for isBlocked; 3 and above mark a spiked
	 * ball, whose value drawWorld also uses as its spin-frame counter.
	 */
	public byte[][] collisionMap;

	/**
	 * Wrapped lines of the dialog page being shown, from font.wrapText at width 110; run uses its
	 * length to bound dialogScroll.
	 */
	public byte[][] dialogLines;

	//camera
	public int cameraX = 0, cameraY = 0, prevCameraX = 0;

	//dialog handling
	public int pendingAction = -1;

	/**
	 * MenuItem objects in main-menu order. menuIndex indexes it, and each item's action value
	 * selects the branch in activateMenuItem.
	 */
	public Vector menuItems = new Vector();

	//loop
	public long frameDelay = 62, currentTime = 0, sleepTime = 0, nextFrameTime = 0;

	//input states
	public boolean leftKey = false, upKey = false, downKey = false;
	public boolean rightKey = false, fireKey = false, confirmKey = false, backKey = false;

	//current menu item
	public int menuIndex = 0;
	/**
	 * Frames since the loop started, incremented once per frame in run.
	 */
	public long tickCount = 0;

	/**
	 * Pak holding the level images, read in loadLevelAssets.
	 */
	public String gamePakPath = "res/res.pak";
	/**
	 * Pak holding the intro logos and the menu images; its first two entries are the logos.
	 */
	public String interfacePakPath = "res/interface.pak";

	/**
	 * Menu texts read in order from res/menuStr.utf. strings[0] also serves as the name-entry
	 * alphabet, laid out 8 per row, and strings[24] to strings[31] are shown one per level on the
	 * level select.
	 */
	public String[] strings = new String[32];

	//images
	public Image backgroundImage;

	public Image[] overheadIcons = new Image[2],
			digitTiles = new Image[4];

	public Image menuIcon,
			  pauseIcon,
			  selectorImage,
			  itemImage,
			  brickImage,
			  grassImage,
			  powerUpImage,
			  doublePointsImage,
			  keyImage,
			  doorImage,
			  flameImage,
			  loadingLogo,
			  loadingLogoAlt,
			  levelShotImage,
			  droppedShotImage;

	public Image[] risingShotFrames = new Image[2];

	public Image blockImage,
			  leftBlockImage,
			  rightBlockImage,
			  groundImage,
			  hitEffectImage;

	/**
	 * Four rows of two frames each, loaded by loadLevelAssets in row order.
	 */
	public Image[][] playerFrames = new Image[4][2];

	public Image signImage;

	public Image[] gooseFrames = new Image[2];

	public Image[] hillImages = new Image[2];

	public Image[] platformImages = new Image[3];

	/**
	 * Only enemyFrames[0][1] is loaded, and only when levelFlags[2] is set.
	 */
	public Image[][] enemyFrames = new Image[3][2];

	/**
	 * Only row 0 is loaded, and only when levelFlags[3] is set.
	 */
	public Image[][] shellFrames = new Image[3][2];

	public Image[][] patrollerFrames = new Image[2][2];

	public Image[] leafImages = new Image[4];

	//dialog portraits and level images
	public Image rabbitImage,
			  wolfImage,
			  foxImage,
			  bearImage,
			  dirtImage,
			  letterImage,
			  spikeBallImage,
			  lifeImage;

	/**
	 * Four frames, loaded only when levelFlags[5] is set.
	 */
	public Image[] crawlerFrames = new Image[4];

	/**
	 * loadedImages counts images decoded since the last load began. fadeTime is the intro screens'
	 * step counter, which setScreen resets to 0 on entering 112 or 115, and drawTitle derives
	 * fadeAlpha from it.
	 */
	public int loadedImages = 0, fadeAlpha = 0, fadeTime;

	/**
	 * Shown by loading screen 117. Each change is followed by a renderFrame, so it appears while
	 * the loop thread is busy loading.
	 */
	public int loadPercent = 0;

	//per-level
	public byte[] levelFlags = new byte[6];

	/**
	 * Index into scriptLines of the header of the page being shown; the page text sits at the next
	 * index.
	 */
	public int dialogIndex = 0;

	//portrait image
	public Image portraitImage = null;
	/**
	 * Holds the page body only while advanceDialog wraps it, and the page header after that.
	 */
	public String dialogText = "";

	/**
	 * currentDialog is the section number passed to openDialog. scrollOffset counts scroll steps
	 * and scrollRange is the marker's step in hundredths of a pixel; both are shared by the dialog
	 * screen and the scrolled-text screens.
	 */
	public int currentDialog = -1, portraitFrame = 0, scrollOffset = 0, scrollRange = 0;

	/**
	 * scriptLines alternates body and header strings as loadDialogs stores them. sprites holds
	 * every live sprite, and buildLevel keeps the player last.
	 */
	public Vector scriptLines = new Vector(),
			   sprites = new Vector();

	/**
	 * Compared with currentDialog when a dialog closes, to decide whether the level ends.
	 */
	public int lastDialog = 0;

	/**
	 * Created from tile code 43 in buildLevel; drawHud, updateCamera and the play screen read it
	 * every frame.
	 */
	public PlayerSprite player = null;
	/**
	 * cloudPattern, terrainNoise and bushLayout are refilled with random values by buildLevel on
	 * each level load.
	 */
	public byte[] cloudPattern;
	public byte[][] terrainNoise = new byte[2][];
	/**
	 * [0] is the leaf image index, or 100 for no bush; [1] is a downward offset in px; [2] is a
	 * sideways offset from -20 to 19. There is one entry per 48-px slot.
	 */
	public byte[][] bushLayout = new byte[3][];

	/**
	 * Spin frames for a spiked ball, indexed by its collisionMap value minus 3; each entry counts
	 * 26-px frames across spikeBallImage.
	 */
	public int[] spinFrameOffsets = new int[]
		{
			0, 0, 1, 2, 3, 4, 3, 2, 1
		};

	/**
	 * isBlocked sets this to the tile code at the last in-range point it queried, with queryCol
	 * and queryRow holding the tile indices; all three stay readable after the call.
	 */
	public int tileValue = 0;

	public int queryCol = 0, queryRow = 0;

	/**
	 * Set to 3 by startLevel; drawHud draws one life icon per life.
	 */
	public int livesLeft = 0;

	/**
	 * pointsEarned is the real total. score is the displayed value, which run raises by 1 per
	 * frame until it reaches pointsEarned. keysCollected is shown as n/4 from level 2.
	 */
	public int score = 0,
		pointsEarned = 0,
		keysCollected = 0;

	/**
	 * When set, closing a dialog goes to level-end screen 121, whichever branch ran before.
	 */
	public boolean levelComplete = false;

	/**
	 * bonusUntil and invincibleUntil are times in ms compared with currentTime. Before bonusUntil,
	 * addScore counts points twice; before invincibleUntil, hits deal a third more damage and the
	 * HUD shows the power-up icon.
	 */
	public long bonusUntil = 0,
			 invincibleUntil = 0,
			 pauseStart = 0;

	/**
	 * Top-left tile of the drawing window, one tile up and left of the camera's tile, set in
	 * drawWorld.
	 */
	public int firstColumn = 0,
		firstRow = 0;

	/**
	 * Ground strip offset. updateSprites moves it opposite to the camera, and drawWorld folds it
	 * into -64..0.
	 */
	public int backgroundScroll = 0;

	/**
	 * For each parallax layer the index is the slot under the camera's left edge, and the offset
	 * is the negative remainder in px.
	 */
	public int bushOffsetX = 0,
		bushIndexX = 0;

	public int cloudOffsetX = 0,
		cloudIndexX = 0;

	public int farBushOffsetX = 0,
		farBushIndex = 0;

	public int farOffsetX = 0,
		farIndex = 0;

	/**
	 * platformType picks left end 0, middle 1 or right end 2. animTick steps by 50 per play frame
	 * and wraps at 400. dialogScroll is the dialog text's upward shift in px: 0 or negative.
	 */
	public int platformType = 0, animTick = 0, dialogScroll = 0;
	/**
	 * Name being typed on screen 201, at most 10 letters.
	 */
	public String typedName = "";
	/**
	 * Level-select cursor, 0 to 7, wrapping at both ends.
	 */
	public int menuCursor = 0;

	/**
	 * 0 draws the portrait at the left edge, 1 at the right.
	 */
	public int portraitSide = 0;

	/**
	 * Selected cell of the 8-column name-entry grid.
	 */
	public int keyboardCol = 0,
		keyboardRow = 0;

	public int portraitWidth = 0,
		portraitHeight = 0;

	/**
	 * Last Graphics handed to paintScreen; it is also given to TextRenderer, so font drawing uses
	 * it.
	 */
	public Graphics currentGraphics;

	/**
	 * Index 0 holds the rules text and index 2 the about text, both built by loadStrings.
	 */
	public String[] helpTexts = new String[20];

	/**
	 * Per-item offsets for the main-menu animation: menuX slides items in from the left, and menuY
	 * and menuSlide drive the fall after a choice.
	 */
	public int[] menuX = new int[5],
		  menuY = new int[5],
		  menuSlide = new int[5];

	/**
	 * 0 while idle; 1 once a choice starts the slide-out, which also blocks menu navigation.
	 */
	public int slideDirection = 0;

	/**
	 * titleAnim cycles 0 to 250 in steps of 50. scrollIndex is the first row shown on screens 103
	 * and 104, and visibleRows is how many rows fit in 90 px.
	 */
	public int titleAnim = 0, scrollIndex = 0, visibleRows;

	/**
	 * Recomputed on every draw of the scrolled text, and read by run on the next frame.
	 */
	public boolean canScrollDown,
			canScrollUp;

	/**
	 * Highest unlocked level, stored in saveData.progress[2] and reloaded from it on entering the
	 * level select.
	 */
	public int maxLevelReached = 0;

	/**
	 * Wrapped rows of the rules or about text at width 120.
	 */
	public byte[][] textRows;

	/**
	 * 0 draws rows left-aligned from x 4; 1 centres them on x 62.
	 */
	public int textMode = 0;

	/**
	 * Particle pool of 100 slots held in parallel arrays. spawnParticles reuses the slots as a
	 * ring through particleIndex, overwriting the oldest.
	 */
	public int[] particleX = new int[100],
		  particleY = new int[100],
		  particleVX = new int[100],
		  particleVY = new int[100];


	public boolean[] particleActive = new boolean[100];

	public int[] particleColor = new int[100],
		  particleLife = new int[100],
		  particleSize = new int[100];

	/**
	 * velX and velY are scratch values for the per-frame random drift. Positions advance by
	 * velocity * particleFactor / particleDivisor, so a velocity of 40 moves a particle 6 px.
	 */
	public int particleIndex = 0, velY = 10, velX = 5, particleDivisor = 100, particleFactor = 15, particleColorTemp = 0;

	/**
	 * Builds the screen, loads saved data, the font and texts, fills the main menu, and makes this
	 * canvas current. It does not start the loop thread; startGameThread does.
	 */
	public GameScreen(GameMIDlet midlet)
	{
		// false keeps key events on, so keyPressed and keyReleased receive input.
		super(false);
		setFullScreenMode(true);


		graphics = getGraphics();

		this.midlet = midlet;

		random.setSeed(System.currentTimeMillis());

		saveData = new SaveData();
		saveData.load();

		try
		{
			font.loadFont("font");

			loadStrings();

			// The third argument is the action value activateMenuItem switches on: 0 level select,
			// 1 rules, 7 high scores, 4 about.
			menuItems.addElement(new MenuItem(this, strings[2], 0));
			menuItems.addElement(new MenuItem(this, strings[3], 1));
			menuItems.addElement(new MenuItem(this, strings[21], 7));
			menuItems.addElement(new MenuItem(this, strings[6], 4));

			// Screen 108 makes the first loop frame load the intro logos.
			setScreen(108);
		}

		catch (Exception exc)
		{
			System.out.println("" + exc);
			// On failure screen 109 is set, which draws nothing and reads no keys.
			setScreen(109);
		}

		GameMIDlet.getInstance().setDisplayable(this);
	}

	/**
	 * Draws the current screen into the off-screen buffer and shows it. Loaders call it between
	 * steps because the loop thread is blocked while they run.
	 */
	private void renderFrame()
	{
		paintScreen(graphics);
		flushGraphics();
	}

	/**
	 * A new Thread is made each time, and run keeps looping only while it is the current
	 * gameThread.
	 */
	public final void startGameThread()
	{
		gameThread = new Thread(this);
		stopped = false;
		gameThread.start();
	}

	/**
	 * run exits on its next check because gameThread no longer matches and stopped is set.
	 */
	private void stopGame()
	{
		stopped = true;
		gameThread = null;
		setScreen(100);
	}

	/**
	 * Reads the first two interface entries as the two logos, then moves to the first splash
	 * screen.
	 */
	private void loadIntroImages()
	{
		loadedImages = 0;
		resourceLoader.open(interfacePakPath, resourceVersion);

		loadingLogo = loadPakImage();
		loadingLogoAlt = loadPakImage();

		resourceLoader.close();

		fadeAlpha = 0;

		setScreen(112);
	}

	/**
	 * Frees the logos, then reads the interface images the menus need, drawing progress between
	 * reads. Any failure is caught, and the main menu is entered anyway with whichever images were
	 * read.
	 */
	private void loadGameImages()
	{
		try
		{
			loadedImages = 0;

			loadingLogo = null;
			loadingLogoAlt = null;

			System.gc();
			setScreen(117);
			resourceLoader.open(interfacePakPath, resourceVersion);

			// Passes over the two logo entries that loadIntroImages already read.
			skipResource(2);

			renderFrame();
			backgroundImage = loadPakImage();

			loadPercent = 35;

			renderFrame();
			// This entry is decoded but not kept.
			loadPakImage();

			loadPercent = 40;
			renderFrame();
			menuIcon = loadPakImage();

			loadPercent = 50;
			renderFrame();

			pauseIcon = loadPakImage();

			loadPercent = 90;

			renderFrame();
			selectorImage = loadPakImage();

			loadPercent = 95;
			renderFrame();

			itemImage = loadPakImage();

			loadPercent = 100;
			renderFrame();

			resourceLoader.close();
		}

		catch (Exception e)
		{
		}

		// setScreen(1) also calls releaseImages, which clears level images but none of the images
		// just loaded.
		setScreen(1);
	}

	/**
	 * Used where an image group is not loaded; each caller passes the number of reads the other
	 * branch makes.
	 */
	private void skipResource(int count)
	{
		resourceLoader.skip(count);
	}

	/**
	 * Reads the next pak entry and decodes it. Entries are taken in call order, so callers must
	 * read in the pak's order.
	 */
	private Image loadPakImage()
	{
		buffer = resourceLoader.readEntry();
		Image image = Image.createImage(buffer, 0, buffer.length);

		loadedImages++;
		buffer = null;
		return image;
	}

	private void setProgress(int percent)
	{
		loadPercent = percent;
		renderFrame();
	}

	/**
	 * Loads everything a level needs: images from the game pak in a fixed order, the tile map and
	 * the dialog script, then places sprites with buildLevel. level must be set first, as
	 * startLevel does.
	 */
	private void loadLevelAssets()
	{
		loadedImages = 0;

		levelFlags = new byte[6];

		// levelFlags gates optional groups: [1] goose frames, [5] crawler frames, [2] enemy frame,
		// [3] shell frames, [4] patroller frames. Levels above 7 set none, so every optional group
		// is skipped.
		switch (level)
		{
			case 0:
				levelFlags[1] = 1;
				break;

			case 1:
			case 2:
				levelFlags[1] = 1;
				levelFlags[5] = 1;
				levelFlags[2] = 1;
				break;

			case 3:
			case 4:
			case 5:
				levelFlags[1] = 1;
				levelFlags[5] = 1;
				levelFlags[2] = 1;
				levelFlags[3] = 1;
				break;

			case 6:
				levelFlags[1] = 1;
				levelFlags[5] = 1;
				levelFlags[3] = 1;
				levelFlags[4] = 1;
				levelFlags[2] = 1;
				break;

			case 7:
				levelFlags[1] = 1;
				levelFlags[5] = 1;
				levelFlags[2] = 1;
				levelFlags[3] = 1;
				levelFlags[4] = 1;
				break;

			default:
				break;
		}

		// Old sprites are dropped here, before buildLevel adds the new ones.
		sprites = new Vector();
		setScreen(117);

		resourceLoader.open(gamePakPath, resourceVersion);

		setProgress(0);

		// The reads below follow the pak's entry order; moving or removing one read shifts every
		// later image.
		groundImage = loadPakImage();
		blockImage = loadPakImage();
		leftBlockImage = loadPakImage();
		rightBlockImage = loadPakImage();

		setProgress(5);
		hillImages[0] = loadPakImage();

		leafImages[0] = loadPakImage();
		leafImages[1] = loadPakImage();

		setProgress(22);
		platformImages[0] = loadPakImage();
		platformImages[1] = loadPakImage();
		platformImages[2] = loadPakImage();

		setProgress(30);
		dirtImage = loadPakImage();
		playerFrames[0][0] = loadPakImage();
		playerFrames[0][1] = loadPakImage();

		playerFrames[1][0] = loadPakImage();
		playerFrames[1][1] = loadPakImage();

		playerFrames[2][0] = loadPakImage();
		playerFrames[2][1] = loadPakImage();

		playerFrames[3][0] = loadPakImage();
		playerFrames[3][1] = loadPakImage();

		setProgress(35);
		wolfImage = loadPakImage();
		bearImage = loadPakImage();
		rabbitImage = loadPakImage();
		foxImage = loadPakImage();

		setProgress(40);
		lifeImage = loadPakImage();
		letterImage = loadPakImage();

		setProgress(42);
		signImage = loadPakImage();

		spikeBallImage = loadPakImage();

		setProgress(50);

		// Each optional group either reads its images or skips the same number of entries, so the
		// reads that follow line up for every level.
		if (levelFlags[1] == 1)
		{
			gooseFrames[0] = loadPakImage();
			gooseFrames[1] = loadPakImage();
		}

		else
		{
			skipResource(2);
		}

		setProgress(60);

		if (levelFlags[5] == 1)
		{
			crawlerFrames[0] = loadPakImage();
			crawlerFrames[1] = loadPakImage();
			crawlerFrames[2] = loadPakImage();
			crawlerFrames[3] = loadPakImage();

			setProgress(65);
		}

		else
		{
			skipResource(4);
		}

		hitEffectImage = loadPakImage();

		if (levelFlags[2] == 1)
		{
			enemyFrames[0][1] = loadPakImage();
		}

		else
		{
			skipResource(1);
		}

		setProgress(75);

		if (levelFlags[3] == 1)
		{
			shellFrames[0][0] = loadPakImage();
			shellFrames[0][1] = loadPakImage();
		}

		else
		{
			skipResource(2);
		}

		levelShotImage = loadPakImage();
		droppedShotImage = loadPakImage();

		risingShotFrames[0] = loadPakImage();
		risingShotFrames[1] = loadPakImage();

		setProgress(80);

		if (levelFlags[4] == 1)
		{
			patrollerFrames[0][0] = loadPakImage();
			patrollerFrames[0][1] = loadPakImage();

			patrollerFrames[1][0] = loadPakImage();
			patrollerFrames[1][1] = loadPakImage();
		}

		else
		{
			skipResource(4);
		}

		digitTiles[0] = loadPakImage();
		digitTiles[1] = loadPakImage();
		digitTiles[2] = loadPakImage();
		digitTiles[3] = loadPakImage();
		brickImage = loadPakImage();
		grassImage = loadPakImage();
		powerUpImage = loadPakImage();
		doublePointsImage = loadPakImage();
		keyImage = loadPakImage();
		doorImage = loadPakImage();
		flameImage = loadPakImage();
		overheadIcons[0] = loadPakImage();
		overheadIcons[1] = loadPakImage();
		setProgress(85);

		try
		{
			// The file stores rows one after another: 120 bytes, then 2 bytes that are read and
			// dropped. The array is filled as [x][y].
			levelMap = new byte[120][20];

			String filePath = "/levels/" + level + ".lvl";
			// An absolute resource path looked up through String's class. If the file is missing
			// or short, the exception is printed and every tile not read stays 0.
			InputStream fileStream = filePath.getClass().getResourceAsStream(filePath);

			DataInputStream dataStream = new DataInputStream(fileStream);

			for (int y = 0; y < 20; y++)
			{
				for (int x = 0; x < 120; x++)
				{
					byte b = dataStream.readByte();
					levelMap[x][y] = b;

				}

				dataStream.readByte();
				dataStream.readByte();
			}

			dataStream.close();
		}

		catch (Exception e)
		{
			System.out.println("LoadLevel: " + e);
		}

		resourceLoader.close();

		// loadDialogs and buildLevel run after the map is read, because buildLevel scans levelMap.
		loadDialogs();
		buildLevel();

		setProgress(90);

		setProgress(100);
	}

	/**
	 * Opens section number selected of the script. It finds the selected-th line starting "// -",
	 * counting from 0, and shows the page two entries after it. Example: with the first marker at
	 * index 1, openDialog(0) shows the header at 3 and the text at 4.
	 */
	public final void openDialog(int selected)
	{
		// Held and one-shot keys are cleared, so a press made during play does not scroll or close
		// the dialog at once.
		upKey = false;
		downKey = false;

		backKey = confirmKey = false;

		currentDialog = selected;

		setScreen(120);

		dialogScroll = 0;

		int dialogNum = 0;

		for (int i = 0; i < scriptLines.size(); i++)
		{
			String cmd = (String) scriptLines.elementAt(i);

			if (cmd.startsWith("// -"))
			{
				if (selected == dialogNum)
				{
					dialogIndex = i;
					dialogIndex += 2;
					break;
				}
				dialogNum++;
			}
		}

		advanceDialog(0);
	}

	/**
	 * Damages every living sprite whose area contains the point, except types 0 and 12, so one
	 * call hits all overlapping sprites.
	 */
	public final void hitSpritesAt(int x, int y, int damage)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			Enemy sprite = (Enemy) sprites.elementAt(i);

			if ((sprite.type != 0) &&
					(sprite.type != 12) &&
					(sprite.health > 0) &&
					(sprite.overlaps(x, y)))
			{
				effectX = x;
				effectY = y;
				effectTimer = 1;
				player.canHit = false;

				if (levelType == 1)
				{
					spawnParticles(x, y, 1, 1, 2, 10);
				}

				int hitDamage = damage;

				if (invincibleUntil > currentTime)
				{
					// While invincible, damage rises by a third, rounded down: 30 becomes 40.
					hitDamage += damage / 3;
				}

				sprite.takeHit(hitDamage);
			}
		}
	}

	/**
	 * Moves step pages forward, where a page is a header and its body (two entries), and shows
	 * that page. Returns false, leaving the page text as it was, when the new entry is a "// -"
	 * marker, which ends the section. Each section therefore needs a marker line after it for its
	 * end to be found.
	 */
	private boolean advanceDialog(int step)
	{
		portraitFrame = 0;
		dialogIndex += step * 2;

		String cmd = (String) scriptLines.elementAt(dialogIndex);

		if (cmd.startsWith("// -"))
		{
			return false;
		}

		dialogText = (String) scriptLines.elementAt(dialogIndex + 1);

		// The box shows 4 lines; any extra lines set the scroll marker's step.
		dialogLines = font.wrapText(dialogText, 110);
		scrollRange = dialogLines.length - 4;

		scrollOffset = 0;

		// 4000 hundredths of a pixel are split over the extra lines. Example: 6 lines give 2 extra
		// lines and a 20-px step per line scrolled, 40 px in all.
		scrollRange = scrollRange > 0 ? 4000 / scrollRange : 0;
		// dialogText now holds the header, whose prefix picks the portrait. A header that matches
		// none of the prefixes keeps the previous portrait and side.
		dialogText = (String) scriptLines.elementAt(dialogIndex);

		if (dialogText.startsWith("// RABBIT"))
		{
			portraitSide = 0;
			portraitImage = rabbitImage;
		}

		if (dialogText.startsWith("// BEAR"))
		{
			portraitSide = 0;
			portraitImage = bearImage;
		}

		if (dialogText.startsWith("// FOX"))
		{
			portraitSide = 1;
			portraitImage = foxImage;
		}

		if (dialogText.startsWith("// WOLF"))
		{
			portraitSide = 1;
			portraitImage = wolfImage;
		}

		return true;
	}

	/**
	 * Reads the level's .utf script as UTF strings until a read fails at the end of the stream.
	 * Lines starting "//" are headers; other lines are joined with newlines into the body that
	 * follows a header. At each header, the body read so far and the header are added as a pair.
	 * The list thus runs "", header1, body1, header2, body2, with each header at an odd index and
	 * its body after it. Text after the last header is never added.
	 */
	private void loadDialogs()
	{
		// Starts at -1 so that after counting it holds the index of the last "// - DIALOG"
		// section, for example 3 markers give 2. This counts only DIALOG markers, while openDialog
		// counts every "// -" line.
		lastDialog = -1;
		scriptLines.removeAllElements();
		String filePath = "/levels/" + level + ".utf";
		InputStream fileStream = filePath.getClass().getResourceAsStream(filePath);

		DataInputStream dataStream = new DataInputStream(fileStream);

		try
		{
			String text = "";

			while (true)
			{
				String tempText = text;
				// Reading past the end throws, which leaves the loop; the catch below prints the
				// exception.
				text = dataStream.readUTF();

				if (text.startsWith("// - DIALOG"))
				{
					lastDialog++;
				}

				if (text.startsWith("//"))
				{
					scriptLines.addElement(tempText);
					scriptLines.addElement(text);
					text = "";
				}

				else
				{
					if (tempText.length() > 0)
					{
						tempText += '\n';
					}

					text = tempText + text;
				}
			}
		}

		catch (Exception e)
		{
			System.out.println("Dialogs " + e);
		}

		try
		{
			dataStream.close();
		}

		catch (Exception e)
		{
		}
	}

	/**
	 * Fills collisionMap from levelMap and creates one sprite per sprite tile, placed at the
	 * tile's horizontal centre and bottom edge: tile (3, 5) gives x 70, y 120. Then it fills the
	 * random background layouts.
	 */
	private void buildLevel()
	{
		collisionMap = new byte[120][20];

		for (int y = 0; y < 20; y++)
		{
			for (int x = 0; x < 120; x++)
			{
				switch (levelMap[x][y])
				{
					case 43:
						player = new PlayerSprite(x * 20 + 10, y * 20 + 20, levelType, this);
						player.kind = 1;
						sprites.addElement(player);
						break;

					case 35:
						Goose goose = new Goose(x * 20 + 10, y * 20 + 20, this);
						sprites.addElement(goose);
						break;

					case 64:
						Patroller patroller = new Patroller(x * 20 + 10, y * 20 + 20, this);
						sprites.addElement(patroller);
						break;

					case 36:
						FlyingEnemy flyer = new FlyingEnemy(x * 20 + 10, y * 20 + 20, this);

						sprites.addElement(flyer);
						break;

					case 125:
						Crawler crawler = new Crawler(x * 20 + 10, y * 20 + 20, this);
						sprites.addElement(crawler);
						break;

					case 38:
						TurtleSprite turtle = new TurtleSprite(x * 20 + 10, y * 20 + 20, this);
						sprites.addElement(turtle);

						break;

					case 61:
					case 45:
					case 47:
					case -114:
						// Tiles with these codes are solid for isBlocked.
						collisionMap[x][y] = 1;
						break;

					case -82:
						collisionMap[x][y] = 1;
						break;

					case -113:
						collisionMap[x][y] = 1;
						break;

					case 94:
						// Spiked ball. 3 is not solid for isBlocked, and it is the rest state of
						// the spin counter used in drawWorld.
						collisionMap[x][y] = 3;
						break;
				}
			}
		}

		// Moving the player to the end makes it update after every other sprite and draw on top of
		// them.
		sprites.removeElement(player);

		sprites.addElement(player);

		cloudPattern = new byte[54];

		bushLayout[0] = new byte[54];
		bushLayout[1] = new byte[54];

		terrainNoise[0] = new byte[652];
		terrainNoise[1] = new byte[652];

		for (int i = 0; i < terrainNoise[0].length; i++)
		{
			terrainNoise[0][i] = (byte) randomInt(20);
			terrainNoise[1][i] = (byte) randomInt(20);
		}

		bushLayout[2] = new byte[54];

		// For each 48-px slot, a draw of 0 to 5 (6 in 10) picks leaf image 1, 6 picks image 0, and
		// 7 to 9 leave 100 for no bush. Image 0 gets a downward offset under 25 px; the others
		// under 50.
		for (int i = 0; i < bushLayout[0].length; i++)
		{
			bushLayout[0][i] = 100;

			bushLayout[2][i] = (byte) (randomInt(40) - 20);

			int rand = randomInt(10);

			if (rand < 6)
			{
				bushLayout[0][i] = 1;
			}

			if (rand == 6)
			{
				bushLayout[0][i] = 0;
			}

			if (bushLayout[0][i] == 0)
			{
				bushLayout[1][i] = (byte) randomInt(25);
			}

			else
			{
				bushLayout[1][i] = (byte) randomInt(50);
			}
		}

		for (int i = 0; i < cloudPattern.length; i++)
		{
			cloudPattern[i] = (byte) randomInt(2);
		}
	}

	/**
	 * Takes pixel coordinates. Only levelMap changes, so a solid tile cleared here stays solid in
	 * collisionMap.
	 */
	public final void clearTile(int x, int y)
	{
		levelMap[x / 20][y / 20] = 0;
	}

	/**
	 * Returns 1 if the pixel lies outside the level or on a tile marked 1 in collisionMap, and 0
	 * otherwise. An x of 2400 or a y of 400 passes the range test but indexes one past the array;
	 * the caught exception also yields 1.
	 */
	public final int isBlocked(int x, int y)
	{
		try
		{
			queryCol = x / 20;
			queryRow = y / 20;

			if ((x < 0) || (y < 0) || (x > 2400) || (y > 400))
			{
				return 1;
			}

			tileValue = levelMap[queryCol][queryRow];

			if (collisionMap[queryCol][queryRow] == 1)
			{
				return 1;
			}

			return 0;
		}

		catch (Exception e)
		{
		}

		return 1;
	}

	/**
	 * Resets score, lives, keys and deadline, loads the level, and then opens the first dialog on
	 * level 0 or goes to play otherwise.
	 */
	private void startLevel(int newLevel)
	{
		levelComplete = false;

		keysCollected = 0;

		deadline = -1;

		score = 0;
		pointsEarned = 0;

		livesLeft = 3;

		level = newLevel;
		levelType = 1;

		if (level < 4)
		{
			levelType = 0;
		}

		loadLevelAssets();

		if (level == 0)
		{
			// The camera is placed before the dialog opens because the dialog screen draws the
			// world behind it.
			updateCamera();
			openDialog(16);
		}

		else
		{
			setScreen(2);
		}

		if (newLevel > maxLevelReached)
		{
			maxLevelReached = newLevel;
			// Stored in saveData.progress[2], which setScreen(110) reads back.
			saveData.progress[2] = (byte) maxLevelReached;
		}

		pendingAction = -1;

		if (level == 0)
		{
			// Makes the first play frame open dialog 10.
			pendingAction = 1;
		}
	}

	private MenuItem getMenuItem(int index)
	{
		return (MenuItem) menuItems.elementAt(index);
	}

	/**
	 * Frame loop. Once frameDelay ms (62, about 16 frames a second) have passed, it handles input
	 * for the current screen and draws. Between frames it sleeps until the next frame time, at
	 * least 1 ms. Level changes requested through pendingLevelChange are checked on every pass.
	 */
	@Override
	public final void run()
	{
		Thread current = Thread.currentThread();

		while ((current == gameThread) && (!stopped))
		{
			currentTime = System.currentTimeMillis();

			if (currentTime >= nextFrameTime)
			{
				nextFrameTime = currentTime + frameDelay;

				tickCount++;

				// Only during play: once the deadline passes, the level's last dialog opens and
				// the deadline is disarmed.
				if ((screen == 2) && (deadline >= 0) && (deadline < currentTime))
				{
					openDialog(lastDialog);
					deadline = -1;
				}

				switch (screen)
				{
					case 1: //main menu

						if (backKey)
						{
							backKey = false;
							saveData.save();
							stopGame();
							//exit
							midlet.quit();
						}

						if (downKey)
						{
							downKey = false;

							// Navigation is ignored while the slide-out runs, but the wrap below
							// still applies.
							if (slideDirection == 0)
							{
								menuIndex++;
							}

							if (menuIndex == menuItems.size())
							{
								menuIndex = 0;
							}
						}

						if (upKey)
						{
							upKey = false;

							if (slideDirection == 0)
							{
								menuIndex--;
							}

							if (menuIndex < 0)
							{
								menuIndex = menuItems.size() - 1;
							}
						}

						if (fireKey)
						{
							if (slideDirection == 0)
							{
								// The choice is acted on later, from drawTitle, once the top item
								// has fallen off the screen.
								startSlideOut();
							}

							fireKey = false;
						}

						break;

					case 2: //game screen
						// moveDir is rebuilt each frame from the held keys; with both held, right
						// wins.
						player.moveDir = 0;

						if (leftKey)
						{
							player.moveDir = -1;
						}

						if (rightKey)
						{
							player.moveDir = 1;
						}

						// Jump and fire are one-shot: their flags are cleared once used. While the
						// player is in state 4 the flags stay set and act once that state ends.
						if (player.state != 4)
						{
							if (upKey)
							{
								player.jump(-9);
								upKey = false;
							}

							if (fireKey)
							{
								player.fire();
								fireKey = false;
							}
						}

						updateSprites();
						updateParticles();

						// The displayed score counts up by 1 per frame toward pointsEarned.
						if (pointsEarned > score)
						{
							score = score + 1;
						}

						// screen is assigned directly, so setScreen's key clearing and image
						// release do not run; the pause screen returns to play the same way.
						if ((backKey) && (screen != 119))
						{
							screen = 119;
							backKey = false;
						}

						if (confirmKey)
						{
							confirmKey = false;
						}

						if (pendingAction == 1)
						{
							pendingAction = -1;
							openDialog(10);
						}

						break;

					case 103: //help rules 
					case 104:

						if ((upKey) && (canScrollUp))
						{
							scrollIndex--;
						}

						if ((downKey) && (canScrollDown))
						{
							scrollIndex++;

							if (scrollIndex + visibleRows > textRows.length + 1)
							{
								scrollIndex = textRows.length - visibleRows - 1;
							}
						}

						if (backKey)
						{
							setScreen(1);
							backKey = false;
						}

						break;

					case 108: //load intro

						loadIntroImages();
						setScreen(112);
						break;

					case 110: //level select

						if (backKey)
						{
							backKey = false;
							setScreen(1);
							resetMenu();
						}

						if (confirmKey || fireKey)
						{
							confirmKey = false;
							fireKey = false;

							// Locked levels ignore the choice.
							if (menuCursor <= maxLevelReached)
							{
								startLevel(menuCursor);
							}
						}

						if (downKey)
						{
							downKey = false;
							menuCursor++;
						}

						if (upKey)
						{
							upKey = false;
							menuCursor--;
						}

						// Wraps the cursor over the 8 levels.
						if (menuCursor == 8)
						{
							menuCursor = 0;
						}

						if (menuCursor == -1)
						{
							menuCursor = 7;
						}

						break;

					case 116: //load game

						loadGameImages();
						break;

					case 118:

						renderFrame();
						break;

					case 119: //pause menu

						if (backKey)
						{
							screen = 2;
							backKey = false;
						}

						if (confirmKey)
						{
							confirmKey = false;
							setScreen(203);
						}

						break;

					case 120: //dialog screen

						// dialogScroll is 0 at the top and drops by one line height per step, down
						// to -(lines - 4) line heights.
						final int previousScroll = dialogScroll;

						if (upKey)
						{
							dialogScroll += font.lineHeight;

							if (dialogScroll >= 0)
							{
								dialogScroll = 0;
							}

							upKey = false;
						}

						if (downKey)
						{
							if (dialogLines.length > 4)
							{
								dialogScroll -= font.lineHeight;

								if (dialogScroll <= -(dialogLines.length - 4) * font.lineHeight)
								{
									dialogScroll = -(dialogLines.length - 4) * font.lineHeight;
								}
							}

							downKey = false;
						}

						// scrollOffset tracks the marker for drawDialog, one step per line
						// scrolled.
						if (previousScroll > dialogScroll)
						{
							scrollOffset++;
						}

						if (previousScroll < dialogScroll)
						{
							scrollOffset--;
						}

						if (backKey)
						{
							backKey = false;

							// Closing the level's last dialog ends the level: levels below 7 start
							// the next level, and level 7 goes to the end screen. Any other dialog
							// returns to play and may arm the deadline.
							if ((currentDialog == lastDialog) && (level < 7))
							{
								startLevel(level + 1);
							}

							else if ((currentDialog == lastDialog) && (level == 7))
							{
								setScreen(121);
							}

							else
							{
								setScreen(2);
								startTimer();
							}

							if (levelComplete)
							{
								setScreen(121);
							}
						}

						if (confirmKey)
						{
							// Confirm turns the page. Only at the end of the section does it take
							// the same exits as back.
							if (!advanceDialog(1))
							{
								if ((currentDialog == lastDialog) && (level < 7))
								{
									startLevel(level + 1);
								}

								else if ((currentDialog == lastDialog) && (level == 7))
								{
									setScreen(121);
								}

								else
								{
									setScreen(2);
									startTimer();
								}
							}

							dialogScroll = 0;

							confirmKey = false;

							if (levelComplete)
							{
								setScreen(121);
							}
						}

						break;

					case 121: //level end

						if (confirmKey)
						{
							// A score at least as high as the fifth stored score leads to name
							// entry.
							if (pointsEarned >= saveData.scores[4])
							{
								setScreen(201);
							}

							else
							{
								setScreen(202);
							}

							confirmKey = false;
						}

						break;

					case 201: //name entry

						int col = keyboardCol;
						int row = keyboardRow;

						if (upKey)
						{
							row--;
							upKey = false;
						}

						if (downKey)
						{
							row++;
							downKey = false;
						}

						if (leftKey)
						{
							col--;
							leftKey = false;
						}

						if (rightKey)
						{
							col++;
							rightKey = false;
						}

						// Moves that would leave the 8-column grid are dropped; the grid has
						// strings[0].length() / 8 rows.
						if ((col >= 0) && (col < 8) && (row >= 0) && (row < strings[0].length() / 8))
						{
							keyboardCol = col;
							keyboardRow = row;
						}

						if (fireKey)
						{
							appendLetter();
							fireKey = false;
						}

						if (backKey)
						{
							backKey = false;

							if (typedName.length() > 0)
							{
								typedName = typedName.substring(0, typedName.length() - 1);
							}
						}

						if (confirmKey)
						{
							confirmKey = false;

							// Takes the full total in case the displayed count-up has not
							// finished.
							if (pointsEarned > score)
							{
								score = pointsEarned;
							}

							if (typedName.length() == 0)
							{
								// An empty name is stored as one space.
								typedName = " ";
							}

							saveData.addHighScore(score, encodeText(typedName));
							setScreen(202);
						}

						break;

					case 202: //high scores

						if (backKey)
						{
							backKey = false;
							resetMenu();
							setScreen(1);
						}

						break;

					case 203: // abort game

						if (backKey)
						{
							setScreen(1);
							backKey = false;
							resetMenu();
						}

						if (confirmKey)
						{
							screen = 2;
						}

						break;
				}

				if (!stopped)
				{
					renderFrame();
				}
			}

			// Checked outside the frame timer, so it takes effect on the pass it is seen.
			if (pendingLevelChange)
			{
				pendingLevelChange = false;

				if (level == 0)
				{
					startLevel(4);
				}

				else if (level == 4)
				{
					startLevel(6);
				}

				else
				{
					setScreen(1);
				}
			}

			currentTime = System.currentTimeMillis();

			// Sleeps until the next frame is due, and at least 1 ms even when the frame overran.
			sleepTime = nextFrameTime - currentTime;

			if (sleepTime < 1)
			{
				sleepTime = 1;
			}

			try
			{
				Thread.sleep(sleepTime);
			}

			catch (Exception e)
			{
				System.out.println("Run timing" + e);
			}
		}
	}

	/**
	 * Called when a dialog closes back to play. It arms the deadline for that one dialog only and
	 * leaves it unchanged otherwise.
	 */
	private void startTimer()
	{
		if ((level == 0) && (currentDialog == 17))
		{
			// 3000 ms after dialog 17 of level 0 closes.
			deadline = currentTime + 3000L;
		}
	}

	/**
	 * Adds points to the true total, and adds them twice while the double-points time runs: adding
	 * 10 then adds 20.
	 */
	public final void addScore(int points)
	{
		pointsEarned = pointsEarned + points;

		if (bonusUntil > currentTime)
		{
			pointsEarned = pointsEarned + points;
		}
	}

	/**
	 * Centres the 128x116 view on the player and clamps it to the 2400x400 level: the limit 2272
	 * is 2400 - 128, and 284 is 400 - 116.
	 */
	public final void updateCamera()
	{
		cameraX = player.posX - 64;
		cameraY = player.posY - 58;

		if (cameraX < 0)
		{
			cameraX = 0;
		}

		if (cameraX > 2272)
		{
			cameraX = 2272;
		}

		if (cameraY < 0)
		{
			cameraY = 0;
		}

		if (cameraY > 284)
		{
			cameraY = 284;
		}
	}

	/**
	 * Updates each sprite in list order and removes those marked removed; the index steps back
	 * after a removal so the next sprite is not skipped. It then moves the camera and shifts the
	 * ground strip by the camera's movement.
	 */
	private void updateSprites()
	{
		prevCameraX = cameraX;

		Enemy sprite;

		for (int i = 0; i < sprites.size(); i++)
		{
			sprite = (Enemy) sprites.elementAt(i);
			sprite.update();

			if (sprite.removed)
			{
				sprites.removeElementAt(i);
				i--;
			}
		}

		animTick += 50;

		// animTick cycles 0, 50, ... 350 and back to 0.
		if (animTick == 400)
		{
			animTick = 0;
		}

		updateCamera();
		backgroundScroll -= (cameraX - prevCameraX);
	}

	private void drawScore(Graphics graphics, int value, int x, int y)
	{
		String text = "" + value;

		font.drawString(text, x, y - 2, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draws the play view: background layers by depth, the visible tiles, then sprites, particles,
	 * the hit flash, the HUD and the pause icon. Bushes and hills scroll with the camera, far
	 * bushes at two thirds of its x, and the far layer at one third.
	 */
	private void drawWorld(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 116);
		clearScreen(graphics);

		bushIndexX = (cameraX) / 48;
		bushOffsetX = (cameraX) - bushIndexX * 48;
		bushOffsetX = -bushOffsetX;

		// Integer steps run in this order: a cameraX of 100 gives 33 * 2 = 66, so index 1 and
		// offset -18.
		farBushIndex = (cameraX) / 3 * 2 / 48;
		farBushOffsetX = (cameraX) / 3 * 2 - farBushIndex * 48;
		farBushOffsetX = -farBushOffsetX;

		while (backgroundScroll > 0)
		{
			backgroundScroll -= 64;
		}

		while (backgroundScroll < -64)
		{
			backgroundScroll += 64;
		}

		cloudIndexX = (cameraX) / 74;
		cloudOffsetX = (cameraX) - cloudIndexX * 74;
		cloudOffsetX = -cloudOffsetX;

		farIndex = cameraX / 3 / 48;
		farOffsetX = cameraX / 3 - farIndex * 48;
		farOffsetX = -farOffsetX;

		// Each layer appears only when the camera is low enough for the level's bottom rows to be
		// in view. Example: the ground strip's top, 400 - cameraY - 20, is on screen only when
		// cameraY is above 264.
		if (cameraY > 104)
		{
			for (int i = -1; i < 4; i++)
			{
				if (bushLayout[0][i + farBushIndex + 1] != 100)
				{
					graphics.drawImage(leafImages[bushLayout[0][i + farBushIndex + 1]], farBushOffsetX + i * 48 + bushLayout[2][i + farBushIndex + 1], 400 - cameraY - 40 + bushLayout[1][i + farBushIndex + 1], Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}

		if (cameraY > 264)
		{
			for (int i = 0; i < 6; i++)
			{
				graphics.drawImage(groundImage, backgroundScroll + i * 64, 400 - cameraY - 20, 0);
			}
		}

		if (cameraY > 226)
		{
			for (int i = 0; i < 4; i++)
			{
				graphics.drawImage(hillImages[0], bushOffsetX + i * 48, 400 - cameraY - 20, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		// The window spans 10 columns and 9 rows starting one tile before the camera, enough to
		// cover 128 by 116 px at any offset.
		firstColumn = cameraX / 20 - 1;
		firstRow = cameraY / 20 - 1;

		// Tiles are drawn from bottom-right to top-left, so a tile covers any part of a tile below
		// or to its right that reaches into its space.
		for (int tileY = firstRow + 6 + 2; tileY >= firstRow; tileY--)
		{
			for (int tileX = firstColumn + 7 + 2; tileX >= firstColumn; tileX--)
			{
				if ((tileX < 0) || (tileX >= levelMap.length))
				{
					continue;
				}

				if ((tileY < 0) || (tileY >= levelMap[0].length))
				{
					continue;
				}

				switch (levelMap[tileX][tileY])
				{
					case 45: // platforms

						graphics.setClip(0, 0, 128, 116);

						platformType = 1;

						// A platform tile with no platform on its left is a left end (0). One with
						// none on its right is a right end (2), which wins for a lone tile.
						if (levelMap[tileX - 1][tileY] != 45)
						{
							platformType = 0;
						}

						if (levelMap[tileX + 1][tileY] != 45)
						{
							platformType = 2;
						}

						graphics.drawImage(platformImages[platformType], tileX * 20 - cameraX, tileY * 20 - cameraY, 0);
						break;

					case 48: //door

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(doorImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 49://number blocks

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(digitTiles[0], tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 50:

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(digitTiles[1], tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 51:

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(digitTiles[2], tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;
						
					case 52:

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(digitTiles[3], tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 53: //life icon

						graphics.drawImage(lifeImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 3, 0);
						break;

					case 54: //brick

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(brickImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 55: //grass

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(grassImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 56: //power-up

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(powerUpImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 57: //double points

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(doublePointsImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 63: //key

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(keyImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 7, 0);

						break;

					case 126: //flame

						// The 21x13 clip shows one frame of the flame strip, and shifting the
						// image 21 px left shows the second. The frame changes every 100 of
						// animTick, which is every 2 play frames.
						graphics.setClip(tileX * 20 - cameraX, tileY * 20 - cameraY + 20 - 13 + 3, 21, 13);

						graphics.drawImage(flameImage, tileX * 20 - cameraX - 21 * ((animTick / 100) & 1), tileY * 20 - cameraY + 20 - 13 + 3, 0);

						break;

					case 94: //spiked ball

						// The 26x30 clip shows one frame, chosen through spinFrameOffsets. At 3
						// the ball rests on frame 0. Once its value goes above 3, each draw steps
						// it through values 4 to 11 (frames 0, 1, 2, 3, 4, 3, 2, 1), and at 12 it
						// returns to 3.
						graphics.setClip(tileX * 20 - cameraX - 3, tileY * 20 - cameraY - 7, 26, 30);

						graphics.drawImage(spikeBallImage, tileX * 20 - cameraX - 26 * spinFrameOffsets[collisionMap[tileX][tileY] - 3] - 3,
							tileY * 20 - cameraY - 7,
							0);

						if (collisionMap[tileX][tileY] - 3 > 0)
						{
							collisionMap[tileX][tileY]++;

							if (collisionMap[tileX][tileY] - 3 >= spinFrameOffsets.length)
							{
								collisionMap[tileX][tileY] = 3;
							}
						}

						break;

					case 95:

						graphics.setClip(0, 0, 128, 116);

						// A block with a 61 tile on its left uses the left-edge image; otherwise,
						// one with a 61 tile on its right uses the right-edge image.
						if (levelMap[tileX - 1][tileY] == 61)
						{
							graphics.drawImage(leftBlockImage, tileX * 20 - cameraX, tileY * 20 - cameraY, 0);
						}

						else if (levelMap[tileX + 1][tileY] == 61)
						{
							graphics.drawImage(rightBlockImage, tileX * 20 - cameraX, tileY * 20 - cameraY, 0);
						}

						else
						{
							graphics.drawImage(blockImage, tileX * 20 - cameraX, tileY * 20 - cameraY, 0);
						}

						break;

					case 47: //dirt

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(dirtImage, tileX * 20 - cameraX, tileY * 20 - cameraY, 0);

						break;

					case -114:

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(dirtImage, tileX * 20 - cameraX, tileY * 20 - cameraY, 0);

						break;

					case -82:

						graphics.setClip(0, 0, 128, 116);
						// Drawn half a tile to the left. The last tile of a run also draws a copy
						// in the next column, so the run keeps its full width shifted by 10 px.
						graphics.drawImage(dirtImage, tileX * 20 - cameraX - 10, tileY * 20 - cameraY, 0);

						if (levelMap[tileX + 1][tileY] != -82)
						{
							graphics.drawImage(dirtImage, (tileX + 1) * 20 - cameraX - 10, tileY * 20 - cameraY, 0);
						}

						break;

					case -113:

						graphics.setClip(0, 0, 128, 116);
						graphics.drawImage(dirtImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 3, 0);
						break;
				}

				// Codes 65 to 90, the ASCII capitals, show the letter image 15 px above the tile.
				if ((levelMap[tileX][tileY] >= 65) && (levelMap[tileX][tileY] < 91))
				{
					graphics.drawImage(letterImage, tileX * 20 - cameraX, tileY * 20 - cameraY - 15, 0);
				}
			}
		}

		Enemy sprite;
		graphics.setClip(0, 0, 128, 116);

		for (int i = 0; i < sprites.size(); i++)
		{
			sprite = (Enemy) sprites.elementAt(i);

			// Type 12 sprites are never drawn here, and hitSpritesAt never hits them.
			if (sprite.type != 12)
			{
				sprite.paint(graphics);
			}
		}

		drawParticles(graphics);

		// The flash lasts effectTimer draws; hitSpritesAt sets it to 1, so it shows for one frame.
		if (effectTimer > 0)
		{
			effectTimer--;

			graphics.drawImage(hitEffectImage, effectX, effectY, Graphics.VCENTER | Graphics.HCENTER);
		}

		drawHud(graphics);

		drawPauseIcon(graphics);
	}

	/**
	 * Removes every code-47 tile from both maps, so those tiles stop both drawing and blocking.
	 */
	public final void clearTemporaryTiles()
	{
		for (int x = 0; x < 120; x++)
		{
			for (int y = 0; y < 20; y++)
			{
				if (levelMap[x][y] == 47)
				{
					levelMap[x][y] = 0;
					collisionMap[x][y] = 0;
				}
			}
		}
	}

	/**
	 * Draws the HUD: health bar, score at the right, life icons at the left, the power-up icon
	 * while invincible and, from level 2, the key count.
	 */
	private void drawHud(Graphics graphics)
	{
		graphics.setColor(255, 124, 28);
		graphics.fillRect(48, 5, 32, 6);

		graphics.setColor(254, 201, 49);
		// The 30-px bar scales the player's health 0..100, so 50 fills 15 px.
		graphics.fillRect(49, 6, 30 * player.health / 100, 4);

		drawScore(graphics, score, 112, 5);

		// While flashTimer is odd, one fewer life is drawn: 3 lives with flashTimer 5 show 2.
		for (int i = 0; i < livesLeft - (flashTimer & 1); i++)
		{
			graphics.drawImage(lifeImage, 2 + i * 7, 0, 0);
		}

		if (flashTimer > 0)
		{
			flashTimer--;
		}

		if (invincibleUntil > currentTime)
		{
			graphics.setClip(0, 0, 128, 116);
			graphics.drawImage(powerUpImage, 106, 24, 0);
		}

		if (level >= 2)
		{
			font.drawString(strings[8] + ":" + keysCollected + "/4", 64, 16, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void clearScreen(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 116);
	}

	/**
	 * Adds the grid letter under the cursor: row 1, column 2 takes character 10 of strings[0].
	 * Names stop at 10 letters.
	 */
	private void appendLetter()
	{
		if (typedName.length() == 10)
		{
			return;
		}

		typedName = typedName + strings[0].substring(keyboardRow * 8 + keyboardCol, keyboardRow * 8 + keyboardCol + 1);
	}

	/**
	 * Stores each letter as its index in strings[0], and decodeText maps the indices back. Saved
	 * names therefore depend on strings[0] staying the same between saving and showing scores.
	 */
	private byte[] encodeText(String text)
	{
		byte[] buffer = new byte[text.length()];

		for (int i = 0; i < buffer.length; i++)
		{
			String letter = text.substring(i, i + 1);

			buffer[i] = (byte) strings[0].indexOf(letter);
		}

		return buffer;
	}

	private String decodeText(byte[] buffer)
	{
		String text = "";

		for (int i = 0; i < buffer.length; i++)
		{
			text = text + strings[0].substring(buffer[i], buffer[i] + 1);
		}

		return text;
	}

	/**
	 * Lists the five saved names and scores, decoding each name from alphabet indices.
	 */
	private void drawHighScores(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(103, 91, 25, 25);

		graphics.setColor(83, 27, 34);
		graphics.fillRect(0, 0, 128, 112);

		graphics.setColor(0xFFC066);
		graphics.drawRect(2, 2, 123, 107);

		for (int i = 0; i < 5; i++)
		{
			font.drawString(decodeText(saveData.names[i]), 15, 26 + i * 14, 0);
			font.drawString("" + saveData.scores[i], 113, 26 + i * 14, Graphics.TOP | Graphics.RIGHT);
		}

		font.drawString(strings[21], 64, 6, Graphics.TOP | Graphics.HCENTER);
		drawMenuButton(graphics);
	}

	private void drawLevelSelect(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(103, 91, 25, 25);

		graphics.setColor(83, 27, 34);
		graphics.fillRect(0, 0, 128, 112);

		graphics.setColor(0xFFC066);
		graphics.drawRect(2, 2, 123, 107);

		// Locked levels show "---"; the cursor box moves 10 px per level.
		for (int i = 0; i < 8; i++)
		{
			String text = "---";

			if (i <= maxLevelReached)
			{
				text = strings[24 + i];
			}

			font.drawString(text, 64, 21 + i * 10, Graphics.TOP | Graphics.HCENTER);
		}

		graphics.setColor(0xE88A03);
		graphics.drawRect(5, 19 + 10 * menuCursor, 118, 12);
		font.drawString(strings[23], 64, 6, Graphics.TOP | Graphics.HCENTER);
		drawMenuButton(graphics);

		if (menuCursor <= maxLevelReached)
		{
			font.drawString(strings[2], 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawNameEntry(Graphics graphics)
	{
		graphics.drawImage(backgroundImage, 0, 0, 0);

		graphics.setColor(0);
		graphics.fillRect(103, 91, 25, 25);

		graphics.setColor(83, 27, 34);
		graphics.fillRect(0, 0, 128, 112);

		graphics.setColor(0xFFC066);
		graphics.drawRect(2, 2, 123, 107);

		int col = 0, row = 0;

		// Letters are laid out 8 per row on an 11-px grid, matching keyboardCol and keyboardRow.
		for (int i = 0; i < strings[0].length(); i++)
		{
			row = i / 8;

			col = i - row * 8;

			font.drawString(strings[0].substring(i, i + 1), 20 + col * 11, 26 + row * 11, 0);
		}

		font.drawString(strings[20], 64, 6, Graphics.TOP | Graphics.HCENTER);
		font.drawString(typedName, 64, 90, Graphics.TOP | Graphics.HCENTER);

		font.drawString(strings[1], 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
		font.drawString("<<", 127, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);

		graphics.setColor(0xE88A03);

		graphics.drawRect(20 + keyboardCol * 11 - 3, 26 + keyboardRow * 11 - 3, 15, 15);
	}

	/**
	 * Draws the dialog box: wrapped text under the portrait, a scroll marker when there are more
	 * than 4 lines, and the portrait at the left or right as portraitSide says.
	 */
	private void drawDialog(Graphics graphics)
	{
		portraitWidth = portraitImage.getWidth();
		portraitHeight = portraitImage.getHeight();

		graphics.setColor(83, 27, 34);
		graphics.fillRect(0, 0, 128, 112);

		graphics.setColor(0xFFC066);
		graphics.drawRect(2, 2, 123, 107);

		font.drawLines(dialogLines, 7, 20 + portraitHeight, 40, dialogScroll, Graphics.TOP | Graphics.LEFT, true);

		if (scrollRange > 0)
		{
			graphics.setColor(0xE88A03);
			graphics.drawLine(123, 15 + portraitHeight, 123, 18 + portraitHeight + 4 * font.lineHeight);

			font.drawString("*", 122, 15 + portraitHeight - 3 + scrollOffset * scrollRange / 100, Graphics.VCENTER | Graphics.HCENTER);
		}

		graphics.setColor(0xE88A03);

		if (portraitSide == 0)
		{
			// portraitFrame & 1 bobs the portrait by 1 px on alternate frames until portraitFrame
			// reaches 5, where it stays.
			graphics.drawImage(portraitImage, 10, 10 + (portraitFrame & 1), 0);

			graphics.drawRect(9, 9, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);
		}

		else
		{
			graphics.drawImage(portraitImage, 118, 10 + (portraitFrame & 1), Graphics.TOP | Graphics.RIGHT);

			graphics.drawRect(119 - portraitWidth, 9, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);
		}

		if (portraitFrame < 5)
		{
			portraitFrame++;
		}

		drawMenuButton(graphics);
		graphics.setClip(0, 0, 128, 116);
	}

	/**
	 * Play, pause, dialog, level-end and abort screens are drawn here; every other screen goes to
	 * drawTitle.
	 */
	private synchronized void paintScreen(Graphics graphics)
	{
		currentGraphics = graphics;
		TextRenderer.setGraphics(currentGraphics);

		switch (screen)
		{
			case 2: //game

				drawWorld(graphics);
				break;

			case 119: //pause menu

			case 120: //dialog

				drawWorld(graphics);
				graphics.setClip(0, 0, 128, 116);

				// Screen 119 shows the pause panel over the world; screen 120 shows the dialog.
				if (screen != 120)
				{
					drawFrame(graphics);
					font.drawString(strings[12], 64, 53, Graphics.VCENTER | Graphics.HCENTER);
					font.drawString(strings[1], 127, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
					font.drawString(strings[7], 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
				}

				else
				{
					drawDialog(graphics);
					font.drawString("<<", 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
				}

				break;

			case 121: //level end

				drawFrame(graphics);
				font.drawString(strings[18], 64, 53, Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(strings[1], 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
				break;

			case 203: //abort

				drawWorld(graphics);
				graphics.setClip(0, 0, 128, 116);
				drawFrame(graphics);
				font.drawString(strings[22], 64, 53, Graphics.VCENTER | Graphics.HCENTER);
				font.drawString(strings[10], 127, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
				font.drawString(strings[11], 1, 116 - font.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
				break;

			default:

				drawTitle(currentGraphics);
				break;
		}
	}

	/**
	 * Draws the world and a centred panel; callers add the panel's text.
	 */
	private void drawFrame(Graphics graphics)
	{
		drawWorld(graphics);
		graphics.setClip(0, 0, 128, 116);
		graphics.setColor(83, 27, 34);
		graphics.fillRect(4, 43, 120, 30);
		graphics.setColor(0xE88A03);
		graphics.drawRect(5, 44, 117, 27);
	}

	/**
	 * Reads 32 menu strings, then joins 9 rules lines and 19 about lines with newlines. The
	 * helpTexts entries start as null, so the first concatenation begins with the text "null",
	 * which substring(4) removes.
	 */
	private void loadStrings()
	{
		try
		{
			DataInputStream dataStream = TextRenderer.openDataStream(getClass().getResourceAsStream("res/menuStr.utf"));

			for (int i = 0; i < strings.length; i++)
			{
				strings[i] = dataStream.readUTF();
			}

			dataStream.close();

			dataStream = TextRenderer.openDataStream(getClass().getResourceAsStream("res/rulesStr.utf"));

			for (int i = 0; i < 9; i++)
			{
				helpTexts[0] = helpTexts[0] + dataStream.readUTF() + '\n';
			}

			dataStream.close();

			helpTexts[0] = helpTexts[0].substring(4);

			dataStream = TextRenderer.openDataStream(getClass().getResourceAsStream("res/aboutStr.utf"));

			for (int i = 0; i < 19; i++)
			{
				helpTexts[2] = helpTexts[2] + dataStream.readUTF() + '\n';
			}

			dataStream.close();

			helpTexts[2] = helpTexts[2].substring(4);
		}

		catch (Exception exc)
		{
			System.out.println("" + exc);
		}
	}

	/**
	 * Gives each item a starting speed; higher items start more negative, so they begin falling
	 * later. Traced through drawTitle, item 0 starts at -12, begins moving after 9 frames, and
	 * passes menuY 130 on frame 29, which triggers the choice.
	 */
	private void startSlideOut()
	{
		menuSlide[0] = -12;
		menuSlide[1] = -9;
		menuSlide[2] = -6;
		menuSlide[3] = -3;
		menuSlide[4] = 0;
		slideDirection = 1;
	}

	/**
	 * Drops references to every level image so they can be collected. Interface images such as
	 * backgroundImage and menuIcon are kept for the menus.
	 */
	private void releaseImages()
	{
		overheadIcons = new Image[2];
		digitTiles = new Image[4];
		brickImage = null;
		grassImage = null;
		powerUpImage = null;
		doublePointsImage = null;
		keyImage = null;
		doorImage = null;
		flameImage = null;
		levelShotImage = null;
		droppedShotImage = null;
		risingShotFrames = new Image[2];
		blockImage = null;
		leftBlockImage = null;
		rightBlockImage = null;
		groundImage = null;
		hitEffectImage = null;

		playerFrames = new Image[4][2];
		signImage = null;
		gooseFrames = new Image[2];
		hillImages = new Image[2];
		platformImages = new Image[3];

		enemyFrames = new Image[3][2];
		shellFrames = new Image[3][2];
		patrollerFrames = new Image[2][2];
		leafImages = new Image[4];

		rabbitImage = null;
		wolfImage = null;
		foxImage = null;
		bearImage = null;
		dirtImage = null;
		letterImage = null;
		spikeBallImage = null;
		lifeImage = null;
		crawlerFrames = new Image[4];

		System.gc();
	}

	/**
	 * Puts the menu items back off screen to the left, each 10 px further out than the one before,
	 * so they slide in one after another at 10 px per frame.
	 */
	private void resetMenu()
	{
		slideDirection = 0;

		menuX[0] = -90;
		menuX[1] = -100;
		menuX[2] = -110;
		menuX[3] = -120;
		menuX[4] = -130;

		menuY[0] = 0;
		menuY[1] = 0;
		menuY[2] = 0;
		menuY[3] = 0;
		menuY[4] = 0;

		menuSlide[0] = 0;
		menuSlide[1] = 0;
		menuSlide[2] = 0;
		menuSlide[3] = 0;
		menuSlide[4] = 0;
	}

	/**
	 * Draws the menu, loading and text screens chosen by screen and advances their animations as
	 * it draws, so each animation moves one step per frame.
	 */
	private void drawTitle(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 116);
		titleAnim += 50;

		if (titleAnim / 100 == 3)
		{
			titleAnim = 0;
		}

		int row = 0;

		switch (screen)
		{
			case 1: // main menu

				graphics.setClip(0, 0, 128, 116);
				graphics.drawImage(backgroundImage, 0, 0, 0);

				row = 0;

				for (int i = menuItems.size() - 1; i >= 0; i--)
				{
					String text = "";
					MenuItem item = (MenuItem) menuItems.elementAt(i);

					// After a choice, menuSlide grows by 1 per frame and is added to menuY once it
					// reaches -3, so each item rises slightly and then falls faster and faster.
					menuSlide[i] += slideDirection;

					if (menuSlide[i] >= -3)
					{
						menuY[i] += menuSlide[i];
					}

					graphics.setColor(0xE88A03);
					graphics.fillRect(menuX[i], 96 - 19 * row + menuY[i], 80 + 4 * (i & 1), 14);

					graphics.setColor(0xFFC066);
					graphics.drawLine(menuX[i], 95 - 19 * row + menuY[i], 80 + menuX[i] + 4 * (i & 1), 95 - 19 * row + menuY[i]);

					graphics.setColor(0xBB6E00);
					graphics.drawLine(menuX[i], 110 - 19 * row + menuY[i], 80 + menuX[i] + 4 * (i & 1), 110 - 19 * row + menuY[i]);

					graphics.drawImage(itemImage, menuX[i] + 70 + 4 * (i & 1), 95 - 19 * row + menuY[i], 0);

					if (i == menuIndex)
					{
						graphics.drawImage(selectorImage, menuX[i] + 70 + 4 * (i & 1), 95 - 19 * row + menuY[i], 0);
					}

					if (menuX[i] < 0)
					{
						menuX[i] += 10;
					}

					item.draw(graphics, 35 + menuX[i], 98 - 19 * row + menuY[i], text);

					row++;

					// The choice is acted on once the top item is more than 130 px down, below the
					// screen.
					if (menuY[0] > 130)
					{
						activateMenuItem();
					}
				}

				break;

			case 110: //level select

				drawLevelSelect(graphics);

				break;

			//the splash screen
			case 112:

				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 116);
				graphics.drawImage(loadingLogo, 64, 58, Graphics.VCENTER | Graphics.HCENTER);
				// Splash timing runs in steps of 8 per frame. fadeAlpha falls from 255 to 0 over
				// the first 32 frames, holds, then rises from fadeTime 556. At fadeTime 808 it
				// reaches 252, which snaps to 255 and moves on to the second logo.
				fadeTime += 8;

				if (fadeTime >= 0 && fadeTime < 256)
				{
					fadeAlpha = 255 - fadeTime;
				}

				if (fadeTime >= 556 && fadeTime < 850)
				{
					fadeAlpha = fadeTime - 556;
				}

				if (fadeAlpha < 8)
				{
					fadeAlpha = 0;
				}

				if (fadeAlpha >= 245)
				{
					fadeAlpha = 255;
				}

				if (fadeTime >= 300 && fadeTime < 850 && fadeAlpha >= 255)
				{
					setScreen(115);
				}

				break;

			case 115:

				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 116);
				graphics.drawImage(loadingLogoAlt, 64, 58, Graphics.VCENTER | Graphics.HCENTER);

				// Counts by 8 up to 272, then by 1, and at 345 moves on to load the game images.
				if (fadeTime >= 265)
				{
					fadeTime++;

					if (fadeTime >= 345)
					{
						setScreen(116);
					}
				}

				else
				{
					fadeTime += 8;
				}

				if (fadeTime >= 0 && fadeTime < 256)
				{
					fadeAlpha = 255 - fadeTime;
				}

				break;

			case 109:

				break;

			case 117: //draw progress 

				graphics.setColor(0);
				graphics.setClip(0, 0, 128, 116);
				graphics.fillRect(0, 0, 128, 116);
				// Shows strings[17] followed by loadPercent and a percent sign.
				font.drawString(strings[17] + " " + loadPercent + "%", 64, 58, Graphics.TOP | Graphics.HCENTER);
				break;

			case 103: //help rules

			case 104: //about

				drawScrollableText(graphics, textRows);
				drawMenuButton(graphics);
				break;

			case 201: //name entry

				drawNameEntry(graphics);
				break;

			case 202: //high scores

				drawHighScores(graphics);
				break;
		}
	}

	private void drawMenuButton(Graphics graphics)
	{
		// The 15x15 clip shows the part of menuIcon from 15 to 29 px across, because the image
		// starts 15 px left of the clip.
		graphics.setClip(108, 99, 15, 15);
		graphics.drawImage(menuIcon, 93, 99, 0);
	}

	private void drawPauseIcon(Graphics graphics)
	{
		if (screen != 2)
		{
			return;
		}

		graphics.setClip(0, 0, 128, 116);
		graphics.drawImage(pauseIcon, 108, 99, 0);
	}

	private void drawScrollableText(Graphics graphics, byte[][] text)
	{
		graphics.drawImage(backgroundImage, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(103, 91, 25, 25);
		graphics.setColor(83, 27, 34);
		graphics.fillRect(0, 0, 128, 112);
		graphics.setColor(0xFFC066);
		graphics.drawRect(2, 2, 123, 107);

		// Number of rows that fit the 90-px text area.
		visibleRows = 90 / font.lineHeight;

		if (textMode == 0)
		{
			font.drawLines(text, 4, 8, 90, -scrollIndex * font.lineHeight, Graphics.BASELINE | Graphics.LEFT, true);
		}

		else
		{
			font.drawLines(text, 62, 8, 90, -scrollIndex * font.lineHeight, Graphics.HCENTER, true);
		}

		canScrollUp = false;

		if (scrollIndex > 0)
		{
			canScrollUp = true;
		}

		canScrollDown = false;

		if (scrollIndex + visibleRows < text.length)
		{
			canScrollDown = true;
		}

		if (text.length > visibleRows)
		{
			// 8700 hundredths of a pixel are spread over the extra rows, so the marker runs 87 px
			// from top to last position. Example: 5 extra rows give 17 px per row.
			scrollRange = 8700 / (text.length - visibleRows);
			scrollOffset = scrollIndex;
			graphics.setClip(0, 0, 128, 116);
			graphics.setColor(0xE88A03);
			graphics.drawLine(121, 10, 121, 97);
			font.drawString("*", 120, 5 + scrollOffset * scrollRange / 100, Graphics.BASELINE | Graphics.HCENTER);
		}
	}

	/**
	 * Sets flags that run reads on the next frame. On the splash screens, any key skips to the
	 * next screen.
	 */
	public final void keyPressed(int key)
	{
		switch (screen)
		{
			case 112: //intro

				setScreen(115);
				break;

			case 115: //intro

				setScreen(116);
				break;
		}

		// The sign of the soft key codes 21 and 22 is ignored.
		if (Math.abs(key) == 21)
		{
			confirmKey = true;
		}

		if (Math.abs(key) == 22)
		{
			backKey = true;
		}

		if (key == Canvas.KEY_STAR)
		{
			confirmKey = true;
		}

		if (key == Canvas.KEY_POUND)
		{
			backKey = true;
		}

		// Keys 1 and 3 press left or right together with up, for a diagonal jump.
		if (key == Canvas.KEY_NUM1)
		{
			leftKey = true;
			upKey = true;
		}

		if (key == Canvas.KEY_NUM3)
		{
			rightKey = true;
			upKey = true;
		}

		if (getGameAction(key) == Canvas.LEFT)
		{
			leftKey = true;
		}

		if (getGameAction(key) == Canvas.RIGHT)
		{
			rightKey = true;
		}

		if (getGameAction(key) == Canvas.UP)
		{
			upKey = true;
		}

		if (getGameAction(key) == Canvas.DOWN)
		{
			downKey = true;
		}

		// keyLocked swallows one fire press.
		if (getGameAction(key) == Canvas.FIRE)
		{
			fireKey = true;

			if (keyLocked)
			{
				fireKey = false;
				keyLocked = false;
			}
		}
	}

	/**
	 * Clears held-direction flags. Confirm and back are cleared only when a screen uses them or
	 * setScreen runs.
	 */
	public final void keyReleased(int key)
	{
		if (getGameAction(key) == Canvas.LEFT)
		{
			leftKey = false;
		}

		if (getGameAction(key) == Canvas.RIGHT)
		{
			rightKey = false;
		}

		if (getGameAction(key) == Canvas.UP)
		{
			upKey = false;
		}

		if (getGameAction(key) == Canvas.DOWN)
		{
			downKey = false;
		}

		if (getGameAction(key) == Canvas.FIRE)
		{
			fireKey = false;
		}

		if (key == Canvas.KEY_NUM1)
		{
			leftKey = false;
			upKey = false;
		}

		if (key == Canvas.KEY_NUM3)
		{
			rightKey = false;
			upKey = false;
		}
	}

	/**
	 * Runs the action of the highlighted menu item. Rules and about wrap their text at 120 px and
	 * restart scrolling from the top.
	 */
	private void activateMenuItem()
	{
		int action = getMenuItem(menuIndex).action;

		switch (action)
		{
			case 8:

				setScreen(114);
				break;

			case 5: // quit

				saveData.save();
				stopGame();
				midlet.quit();

				break;

			case 0: // level select

				setScreen(110);
				break;

			case 4: // about

				setScreen(104);
				scrollIndex = 0;
				textRows = font.wrapText(helpTexts[2], 120);
				textMode = 1;
				break;

			case 1: //instructions

				setScreen(103);
				scrollIndex = 0;
				textRows = font.wrapText(helpTexts[0], 120);
				textMode = 0;
				break;

			case 6: //resume

				setScreen(2);
				break;

			case 7: //high scores

				setScreen(202);
				break;
		}
	}

	/**
	 * Moves each live particle by its velocity scaled by 15/100, then adds a random drift of -2..2
	 * sideways and -1..3 downward, so particles slow unevenly and tend to fall. Life drops by 1
	 * per frame, and at 0 the slot is freed.
	 */
	private void updateParticles()
	{
		for (int i = 0; i < 100; i++)
		{
			velX = randomInt(5) - 2;
			velY = randomInt(5) - 1;

			if (particleActive[i])
			{
				particleX[i] += particleVX[i] * particleFactor / particleDivisor;
				particleY[i] += particleVY[i] * particleFactor / particleDivisor;

				particleVX[i] += velX;
				particleVY[i] += velY;

				particleLife[i]--;

				if (particleLife[i] <= 0)
				{
					particleActive[i] = false;
				}
			}
		}
	}

	private void drawParticles(Graphics graphics)
	{
		graphics.setClip(0, 0, 128, 116);

		for (int i = 0; i < 100; i++)
		{
			if (particleActive[i])
			{
				final int x = particleX[i];
				final int y = particleY[i];

				switch (particleColor[i])
				{
					case 0:

						graphics.setColor(0x1eff00);
						break;

					case 1:

						// Green fades with remaining life: at life 8 the particle is yellow, at 4
						// orange (255, 127, 0), and near 0 red.
						particleColorTemp = 255 * particleLife[i] / 8;
						graphics.setColor(255, particleColorTemp, 0);
						break;

					case 2:

						graphics.setColor(255 * particleLife[i] / 8, 255, 255 * particleLife[i] / 8);
						break;
				}

				graphics.fillRect(x, y, particleSize[i], particleSize[i]);
			}
		}
	}

	/**
	 * kind 1 spreads count particles within 20 px of the point, with wider and mostly sideways
	 * speeds and a life of 5 to 7. Any other kind spreads them within 10 px, with speeds -15..14
	 * and a life of 3 to 7. Sizes run from 1 to sizeRange.
	 */
	public final void spawnParticles(int x, int y, int kind, int color, int sizeRange, int count)
	{
		if (kind == 1)
		{
			for (int p = 0; p < count; p++)
			{
				particleX[particleIndex] = x + randomInt(40) - 20;
				particleY[particleIndex] = y + randomInt(40) - 20;
				particleSize[particleIndex] = randomInt(sizeRange) + 1;

				particleVX[particleIndex] = randomInt(80) - 40;
				particleVY[particleIndex] = randomInt(40) - 20;

				particleLife[particleIndex] = randomInt(3) + 5;
				particleActive[particleIndex] = true;

				particleColor[particleIndex] = color;

				particleIndex++;

				if (particleIndex >= 100)
				{
					particleIndex = 0;
				}
			}
		}

		else
		{
			for (int p = 0; p < count; p++)
			{
				particleX[particleIndex] = x + randomInt(20) - 10;
				particleY[particleIndex] = y + randomInt(20) - 10;
				particleSize[particleIndex] = randomInt(sizeRange) + 1;

				particleVX[particleIndex] = randomInt(30) - 15;
				particleVY[particleIndex] = randomInt(30) - 15;

				particleLife[particleIndex] = randomInt(5) + 3;
				particleActive[particleIndex] = true;

				particleColor[particleIndex] = color;

				particleIndex++;

				if (particleIndex >= 100)
				{
					particleIndex = 0;
				}
			}
		}
	}

	/**
	 * Returns 0 to bound - 1: the remainder's magnitude is below bound, and abs makes it
	 * non-negative. bound must be positive.
	 */
	public static int randomInt(int bound)
	{
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Switches screen. Entering 110 reloads the unlocked level and puts the cursor on level 0.
	 * Entering 1 frees level images, resets the menu animation and drops any pending level change.
	 * Entering 112 or 115 restarts the fade count.
	 */
	public final void setScreen(int screen)
	{
		this.screen = screen;

		// Confirm, back and fire belong to the screen they were pressed on. Kept, they would act on
		// the next one: a back pressed to skip a logo or during loading quit from the main menu,
		// and a fire opened Play.
		confirmKey = false;
		backKey = false;
		fireKey = false;

		if (this.screen == 110)
		{
			maxLevelReached = saveData.progress[2];
			menuCursor = 0;
		}

		if (screen == 1)
		{
			releaseImages();
			resetMenu();
			pendingLevelChange = false;
		}

		if ((this.screen == 115) ||
				(this.screen == 112))
		{
			fadeTime = 0;
		}
	}

	@Override
	public final synchronized void hideNotify()
	{
		// Hiding the canvas during play drops back to the main menu. It waits for a frame being
		// drawn, whose images it frees.
		if (screen == 2)
		{
			setScreen(1);
			menuIndex = 0;
		}
	}
}
