/*
 * Runs a full-screen pseudo-3D downhill game on a 240x320 canvas. A background thread repaints
 * about every 100 ms, and paint picks what to draw from screenState: splash, loading animation,
 * main menu, stage selection, help, service text, ranking or the race itself. keyPressed and
 * keyReleased only change fields such as screenState, lastKey and the menu indices, and the next
 * paint acts on them. During a race, updateGame turns the stage's curve table into 23 depth rows,
 * moves pooled sprites toward the player, resolves collisions and spawns, and queues every
 * drawable thing in a depth-sorted effect list that drawEffects projects onto the road. High
 * scores and a one-byte stage record are kept in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Chooses how the in-game menu draws. 1 (set by showNotify or by leaving help) redraws the
	 * frozen race scene behind the menu. 0 (set by the soft key during a race) draws only the menu
	 * boxes over what is already on screen.
	 */
	private int pauseMode;
	private int menuIndex = 0;
	private int subMenuIndex = 0;
	/**
	 * Serves two screens. On the loading screen it counts frames from 0 to 97, shown as a
	 * percentage. On the ranking screen it cycles 0..2 to time the blink toggle.
	 */
	private int loadProgress = 0;
	/**
	 * Stage saved when the canvas is hidden; initSettings restores it into currentStage and clears
	 * it.
	 */
	private int savedStage = 0;
	/**
	 * Nine scores kept in descending order, mirrored one-to-one in records 1..9 of the "altraskee"
	 * store.
	 */
	private int[] highScores = new int[9];
	private int newRank = -1; // Index of the record scored, -1 indicates not in the record
	private boolean showIntro = true;
	private boolean rankBlink = false;
	/**
	 * True after DOWN lowers speed from 2 to 1. It is cleared by releasing key code -2 or by
	 * pressing DOWN at speed 1. While it is true, drawEffects replaces every player image (ids
	 * 100-199) with the cycling dragFrames.
	 */
	private boolean dragHeld;
	/**
	 * musicOn is the user's setting. musicPlaying tracks whether bgmPlayer was last started, and
	 * stopMusic leaves it true so that showNotify can restart the music.
	 */
	private boolean musicOn = true;
	private boolean musicPlaying = false;
	private boolean inGameMenu = false;
	private boolean effectsOn = true;
	/**
	 * One-shot request to black out the screen. beginFrame returns it and clears it, so only the
	 * first frame after a reset is cleared.
	 */
	private boolean clearScreen = true;
	private boolean slideActive;
	private boolean selectionShown;
	/**
	 * Vertical offsets into menu.png, one row per main-menu option, indexed by menuIndex. The
	 * music row is shifted 13 px further to show its "off" variant.
	 */
	private static int[] menuYOffsets = { 91, 65, 78, 39, 130, 26 };
	private static int[] pauseMenuYOffsets;

	// 当前屏幕上最多同时存在32个对象
	private Sprite[] sprites = new Sprite[32];
	/**
	 * Help page index from 0 to 9. Pages 0-8 scroll the story text one 10-character line per step;
	 * page 9 shows the three item descriptions.
	 */
	private byte helpScroll;
	private Random random = new Random();
	/**
	 * Separate generator so that snow placement does not change the sequence that randomRange
	 * draws for spawning.
	 */
	private Random snowRandom = new Random();

	// 背景音乐
	private Player bgmPlayer = null;

	// 游戏结束音乐
	private Player gameOverPlayer = null;
	/**
	 * Time of the last System.gc from requestGc, used to space collections.
	 */
	private long lastGcTime = 0L;
	/**
	 * Time of the last one-second tick of gameOverCountdown, and also the time the bonus count
	 * finished.
	 */
	private long lastTickTime;
	/**
	 * Running sum of the negated curve values passed so far. The backdrop layers shift by
	 * scrollOffset scaled by their width/160, which gives parallax on curves.
	 */
	private int scrollOffset = 0;
	/**
	 * Scratch trapezoid corners reused for every road stripe: points 0-1 are the far edge, points
	 * 2-3 the near edge.
	 */
	private int[] polyX = new int[4];
	private int[] polyY = new int[4];
	/**
	 * One entry per depth row 0..22: [0] is the road centre's screen x offset and [1] the summed
	 * curve value up to that row. It is rebuilt every race frame.
	 */
	private int[][] terrainPoints = null;
	private int goalSpawned = 0;
	private int flashFrames = 0;
	private int pauseOption = 0;
	private int lastResult;
	// 当前画面状态：-3->关卡选择画面；-2->启动画面；-1->加载画面；0->主菜单；2->游戏中；97->排行榜；98->帮助；99->客服信息
	private int screenState = -2;
	/**
	 * Offsets added to most draw coordinates and clip rectangles; initSettings zeroes them.
	 */
	private int shakeX = 0;
	private int shakeY = 0;
	/**
	 * Set when "resume" is picked in the in-game menu. The next race frame skips the '0' jump
	 * check and clears it, so the key press that closed the menu cannot also start a jump.
	 */
	private int resumeFlag;
	/**
	 * Becomes 1 once the track end is on screen. While it is 1 the soft key no longer opens the
	 * in-game menu.
	 */
	private int stageFinished;
	/**
	 * Counts frames after the bonus count finishes, and moves stageState to 3 when it passes 21.
	 * While it is nonzero the score only shows on frames where it is a multiple of 3, which makes
	 * it blink.
	 */
	private int fadeCounter;
	/**
	 * Last raw key code pressed. 42 is the value keyReleased and race start restore, and
	 * updateGame keeps steering or accelerating only while a key stays in here.
	 */
	private int lastKey = 42;
	private int lastKeyCode = -1;
	private int gameOverTicks = 0;
	/**
	 * Per-key state indexed by bit position. Indices 16-19 act as directions, 20 as select and 22
	 * as back/pause. The title and intro loops test these for a value of 1.
	 */
	private int[] keyStates = new int[23];
	private int idleFrames = 0;
	/**
	 * The effect pool is a set of parallel arrays with room for 64 entries. Each entry holds an
	 * image-id sequence, the number of frames in it, a lateral x, a distance y and a height.
	 * addEffect keeps the entries sorted from far to near.
	 */
	private int effectCount;
	private int[][] effectImages = new int[64][];
	private int[] effectSizes = new int[64];
	private int effectFrameCount;
	private int[] effectX = new int[64];
	private int[] effectY = new int[64];
	private int[] effectHeights = new int[64];
	/**
	 * Score. Almost every addition clamps it at 999999 so it fits the six-digit HUD counter.
	 */
	private int score;
	/**
	 * Time budget in the same units as distanceTravelled. It starts at 2999, so the HUD shows 299.
	 * Time pickups add 50, each crash frame removes 3, and the race ends when distanceTravelled
	 * exceeds it.
	 */
	private int goalDistance;
	/**
	 * Increases by one each unfrozen frame until the track end. While it is 11 or less, the first
	 * frames of a race, steering and jumping are ignored and keys go to the in-game menu handler.
	 */
	private int distanceTravelled;
	/**
	 * Lateral position, clamped to -130..130 each frame. 0 is the road centre.
	 */
	private int playerX;
	/**
	 * Player's distance in the effect list. It is 160 after resetPlayer and moves 100 further at
	 * some end-of-track frames.
	 */
	private int playerY;
	/**
	 * Height above the road. 0 means on the ground and enables steering.
	 */
	private int playerHeight;
	/**
	 * Lateral velocity. It decays by 9/10 each ground frame and is clamped to -10..10 while
	 * controls are active.
	 */
	private int steerSpeed;
	/**
	 * Track entries advanced per frame: 1 normally, 2 after UP or an item of type 3, 0 late in a
	 * crash or at the finish.
	 */
	private int speed;
	/**
	 * Added to height each frame, then reduced by 8. A '0' jump at 20 gives heights 20, 32, 36,
	 * 32, 20 and lands on the sixth frame.
	 */
	private int jumpVelocity;
	/**
	 * 0 while racing normally. A crash sets 1, and it counts up only on ground frames until 25,
	 * when the player is reset.
	 */
	private int crashTimer;
	/**
	 * 1 when steering and jump input are accepted. A crash clears it and resetPlayer sets it
	 * again.
	 */
	private int crashFlag;
	/**
	 * Lean from -2 to 2. It picks the lean sprite and returns one step toward 0 on each ground
	 * frame without a steering key.
	 */
	private int steerTilt = 0;
	/**
	 * Index into the stage's curve table. It advances speed entries per frame and stops at the
	 * last entry.
	 */
	private int trackPosition;
	/**
	 * End-of-track phase: 0 racing, 1 coasting past the end, 2 converting leftover time into
	 * score, 3 finished.
	 */
	private int stageState;
	private int gameOverState;
	private int pauseState;
	private int[] digitKeys = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	private int[] sequenceKeys = new int[10];
	/**
	 * Trick sequence phase: 0 none, 1 launched by a ramp, 2 typing the digit sequence, 3 showing
	 * the success pose for 8 frames.
	 */
	private int comboState = 0;
	private int comboTimer = 0;
	private int scoreFlashTimer = 0;
	private int comboCount = 0;
	/**
	 * Time bar for the digit sequence. Each frame and each key press add 2 + speed - boostFlag,
	 * and the attempt ends at 128.
	 */
	private int comboMeter = 0;
	private int bonusScore = 0;
	private int comboTier = 0;
	/**
	 * Digit-sequence length for each tier chosen at random by comboTier.
	 */
	private static int[] comboLengths;
	private int animFrame = 0;
	private int crashAnimFrame = 0;
	/**
	 * Base launch speed from a ramp: 32, or 37 after an item of type 4, until resetPlayer.
	 */
	private int jumpPower = 32;
	private int boostFlag;
	private int bonusFlag;
	private int starFlag;
	/**
	 * The ramp schedule is trackLength / (2 * spawnIntervals[stage]) * spawnStep. spawnStep moves
	 * by 2, so ramps fall at odd multiples of that quotient, and spawnToggle marks that the
	 * current ramp is placed.
	 */
	private int spawnStep = 1;
	private int spawnToggle = 0;
	/**
	 * Frames spent past the track end. It picks the finish pose, and once it passes 10 the bonus
	 * count starts.
	 */
	private int landingCount = 0;
	/**
	 * Frames of crash immunity after a reset. The player sprite is drawn only on even values,
	 * which makes it blink.
	 */
	private int invulnFrames = 0;
	/**
	 * Seconds to wait after the finish or game over before FIRE is accepted. It starts at 3 for
	 * each race.
	 */
	private int gameOverCountdown;
	private int currentStage = 0;
	private int messageTimer = 0;
	private int loadingFrames;
	/**
	 * Working coordinates for building the loading-screen trail; trackWidthUnit sets its size.
	 */
	private int trackLeft = 10;
	private int trackWidthUnit = 25;
	private int[][] bestTimes = new int[3][10];
	/**
	 * Fifty flakes as [x, y, drift kind 0..4, shape 0..2], created when a race starts.
	 */
	private int[][] snowflakes;
	/**
	 * Eight [x, y] points of the loading animation. Every fourth frame they rotate by one place,
	 * so the dots appear to circle.
	 */
	private int[][] trailPoints;
	/**
	 * Crosshair target for each of the five stages on the selection screen: [0] is measured from
	 * the right edge, [1] from the top.
	 */
	private int[][] menuTargets = { { 56, 74 }, { 165, 116 }, { 70, 198 }, { 56, 252 }, { 96, 298 } };
	private int[] menuSlidePos;
	private int menuSelection;
	private int slideFrames;
	/**
	 * Track entries per minimap point. It is set to 1 at race start, so there is one point per
	 * curve entry.
	 */
	private int stepSize;
	private int turnCount;
	private int straightCount;
	/**
	 * Minimap state. minimapPath holds one pixel per curve entry, starting at minimapCorner.
	 * minimapScroll shifts the path so that minimapMarker, the player's point, sits in the middle
	 * of the 50x50 box.
	 */
	private int[] minimapScroll;
	private int minimapIndex;
	private int minimapFrame;
	private int[][] minimapPath;
	private int[] minimapCorner;
	private int[] minimapMarker;
	// 小地图转弯时每一步的偏移量
	private int[][] turnTable;
	private String helpText;
	// 客服提示文字
	private String[] serviceTexts;

	// 道具说明文字
	private String[] skillTexts;
	private Font gameFont;
	private Font loadingFont;
	// 各关卡的对象种类表
	private int[][] spawnTypes;

	// 对象碰撞范围：横向、纵向、高度
	private int[][] hitBoxes;

	// 各关卡跳台出现的间隔
	private int[] spawnIntervals;

	// 各关卡对象出现概率
	private int[][] spawnChances;

	// 各对象种类的图片ID
	private int[][][] tileFrames;

	// 根据与摄像头的距离映射屏幕纵向位置
	private int[] depthScale;

	// 根据与摄像头的距离映射赛道半宽
	private int[] depthWidths;

	// 各种弯度赛道偏移量
	private int[] slopeSteps;

	// 各关卡赛道中间线的偏离值表
	private int[][] trackSegments;

	// 各关卡赛道的总长度
	private int[] trackLengths;
	/**
	 * Per-stage curve tables. 0 is straight, 1 is a right-hand curve and -1 a left-hand curve;
	 * each array's length equals the stage's trackLengths entry.
	 */
	private int[] trackMapOne;
	private int[] trackMapTwo;
	private int[] trackMapThree;
	private int[] trackMapFour;
	private int[] trackMapFive;

	// 各关卡赛道颜色渐变（起始/结束）
	private int[][][] gradientFrom;
	private int[][][] gradientTo;

	// 各关卡远景图片ID
	private int[][] backdropImageIds;
	private byte splashFrames;
	/**
	 * Image caches filled by loadImage. getImage maps ids below 100 to spriteImages, ids 100-199
	 * to altImages and ids 200 and up to sideImages.
	 */
	private Image[] spriteImages;
	private Image[] altImages;
	private Image[] sideImages;
	private Image menuSprite;
	private Image rankScreenBg;
	private Image snowImage;
	private Image menuBackground;
	private Image helpBg;
	private Image backBtnImg;
	private Image bonusIcon;
	private Image labelImage;
	private Image scoreLabelImage;
	private Image serviceIcon;
	private Image skillIcon;
	private Image bannerImage;
	private Image[] dragFrames;
	private Image[] skillFrames;
	private String helpDefaultText;

	static {
		pauseMenuYOffsets = new int[] { 0, 65, 78, 13, 26 };
		comboLengths = new int[] { 5, 6, 4 };
	}

	/**
	 * Fills the tables first, then loads assets and builds track references, then starts the
	 * repaint thread, which first paints only the splash and loading screens that use none of the
	 * race state. Sprites and music are set up afterwards.
	 */
	public GameCanvas() {
		turnTable = new int[][] { { 0, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 },
				{ 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0 } };
		// Lines of the service screen, drawn 32 px apart.
		serviceTexts = new String[] { "感谢您的使用！", "客服电话：", "4000-000-0000", "" };
		skillTexts = new String[] { "增加主角的总时间", "增加主角前进速度", "奖励主角一定分数" };
		spawnTypes = new int[][] { { 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 },
				{ 0, 1, 2, 3, 4, 5, 6 }, { 0, 1, 2, 3, 4, 5, 6 } };
		// Collision box for each sprite type: lateral half-width, depth window behind the sprite,
		// and the height clearance needed to jump over it.
		hitBoxes = new int[][] { { 25, 200, 20 }, { 20, 200, 40 }, { 20, 200, 20 }, { 30, 250, 20 }, { 20, 200, 20 },
				{ 20, 200, 20 }, { 25, 250, 20 }, { 20, 200, 20 }, { 20, 0, 100 } };
		spawnIntervals = new int[] { 3, 4, 5, 2, 5 };
		// Spawn odds for each stage: [0] gives a 1-in-(n+1) chance per frame, [1] is the
		// percentage chance of an obstacle rather than an item, and [2]-[5] are roll thresholds
		// from 0 to 100 used to pick the type.
		spawnChances = new int[][] { { 5, 65, 50, 25, 50, 75 }, { 4, 75, 60, 60, 70, 80 }, { 3, 80, 70, 70, 80, 90 },
				{ 4, 75, 60, 60, 70, 80 }, { 3, 80, 70, 70, 80, 90 } };
		// Six image ids per sprite type, from near to far, chosen by distance in drawEffects. Type
		// 7 is also used as the shadow under anything airborne.
		tileFrames = new int[][][] { { { 0, 1, 2, 3, 4, 5 } }, { { 6, 7, 8, 9, 10, 11 } },
				{ { 18, 19, 20, 21, 22, 23 } }, { { 12, 13, 14, 15, 16, 17 } }, { { 54, 55, 56, 57, 58, 59 } },
				{ { 24, 25, 26, 27, 28, 29 } }, { { 48, 49, 50, 51, 52, 53 } }, { { 30, 31, 32, 33, 34, 35 } },
				{ { 36, 37, 38, 39, 40, 41 } } };
		// Screen y below the horizon (y 160) for each depth row, with 100 distance units per row.
		// Row 0 is the nearest, 192 px below the horizon, and row 22 sits on it.
		depthScale = new int[] { 192, 169, 147, 131, 115, 102, 89, 78, 67, 57, 48, 40, 33, 27, 22, 17, 14, 11, 8, 4,
				3, 1, 0 };
		depthWidths = new int[23];
		for (int i = 0; i < 23; i++) {
			// Road half-width scales with depth and has a 26 px floor. Row 0 gives 84*192/192+26 =
			// 110, row 10 gives 84*48/192+26 = 47, and row 22 gives 26.
			depthWidths[i] = 84 * depthScale[i] / depthScale[0] + 26;
		}
		// Lateral offset indexed by the absolute summed curve of a row. updateGame scales it by
		// that row's height on screen divided by 160, so sharper accumulated bends push farther
		// rows farther sideways.
		slopeSteps = new int[] { 0, 0, 0, 5, 10, 15, 20, 25, 30, 37, 45, 52, 60, 67, 75, 85, 95, 105, 115, 125, 135,
				147, 160, 172, 185, 197, 210, 0, 0, 0, 0, 0 };
		trackSegments = new int[5][];
		trackLengths = new int[5];

		// Each fillTrack range marks a run of curve entries; entries left at 0 are straight.
		trackMapOne = new int[225];
		fillTrack(trackMapOne, 0, 19, -1);
		fillTrack(trackMapOne, 45, 64, 1);
		fillTrack(trackMapOne, 65, 84, -1);
		fillTrack(trackMapOne, 95, 114, 1);
		fillTrack(trackMapOne, 180, 199, -1);

		trackMapTwo = new int[785];
		fillTrack(trackMapTwo, 40, 59, -1);
		fillTrack(trackMapTwo, 80, 99, 1);
		fillTrack(trackMapTwo, 120, 129, -1);
		fillTrack(trackMapTwo, 130, 139, 1);
		fillTrack(trackMapTwo, 140, 149, -1);
		fillTrack(trackMapTwo, 200, 219, 1);
		fillTrack(trackMapTwo, 235, 244, -1);
		fillTrack(trackMapTwo, 285, 289, 1);
		fillTrack(trackMapTwo, 290, 294, -1);
		fillTrack(trackMapTwo, 375, 384, 1);
		fillTrack(trackMapTwo, 435, 454, -1);
		fillTrack(trackMapTwo, 530, 549, 1);
		fillTrack(trackMapTwo, 615, 634, -1);
		fillTrack(trackMapTwo, 705, 714, 1);
		fillTrack(trackMapTwo, 715, 724, -1);
		fillTrack(trackMapTwo, 755, 759, 1);
		fillTrack(trackMapTwo, 760, 764, -1);

		trackMapThree = new int[905];
		fillTrack(trackMapThree, 30, 49, -1);
		fillTrack(trackMapThree, 50, 59, 1);
		fillTrack(trackMapThree, 80, 99, 1);
		fillTrack(trackMapThree, 110, 129, -1);
		fillTrack(trackMapThree, 185, 194, 1);
		fillTrack(trackMapThree, 195, 209, -1);
		fillTrack(trackMapThree, 235, 239, -1);
		fillTrack(trackMapThree, 240, 244, 1);
		fillTrack(trackMapThree, 270, 289, 1);
		fillTrack(trackMapThree, 325, 344, -1);
		fillTrack(trackMapThree, 355, 364, 1);
		fillTrack(trackMapThree, 365, 374, -1);
		fillTrack(trackMapThree, 405, 409, 1);
		fillTrack(trackMapThree, 410, 414, -1);
		fillTrack(trackMapThree, 450, 469, 1);
		fillTrack(trackMapThree, 500, 519, -1);
		fillTrack(trackMapThree, 600, 609, 1);
		fillTrack(trackMapThree, 610, 619, -1);
		fillTrack(trackMapThree, 660, 669, 1);
		fillTrack(trackMapThree, 725, 734, -1);
		fillTrack(trackMapThree, 735, 744, 1);
		fillTrack(trackMapThree, 745, 754, -1);
		fillTrack(trackMapThree, 755, 764, 1);
		fillTrack(trackMapThree, 765, 774, -1);
		fillTrack(trackMapThree, 775, 784, 1);
		fillTrack(trackMapThree, 785, 794, -1);
		fillTrack(trackMapThree, 795, 804, 1);
		fillTrack(trackMapThree, 805, 814, -1);
		fillTrack(trackMapThree, 815, 824, 1);
		fillTrack(trackMapThree, 825, 834, -1);
		fillTrack(trackMapThree, 835, 844, 1);
		fillTrack(trackMapThree, 860, 864, -1);
		fillTrack(trackMapThree, 865, 869, 1);
		fillTrack(trackMapThree, 880, 884, -1);
		fillTrack(trackMapThree, 885, 889, 1);

		trackMapFour = new int[690];
		fillTrack(trackMapFour, 0, 19, -1);
		fillTrack(trackMapFour, 45, 64, 1);
		fillTrack(trackMapFour, 65, 84, -1);
		fillTrack(trackMapFour, 95, 114, 1);
		fillTrack(trackMapFour, 180, 199, -1);
		fillTrack(trackMapFour, 225, 244, -1);
		fillTrack(trackMapFour, 245, 284, 1);
		fillTrack(trackMapFour, 285, 324, -1);
		fillTrack(trackMapFour, 375, 394, 1);
		fillTrack(trackMapFour, 395, 414, -1);
		fillTrack(trackMapFour, 415, 434, 1);
		fillTrack(trackMapFour, 435, 474, -1);
		fillTrack(trackMapFour, 475, 494, 1);
		fillTrack(trackMapFour, 495, 514, -1);
		fillTrack(trackMapFour, 515, 534, 1);
		fillTrack(trackMapFour, 610, 629, -1);
		fillTrack(trackMapFour, 630, 649, 1);

		trackMapFive = new int[1035];
		fillTrack(trackMapFive, 0, 19, -1);
		fillTrack(trackMapFive, 45, 64, 1);
		fillTrack(trackMapFive, 65, 84, -1);
		fillTrack(trackMapFive, 95, 114, 1);
		fillTrack(trackMapFive, 180, 199, -1);
		fillTrack(trackMapFive, 225, 244, 1);
		fillTrack(trackMapFive, 245, 264, -1);
		fillTrack(trackMapFive, 265, 284, 1);
		fillTrack(trackMapFive, 285, 324, -1);
		fillTrack(trackMapFive, 325, 344, 1);
		fillTrack(trackMapFive, 345, 364, -1);
		fillTrack(trackMapFive, 365, 404, 1);
		fillTrack(trackMapFive, 405, 424, -1);
		fillTrack(trackMapFive, 425, 444, 1);
		fillTrack(trackMapFive, 445, 464, -1);
		fillTrack(trackMapFive, 515, 534, 1);
		fillTrack(trackMapFive, 535, 554, -1);
		fillTrack(trackMapFive, 555, 574, 1);
		fillTrack(trackMapFive, 575, 594, -1);
		fillTrack(trackMapFive, 635, 654, -1);
		fillTrack(trackMapFive, 655, 674, 1);
		fillTrack(trackMapFive, 675, 694, -1);
		fillTrack(trackMapFive, 735, 754, -1);
		fillTrack(trackMapFive, 755, 774, 1);
		fillTrack(trackMapFive, 775, 794, -1);
		fillTrack(trackMapFive, 835, 854, -1);
		fillTrack(trackMapFive, 855, 874, 1);
		fillTrack(trackMapFive, 875, 894, -1);
		fillTrack(trackMapFive, 935, 954, -1);
		fillTrack(trackMapFive, 955, 974, 1);
		fillTrack(trackMapFive, 975, 994, -1);

		// Start and end RGB of the road gradient for each stage. Every stage here uses the same
		// pair.
		gradientFrom = new int[][][] { { { 224, 232, 232 }, { 240, 232, 240 } },
				{ { 224, 232, 232 }, { 240, 232, 240 } }, { { 224, 232, 232 }, { 240, 232, 240 } },
				{ { 224, 232, 232 }, { 240, 232, 240 } }, { { 224, 232, 232 }, { 240, 232, 240 } } };
		gradientTo = new int[][][] { { { 224, 232, 232 }, { 240, 232, 240 } },
				{ { 224, 232, 232 }, { 240, 232, 240 } }, { { 224, 232, 232 }, { 240, 232, 240 } },
				{ { 224, 232, 232 }, { 240, 232, 240 } }, { { 224, 232, 232 }, { 240, 232, 240 } } };
		// Backdrop image ids for each stage: [0] is drawn after [1], so it lies in front, and both
		// tile horizontally.
		backdropImageIds = new int[][] { { 205, 206 }, { 204, 207 }, { 204, 208 }, { 205, 209 }, { 205, 210 } };
		menuSprite = null;
		rankScreenBg = null;
		dragFrames = new Image[3];
		skillFrames = new Image[3];
		// Help text drawn when helpText is still null on the help screen.
		helpDefaultText = "\u9732\u4e1d\u51fa\u751f\u5728\u7f8e\u4e3d\u7684\u52a0\u62ff\u5927\uff0c\u4e94\u5c81\u90a3\u5e74\uff0c\u5979\u7b2c\u4e00\u6b21\u8e0f\u4e0a\u4e86\u6ed1\u96ea\u677f\uff0c\u4ece\u6b64\u5979\u5bf9\u6ed1\u96ea\u7684\u7231\u597d\u5c31\u4e00\u53d1\u4e0d\u53ef\u6536\u62fe\u3002\u5979\u6e34\u671b\u8fdb\u884c\u5168\u4e16\u754c\u7684\u6ed1\u96ea\u65c5\u884c\uff0c\u4e00\u4e2a\u5076\u7136\u7684\u673a\u4f1a\uff0c\u5979\u83b7\u5f97\u4e86\u4e16\u754c\u4e00\u5bb6\u77e5\u540d\u4f53\u80b2\u516c\u53f8\u7684\u8d5e\u52a9\uff01\u63a5\u7740\uff0c\u5979\u5f00\u59cb\u4e86\u5979\u5168\u4e16\u754c\u7684\u6ed1\u96ea\u65c5\u884c\uff0c\u4e5f\u5c06\u7b2c\u4e00\u7ad9\u653e\u5728\u4e86\u5979\u751f\u547d\u8d77\u70b9\uff0d\u52a0\u62ff\u5927\u3002\u64cd\u4f5c\u65b9\u6cd5:\u6309\u624b\u673a\u5de6\u8f6f\u952e\uff0c\u4e3b\u89d2\u5f80\u5de6\u79fb\u52a8,\u6309\u624b\u673a\u53f3\u8f6f\u952e\uff0c\u4e3b\u89d2\u5f80\u53f3\u79fb\u52a8.";

		// Enables full-screen canvas rendering.
		setFullScreenMode(true);
		// The order matters: initTrackTables must run before any race reads trackSegments, and
		// loadAssets fills the image arrays that every paint state after splash uses.
		loadAssets();
		initTrackTables();
		startThread();
		initSprites();
		startBgm();
	}

	// Sets map[from..to] (inclusive) to the given curve value.
	private static void fillTrack(int[] map, int from, int to, int value) {
		for (int i = from; i <= to; i++) {
			map[i] = value;
		}
	}

	/**
	 * Saves the stage and stops the music when the canvas is hidden. stopMusic keeps musicPlaying
	 * true, so showNotify knows to restart it.
	 */
	public final void hideNotify() {
		savedStage = currentStage;
		stopMusic();
	}

	public final void showNotify() {
		if (musicOn && musicPlaying) {
			playLooped(bgmPlayer, true);
			musicPlaying = true;
		}
		// If the canvas returns during a race, the game comes back paused in the in-game menu with
		// the frozen scene drawn behind it.
		if (screenState == 2) {
			inGameMenu = true;
			subMenuIndex = 0;
			pauseMode = 1;
			pauseState = 0;
		}
	}

	// 背景音乐初始化
	private void startBgm() {
		try {
			// The player is realized and prefetched up front so that later start calls only need
			// to begin playback. A loop count of -1 repeats it without end.
			InputStream midiStream = getClass().getResourceAsStream("/bgm.mid");
			String midiType = "audio/midi";
			bgmPlayer = Manager.createPlayer(midiStream, midiType);
			bgmPlayer.realize();
			bgmPlayer.prefetch();
			bgmPlayer.setLoopCount(-1);
		} catch (Exception e) {
			// Silently ignore music initialization failures.
		}
	}

	// 设置音乐循环播放并开始播放
	private static void playLooped(Player midiStream, boolean status) {
		try {
			// Any failure to start is swallowed, so a missing or broken player leaves the game
			// silent.
			midiStream.setLoopCount(-1);
			midiStream.start();
		} catch (Exception e) {
			return;
		}
	}

	private void loadAssets() {
		try {
			spriteImages = new Image[95];
			sideImages = new Image[22];
			altImages = new Image[23];
			// 游戏结束音效
			gameOverPlayer = Manager.createPlayer(getClass().getResourceAsStream("/gameover.mid"), "audio/midi");
			gameOverPlayer.realize();
			gameOverPlayer.prefetch();
			gameOverPlayer.setLoopCount(1);
			// "altraskee" holds the nine high scores and "stage" holds one byte. The second
			// argument true creates a store when it is missing.
			RecordStore recordStore = RecordStore.openRecordStore("altraskee", true);
			RecordStore recordStageStore = RecordStore.openRecordStore("stage", true);

			byte[] s = new byte[1];
			if (recordStageStore.getNumRecords() == 0)
				recordStageStore.addRecord(s, 0, s.length);
			recordStageStore.closeRecordStore();

			int score;
			// Tops the score store up to nine records, each a 4-byte zero written by
			// DataOutputStream. The read loop below can then fetch ids 1..9.
			if ((score = recordStore.getNumRecords()) < 9) {

				// If there aren't enough records, add default records, filling in the missing
				// entries up to 9
				ByteArrayOutputStream d = new ByteArrayOutputStream();
				new DataOutputStream(d).writeInt(0);
				for (int i = 0; i < 9 - score; i++)
					recordStore.addRecord(d.toByteArray(), 0, d.toByteArray().length);
			}
			// Each record is read back as one big-endian int into highScores. This assumes record
			// ids 1..9 are the ones present.
			for (int i = 0; i < 9; i++) {
				byte[] c = recordStore.getRecord(i + 1);
				ByteArrayInputStream fileIn = new ByteArrayInputStream(c);
				DataInputStream in = new DataInputStream(fileIn);
				highScores[i] = in.readInt();
			}
			recordStore.closeRecordStore();
			snowImage = Image.createImage("/snow.png");
			menuBackground = Image.createImage("/menuBG.png");
			menuSprite = Image.createImage("/menu.png");
			rankScreenBg = Image.createImage("/rank.png");
			helpBg = Image.createImage("/212.png");
			backBtnImg = Image.createImage("/back.png");
			bannerImage = Image.createImage("/233.png");
			bonusIcon = loadStaticImage(126);
			labelImage = loadStaticImage(124);
			scoreLabelImage = loadStaticImage(127);
			dragFrames[0] = Image.createImage("/128.png");
			dragFrames[1] = Image.createImage("/129.png");
			dragFrames[2] = Image.createImage("/130.png");
			serviceIcon = loadStaticImage(310);
			skillIcon = loadStaticImage(311);
			skillFrames[0] = Image.createImage("/124.png");
			skillFrames[1] = Image.createImage("/126.png");
			skillFrames[2] = Image.createImage("/127.png");
			// Preloads every image slot 0..94. Any exception in this method is printed and leaves
			// later fields null.
			int progress = 0;
			while (progress < 95) {
				loadImage(progress);
				progress++;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	private void startThread() {
		new Thread(this).start();
	}

	private void initSprites() {
		for (int i = 0; i < 32; i++) {
			sprites[i] = new Sprite();
			sprites[i].active = 0;
		}
	}

	private void initTrackTables() {
		trackLengths[0] = 225;
		trackLengths[1] = 785;
		trackLengths[2] = 905;
		trackLengths[3] = 690;
		trackLengths[4] = 1035;

		trackSegments[0] = trackMapOne;
		trackSegments[1] = trackMapTwo;
		trackSegments[2] = trackMapThree;
		trackSegments[3] = trackMapFour;
		trackSegments[4] = trackMapFive;
	}

	/**
	 * Reports whether a full-screen clear was requested and consumes the request.
	 */
	private boolean beginFrame() {
		boolean needsRedraw = clearScreen;
		clearScreen = false;
		return needsRedraw;
	}

	/**
	 * Collects at most once per intervalMs and returns true when it did. The now < lastGcTime test
	 * also collects if the clock went backwards. runTitleMenu and runIntro spin on it as a frame
	 * delay.
	 */
	private boolean requestGc(int intervalMs) {
		long now = System.currentTimeMillis();
		if (intervalMs <= now - lastGcTime || now < lastGcTime) {
			lastGcTime = now;
			System.gc();
			return true;
		}
		return false;
	}

	/**
	 * Loads the sprite at index, plus the matching side image (index+200) for indexes below 22 and
	 * the alt image (index+100) for indexes below 23. Indexes 67-69 get no sprite file. Returns
	 * true when a load was attempted without an exception.
	 */
	private boolean loadImage(int index) {
		if (spriteImages[index] == null) // Only create the image if it hasn't been loaded yet.
		{
			try {
				if (spriteImages[index] == null) {
					if (index < 95 && (index < 67 || index > 69))
						spriteImages[index] = Image.createImage("/" + index + ".png");
					if (index < 22)
						sideImages[index] = Image.createImage("/" + (index + 200) + ".png");
					if (index < 23)
						altImages[index] = Image.createImage("/" + (index + 100) + ".png");
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	/**
	 * Resolves an image id to one of the three caches. It returns null for ids whose slot was
	 * never loaded.
	 */
	private Image getImage(int id) {
		if (id < 100)
			return spriteImages[id];
		else if (id >= 100 && id < 200)
			return altImages[id - 100];
		else if (id >= 200)
			return sideImages[id - 200];
		return null;
	}

	private void clearKeyStates() {
		for (int i = 0; i < 23; i++)
			keyStates[i] = 0;
	}

	private void updateKeyStates() {
		int i = 0;
		while (i < 23) {
			int n = 1 << i;
			if ((0 & n) == 0)
				keyStates[i] = 0;
			if ((0 & n) != 0)
				keyStates[i] = 1;
			else if ((0 & n) != 0)
				keyStates[i]++;
			i++;
		}

		// Counts consecutive frames with a directional key held; otherwise resets.
		if (keyStates[16] + keyStates[18] + keyStates[17] + keyStates[19] + keyStates[4] + keyStates[6]
				+ keyStates[2] + keyStates[8] > 0) {
			idleFrames++;
			return;
		}
		idleFrames = 0;
	}

	private int getKeyState(int searchKey) {
		return keyStates[searchKey];
	}

	/**
	 * Stops the background music and waits 500 ms. It does not clear musicPlaying, which is what
	 * lets showNotify resume after hideNotify.
	 */
	private void stopMusic() {
		if (musicPlaying) {
			try {
				bgmPlayer.stop();
				Thread.sleep(500L);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a value from min to max inclusive, for example -3..3 for randomRange(-3, 3). It
	 * returns 0 whenever max is not above min.
	 */
	private int randomRange(int min, int max) {
		if (max <= min) {
			return 0;
		}
		return abs(random.nextInt()) % (max - min + 1) + min;
	}

	private static int abs(int value) {
		if (value < 0) {
			return 0 - value;
		}
		return value;
	}

	private static int max(int a, int b) {
		if (a < b) {
			return b;
		}
		return a;
	}

	private static int min(int x, int y) {
		if (x < y) {
			return x;
		}
		return y;
	}

	// Draws one page of the help text, 10 characters per line and 11 lines per page.
	private static int drawTextPage(Graphics g, String text, byte page, byte columns, byte rows, int lineHeight) {
		// Each page step moves the start 10 characters, one line, and up to 110 characters, 11
		// lines, are drawn from there. Characters sit 16 px apart starting at (40, 45) with 22 px
		// rows, and spaces are drawn as '#'.
		char[] s = text.toCharArray();
		int start = page * 10;
		int end = start + 110 > s.length ? s.length : start + 110;
		int column = 0;
		int row = 0;
		for (int i = start; i < end; i++) {
			if (s[i] == '\n') {
				row++;
				column = 0;
			} else {
				// Wraps to a new row after every 10 characters. A newline starts a row and resets
				// the column.
				if (column % 10 == 0 && column != 0)
					row++;
				if (s[i] == ' ')
					g.drawChar('#', 40 + 16 * (column % 10), 45 + row * 22, Graphics.TOP | Graphics.LEFT);
				else
					g.drawChar(s[i], 40 + 16 * (column % 10), 45 + row * 22, Graphics.TOP | Graphics.LEFT);
				column++;
			}
		}
		// Returns the text length in 10-character lines.
		return s.length / 10;
	}

	/**
	 * Paints one frame for the current screenState. Several states also advance their own
	 * animation counters or switch screenState here, so each paint both updates and draws.
	 */
	public final synchronized void paint(Graphics g) {
		if (screenState == -3) {
			slideFrames++;
			// Slides the crosshair toward the chosen stage's target by 8 px per frame, x first and
			// then y. From stage 0 (56,74) to stage 1 (165,116) this takes 14 frames for x and 6
			// for y. When both match, input is unlocked and the selection is shown.
			if (menuSlidePos[0] != menuTargets[menuSelection][0]) {
				if (menuTargets[menuSelection][0] > menuSlidePos[0]) {
					menuSlidePos[0] = menuSlidePos[0] + 8 < menuTargets[menuSelection][0] ? menuSlidePos[0] + 8
							: menuTargets[menuSelection][0];
				} else {
					menuSlidePos[0] = menuSlidePos[0] - 8 > menuTargets[menuSelection][0] ? menuSlidePos[0] - 8
							: menuTargets[menuSelection][0];
				}
			} else if (menuSlidePos[1] != menuTargets[menuSelection][1]) {
				if (menuTargets[menuSelection][1] > menuSlidePos[1]) {
					menuSlidePos[1] = menuSlidePos[1] + 8 < menuTargets[menuSelection][1] ? menuSlidePos[1] + 8
							: menuTargets[menuSelection][1];
				} else {
					menuSlidePos[1] = menuSlidePos[1] - 8 > menuTargets[menuSelection][1] ? menuSlidePos[1] - 8
							: menuTargets[menuSelection][1];
				}
			} else {
				slideActive = false;
				selectionShown = true;
			}
			drawImage(g, getImage(212), 0, 0);
			g.setColor(16777215);
			// The horizontal line sits at the target y, and the vertical line at 240 minus the
			// stored x, so menuTargets x values count from the right edge.
			drawLineAt(g, 0, menuSlidePos[1], 240, menuSlidePos[1]);
			drawLineAt(g, 240 - menuSlidePos[0], 0, 240 - menuSlidePos[0], 320);
			drawImage(g, getImage(215), 10, 8);
			if (menuSelection == 4)
				drawImage(g, getImage(217 + menuSelection), 24, 18);
			else
				drawImage(g, getImage(217 + menuSelection), 16, 18);
			// The label for stages 0 and 1 opens to the right of the crosshair using the banner
			// image; the other stages open to the left. getImage(211) is cut into 11 px cells
			// picked by menuSelection.
			if (selectionShown) {
				if (menuSelection != 0 && menuSelection != 1) {
					drawImage(g, getImage(213), 240 - menuSlidePos[0] - getImage(213).getWidth() + 20,
							menuSlidePos[1] - getImage(213).getHeight());
					drawAligned(g, getImage(211), 240 - menuSlidePos[0]
							- (getImage(213).getWidth() - 11 >> 1) + 22,
							menuSlidePos[1] - (getImage(213).getHeight() - 35 >> 1) - 2, menuSelection * 11,
							Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					drawImage(g, bannerImage, 240 - menuSlidePos[0] + 8, menuSlidePos[1] - 45);
					drawAligned(g, getImage(211), 240 - menuSlidePos[0]
							+ (getImage(213).getWidth() - 11 >> 1) + 3 + 7,
							menuSlidePos[1] - (getImage(213).getHeight() - 35 >> 1) - 2, menuSelection * 11,
							Graphics.BOTTOM | Graphics.LEFT);
				}
				// 选中标记闪烁
				if (slideFrames % 2 == 0)
					drawImage(g, getImage(214), 240 - menuSlidePos[0] - getImage(214).getWidth() / 2,
							menuSlidePos[1] - getImage(214).getHeight() / 2);
			}
		} else if (screenState == -2) {
			// The splash shows plain white for 5 frames and then switches to the loading state,
			// building the trail points once on the way.
			splashFrames++;
			screenState = splashFrames >= 5 ? -1 : screenState;
			if (screenState == -1) {
				trailPoints = new int[8][2];
				int trailX = 0;
				// hs = 25*25/2 = 312. Newton's steps from 156 give 79, 41, 24, 18 and then 17,
				// where 17*17 - 312 <= 1 ends the loop. So sqrt = 17, about 25/√2, the diagonal
				// step of an octagon.
				int hs = trackWidthUnit * trackWidthUnit >> 1;
				int sqrt = hs >> 1;
				// Integer square root by Newton's method.
				for (; !(sqrt * sqrt - hs <= 1); sqrt = sqrt + hs / sqrt >> 1)
					;
				// Walks eight octagon corners using straight steps of 25-17 = 8 and diagonal steps
				// of 17. x goes 10, 2, -15, -32, -40, -32, -15, 2 and y goes 0, 17, 25, 17, 0,
				// -17, -25, -17, a ring of radius 25 centred at x -15.
				for (int i = 0; i < 8; i++) {
					if (i <= 4) {
						trailX = (i == 1 || i == 4) ? trailX - (trackWidthUnit - sqrt)
								: ((i == 0) ? 10 : trailX - sqrt);
					} else {
						trailX = (i == 5) ? trailX + (trackWidthUnit - sqrt) : trailX + sqrt;
					}
					trackLeft = ((i == 0) ? 0
							: ((i == 1) ? trackLeft + sqrt
									: ((i == 2) ? trackLeft + (trackWidthUnit - sqrt)
											: ((i == 3) ? trackLeft - (trackWidthUnit - sqrt)
													: ((i == 4) ? trackLeft - sqrt
															: ((i == 5) ? trackLeft - sqrt
																	: ((i == 6) ? trackLeft - (trackWidthUnit - sqrt)
																			: trackLeft + (trackWidthUnit - sqrt))))))));
					trailPoints[i][0] = trailX;
					trailPoints[i][1] = trackLeft;
				}
			}
			g.setColor(16777215);
			fillRectAt(g, 0, 0, 240, 320);
		} else if (screenState == -1) {
			g.setColor(16777215);
			fillRectAt(g, 0, 0, 240, 320);
			loadingFrames++;
			// Every fourth frame the first point moves to the end, so the brightness pattern steps
			// around the ring.
			if (loadingFrames % 4 == 0) {
				int firstX = trailPoints[0][0];
				int firstY = trailPoints[0][1];
				int i = 0;
				for (; i < 7; i++) {
					trailPoints[i][0] = trailPoints[i + 1][0];
					trailPoints[i][1] = trailPoints[i + 1][1];
				}
				trailPoints[i][0] = firstX;
				trailPoints[i][1] = firstY;
			}
			// Scales the 0..97 counter to 0..100%. At 98 the state moves to 10, which the next
			// paint turns into the main menu.
			int progress = loadProgress * 100 / 97;
			g.setColor(39120);
			for (int i = 0; i < 8; i++) {
				int x = trailPoints[i][0] + 120 + 15;
				int y = trailPoints[i][1] + 160;
				// Alpha grows along the trail: point i gets (2i+5)*10, from 50 up to 190, so one
				// end fades out.
				int alpha = (i << 1) + 5;
				int[] trailPixels = new int[256];
				// Builds a translucent 16x16 disc.
				for (int p = 0; p < 256; p++) {
					// Sets a pixel when its squared distance from (8,8) is under 64, giving a
					// radius-8 disc of colour 0x0098d0 with the point's alpha in the top byte.
					int px = p % 16;
					int py = p / 16;
					int dx = px - 8 < 0 ? 8 - px : px - 8;
					int dy = py - 8 < 0 ? 8 - py : py - 8;
					if (dx * dx + dy * dy < 64) {
						trailPixels[p] = (0x98d0 | alpha * 10 << 24);
					} else {
						trailPixels[p] = 0;
					}
				}
				g.drawRGB(trailPixels, 0, 16, x - 8, y - 8, 16, 16, true);
			}

			g.drawString("游戏加载中..." + progress + "%", 120, 210, Graphics.TOP | Graphics.HCENTER);
			loadProgress++;
			if (loadProgress == 98) {
				screenState = 10;
			}
			return;
		} else if (screenState == 97) {
			drawImage(g, rankScreenBg, 0, 0);
			// Lists the nine scores 25 px apart, starting at y 62.
			for (int i = 0; i < 9; i++) {
				String s;
				int x;
				if (i == 9) {
					s = (i + 1) + ".  " + highScores[i];
					x = 14;
				} else {
					s = (i + 1) + ".   " + highScores[i];
					x = 16;
				}
				g.setColor(0, 0, 0);
				g.drawString(s, x, 62 + i * 25, Graphics.TOP | Graphics.LEFT);
			}
			// Flips rankBlink on every third paint of the ranking screen.
			loadProgress = (loadProgress + 1) % 3;
			if (loadProgress == 0)
				rankBlink = !rankBlink;
			g.drawString("返 回", 200, 288, 0);
		} else if (screenState == 0) {
			drawMainMenu(g);
		} else if (screenState == 98) {
			if (helpText == null)
				helpText = helpDefaultText;
			try {
				drawImage(g, helpBg, 0, 0);
				drawImage(g, backBtnImg, 22, 30);
			} catch (Exception e) {
			}
			g.setColor(0, 0, 60);
			// Page 9 shows the item list with its icons. On other pages the second icon appears
			// only after scrolling past page 0, and the story page is drawn from helpText.
			if (helpScroll == 9) {
				for (int idx = 0; idx < 3; idx++) {
					g.drawString(skillTexts[idx], 60, 56 + idx * 40, 0);
					drawImage(g, skillFrames[idx], 32, 58 + idx * 40);
				}
				g.drawImage(skillIcon, 102, 290, 0);
			} else {
				if (helpScroll > 0) {
					drawImage(g, serviceIcon, 94, 290);
					drawImage(g, skillIcon, 124, 290);
				} else {
					drawImage(g, serviceIcon, 102, 290);
				}
				drawTextPage(g, helpText, helpScroll, (byte) 10, (byte) 11, 40);
			}
			g.setColor(0, 0, 0);
			g.drawString("返  回", 205, 302, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (screenState == 99) {
			try {
				drawImage(g, helpBg, 0, 0);
				drawImage(g, backBtnImg, 22, 23);
			} catch (Exception e) {
			}
			g.setColor(0, 0, 60);
			// The service lines are drawn 32 px apart (idx << 5).
			for (int idx = 0; idx < 4; idx++) {
				g.drawString(serviceTexts[idx], 35, 50 + (idx << 5), 0);
			}
			g.drawString("返 回", 170, 270, 0);
		} else if (screenState == 10) {
			// Transit state reached from loading. It lands on the main menu one frame later.
			screenState = 0;
		} else if (1 == screenState) {
			// runTitleMenu blocks inside this paint until a choice is made: 3 returns to the menu,
			// and 0-2 become the stage of a new race with the score reset.
			lastResult = runTitleMenu(g);
			if (3 == lastResult) {
				screenState = 0;
			} else {
				screenState = 2;
				currentStage = lastResult;
				score = 0;
			}
		} else if (2 == screenState) {
			// updateGame returns 99 to keep racing, 0 when a cleared stage is confirmed with FIRE,
			// -2 when game over is confirmed, and -1 for the quit option on the pause panel. Snow
			// moves and is drawn on top of every race frame.
			lastResult = updateGame(currentStage, g);
			moveSnow();
			drawSnow(g);
			if (-1 == lastResult) {
				screenState = 0;
			} else if (lastResult == 0) {
				// After the fifth stage, byte 4 is written to the stage record, the music stops,
				// and the score goes into the table. The ranking screen follows if it placed,
				// otherwise the main menu. Earlier stages return to stage selection.
				currentStage++;
				if (currentStage == 5) {
					try {
						byte s[] = new byte[1];
						s[0] = 4;
						RecordStore recordStageStore = RecordStore.openRecordStore("stage", false);
						recordStageStore.setRecord(1, s, 0, s.length);
						recordStageStore.closeRecordStore();

					} catch (Exception error) {
						error.printStackTrace();
					}
					if (musicPlaying) {
						try {
							bgmPlayer.stop();
						} catch (Exception e) {
						}

						musicPlaying = false;
					}
					newRank = recordScore();
					if (newRank < 0) {
						currentStage = 0;
						screenState = 0;
					} else
						screenState = 97;
				}

				else {
					slideActive = true;
					selectionShown = false;
					screenState = -3;
				}

			} else if (-2 == lastResult) {
				newRank = recordScore();
				if (newRank < 0)
					screenState = 0;
				else
					screenState = 97;
			}
		} else if (7 == screenState) {
			// lastResult is set to 1 here, so only the first branch runs: state 7 always goes to
			// 8, state 6 to 1, and state 8 to 0 or 5.
			lastResult = 1;
			if (1 == lastResult) {
				screenState = 8;
			} else if (2 == lastResult) {
				screenState = 5;
			} else if (3 == lastResult) {
				screenState = 0;
			}
		} else if (6 == screenState) {
			lastResult = 1;
			if (1 == lastResult) {
				screenState = 1;
			} else if (2 == lastResult) {
				screenState = 0;
			}
		} else if (5 == screenState) {
			lastResult = runIntro(g);
			if (1 == lastResult) {
				screenState = 0;
			}
		} else if (8 == screenState) {
			lastResult = 1;
			if (1 == lastResult) {
				// With showIntro false, the loading text is drawn 79 times and the main menu
				// follows; otherwise the intro state 5 runs next.
				if (!showIntro) {
					for (int i = 0; i < 79; i++) {
						drawLoadingText(g, "NOW LOADING...");
					}
					screenState = 0;
				} else {
					screenState = 5;
				}
			}
		}
		g.setColor(16711680);
		drawRectAt(g, -1, -1, 240 + 1, 320 + 1);
	}

	/**
	 * Inserts score at the first slot it beats, shifts the rest down and drops the last, then
	 * rewrites all nine records. For [500,300,100,...], a score of 400 gives [500,400,300,100,...]
	 * and returns 1. A tie returns the tied index without writing; a score below every entry or a
	 * store error returns -1.
	 */
	private int recordScore() {
		int inserted;
		try {
			inserted = -1;
			int next = 0;
			int shifted = 0;
			int j = 0;
			for (j = 0; j < 9; j++) {
				if (score > highScores[j]) {
					shifted = highScores[j];
					next = j + 1;
					highScores[j] = score;
					inserted = 1;
					break;
				} else if (score == highScores[j]) {
					return j;
				}
			}

			// Carries each displaced score one slot down. The value pushed out of slot 8 is
			// discarded.
			if (inserted != -1)
				for (int i = next; i < 9; i++) {
					int moved = shifted;
					shifted = highScores[i];
					highScores[i] = moved;
				}

			if (inserted != -1) {
				RecordStore recordStore = RecordStore.openRecordStore("altraskee", false);
				for (int i = 0; i < 9; i++) {
					ByteArrayOutputStream d = new ByteArrayOutputStream();
					DataOutputStream c = new DataOutputStream(d);
					c.writeInt(highScores[i]);
					recordStore.setRecord(i + 1, d.toByteArray(), 0, d.size());
				}
				recordStore.closeRecordStore();
				return next - 1;
			}
		} catch (Exception exception) {
			return -1;
		}
		return -1;
	}

	/**
	 * Reacts to a key press according to screenState. The raw code is stored in lastKey and
	 * lastKeyCode, which updateGame reads for held-key steering and digit entry.
	 */
	protected final void keyPressed(int keyCode) {
		int key = getGameAction(keyCode);
		lastKey = keyCode;
		lastKeyCode = keyCode;
		if (screenState == -3) {
			// Keys are ignored while the crosshair is still sliding, so the selection cannot
			// change mid-animation.
			if (slideActive) {
				return;
			}
			// Left and right move through stages 0..4 with wrap-around. Pressing from stage 0 goes
			// to 4, and from 4 goes to 0.
			switch (keyCode) {
			case -3:
			case '4': // Moves the stage selection to the previous stage.
				slideActive = true;
				selectionShown = false;
				if (menuSelection <= 0)
					menuSelection = 5;
				menuSelection--;
				return;
			case -4:
			case '6':
				slideActive = true;
				selectionShown = false;
				menuSelection++;
				if (menuSelection >= 5)
					menuSelection = 0;
				return;
			case -5:
			case '5':
				screenState = 2;
				currentStage = 0;
				fadeCounter = 0;
				// Starting a stage scatters 50 flakes over the 240x320 screen with random drift
				// and shape, then builds the minimap and resets every race field below.
				snowflakes = new int[50][4];
				int i = 0;
				for (; i < 50; i++) {
					snowflakes[i][0] = Math.abs(snowRandom.nextInt()) % 240;
					snowflakes[i][1] = Math.abs(snowRandom.nextInt()) % 320;
					snowflakes[i][2] = Math.abs(snowRandom.nextInt()) % 5;
					snowflakes[i][3] = Math.abs(snowRandom.nextInt()) % 3;
				}
				currentStage = menuSelection;
				int[] trackMap = trackSegments[currentStage];
				int steps = trackLengths[currentStage];
				stepSize = 1;
				i = trackLengths[currentStage] / stepSize;
				straightCount = turnCount = 0;
				minimapIndex = 0;
				minimapFrame = 0;
				minimapCorner = new int[] { 190, 50 };
				// One minimap point per track entry, each one pixel from the previous, starting at
				// (190, 50).
				minimapPath = new int[steps / stepSize][2];
				minimapMarker = new int[] { 190, 50 };
				minimapScroll = new int[2];
				for (int j = 0, k = 0; j < i && k < steps; j++, k += stepSize) /* Builds the minimap path */
				{
					if (j == 0) {
						minimapPath[j][0] = minimapCorner[0];
						minimapPath[j][1] = minimapCorner[1];
					} else
						switch (trackMap[k]) {
						// A straight entry steps one pixel in the current heading: turnCount 0
						// goes up, 1 left, 2 right, 3 down.
						case 0: /* Straight segment */
							switch (turnCount) {
							case 0:
								minimapPath[j][0] = minimapPath[j - 1][0];
								minimapPath[j][1] = minimapPath[j - 1][1] - 1;
								break;

							case 1:
								minimapPath[j][0] = minimapPath[j - 1][0] - 1;
								minimapPath[j][1] = minimapPath[j - 1][1];
								break;

							case 2:
								minimapPath[j][0] = minimapPath[j - 1][0] + 1;
								minimapPath[j][1] = minimapPath[j - 1][1];
								break;

							case 3:
								minimapPath[j][0] = minimapPath[j - 1][0];
								minimapPath[j][1] = minimapPath[j - 1][1] + 1;
								break;
							}
							break;

						case 1: /* Right-hand curve */
							// straightCount actually counts consecutive curve entries and restarts
							// when the previous entry was straight. Every 19 steps into a run,
							// turnCount advances (capped at 3), so a 20-entry curve turns the
							// heading once.
							if (trackMap[k - stepSize] == 0) {
								straightCount = 0;
							} else {
								straightCount++;
								if (straightCount >= 19) {
									straightCount = 0;
									turnCount = turnCount + 1 > 3 ? 3 : turnCount + 1;
								}
							}
							switch (turnCount) {
							case 0:
								// Within a curve, turnTable row 0 gives the step along one axis
								// and row 1 along the other, indexed by the position in the run,
								// which bends the line gradually.
								minimapPath[j][0] = minimapPath[j - 1][0] + turnTable[0][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] - turnTable[1][straightCount];
								break;

							case 1:
								minimapPath[j][0] = minimapPath[j - 1][0] - turnTable[1][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] - turnTable[0][straightCount];
								break;

							case 2:
								minimapPath[j][0] = minimapPath[j - 1][0] + turnTable[1][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] + turnTable[0][straightCount];
								break;

							case 3:
								minimapPath[j][0] = minimapPath[j - 1][0] - turnTable[0][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] + turnTable[1][straightCount];
								break;
							}
							break;

						case -1: /* Left-hand curve */
							if (trackMap[k - stepSize] == 0) {
								straightCount = 0;
							} else {
								straightCount++;
								if (straightCount >= 19) {
									straightCount = 0;
									turnCount = turnCount + 1 > 3 ? 3 : turnCount + 1;
								}
							}
							switch (turnCount) {
							case 0:
								minimapPath[j][0] = minimapPath[j - 1][0] - turnTable[0][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] - turnTable[1][straightCount];
								break;

							case 1:
								minimapPath[j][0] = minimapPath[j - 1][0] - turnTable[1][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] + turnTable[0][straightCount];
								break;

							case 2:
								minimapPath[j][0] = minimapPath[j - 1][0] + turnTable[1][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] - turnTable[0][straightCount];
								break;

							case 3:
								minimapPath[j][0] = minimapPath[j - 1][0] + turnTable[0][straightCount];
								minimapPath[j][1] = minimapPath[j - 1][1] + turnTable[1][straightCount];
								break;
							}
							break;
						}
				}
				for (i = 0; i < 32; i++) {
					sprites[i].active = 0;
				}
				clearKeyStates();
				clearScreen = true;
				resetPlayer();
				distanceTravelled = 0;
				// 2999 time units show as 299 on the HUD, because it divides by 10.
				goalDistance = 2999;
				lastKey = 42;
				pauseState = 0;
				trackPosition = 0;
				stageState = 0;
				gameOverState = 0;
				spawnStep = 1;
				spawnToggle = 0;
				landingCount = 0;
				invulnFrames = 0;
				messageTimer = 0;
				// FIRE to leave the finish or game-over screen is accepted three one-second ticks
				// later.
				gameOverCountdown = 3;
				gameOverTicks = 0;
				scrollOffset = 0;
				terrainPoints = new int[23][2];
				goalSpawned = 0;
				flashFrames = 0;
				pauseOption = 0;
				if (musicOn && !musicPlaying) {
					playLooped(bgmPlayer, true);

					musicPlaying = true;
				}
				return;
			}
		} else if (screenState == 0) {
			// Up and down cycle the six main-menu options with wrap-around.
			if (key == UP) { // 上一选项
				if (menuIndex == 0)
					menuIndex = 5;
				else
					menuIndex--;
				return;
			}
			if (key == DOWN) { // 下一选项
				if (menuIndex == 5)
					menuIndex = 0;
				else
					menuIndex++;
				return;
			}

			// Either FIRE or key code -6 selects. Option 0 opens stage selection with the
			// crosshair on stage 0, 1 toggles music, 2 shows help, 3 service, 4 ranking without a
			// highlighted row, and 5 saves the score and exits through Skee.exitApp.
			if (key == FIRE || keyCode == -6) {
				if (menuIndex == 0) {
					// Opens the stage selection screen.
					menuIndex = 0;
					System.gc();
					menuSlidePos = new int[2];
					menuSlidePos[0] = 56;
					menuSlidePos[1] = 74;
					menuSelection = 0;
					slideFrames = 0;
					screenState = -3;
				} else if (menuIndex == 1) { // 开关背景音乐
					musicOn = !musicOn;
					return;
				} else if (menuIndex == 2) {
					screenState = 98;
					return;
				} else if (menuIndex == 3) {
					screenState = 99;
				} else if (menuIndex == 4) {
					newRank = -1;
					screenState = 97;
				} else if (menuIndex == 5) {
					stopMusic();
					// Saves the current score into the table before exiting.
					recordScore();
					Skee.exitApp();
				}
			}
		} else if (screenState == 2) {
			// This branch handles the in-game menu, and also every key during the first 12 race
			// frames, when steering is locked.
			if (inGameMenu || distanceTravelled <= 11) {
				// 8 is Canvas.FIRE, so this branch handles keys that are neither FIRE nor -6: up
				// and down cycle the five menu entries with wrap-around.
				if (keyCode != -6 && key != 8) {
					if (key == UP) {
						if (subMenuIndex == 0)
							subMenuIndex = 4;
						else
							subMenuIndex--;
						return;
					}
					if (key == DOWN) {
						if (subMenuIndex == 4)
							subMenuIndex = 0;
						else
							subMenuIndex++;
						return;
					}
				} else {
					// Entries: 0 resumes the race, 1 toggles music, 2 opens help, which returns to
					// the race, 3 stops music and goes to the main menu, 4 saves the score and
					// exits.
					if (subMenuIndex == 0) {
						resumeFlag = 1;
						inGameMenu = false;
						return;
					}
					if (subMenuIndex == 1) {
						try {
							if (musicPlaying) {
								bgmPlayer.stop();
								musicPlaying = false;
							} else {
								playLooped(bgmPlayer, true);
								musicPlaying = true;
							}
						} catch (Exception e) {
						}
						musicOn = !musicOn;
						return;
					}
					if (subMenuIndex == 2) {
						screenState = 98;
						return;
					}
					if (subMenuIndex == 3) {
						if (musicPlaying) {
							try {
								bgmPlayer.stop();
							} catch (Exception e) {

							}
							musicPlaying = false;
						}
						inGameMenu = false;
						menuIndex = 0;
						subMenuIndex = 0;
						screenState = 0;
						return;
					}
					if (subMenuIndex == 4) {
						stopMusic();
						recordScore();
						Skee.exitApp();
					}
				}
			} else {
				// During digit entry, a number key that matches the next expected digit advances
				// comboCount; a wrong digit is simply not counted. Each press also advances the
				// time bar, so extra presses use up time.
				if (comboState == 2) {
					if (lastKeyCode == KEY_NUM1) {
						if (sequenceKeys[comboCount] == 1)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM2) {
						if (sequenceKeys[comboCount] == 2)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM3) {
						if (sequenceKeys[comboCount] == 3)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM4) {
						if (sequenceKeys[comboCount] == 4)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM5) {
						if (sequenceKeys[comboCount] == 5)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM6) {
						if (sequenceKeys[comboCount] == 6)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM7) {
						if (sequenceKeys[comboCount] == 7)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM8) {
						if (sequenceKeys[comboCount] == 8)
							comboCount++;
					} else if (lastKeyCode == KEY_NUM9 && sequenceKeys[comboCount] == 9)
						comboCount++;
					// If the bar fills before the sequence is complete, the player still gets 1000
					// * comboCount / 2, for example 1500 for three correct digits.
					comboMeter += 2 + speed - boostFlag;
					if (comboMeter >= 128) {
						bonusScore = 1000 * comboCount / 2;
						score += bonusScore;
						if (score > 999999)
							score = 999999;
						comboState = 0;
						boostFlag = 0;
						starFlag = 0;
					}
				} else if (comboState == 3) {
					comboTimer++;
					if (comboTimer >= 8) {
						comboTimer = 0;
						comboState = 0;
					}
				}
				// The soft key pauses into the in-game menu with pauseMode 0, unless the track end
				// has already been reached.
				if (keyCode == -6 && stageFinished == 0) {
					inGameMenu = true;
					subMenuIndex = 0;
					pauseMode = 0;
					return;
				}
			}
		} else if (screenState == 98) {
			// Back from help returns to the paused race when help was opened from the in-game
			// menu, restarting music if it is enabled. Otherwise it returns to the main menu. Both
			// paths reset the page.
			if (keyCode == -7) {
				if (inGameMenu) {
					screenState = 2;
					pauseMode = 1;
					if (musicOn && !musicPlaying) {
						try {
							playLooped(bgmPlayer, true);
						} catch (Exception e) {
						}
						musicPlaying = true;
					}
				} else {
					screenState = 0;
				}
				helpScroll = 0;
				return;
			}
			if (key == UP) {
				if (helpScroll > 0)
					helpScroll--;
				return;
			}
			if (key == DOWN) {
				// Scrolling stops at page 9, the item page.
				if (helpScroll < 9)
					helpScroll++;
				return;
			}
		} else if (screenState == 99) {
			if (keyCode == -7) {
				screenState = 0;
				return;
			}
		} else if (screenState == 97 && keyCode == -7) {
			screenState = 0;
			return;
		}
	}

	/**
	 * Releasing any key clears lastKey, so steering and acceleration, which read lastKey each
	 * frame, stop. Releasing code -2 also ends the drag sprite.
	 */
	public final void keyReleased(int keyCode) {
		lastKey = 42;
		lastKeyCode = -1;
		if (screenState == 2 && keyCode == -2) {
			dragHeld = false;
		}
	}

	// Registers a new on-screen effect when there is room in the effect pool,
	// keeping the list ordered from far to near.
	private void addEffect(int[] frames, int x, int y, int height, int frameCount) {
		// Adds nothing once all 64 slots are taken.
		if (64 <= effectCount) {
			return;
		}
		int slot = 0;
		// The new entry goes before the first entry that is nearer (smaller y), with the rest
		// shifted down one slot. Equal distances keep insertion order, so later entries draw on
		// top.
		for (; slot < effectCount; slot++) {
			if (effectY[slot] < y) {
				int idx1 = effectCount;
				while (slot < idx1) {
					effectImages[idx1] = effectImages[idx1 - 1];
					effectSizes[idx1] = effectSizes[idx1 - 1];
					effectX[idx1] = effectX[idx1 - 1];
					effectY[idx1] = effectY[idx1 - 1];
					effectHeights[idx1] = effectHeights[idx1 - 1];
					idx1--;
				}
				effectImages[slot] = frames;
				effectSizes[slot] = frameCount;
				effectX[slot] = x;
				effectY[slot] = y;
				effectHeights[slot] = height;
				effectCount++;
				return;
			}
		}
		// When no nearer entry exists, the effect is appended at the end, the nearest position.
		if (slot == effectCount) {
			effectImages[effectCount] = frames;
			effectSizes[effectCount] = frameCount;
			effectX[effectCount] = x;
			effectY[effectCount] = y;
			effectHeights[effectCount] = height;
			effectCount++;
		}
	}

	// Renders queued effects projected along the track curve.
	private void drawEffects(Graphics g, int[][] terrain) {
		// Draws every queued effect from far to near, so nearer sprites cover farther ones.
		// Entries outside distance 0..2199 are skipped.
		int dragFrameIdx = 0;
		for (int effectIdx = 0; effectIdx < effectCount; effectIdx++) {
			if (effectY[effectIdx] >= 0 && 2200 > effectY[effectIdx]) {
				int worldX = effectX[effectIdx];
				int distance = effectY[effectIdx];
				int height = effectHeights[effectIdx];
				int[] coords;
				if (2200 > distance && distance >= 0) {
					// Interpolates between two depth rows. At distance 250 (row 2, 50%) the screen
					// y is 147-(147-131)*50/100 = 139 below the horizon and the half-width is
					// 90+(83-90)*50/100 = 87, so worldX 130 lands 130*87/170 = 66 px right of the
					// road centre.
					int row = distance / 100;
					int fraction = distance % 100;
					int depth = depthScale[row] - ((depthScale[row] - depthScale[row + 1]) * fraction) / 100;
					int screenX = terrain[row][0] + ((terrain[row + 1][0] - terrain[row][0]) * fraction) / 100;
					int halfWidth = depthWidths[row] + ((depthWidths[row + 1] - depthWidths[row]) * fraction) / 100;
					// Height lifts the sprite by height*halfWidth/170 px, so the same jump looks
					// smaller in the distance.
					depth = depth - ((height * halfWidth) / 170);
					screenX = screenX + ((halfWidth * worldX) / 170);
					coords = new int[3];
					coords[0] = screenX + 120;
					coords[1] = depth + 160;
					coords[2] = halfWidth * 4096 / 170;
				} else {
					coords = null;
				}
				if (coords != null) {
					// Picks the frame by distance. With 6 frames each covers 2200/6 = 366 units,
					// and frame 0 is the nearest. Single-frame entries always use frame 0.
					int spriteIndex = effectY[effectIdx] / (2200 / effectSizes[effectIdx]);
					int imageId;
					// Ids 100-199 are player poses, swapped for the drag frames while dragHeld.
					// Ids under 100 are drawn except 24-29, and ids of 200 and up are not drawn
					// here. Images are bottom-centred on the projected point.
					if ((((imageId = effectImages[effectIdx][spriteIndex]) >= 100 ? 1 : 0)
							& (imageId < 200 ? 1 : 0)) != 0) {
						if (dragHeld) {
							drawImage(g, dragFrames[dragFrameIdx],
									coords[0] - dragFrames[dragFrameIdx].getWidth() / 2,
									coords[1] - dragFrames[dragFrameIdx].getHeight());
							dragFrameIdx = (dragFrameIdx + 1) % 3;
							bonusFlag = 0;
						} else {
							drawImage(g, getImage(imageId), coords[0] - getImage(imageId).getWidth() / 2,
									coords[1] - getImage(imageId).getHeight());
						}
					} else if (imageId < 100 && (imageId < 24 || imageId > 29)) {
						drawImage(g, getImage(imageId), coords[0] - getImage(imageId).getWidth() / 2,
								coords[1] - getImage(imageId).getHeight());
					}
				} else {
					System.out.println("null");
				}
			}
		}
	}

	// Draws numeric digits from a 10-digit sprite sheet.
	private void drawNumber(Graphics g, int value, int width, Image numSheet, int x, int y) {
		// The sheet holds the digits 0-9 side by side. Each digit is shown by clipping one cell
		// and shifting the sheet left by digit*cellWidth, with 2 px between positions.
		int digitWidth = numSheet.getWidth() / 10;
		int digitHeight = numSheet.getHeight();
		// i starts at 10^width and is divided down one place per digit. With width 6, 1234 shows
		// as 001234; digits above the width are dropped, so 1234567 shows as 234567.
		int i = 1;
		for (int j = 0; j < width; j++)
			i *= 10;
		width = min(i - 1, width);
		i /= 10;
		for (int k = 0; k < width; k++) {
			int digit = value / i % 10;
			setClip(g, x + digitWidth * k + (k << 1), y, digitWidth, digitHeight);
			drawImage(g, numSheet, x + digitWidth * k - digitWidth * digit + (k << 1), y);
			i /= 10;
		}
		// Restores a full-screen clip, because each digit left the clip set to its own cell.
		setClip(g, shakeX - g.getTranslateX(), shakeY - g.getTranslateY(), 240, 320);
	}

	// Renders the main menu and the highlighted option.
	private void drawMainMenu(Graphics g) {
		// Shows three 50x13 windows onto menu.png, 27 px apart from y 242. Slot 0 shows the
		// current option from the sheet column 50 px to the right, and slots 1 and 2 show the next
		// two options, wrapping from 5 back to 0. The music row is raised 13 px when music is off.
		int y = 0;
		int opt = 0;
		g.setFont(gameFont);
		g.setColor(0, 0, 0);
		fillRectAt(g, 0, 0, 240, 320);
		drawImage(g, getImage(200), 0 + shakeX, 0 + shakeY);

		for (int i = 0; i < 3; i++) {
			setClip(g, 15 + shakeX, 162 + i * 27 + 80 + shakeY, 50, 13);
			if (i == 1) {
				y = 0;
				if (menuIndex == 0) {
					if (musicOn)
						opt = menuYOffsets[1];
					else
						opt = menuYOffsets[1] - 13;
				} else if (menuIndex == 4)
					opt = menuYOffsets[5];
				else if (menuIndex == 5)
					opt = menuYOffsets[0];
				else if (menuIndex - 10 == 0) {
					if (musicOn)
						opt = menuYOffsets[menuIndex + 1];
					else
						opt = menuYOffsets[menuIndex + 1] - 13;
				} else
					opt = menuYOffsets[menuIndex + 1];
			} else if (i == 2) {
				y = 0;
				if (menuIndex == 0)
					opt = menuYOffsets[2];
				else if (menuIndex == 4)
					opt = menuYOffsets[0];
				else if (menuIndex == 5) {
					if (musicOn)
						opt = menuYOffsets[1];
					else
						opt = menuYOffsets[1] - 13;
				} else if (menuIndex + 1 != 0)
					opt = menuYOffsets[menuIndex + 2];
			} else if (i == 0) {
				y = 50;
				if (menuIndex == 1 && !musicOn)
					opt = menuYOffsets[menuIndex] - 13;
				else
					opt = menuYOffsets[menuIndex];
			}

			drawImage(g, menuSprite, 15 - y + shakeX, 162 + i * 27 - opt + 80 + shakeY);
		}
	}

	/**
	 * Runs one race frame for stage level: input, physics, collisions, spawning and then drawing.
	 * It returns 99 to continue, or the end codes handled by paint.
	 */
	private int updateGame(int level, Graphics g) {
		// While the in-game menu is open nothing moves. The scene is redrawn frozen only when
		// pauseMode is 1 and pauseState is 0, then the five menu boxes are drawn and 99 is
		// returned.
		if (inGameMenu) {
			if (pauseMode == 1) {
				setClip(g, shakeX, shakeY, 240, 320);
				if (pauseState == 0) {
					// Frozen game view behind the in-game menu.
					drawImage(g, getImage(203), 0, 0);
					drawImage(g, getImage(backdropImageIds[level][1]),
							120 + scrollOffset * getImage(backdropImageIds[level][1]).getWidth() / 160
									- imageWidth(getImage(backdropImageIds[level][1])),
							160 - imageHeight(getImage(backdropImageIds[level][1])));
					drawImage(g, getImage(backdropImageIds[level][1]),
							120 + scrollOffset * getImage(backdropImageIds[level][1]).getWidth() / 160,
							160 - imageHeight(getImage(backdropImageIds[level][1])));
					drawImage(g, getImage(backdropImageIds[level][0]),
							120 + scrollOffset * getImage(backdropImageIds[level][0]).getWidth() / 160
									- imageWidth(getImage(backdropImageIds[level][0])),
							160 - imageHeight(getImage(backdropImageIds[level][0])));
					drawImage(g, getImage(backdropImageIds[level][0]),
							120 + scrollOffset * getImage(backdropImageIds[level][0]).getWidth() / 160,
							160 - imageHeight(getImage(backdropImageIds[level][0])));
					updateMinimap();
					drawMinimap(g);
					drawSnow(g);
					drawImage(g, getImage(202), 0, 160);
					drawImage(g, getImage(202), 0, 320 - imageHeight(getImage(202)));
					for (int i1 = 0; i1 < 22; i1++) {
						// The first gradient loop only sets colours; the road itself is drawn by
						// the second loop.
						int color = (gradientFrom[level][1][0] - gradientFrom[level][0][0]) * i1 / (22 + 1)
								+ gradientFrom[level][0][0];
						int color1 = (gradientFrom[level][1][1] - gradientFrom[level][0][1]) * i1 / (22 + 1)
								+ gradientFrom[level][0][1];
						int color2 = (gradientFrom[level][1][2] - gradientFrom[level][0][2]) * i1 / (22 + 1)
								+ gradientFrom[level][0][2];

						setColor(g, color, color1, color2);
					}
					for (int i1 = 0; i1 < 22; i1++) {
						// Every third stripe is drawn darker.
						int color = (gradientTo[level][1][0] - gradientTo[level][0][0]) * i1 / (22 + 1)
								+ gradientTo[level][0][0] - 8 * ((trackPosition + i1) % 3);
						int color1 = (gradientTo[level][1][1] - gradientTo[level][0][1]) * i1 / (22 + 1)
								+ gradientTo[level][0][1] - 8 * ((trackPosition + i1) % 3);
						int color2 = (gradientTo[level][1][2] - gradientTo[level][0][2]) * i1 / (22 + 1)
								+ gradientTo[level][0][2] - 8 * ((trackPosition + i1) % 3);

						setColor(g, color, color1, color2);

						// Each stripe is the trapezoid between depth rows i and i+1, centred on
						// the road offset of each row with that row's half-width.
						polyX[0] = 120 + terrainPoints[i1 + 1][0] - depthWidths[i1 + 1];
						polyX[1] = 120 + terrainPoints[i1 + 1][0] + depthWidths[i1 + 1];
						polyX[2] = 120 + terrainPoints[i1][0] + depthWidths[i1];
						polyX[3] = 120 + terrainPoints[i1][0] - depthWidths[i1];
						polyY[0] = depthScale[i1 + 1] + 160;
						polyY[1] = depthScale[i1 + 1] + 160;
						polyY[2] = depthScale[i1] + 160;
						polyY[3] = depthScale[i1] + 160;
						drawStripe(g, polyX, polyY);
					}
					// During invulnerability the player is queued only on even frames, which makes
					// it blink. An airborne player also gets a ground shadow.
					if (invulnFrames == 0 || (invulnFrames & 1) == 0) {
						if (playerHeight > 0) {
							effectFrameCount = 6;
							addEffect(tileFrames[7][0], playerX, playerY, 0, effectFrameCount);
						}
						if (crashTimer == 0) {
							// At the track end the pose follows landingCount: frames 0-1 use 108,
							// 2-3 use 109, 4-5 use 110, 6-7 use 110 and above 7 use 115.
							if (trackLengths[level] - 1 <= trackPosition) {
								int[] frames = new int[] { 108, 109, 110, 115 };
								int[] frame = new int[] { frames[landingCount > 7 ? 3 : landingCount / 2] };

								effectFrameCount = 1;
								addEffect(frame, playerX, playerY, playerHeight, effectFrameCount);
							} else if (comboState == 3) {
								int[][] frames = new int[][] { { 111, 112, 113, 114 }, { 115, 116, 117, 118 },
										{ 119, 120, 121, 122 } };
								// Success pose: the row is the sequence tier and the column is
								// comboTimer/2, which stays 0..3 because comboTimer resets at 8.
								int[] frame = new int[] { frames[comboTier][comboTimer / 2] };

								effectFrameCount = 1;
								addEffect(frame, playerX, playerY, playerHeight, effectFrameCount);
							} else if (playerHeight > 0) {
								int[] frames = new int[] { 120 };

								effectFrameCount = 1;
								addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
							} else {
								int[] frames = new int[] { 100 };
								int[] idle = new int[] { 100, 101 };
								int[] leanLeft = new int[] { 102, 103, 104 };
								int[] leanRight = new int[] { 108, 109, 110 };
								// On the ground the idle pose changes every two frames. Leaning
								// replaces it, with leanLeft or leanRight indexed by the size of
								// steerTilt.
								frames[0] = idle[animFrame / 2];
								if (steerTilt < 0) {
									frames[0] = leanLeft[abs(steerTilt)];
								} else if (steerTilt > 0) {
									frames[0] = leanRight[steerTilt];
								}

								effectFrameCount = 1;
								addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
							}
						} else {
							int[] frames = new int[] { 105 };
							int[] crash = new int[] { 105, 106, 107 };
							// Crash poses step every two frames; crashAnimFrame stops at 5, so
							// index 2 is the last.
							frames[0] = crash[crashAnimFrame / 2];

							effectFrameCount = 1;
							addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
						}
					}

					drawEffects(g, terrainPoints);
					drawImage(g, scoreLabelImage, 10 - imageWidth(scoreLabelImage) / 2, 1);
					drawNumber(g, score, 6, getImage(60), 20, 4);
					drawImage(g, labelImage, 10 - imageWidth(labelImage) / 2, 20);
					// Remaining time is shown as (goalDistance - distanceTravelled)/10, never
					// below 0.
					drawNumber(g, max(0, (goalDistance - distanceTravelled) / 10), 3, getImage(60), 20, 26);
				}
			}
			for (int i1 = 0; i1 < 5; i1++) {
				drawImage(g, menuBackground, 82, 107 + i1 * 23 - 5);
			}
			for (int i1 = 0; i1 < 5; i1++) {
				setClip(g, 95, 107 + i1 * 23, 50, 13);
				int offsetX;
				if (subMenuIndex == i1)
					offsetX = 51;
				else
					offsetX = 0;
				int offsetY;
				// The music entry shows its off variant 13 px lower in the sheet when music is
				// off.
				if (i1 == 1 && !musicOn)
					offsetY = pauseMenuYOffsets[i1] - 13;
				else
					offsetY = pauseMenuYOffsets[i1];
				drawImage(g, menuSprite, 95 - offsetX, 107 + i1 * 23 - offsetY);
			}
			return 99;
		}
		setClip(g, shakeX, shakeY, 240, 320);
		updateKeyStates();
		int i = 0;
		// Row 0 is the player's own row, always centred.
		terrainPoints[0][0] = 0;
		terrainPoints[0][1] = 0;
		// Accumulates the curve ahead of the player into per-row horizontal offsets.
		for (int j = 1; j < 23; j++) {
			// Adds the curve value of each entry ahead, one per row, so farther rows see the sum
			// of all bends before them. Beyond the track end the sum resets to 0. With all +1
			// ahead, rows 1-3 stay put and row 4 shifts slopeSteps[4]*(131-115)/160 = 1 px.
			if (trackLengths[level] <= trackPosition + j)
				i = 0;
			else
				i += trackSegments[level][trackPosition + j];
			if (i < 0) {
				int step = depthScale[j - 1] - depthScale[j];
				int offset = slopeSteps[-i] * step / 160;
				terrainPoints[j][0] = terrainPoints[j - 1][0] - offset;
			} else if (i > 0) {
				int step = depthScale[j - 1] - depthScale[j];
				int offset = slopeSteps[i] * step / 160;
				terrainPoints[j][0] = terrainPoints[j - 1][0] + offset;
			} else {
				terrainPoints[j][0] = terrainPoints[j - 1][0];
			}
			terrainPoints[j][1] = i;
		}
		// After the finish, FIRE ends the stage with code 0 once the countdown reaches 0.
		if (stageState > 0) {
			if (getGameAction(lastKey) == FIRE && gameOverCountdown <= 0) {
				return 0;
			}
		} else if (gameOverState == 1) {
			// On game over the background music stops and the game-over tune plays. This happens
			// only while musicPlaying is true, so it runs once and not at all with music off.
			if (musicPlaying) {
				try {
					bgmPlayer.deallocate();
					bgmPlayer.stop();
					musicPlaying = false;
					gameOverPlayer.start();
				} catch (Exception e) {

				}
			}
			if (getGameAction(lastKey) == FIRE && gameOverCountdown <= 0) {
				return -2;
			}
		} else if (flashFrames <= 0) {
			// The pause panel uses keyStates: select toggles effects or, on option 1, quits with
			// -1; back closes the panel; directions 17 and 19 pick an option.
			if (pauseState == 1) {
				if (1 == getKeyState(20)) {
					if (pauseOption != 0) {
						return -1;
					}
					effectsOn = !effectsOn;
					if (!effectsOn)
						clearMessage();
				} else if (1 == getKeyState(22)) {
					pauseState = 0;
				} else if (1 == getKeyState(17)) {
					pauseOption = 0;
				} else if (1 == getKeyState(19)) {
					pauseOption = 1;
				}
			} else {
				if (1 == getKeyState(22)) {
					pauseState = 1;
					clearMessage();
					pauseOption = 0;
				}
				if (comboState == 2) {
					// The digit bar also advances once per frame here, besides each key press in
					// keyPressed.
					comboMeter += 2 + speed - boostFlag;
					if (comboMeter >= 128) {
						bonusScore = 1000 * comboCount / 2;
						score += bonusScore;
						if (score > 999999)
							score = 999999;
						comboState = 0;
						boostFlag = 0;
						starFlag = 0;
					} else if (comboCount >= comboLengths[comboTier]) {
						triggerMessage(10);
						comboState = 3;
						scoreFlashTimer = 20;
						// Success bonus: comboCount * 1000 * (starFlag+1) * speed. A 5-digit tier
						// with a star at speed 2 gives 5*1000*2*2 = 20000.
						bonusScore = comboCount * 1000 * (starFlag + 1) * speed;
						score += bonusScore;
						if (score > 999999)
							score = 999999;
						boostFlag = 0;
						starFlag = 0;
					}
				} else if (comboState == 3) {
					comboTimer++;
					if (comboTimer >= 8) {
						comboTimer = 0;
						comboState = 0;
					}
				}
			}
		}
		// The world stands still while paused, during the bonus count or stage end, after game
		// over, while digits are being entered, or while a flash box is up.
		int frozen = pauseState == 1 ? 1
				: stageState >= 2 ? 1 : gameOverState == 1 ? 1 : comboState == 2 ? 1 : flashFrames > 0 ? 1 : 0;
		if (frozen == 0) {
			if (playerHeight == 0) {
				// Steering momentum decays by 10% per ground frame, for example 10, 9, 8, 7, and
				// small values truncate to 0.
				steerSpeed = steerSpeed * 9 / 10;
				// Steering, speed changes and jumps need crashFlag (cleared by a crash) and more
				// than 11 frames travelled. Only the held key in lastKey is checked, one action
				// per frame.
				if (1 == crashFlag) {
					if (getGameAction(lastKey) == LEFT && distanceTravelled > 11) { // 按左
						steerSpeed -= 10;
						if (steerTilt > -2) {
							steerTilt--;
						}
					} else if (getGameAction(lastKey) == RIGHT && distanceTravelled > 11) { // 按右
						steerSpeed += 10;
						if (steerTilt < 2) {
							steerTilt++;
						}
					} else if (getGameAction(lastKey) == UP && distanceTravelled > 11) { // 按上
						if (speed < 2) {
							speed++;
						}
					} else if (getGameAction(lastKey) == DOWN && distanceTravelled > 11) { // 按下
						// Braking from speed 2 to 1 turns on the drag sprite; pressing down at
						// speed 1 turns it off.
						if (speed > 1) {
							speed--;
							dragHeld = true;
						} else {
							dragHeld = false;
						}
					} else if (steerTilt > 0) {
						steerTilt--;
					} else if (steerTilt < 0) {
						steerTilt++;
					}
					// The jump starts only on ground frames; see jumpVelocity for the height
					// curve.
					if (lastKey == KEY_NUM0 && distanceTravelled > 11 && resumeFlag == 0) { // 按0键跳跃
						jumpVelocity = 20;
					}
					resumeFlag = 0;
					steerSpeed = min(10, max(-10, steerSpeed));
				}
			}
			// Curves push the player outward by 4 * curve * speed per frame. On a right-hand curve
			// (+1) at speed 2 that is 8 px left each frame, and steering has to counter it.
			playerX += steerSpeed - 4 * trackSegments[level][trackPosition] * speed;
			playerHeight += jumpVelocity;
			animFrame++;
			if (animFrame >= 4)
				animFrame = 0;
			// Gravity runs every frame. On the ground it drives height below 0, and the clamp
			// below resets both values.
			jumpVelocity -= 8;
			// At the top of a ramp jump the digit challenge begins: a random tier 0..2 and its
			// length of random digits 1-9. If the player crashed during the flight, the challenge
			// is dropped.
			if (jumpVelocity <= 0 && comboState == 1) {
				if (crashTimer == 0) {
					comboCount = 0;
					comboState = 2;
					comboMeter = 0;
					comboTier = randomRange(0, 2);
					sequenceKeys = new int[10];
					for (i = 0; i < comboLengths[comboTier]; i++)
						sequenceKeys[i] = digitKeys[randomRange(0, 8)];
				} else {
					comboState = 0;
					starFlag = 0;
				}
			}
			if (playerHeight <= 0) {
				jumpVelocity = 0;
				playerHeight = 0;
			}
			if (130 < playerX)
				playerX = 130;
			if (playerX < -130)
				playerX = -130;
			// Each sprite approaches by speed*100 distance units per frame and is freed once it
			// falls below -100, behind the player.
			for (i = 0; i < 32; i++) {
				Sprite sprite = sprites[i];
				sprite.counter++;
				sprite.y -= speed * 100;
				if (sprite.y < -100)
					sprite.active = 0;
				sprite.age++;
			}
			// Collisions are checked only while racing normally and not crashing.
			if (stageState == 0 && crashTimer <= 0) {
				for (i = 0; i < 32; i++) {
					Sprite obstacle = sprites[i];
					int collisionResult;
					// A hit needs the sprite within the type's half-width sideways and within its
					// depth window just behind playerY. Type 0's box {25,200,20} catches a sprite
					// at y -40..159 and |dx| < 25. Type 8 has depth 0, which cannot satisfy both
					// depth tests, so it never collides.
					if (obstacle.active != 0 && abs(playerX - obstacle.x) < hitBoxes[obstacle.type][0]
							&& playerY - obstacle.y < hitBoxes[obstacle.type][1] && obstacle.y < playerY) {
						// Being less than the type's clearance above the sprite counts as a hit.
						// Higher up counts as a jump-over, scored only once per sprite through
						// done.
						if (playerHeight - obstacle.height < hitBoxes[obstacle.type][2]) {
							collisionResult = 1;
						} else if (obstacle.done == 0) {
							// Jumped over the obstacle.
							obstacle.done = 1;
							collisionResult = 2;
						} else {
							collisionResult = 0;
						}
					} else {
						collisionResult = 0;
					}
					if (1 == collisionResult) {
						switch (getSpriteType(sprites[i])) {
						// Type 1 knocks the player up with velocity 26 and starts a crash, unless
						// invulnerable.
						case 1:
							if (invulnFrames <= 0) {
								triggerMessage(6);
								crashTimer = 1;
								crashFlag = 0;
								jumpVelocity = 26;
							}
							break;
						// Type 2 adds 50 to the time budget, 5 on the HUD, and 50 points.
						case 2:
							removeSprite(sprites[i]);
							goalDistance += 50;
							score += 50;
							if (score > 999999)
								score = 999999;
							break;
						// Type 3 sets top speed and shows the bonus icon.
						case 3:
							speed = 2;
							removeSprite(sprites[i]);
							bonusFlag = 1;
							break;
						// Type 4 raises later ramp launches from 32 to 37 and adds 100 points.
						case 4:
							removeSprite(sprites[i]);
							boostFlag = 1;
							jumpPower = 37;
							score += 100;
							if (score > 999999)
								score = 999999;
							break;
						// Type 5 doubles the next sequence bonus and adds 500 points.
						case 5:
							removeSprite(sprites[i]);
							starFlag = 1;
							score += 500;
							if (score > 999999)
								score = 999999;
							break;
						case 6: // 跳台
							invulnFrames = 0;
							// Ramp launch: jumpPower + 3 with a boost + 3 at speed 2. That is 32
							// at speed 1 and up to 37+3+3 = 43.
							jumpVelocity = jumpPower + boostFlag * 3 + (speed - 1) * 3;
							comboState = 1;
							break;
						// Every other type (0, 7 and 8) crashes the player unless invulnerable.
						default:
							if (invulnFrames <= 0) {
								triggerMessage(3);
								crashTimer = 1;
								crashFlag = 0;
							}
							break;
						}
					} else if (2 == collisionResult) {
						// Jumping over a type 0 sprite scores 100.
						switch (getSpriteType(sprites[i])) {
						case 0:
							score += 100;
							if (score > 999999)
								score = 999999;
							break;
						default:
							break;
						}
					}
				}
			}
		}

		// The effect list is rebuilt from scratch each frame: sprites first, then the player, all
		// kept in depth order by addEffect.
		effectCount = 0;
		for (int j = 0; j < 32; j++) {
			if (isSpriteActive(sprites[j]) != 0) {
				Sprite sprite2 = sprites[j];
				int[] frames;
				// Only sprites within drawable distance 0..2199 are queued; an airborne sprite
				// also gets a shadow at height 0.
				if ((frames = sprite2.active == 0 ? null
						: sprite2.y >= 0 && 2200 > sprite2.y ? tileFrames[sprite2.type][0] : null) != null) {
					effectFrameCount = 6;
					addEffect(frames, getSpriteX(sprites[j]), getSpriteY(sprites[j]),
							getSpriteHeight(sprites[j]), effectFrameCount);
					if (getSpriteHeight(sprites[j]) > 0) {
						effectFrameCount = 6;
						addEffect(tileFrames[7][0], getSpriteX(sprites[j]), getSpriteY(sprites[j]), 0,
								effectFrameCount);
					}
				}
			}
		}

		g.setFont(gameFont);
		if (beginFrame()) {
			setColor(g, 0, 0, 0);
			fillRectAt(g, 0, 0, 240, 320);
		}

		// pauseState 0 draws the race scene; pauseState 1 draws the 128x128 pause panel instead.
		if (pauseState == 0) {
			drawImage(g, getImage(203), 0 + shakeX, 0 + shakeY);
			drawImage(g, getImage(backdropImageIds[level][1]),
					120 + shakeX + scrollOffset * getImage(backdropImageIds[level][1]).getWidth() / 160
							- imageWidth(getImage(backdropImageIds[level][1])),
					160 + shakeY - imageHeight(getImage(backdropImageIds[level][1])));
			drawImage(g, getImage(backdropImageIds[level][1]),
					120 + shakeX + scrollOffset * getImage(backdropImageIds[level][1]).getWidth() / 160,
					160 + shakeY - imageHeight(getImage(backdropImageIds[level][1])));
			drawImage(g, getImage(backdropImageIds[level][0]),
					120 + shakeX + scrollOffset * getImage(backdropImageIds[level][0]).getWidth() / 160
							- imageWidth(getImage(backdropImageIds[level][0])),
					160 + shakeY - imageHeight(getImage(backdropImageIds[level][0])));
			drawImage(g, getImage(backdropImageIds[level][0]),
					120 + shakeX + scrollOffset * getImage(backdropImageIds[level][0]).getWidth() / 160,
					160 + shakeY - imageHeight(getImage(backdropImageIds[level][0])));
			updateMinimap();
			drawMinimap(g);

			drawImage(g, getImage(202), 0 + shakeX, 160 + shakeY);
			drawImage(g, getImage(202), 0 + shakeX, 320 - imageHeight(getImage(202)) + shakeY);
			for (i = 0; i < 22; i++) {
				int color = (gradientFrom[level][1][0] - gradientFrom[level][0][0]) * i / (22 + 1)
						+ gradientFrom[level][0][0];
				int color1 = (gradientFrom[level][1][1] - gradientFrom[level][0][1]) * i / (22 + 1)
						+ gradientFrom[level][0][1];
				int color2 = (gradientFrom[level][1][2] - gradientFrom[level][0][2]) * i / (22 + 1)
						+ gradientFrom[level][0][2];

				setColor(g, color, color1, color2);
			}
			for (i = 0; i < 22; i++) {
				int color = (gradientTo[level][1][0] - gradientTo[level][0][0]) * i / (22 + 1)
						+ gradientTo[level][0][0] - 8 * ((trackPosition + i) % 3);
				int color1 = (gradientTo[level][1][1] - gradientTo[level][0][1]) * i / (22 + 1)
						+ gradientTo[level][0][1] - 8 * ((trackPosition + i) % 3);
				int color2 = (gradientTo[level][1][2] - gradientTo[level][0][2]) * i / (22 + 1)
						+ gradientTo[level][0][2] - 8 * ((trackPosition + i) % 3);
				setColor(g, color, color1, color2);
				polyX[0] = 120 + terrainPoints[i + 1][0] - depthWidths[i + 1];
				polyX[1] = 120 + terrainPoints[i + 1][0] + depthWidths[i + 1];
				polyX[2] = 120 + terrainPoints[i][0] + depthWidths[i];
				polyX[3] = 120 + terrainPoints[i][0] - depthWidths[i];
				polyY[0] = depthScale[i + 1] + 160;
				polyY[1] = depthScale[i + 1] + 160;
				polyY[2] = depthScale[i] + 160;
				polyY[3] = depthScale[i] + 160;
				drawStripe(g, polyX, polyY);
			}
			if (invulnFrames == 0 || (invulnFrames & 1) == 0) {
				if (playerHeight > 0) {
					effectFrameCount = 6;
					addEffect(tileFrames[7][0], playerX, playerY, 0, effectFrameCount);
				}
				if (crashTimer == 0) {
					if (trackLengths[level] - 1 <= trackPosition) {
						int[] frames = new int[] { 108, 109, 110, 115 };
						int[] frame = new int[] { frames[landingCount > 7 ? 3 : landingCount / 2] };

						effectFrameCount = 1;
						addEffect(frame, playerX, playerY, playerHeight, effectFrameCount);
					} else if (comboState == 3) {
						int[][] frames = new int[][] { { 111, 112, 113, 114 }, { 115, 116, 117, 118 },
								{ 119, 120, 121, 122 } };
						int[] frame = new int[] { frames[comboTier][comboTimer / 2] };

						effectFrameCount = 1;
						addEffect(frame, playerX, playerY, playerHeight, effectFrameCount);
					} else if (playerHeight > 0) {
						int[] frames = new int[] { 120 };

						effectFrameCount = 1;
						addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
					} else {
						int[] frames = new int[] { 100 };
						int[] idle = new int[] { 100, 101 };
						int[] leanLeft = new int[] { 102, 103, 104 };
						int[] leanRight = new int[] { 108, 109, 110 };
						frames[0] = idle[animFrame / 2];
						if (steerTilt < 0) {
							frames[0] = leanLeft[abs(steerTilt)];
						} else if (steerTilt > 0) {
							frames[0] = leanRight[steerTilt];
						}

						effectFrameCount = 1;
						addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
					}
				} else {
					int[] frames = new int[] { 105 };
					int[] crash = new int[] { 105, 106, 107 };
					frames[0] = crash[crashAnimFrame / 2];

					effectFrameCount = 1;
					addEffect(frames, playerX, playerY, playerHeight, effectFrameCount);
				}
			}
			drawEffects(g, terrainPoints);
			drawImage(g, scoreLabelImage, 10 - imageWidth(scoreLabelImage) / 2 + shakeX, 1 + shakeY);
			if (fadeCounter == 0) {
				drawNumber(g, score, 6, getImage(60), 20, 4);
			} else if (fadeCounter % 3 == 0) {
				drawNumber(g, score, 6, getImage(60), 20, 4);
			}
			drawImage(g, labelImage, 10 - imageWidth(labelImage) / 2 + shakeX, 20 + shakeY);
			drawNumber(g, max(0, (goalDistance - distanceTravelled) / 10), 3, getImage(60), 20, 26);
			if (bonusFlag != 0)
				drawImage(g, bonusIcon, 128 + shakeX, 3 + shakeY);
			// The digit challenge shows the digits still to type, centred 16 px apart: a 5-digit
			// tier starts at x (240-80)/2 = 80. The red bar starts 128 px wide and shrinks from
			// the left as comboMeter grows.
			if (comboState == 2) {
				drawImage(g, getImage(71), (240 - imageWidth(getImage(71))) / 2 + shakeX, 19 + shakeY);
				drawImage(g, getImage(66), (240 - imageWidth(getImage(66))) / 2 + shakeX, 20 + shakeY);
				for (int k = comboCount; k < comboLengths[comboTier]; k++) {
					drawNumber(g, sequenceKeys[k], 1, getImage(70),
							(240 - 16 * comboLengths[comboTier]) / 2 + (k << 4), 42);
				}
				setColor(g, 255, 0, 0);
				fillRectAt(g, 56 + comboMeter + shakeX, 68 + shakeY, 128 - comboMeter, 3);
			}
			// The bonus uses 4, 5 or 6 digits depending on its size and blinks on even frames for
			// 20 frames.
			if (scoreFlashTimer > 0) {
				int digits;
				if (bonusScore / 100000 > 0)
					digits = 6;
				else if (bonusScore / 10000 > 0)
					digits = 5;
				else
					digits = 4;
				if ((scoreFlashTimer & 1) == 0) {
					drawNumber(g, bonusScore, digits, getImage(70), (240 - digits * 11) / 2, 58);
				}
				scoreFlashTimer--;
			}
			// The stage number and start banner stay up for the first 12 frames, while input is
			// locked.
			if (distanceTravelled < 12) {
				int stageW = g.getFont().stringWidth("Stage x");
				g.drawString("Stage " + (level + 1), (240 - stageW) / 2, 80, Graphics.TOP | Graphics.LEFT);
				drawImage(g, getImage(73), (240 - imageWidth(getImage(73))) / 2 + shakeX,
						(320 - imageHeight(getImage(73))) / 2 + shakeY);
			}
			// The finish banner appears at the track end and marks the stage finished, which
			// blocks the pause key.
			if (trackLengths[level] - 1 <= trackPosition) {
				stageFinished = 1;
				drawImage(g, getImage(72), (240 - imageWidth(getImage(72))) / 2 + shakeX,
						(320 - imageHeight(getImage(72))) / 2 + shakeY);
			}
			if (goalDistance - distanceTravelled < 0) {
				drawImage(g, getImage(74), (240 - imageWidth(getImage(74))) / 2 + shakeX,
						(320 - imageHeight(getImage(74))) / 2 + shakeY);
			}
			// When the stage is done, the last stage saves the score and returns to the menu.
			// Otherwise the selection moves to the next stage and the stage-selection screen opens
			// with music stopped. level is only the local copy here.
			if (stageState == 3) {
				if (level == 4) {
					recordScore();
					level = 0;
					stageFinished = 0;
					score = 0;
					screenState = 0;
				} else {
					level++;
					menuSelection++;
					if (menuSelection >= 5)
						menuSelection = 0;
					slideActive = true;
					selectionShown = false;
					screenState = -3;
					if (musicPlaying) {
						try {
							bgmPlayer.stop();
						} catch (Exception e) {
						}

						musicPlaying = false;
					}
				}
				stageFinished = 0;
			}
			// After game over the score is offered to the table each frame, with ties ignored, and
			// 12 frames later the game returns to the main menu with the score cleared.
			if (gameOverState == 1) {
				recordScore();
				if (gameOverTicks++ > 10) {
					screenState = 0;
					gameOverTicks = 0;
					score = 0;
				}
			}
		} else {
			setColor(g, 0, 0, 0);
			fillRectAt(g, 0, 0, 128, 128);
			setColor(g, 255, 255, 255);
			g.drawString("PAUSE", 64, 2, Graphics.TOP | Graphics.HCENTER);
			if (effectsOn)
				g.drawString("\u50f6\u50c0\u50fd  ON", 64, g.getFont().getHeight() * 3,
						Graphics.TOP | Graphics.HCENTER);
			else
				g.drawString("\u50f6\u50c0\u50fd OFF", 64, g.getFont().getHeight() * 3,
						Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u5566\u9981\u5075\u6820\u509e", 64, g.getFont().getHeight() * 5,
					Graphics.TOP | Graphics.HCENTER);
			setColor(g, 255, 0, 0);
			// The red marker sits left of the text block, on row 3 or row 5 depending on
			// pauseOption.
			g.drawString("\u4efa", (128 - g.getFont().stringWidth("\u4e02\u4e02\u4e02\u4e02\u4e02")) / 2,
					g.getFont().getHeight() * (3 + (pauseOption << 1)), Graphics.TOP | Graphics.RIGHT);
		}
		// Draws a white box with a black inner box across the middle of the 128-px area while
		// flashFrames lasts.
		if (flashFrames > 0) {
			setColor(g, 255, 255, 255);
			fillRectAt(g, 0 + shakeX, (128 - g.getFont().getHeight() * 3) / 2 + shakeY, 128,
					g.getFont().getHeight() * 3);
			setColor(g, 0, 0, 0);
			fillRectAt(g, 0 + shakeX, (128 - g.getFont().getHeight() * 3) / 2 + 1 + shakeY, 128,
					g.getFont().getHeight() * 3 - 2);
			setColor(g, 255, 255, 255);
			if (System.currentTimeMillis() > 1000L)
				flashFrames--;
		}
		// Running out of time ends the race: any invulnerability ends and game-over mode starts,
		// with its one-second clock.
		if (gameOverState == 0 && stageState == 0 && goalDistance - distanceTravelled < 0) {
			invulnFrames = 0;
			gameOverState = 1;
			lastTickTime = System.currentTimeMillis();
			clearMessage();
			try {
				Thread.sleep(20L);
			} catch (Exception e) {
			}
		}
		if (frozen == 0) {
			// Ramp placement: for stage 0 the step is 225/(3*2) = 37, so ramps fall at 37, 111,
			// 185. Each ramp gets a 20-entry window before spawnStep moves on.
			if (spawnToggle == 0 && trackPosition >= trackLengths[level] / (spawnIntervals[level] << 1) * spawnStep) {
				spawnToggle = 1;
				for (i = 0; i < 30; i++) {
					if (isSpriteActive(sprites[i]) == 0) {
						spawnSprite(sprites[i], 6, randomRange(0, 260) - 130);
						break;
					}
				}
			} else if (trackPosition >= trackLengths[level] / (spawnIntervals[level] << 1) * spawnStep + 20) {
				spawnStep += 2;
				spawnToggle = 0;
			} else if (trackPosition + 15 < trackLengths[level] / (spawnIntervals[level] << 1) * spawnStep) {
				// Each frame has a 1 in (spawnChances[0]+1) chance of one obstacle or item,
				// searching only slots 0-29, and none within the last 30 entries.
				if (randomRange(0, spawnChances[level][0]) == 0 && trackLengths[level] - 30 >= trackPosition) {
					for (i = 0; i < 30; i++) {
						if (isSpriteActive(sprites[i]) == 0) {
							int o;
							// Obstacle roll: type 1 below threshold [2], otherwise type 0. Item
							// roll: type 3 below [3], type 4 below [4], type 2 below [5],
							// otherwise type 5. Stage 0's 25/50/75 split gives the first three
							// about a quarter each.
							if (randomRange(0, 100) < spawnChances[level][1]) {
								int roll = randomRange(0, 100);
								if (roll < spawnChances[level][2])
									o = 1;
								else
									o = 0;
							} else {
								int roll = randomRange(0, 100);
								if (roll < spawnChances[level][3])
									o = 3;
								else if (roll < spawnChances[level][4])
									o = 4;
								else if (roll < spawnChances[level][5])
									o = 2;
								else
									o = 5;
							}

							spawnSprite(sprites[i], spawnTypes[level][o], randomRange(0, 260) - 130);
							break;
						}
					}
				}
				// A second independent roll places a type 1 off to one side: ±280 plus -150..150,
				// so 130..430 px out on either side. This needs more than 100 entries left.
				if (randomRange(0, spawnChances[level][0]) == 0 && 100 < trackLengths[level] - trackPosition) {
					for (i = 0; i < 30; i++) {
						if (isSpriteActive(sprites[i]) == 0) {
							spawnSprite(sprites[i], 1, ((randomRange(0, 1) << 1) - 1) * 280 + randomRange(-3, 3) * 50);
							break;
						}
					}
				}
			}
			// Once 21 or fewer entries remain, two goal markers (type 8) are placed at the centre,
			// one time only, searching all 32 slots.
			if (goalSpawned == 0 && trackLengths[level] - trackPosition <= 21) {
				for (i = 0; i < 32; i++) {
					if (isSpriteActive(sprites[i]) == 0) {
						spawnSprite(sprites[i], 8, 0);
						break;
					}
				}
				for (i = 0; i < 32; i++) {
					if (isSpriteActive(sprites[i]) == 0) {
						spawnSprite(sprites[i], 8, 0);
						break;
					}
				}
				goalSpawned = 1;
			}
			// Moves speed entries along the curve table, never past the last entry, adding each
			// curve to the backdrop scroll.
			for (i = 0; i < speed && trackPosition < trackLengths[level] - 1; i++) {
				scrollOffset -= trackSegments[level][trackPosition];
				trackPosition++;
			}
			// Each crash frame costs 3 time units. The counter advances only on the ground, stops
			// the player from count 8, and at 25 resets the player with 15 blinking invulnerable
			// frames.
			if (crashTimer > 0) {
				crashFlag = 0;
				if (playerHeight <= 0)
					crashTimer++;
				if (8 <= crashTimer)
					speed = 0;
				if (crashAnimFrame < 5)
					crashAnimFrame++;
				if (25 == crashTimer) {
					invulnFrames = 15;
					resetPlayer();
				}
				goalDistance -= 3;
			}
			if (invulnFrames > 0)
				invulnFrames--;
			// At the track end the player coasts: speed 0 and the challenge and crash state
			// cleared. On landing frames 0, 3, 6 and 9 the player moves 100 units ahead, and after
			// 11 frames the bonus count begins.
			if (trackLengths[level] - 1 <= trackPosition) {
				if (stageState == 0)
					clearMessage();
				comboState = 0;
				invulnFrames = 0;
				crashFlag = 0;
				speed = 0;
				stageState = 1;
				crashTimer = 0;
				if (landingCount > 10)
					stageState = 2;
				else {
					if (landingCount % 3 == 0)
						playerY += 100;
					landingCount++;
				}
			} else {
				distanceTravelled++;
			}
		}
		// Converts leftover time into points at 10 points per unit, in chunks of up to 50 units
		// per frame. Less than 10 units are left unconverted; then about 22 blinking frames pass
		// before the stage is marked done.
		if (stageState == 2) {
			// Converts the remaining time into bonus score.
			if (50 <= goalDistance - distanceTravelled) {
				goalDistance -= 50;
				score += 500;
				if (score > 999999)
					score = 999999;
			} else if (40 <= goalDistance - distanceTravelled) {
				goalDistance -= 40;
				score += 400;
			} else if (30 <= goalDistance - distanceTravelled) {
				goalDistance -= 30;
				score += 300;
			} else if (20 <= goalDistance - distanceTravelled) {
				goalDistance -= 20;
				score += 200;
			} else if (10 <= goalDistance - distanceTravelled) {
				goalDistance -= 10;
				score += 100;
			} else {
				if (fadeCounter++ > 21) {
					stageState = 3;
					fadeCounter = 0;
				}
				lastTickTime = System.currentTimeMillis();
			}
		}
		// Once per second of wall time after the finish or game over, the countdown that gates
		// FIRE drops by one.
		if ((stageState == 3 || gameOverState == 1) && System.currentTimeMillis() - lastTickTime > 1000L) {
			gameOverCountdown--;
			lastTickTime = System.currentTimeMillis();
		}
		// Clears the message when its frame count runs out.
		if (messageTimer > 0) {
			messageTimer--;
			if (messageTimer <= 0)
				clearMessage();
		}

		return 99;
	}

	/**
	 * Puts the player back on the centre line at speed 1 with controls enabled, and clears crash,
	 * jump, challenge and item state. It runs at race start and at the end of each crash.
	 */
	private void resetPlayer() {
		playerX = 0;
		playerY = 160;
		playerHeight = 0;
		steerSpeed = 0;
		speed = 1;
		jumpVelocity = 0;
		crashTimer = 0;
		crashFlag = 1;
		animFrame = 0;
		crashAnimFrame = 0;
		comboTimer = 0;
		comboState = 0;
		scoreFlashTimer = 0;
		boostFlag = 0;
		bonusFlag = 0;
		starFlag = 0;
		jumpPower = 32;
	}

	/**
	 * Messages are started only while effects are on; the pause panel toggles this.
	 */
	private void triggerMessage(int frames) {
		if (effectsOn) {
			messageTimer = frames;
		}
	}

	private void clearMessage() {
		messageTimer = 0;
	}

	/**
	 * Blocks inside paint with its own loop, redrawing a three-choice list and waiting about 100
	 * ms per pass through requestGc. It returns 0-2 for the highlighted choice on select, or 3 on
	 * back.
	 */
	private int runTitleMenu(Graphics g) {
		int selectedDifficulty = 0;

		String[] choices = { "EASY", "NORMAL", "HARD" };
		int[][] choiceColors = { { 128, 255, 128 }, { 128, 128, 255 }, { 255, 128, 128 } };
		System.gc();
		clearKeyStates();
		clearScreen = true;
		int result;
		while (true) {
			updateKeyStates();
			if (1 == keyStates[17]) {
				if (selectedDifficulty > 0)
					selectedDifficulty--;
			} else if (1 == keyStates[19] && selectedDifficulty < 2) {
				selectedDifficulty++;
			}
			g.setFont(gameFont);
			if (beginFrame()) {
				g.setColor(0, 0, 0);
				fillRectAt(g, 0, 0, 240, 320);
			}

			drawImage(g, getImage(0), 0 + shakeX, 0 + shakeY);
			g.setColor(60, 90, 138);
			fillRectAt(g, 17 + shakeX, 35 + shakeY, 93, g.getFont().getHeight() * 5);
			g.setColor(128, 128, 128);
			drawRectAt(g, 17 + shakeX, 35 + shakeY, 93, g.getFont().getHeight() * 5);
			g.setColor(255, 255, 255);
			drawRectAt(g, 18 + shakeX, 35 + shakeY, 91, g.getFont().getHeight() * 5 - 1);
			drawImage(g, getImage(4), (128 - getImage(4).getWidth()) / 2 + shakeX,
					35 - getImage(4).getHeight() + shakeY);
			int dy = g.getFont().getHeight() * 3 / 2;
			int st = g.getFont().getHeight() + 3;
			drawImage(g, getImage(5), 17 + shakeX,
					dy + 35 + st * selectedDifficulty - getImage(5).getHeight() / 2 + shakeY);
			drawImage(g, getImage(5), 111 - getImage(5).getWidth() + shakeX,
					dy + 35 + st * selectedDifficulty - getImage(5).getHeight() + shakeY);
			for (int i = 0; i < 3; i++) {
				if (selectedDifficulty == i) {
					g.setColor(0, 0, 0);
					g.drawString(choices[i], 63, dy + 35 + st * i, Graphics.TOP | Graphics.LEFT);
					g.drawString(choices[i], 65, dy + 35 + st * i, Graphics.TOP | Graphics.LEFT);
					g.drawString(choices[i], 64, dy + 35 + st * i - 1, Graphics.TOP | Graphics.LEFT);
					g.drawString(choices[i], 64, dy + 35 + st * i + 1, Graphics.TOP | Graphics.LEFT);
					g.setColor(choiceColors[i][0], choiceColors[i][1], choiceColors[i][2]);
				} else {
					g.setColor(255, 255, 255);
				}
				g.drawString(choices[i], 64, dy + 35 + st * i, Graphics.TOP | Graphics.LEFT);
			}
			while (!requestGc(100)) {
			}
			// The selection is read from keyStates after drawing, so the last frame shows the
			// chosen entry.
			if (1 == keyStates[20]) {
				result = selectedDifficulty;
				break;
			}
			if (1 == keyStates[22]) {
				result = 3;
				break;
			}
		}
		while (!requestGc(500)) {
		}
		return result;
	}

	/**
	 * Blocks like runTitleMenu with a two-row marker until select is pressed, then draws the
	 * loading text 79 times and returns 1.
	 */
	private int runIntro(Graphics g) {
		int selection = 0;
		System.gc();
		clearKeyStates();
		clearScreen = true;

		g.setFont(gameFont);
		do {
			updateKeyStates();
			if (1 == keyStates[17]) {
				selection = 0;
			} else if (1 == keyStates[19]) {
				selection = 1;
			}
			g.setFont(gameFont);
			if (beginFrame()) {
				g.setColor(0, 0, 0);
				fillRectAt(g, 0, 0, 240, 320);
			}
			drawImage(g, getImage(3), 0 + shakeX, 0 + shakeY);
			g.setColor(0, 0, 0);
			g.setColor(255, 0, 0);
			g.drawString("\u4efa", 0, 16 * (selection + 5), Graphics.TOP | Graphics.LEFT);
			while (!requestGc(100)) {
			}
		} while (1 != keyStates[20]);
		for (int index = 0; index < 79; index++) {
			drawLoadingText(g, "NOW LOADING...");
		}
		return 1;
	}

	/**
	 * Repaint loop aiming at 100 ms per frame. elapsed is measured from the previous reading,
	 * taken before the sleep, so the sleep counts toward the next frame. With a 30 ms paint,
	 * frames alternate between sleeping 70 ms and not sleeping.
	 */
	public final void run() {
		long current = System.currentTimeMillis();
		while (true) {
			repaint();
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - current;
			current += elapsed;
			if (elapsed - 100L < 0L) {
				try {
					Thread.sleep(100L - elapsed);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Resets shake, preloads image 0, picks a smaller game font when the default font is taller
	 * than 12 px, fills bestTimes with descending values 500 apart, and restores a stage saved by
	 * hideNotify.
	 */
	final void initSettings() {
		shakeX = 0;
		shakeY = 0;
		loadImage(0);
		while (!requestGc(500)) {
		}
		clearKeyStates();
		System.gc();
		gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		if (Font.getDefaultFont().getHeight() > 12) {
			gameFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		loadingFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int i = 0; i < 10; i++) {
			bestTimes[0][i] = 6000 - i * 500;
			bestTimes[1][i] = 8000 - i * 500;
			bestTimes[2][i] = 10000 - i * 500;
		}
		if (savedStage != 0) {
			currentStage = savedStage;
			savedStage = 0;
			return;
		}
		currentStage = 0;
	}

	/**
	 * Blanks the screen white and centres the text in the loading font.
	 */
	private void drawLoadingText(Graphics g, String text) {
		g.setFont(loadingFont);
		g.setColor(255, 255, 255);
		fillRectAt(g, 0, 0, 240, 320);
		g.setColor(0, 0, 0);
		g.drawString(text, 120, 163, Graphics.TOP | Graphics.HCENTER);
	}

	// Fills a road slice line by line between two trapezoid edges.
	private static void drawStripe(Graphics g, int[] xPoints, int[] yPoints) {
		// Scanline fill from the far edge (yPoints[0]) down to the near edge (yPoints[2]),
		// interpolating the left edge from point 0 to 3 and the right edge from point 1 to 2. When
		// both edges share a y, no line is drawn and the division is never reached.
		for (int i = 0; i < yPoints[2] - yPoints[0]; i++) {
			drawLineAt(g, xPoints[0] - (xPoints[0] - xPoints[3]) * i / (yPoints[2] - yPoints[0]), yPoints[0] + i,
					xPoints[1] + (xPoints[2] - xPoints[1]) * i / (yPoints[2] - yPoints[0]), yPoints[0] + i);
		}
	}

	/**
	 * Frozen while the in-game menu is open. Each flake moves by its drift kind.
	 */
	private void moveSnow() {
		if (inGameMenu) {
			return;
		}
		for (int index = 0; index < 50; index++) {
			// A flake that leaves the sides reappears at a random x; one below the bottom restarts
			// at y -1.
			if (snowflakes[index][0] >= 240 || snowflakes[index][0] < 0)
				snowflakes[index][0] = Math.abs(snowRandom.nextInt()) % 240;
			if (snowflakes[index][1] > 320)
				snowflakes[index][1] = -1;
			switch (snowflakes[index][2]) {
			case 0: // Drifts left quickly.
				snowflakes[index][0] -= 2;
				snowflakes[index][1]++;
				break;

			case 1: // Drifts left while falling fast.
				snowflakes[index][0]--;
				snowflakes[index][1] += 2;
				break;

			case 2: // Falls straight down.
				snowflakes[index][0] = snowflakes[index][0];
				snowflakes[index][1]++;
				break;

			case 3: // Drifts right while falling fast.
				snowflakes[index][0]++;
				snowflakes[index][1] += 2;
				break;

			case 4: // Drifts right quickly.
				snowflakes[index][0] += 2;
				snowflakes[index][1]++;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Each shape is a small rectangle cut from snow.png at its own offset.
	 */
	private void drawSnow(Graphics g) {
		for (int i = 0; i < 50; i++) {
			int x = snowflakes[i][0];
			int y = snowflakes[i][1];
			int kind = snowflakes[i][3];
			switch (kind) {
			case 0:
				drawClipped(g, snowImage, 0, 4, 6, 6, x, y);
				break;

			case 1:
				drawClipped(g, snowImage, 6, 0, 4, 5, x, y);
				break;

			case 2:
				drawClipped(g, snowImage, 0, 0, 5, 5, x, y);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Shows the w x h region at (sx, sy) of the image at (x, y), then restores an unshifted
	 * full-screen clip.
	 */
	private static void drawClipped(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y) {
		setClip(g, x, y, w, h);
		drawImage(g, img, x - sx, y - sy);
		setClip(g, 0, 0, 240, 320);
	}

	/**
	 * Places the marker at the minimap point for the current track position, clamped to the last
	 * point. The scroll puts the marker at (corner.x+25, corner.y-25), the centre of the 50x50 box
	 * whose top-left is (190, 0).
	 */
	private void updateMinimap() {
		final int sz = trackLengths[currentStage];
		minimapFrame++;
		minimapIndex = trackPosition;
		minimapIndex = minimapIndex >= sz ? sz - 1 : minimapIndex;
		minimapMarker[0] = minimapPath[minimapIndex / stepSize][0];
		minimapMarker[1] = minimapPath[minimapIndex / stepSize][1];
		minimapScroll[0] = minimapCorner[0] + 25 - minimapMarker[0];
		minimapScroll[1] = minimapCorner[1] - 25 - minimapMarker[1];
	}

	// Draws the minimap of the track with the player's position.
	private void drawMinimap(Graphics g) {
		// Draws the red frame, then every path point that falls inside the box as a one-pixel
		// line. The player marker blinks as a 3x3 white square on even frames.
		final int sz = trackLengths[currentStage];
		setClip(g, minimapCorner[0] + shakeX, minimapCorner[1] - 50 + shakeY, 51, 51);
		g.setColor(250, 0, 0);
		drawRectAt(g, minimapCorner[0] + shakeX, minimapCorner[1] - 50 + shakeY, 49, 49);
		g.setColor(0, 0, 0);
		for (int i = 0; i < sz; i++) {
			if (minimapPath[i][0] + minimapScroll[0] > minimapCorner[0]
					&& minimapPath[i][1] + minimapScroll[1] < minimapCorner[1]
					&& minimapPath[i][0] + minimapScroll[0] < minimapCorner[0] + 50 - 1
					&& minimapPath[i][1] + minimapScroll[1] > minimapCorner[1] - 50) {
				drawLineAt(g, minimapPath[i][0] + minimapScroll[0] + shakeX,
						minimapPath[i][1] + minimapScroll[1] + shakeY, minimapPath[i][0] + minimapScroll[0] + shakeY,
						minimapPath[i][1] + minimapScroll[1] + shakeY);
			}
		}
		if (minimapFrame % 2 == 0) {
			g.setColor(255, 255, 255);
			fillRectAt(g, minimapMarker[0] + minimapScroll[0] - 1 + shakeX,
					minimapMarker[1] + minimapScroll[1] - 1 + shakeY, 3, 3);
		}
		setClip(g, 0 + shakeX, 0 + shakeY, 240, 320);
	}

	// Draws one 11x35 cell of a sprite strip, anchored by the given mode.
	private static void drawAligned(Graphics graphics, Image img, int x, int y, int offset, int anchor) {
		// offset picks the cell, for example 22 for the third one. The anchor decides which corner
		// of the cell sits at (x, y); other anchors draw nothing.
		switch (anchor) {
		case Graphics.HCENTER | Graphics.VCENTER:
			setClip(graphics, x - 5, y - 17, 11, 35);
			drawImage(graphics, img, x - 5 - offset, y - 17);
			break;

		case Graphics.TOP | Graphics.LEFT:
			setClip(graphics, x, y, 11, 35);
			drawImage(graphics, img, x - offset, y);
			break;

		case Graphics.BOTTOM | Graphics.LEFT:
			setClip(graphics, x, y - 35, 11, 35);
			drawImage(graphics, img, x - offset, y - 35);
			break;

		case Graphics.BOTTOM | Graphics.RIGHT:
			setClip(graphics, x - 11, y - 35, 11, 35);
			drawImage(graphics, img, x - 11 - offset, y - 35);
			break;

		default:
			break;
		}
		setClip(graphics, 0, 0, 240, 320);
	}

	/**
	 * Returns null if the image cannot be loaded.
	 */
	private static Image loadStaticImage(int id) {
		Image img;
		img = null;
		try {
			img = Image.createImage("/" + id + ".png");
		} catch (Exception error) {
			error.printStackTrace();
		}
		return img;
	}

	private static int getSpriteType(Sprite sprite) {
		return sprite.type;
	}

	private static int isSpriteActive(Sprite sprite) {
		return sprite.active;
	}

	private static int getSpriteX(Sprite sprite) {
		return sprite.x;
	}

	private static int getSpriteY(Sprite sprite) {
		return sprite.y;
	}

	private static int getSpriteHeight(Sprite sprite) {
		return sprite.height;
	}

	/**
	 * New sprites start at distance 2200, just past the drawable range, on the ground and not yet
	 * scored. They become visible after their first move toward the player.
	 */
	private static void spawnSprite(Sprite sprite, int type, int x) {
		sprite.active = 1;
		sprite.age = 0;
		sprite.type = type;
		sprite.x = x;
		sprite.y = 2200;
		sprite.height = 0;
		sprite.done = 0;
	}

	private static void removeSprite(Sprite sprite) {
		sprite.active = 0;
	}

	private static int imageWidth(Image image) {
		return image.getWidth();
	}

	private static int imageHeight(Image image) {
		return image.getHeight();
	}

	private static void drawImage(Graphics g, Image img, int x, int y) {
		g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	private static void setColor(Graphics g, int r, int gr, int b) {
		g.setColor(r, gr, b);
	}

	private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	private static void fillRectAt(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	private static void drawRectAt(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}
}
