/*
 * Runs a small platform game on one full-screen MIDP canvas: the constructor starts a thread whose
 * loop calls refresh about every frameDelay milliseconds, and paint both draws and advances the
 * screen selected by the integer state. setState records prevState and runs a screen's entry work,
 * such as loading cover images, starting a new game or resetting the level-load counter. During
 * play, paintGame reads the four-slot key ring filled by keyPressed, lets findScript pick a script
 * line whose condition holds, runs its '&'-chained commands in runScript, then moves and draws the
 * sprites in spriteList while scrollTo eases the camera. Level loading spreads image loads over
 * several frames and ends in loadMap, which builds the tile and object layers and counts the
 * collectibles. The methods share their state through static fields, with the bit field flags
 * gating dialogs, scripts and the camera.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable supplies the frame thread started by the constructor; CommandListener receives the
 * commands that commandAction turns into menuResult changes.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    static final int borderTop = 40;
    public final Font font;
    /**
     * View centre on the 176×208 screen: the camera point targetX/targetY is drawn here, and
     * cameraX/cameraY are reset to these values as the smallest allowed camera centre when a level
     * loads.
     */
    static final int centerY = 104;
    static final int centerX = 88;
    /**
     * Largest camera centre, the map size minus half the screen, so the view cannot show past the
     * map's right or bottom edge.
     */
    public static int maxCameraX;
    public static int maxCameraY;
    /**
     * Smallest camera centre in X; scrollTo clamps targetX to it, and script 'U' can raise it.
     * cameraY is the lower bound 'P' uses for wantY.
     */
    public static int cameraX;
    public static int cameraY;
    public static final byte FLAG_DEFAULT = 4;
    static final int ANIM_IDLE = 3;
    static final int ANIM_HURT = 6;
    public static final String RECORD_NAME = "jumpbear";
    public static final byte MODE_SAVE = 2;
    /**
     * cameraMinX..cameraLimitX and cameraMinY..cameraLimitY bound where spawnRandom places
     * sprites; loadLevelStep trims them per level and script 'U' can reset the X pair.
     */
    public static int cameraLimitX;
    public static int cameraLimitY;
    public static int cameraMinX;
    public static int cameraMinY;
    static final int SCREEN_HEIGHT = 208;
    static final int SCREEN_WIDTH = 176;
    byte[] keyBuffer = new byte[10];
    /**
     * Shared by commandAction and sendSms: cmdYes/cmdNo flip it between 0 and -1, an accepted
     * action sets 1, and sendSms leaves 0, 2 or -2, which selects what cmdRetry does.
     */
    public static byte menuResult;
    public static final byte ITEM_COIN = 17;
    public final int frameStep;
    public static final byte TILE_SPIKE = 13;
    public static final byte TILE_WATER = 10;
    public static final byte TILE_EXIT = 41;
    public static final byte TILE_BRIDGE = 20;
    public static final byte TILE_ROCK = 5;
    public static final byte TILE_TREE = 7;
    public static final byte TILE_FLOWER = 16;
    public static final byte TILE_GRASS = 9;
    public static final byte TILE_SAND = 42;
    public static final byte DIR_UP = 1;
    public static final byte DIR_DOWN = 2;
    public static final byte DIR_LEFT = 15;
    public static final byte DIR_RIGHT = 8;
    public static final byte TILE_ICE = 19;
    public static final byte STATE_NEW_GAME = 40;
    public static final byte STATE_SOUND = 43;
    public static final byte TILE_LAVA = 12;
    public static final byte TILE_STONE = 18;
    public static final byte TILE_BOX = 3;
    public static final byte TILE_CAVE = 4;
    public static final byte TILE_BRICK = 14;
    public static final byte TILE_DOOR = 6;
    public static final byte TILE_CLOUD = 11;
    public static Vector renderQueue;
    /**
     * Bit field shared by dialogs, scripts and camera: bit 0 marks an open dialog, bit 1 a choice
     * list, bit 2 is set when a level finishes loading, 0x10 freezes scrollTo, 0x100 marks queued
     * items, 0x200 holds the camera on a scripted point, and 0x801 (bits 0 and 11) pauses
     * runScript. Script command 'I' sets or clears any bit.
     */
    public static int flags;
    /**
     * One counter per scriptLines entry: how many times that line's commands ran to the end, or
     * the 1-based answer of a dialog choice; conditions 'E' and 'R' test it and command 'B' sets
     * it.
     */
    public static byte[] lineCounts;
    /**
     * Each line is a condition, then '@', then commands. Conditions are one-letter tests joined by
     * '&' or '|'; commands are one letter followed by fixed-width hex arguments and chained by
     * '&'.
     */
    static String[] scriptLines;
    static final int[][][] objectDefs;
    /**
     * Cell counts drawWorld scans for objects: the visible columns and rows plus one, set when a
     * level loads or by setViewSize.
     */
    static int viewTileW;
    static int viewTileH;
    public static short[] spawnTable;
    public static Sprite focusSprite;
    /**
     * Full-screen backdrop picked per level by loadLevelResources and drawn before the tiles in
     * updateGame.
     */
    public static Image background;
    static boolean autoPlay;
    static boolean paused;
    /**
     * Wrapping tile buffer state kept by scrollTo: scrollX/scrollYStart are the world coordinates
     * drawn at buffer column scrollCol and row scrollYTop, and scrollXOffset/scrollYOffset follow
     * the camera 8 px further on.
     */
    static int scrollX;
    static int scrollXOffset;
    static int scrollCol;
    static int scrollYStart;
    static int scrollYOffset;
    static int scrollYTop;
    static Graphics bufferGraphics;
    /**
     * 192×224 is the screen plus an 8-pixel margin on each side (176 + 16 by 208 + 16); scrollTo's
     * modulo arithmetic wraps at exactly these sizes.
     */
    static Image bufferImage;
    public static int logoFrame;
    public static int currentStage;
    public static int levelIndex;
    /**
     * Static scratch copies of the clip that drawClipped saves before narrowing it and restores
     * afterwards.
     */
    static int clipH;
    static int clipW;
    static int clipX;
    static int clipY;
    Command cmdRetry;
    Command cmdYes;
    Command cmdNo;
    Command cmdExit;
    Command cmdAction;
    static int selectedItem;
    public static byte lives;
    static int drawH;
    static int drawW;
    static int drawX;
    static int drawY;
    public static byte saveSlot;
    /**
     * Sprite kind collected in the current level, copied from collectibleKinds; updateGame counts
     * only this kind, loadMap counts it into totalSpawns, and its icon is drawn in the HUD.
     */
    public static int currentKind;
    public static int stageStep;
    static byte currentLevel;
    public static int scriptCursor;
    /**
     * Index of the scriptLines entry whose commands are in script. It stays set while they run,
     * even across a level load, so the final lineCounts increment and command 'D' refer to that
     * line.
     */
    public static int scriptLine;
    public static byte lastKey;
    public static byte rewardLevel;
    /**
     * Song index for playMusic; kept while sound is off so turning sound on can start it, and
     * swapped with savedSong across hideNotify/showNotify.
     */
    static int pendingSong;
    static int drawCount;
    public static byte musicIdx;
    public static int subCounter;
    public static byte startLevel;
    public static byte menuBase;
    public static int levelSelect;
    /**
     * Highest level reached, stored as one byte in the record store; script 'R' raises it, and it
     * limits the level-select screen.
     */
    public static int unlockedLevel;
    /**
     * Dialog paging: drawDialog shows the current line from textPos and leaves textEnd at the
     * first character that did not fit; updateDialog copies textEnd into textPos to show the next
     * page.
     */
    public int textPos;
    public int textEnd;
    static int cursorPos;
    static byte flagY;
    static final int[] hitAnim;
    public static int dialogBlock;
    int deltaX;
    public String[] choices;
    public int choiceIndex;
    /**
     * Image cache parallel to imagePaths, where null means not loaded; loadImage and
     * loadPalettedImage fill entries on demand and the release methods clear them.
     */
    public static Image[] images;
    /**
     * Minimum milliseconds per frame in run: 68 from the start, 50 once play begins through
     * setState(4).
     */
    public static int frameDelay;
    static int[] effectTiles;
    static int[] effectTimers;
    static String status;
    static byte flagWin;
    public static final byte[][] paletteTable;
    /**
     * Extra cells drawWorld scans beyond each screen edge so objects overlapping the edge still
     * appear; 0 here.
     */
    static byte objectMargin;
    /**
     * Per level (index 0-11), the sprite kind the player collects there; loadLevelResources copies
     * it to currentKind.
     */
    static final int[] collectibleKinds;
    Form optionsForm;
    public static int totalSpawns;
    public static int collected;
    /**
     * Horizontal distances of the arrows for the three pause-menu items; the arrows sit this far
     * plus 9 px on either side of x 88.
     */
    static final int[] arrowOffsets;
    /**
     * Screen selector dispatched by paint (1 logo, 2 menu, 4 play, 5 pause, 12 and 20 play with an
     * overlay, 15 loading, 42 level select, 43 sound, among others); a negative value ends run's
     * loop.
     */
    public static int state;
    /**
     * State before the last setState; loading, the sound screen and continueGame's level load use
     * it to choose where to return and what to draw behind.
     */
    public static int prevState;
    static int menuIndex;
    static int menuPage;
    /**
     * Level-load progress: paintLoading advances sequenceStep by one per frame until it passes
     * sequenceEnd, which setState(15) computes.
     */
    static int sequenceStep;
    static int sequenceEnd;
    public static Vector pendingItems;
    /**
     * Graphics of the current paint call; it is only valid during paint, so paint reassigns it
     * every time before drawing.
     */
    public static Graphics screenGraphics;
    static int tickCounter;
    /**
     * The player sprite, heroes[currentStage]; newGame and loadMap put it into spriteList.
     */
    public static Player2 hero;
    public static short spawnX;
    public static short spawnY;
    public static Player2[] heroes;
    /**
     * Dimensions and values for three sheets, allocated by initStrip and filled when
     * loadPalettedImage is asked for image 11.
     */
    public static short[][] sheetSizes;
    public static short[][] sheetData;
    /**
     * Running result of the test being evaluated by checkCondition; runScript clears it after each
     * run.
     */
    public static boolean conditionOk;
    /**
     * Set when a level loads so the next scrollTo redraws the whole tile buffer instead of only
     * the strips that scrolled in.
     */
    boolean cameraInit;
    /**
     * Starts true; playMusic only plays while it is false, and the sound screens toggle it.
     */
    static boolean soundOff;
    public static boolean needsMenu;
    /**
     * Set by keyReleased and cleared by keyPressed; updateKeys expires the newest key slot only
     * once this is true.
     */
    boolean keyHeld;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run skips frames and paint returns
     * at once.
     */
    public static boolean suspended;
    /**
     * Ring of the last four key presses, each mapped by keyPressed to an internal code, with
     * keySlot the newest. Screens read keyState[keySlot] and set it to 0 once handled so one press
     * acts once.
     */
    public static int[] keyState;
    public static int keySlot;
    public static int[] keyTicks;
    static Image stripImage;
    /**
     * Map size in cells as read by loadMap, one signed byte each.
     */
    public static int mapRows;
    public static int mapCols;
    /**
     * Per-cell object ids: -1 is empty and 0 or more is an animated object drawn by drawWorld;
     * loadMap turns values below -1 into sprites and clears those cells to -1.
     */
    static byte[][] objectLayer;
    public static int tileH;
    public static int tileW;
    /**
     * Per-cell index into spriteFrames, or -1 for an empty cell; drawTiles draws it and loadMap's
     * patrol ranges test it.
     */
    static byte[][] tileLayer;
    static int mapPixelHeight;
    public static int viewRows;
    public static int viewCols;
    public static int itemIndex;
    static int mapPixelWidth;
    static int pendingExit;
    static int pendingEnd;
    static final int[][] enemyDefs;
    static final int[][] eventDefs;
    static final String[][] skillNames;
    public static Image[] skillIcons;
    static final short[] itemPrices;
    /**
     * Current camera centre in world pixels; scrollTo eases it towards wantX/wantY and drawWorld
     * draws the view around it.
     */
    static int targetX;
    static int targetY;
    /**
     * Counter of drawn frames, reset to -1 by each level load; drawWorld divides it by 3 to pick
     * object animation frames.
     */
    private long frameTime;
    static byte loadingLevel;
    static final String[] locationNames;
    static byte[] stageIds;
    static final int STATE_NONE = 0;
    static final int STATE_DEFAULT = 0;
    /**
     * Image entries packed as index × 256 + palette, one row per region from regionOf; a palette
     * byte of 255 loads the file unchanged, so 1279 = 4 × 256 + 255 loads images[4] as is.
     */
    static short[][] baseTiles;
    static final String[] loadCommands;
    static int menuSelection;
    public static String script;
    public static int scriptLoopEnd;
    /**
     * Per level, the first and last scriptLines index it uses; findScript searches only this
     * range, and the first index is the base for the line offsets in 'B', 'E' and 'R'.
     */
    static final short[][] levelLines;
    public static int scriptLoopStart;
    public static final byte[][][] enemySpawnTable;
    /**
     * Songs by index for createMusicPlayer; with a single entry, only song 0 has a file.
     */
    static final String[] musicFiles;
    /**
     * Frame rectangles as {image index, srcX, srcY, width, height[, transform]}; tiles, objects
     * and animation parts all name frames by index into this table, and the optional sixth value
     * is a drawClipped transform.
     */
    public static final short[][] spriteFrames;
    Vector dialogLines = new Vector();
    /**
     * Read from /0.obj by newGame: group, animation, frame, then a flat list of (spriteFrames
     * index, dx, dy) triples.
     */
    static short[][][][] animFrames;
    /**
     * Per object id, its frames as (spriteFrames index, dx, dy) triples; drawWorld cycles through
     * them with drawObjectFrame.
     */
    static short[][][] objectAnims;
    static short[][] stageTiles;
    static int prevTargetX;
    static int prevTargetY;
    /**
     * Level loaded before the current one; loadLevelResources frees its region and stage images at
     * the start of the next load.
     */
    static byte previousLevel;
    static int savedSong;
    static String[] imagePaths;
    static short[] imageSizes;
    public static Object[] sharedObjects;
    public static Player musicPlayer;
    /**
     * Horizontal distances of the arrows for the six main-menu items; paintMenu and paintSound put
     * the arrows this far plus 9 px on either side of x 88.
     */
    static final int[] menuArrowOffsets;
    public static final short[][] levelScores;
    static int activeSprite;
    /**
     * Second sprite list used by script commands 'A' (past the end of spriteList), 'M' and 'P', by
     * spawnRandom and insertSprite; loadLevelStep empties it on every level load.
     */
    public static Vector sprites;
    public static Vector extraQueue;
    static final String[] speakerNames;
    /**
     * Sprites that updateGame moves and drawWorld paints; loadMap clears and rebuilds it for each
     * level.
     */
    public static EntityList spriteList;
    /**
     * Play frames since newGame; condition 'T' compares against it and dialog choices blink on
     * frameCount / 3.
     */
    static long frameCount;
    byte mode;
    public String[] dialogText;
    public int dialogIndex;
    public byte[] dialogSpeakers;
    public int dialogFlag;
    static byte[] stageCodes;
    public static Image[] logoImages;
    public static long logoTime;
    /**
     * Pixels the camera moves in X this frame; scrollTo recomputes it from the remaining distance.
     */
    int scrollDelta = 0;
    static final short[][] groupSprites;
    public static int waveCount;
    static long lastMillis;
    static int loopCount;
    /**
     * Milliseconds spent on the sprite update and on world drawing, measured by updateGame.
     */
    static long[] timings = new long[4];
    static long spawnTime;
    static long lastTime;
    static int wantX;
    static int wantY;
    /**
     * Re-entry guard for paint: set while a paint runs so a nested call returns at once.
     */
    public static boolean painting;
    public static int tipIndex;
    static int sleepTime;

    static {
        menuArrowOffsets = new int[]{40, 46, 35, 21, 20, 40};
        arrowOffsets = new int[]{46, 21, 40};
        effectTiles = new int[30];
        effectTimers = new int[30];
        enemySpawnTable = new byte[][][]{{{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
                {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
                {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
                {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}, {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}},
                {{0, 10, 3}, {1, 30, 1}, {1, 3, 3}, {4, 6, 1}}};
        paletteTable = new byte[][]{{0, 1, 80}, {82}};
        levelScores = new short[][]{{400, 500, 400, 600}, {700, 800, 700, 900}, {900, 900, 900, 900},
                {1000, 1000, 1000, 1000}, {1100, 1200, 1100, 1200}, {1400, 1500, 1400, 1500},
                {1900, 2000, 1800, 1900}, {2200, 2400, 2400, 2600}};
        lastKey = -1;
        speakerNames = new String[]{"\u4e3b\u89d2", "\u7ef4\u62c9\u592b", "\u838e\u742a", "\u7259\u738b",
                "\u767d\u9f99", "\u7cfb\u7edf", "", ""};
        scriptLines = new String[]{"T20000001@R00&S0000e8&Aff000210bf0", "M&Cff3f0c@R01&S0000e8&Aff000210bf0",
                "M&Cff3f0c@R02&S0000e8&Aff000210bf0", "M&Cff3f0c@R03&S0000e8&Aff000210bf0",
                "M&Cff3f0c@R04&S0000e8&Aff000210bf0", "M&Cff3f0c@R05&S0000e8&Aff000210bf0",
                "M&Cff3f0c@R06&S0000e8&Aff000210bf0", "M&Cff3f0c@R07&S0000e8&Aff000210bf0",
                "M&Cff3f0c@R08&S0000e8&Aff000210bf0", "M&Cff3f0c@R09&S0000e8&Aff000210bf0",
                "M&Cff3f0c@R0a&S0000e8&Aff000210bf0", "M&Cff3f0c@R0b&S0000e8&Aff000210bf0", "E0b000&M&Cff3f0c@E"};
        lineCounts = new byte[scriptLines.length];
        levelLines = new short[][]{{0, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}, {8, 8}, {9, 9}, {10, 10},
                {11, 11}, {12, 12}};
        needsMenu = false;
        suspended = false;
        painting = false;
        frameDelay = 68;
        currentStage = 0;
        keyState = new int[4];
        keyTicks = new int[4];
        stageStep = 0;
        pendingItems = new Vector();
        // Entry 0 is the 16×16 rectangle at (0, 0) of images[4], and entry 1 the same rectangle
        // with transform 4, which drawClipped draws mirrored.
        spriteFrames = new short[][]{{4, 0, 0, 16, 16}, {4, 0, 0, 16, 16, 4}, {4, 16, 0, 16, 16}, {4, 32, 0, 16, 16},
                {4, 0, 16, 16, 16}, {4, 16, 16, 16, 16}, {4, 16, 16, 16, 16, 4}, {4, 32, 16, 16, 16}, {5, 0, 0, 16, 16},
                {5, 16, 0, 16, 16}, {5, 32, 0, 16, 16}, {5, 48, 0, 16, 16}, {5, 64, 0, 16, 16}, {5, 0, 16, 16, 16},
                {5, 16, 16, 16, 16}, {5, 32, 16, 16, 16}, {5, 48, 16, 16, 16}, {5, 64, 16, 16, 16}, {5, 0, 32, 16, 16},
                {5, 16, 32, 16, 16}, {5, 32, 32, 16, 16}, {5, 48, 32, 16, 16}, {5, 64, 32, 16, 16}, {5, 0, 48, 16, 16},
                {5, 16, 48, 16, 16}, {5, 32, 48, 16, 16}, {5, 48, 48, 16, 16}, {5, 64, 48, 16, 16}, {6, 0, 0, 16, 16},
                {6, 16, 0, 16, 16}, {6, 32, 0, 16, 16}, {6, 48, 0, 16, 16}, {6, 64, 0, 16, 16}, {6, 0, 16, 16, 16},
                {6, 16, 16, 16, 16}, {6, 32, 16, 16, 16}, {6, 48, 16, 16, 16}, {6, 64, 16, 16, 16}, {6, 0, 32, 16, 16},
                {6, 16, 32, 16, 16}, {6, 32, 32, 16, 16}, {6, 48, 32, 16, 16}, {6, 64, 32, 16, 16}, {6, 0, 48, 16, 16},
                {6, 16, 48, 16, 16}, {6, 32, 48, 16, 16}, {6, 48, 48, 16, 16}, {6, 64, 48, 16, 16}, {7, 0, 0, 36, 33},
                {7, 36, 0, 29, 36}, {7, 90, 126, 12, 6}, {7, 65, 0, 29, 35}, {7, 89, 132, 14, 8}, {7, 122, 0, 29, 34},
                {7, 103, 133, 12, 7}, {7, 94, 0, 28, 34}, {7, 103, 126, 14, 7}, {7, 0, 140, 31, 21},
                {7, 77, 144, 18, 8}, {7, 31, 140, 42, 22}, {7, 122, 61, 5, 5}, {7, 124, 34, 25, 27},
                {7, 120, 128, 16, 6}, {7, 137, 66, 5, 4}, {7, 129, 66, 4, 4}, {7, 145, 64, 3, 3}, {7, 122, 61, 26, 9},
                {7, 93, 34, 26, 40}, {7, 119, 43, 5, 11}, {7, 58, 36, 35, 33}, {7, 0, 36, 28, 32}, {7, 13, 92, 15, 18},
                {7, 28, 36, 30, 38}, {7, 34, 74, 39, 33, 4}, {7, 0, 74, 34, 34, 4}, {7, 73, 74, 30, 34, 4},
                {7, 133, 72, 12, 17, 4}, {7, 103, 74, 30, 38}, {18, 1, 0, 11, 13}, {18, 15, 0, 21, 23},
                {7, 103, 74, 4, 4}, {7, 47, 108, 41, 32, 4}, {7, 0, 108, 47, 29, 4}, {7, 89, 112, 48, 14},
                {9, 0, 0, 32, 31}, {9, 0, 31, 34, 32}, {9, 35, 34, 32, 29}, {9, 32, 0, 30, 29}, {18, 0, 13, 15, 17},
                {9, 32, 0, 7, 9}, {10, 21, 0, 18, 19}, {10, 40, 0, 21, 19}, {10, 61, 6, 27, 13}, {10, 0, 7, 21, 12},
                {10, 0, 7, 4, 2}, {11, 0, 20, 32, 21}, {11, 32, 0, 32, 19}, {11, 0, 0, 32, 20}, {11, 8, 41, 24, 5},
                {11, 19, 47, 13, 3}, {11, 32, 19, 32, 28}, {11, 32, 19, 6, 6}, {12, 0, 0, 40, 23}, {12, 40, 0, 46, 22},
                {12, 0, 23, 42, 23}, {12, 0, 46, 45, 23}, {12, 42, 23, 41, 22}, {12, 44, 46, 41, 23, 2},
                {12, 0, 69, 37, 26}, {12, 84, 23, 54, 33}, {12, 86, 1, 60, 22}, {12, 40, 71, 19, 24},
                {12, 65, 75, 16, 16}, {12, 86, 56, 38, 35}, {12, 86, 56, 14, 7}, {13, 43, 1, 20, 21},
                {13, 63, 0, 20, 22}, {13, 23, 4, 20, 18}, {13, 0, 9, 23, 13}, {14, 0, 3, 27, 21}, {14, 27, 0, 27, 24},
                {20, 0, 0, 9, 9}, {14, 54, 7, 27, 17}, {14, 54, 7, 5, 5}, {8, 0, 5, 27, 19}, {8, 27, 0, 27, 24},
                {20, 9, 0, 9, 9}, {8, 54, 12, 27, 12}, {8, 54, 12, 5, 3}, {15, 19, 2, 24, 12}, {15, 43, 0, 23, 16},
                {15, 41, 15, 25, 10}, {15, 21, 14, 20, 22}, {15, 0, 16, 21, 20}, {15, 0, 0, 16, 16},
                {17, 0, 51, 53, 10}, {17, 0, 4, 30, 47}, {17, 30, 0, 11, 51}, {19, 9, 29, 18, 9}, {19, 0, 0, 29, 29},
                {19, 9, 29, 18, 9, 4}, {19, 13, 29, 14, 9}, {19, 11, 38, 7, 6}, {19, 0, 29, 9, 11}, {16, 0, 0, 24, 27},
                {21, 0, 0, 58, 14}, {21, 0, 14, 82, 14}, {21, 0, 43, 44, 14}, {21, 0, 57, 25, 15}, {21, 29, 57, 33, 12},
                {21, 0, 72, 61, 14}, {22, 0, 0, 176, 208}, {23, 0, 0, 17, 17}, {23, 17, 0, 17, 17},
                {21, -1, 72, 62, 14}, {21, 0, 0, 80, 11}, {21, 0, 12, 92, 11}, {21, 5, 24, 70, 11}, {21, 1, 36, 45, 15},
                {21, 49, 37, 41, 14}, {23, 0, 0, 18, 17}, {23, 16, 0, 18, 17}};
        startLevel = 1;
        sprites = new Vector();
        renderQueue = new Vector();
        extraQueue = new Vector();
        // The position in this array is the image id used by images, spriteFrames and the packed
        // tables.
        imagePaths = new String[]{"/b2.png", "/bg1.png", "/bg2.png", "/bg3.png", "/m1.png", "/m2.png", "/m4.png",
                "/role.png", "/guai7.png", "/guai1.png", "/guai2.png", "/guai3.png", "/guai4.png", "/guai5.png",
                "/guai6.png", "/wupin.png", "/zhibiao.png", "/pazi.png", "/texiao.png", "/ui.png", "/zidan.png",
                "/ziti.png", "/fengmian.png", "/fengmian2.png"};
        images = new Image[imagePaths.length];
        // Byte counts read by loadPalettedImage when it copies a PNG to patch its palette; entry i
        // belongs to imagePaths[i].
        imageSizes = new short[]{11605, 7019, 5723, 1141, 1141, 1141, 1426, 2440, 2106, 696, 7037, 7377, 2094, 1964,
                9225, 2074, 3742, 3843, 9500, 4016, 1509, 3753, 3469, 363, 2252, 1840, 6347, 10387, 1629, 8055, 7040,
                9599};
        skillNames = new String[][]{{"00\u95ea\u7535\u51b2\u51fb"}, {"01\u706b\u7403"}, {"02\u9f99\u5377\u98ce\u66b4"},
                {"03\u6d41\u661f\u96e8"}, {"04\u51b0\u67aa"}, {"05\u5927\u5730\u9707"}, {"06\u66b4\u98ce\u96ea"},
                {"07\u706b\u7130\u6d41\u661f\u9635"}, {"08\u6bd2\u6cbc"}, {"09\u7729\u6655"},
                {"10\u706b\u7130\u4e4b\u6e56"}};
        stageCodes = new byte[]{20, 22, 23, 24, 25, 27, 37};
        eventDefs = new int[][]{{19, 1, 0, 59, -4, 19, 1, 0, 59, 4}, {11, 3, 0, 0, 0}, {19, 0, 0, 70, 0},
                {11, 3, -20, 0, -160, 11, 3, 0, -10, -160, 11, 3, -10, 100, -150, 11, 3, -5, 50, -170, 11, 3, -15, -50,
                -150}, {17, 0, 0, 0, 0}, {18, 0, 0, 0, 0}, new int[0],
                {11, 3, -20, 0, -160, 11, 3, 0, -10, -160, 11, 3, -10, 100, -150, 11, 3, -5, 50, -170, 11, 3, -15, -50,
                -150},
                {18, 2, 0, 10, -15, 18, 1, 0, 0, -15, 18, 1, 0, -10, -15, 18, 2, 0, -15, 0, 18, 2, 0, 15, 0, 18, 2, 0,
                -5, 0, 18, 1, 0, 5, 0, 18, 2, 0, 8, 15, 18, 1, 0, 4, 15, 18, 1, 0, -6, 15, 18, 2, 0, -12, 15},
                new int[0], {11, 6, 0, 0, 0}};
        enemyDefs = new int[][]{new int[0], new int[0], new int[0], {0, 0, -10, -5, 10, 5, 15, -5, -15, 5}, new int[0],
                new int[0], new int[0], {0, 0, -10, -5, 10, 5, 15, -5, -15, 5}};
        savedSong = -1;
        soundOff = true;
        musicFiles = new String[]{"/bg0.mid"};
        autoPlay = true;
        baseTiles = new short[][]{{1279}, {1535}, {1791}};
        // Each entry is image index × 256 + 255, so row 0 loads images 8, 9, 10, 15 and 17
        // unchanged (2303 = 8 × 256 + 255, 4607 = 17 × 256 + 255).
        stageTiles = new short[][]{{2303, 2559, 2815, 4095, 4607}, {4095, 3327, 3839, 3583}, {4095, 3071, 3583, 4607},
                {4095, 3327, 3583, 3839, 4607}};
        // Maps a level to its stageTiles row; levels 0-11 use rows 0 to 3, three levels per row.
        stageIds = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 7, 10, 11, 12, 13, 14, 40, 15, 15, 16, 16, 17, 18, 19,
                20, 21, 22, 19, 23, 39};
        locationNames = new String[]{"\u62c9\u7c73\u4e9a\u6751-\u5e7f\u573a", "\u62c9\u7c73\u4e9a\u6751-\u4e2d\u5fc3",
                "\u62c9\u7c73\u4e9a\u6751-\u6751\u53e3", "\u6c89\u7761\u68ee\u6797-\u5165\u53e3",
                "\u6c89\u7761\u68ee\u6797-\u7eff\u8272\u957f\u5eca", "\u6c89\u7761\u68ee\u6797-\u5927\u8349\u539f",
                "\u6c89\u7761\u68ee\u6797-\u9057\u5fd8\u6811\u6d77", "\u6c89\u7761\u68ee\u6797-\u6700\u6df1\u5904",
                "\u8352\u539f\u77f3\u6d77-\u5927\u8352\u91ce", "\u8352\u539f\u77f3\u6d77-\u9752\u7a7a\u4e4b\u9053",
                "\u8352\u539f\u77f3\u6d77-\u6c99\u5c18\u8c1c\u56fe", "\u8352\u539f\u77f3\u6d77-\u98ce\u4e4b\u8c37",
                "\u8352\u539f\u77f3\u6d77-\u51b0\u96ea\u4e4b\u5d16",
                "\u51b0\u5c01\u96ea\u57df-\u5bd2\u51b7\u5730\u5e26", "\u51b0\u5c01\u96ea\u57df-\u96ea\u4e4b\u8def",
                "\u51b0\u5c01\u96ea\u57df-\u6c38\u4e45\u51b0\u539f", "\u51b0\u5c01\u96ea\u57df-\u5927\u51b0\u539f",
                "\u51b0\u5c01\u96ea\u57df-\u5de8\u77f3\u4e4b\u9635",
                "\u51b0\u5c01\u96ea\u57df-\u51b0\u5c01\u5929\u5730", "\u53e4\u4ee3\u90fd\u5e02-\u5165\u53e3",
                "\u53e4\u4ee3\u90fd\u5e02-\u540a\u6865", "\u53e4\u4ee3\u90fd\u5e02-\u9ec4\u660f\u8d70\u5eca",
                "\u53e4\u4ee3\u90fd\u5e02-\u7a7a\u4e2d\u57ce\u5821",
                "\u5669\u68a6\u4e4b\u57ce-\u6b7b\u4ea1\u4e4b\u95e8",
                "\u5669\u68a6\u4e4b\u57ce-\u9ed1\u6697\u9053\u6807",
                "\u5669\u68a6\u4e4b\u57ce-\u9ed1\u8272\u8d70\u5eca",
                "\u5669\u68a6\u4e4b\u57ce-\u8d64\u8272\u8d70\u5eca",
                "\u5669\u68a6\u4e4b\u57ce-\u9752\u8272\u8d70\u5eca",
                "\u5669\u68a6\u4e4b\u57ce-\u7eff\u8272\u8d70\u5eca",
                "\u5669\u68a6\u4e4b\u57ce-\u5730\u72f1\u4e4b\u95e8",
                "\u5669\u68a6\u4e4b\u57ce-\u664b\u89c1\u4e4b\u5385",
                "\u5669\u68a6\u4e4b\u57ce-\u68a6\u5e7b\u5bab\u6bbf"};
        bufferImage = Image.createImage(192, 224);
        bufferGraphics = bufferImage.getGraphics();
        objectMargin = 0;
        itemPrices = new short[]{0, 0, 0, 0, 0, 0, 0, 518, 0, 2, 0, 773, 0, 0, 0, 780, 0, 0, 770, 0, 0, 0, 521, 0, 772,
                263, 522, 0, 0, 0, 0};
        // Group 2 packs images 9-12 (2559 = 9 × 256 + 255); loadGroup and releaseGroup use only
        // the high byte.
        groupSprites = new short[][]{new short[0], new short[0], {2559, 2815, 3071, 3327}};
        hitAnim = new int[]{127, 2, 1, 2, 2, 1, 1, 1, 127, 127, 127, 127, 127, 127, 127};
        objectDefs = new int[][][]{{new int[0], {0, 2, 43, 3, 46, 3, 0, 1, -10, -10, 20, 20, 0, 0},
                {0, 2, 17, 4, 20, 4, 0, 1, -10, -10, 20, 20, 1, 0}}, new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][],
                new int[0][], new int[0][], new int[0][], new int[0][], new int[0][], new int[0][]};
        collectibleKinds = new int[]{8, 11, 8, 10, 10, 10, 11, 11, 11, 9, 9, 9};
        // Script 'R' commands by level; newGame and continueGame prefix one to the start commands
        // to load that level.
        loadCommands = new String[]{"R00", "R01", "R02", "R03", "R04", "R05", "R06", "R07", "R08", "R09", "R0a", "R0b"};
    }

    /**
     * FantasySky.instance must exist. The canvas makes itself current, and the game thread starts
     * last, after the font and screen mode are set.
     */
    public GameCanvas() {
        frameStep = 1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFullScreenMode(true);
        Display.getDisplay(FantasySky.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Loads one resource of the level per call; on the last step reads the map and sets the camera bounds.
     */
    void loadLevelStep(int level) {
        // Steps 0 to sequenceEnd - 2 load one image each; step sequenceEnd - 1 reads the map.
        // paintLoading calls this once per frame, so the loading text is redrawn between steps.
        if (sequenceStep < sequenceEnd - 1) {
            loadLevelResources(level);
        } else {
            // Only the script sprite list is emptied here; spriteList is rebuilt inside loadMap.
            sprites.removeAllElements();
            itemIndex = 0;
            loadMap("/mapData.map", level);
            // Cells needed to cover the screen, rounded up: 24-px tiles give 176 / 24 = 7
            // remainder 8, so 8 columns.
            viewCols = SCREEN_WIDTH / tileW;
            viewRows = SCREEN_HEIGHT / tileH;
            if (SCREEN_WIDTH % tileW != 0) {
                viewCols++;
            }
            if (SCREEN_HEIGHT % tileH != 0) {
                viewRows++;
            }
            frameTime = -1L;
            viewTileW = viewCols + 1;
            viewTileH = viewRows + 1;
            // cameraX/cameraY become the smallest allowed centre, so maxCamera is the largest: a
            // 40-column map of 16-px tiles gives maxCameraX = 640 - 88 = 552.
            cameraX = centerX;
            cameraY = centerY;
            maxCameraX = mapCols * tileW - cameraX;
            maxCameraY = mapRows * tileH - cameraY;
            cameraMinX = 40;
            cameraLimitX = mapCols * tileW;
            cameraLimitY = mapRows * tileH;
            // Per-level trims of the spawn band: levels 3, 4, 7, 10, 13, 17 and 18 pull the right
            // edge in by 48 and other levels above 20 by 96, before the common -40 below. Level 4
            // ends with cameraMinX 88 and cameraLimitX at map width minus 88.
            if (level != 3 && level != 4 && level != 7 && level != 10 && level != 13 && level != 17 && level != 18) {
                if (level > 20) {
                    cameraLimitX -= 96;
                }
            } else {
                cameraLimitX -= 48;
            }
            if (level != 4 && level != 5 && level != 7 && level != 8 && level != 9 && level != 11 && level != 16
                    && level != 17) {
                if (level > 20) {
                    cameraMinX += 50;
                }
            } else {
                cameraMinX += 48;
            }
            // Sprites placed by spawnRandom land only in the bottom 40 pixels of the map.
            cameraMinY = cameraLimitY - 40;
            cameraInit = true;
            cameraLimitX -= 40;
            // A load entered from the main menu (prevState 2) leaves the hero out of the script
            // sprite list.
            if (prevState != 2) {
                sprites.addElement(hero);
            }
        }
    }

    /**
     * Partitions vector[low..high] by the low byte of each Integer, taking vector[low] as pivot
     * and filling the hole it leaves from alternate ends; returns the pivot's final index. Each
     * remove/insert pair replaces one element in place.
     */
    int partition(Vector vector, int low, int high) {
        int pivot = valueAt(vector, low);
        int pivotKey = pivot & 0xff;
        while (low < high) {
            // Scan from the right for a key below the pivot's and move it into the hole at low.
            for (; low < high && (valueAt(vector, high) & 0xff) >= pivotKey; high--) {}
            int highValue = valueAt(vector, high);
            vector.removeElementAt(low);
            vector.insertElementAt(new Integer(highValue), low);
            // Scan from the left for a key above the pivot's and move it into the hole at high.
            for (; low < high && (valueAt(vector, low) & 0xff) <= pivotKey; low++) {}
            int lowValue = valueAt(vector, low);
            vector.removeElementAt(high);
            vector.insertElementAt(new Integer(lowValue), high);
        }
        vector.removeElementAt(low);
        vector.insertElementAt(new Integer(pivot), low);
        return low;
    }

    /**
     * Sorts vector[low..high] ascending by (value & 0xff): 0x0305 (key 5) ends before 0x0107 (key
     * 7), higher bits do not affect the order, and equal keys may swap.
     */
    void quickSort(Vector vector, int low, int high) {
        if (low < high) {
            int middle = partition(vector, low, high);
            quickSort(vector, low, middle - 1);
            quickSort(vector, middle + 1, high);
        }
    }

    /**
     * Kinds 14 and 20 get 127 in data[1], the marker updateGame uses to drop a sprite from
     * spriteList; other kinds are left unchanged.
     */
    void markRemovable(Sprite sprite) {
        switch (sprite.data[0]) {
            case 14:
            case 20:
                sprite.data[1] = 127;
                break;
            default:
                break;
        }
    }

    /**
     * Keeps data[7] equal to each sprite's index in sprites: every sprite from index onwards moves
     * one place right, so its data[7] grows by one before the new sprite takes the slot.
     */
    static void insertSprite(Sprite sprite, int index) {
        for (int i = index; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).data[7]++;
        }
        sprites.insertElementAt(sprite, index);
    }

    /**
     * Appends a sprite of the given kind at a random point of the spawn band, with data[7] set to
     * its index in sprites. x lies in cameraMinX..cameraLimitX - 1 because |r % w| < w, so min 40
     * and limit 600 give 40..599. The band needs a positive width and height, since a zero divisor
     * makes % throw ArithmeticException.
     */
    void spawnRandom(int kind) {
        Sprite sprite = new Sprite();
        int[] values = new int[8];
        values[0] = kind;
        values[2] = cameraMinX + Math.abs(Sprite.random.nextInt() % (cameraLimitX - cameraMinX));
        values[3] = cameraMinY + Math.abs(Sprite.random.nextInt() % (cameraLimitY - cameraMinY));
        values[4] = 1;
        values[7] = sprites.size();
        sprites.addElement(sprite);
        sprite.setData(values);
    }

    /**
     * Evaluates the condition part (before '@') of a script line.
     */
    private boolean checkCondition(int index) {
        // An empty line never matches.
        if (scriptLines[index].length() == 0) {
            return false;
        }
        String rest = scriptLines[index];
        char token;
        // Tests run left to right with no precedence: each sets conditionOk, '&' stops with false
        // when the result so far is false, '|' stops with true when it is true, and '@' returns
        // the running result. So 'M&Cff3f0c' holds only when everything is collected and the hero
        // is in sector (63, 12).
        while ((token = rest.charAt(0)) != '@') {
            if (token == '|') {
                if (conditionOk) {
                    return true;
                }
                rest = rest.substring(1, rest.length());
                continue;
            }
            if (token == '&') {
                if (conditionOk) {
                    rest = rest.substring(1, rest.length());
                    continue;
                }
                return false;
            }
            // 'T' and 8 characters: holds on the exact frameCount given by characters 2 to 8.
            if (token == 'T') {
                if (parseHex(rest, 2, 8) == frameCount) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(9, rest.length());
                continue;
            }
            if (token == 'E') {
                int level = parseHex(rest, 1, 2);
                int slot = levelLines[level][0] + parseHex(rest, 3, 4);
                int expected = parseHex(rest, 5, 5);
                if (expected == 15) {
                    conditionOk = false;
                    if (index != 94) {
                        if (lineCounts[slot] > 0) {
                            conditionOk = true;
                        }
                    } else if (lineCounts[slot] > 3) {
                        conditionOk = true;
                    }
                } else if (lineCounts[slot] == expected) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(6, rest.length());
                continue;
            }
            // 'K' and 2 digits: holds when the newest key code equals the value, so 'K05' matches
            // a confirm press.
            if (token == 'K') {
                int key = parseHex(rest, 1, 2);
                if (keyState[keySlot] == key) {
                    conditionOk = true;
                    rest = rest.substring(3, rest.length());
                    continue;
                }
                conditionOk = false;
                rest = rest.substring(3, rest.length());
                continue;
            }
            // Only target ff (255) is tested, against the hero's sector; any other target skips
            // the test and keeps the previous result.
            if (token == 'C') {
                int target = parseHex(rest, 1, 2);
                int column = parseHex(rest, 3, 4);
                int row = parseHex(rest, 5, 6);
                if (target == 255) {
                    if (hero.sectorX == column && hero.sectorY == row) {
                        conditionOk = true;
                    } else {
                        conditionOk = false;
                    }
                }
                rest = rest.substring(7, rest.length());
                continue;
            }
            // With totalSpawns 0 this holds from the start, since 0 >= 0.
            if (token == 'M') {
                if (collected >= totalSpawns) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(1, rest.length());
                continue;
            }
            // 'H' and its three characters are skipped without changing the result.
            if (token == 'H') {
                rest = rest.substring(4, rest.length());
                continue;
            }
            // 'G' and 2 digits: holds when state equals the value, as 'G04' during play.
            if (token == 'G') {
                if (parseHex(rest, 1, 2) == state) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(3, rest.length());
                continue;
            }
            // Same layout as 'E' but with a two-digit expected count, where 0f asks for a count
            // above 0.
            if (token == 'R') {
                int level = parseHex(rest, 1, 2);
                int slot = levelLines[level][0] + parseHex(rest, 3, 4);
                int expected = parseHex(rest, 5, 6);
                if (expected == 15 && lineCounts[slot] > 0) {
                    conditionOk = true;
                } else if (lineCounts[slot] == expected) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(7, rest.length());
                continue;
            }
            if (token == 'W') {
                if (flagWin == 1) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(1, rest.length());
                continue;
            }
            if (token == 'Y') {
                if (flagY == 1) {
                    conditionOk = true;
                } else {
                    conditionOk = false;
                }
                rest = rest.substring(1, rest.length());
            }
        }
        return conditionOk;
    }

    public void commandAction(Command command, Displayable displayable) {
        // menuResult acts as a small state machine: cmdYes or cmdNo flip it between 0 and -1;
        // cmdAction or cmdExit turn 0 into 1, or at -1 drop the script and return to the menu.
        // After sendSms, cmdRetry at 2 starts loading (state 15) and at -2 resets to 0. The other
        // branches go to state 19.
        if (command != cmdYes && command != cmdNo || menuResult != 0 && menuResult != -1) {
            if (command != cmdAction && command != cmdExit || menuResult != 0 && menuResult != -1) {
                if (command == cmdRetry && menuResult == 2) {
                    setState(15);
                    Display.getDisplay(FantasySky.instance).setCurrent(this);
                } else if (command == cmdRetry && menuResult == -2) {
                    menuResult = 0;
                    setState(19);
                }
            } else if (menuResult == 0) {
                menuResult = 1;
                setState(19);
            } else if (menuResult == -1) {
                script = null;
                setState(2);
                Display.getDisplay(FantasySky.instance).setCurrent(this);
            }
        } else if (menuResult == 0) {
            menuResult = -1;
            setState(19);
        } else if (menuResult == -1) {
            menuResult = 0;
            setState(19);
        }
    }

    /**
     * Stops music and clears the MIDlet's current Displayable.
     */
    public final void exit() {
        stopMusic();
        Display.getDisplay(FantasySky.instance).setCurrent(null);
    }

    void onRestart() {}

    static void releaseExtraImage() {
        releaseImage(24);
    }

    void releaseLogo() {
        for (int i = 0; i < logoImages.length; i++) {
            logoImages[i] = null;
        }
        logoImages = null;
    }

    /**
     * Frees images 21-23, the set loadCover loads.
     */
    static void releaseCoverImages() {
        releaseImage(21);
        releaseImage(22);
        releaseImage(23);
    }

    /**
     * Empties the whole cache; later loadImage calls read the files again.
     */
    void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * Drops the sheet values and the group 2 images that initStrip loaded.
     */
    void releaseSheets() {
        sheetData = null;
        releaseGroup(2);
    }

    /**
     * Opens dialog block dialogBlock. It sets flag bit 0, which pauses script search and runScript
     * until updateDialog clears it. It also consumes the newest key, so a confirm still in the
     * buffer does not turn the first page.
     */
    void startDialog() {
        loadDialog(dialogBlock);
        if (dialogBlock < 0) {
            textEnd = dialogText[0].length();
        }
        textPos = 0;
        dialogIndex = 0;
        keyState[keySlot] = 0;
        dialogFlag = 1;
        flags |= 1;
    }

    /**
     * Draws the box for the current line, or in choice mode (flag bit 1) the line before it plus
     * both choice sprites. Text is cut into fixed 10-character pieces, one per row, starting at
     * textPos until the box is full; textEnd records where the page stopped.
     */
    void drawDialog(String text, int x, int y, int width, int height) {
        int textColor = 16738047;
        int line;
        if ((flags & 2) != 0) {
            text = dialogText[dialogIndex - 1];
            // blink alternates 0 and 1 every 3 frames and animates only the selected choice.
            int blink = (int) (frameCount / 3L % 2L);
            TextView.drawSprites(88, 104, 2, choiceIndex == 0 ? blink : 0);
            TextView.drawSprites(88, 104, 3, choiceIndex == 1 ? blink : 0);
            if (choiceIndex == 0) {
                TextView.drawSprites(88, 136, 1, 13);
            } else {
                TextView.drawSprites(88, 136, 1, 12);
            }
            line = dialogIndex - 1;
            TextView.drawOutlinedString(speakerNames[dialogSpeakers[dialogIndex - 1]], 255, 16777215, x + 6, y + 5);
        } else {
            line = dialogIndex;
        }
        TextView.drawPlaceholder(0, 0, dialogSpeakers[line] == 0 ? 0 : 1);
        screenGraphics.setFont(TextView.font);
        if (dialogSpeakers[line] != 0) {
            textColor = 255;
        }
        int pos = this.textPos;
        int lineY = y + 20;
        // Once the text runs out, the remaining rows draw empty strings. A 25-character line from
        // textPos 0 shows pieces 0-9, 10-19 and 20-24.
        do {
            String segment;
            if (text.length() > pos + 10) {
                segment = text.substring(pos, pos + 10);
                pos += 10;
            } else {
                segment = text.substring(pos, text.length());
                pos = text.length();
            }
            TextView.drawOutlinedString(segment, textColor, 16777215, x + 6, lineY);
            lineY += TextView.font.getHeight() + 2;
        } while (lineY < y + height - TextView.font.getHeight());
        textEnd = pos;
    }

    /**
     * Draws the map tiles covering the world rectangle (worldX, worldY, width, height) at (destX,
     * destY), clipped to that area; a zero width or height draws nothing.
     */
    public static void drawTiles(Graphics graphics, int worldX, int worldY, int destX, int destY, int width,
            int height) {
        if (width != 0 && height != 0) {
            graphics.setClip(destX, destY, width, height);
            // First cell and the pixel offset into it: worldX 40 with 16-px tiles gives column 2
            // and offset 8, so column 2 starts 8 px left of destX, and lastCol = (40 + 176) / 16 +
            // 1 = 14 draws columns 2 to 13.
            int firstRow = worldY / tileH;
            int rowOffset = worldY % tileH;
            int firstCol = worldX / tileW;
            int colOffset = worldX % tileW;
            int lastCol = (worldX + width) / tileW;
            int lastRow = (worldY + height) / tileH;
            lastCol++;
            lastRow++;
            int startX;
            // A rectangle starting a whole tile or more left of the map begins at column 0,
            // shifted -worldX pixels right.
            if (firstCol < 0) {
                startX = destX - worldX;
                firstCol = 0;
            } else {
                startX = destX - colOffset;
            }
            int startY;
            if (firstRow < 0) {
                startY = destY - worldY;
                firstRow = 0;
            } else {
                startY = destY - rowOffset;
            }
            if (lastCol > mapCols) {
                lastCol = mapCols;
            }
            if (lastRow > mapRows) {
                lastRow = mapRows;
            }
            int cellY = startY;
            for (int row = firstRow; row < lastRow; row++) {
                int cellX = startX;
                for (int col = firstCol; col < lastCol; col++) {
                    // -1 marks an empty cell; other values index spriteFrames.
                    if (tileLayer[row][col] > -1) {
                        short sheet = spriteFrames[tileLayer[row][col]][0];
                        drawClipped(graphics, images[sheet], spriteFrames[tileLayer[row][col]][1],
                                spriteFrames[tileLayer[row][col]][2], spriteFrames[tileLayer[row][col]][3],
                                spriteFrames[tileLayer[row][col]][4], cellX, cellY, 0,
                                spriteFrames[tileLayer[row][col]].length == 6
                                        ? spriteFrames[tileLayer[row][col]][5] : 0);
                    }
                    cellX += tileW;
                }
                cellY += tileH;
            }
            // Leaves the clip at the full screen, not at the caller's previous clip.
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            return;
        }
    }

    /**
     * Draws a region of an image clipped to the current clip; transform selects the mirror/rotation mode.
     */
    public static void drawClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int x,
            int y, int anchor, int transform) {
        // Skips the draw when the rectangle misses the clip; otherwise narrows the clip to their
        // overlap, draws, and puts the saved clip back.
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
        if (x <= clipX + clipW - 1 && y <= clipY + clipH - 1 && x + width >= clipX && y + height >= clipY) {
            drawX = Math.max(clipX, x);
            drawY = Math.max(clipY, y);
            drawW = Math.min(clipX + clipW - drawX, x + width - drawX);
            drawH = Math.min(clipY + clipH - drawY, y + height - drawY);
            graphics.setClip(drawX, drawY, drawW, drawH);
            // Transform 0 draws the whole image shifted so (srcX, srcY) lands on (x, y), relying
            // on the narrowed clip to show only the frame. Values 1-5 select the MIDP Sprite
            // transforms ROT270, ROT180, ROT90, MIRROR and MIRROR_ROT180; other values draw
            // nothing.
            if (transform == 0) {
                graphics.drawImage(image, x - srcX, y - srcY, anchor);
            } else if (transform == 1) {
                graphics.drawRegion(image, srcX, srcY, width, height, 6, x, y, anchor);
            } else if (transform == 2) {
                graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, anchor);
            } else if (transform == 3) {
                graphics.drawRegion(image, srcX, srcY, width, height, 5, x, y, anchor);
            } else if (transform == 4) {
                graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, anchor);
            } else if (transform == 5) {
                graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, anchor);
            }
            graphics.setClip(clipX, clipY, clipW, clipH);
            return;
        }
    }

    /**
     * One play tick: collect, advance and remove sprites, move the camera, then draw backdrop,
     * world and HUD.
     */
    void updateGame() {
        lastMillis = System.currentTimeMillis();
        renderQueue.removeAllElements();
        // While the hero's state is 13 nothing moves, and the state switches once to 12 (failed).
        if (hero.state != Player2.STATE_WAIT) {
            // Each sprite of currentKind that isNear reports touching the hero adds one to
            // collected and gets the 127 removal marker.
            for (int i = 0; i < spriteList.size(); i++) {
                Sprite sprite = spriteList.get(i);
                if (sprite.data != null && (sprite.data[0] == currentKind && sprite.isNear(hero))) {
                    collected++;
                    sprite.data[1] = 127;
                }
            }
            // data[1] == 127 marks a sprite for removal; i-- keeps the loop from skipping the
            // element that moves into slot i.
            for (int i = 0; i < spriteList.size(); i++) {
                Sprite sprite = spriteList.get(i);
                if (sprite.data != null) {
                    sprite.advance();
                    if (sprite.data[1] == 127) {
                        spriteList.removeAt(i--);
                    }
                }
            }
        } else if (state != 12) {
            setState(12);
        }
        // Bit 0x200, set by script 'P', keeps the camera on the scripted point instead of
        // following the hero.
        if ((flags & 0x200) == 0) {
            followHero();
        }
        // Passing the current target lets scrollTo ease it towards wantX/wantY.
        scrollTo(targetX, targetY);
        timings[0] = System.currentTimeMillis() - lastMillis;
        lastMillis = System.currentTimeMillis();
        screenGraphics.drawImage(background, 0, 0, 0);
        drawWorld(screenGraphics, targetX, targetY);
        timings[1] = System.currentTimeMillis() - lastMillis;
        TextView.drawSprites(0, 0, 3, 0);
        // One icon per unit of hero.hitBox[0], 10 px apart along the top edge.
        for (int i = 0; i < hero.hitBox[0]; i++) {
            TextView.drawSprites(1 + i * 10, -1, 3, 1);
        }
        // The HUD shows frame 0 of the collectible kind's first animation at (126, 20) and the
        // collected/total count centred at x 156.
        drawAnimation(screenGraphics, images, 126, 20, currentKind, 0, 0, animFrames, 0);
        screenGraphics.setColor(0);
        screenGraphics.drawString(new StringBuffer().append(collected).append("/").append(totalSpawns).toString(),
                156, 20, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Fills a full-width band of the given height centred on middle, with 2-px lines just above
     * and below; the text appears only when the band is taller than 14. Height 20 at middle 100
     * fills rows 90-109 with lines at 88-89 and 110-111.
     */
    static void drawBanner(int height, int middle, String text) {
        screenGraphics.setColor(16777215);
        int top = middle - (height >> 1);
        screenGraphics.fillRect(0, top, 176, height);
        screenGraphics.setColor(15071497);
        screenGraphics.fillRect(0, top - 2, 176, 2);
        screenGraphics.fillRect(0, top + height, 176, 2);
        screenGraphics.setColor(0);
        if (height > 14) {
            screenGraphics.drawString(text, 10, top + 3, 0);
        }
    }

    /**
     * serviceRepaints makes paint run before this returns, so one call in run's loop advances the
     * game by one paint.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Reads dialog block number index from /dialog.txt; blocks are separated by '|', each line starts with a
     * two-digit speaker code.
     */
    void loadDialog(int index) {
        String path = "/dialog.txt";
        InputStream in = path.getClass().getResourceAsStream(path);
        int found = -1;
        byte[] header = new byte[2];
        Vector lines = new Vector();
        Vector speakers = new Vector();
        byte next = 126;
        try {
            // Skips to the block: block n starts after the (n + 1)-th '|' in the file, so block 0
            // follows the first '|'. The file must contain that many markers.
            do {
                if ((byte) in.read() == 124) {
                    found++;
                }
            } while (found != index);
            // readHeader turns 0 once the next line's two header bytes were already read during
            // the text scan.
            int reading = 1;
            int readHeader = 1;
            while (reading != 0) {
                if (readHeader != 0) {
                    in.read(header);
                } else {
                    header[1] = next;
                }
                // Two hex digits name the speaker, so '01' gives speaker 1.
                int speaker = parseHex(new String(header), 0, 1);
                speakers.addElement(new Integer(speaker));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                while (true) {
                    byte current = (byte) in.read();
                    // A digit followed by another digit or a-f starts the next line's header; any
                    // other pair stays text, '@' is dropped, and '|' ends the block.
                    if (current >= 48 && current <= 57) {
                        next = (byte) in.read();
                        if ((next < 48 || next > 57) && (next < 97 || next > 102)) {
                            stream.write(current);
                            stream.write(next);
                            continue;
                        }
                        readHeader = 0;
                        header[0] = current;
                    } else {
                        if (current == 64) {
                            continue;
                        }
                        if (current != 124) {
                            stream.write(current);
                            continue;
                        }
                        reading = 0;
                    }
                    break;
                }
                byte[] bytes = stream.toByteArray();
                stream.close();
                // Lines are decoded as UTF-8, so multibyte text stays intact.
                lines.addElement(new String(bytes, "UTF-8"));
            }
            in.close();
        } catch (Exception e) {}
        try {
            dialogText = null;
            dialogText = new String[lines.size()];
            for (int i = 0; i < dialogText.length; i++) {
                dialogText[i] = (String) lines.elementAt(i);
            }
        } catch (Exception e) {}
        // dialogSpeakers[i] is the speaker of dialogText[i].
        dialogSpeakers = new byte[speakers.size()];
        for (int i = 0; i < dialogSpeakers.length; i++) {
            dialogSpeakers[i] = (byte) ((Integer) speakers.elementAt(i)).intValue();
        }
    }

    int valueAt(Vector vector, int index) {
        return (Integer) vector.elementAt(index);
    }

    /**
     * Sets the wanted camera point 30 px to one side of the hero, left of it when hero.data[4] is
     * 1 and right otherwise, at the hero's height.
     */
    void followHero() {
        if (hero != null) {
            int previousWantX = wantX;
            if (hero.data[4] == 1) {
                wantX = hero.data[2] - 30;
            } else {
                wantX = hero.data[2] + 30;
            }
            // When the wanted point jumps, scrollDelta is recomputed from the remaining distance:
            // 200 px gives 200 / 20 + 8 = 18.
            if (Math.abs(previousWantX - wantX) > 5 && scrollDelta != 1
                    || Math.abs(previousWantX - wantX) > 0
                            && scrollDelta < Math.abs(previousWantX - wantX)) {
                scrollDelta = Math.abs(targetX - wantX) / 20 + 10 - 2;
            }
            wantY = hero.data[3];
        }
    }

    /**
     * Row of baseTiles for a level: 0-2 and 6-8 give 0, 3-5 give 1, 9-11 give 2, 12 and above 0,
     * and a negative level -1, meaning no previous level to free.
     */
    static int regionOf(int level) {
        if (level < 0) {
            return -1;
        }
        if (level < 3) {
            return 0;
        }
        if (level < 6) {
            return 1;
        }
        if (level < 9) {
            return 0;
        }
        if (level < 12) {
            return 2;
        }
        return 0;
    }

    /**
     * Row of stageTiles via stageIds; a negative level gives -1 so loadLevelResources frees
     * nothing.
     */
    static int stageOf(int level) {
        if (level < 0) {
            return -1;
        }
        return stageIds[level];
    }

    /**
     * Loads each image of a group; the high byte of every entry is the image index (2559 gives 9)
     * and the palette byte is ignored here.
     */
    static final void loadGroup(int group) {
        for (int i = 0; i < groupSprites[group].length; i++) {
            loadImage(groupSprites[group][i] >> 8 & 0xff);
        }
    }

    /**
     * Keeps the song for showNotify, stops the player if it has started,
     * and turns play into the pause screen. Nothing is drawn while suspended.
     */
    public final void hideNotify() {
        suspended = true;
        savedSong = pendingSong;
        if (musicPlayer != null) {
            try {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
            } catch (Exception e) {}
        }
        switch (state) {
            case 4:
                setState(5);
                break;
            default:
                break;
        }
    }

    /**
     * Maps 11 to 0; any other value gives -1.
     */
    public static int specialIndex(int value) {
        if (value == 11) {
            return 0;
        }
        return -1;
    }

    public void onIdle() {}

    /**
     * Builds a MIDI player for musicFiles[pendingSong]; on failure it prints the error and
     * musicPlayer keeps its previous value.
     */
    public static final void createMusicPlayer() {
        try {
            musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream(musicFiles[pendingSong]),
                    "audio/midi");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("www").append(e.getMessage()).toString());
        }
    }

    void prepareAbout() {
        // Hands a message block to TextView with a 166×198 area and a line height of the font
        // height plus 2; paintAbout then draws and scrolls it.
        TextView.setText(TextView.messages[2][0], 166, 198, screenGraphics.getFont().getHeight() + 2);
        TextView.wrapText();
    }

    void onGameEnd() {
        clearKeys();
    }

    void onPauseMenu() {}

    void prepareHelp() {
        TextView.setText(TextView.messages[1][0], 166, 198, screenGraphics.getFont().getHeight() + 2);
        TextView.wrapText();
    }

    /**
     * On failure logoImages[0] stays null, so paintLogo only shows white and does not advance.
     */
    public void loadLogo() {
        logoImages = new Image[1];
        int index = 0;
        try {
            for (; index < 1; index++) {
                logoImages[index] = Image.createImage("/logo176.png");
            }
            logoFrame = 0;
            logoTime = System.currentTimeMillis();
            return;
        } catch (Exception e) {}
    }

    /**
     * images[21] serves as the loaded flag: when present, nothing is loaded and menuSelection
     * keeps its value.
     */
    void loadCover() {
        if (images[21] != null) {
            return;
        }
        try {
            loadImage(21);
            loadImage(22);
            loadImage(23);
            menuSelection = 0;
        } catch (Exception e) {}
    }

    /**
     * Loads the shared images, builds the hero with an upper and a lower hit box, clears the
     * script counts and reads the animation table once. It ends by queuing the load command of
     * levelSelect (0 unless chosen on the level-select screen) plus start commands, so the first
     * play frame loads that level and places the camera.
     */
    void newGame() {
        loadImage(7);
        loadImage(19);
        loadImage(18);
        loadImage(20);
        loadImage(16);
        spriteList = new EntityList();
        heroes = new Player2[1];
        // A single hero with two AttackBehavior boxes; the upper box array matches the one loadMap
        // gives enemy kinds 1, 3 and 4.
        for (int i = 0; i < heroes.length; i++) {
            int[] values = new int[9];
            heroes[i] = null;
            heroes[i] = new Player2();
            heroes[i].setData(values);
            int[] upperBox = {8, -25, 16, 30};
            AttackBehavior upper = new AttackBehavior(upperBox, null, heroes[i], 15, 2);
            heroes[i].behaviors.add(upper);
            int[] lowerBox = {-8, -9, 16, 11};
            AttackBehavior lower = new AttackBehavior(lowerBox, null, heroes[i], 14, 3);
            heroes[i].behaviors.add(lower);
        }
        // currentStage must be 0, the only index of heroes.
        hero = heroes[currentStage];
        spriteList.add(hero);
        frameCount = 0L;
        flags = 0;
        script = null;
        // Zeroing lineCounts makes every script line count as never run.
        for (int i = 0; i < lineCounts.length; i++) {
            lineCounts[i] = 0;
        }
        scriptLoopStart = 0;
        scriptLoopEnd = 0;
        // /0.obj is read once per run: each count is an unsigned byte and each part value a
        // big-endian short.
        if (animFrames == null) {
            try {
                InputStream in = "".getClass().getResourceAsStream("/0.obj");
                DataInputStream stream = new DataInputStream(in);
                animFrames = new short[stream.read()][][][];
                for (int group = 0; group < animFrames.length; group++) {
                    animFrames[group] = new short[stream.read()][][];
                    for (int anim = 0; anim < animFrames[group].length; anim++) {
                        animFrames[group][anim] = new short[stream.read()][];
                        for (int frame = 0; frame < animFrames[group][anim].length; frame++) {
                            animFrames[group][anim][frame] = new short[stream.read()];
                            for (int part = 0; part < animFrames[group][anim][frame].length; part++) {
                                animFrames[group][anim][frame][part] = stream.readShort();
                            }
                        }
                    }
                }
                in.close();
            } catch (Exception e) {}
        }
        // setState(4) runs first because it does not touch script. The first paintGame then runs
        // this script: its 'R' starts loading, and the remaining '&S…&A…' commands run when
        // loading returns to play. For levelSelect 0 the script is R00&S0000e8&Aff000210bf0.
        setState(4);
        script = new StringBuffer().append(loadCommands[levelSelect]).append("&S0000e8&Aff000210bf0").toString();
    }

    /**
     * Entry work for state 12: the script sets flag bits 10 and 11, after which bit 11 pauses
     * runScript and bit 10 stops the pause key from mapping to code 25.
     */
    void setFailScript() {
        script = "I0a&I0b";
    }

    /**
     * Entry work for state 3: allocates the sheet tables, loads group 2 (images 9-12) and builds a
     * 48×256 strip by stacking copies of the 48×48 region at (48, 0) of images[9]; the copy at y
     * 240 is cut off by the strip's bottom.
     */
    void initStrip() {
        clearKeys();
        sheetSizes = new short[3][2];
        sheetData = new short[3][];
        loadGroup(2);
        flagY = 0;
        frameCount = 0L;
        prevTargetX = -125;
        targetX = 48;
        targetY = 0;
        currentStage = 0;
        mapPixelHeight = 256;
        stripImage = Image.createImage(48, mapPixelHeight);
        Graphics graphics = stripImage.getGraphics();
        for (int y = 0; y < mapPixelHeight; y += 48) {
            drawClipped(graphics, images[9], 48, 0, 48, 48, 0, y, 0, 0);
        }
    }

    /**
     * With no game in memory this starts a new one. Otherwise it resets the hero and replays the
     * current level's load command from loadCommands.
     */
    void continueGame() {
        if (spriteList == null) {
            newGame();
        } else {
            // Reuses the existing hero; setData with a fresh zeroed array restarts its values.
            loadImage(7);
            loadImage(19);
            loadImage(18);
            loadImage(20);
            int[] values = new int[9];
            hero.setData(values);
            hero.state = Player2.STATE_REST;
            flags = 0;
            script = new StringBuffer().append(loadCommands[currentLevel]).append("&S0000e8&Aff000210bf0").toString();
            setState(4);
        }
    }

    /**
     * Advances the ring and stores an internal code: digit keys 2, 4, 6, 8 and 5 (codes 50, 52,
     * 54, 56, 53) give 3, 1, 2, 4 and 5. Screens treat 1 and 2 as previous/next, 3 and 4 as
     * up/down, 5 as confirm and 6 as back. The absolute value folds negative platform codes onto
     * the same cases.
     */
    protected void keyPressed(int keyCode) {
        keyHeld = false;
        // The old slot's tick count is reset before the slot moves; the new slot's after mapping.
        keyTicks[keySlot] = 0;
        keySlot = (keySlot + 1) % 4;
        switch (Math.abs(keyCode)) {
            case 1:
            case 50:
                keyState[keySlot] = 3;
                break;
            case 2:
            case 52:
                keyState[keySlot] = 1;
                break;
            case 5:
            case 54:
                keyState[keySlot] = 2;
                break;
            case 6:
            case 56:
                keyState[keySlot] = 4;
                break;
            case 20:
            case 22:
            case 53:
                keyState[keySlot] = 5;
                break;
            case 21:
                keyState[keySlot] = 6;
                break;
            case 49:
                keyState[keySlot] = 11;
                break;
            case 51:
                keyState[keySlot] = 13;
                break;
            case 55:
                keyState[keySlot] = 17;
                break;
            case 57:
                keyState[keySlot] = 19;
                break;
            default:
                break;
        }
        keyTicks[keySlot] = 0;
        // During play with flag bits 0, 3, 10 and 14 clear, raw code 22 becomes 25, which
        // paintGame turns into the pause screen.
        if (state == 4 && (flags & 0x4409) == 0 && Math.abs(keyCode) == 22) {
            keyState[keySlot] = 25;
        }
        // Unmapped keys store -1 so the slot still shows a press; state 18 resumes on any nonzero
        // code.
        if (keyState[keySlot] == 0) {
            keyState[keySlot] = -1;
        }
    }

    protected void keyReleased(int keyCode) {
        keyHeld = true;
    }

    /**
     * Reads unlockedLevel from the first byte of record 1 of the store. A missing store is created
     * holding one record [0], which becomes record 1, so a first run starts with only level 0
     * unlocked.
     */
    public void loadRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_NAME, false);
        } catch (RecordStoreNotFoundException e) {
            try {
                store = RecordStore.openRecordStore(RECORD_NAME, true);
                store.addRecord(new byte[]{0}, 0, 1);
            } catch (Exception inner) {}
        } catch (Exception e) {}
        if (store == null) {
            return;
        }
        try {
            // The byte is signed, so stored values stay in -128..127.
            unlockedLevel = store.getRecord(1)[0];
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    public void prepare() {}

    public void finish() {}

    /**
     * Loads an image whose palette is replaced by entry palette of the matching .act file.
     */
    static void loadPalettedImage(int index, int palette) {
        if (images[index] != null) {
            return;
        }
        // Image 11 is not turned into an Image: a file named like it with a '.p' extension fills
        // sheetSizes and sheetData, which initStrip must have allocated.
        if (index == 11) {
            for (int slot = 0; slot < 3; slot++) {
                String path = new StringBuffer()
                        .append(imagePaths[index].substring(0, imagePaths[index].lastIndexOf(46))).append(".p")
                        .toString();
                InputStream in = "".getClass().getResourceAsStream(path);
                DataInputStream stream = new DataInputStream(in);
                try {
                    sheetSizes[slot][0] = stream.readShort();
                    sheetSizes[slot][1] = stream.readShort();
                    sheetData[slot] = new short[sheetSizes[slot][0] * sheetSizes[slot][1]];
                    for (int i = 0; i < sheetData[slot].length; i++) {
                        sheetData[slot][i] = stream.readShort();
                    }
                    stream.close();
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
            return;
        }
        // Palettes 0-100 patch a copy of the PNG bytes; any other value loads the file unchanged.
        if (palette >= 0 && palette <= 100) {
            try {
                InputStream in = "".getClass().getResourceAsStream(imagePaths[index]);
                // Copies exactly imageSizes[index] bytes, so that entry must match the file's
                // size.
                byte[] data = new byte[imageSizes[index]];
                for (int i = 0; i < data.length; i++) {
                    try {
                        data[i] = (byte) in.read();
                    } catch (IOException e) {}
                }
                in.close();
                InputStream paletteIn = "".getClass()
                        .getResourceAsStream(new StringBuffer()
                                .append(imagePaths[index].substring(0, imagePaths[index].length() - 3))
                                .append("act").toString());
                // The .act file starts with a 2-byte big-endian offset into the PNG bytes and a
                // 1-byte colour count, then palettes of count × 3 bytes. With 16 colours a palette
                // is 48 bytes, so palette 2 skips 96.
                int offset = paletteIn.read() << 8 | paletteIn.read();
                int size = paletteIn.read() * 3;
                paletteIn.skip(palette * size);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (byte) paletteIn.read();
                }
                paletteIn.close();
                images[index] = Image.createImage(data, 0, data.length);
                return;
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("exec 1").append(e.getMessage()).toString());
            }
        } else {
            try {
                images[index] = Image.createImage(imagePaths[index]);
            } catch (Exception e) {}
        }
    }

    /**
     * Loads once and caches; a failed load prints the error and leaves the entry null, so a later
     * call tries again.
     */
    static void loadImage(int index) {
        try {
            if (images[index] == null) {
                images[index] = Image.createImage(imagePaths[index]);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Error:").append(e.getMessage()).toString());
        }
    }

    static void loadLevelResources(int level) {
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
        int oldRegion = regionOf(previousLevel);
        int newRegion = regionOf(level);
        int oldStage = stageOf(previousLevel);
        int newStage = stageOf(level);
        // Step 0 frees the previous level's images before any loading; images shared with the new
        // level are read again because loadImage only skips non-null entries.
        if (sequenceStep == 0) {
            if (oldRegion > -1) {
                for (int i = 0; i < baseTiles[oldRegion].length; i++) {
                    releaseImage(baseTiles[oldRegion][i] >> 8 & 0xff);
                }
            }
            if (oldStage > -1) {
                for (int i = 0; i < stageTiles[oldStage].length; i++) {
                    releaseImage(stageTiles[oldStage][i] >> 8 & 0xff);
                }
            }
            // Backdrop: levels 3-5 use images[2], levels above 8 images[3], the rest images[1].
            if (level >= 3 && level <= 5) {
                loadImage(2);
                background = images[2];
            } else if (level > 8) {
                loadImage(3);
                background = images[3];
            } else {
                loadImage(1);
                background = images[1];
            }
            // currentKind is set here on step 0, before loadMap counts totalSpawns on the last
            // step.
            currentKind = collectibleKinds[level];
        }
        // Each later step loads one packed entry: a low byte of 255 means the file unchanged,
        // anything else a palette number. Steps past the base tiles index into stageTiles.
        if (sequenceStep < baseTiles[newRegion].length) {
            short entry = baseTiles[newRegion][sequenceStep];
            if ((entry & 0xff) == 255) {
                loadImage(entry >> 8 & 0xff);
            } else {
                loadPalettedImage(entry >> 8 & 0xff, entry & 0xff);
            }
        } else if (prevState != 2) {
            if (sequenceStep < baseTiles[newRegion].length + stageTiles[newStage].length) {
                short entry = stageTiles[newStage][sequenceStep - baseTiles[newRegion].length];
                if ((entry & 0xff) == 255) {
                    loadImage(entry >> 8 & 0xff);
                } else {
                    loadPalettedImage(entry >> 8 & 0xff, entry & 0xff);
                }
            }
        } else {
            // From the menu (prevState 2), stage images are skipped: sequenceStep jumps to
            // sequenceEnd - 2, paintLoading adds one, and the next frame reads the map.
            sequenceStep = baseTiles[newRegion].length + stageTiles[newStage].length - 1;
        }
    }

    /**
     * A paint that starts while another is running returns at once.
     */
    public final void paint(Graphics graphics) {
        if (painting) {
            return;
        }
        painting = true;
        if (suspended) {
            painting = false;
            return;
        }
        // The Graphics object is valid only during this call, so it is handed to screenGraphics
        // and TextView each time.
        screenGraphics = graphics;
        TextView.graphics = graphics;
        screenGraphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        screenGraphics.setFont(font);
        switch (state) {
            case 1:
                paintLogo();
                break;
            case 2:
                paintMenu();
                break;
            case 3:
                paintIntro();
                break;
            case 4:
                paintGame();
                break;
            case 5:
                paintPause();
                break;
            case 6:
                paintSoundPrompt();
                break;
            case 12:
                paintFail();
                break;
            case 15:
                paintLoading();
                break;
            case 16:
                paintHelp();
                break;
            case 17:
                paintAbout();
                break;
            case 18:
                // State 18 keeps the world moving under a message; any key returns to play.
                updateGame();
                screenGraphics.drawString(TextView.messages[5][0], centerX, centerY,
                        Graphics.HCENTER | Graphics.BASELINE);
                if (keyState[keySlot] != 0) {
                    clearKeys();
                    setState(4);
                }
                break;
            case 20:
                paintGameOver();
                break;
            case 42:
                paintLevelSelect();
                break;
            case STATE_SOUND:
                paintSound();
                break;
            case 2000:
                screenGraphics.setColor(16777215);
                screenGraphics.fillRect(0, 0, 100, 100);
                screenGraphics.setColor(0);
                screenGraphics.drawString(new StringBuffer().append("").append(status).toString(), 0, 0, 0);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Only sets needsMenu; resume makes this canvas current again when it is set.
     */
    public final void requestMenu() {
        needsMenu = true;
    }

    /**
     * With sound on, each call closes the old player and creates a new one that loops forever (-1).
     * With sound off, only the song index is kept, so turning sound on later plays it.
     */
    public static final void playMusic(int song) {
        if (song >= 0 && !soundOff) {
            try {
                // stopMusic closes the old player before a new one is built; any failure leaves
                // the song unplayed without an error.
                pendingSong = song;
                stopMusic();
                createMusicPlayer();
                musicPlayer.setLoopCount(-1);
                musicPlayer.start();
                return;
            } catch (Exception e) {
                return;
            }
        }
        pendingSong = song;
        savedSong = song;
    }

    void updateExtras() {}

    /**
     * Called each frame while a dialog is open; returns the chosen index when a choice is
     * confirmed, otherwise -1.
     */
    int updateDialog() {
        drawDialog(dialogText[dialogIndex], 12, 50, 152, 56);
        if ((flags & 2) != 0) {
            if (keyState[keySlot] > 0) {
                if (keyState[keySlot] == 5) {
                    // The choice is stored 1-based in lineCounts for the current script line (0
                    // means not answered yet), where 'R' and 'E' conditions can test it. The rest
                    // of that script line is dropped.
                    lineCounts[scriptLine] = (byte) (choiceIndex + 1);
                    script = null;
                    flags &= ~3;
                    keyState[keySlot] = 0;
                    return choiceIndex;
                }
                // Keys 1 and 2 move the choice, wrapping at both ends.
                if (keyState[keySlot] == 1) {
                    choiceIndex--;
                }
                if (keyState[keySlot] == 2) {
                    choiceIndex++;
                }
                if (choiceIndex < 0) {
                    choiceIndex = choices.length - 1;
                } else if (choiceIndex > choices.length - 1) {
                    choiceIndex = 0;
                }
                keyState[keySlot] = 0;
            }
        } else if (keyState[keySlot] == 5) {
            // Confirm on a line's last page moves to the next line; past the last line it clears
            // bits 0 and 1, closing the dialog so script search and runScript resume.
            if (textEnd >= dialogText[dialogIndex].length()) {
                dialogIndex++;
                if (dialogIndex >= dialogText.length) {
                    flags &= ~3;
                } else if (dialogText[dialogIndex].indexOf(42) != -1) {
                    int star = 0;
                    int count = 1;
                    while ((star = dialogText[dialogIndex].indexOf(42, star + 1)) != -1) {
                        count++;
                    }
                    choices = new String[count];
                    int start = 0;
                    int number = 1;
                    while ((star = dialogText[dialogIndex].indexOf(42, star + 1)) != -1) {
                        choices[number - 1] = dialogText[dialogIndex].substring(start, star);
                        number++;
                        start = star;
                    }
                    choices[number - 1] = dialogText[dialogIndex].substring(start);
                    choiceIndex = 0;
                    flags |= 2;
                }
                if ((flags & 2) == 0) {
                    textEnd = 0;
                    textPos = 0;
                }
            }
            // Confirm mid-line shows the next page: a 25-character line whose box fits 20
            // characters moves textPos from 0 to 20.
            if ((flags & 2) == 0) {
                textPos = textEnd;
            }
            keyState[keySlot] = 0;
        }
        return -1;
    }

    /**
     * Reads map number level: tile layer, object layer, then builds the sprites and their patrol ranges.
     */
    public boolean loadMap(String path, int level) {
        InputStream in = path.getClass().getResourceAsStream(path);
        if (in != null) {
            try {
                // The file starts with one 4-byte big-endian offset per level. After skipping
                // level × 4 bytes and reading that entry, the offset is skipped from the current
                // position, so it counts from just after the entry.
                in.skip(level << 2);
                in.skip(in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read());
                // Header: columns, rows, tile width and tile height, one signed byte each.
                mapCols = (byte) in.read();
                mapRows = (byte) in.read();
                tileW = (byte) in.read();
                tileH = (byte) in.read();
                mapPixelWidth = mapCols * tileW;
                mapPixelHeight = mapRows * tileH;
            } catch (Exception e) {}
            tileLayer = new byte[mapRows][mapCols];
            objectLayer = new byte[mapRows][mapCols];
            for (int row = 0; row < tileLayer.length; row++) {
                try {
                    in.read(tileLayer[row], 0, mapCols);
                } catch (Exception e) {}
            }
            // collected and totalSpawns restart, and the hero goes back into the cleared
            // spriteList before the map sprites.
            int spawned = 0;
            collected = 0;
            totalSpawns = 0;
            spriteList.clear();
            spriteList.add(hero);
            for (int row = 0; row < objectLayer.length; row++) {
                try {
                    in.read(objectLayer[row], 0, mapCols);
                    for (int col = 0; col < objectLayer[row].length; col++) {
                        // Values below -1 become sprites of kind -value - 2 (-2 gives kind 0, -5
                        // kind 3), placed at the cell's horizontal centre and 6 px below its
                        // vertical centre. The cell is then cleared so drawWorld does not also
                        // draw it as an object.
                        if (objectLayer[row][col] < -1) {
                            Sprite sprite = new Sprite();
                            sprite.setData(new int[8]);
                            sprite.data[0] = -objectLayer[row][col] - 2;
                            sprite.data[2] = col * tileW + (tileW >>> 1);
                            sprite.data[3] = row * tileH + (tileH >>> 1) + 6;
                            if (sprite.data[0] == currentKind) {
                                totalSpawns++;
                            }
                            spriteList.insert(sprite, 0);
                            spawned++;
                            objectLayer[row][col] = -1;
                        }
                    }
                } catch (Exception e) {}
            }
        }
        try {
            in.close();
        } catch (Exception e) {}
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite sprite = spriteList.get(i);
            // Kinds 1-5 patrol. The range grows one tile at a time while the row below the next
            // tile is not empty, up to 6 tiles each way. Kind 5 goes up to 3 tiles each way
            // while its own row is empty, whatever lies below.
            if (sprite.data[0] > 0 && sprite.data[0] < 6) {
                int left = sprite.data[2] / tileW;
                int right = left;
                int row = sprite.data[3] / tileH;
                int leftSteps = 0;
                while (left >= 1 && tileLayer[row + 1][left - 1] != -1
                        || sprite.data[0] == 5 && (left >= 1 && tileLayer[row][left - 1] == -1)) {
                    left--;
                    leftSteps++;
                    if (sprite.data[0] == 5 && leftSteps > 2 || leftSteps > 5) {
                        break;
                    }
                }
                int rightSteps = 0;
                while (right <= mapCols - 2 && tileLayer[row + 1][right + 1] != -1
                        || sprite.data[0] == 5 && (right <= mapCols - 2 && tileLayer[row][right + 1] == -1)) {
                    right++;
                    rightSteps++;
                    if (sprite.data[0] == 5 && rightSteps > 2 || rightSteps > 5) {
                        break;
                    }
                }
                int[] bounds = new int[4];
                bounds[0] = left * tileW;
                bounds[1] = sprite.data[3];
                bounds[2] = right * tileW;
                bounds[3] = sprite.data[3];
                // data[7] is set per kind: 1 for kinds 2 and 3, 3 for kind 4, 2 for kinds 1 and 5.
                if (sprite.data[0] != 2 && sprite.data[0] != 3) {
                    if (sprite.data[0] == 4) {
                        sprite.data[7] = 3;
                    } else {
                        sprite.data[7] = 2;
                    }
                } else {
                    sprite.data[7] = 1;
                }
                PatrolBehavior patrol = new PatrolBehavior(bounds, sprite, 0);
                sprite.behaviors.add(patrol);
            }
            // Kinds 1-7 and 12 get a hit box aimed at the hero, kinds 6 and 7 a larger one, and
            // kinds 1, 3 and 4 a second box with the hero's upper box shape.
            if (sprite.data[0] > 0 && (sprite.data[0] < 8 || sprite.data[0] == 12)) {
                int[] box = new int[4];
                box[0] = -5;
                box[1] = -15;
                box[2] = 10;
                box[3] = 15;
                if (sprite.data[0] == 6 || sprite.data[0] == 7) {
                    box[0] = -10;
                    box[1] = -50;
                    box[2] = 20;
                    box[3] = 20;
                }
                AttackBehavior hitBox = new AttackBehavior(box, hero, sprite, 0, 0);
                sprite.behaviors.add(hitBox);
                if (sprite.data[0] == 1 || sprite.data[0] == 3 || sprite.data[0] == 4) {
                    int[] upperBox = {8, -25, 16, 30};
                    AttackBehavior upper = new AttackBehavior(upperBox, hero, sprite, 1, 2);
                    sprite.behaviors.add(upper);
                }
            }
        }
        return true;
    }

    /**
     * Reads the characters from start to end (inclusive) of text as digits 0-9 and a-f.
     */
    public static int parseHex(String text, int start, int end) {
        int result = 0;
        for (int i = start; i < end + 1; i++) {
            // '0'-'9' give 0-9; anything higher, meant as 'a'-'f', gives 10-15.
            int digit = text.charAt(i) - 48;
            if (digit > 16) {
                digit = text.charAt(i) - 97 + 10;
            }
            // Every character except the last is shifted left by 2 << (end - i) bits, which is 4
            // for the second-to-last and 8 for the one before. So 'e8' gives 14 × 16 + 8 = 232,
            // and 'fff' gives 4095, the sentinel several commands test for.
            if (i != end) {
                digit <<= 2 << end - i;
            }
            result += digit;
        }
        return result;
    }

    static final void releaseGroup(int group) {
        for (int i = 0; i < groupSprites[group].length; i++) {
            releaseImage(groupSprites[group][i] >> 8 & 0xff);
        }
    }

    static void releaseImage(int index) {
        images[index] = null;
    }

    /**
     * Empties the key ring and restarts it at slot 0.
     */
    public static final void clearKeys() {
        for (int i = 0; i < keyState.length; i++) {
            keyState[i] = 0;
            keyTicks[i] = 0;
        }
        keySlot = 0;
    }

    public final void run() {
        try {
            musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/a00.mid"), "audio/midi");
        } catch (MediaException e) {
            state = 100000;
            System.out.println(new StringBuffer().append("www").append(e.getMessage()).toString());
        } catch (IllegalArgumentException e) {
            state = 100000;
            System.out.println(new StringBuffer().append("www").append(e.getMessage()).toString());
        } catch (IOException e) {
            state = 100000;
            System.out.println(new StringBuffer().append("www").append(e.getMessage()).toString());
        }
        Thread.yield();
        // The logo screen comes first; the saved progress is read while it shows.
        setState(1);
        loadRecord();
        // Each iteration paints one frame, then yields until frameDelay ms have passed since it
        // began; while suspended it only yields. Exceptions from a frame are printed and the loop
        // continues.
        while (state >= 0) {
            try {
                Thread.yield();
                if (!suspended) {
                    long start = System.currentTimeMillis();
                    refresh();
                    while (System.currentTimeMillis() - start < frameDelay) {
                        Thread.yield();
                    }
                }
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("wwww").append(e.getMessage()).toString());
            }
        }
        // Leaving the loop, when state drops below 0 as the menu's last item does, saves progress
        // and destroys the MIDlet.
        saveRecord();
        FantasySky.instance.destroyApp(true);
    }

    /**
     * Executes the commands of the current script; commands are chained with '&'.
     */
    private void runScript() {
        if (script == null) {
            return;
        }
        // Bit 0 (open dialog) or bit 11 pauses every command; the script is kept and resumes once
        // both are clear.
        if ((flags & 0x801) != 0) {
            return;
        }
        int more = 1;
        while (more != 0) {
            char command;
            try {
                command = script.charAt(0);
            } catch (Exception e) {
                break;
            }
            more = 0;
            switch (command) {
                case '#':
                    script = script.substring(1, script.length());
                    break;
                // 'A' and 11 characters update spriteList entry slot (ff means the last entry):
                // kind (2 digits), x and y (3 digits each, fff keeps the value, ffe places it near
                // the view centre with x jittered by -4..4), then one digit for data[4], where 9
                // keeps it. 'Aff000210bf0' sets kind 0 at (33, 191) with data[4] 0.
                case 'A':
                    {
                        int slot = parseHex(script, 1, 2);
                        if (slot == 255) {
                            slot = spriteList.size() - 1;
                        }
                        // A slot past the end of spriteList instead pads sprites with blank
                        // entries and appends a new sprite there.
                        if (slot > spriteList.size()) {
                            for (int size = sprites.size(); size < slot; size++) {
                                Sprite filler = new Sprite();
                                sprites.addElement(filler);
                            }
                            int[] values = new int[9];
                            values[0] = parseHex(script, 3, 6);
                            int posX = parseHex(script, 7, 9);
                            if (posX == 4094) {
                                values[2] = targetX + 88 + Sprite.random.nextInt() % 5;
                            } else {
                                values[2] = posX;
                            }
                            values[3] = parseHex(script, 10, 12);
                            values[4] = parseHex(script, 15, 15);
                            values[7] = sprites.size();
                            values[8] = parseHex(script, 13, 14);
                            Sprite sprite = new Sprite();
                            sprite.setData(values);
                            sprites.addElement(sprite);
                        } else {
                            Sprite sprite = spriteList.get(slot);
                            if (sprite.data == null) {
                                sprite.data = new int[8];
                            }
                            sprite.data[0] = parseHex(script, 3, 4);
                            int posX = parseHex(script, 5, 7);
                            if (posX != 4095) {
                                if (posX == 4094) {
                                    sprite.data[2] = targetX + 88 + Sprite.random.nextInt() % 5;
                                } else {
                                    sprite.data[2] = posX;
                                }
                            }
                            int posY = parseHex(script, 8, 10);
                            if (posY != 4095) {
                                if (posY == 4094) {
                                    sprite.data[3] = targetY + 104;
                                } else {
                                    sprite.data[3] = posY;
                                }
                            }
                            sprite.data[4] = parseHex(script, 11, 11) == 9 ? sprite.data[4] : parseHex(script, 11, 11);
                            sprite.data[5] = 0;
                            sprite.data[6] = 0;
                        }
                        script = script.substring(12, script.length());
                        break;
                    }
                case 'B':
                    {
                        // 'B' plus 6 characters sets one script line's count directly. "B010203"
                        // stores 3 at levelLines[1][0] + 2 = 4.
                        int level = parseHex(script, 1, 2);
                        int slot = levelLines[level][0] + parseHex(script, 3, 4);
                        lineCounts[slot] = (byte) parseHex(script, 5, 6);
                        script = script.substring(7, script.length());
                        break;
                    }
                // 'C0' followed by image and palette (2 digits each) loads a paletted image; 'C'
                // with any other digit frees the image given.
                case 'C':
                    if (parseHex(script, 1, 1) == 0) {
                        loadPalettedImage(parseHex(script, 2, 3), parseHex(script, 4, 5));
                        script = script.substring(6, script.length());
                        break;
                    }
                    releaseImage(parseHex(script, 2, 3));
                    script = script.substring(4, script.length());
                    break;
                // 'D' and 2 digits open that dialog block. For the listed blocks, a line that has
                // run before has a one-in-two chance to show the next block instead.
                case 'D':
                    dialogBlock = parseHex(script, 1, 2);
                    script = script.substring(3, script.length());
                    if (lineCounts[scriptLine] > 0 && (Sprite.random.nextInt() & 1) == 1
                            && (dialogBlock == 91 || dialogBlock == 89 || dialogBlock == 87 || dialogBlock == 93
                                    || dialogBlock == 96 || dialogBlock == 98 || dialogBlock == 101)) {
                        dialogBlock++;
                    }
                    startDialog();
                    break;
                // 'E' ends play by switching to state 20, the game-over overlay.
                case 'E':
                    setState(20);
                    script = script.substring(1, script.length());
                    break;
                // 'I0n' sets flag bit n and 'I1n' clears it: 'I0a' sets bit 10 (0x400) and 'I19'
                // clears the camera hold bit 9 (0x200).
                case 'I':
                    if (parseHex(script, 1, 1) == 0) {
                        flags |= 1 << parseHex(script, 2, 2);
                    } else {
                        flags &= ~(1 << parseHex(script, 2, 2));
                    }
                    script = script.substring(3, script.length());
                    break;
                // 'M' and 8 characters set the move target data[5], data[6] of sprites entry slot
                // (ff means activeSprite). A y of fff makes the target relative: 'M0000afff' sets
                // data[5] to data[2] + 10 and data[6] to data[3], and a 1 in place of the first 0
                // after the slot subtracts.
                case 'M':
                    {
                        int slot = parseHex(script, 1, 2);
                        if (slot == 255) {
                            slot = activeSprite;
                        }
                        Sprite sprite = (Sprite) sprites.elementAt(slot);
                        sprite.data[5] = parseHex(script, 3, 5);
                        sprite.data[6] = parseHex(script, 6, 8);
                        if (sprite.data[6] == 4095) {
                            sprite.data[5] = sprite.data[2]
                                    + (parseHex(script, 3, 3) == 0 ? parseHex(script, 4, 5) : -parseHex(script, 4, 5));
                            sprite.data[6] = sprite.data[3];
                        }
                        script = script.substring(9, script.length());
                        break;
                    }
                // 'P' and x, y (3 digits each) hold the camera on a point clamped to the map; an x
                // of fff takes the position of sprites entry y. Maps no larger than the screen
                // stay centred, and bit 0x200 keeps followHero from moving the point.
                case 'P':
                    wantX = parseHex(script, 1, 3);
                    wantY = parseHex(script, 4, 6);
                    if (wantX == 4095) {
                        Sprite sprite = (Sprite) sprites.elementAt(wantY);
                        wantX = sprite.data[2];
                        wantY = sprite.data[3];
                    }
                    if (wantY < cameraY) {
                        wantY = cameraY;
                    } else if (wantY > maxCameraY) {
                        wantY = maxCameraY;
                    }
                    if (wantX < cameraX) {
                        wantX = cameraX;
                    }
                    if (mapPixelWidth <= 176) {
                        wantX = mapPixelWidth >>> 1;
                    }
                    if (mapPixelHeight <= 208) {
                        wantY = mapPixelHeight >>> 1;
                    }
                    script = script.substring(7, script.length());
                    flags |= 0x200;
                    break;
                // 'R' and 2 digits start loading that level and return at once; the rest of the
                // script, from its leading '&', runs on the first play frame after loading.
                case 'R':
                    previousLevel = currentLevel;
                    loadingLevel = (byte) parseHex(script, 1, 2);
                    if (loadingLevel > unlockedLevel) {
                        unlockedLevel = loadingLevel;
                    }
                    script = script.substring(3, script.length());
                    setState(15);
                    return;
                // 'S' sets target, previous and wanted positions alike, so the camera jumps
                // without easing: 'S0000e8' gives (0, 232) before scrollTo clamps it.
                case 'S':
                    {
                        int startX = parseHex(script, 1, 3);
                        wantX = startX;
                        prevTargetX = startX;
                        targetX = startX;
                        int startY = parseHex(script, 4, 6);
                        wantY = startY;
                        prevTargetY = startY;
                        targetY = startY;
                        script = script.substring(7, script.length());
                        break;
                    }
                // 'T' and 2 digits set tipIndex and restart subCounter.
                case 'T':
                    tipIndex = parseHex(script, 1, 2);
                    subCounter = 0;
                    script = script.substring(3, script.length());
                    break;
                // 'U' and start, width (3 digits each) set the horizontal spawn band and camera
                // range: cameraX = start + 40 (at least 88) and maxCameraX = start + width - 88.
                case 'U':
                    cameraMinX = parseHex(script, 1, 3);
                    cameraLimitX = cameraMinX + parseHex(script, 4, 6);
                    cameraX = cameraMinX + 88 - 48;
                    maxCameraX = cameraLimitX - 88;
                    if (cameraX < 88) {
                        cameraX = 88;
                    }
                    script = script.substring(7, script.length());
                    break;
                // 'W' and 2 digits queue an item id; paintGame sets bit 0x100 while the queue is
                // not empty.
                case 'W':
                    {
                        int item = parseHex(script, 1, 2);
                        pendingItems.addElement(new Integer(item));
                        script = script.substring(3, script.length());
                        break;
                    }
                case 'Z':
                    {
                        parseHex(script, 1, 2);
                        parseHex(script, 3, 3);
                        script = script.substring(4, script.length());
                        break;
                    }
                default:
                    break;
            }
            // '&' chains the next command; any other leftover ends this call and waits for the
            // next frame.
            if (script.length() > 0 && script.charAt(0) == '&') {
                more = 1;
                script = script.substring(1, script.length());
            }
        }
        // A fully consumed line counts as run once more in lineCounts, which is what 'E' and 'R'
        // conditions test.
        if (script.length() == 0) {
            script = null;
            if (scriptLine > -1) {
                lineCounts[scriptLine]++;
            }
        }
        // Cleared so the next condition search starts from false.
        conditionOk = false;
    }

    void paintAbout() {
        updateKeys();
        screenGraphics.setColor(16777215);
        TextView.drawLines(5, 5);
        if (keyState[keySlot] == 6) {
            setState(2);
        }
        // Up and down scroll the text by 3 px, never above the top.
        if (keyState[keySlot] == 3) {
            TextView.scrollPos -= 3;
            if (TextView.scrollPos < 0) {
                TextView.scrollPos = 0;
            }
        } else if (keyState[keySlot] == 4) {
            TextView.scrollPos += 3;
            // Scrolling stops at lineCount * lineHeight - clipHeight + 50.
            if (TextView.scrollPos > TextView.lineCount * TextView.lineHeight - TextView.clipHeight + 50) {
                TextView.scrollPos = TextView.lineCount * TextView.lineHeight - TextView.clipHeight + 50;
            }
        }
    }

    /**
     * The game keeps running under the message; confirm returns to the menu.
     */
    void paintGameOver() {
        paintGame();
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(TextView.messages[6][0], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
        if (keyState[keySlot] == 5) {
            onRestart();
            setState(2);
        }
    }

    /**
     * Per-frame play order: age keys, count the frame, search for a script line only when none is
     * pending and no dialog is open, run commands, then update and draw unless a command started
     * loading.
     */
    void paintGame() {
        updateKeys();
        frameCount += 1L;
        if (script == null && (flags & 1) == 0) {
            findScript();
        }
        runScript();
        // After 'R' the level is being replaced, so this frame skips the world update.
        if (state == 15) {
            return;
        }
        updateGame();
        updateExtras();
        if (state != 12 && state != 20) {
            if (pendingItems.size() > 0) {
                flags |= 0x100;
            }
            // Code 25 from keyPressed opens the pause screen.
            if (keyState[keySlot] == 25) {
                setState(5);
            }
            return;
        }
    }

    /**
     * Three items with wraparound over the running game: 0 resumes play, 1 opens the sound screen,
     * 2 returns to the main menu.
     */
    void paintPause() {
        updateGame();
        TextView.drawSprites(88, 104, 4, menuIndex);
        TextView.drawSprites(88 - arrowOffsets[menuIndex] - 9, 104, 2, 0);
        TextView.drawSprites(88 + arrowOffsets[menuIndex] + 9, 104, 2, 1);
        if (keyState[keySlot] == 1) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 2) {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 5) {
            if (menuIndex == 0) {
                setState(4);
            } else if (menuIndex == 1) {
                setState(STATE_SOUND);
            } else if (menuIndex == 2) {
                setState(2);
            }
            keyState[keySlot] = 0;
        }
    }

    void paintHelp() {
        updateKeys();
        screenGraphics.setColor(16777215);
        TextView.drawLines(5, 5);
        if (keyState[keySlot] == 6) {
            setState(2);
        }
    }

    /**
     * Lists levels 1-12, grey above unlockedLevel and red for the current pick. Up and down wrap
     * within 0..unlockedLevel so locked levels cannot be chosen, and confirm starts a new game at
     * levelSelect through state 40.
     */
    void paintLevelSelect() {
        for (int i = 0; i < 12; i++) {
            if (i > unlockedLevel) {
                screenGraphics.setColor(6710886);
            } else {
                screenGraphics.setColor(16777215);
            }
            if (levelSelect == i) {
                screenGraphics.setColor(16711680);
            }
            screenGraphics.drawString(new StringBuffer().append("level").append(i + 1).toString(), centerX,
                    20 + 16 * i, Graphics.HCENTER | Graphics.BASELINE);
        }
        if (keyState[keySlot] == 3) {
            levelSelect--;
            if (levelSelect < 0) {
                levelSelect = unlockedLevel;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 4) {
            levelSelect++;
            if (levelSelect > unlockedLevel) {
                levelSelect = 0;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 5) {
            setState(STATE_NEW_GAME);
        }
    }

    /**
     * Every 600 ms or more advances logoFrame; at 3 the image is freed and the sound prompt (state
     * 6) follows, so the logo stays at least 1.8 seconds.
     */
    void paintLogo() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (logoImages != null && logoImages[0] != null) {
            screenGraphics.drawImage(logoImages[0], centerX, centerY + (logoImages[0].getHeight() >>> 1),
                    Graphics.HCENTER | Graphics.BOTTOM);
            if (System.currentTimeMillis() - logoTime > 600L) {
                logoFrame++;
                logoTime = System.currentTimeMillis();
            }
            if (logoFrame > 2) {
                releaseLogo();
                setState(6);
            }
            return;
        }
    }

    /**
     * Six items with wraparound: new game (through level select once any level past 0 is
     * unlocked), continue, sound, help, about, and exit, which sets state to -1 directly so run's
     * loop ends.
     */
    void paintMenu() {
        TextView.drawSprites(88, 104, 1, 0);
        TextView.drawSprites(88, 168, 0, menuSelection);
        TextView.drawSprites(88 - menuArrowOffsets[menuSelection] - 9, 168, 2, 0);
        TextView.drawSprites(88 + menuArrowOffsets[menuSelection] + 9, 168, 2, 1);
        if (keyState[keySlot] == 1) {
            menuSelection--;
            if (menuSelection < 0) {
                menuSelection = 5;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 2) {
            menuSelection++;
            if (menuSelection > 5) {
                menuSelection = 0;
            }
            keyState[keySlot] = 0;
        } else if (keyState[keySlot] == 5) {
            if (menuSelection == 0) {
                if (unlockedLevel > 0) {
                    setState(42);
                } else {
                    setState(STATE_NEW_GAME);
                }
            } else if (menuSelection == 1) {
                continueGame();
            } else if (menuSelection == 2) {
                setState(STATE_SOUND);
            } else if (menuSelection == 3) {
                setState(16);
            } else if (menuSelection == 4) {
                setState(17);
            } else if (menuSelection == 5) {
                state = -1;
            }
            keyState[keySlot] = 0;
        }
    }

    /**
     * One call per frame loads one step until sequenceStep reaches sequenceEnd, then finishes. For
     * level 0, sequenceEnd = 1 + 5 + 1 = 7: steps 0-5 load images, step 6 reads the map, step 7
     * switches state.
     */
    void paintLoading() {
        if (sequenceStep < sequenceEnd) {
            loadLevelStep(loadingLevel);
        } else if (sequenceStep == sequenceEnd) {
            currentLevel = loadingLevel;
            flags |= 4;
            // A load entered from the menu returns there; otherwise play resumes.
            if (prevState == 2) {
                setState(2);
            } else {
                setState(4);
            }
            // The level's script lines come from levelLines, and the search starts at the first of
            // them.
            scriptCursor = scriptLoopStart = levelLines[loadingLevel][0];
            scriptLoopEnd = levelLines[loadingLevel][1];
            scriptCursor = scriptLoopStart;
            if (currentLevel < 3) {
                playMusic(0);
            } else if (currentLevel < 8) {
                playMusic(0);
            } else if (currentLevel < 12) {
                playMusic(0);
            } else if (currentLevel < 19) {
                playMusic(0);
            } else {
                playMusic(0);
            }
        }
        sequenceStep++;
        screenGraphics.setColor(16777215);
        screenGraphics.drawString(TextView.messages[5][0], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Draws the screen it came from behind the box: the main menu when prevState is 2, otherwise
     * the running game with the pause menu. Confirm toggles sound and starts or stops music; back
     * returns to prevState.
     */
    void paintSound() {
        if (prevState == 2) {
            TextView.drawSprites(88, 104, 1, 0);
            TextView.drawSprites(88, 168, 0, menuSelection);
            TextView.drawSprites(88 - menuArrowOffsets[menuSelection] - 9, 168, 2, 0);
            TextView.drawSprites(88 + menuArrowOffsets[menuSelection] + 9, 168, 2, 1);
        } else {
            updateGame();
            TextView.drawSprites(88, 104, 4, menuIndex);
            TextView.drawSprites(88 - arrowOffsets[menuIndex] - 9, 104, 2, 0);
            TextView.drawSprites(88 + arrowOffsets[menuIndex] + 9, 104, 2, 1);
        }
        screenGraphics.setColor(225, 223, 55);
        screenGraphics.fillRoundRect(38, 92, 100, 24, 10, 10);
        screenGraphics.setColor(0);
        screenGraphics.drawString(new StringBuffer().append("sound: ").append(soundOff ? "off" : "on").toString(),
                centerX, 114, Graphics.HCENTER | Graphics.BASELINE);
        if (keyState[keySlot] == 6) {
            setState(prevState);
            keyState[keySlot] = 0;
        }
        if (keyState[keySlot] == 5) {
            soundOff = !soundOff;
            if (!soundOff) {
                playMusic(pendingSong);
            } else {
                stopMusic();
            }
            keyState[keySlot] = 0;
        }
    }

    /**
     * Confirm frees every cached image before returning to the menu, so setState(2)'s loadCover
     * finds images[21] null and reloads the cover.
     */
    void paintFail() {
        paintGame();
        screenGraphics.setColor(16711680);
        screenGraphics.drawString(TextView.messages[4][0], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
        if (keyState[keySlot] == 5) {
            releaseImages();
            setState(2);
        }
    }

    void paintIntro() {}

    /**
     * Confirm turns sound on, back turns it off and stops the player; both go to the menu, and
     * music starts at the next playMusic.
     */
    void paintSoundPrompt() {
        screenGraphics.setColor(16777215);
        screenGraphics.drawString(TextView.messages[0][0], centerX, centerY, Graphics.HCENTER | Graphics.BASELINE);
        screenGraphics.drawString(TextView.messages[0][1], 20, 198, Graphics.HCENTER | Graphics.BASELINE);
        screenGraphics.drawString(TextView.messages[0][2], 156, 198, Graphics.HCENTER | Graphics.BASELINE);
        if (keyState[keySlot] == 5) {
            soundOff = false;
            setState(2);
        } else if (keyState[keySlot] == 6) {
            stopMusic();
            soundOff = true;
            setState(2);
        }
    }

    /**
     * Ages the buffered key presses and drops the ones that have been held or released long enough.
     */
    void updateKeys() {
        for (int i = 0; i < keyState.length; i++) {
            if (keyState[i] != 0) {
                keyTicks[i]++;
                // The newest slot expires only after keyReleased has set keyHeld; older slots
                // expire after 5 ticks regardless.
                if ((i != keySlot || keyHeld) && keyTicks[i] > 4) {
                    keyState[i] = 0;
                }
            }
        }
    }

    /**
     * Writes unlockedLevel as one byte into record 1; when the store cannot be opened, nothing is
     * saved.
     */
    public void saveRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(RECORD_NAME, false);
        } catch (Exception e) {}
        if (store == null) {
            return;
        }
        try {
            store.setRecord(1, new byte[]{(byte) unlockedLevel}, 0, 1);
            store.closeRecordStore();
        } catch (RecordStoreFullException e) {} catch (RecordStoreException e) {}
    }

    private void findScript() {
        int end = scriptCursor + scriptLoopEnd - scriptLoopStart + 1;
        int cursor = scriptCursor;
        while (cursor < end) {
            int index = cursor;
            if (index > scriptLoopEnd) {
                index = scriptLoopStart + (index - scriptLoopEnd - 1);
            }
            if (!checkCondition(index)) {
                cursor++;
                continue;
            }
            // The cursor moves past the match so the next search starts with the following line
            // and each line gets a turn.
            scriptLine = index;
            scriptCursor = index + 1;
            if (scriptCursor == scriptLoopEnd + 1) {
                scriptCursor = scriptLoopStart;
            }
            // Only the text after '@' is run. The condition part stays in scriptLines for later
            // searches.
            script = scriptLines[index].substring(scriptLines[index].indexOf(64) + 1,
                    scriptLines[index].length());
            break;
        }
    }

    /**
     * Sends one text message through the Wireless Messaging API and reports the outcome through
     * menuResult and state 19: 0 when opening or sending throws, 2 after the connection closes.
     */
    public boolean sendSms() {
        String text = "SERVICE_CODE";
        String number = "5550100";
        int result = 1;
        MessageConnection connection;
        try {
            String address = new StringBuffer().append("sms://").append(number).toString();
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
        } catch (Throwable e) {
            menuResult = 0;
            setState(19);
            return false;
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
                return false;
            }
            menuResult = 2;
            setState(19);
            return result == 0;
        }
        menuResult = -2;
        setState(19);
        return false;
    }

    public void setState(int newState) {
        // Clearing the newest key keeps the press that caused the change from acting on the new
        // screen.
        keyState[keySlot] = 0;
        prevState = state;
        state = newState;
        switch (newState) {
            case 1:
                loadLogo();
                break;
            case 2:
                loadCover();
                break;
            case 3:
                initStrip();
                break;
            case 4:
                // Play runs at 50 ms per frame from here on.
                frameDelay = 50;
                break;
            case 5:
                onPauseMenu();
                break;
            case 12:
                setFailScript();
                break;
            case 15:
                // One loading step per base tile, one per stage tile and one for the map;
                // paintLoading uses one more frame to finish.
                sequenceStep = 0;
                sequenceEnd = baseTiles[regionOf(loadingLevel)].length + stageTiles[stageOf(loadingLevel)].length + 1;
                break;
            case 16:
                prepareHelp();
                break;
            case 17:
                prepareAbout();
                break;
            case 20:
                onGameEnd();
                break;
            case STATE_NEW_GAME:
                // newGame switches to state 4 itself, so state 40 never reaches paint.
                newGame();
                break;
            default:
                break;
        }
    }

    /**
     * Moves the camera towards the wanted position and redraws the exposed strips of the wrapping tile buffer.
     */
    void scrollTo(int x, int y) {
        // Bit 0x10 freezes the camera and the tile buffer completely.
        if ((flags & 0x10) != 0) {
            return;
        }
        prevTargetX = targetX;
        prevTargetY = targetY;
        targetX = x;
        targetY = y;
        // X eases by a quarter of the remaining distance plus one per call: from 100 towards 180,
        // 80 / 4 + 1 = 21 gives 121, then 59 / 4 + 1 = 15 gives 136.
        if (targetX != wantX) {
            scrollDelta = Math.abs(targetX - wantX) / 4 + 1;
        }
        deltaX = targetX - wantX;
        if (targetX < wantX) {
            targetX += scrollDelta;
            if (targetX > wantX) {
                targetX = wantX;
            }
        } else if (targetX > wantX) {
            targetX -= scrollDelta;
            if (targetX < wantX) {
                targetX = wantX;
            }
        } else {
            scrollDelta = 0;
        }
        // The centre stays within cameraX..maxCameraX and 0..maxCameraY.
        if (targetX < cameraX) {
            targetX = cameraX;
        } else if (targetX > maxCameraX) {
            targetX = maxCameraX;
        }
        // Y moves at most 4 px per call.
        if (targetY < wantY) {
            targetY += 4;
            if (targetY > wantY) {
                targetY = wantY;
            }
        } else if (targetY > wantY) {
            targetY -= 4;
            if (targetY < wantY) {
                targetY = wantY;
            }
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > maxCameraY) {
            targetY = maxCameraY;
        }
        // A map no larger than the screen is centred on its middle.
        if (mapPixelWidth <= 176) {
            targetX = mapPixelWidth >>> 1;
        }
        if (mapPixelHeight <= 208) {
            targetY = mapPixelHeight >>> 1;
        }
        // After a level load the whole buffer is drawn once, covering the view plus an 8-px
        // margin: left = targetX - 96, top = targetY - 112.
        if (cameraInit) {
            frameTime += 1L;
            int top = targetY - 104 - 8;
            int left = targetX - 88 - 8;
            drawTiles(bufferGraphics, left, top, 0, 0, 192, 224);
            scrollCol = 0;
            scrollXOffset = scrollCol + 8;
            scrollX = left;
            scrollYTop = 0;
            scrollYOffset = scrollYTop + 8;
            scrollYStart = top;
            cameraInit = false;
        } else {
            // Otherwise only the columns that scrolled into the margin are redrawn, in up to four
            // pieces because the buffer wraps at 192 px; each pair of calls also splits at
            // scrollYTop for the vertical wrap.
            if (targetX != prevTargetX) {
                scrollXOffset += targetX - prevTargetX;
                if (scrollXOffset - scrollCol <= 16
                        && (scrollXOffset + 176 - scrollCol <= 0 || scrollCol - scrollXOffset <= 50)) {
                    if (scrollCol - scrollXOffset > 0 && scrollCol - scrollXOffset < 50) {
                        if (scrollXOffset < 8) {
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8),
                                    scrollYStart + 208 + 16 - scrollYTop, scrollXOffset + 176 + 16 - 8, 0,
                                    8 - scrollXOffset, scrollYTop);
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8), scrollYStart,
                                    scrollXOffset + 176 + 16 - 8, scrollYTop, 8 - scrollXOffset, 224 - scrollYTop);
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8) + 8 - scrollXOffset,
                                    scrollYStart + 208 + 16 - scrollYTop, 0, 0, scrollCol, scrollYTop);
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8) + 8 - scrollXOffset,
                                    scrollYStart, 0, scrollYTop, scrollCol, 224 - scrollYTop);
                        } else {
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8),
                                    scrollYStart + 208 + 16 - scrollYTop, scrollXOffset - 8, 0,
                                    scrollCol - scrollXOffset + 8, scrollYTop);
                            drawTiles(bufferGraphics, scrollX - (scrollCol - scrollXOffset + 8), scrollYStart,
                                    scrollXOffset - 8, scrollYTop, scrollCol - scrollXOffset + 8, 224 - scrollYTop);
                        }
                        scrollX += scrollXOffset - 8 - scrollCol;
                        scrollCol = scrollXOffset - 8;
                    }
                } else {
                    if (scrollXOffset - scrollCol < 0) {
                        scrollXOffset = scrollXOffset + 176 + 16;
                    }
                    if (scrollXOffset - 8 > 192) {
                        drawTiles(bufferGraphics, scrollX + 176 + 16, scrollYStart + 208 + 16 - scrollYTop, scrollCol,
                                0, 192 - scrollCol, scrollYTop);
                        drawTiles(bufferGraphics, scrollX + 176 + 16, scrollYStart, scrollCol, scrollYTop,
                                192 - scrollCol, 224 - scrollYTop);
                        drawTiles(bufferGraphics, scrollX + 176 + 16 + 176 + 16 - scrollCol,
                                scrollYStart + 208 + 16 - scrollYTop, 0, 0, scrollXOffset - 8 - 176 - 16, scrollYTop);
                        drawTiles(bufferGraphics, scrollX + 176 + 16 + 176 + 16 - scrollCol, scrollYStart, 0,
                                scrollYTop, scrollXOffset - 8 - 176 - 16, 224 - scrollYTop);
                    } else {
                        drawTiles(bufferGraphics, scrollX + 176 + 16, scrollYStart + 208 + 16 - scrollYTop, scrollCol,
                                0, scrollXOffset - 8 - scrollCol, scrollYTop);
                        drawTiles(bufferGraphics, scrollX + 176 + 16, scrollYStart, scrollCol, scrollYTop,
                                scrollXOffset - 8 - scrollCol, 224 - scrollYTop);
                    }
                    scrollX += scrollXOffset - 8 - scrollCol;
                    scrollCol = scrollXOffset - 8;
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                }
                // Both offsets wrap back into 0..191.
                if (scrollXOffset < 0) {
                    scrollXOffset += 192;
                }
                if (scrollCol < 0) {
                    scrollCol += 192;
                }
                scrollXOffset %= 192;
                scrollCol %= 192;
            }
            // Rows follow the same scheme, wrapping at the 224-px height and splitting at
            // scrollCol.
            if (targetY != prevTargetY) {
                scrollYOffset += targetY - prevTargetY;
                if (scrollYOffset - scrollYTop <= 16
                        && (scrollYOffset + 208 - scrollYTop <= 0 || scrollYTop - scrollYOffset <= 50)) {
                    if (scrollYTop - scrollYOffset > 0 && scrollYTop - scrollYOffset < 50) {
                        if (scrollYOffset < 8) {
                            drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol,
                                    scrollYStart - (scrollYTop - scrollYOffset + 8), 0, scrollYOffset + 208 + 16 - 8,
                                    scrollCol, 8 - scrollYOffset);
                            drawTiles(bufferGraphics, scrollX, scrollYStart - (scrollYTop - scrollYOffset + 8),
                                    scrollCol, scrollYOffset + 208 + 16 - 8, 192 - scrollCol, 8 - scrollYOffset);
                            drawTiles(bufferGraphics, scrollX,
                                    scrollYStart - (scrollYTop - scrollYOffset + 8) + 8 - scrollYOffset, 0, 0,
                                    scrollCol, scrollYTop);
                            drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol,
                                    scrollYStart - (scrollYTop - scrollYOffset + 8) + 8 - scrollYOffset, scrollCol, 0,
                                    192 - scrollCol, scrollYTop);
                        } else {
                            drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol,
                                    scrollYStart - (scrollYTop - scrollYOffset + 8), 0, scrollYOffset - 8, scrollCol,
                                    scrollYTop - scrollYOffset + 8);
                            drawTiles(bufferGraphics, scrollX, scrollYStart - (scrollYTop - scrollYOffset + 8),
                                    scrollCol, scrollYOffset - 8, 192 - scrollCol, scrollYTop - scrollYOffset + 8);
                        }
                        scrollYStart += scrollYOffset - 8 - scrollYTop;
                        scrollYTop = scrollYOffset - 8;
                    }
                } else {
                    if (scrollYOffset - scrollYTop < 0) {
                        scrollYOffset = scrollYOffset + 208 + 16;
                    }
                    if (scrollYOffset - 8 > 224) {
                        drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol, scrollYStart + 208 + 16, 0,
                                scrollYTop, scrollCol, 224 - scrollYTop);
                        drawTiles(bufferGraphics, scrollX, scrollYStart + 208 + 16, scrollCol, scrollYTop,
                                192 - scrollCol, 224 - scrollYTop);
                        drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol,
                                scrollYStart + 208 + 16 + 208 + 16 - scrollYTop, 0, 0, scrollCol,
                                scrollYOffset - 8 - 208 - 16);
                        drawTiles(bufferGraphics, scrollX, scrollYStart + 208 + 16 + 208 + 16 - scrollYTop, scrollCol,
                                0, 192 - scrollCol, scrollYOffset - 8 - 208 - 16);
                    } else {
                        drawTiles(bufferGraphics, scrollX + 176 + 16 - scrollCol, scrollYStart + 208 + 16, 0,
                                scrollYTop, scrollCol, scrollYOffset - 8 - scrollYTop);
                        drawTiles(bufferGraphics, scrollX, scrollYStart + 208 + 16, scrollCol, scrollYTop,
                                192 - scrollCol, scrollYOffset - 8 - scrollYTop);
                    }
                    scrollYStart += scrollYOffset - 8 - scrollYTop;
                    scrollYTop = scrollYOffset - 8;
                }
                if (scrollYOffset < 0) {
                    scrollYOffset += 224;
                }
                if (scrollYTop < 0) {
                    scrollYTop += 224;
                }
                scrollYOffset %= 224;
                scrollYTop %= 224;
            }
        }
    }

    public void setViewSize(int cols, int rows) {
        viewTileW = cols;
        viewTileH = rows;
    }

    /**
     * Draws each (spriteFrames index, dx, dy) triple of one object frame centred on (x + dx, y +
     * dy).
     */
    static void drawObjectFrame(Graphics graphics, Image[] sheets, int x, int y, int object, int frame,
            short[][][] anims) {
        int length = anims[object][frame].length;
        for (int i = 0; i < length; i += 3) {
            short part = anims[object][frame][i];
            drawClipped(graphics, sheets[spriteFrames[part][0]], spriteFrames[part][1], spriteFrames[part][2],
                    spriteFrames[part][3], spriteFrames[part][4],
                    x + anims[object][frame][i + 1] - spriteFrames[anims[object][frame][i]][3] / 2,
                    y + anims[object][frame][i + 2] - spriteFrames[anims[object][frame][i]][4] / 2, 0,
                    spriteFrames[part].length == 6 ? spriteFrames[part][5] : 0);
        }
    }

    /**
     * (x, y) is the view centre, so the screen shows x-88..x+87 and y-104..y+103. Tiles go
     * straight to the screen. Objects are drawn from objectMargin cells beyond each edge.
     */
    public void drawWorld(Graphics graphics, int x, int y) {
        frameTime += 1L;
        // World coordinates of the screen's top-left corner: centre (200, 150) gives left 112 and
        // top 46.
        int top = y - centerY;
        int left = x - centerX;
        int row = top / tileH;
        int rowOffset = top % tileH;
        int col = left / tileW;
        int colOffset = left % tileW;
        int startX;
        if (col < 0) {
            startX = -left;
            col = 0;
        } else {
            startX = -colOffset;
        }
        int startY;
        if (row < 0) {
            startY = -top;
            row = 0;
        } else {
            startY = -rowOffset;
        }
        drawTiles(graphics, left, top, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawCount = 0;
        // Object scanning starts objectMargin cells before the first visible cell; originX/originY
        // are the screen position of that cell's centre.
        int firstCol = col - objectMargin;
        int originX;
        if (firstCol < 0) {
            originX = startX - (objectMargin + firstCol) * tileW + (tileW >>> 1);
            firstCol = 0;
        } else {
            originX = startX - objectMargin * tileW + (tileW >>> 1);
        }
        int firstRow = row - objectMargin;
        int originY;
        if (firstRow < 0) {
            originY = startY - (objectMargin + firstRow) * tileH + (tileH >>> 1);
            firstRow = 0;
        } else {
            originY = startY - objectMargin * tileH + (tileH >>> 1);
        }
        int endCol = firstCol + viewTileW + objectMargin + 1;
        int endRow = firstRow + viewTileH + objectMargin + 1;
        if (endCol > mapCols) {
            endCol = mapCols;
        }
        if (endRow > mapRows) {
            endRow = mapRows;
        }
        int cellY = originY;
        for (int r = firstRow; r < endRow; r++) {
            int cellX = originX;
            for (int c = firstCol; c < endCol; c++) {
                if (objectLayer[r][c] > -1) {
                    // Object animations advance every 3 drawn frames and loop.
                    drawObjectFrame(graphics, images, cellX, cellY, objectLayer[r][c],
                            (int) frameTime / 3 % objectAnims[objectLayer[r][c]].length, objectAnims);
                }
                cellX += tileW;
            }
            cellY += tileH;
        }
        for (int i = 0; i < spriteList.size(); i++) {
            Sprite sprite = spriteList.get(i);
            // Sprites with a negative kind are not painted.
            if (sprite.data[0] > -1) {
                sprite.paint(graphics, x, y);
            }
        }
    }

    /**
     * Restores the song index kept by hideNotify and resumes frames; music is not restarted here.
     */
    public final void showNotify() {
        pendingSong = savedSong;
        suspended = false;
    }

    /**
     * Draws one frame of an animation as (part, dx, dy) triples, each part centred on (x + dx, y +
     * dy). Mirroring negates dx and swaps transform 0 with 4 (plain and mirrored); other
     * transforms are kept.
     */
    static void drawAnimation(Graphics graphics, Image[] sheets, int x, int y, int group, int anim, int frame,
            short[][][][] anims, int mirrored) {
        int length = anims[group][anim][frame].length;
        for (int i = 0; i < length; i += 3) {
            int offsetX = anims[group][anim][frame][i + 1];
            short offsetY = anims[group][anim][frame][i + 2];
            short part = anims[group][anim][frame][i];
            short transform;
            if (spriteFrames[part].length < 6) {
                transform = 0;
            } else {
                transform = spriteFrames[part][5];
            }
            if (mirrored != 0) {
                offsetX = -offsetX;
                if (transform == 0) {
                    transform = 4;
                } else if (transform == 4) {
                    transform = 0;
                }
            }
            drawClipped(graphics, sheets[spriteFrames[part][0]], spriteFrames[part][1], spriteFrames[part][2],
                    spriteFrames[part][3], spriteFrames[part][4], x + offsetX - (spriteFrames[part][3] >> 1),
                    y + offsetY - (spriteFrames[part][4] >> 1), 0, transform);
        }
    }

    /**
     * Like drawAnimation without mirroring or part transforms; parts are cut from image, except
     * frames of image 15, which use images[15].
     */
    static void drawAnimationWithImage(Graphics graphics, Image image, int x, int y, int group, int anim, int frame,
            short[][][][] anims) {
        int length = anims[group][anim][frame].length;
        int transform = 0;
        for (int i = 0; i < length; i += 3) {
            short offsetX = anims[group][anim][frame][i + 1];
            short offsetY = anims[group][anim][frame][i + 2];
            short part = anims[group][anim][frame][i];
            Image sheet = image;
            if (spriteFrames[part][0] == 15) {
                sheet = images[15];
            }
            drawClipped(graphics, sheet, spriteFrames[part][1], spriteFrames[part][2], spriteFrames[part][3],
                    spriteFrames[part][4], x + offsetX - (spriteFrames[part][3] >> 1),
                    y + offsetY - (spriteFrames[part][4] >> 1), 0, transform);
        }
    }

    /**
     * Makes this canvas current again only after requestMenu; repaints in both cases.
     */
    public final void resume() {
        if (needsMenu) {
            needsMenu = false;
            Display.getDisplay(FantasySky.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Stops and closes the player; musicPlayer still refers to the closed player afterwards, and
     * playMusic builds a new one.
     */
    public static final void stopMusic() {
        if (musicPlayer == null) {
            return;
        }
        try {
            musicPlayer.stop();
            musicPlayer.close();
        } catch (Exception e) {}
    }

    void cleanup() {}
}
