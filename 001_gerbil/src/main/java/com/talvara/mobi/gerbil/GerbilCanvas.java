/*
 * Runs a side-scrolling game. A thread started by the constructor loops in run(), sampling time
 * and keys and calling renderFrame, which either advances the scrolling world or draws the menu or
 * message screen chosen by state. The world is copied from a tile buffer held in two images that
 * shift a tile at a time. LevelData's actors are then updated, drawn and tested against shots and
 * ten probe points around the player. Positions use 1500 world units per tile and zoom is the tile
 * size in pixels, so drawing goes through toPixels. NPSave holds options, high score and
 * snapshots, written by saveGame and read back by drawMainMenu.
 */
package com.talvara.mobi.gerbil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * State codes used here are: 7 splash, 3 main menu, 4 options, 22 pause, 16 play under player
 * control, 17 level-start animation, 18 easing to the exit row after touching an exit, 19 dying
 * with lives left, 21 dying on the last life, 2 treasure bonus screen, 8 closing screen after the
 * finale, and 9 game over. States with bit 0x10 set (16 to 21) take the scrolling-world path of
 * renderFrame. Code 22 also has that bit but is excluded there, so the paused picture stays frozen
 * under the pause box.
 */
public final class GerbilCanvas extends GameCanvas
    implements Runnable
{

    // last reached step of the main loop, reported when it fails
    private static int traceStep = 0;
    // size of one tile in pixels (15 means unscaled)
    private static int zoom = 0;
    private int screenWidth;
    private int screenHeight;
    private boolean firstSplash = true;
    private boolean newHighScore = false;
    /**
     * Holds the bit of the direction latched by the movement code in renderFrame: 1 left, 2 right,
     * 8 and 4 the two vertical directions. Another direction is accepted only after a frame with
     * no direction key has reset it to 0.
     */
    private int moveLock = 0;
    private Gerbil midlet;
    private NPSave save;
    private boolean running = true;
    /**
     * One of the codes listed on the class. Change it through setState so the per-state timers are
     * reset; only saveGame swaps it directly, and only for the duration of the call.
     */
    private int state = 0;
    private long now = System.currentTimeMillis();
    private long lastShotTime = now;
    private long lastFrameTime = 0L;
    /**
     * World units the scene advances this frame, set by run() as elapsed ms times 1000 over
     * frameInterval times 8 and clamped to 0..1000. At the usual 40 ms interval, a 40 ms frame
     * gives 125, so the camera moves 125 units, a twelfth of a tile.
     */
    private int frameDelta = 0;
    /**
     * Player steps per frame, recomputed in run() as 2 and 1.7 times frameDelta: a frameDelta of
     * 125 gives 250 and 212.
     */
    private int horizontalSpeed = 0;
    private int verticalSpeed = 0;
    /**
     * Minimum ms between frames; setState puts 40 here.
     */
    private int frameInterval = 0;
    /**
     * Frames spent in a non-world state. setState puts -1 and renderFrame increments before
     * dispatching, so the first frame each draw method sees is 0. The draw methods use that 0 for
     * one-time setup such as clearing the screen or loading pictures.
     */
    private int stateTicks = 0;
    /**
     * Sum of frameDelta since entering state 17 or 18; setState zeroes it only for those two. It
     * drives the intro animation and the 9000 delay before the bonus screen.
     */
    private int stateTimer = 0;
    /**
     * World y the player is eased to in state 18: the y of the exit sprite that was touched.
     */
    private int targetY = 0;
    /**
     * Key states of the previous frame; the just-pressed tests compare them with keys.
     */
    private int prevKeys = 0;
    private int keys = 0;
    private int playerX = 0;
    private int playerY = 0;
    // player position before the frame, then the distance moved during it
    private int moveDeltaX = 0;
    private int moveDeltaY = 0;
    // points around the player used for collision tests
    private int probes[][] = new int[10][2];
    /**
     * Screen position of the view's top-left corner. It is non-zero when the view is capped
     * smaller than the screen and therefore centred.
     */
    private int viewOffsetX = 0;
    private int viewOffsetY = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * View size in world units: pixels times 1500 over zoom.
     */
    private int viewWorldWidth = 0;
    private int viewWorldHeight = 0;
    /**
     * World position of the view's top-left corner.
     */
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Two tile images of bufferWidth by bufferHeight pixels. frontBuffer holds the current tiles
     * and the other is the target of the next one-tile shift. drawSplash, drawLevelEnd and
     * drawMainMenu reuse buffers[0] for other pictures, so startLevel creates both again.
     */
    private static Image buffers[] = new Image[2];
    private static Graphics bufferGraphics[] = new Graphics[2];
    private static Image viewImage = null;
    private static Graphics viewGraphics = null;
    /**
     * frontBuffer and backBuffer are always 0 and 1 in some order, because renderFrame flips both
     * together.
     */
    private int frontBuffer = 0;
    private int backBuffer = 1;
    /**
     * Buffer size in world units: pixels times 1500 over zoom.
     */
    private int bufferWorldWidth = 0;
    private int bufferWorldHeight = 0;
    private int bufferWidth = 0;
    private int bufferHeight = 0;
    /**
     * Buffer size in whole tiles. bufferWidth and bufferHeight are multiples of zoom, so the
     * division is exact.
     */
    private int bufferCols = 0;
    private int bufferRows = 0;
    /**
     * World and tile position of the buffer's top-left tile. Every place that sets them keeps
     * bufferWorldX = bufferTileX * 1500, and the same for y.
     */
    private int bufferWorldX = 0;
    private int bufferWorldY = 0;
    private int bufferTileX = 0;
    private int bufferTileY = 0;
    /**
     * Twenty tile images for the current level, indexed by cell value * 4 plus parity. Entries
     * 0..3 are the four quarters of the solid block and 4..19 the four slope shapes; see loadTiles
     * and tileImageAt.
     */
    private static Image tiles[];
    /**
     * A zoom-sized square filled with 65535, drawn for cells of value -1. loadTiles paints the
     * cleared part of each slope tile with the same value.
     */
    private static Image emptyTile;
    private static Image rocketImage;
    private static Image rocketImage2;
    private static Image shotImage;
    private static Image floaterFrames[];
    private static Image treasureFrames[];
    private static Image fixedThingFrames[];
    private static Image moverFrames0[];
    private static Image moverFrames1[];
    private static Image moverFrames3[];
    private static Image bulletImage0;
    private static Image bulletImage1;
    private static Image bulletImage2;
    private static Image bulletImage3;
    private static Image bulletImage4;
    private static Image flameFrames[];
    private static Image timedFrames[];
    private static Image digitImages[];
    private static Image exitFrames[];
    private static Image floaterImage0;
    private static Image floaterImage2;
    private static Image bossImage0;
    private static Image bossImage1;
    private static Image bossImage2;
    private static Image endMarkerImage;
    private static Image scoreImage = null;
    private static Image livesImage = null;
    /**
     * Advances once per 150 ms of play time in run(). Its odd and even values drive blinking,
     * banners and the flashing menu highlights.
     */
    private int animCounter = 0;
    /**
     * animCounter mod 4, set in run().
     */
    private int animFrame = 0;
    private int lastAnimCounter = 0;
    private int animTime = 0;
    /**
     * True only on the frame in which animCounter changed. It gates the firing checks, timed
     * sprite ticks and the invulnerability countdown, so these run once per 150 ms tick rather
     * than once per frame.
     */
    private boolean animTicked = false;
    /**
     * Null means the sprite set must be built for the current zoom and smoothing. startLevel tests
     * it; updateZoom and the smoothing option clear it.
     */
    private static Image gerbilFrames[] = null;
    /**
     * Actors and terrain of the current level, replaced on each startLevel.
     */
    private static LevelData level = null;
    /**
     * Cleared when a shot is fired. run() sets it again once fire is released and 100 ms have
     * passed since the shot.
     */
    private boolean canShoot = true;
    /**
     * Ring of ten player positions, one stored per 1500 units of frameDelta. trailIndex points at
     * the next slot to overwrite, which is also the oldest entry. That entry is the respawn point
     * and the x passed to every isInRange test.
     */
    private int trail[][] = null;
    private int trailIndex = 0;
    /**
     * frameDelta summed toward the next trail sample.
     */
    private int trailTime = 0;
    /**
     * Animation ticks left during which the player blinks and cannot die. resetToCheckpoint sets
     * 24, about 3.6 s at 150 ms per tick.
     */
    private int invulnerable = 0;
    /**
     * Counts down from 7500 by frameDelta during a death and stops at 1, which ends the death. 0
     * means no death is running.
     */
    private int deathTimer = 0;
    /**
     * Banner frames still to draw after a life was gained. Only frames with an odd animCounter use
     * one up.
     */
    private int extraLifeTicks = 0;
    /**
     * Set once an exit sprite (patrol type 2) is drawn. After that the exit overlay is drawn and
     * the 9000 stateTimer check can end the level. startLevel resets it.
     */
    private boolean exitVisible = false;
    /**
     * Vertical scroll applied this frame. It is used to draw the exit overlay, drawn after the
     * move, at the same place as the tiles copied before the move.
     */
    private int scrollDeltaY = 0;
    /**
     * Requests a full repaint of the front buffer from the tile map on the next world frame,
     * instead of an edge shift.
     */
    private boolean redrawBuffer = false;
    private int lives = 7;
    private int score = 0;
    private boolean gotExtraLife = false;
    /**
     * Highlighted entry of the current menu. The value 200 tells drawMainMenu to start on SETTINGS
     * after leaving the options. The value 400 marks the exit screen, where any key quits.
     */
    private int menuSelection = 0;
    /**
     * Set when the end marker (patrol type 4) is drawn. It turns off firing, movement and death,
     * and lets passing level.getEndX() end the game.
     */
    private boolean finale = false;
    /**
     * Bounce directions of the player sprite on the closing screen.
     */
    private boolean movingRight = false;
    private boolean movingUp = true;
    /**
     * Pixels of the closing message scrolled so far. It becomes -1 once the message has passed;
     * that stops the scroll, shows the totals and enables the key check.
     */
    private int scrollPos = 0;
    /**
     * The one shared player, null when music is off or failed to start.
     */
    private static MidiPlayer music = null;

    /**
     * Sums the bytes of eight resources and checks each against its expected total before anything
     * else. It then reads the screen size, picks the zoom, starts music if the option is on,
     * enters the splash state and starts the thread that runs run().
     */
    public GerbilCanvas(Gerbil gerbil, NPSave npsave)
    {
        super(true);
        setFullScreenMode(true);
        boolean flag = false;
        try
        {
            // Each verifyMetadata call is on the left of &&, so every resource is read even after
            // an earlier mismatch. The result is true only if all eight match.
            boolean flag1 = verifyMetadata(582350, "/data/game.mid");
            boolean flag2 = verifyMetadata(538649, "/data/menu.mid") && flag1;
            boolean flag3 = verifyMetadata(31114, "/data/over.mid") && flag2;
            boolean flag4 = verifyMetadata(50731, "/data/win.mid") && flag3;
            boolean flag5 = verifyMetadata(26807, "/data/icon.png") && flag4;
            boolean flag6 = verifyMetadata(395098, "/data/mg.png") && flag5;
            boolean flag7 = verifyMetadata(35919, "/data/mis.png") && flag6;
            boolean flag8 = verifyMetadata(732458, "/data/splash.png") && flag7;
            flag = flag8;
        }
        catch(Throwable throwable)
        {
            flag = false;
        }
        // A mismatch or read failure aborts construction with an exception.
        if(!flag)
        {
            throw new RuntimeException("Error loading resources: Media corrupted");
        }
        screenWidth = getWidth();
        screenHeight = getHeight();
        midlet = gerbil;
        save = npsave;
        // Must follow the assignment of save, since updateZoom reads the zoom setting from it.
        updateZoom();
        if(npsave.isMusicEnabled())
        {
            startMusic();
        }
        // setState runs before the thread starts, so the first frame finds the splash state with
        // stateTicks at -1.
        setState(7);
        (new Thread(this)).start();
    }

    // sums all bytes of a resource and compares the sum with the expected value
    private final boolean verifyMetadata(int i1, String s1)
    {
        try
        {
            // A missing resource gives a null stream, so read throws and the catch returns false,
            // as it does for any read error.
            InputStream inputstream = getClass().getResourceAsStream(s1);
            int j1 = 0;
            // read() yields 0..255 up to the end (-1), so this sums unsigned bytes.
            for(int k1 = inputstream.read(); k1 >= 0; k1 = inputstream.read())
            {
                j1 += k1;
            }

            inputstream.close();
            return j1 == i1;
        }
        catch(Throwable throwable)
        {
            return false;
        }
    }

    /**
     * Creates the shared MidiPlayer and runs it on a lowest-priority thread. If the thread is not
     * alive right after start, or anything throws, the music option is turned off. Nothing happens
     * when a player already exists.
     */
    private final void startMusic()
    {
        if(music == null)
        {
            try
            {
                music = new MidiPlayer();
                Thread thread = new Thread(music);
                thread.setPriority(1);
                thread.start();
                if(!thread.isAlive())
                {
                    save.setMusicEnabled(false);
                }
            }
            catch(Throwable throwable)
            {
                save.setMusicEnabled(false);
                music = null;
            }
        }
    }

    /**
     * Disables and drops the shared player. If disabling throws, the player is still dropped and
     * the music option is turned off.
     */
    private final void stopMusic()
    {
        if(music != null)
        {
            try
            {
                music.disable();
                music = null;
            }
            catch(Throwable throwable)
            {
                save.setMusicEnabled(false);
                music = null;
            }
        }
    }

    /**
     * Fills the screen black through the canvas Graphics; the result appears at the next
     * flushGraphics.
     */
    private final void clearScreen()
    {
        Graphics graphics = getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Starts a new game at level 1 with score 0 and 7 lives, then runs the level-start animation
     * (state 17). It clears the started and finished flags in the save before loading.
     */
    private final void resetGame()
    {
        save.setStarted(false);
        save.setFinished(false);
        save.setLevelAndStage(1);
        score = 0;
        lives = 7;
        invulnerable = 0;
        newHighScore = false;
        startLevel(true, 0);
        setState(17);
    }

    /**
     * Loads the level in save.getLevel() and rebuilds everything that depends on zoom, drawing
     * progress lines as it goes. i1 picks the first line: 0 new, 1 restart at level beginning, 2
     * restore a snapshot. flag is passed on to LevelData. Sprites are built only when gerbilFrames
     * is null, while the view image, both buffers and the tiles are created on every call. Any
     * failure is rethrown as a RuntimeException carrying only the message.
     */
    private final void startLevel(boolean flag, int i1)
    {
        try
        {
            finale = false;
            // Stops the current tune; game music is started again at the end of loading.
            if(music != null)
            {
                music.stopMusic();
            }
            Graphics graphics = getGraphics();
            clearScreen();
            // Progress text starts a quarter of the way down. Anchor 33 is HCENTER|BOTTOM, so each
            // line ends at the y given.
            int j1 = screenHeight / 4;
            graphics.setFont(Util.getSmallFont());
            graphics.setColor(0xffffff);
            String s1 = "Initializing";
            if(i1 == 1)
            {
                s1 = "Restoring @ level beginning";
            } else
            if(i1 == 2)
            {
                s1 = "Restoring game in progress";
            }
            graphics.drawString(s1, screenWidth / 2, j1, 33);
            j1 += Util.getSmallFont().getHeight();
            graphics.drawString("Loading room ...", screenWidth / 2, j1, 33);
            int k1 = j1 + Util.getSmallFont().getHeight();
            flushGraphics();
            // The key count belongs to the level being entered. When resuming a snapshot,
            // drawMainMenu puts the saved count back after this call.
            save.setKeys(0);
            level = new LevelData(save.getLevel(), flag);
            // Width and height share one cap, computeViewSize(zoom).
            int l1 = computeViewSize(zoom);
            int i2 = computeViewSize(zoom);
            viewOffsetX = 0;
            viewOffsetY = 0;
            viewWidth = screenWidth;
            // The view is capped at computeViewSize(zoom) and centred. For example, a 176 px wide
            // screen at zoom 20 has border 170, so viewOffsetX is 3.
            if(viewWidth > l1)
            {
                viewOffsetX = (viewWidth - l1) / 2;
                viewWidth = l1;
            }
            viewHeight = screenHeight;
            if(viewHeight > i2)
            {
                viewOffsetY = (viewHeight - i2) / 2;
                viewHeight = i2;
            }
            // For zoom 20 and a 170 px view, this gives 170 * 1500 / 20 = 12750 units.
            viewWorldWidth = (viewWidth * 100 * 15) / zoom;
            viewWorldHeight = (viewHeight * 100 * 15) / zoom;
            // The camera starts at world x 0 and y 192000, which is tile row 128 (128 * 1500). The
            // buffer origin below matches it.
            cameraX = 0;
            cameraY = 192000;
            // The buffer covers the view rounded down to whole tiles plus three spare tiles on
            // each axis, so an edge shift can wait until less than one tile of margin remains.
            // With zoom 20 and a 170 px view: 170 - 10 + 60 = 220 px, which is 11 columns and
            // 16500 world units.
            bufferWidth = viewWidth - viewWidth % zoom + 3 * zoom;
            bufferHeight = viewHeight - viewHeight % zoom + 3 * zoom;
            bufferWorldWidth = (bufferWidth * 100 * 15) / zoom;
            bufferWorldHeight = (bufferHeight * 100 * 15) / zoom;
            bufferCols = bufferWidth / zoom;
            bufferRows = bufferHeight / zoom;
            bufferWorldX = 0;
            bufferWorldY = cameraY;
            bufferTileX = 0;
            bufferTileY = 128;
            // Moves buffer and camera by the same l2 whole tiles, so the level's entry row lands
            // at buffer row bufferRows/2 - 2. With 12 rows that is row 4.
            int l2 = level.getEntryRow(save.getEntryPoint()) - (bufferTileY + bufferRows / 2);
            l2 += 2;
            bufferTileY += l2;
            bufferWorldY += l2 * 15 * 100;
            cameraY += l2 * 15 * 100;
            exitVisible = false;
            playerX = 0;
            // The player starts at the view's left edge, with player y + 700 at the view's
            // vertical centre. resetToCheckpoint and the restore path place the camera by the same
            // relation.
            playerY = (cameraY + viewWorldHeight / 2) - 700;
            trailIndex = 0;
            // The trail is filled with the start position, so a death before ten samples respawns
            // here.
            trail = new int[10][2];
            for(int i3 = 0; i3 < trail.length; i3++)
            {
                trail[i3][0] = playerX;
                trail[i3][1] = playerY;
            }

            // Probes are rebuilt from the new player position; after this renderFrame only shifts
            // them by the player's movement.
            updateProbes();
            redrawBuffer = true;
            if(gerbilFrames == null)
            {
                graphics.drawString("Rendering sprites ...", screenWidth / 2, k1, 33);
            } else
            {
                graphics.drawString("Sprites initialized", screenWidth / 2, k1, 33);
            }
            k1 += Util.getSmallFont().getHeight();
            flushGraphics();
            // Everything in this block is read in sequence from one stream. The order of the
            // readSprite calls and their sizes must therefore follow the file's layout.
            if(gerbilFrames == null)
            {
                try
                {
                    InputStream inputstream = getClass().getResourceAsStream("/data/s.dat");
                    (new DataInputStream(inputstream)).skipBytes(2575);
                    // Skips the five 515-byte tile sheets that loadTiles reads from the start of
                    // s.dat (5 * 515 = 2575).
                    bossImage0 = readSprite(inputstream, 16, 18, true);
                    // Strips read with flag false stay at source size, so frames can be cut at
                    // source coordinates. Each frame is then scaled on its own with scaleImage.
                    Image image = readSprite(inputstream, 30, 15, false);
                    timedFrames = new Image[] {
                        scaleImage(Image.createImage(image, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image, 15, 0, 15, 15, 0))
                    };
                    // Single images read with flag true come back already scaled for zoom.
                    shotImage = readSprite(inputstream, 8, 8, true);
                    Image image1 = readSprite(inputstream, 60, 21, false);
                    floaterFrames = new Image[] {
                        scaleImage(Image.createImage(image1, 0, 0, 20, 21, 0)), scaleImage(Image.createImage(image1, 20, 0, 20, 21, 0)), scaleImage(Image.createImage(image1, 40, 0, 20, 21, 0))
                    };
                    Image image2 = readSprite(inputstream, 46, 19, false);
                    moverFrames0 = new Image[] {
                        scaleImage(Image.createImage(image2, 0, 0, 23, 19, 0)), scaleImage(Image.createImage(image2, 23, 0, 23, 19, 0))
                    };
                    Image image3 = readSprite(inputstream, 20, 8, false);
                    flameFrames = new Image[] {
                        scaleImage(Image.createImage(image3, 0, 0, 10, 8, 0)), scaleImage(Image.createImage(image3, 10, 0, 10, 8, 0))
                    };
                    rocketImage = readSprite(inputstream, 12, 15, true);
                    rocketImage2 = readSprite(inputstream, 10, 15, true);
                    floaterImage2 = readSprite(inputstream, 18, 18, true);
                    Image image4 = readSprite(inputstream, 60, 15, false);
                    treasureFrames = new Image[] {
                        scaleImage(Image.createImage(image4, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image4, 15, 0, 15, 15, 0)), scaleImage(Image.createImage(image4, 30, 0, 15, 15, 0)), scaleImage(Image.createImage(image4, 45, 0, 15, 15, 0))
                    };
                    // zoom is at least 15 (see updateZoom), so i4, the whole-number scale for HUD
                    // graphics, is at least 1. Zoom 20 gives 1 and zoom 31 gives 2.
                    int i4 = zoom / 15;
                    int j4 = zoom;
                    // digits are only scaled by whole multiples
                    zoom = i4 * 15;
                    Image image5 = readSprite(inputstream, 80, 12, true);
                    // Ten digits, each i4*8 by i4*12, cut from the 80x12 strip that was scaled by
                    // i4.
                    digitImages = new Image[] {
                        Image.createImage(image5, 0, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 8, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 16, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 24, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 32, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 40, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 48, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 56, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 64, 0, i4 * 8, i4 * 12, 0), Image.createImage(image5, i4 * 72, 0, i4 * 8, i4 * 12, 0)
                    };
                    // zoom must be restored before the next readSprite, or later sprites would be
                    // scaled by the rounded factor.
                    zoom = j4;
                    bulletImage1 = readSprite(inputstream, 15, 15, true);
                    Image image6 = readSprite(inputstream, 30, 15, false);
                    moverFrames1 = new Image[] {
                        scaleImage(Image.createImage(image6, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image6, 15, 0, 15, 15, 0))
                    };
                    endMarkerImage = readSprite(inputstream, 18, 33, true);
                    Image image7 = readSprite(inputstream, 30, 15, false);
                    fixedThingFrames = new Image[] {
                        scaleImage(Image.createImage(image7, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image7, 15, 0, 15, 15, 0))
                    };
                    bulletImage0 = readSprite(inputstream, 15, 15, true);
                    Image image8 = readSprite(inputstream, 180, 14, false);
                    gerbilFrames = new Image[] {
                        scaleImage(Image.createImage(image8, 0, 0, 60, 14, 0)), scaleImage(Image.createImage(image8, 60, 0, 60, 14, 0)), scaleImage(Image.createImage(image8, 120, 0, 60, 14, 0))
                    };
                    // Seven digit cells, 8 px times i4 each, filled black; setScore draws the
                    // digits over them.
                    scoreImage = Image.createImage(i4 * 56, i4 * 12);
                    scoreImage.getGraphics().setColor(0);
                    scoreImage.getGraphics().fillRect(0, 0, scoreImage.getWidth(), scoreImage.getHeight());
                    // Four 8 px cells: the left 16 px hold an icon, the right two hold the digits
                    // drawn by setLives.
                    livesImage = Image.createImage(i4 * 32, i4 * 12);
                    livesImage.getGraphics().setColor(0);
                    livesImage.getGraphics().fillRect(0, 0, livesImage.getWidth(), livesImage.getHeight());
                    // Icon: a 16x12 cut of the gerbil strip from source column 45, drawn over a
                    // solid background. It is scaled by i4 through the same temporary zoom swap
                    // used for the digits.
                    Image image9 = Image.createImage(16, 12);
                    Graphics graphics1 = image9.getGraphics();
                    graphics1.setColor(13158);
                    graphics1.fillRect(0, 0, image9.getWidth(), image9.getHeight());
                    image9.getGraphics().drawImage(image8, -45, 0, 20);
                    int k4 = zoom;
                    zoom = i4 * 15;
                    Image image10 = scaleImage(image9);
                    livesImage.getGraphics().drawImage(image10, 0, 0, 20);
                    zoom = k4;
                    bossImage2 = readSprite(inputstream, 32, 35, true);
                    Image image11 = readSprite(inputstream, 30, 15, false);
                    moverFrames3 = new Image[] {
                        scaleImage(Image.createImage(image11, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image11, 15, 0, 15, 15, 0))
                    };
                    bulletImage2 = readSprite(inputstream, 15, 15, true);
                    bulletImage3 = readSprite(inputstream, 16, 7, true);
                    bossImage1 = readSprite(inputstream, 28, 25, true);
                    floaterImage0 = readSprite(inputstream, 18, 12, true);
                    bulletImage4 = readSprite(inputstream, 9, 6, true);
                    Image image12 = readSprite(inputstream, 60, 15, false);
                    exitFrames = new Image[] {
                        scaleImage(Image.createImage(image12, 0, 0, 15, 15, 0)), scaleImage(Image.createImage(image12, 15, 0, 15, 15, 0)), scaleImage(Image.createImage(image12, 30, 0, 15, 15, 0)), scaleImage(Image.createImage(image12, 45, 0, 15, 15, 0))
                    };
                    // Built at the current zoom, so emptyTile is created again whenever the sprite
                    // set is.
                    Image image13 = Image.createImage(zoom, zoom);
                    Graphics graphics2 = image13.getGraphics();
                    graphics2.setColor(65535);
                    graphics2.fillRect(0, 0, zoom, zoom);
                    emptyTile = Image.createImage(image13);
                    inputstream.close();
                }
                catch(Exception exception)
                {
                    throw new RuntimeException((new StringBuffer("Error loading resources: ")).append(exception.getClass()).append(" ").append(exception.getMessage()).toString());
                }
            }
            // Drops the old view and buffers and runs the collector before allocating new ones, so
            // old and new images need not fit in memory together.
            bufferGraphics = null;
            buffers = null;
            viewGraphics = null;
            viewImage = null;
            Runtime.getRuntime().gc();
            viewImage = Image.createImage(viewWidth, viewHeight);
            viewGraphics = viewImage.getGraphics();
            buffers = new Image[] {
                Image.createImage(bufferWidth, bufferHeight), Image.createImage(bufferWidth, bufferHeight)
            };
            bufferGraphics = new Graphics[] {
                buffers[0].getGraphics(), buffers[1].getGraphics()
            };
            graphics.drawString("Init terrain ...", screenWidth / 2, k1, 33);
            int j3 = k1 + Util.getSmallFont().getHeight();
            flushGraphics();
            // Tiles depend on the level, so they are reloaded on every call, unlike the sprites.
            loadTiles(save.getLevel());
            // Repaints the HUD images, which may have just been created. setScore with the
            // unchanged score cannot grant a life.
            setScore(score);
            setLives(lives);
            if(i1 == 2)
            {
                graphics.drawString("Restoring actors ...", screenWidth / 2, j3, 33);
                j3 += Util.getSmallFont().getHeight();
                flushGraphics();
            }
            if(music != null)
            {
                graphics.drawString("Init music player ...", screenWidth / 2, j3, 33);
                flushGraphics();
                int k3;
                try
                {
                    // A result of 0 means success. An exception maps to -100 and any other
                    // throwable to -1000. showMusicError reports any non-zero code and turns music
                    // off.
                    k3 = music.playGameMusic();
                }
                catch(Exception exception1)
                {
                    k3 = -100;
                }
                catch(Throwable throwable)
                {
                    k3 = -1000;
                }
                showMusicError(k3);
            }
            clearScreen();
        }
        catch(Throwable throwable1)
        {
            throw new RuntimeException(throwable1.getMessage());
        }
    }

    /**
     * Returns the largest zoom whose view fits both screen sides. Starting from 128 px at zoom 15,
     * each step adds 9 px then 8 px in turn, close to the 8.5 per step of computeViewSize. A 176
     * px wide screen reaches 171 px before zoom 20 and would need 179 px for zoom 21, so 20 is
     * returned. Any screen with a side of 128 px or less gets 15.
     */
    private final int computeMaxZoom()
    {
        int i1 = screenWidth;
        int j1 = screenHeight;
        int k1 = 15;
        if(i1 > 128 && j1 > 128)
        {
            int l1 = 128;
            int i2 = 128;
            while(true)
            {
                l1 += 8 + k1 % 2;
                i2 += 8 + k1 % 2;
                if(l1 > screenWidth || i2 > screenHeight)
                {
                    return k1;
                }
                k1++;
            }
        }
        return k1;
    }

    /**
     * Setting 0 takes the largest zoom that fits. Setting 1 takes the largest multiple of 15 not
     * above it (20 gives 15, 31 gives 30). Any other setting s gives s + 13, so 2 is unscaled 15.
     * A changed zoom nulls gerbilFrames, so the next startLevel builds the sprites again.
     */
    private final void updateZoom()
    {
        int i1 = zoom;
        int j1 = save.getZoomSetting();
        if(j1 == 0)
        {
            zoom = computeMaxZoom();
        } else
        if(j1 == 1)
        {
            int k1 = computeMaxZoom();
            zoom = (k1 / 15) * 15;
        } else
        {
            zoom = j1 + 13;
        }
        if(i1 != zoom)
        {
            gerbilFrames = null;
        }
    }

    /**
     * Side length in pixels of the view allowed at zoom i1: 128 at 15, plus 17 px per two zoom
     * steps, integer-divided. Zoom 20 gives 128 + 85/2 = 170.
     */
    private static int computeViewSize(int i1)
    {
        return 128 + (((i1 - 15) * 17) / 2);
    }

    /**
     * Scales a size given for 15 px tiles to the current zoom. 100 at zoom 20 gives 133, the
     * percentage shown in the options.
     */
    private static int scaleByZoom(int i1)
    {
        return (zoom * i1) / 15;
    }

    /**
     * Places the ten probes at fixed offsets from the player, each plus 50. Probe 0 sits near the
     * middle and is the point that bosses aim at and platforms and chasers react to. Probes 1 to 9
     * are collision points: probe 1 has the leftmost x (2150), 2 the rightmost (5850), 3 the top y
     * (150) and 4 a lowest y (1250); isNearPlayer relies on this for its quick reject. Afterwards
     * only shifts are applied, so the offsets hold.
     */
    private final void updateProbes()
    {
        probes[0][0] = playerX + 4000 + 50;
        probes[0][1] = playerY + 700 + 50;
        probes[1][0] = playerX + 2100 + 50;
        probes[1][1] = playerY + 1200 + 50;
        probes[2][0] = playerX + 5800 + 50;
        probes[2][1] = playerY + 1100 + 50;
        probes[3][0] = playerX + 5000 + 50;
        probes[3][1] = playerY + 100 + 50;
        probes[4][0] = playerX + 5100 + 50;
        probes[4][1] = playerY + 1200 + 50;
        probes[5][0] = playerX + 2200 + 50;
        probes[5][1] = playerY + 1000 + 50;
        probes[6][0] = playerX + 2600 + 50;
        probes[6][1] = playerY + 600 + 50;
        probes[7][0] = playerX + 3900 + 50;
        probes[7][1] = playerY + 1200 + 50;
        probes[8][0] = playerX + 4500 + 50;
        probes[8][1] = playerY + 500 + 50;
        probes[9][0] = playerX + 5500 + 50;
        probes[9][1] = playerY + 500 + 50;
    }

    /**
     * Returns the same image at zoom 15. Otherwise it copies the pixels into an array sized for
     * the target and scales in place: bilinear when smoothing is on and zoom is not a whole
     * multiple of 15, nearest otherwise. Because zoom is at least 15 the target is never smaller
     * than the source, so the array also fits the source pixels.
     */
    private final Image scaleImage(Image image)
    {
        if(zoom == 15)
        {
            return image;
        }
        int i1 = (image.getWidth() * zoom) / 15;
        int j1 = (image.getHeight() * zoom) / 15;
        if(save.isSmoothing() && zoom % 15 != 0)
        {
            int ai1[] = new int[i1 * j1];
            image.getRGB(ai1, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            return scaleBilinear(ai1, image.getWidth(), image.getHeight(), i1, j1);
        } else
        {
            int ai2[] = new int[i1 * j1];
            image.getRGB(ai2, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            return scaleNearest(ai2, image.getWidth(), image.getHeight(), i1, j1);
        }
    }

    /**
     * Upscales in place: ai1 holds the i1 x j1 source at stride i1 and receives the k1 x l1
     * result. It works from the last target pixel backwards. Each source index read is at most the
     * target index being written, and only higher indices have been written so far, so no source
     * pixel is overwritten before it is read. Running out of memory becomes a RuntimeException.
     */
    private static Image scaleNearest(int ai1[], int i1, int j1, int k1, int l1)
    {
        try
        {
            for(int i2 = l1 - 1; i2 >= 0; i2--)
            {
                for(int j2 = k1 - 1; j2 >= 0; j2--)
                {
                    // Target (j2, i2) takes source (j2*i1/k1, i2*j1/l1). Going from 15 to 20 px,
                    // target column 19 maps to source column 19*15/20 = 14.
                    ai1[j2 + i2 * k1] = ai1[(j2 * i1) / k1 + ((i2 * j1) / l1) * i1];
                }

            }

            Image image = Image.createRGBImage(ai1, k1, l1, true);
            return image;
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            throw new RuntimeException("out of memory");
        }
    }

    /**
     * Uses the same in-place backward walk as scaleNearest, blending up to four source pixels in
     * 8-bit fixed point. i2 and j2 are the scale factors times 256. A target pixel takes all its
     * weight from one source pixel unless a source boundary falls inside it; then the weights
     * split where the boundary lies. Alpha and each colour channel are blended separately and
     * clamped to 255.
     */
    private static Image scaleBilinear(int ai1[], int i1, int j1, int k1, int l1)
    {
        try
        {
            int i2 = (k1 << 8) / i1;
            int j2 = (l1 << 8) / j1;
            for(int k2 = l1 - 1; k2 >= 0; k2--)
            {
                for(int l2 = k1 - 1; l2 >= 0; l2--)
                {
                    int i3 = 256;
                    int j3 = 0;
                    int k3 = 256;
                    int l3 = 0;
                    // Worked case, 15 to 20 px: i2 = 5120/15 = 341. Target column 1 spans 256..511
                    // in scaled units; 256/341 = 0 but 511/341 = 1, so it straddles the boundary
                    // at 341. That gives i3 = 85 for source column 0 and j3 = 171 for source
                    // column 1.
                    if((l2 << 8) / i2 < ((l2 + 1 << 8) - 1) / i2)
                    {
                        int j4 = ((l2 + 1 << 8) / i2) * i2;
                        i3 = j4 - (l2 << 8);
                        j3 = 256 - i3;
                    }
                    if((k2 << 8) / j2 < ((k2 + 1 << 8) - 1) / j2)
                    {
                        int k4 = ((k2 + 1 << 8) / j2) * j2;
                        k3 = k4 - (k2 << 8);
                        l3 = 256 - k3;
                    }
                    // (l4, i5) is the top-left source pixel. The right and lower neighbours are
                    // read only when they carry weight and the target pixel is not in the last
                    // column or row.
                    int l4 = (l2 << 8) / i2;
                    int i5 = (k2 << 8) / j2;
                    int j5 = i5 * i1 + l4;
                    int k5 = ai1[j5];
                    int l5 = k5;
                    int i6 = k5;
                    int j6 = k5;
                    if(l2 < k1 - 1 && j3 > 0)
                    {
                        l5 = ai1[j5 + 1];
                    }
                    if(k2 < l1 - 1 && l3 > 0)
                    {
                        i6 = ai1[j5 + i1];
                    }
                    if(l2 < k1 - 1 && k2 < l1 - 1 && j3 > 0 && l3 > 0)
                    {
                        j6 = ai1[j5 + 1 + i1];
                    }
                    // Source pixels with alpha under 136 are replaced by 65535, which has alpha 0,
                    // so they add nothing to the blended alpha.
                    if(k5 >>> 24 < 136)
                    {
                        k5 = 65535;
                    }
                    if(l5 >>> 24 < 136)
                    {
                        l5 = 65535;
                    }
                    if(i6 >>> 24 < 136)
                    {
                        i6 = 65535;
                    }
                    if(j6 >>> 24 < 136)
                    {
                        j6 = 65535;
                    }
                    // i3 + j3 and k3 + l3 are each 256, so the four weights sum to 65536, and >>
                    // 16 brings the blend back to 0..255. The clamp catches rounding at the top.
                    int i7 = (((k5 >>> 24) * i3 * k3 + (l5 >>> 24) * j3 * k3 + (i6 >>> 24) * i3 * l3) + (j6 >>> 24) * j3 * l3) >> 16;
                    if(i7 >= 256)
                    {
                        i7 = 255;
                    }
                    int j7 = 0 + (i7 << 24);
                    i7 = (((k5 >> 16 & 0xff) * i3 * k3 + (l5 >> 16 & 0xff) * j3 * k3 + (i6 >> 16 & 0xff) * i3 * l3) + (j6 >> 16 & 0xff) * j3 * l3) >> 16;
                    if(i7 >= 256)
                    {
                        i7 = 255;
                    }
                    j7 += i7 << 16;
                    i7 = (((k5 >> 8 & 0xff) * i3 * k3 + (l5 >> 8 & 0xff) * j3 * k3 + (i6 >> 8 & 0xff) * i3 * l3) + (j6 >> 8 & 0xff) * j3 * l3) >> 16;
                    if(i7 >= 256)
                    {
                        i7 = 255;
                    }
                    j7 += i7 << 8;
                    i7 = (((k5 & 0xff) * i3 * k3 + (l5 & 0xff) * j3 * k3 + (i6 & 0xff) * i3 * l3) + (j6 & 0xff) * j3 * l3) >> 16;
                    if(i7 >= 256)
                    {
                        i7 = 255;
                    }
                    j7 += i7;
                    ai1[l2 + k2 * k1] = j7;
                }

            }

            Image image = Image.createRGBImage(ai1, k1, l1, true);
            return image;
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            throw new RuntimeException("out of memory");
        }
    }

    // reads a palette image with 4 bits per pixel
    private final Image readSprite(InputStream inputstream, int i1, int j1, boolean flag)
        throws IOException
    {
        Image image;
        // Layout of each sprite: one byte whose low four bits are the palette size minus one; that
        // many 4-byte palette entries, passed through Util.xorCrypt with 6 and read as 32-bit
        // ARGB; then the pixels as 4-bit palette indices, two per byte, passed through
        // Util.xorCrypt with 0.
        int k1 = inputstream.read();
        // The target size at the current zoom, used for the array size and when scaling.
        int l1 = scaleByZoom(i1);
        int i2 = scaleByZoom(j1);
        int j2 = (k1 & 0xf) + 1;
        byte abyte0[] = new byte[j2 * 4];
        (new DataInputStream(inputstream)).readFully(abyte0);
        Util.xorCrypt(abyte0, 6);
        int ai1[] = new int[j2];
        for(int i3 = 0; i3 < j2; i3++)
        {
            ai1[i3] = Util.readInt32(abyte0, i3 << 2);
        }

        // Sized for the scaled image because the scalers work in place, but filled at the unscaled
        // stride i1.
        int ai2[] = new int[l1 * i2];
        boolean flag1 = true;
        int j3 = 0;
        // The pixel byte count is half the pixel count, rounded up: 15x15 gives 113 and 9x6 gives
        // 27.
        byte abyte1[] = new byte[(i1 * j1) / 2 + (j1 * i1 % 2 == 1 ? 1 : 0)];
        (new DataInputStream(inputstream)).readFully(abyte1);
        Util.xorCrypt(abyte1, 0);
        for(int k3 = 0; k3 < j1; k3++)
        {
            for(int l3 = 0; l3 < i1; l3++)
            {
                int i4;
                // The high nibble comes first. The toggle is not reset at row ends, so with an odd
                // width a row can finish in the same byte where the next row starts.
                if(flag1)
                {
                    i4 = (Util.unsigned(abyte1[j3]) & 0xf0) >> 4;
                } else
                {
                    i4 = Util.unsigned(abyte1[j3]) & 0xf;
                    j3++;
                }
                flag1 = !flag1;
                ai2[l3 + k3 * i1] = ai1[i4];
            }

        }

        // With flag false, or at zoom 15, the image stays at source size. Otherwise the same
        // smoothing choice as scaleImage applies.
        if(!flag || zoom == 15)
        {
            image = Image.createRGBImage(ai2, i1, j1, true);
        } else
        if(zoom % 15 != 0 && save.isSmoothing())
        {
            image = scaleBilinear(ai2, i1, j1, l1, i2);
        } else
        {
            image = scaleNearest(ai2, i1, j1, l1, i2);
        }
        return image;
    }

    /**
     * Reads the level's 30x30 tile sheet from s.dat and cuts its four 15x15 quarters into tiles 0
     * to 3. For each quarter q it then builds four slope versions, tiles 4+q, 8+q, 12+q and 16+q,
     * by painting one triangle with 65535 along a randomly ragged diagonal. The slope tests in
     * renderFrame treat the remaining triangle as solid. Sheets are 515 bytes each: level 1 uses
     * sheet 0, level 2 sheet 1, levels 3-4 sheet 2, 5-6 sheet 3, and 7 and above sheet 4.
     */
    private final void loadTiles(int i1)
    {
        tiles = null;
        try
        {
            int j1 = 0;
            if(i1 == 2)
            {
                j1 = 1;
            } else
            if(i1 == 3 || i1 == 4)
            {
                j1 = 2;
            } else
            if(i1 == 5 || i1 == 6)
            {
                j1 = 3;
            } else
            if(i1 >= 7)
            {
                j1 = 4;
            }
            InputStream inputstream = getClass().getResourceAsStream("/data/s.dat");
            if(j1 > 0)
            {
                (new DataInputStream(inputstream)).skipBytes(j1 * 515);
            }
            Image image = readSprite(inputstream, 30, 30, false);
            tiles = new Image[20];
            tiles[0] = scaleImage(Image.createImage(image, 0, 0, 15, 15, 0));
            tiles[1] = scaleImage(Image.createImage(image, 15, 0, 15, 15, 0));
            tiles[2] = scaleImage(Image.createImage(image, 0, 15, 15, 15, 0));
            tiles[3] = scaleImage(Image.createImage(image, 15, 15, 15, 15, 0));
            // derive the four slope variants of each tile with a ragged edge
            for(int i2 = 0; i2 < 4; i2++)
            {
                try
                {
                    int ai1[] = new int[zoom * zoom];
                    tiles[i2].getRGB(ai1, 0, zoom, 0, 0, zoom, zoom);
                    int ai2[] = randomOffsets();
                    // Cell value 1: in column j2 the rows above about j2 - 1 are cleared. This
                    // erases the upper-right triangle and leaves the lower-left, matching the x <
                    // y death test.
                    for(int j2 = 1; j2 < zoom; j2++)
                    {
                        int j3 = ai2[j2];
                        for(int k2 = 0; k2 < j2 - 1 + j3; k2++)
                        {
                            ai1[k2 * zoom + j2] = 65535;
                        }

                    }

                    Image image1 = Image.createImage(zoom, zoom);
                    Graphics graphics = image1.getGraphics();
                    graphics.drawRGB(ai1, 0, zoom, 0, 0, zoom, zoom, false);
                    // Drawn with drawRGB without alpha into a mutable image, then copied into an
                    // immutable one.
                    tiles[i2 + 4] = Image.createImage(image1);
                    tiles[i2].getRGB(ai1, 0, zoom, 0, 0, zoom, zoom);
                    ai2 = randomOffsets();
                    // Cell value 2: rows above zoom - 2 - column are cleared. This erases the
                    // upper-left and leaves the lower-right, matching the test x > 1500 - y.
                    for(int l2 = 0; l2 < zoom - 1; l2++)
                    {
                        int k3 = ai2[l2];
                        for(int i3 = 0; i3 < ((zoom - 2) - l2) + k3; i3++)
                        {
                            ai1[i3 * zoom + l2] = 65535;
                        }

                    }

                    image1 = Image.createImage(zoom, zoom);
                    graphics = image1.getGraphics();
                    graphics.drawRGB(ai1, 0, zoom, 0, 0, zoom, zoom, false);
                    tiles[i2 + 8] = Image.createImage(image1);
                    tiles[i2].getRGB(ai1, 0, zoom, 0, 0, zoom, zoom);
                    ai2 = randomOffsets();
                    // Cell value 3: rows from zoom - column downward are cleared. This erases the
                    // lower-right and leaves the upper-left, matching x < 1500 - y.
                    for(int i3 = 1; i3 < zoom; i3++)
                    {
                        int l3 = ai2[i3];
                        for(int j4 = zoom - i3 + l3; j4 < zoom; j4++)
                        {
                            ai1[j4 * zoom + i3] = 65535;
                        }

                    }

                    image1 = Image.createImage(zoom, zoom);
                    graphics = image1.getGraphics();
                    graphics.drawRGB(ai1, 0, zoom, 0, 0, zoom, zoom, false);
                    tiles[i2 + 12] = Image.createImage(image1);
                    tiles[i2].getRGB(ai1, 0, zoom, 0, 0, zoom, zoom);
                    ai2 = randomOffsets();
                    // Cell value 4: rows below the diagonal are cleared. This erases the
                    // lower-left and leaves the upper-right, matching x > y.
                    for(int j3 = 0; j3 < zoom - 1; j3++)
                    {
                        for(int i5 = j3 + 1 + ai2[j3]; i5 < zoom; i5++)
                        {
                            ai1[i5 * zoom + j3] = 65535;
                        }

                    }

                    image1 = Image.createImage(zoom, zoom);
                    graphics = image1.getGraphics();
                    graphics.drawRGB(ai1, 0, zoom, 0, 0, zoom, zoom, false);
                    tiles[i2 + 16] = Image.createImage(image1);
                }
                catch(Exception exception1)
                {
                    throw new RuntimeException(exception1.getMessage());
                }
            }

            inputstream.close();
        }
        catch(Exception exception)
        {
            throw new RuntimeException((new StringBuffer("Error loading resources: ")).append(exception.getClass()).append(" ").append(exception.getMessage()).toString());
        }
    }

    /**
     * Builds zoom offsets for a ragged slope edge as a random walk of Util.randomInt(-2, 2) steps,
     * clamped to -3..3. Positions 0, 1, zoom - 2 and zoom - 1 stay 0.
     */
    private static int[] randomOffsets()
    {
        int ai1[] = new int[zoom];
        int i1 = 0;
        ai1[0] = 0;
        ai1[zoom - 1] = 0;
        for(int j1 = 2; j1 < zoom - 2; j1++)
        {
            i1 += Util.randomInt(-2, 2);
            if(i1 < -3)
            {
                i1 = -3;
            }
            if(i1 > 3)
            {
                i1 = 3;
            }
            // Also keeps i1 ≤ j1 and i1 + j1 ≤ zoom - 1, so the shifted diagonal stays inside the
            // tile. At zoom 15 with j1 = 13, an offset of 3 is cut to 1.
            if(i1 > j1)
            {
                i1 = j1;
            }
            if(i1 + j1 > zoom - 1)
            {
                i1 -= (i1 + j1) - (zoom - 1);
            }
            ai1[j1] = i1;
        }

        return ai1;
    }

    /**
     * Sets score and repaints the seven-digit score image, with the ones digit at x = 48 * scale.
     * Crossing a thousand (980 -> 1010) grants a life through setLives(lives + 1) and starts the
     * banner, so the test must run before score is assigned. Any other change clears gotExtraLife.
     * Only the low seven digits are shown.
     */
    private final void setScore(int i1)
    {
        if(i1 / 1000 > score / 1000)
        {
            gotExtraLife = true;
            extraLifeTicks = 25;
            setLives(lives + 1);
        } else
        {
            gotExtraLife = false;
        }
        // j1 is the whole-number HUD scale, the same factor i4 used to build the digit images.
        int j1 = zoom / 15;
        score = i1;
        int k1 = 1;
        for(int l1 = 0; l1 < 7; l1++)
        {
            scoreImage.getGraphics().drawImage(digitImages[score % (k1 * 10) / k1], (56 - (l1 + 1 << 3)) * j1, 0, 20);
            k1 *= 10;
        }

    }

    /**
     * Stores the count and redraws its two digits into livesImage at x 24 and 16 times the scale,
     * so only lives mod 100 is shown. Negative counts are stored but not drawn.
     */
    private final void setLives(int i1)
    {
        lives = i1;
        if(i1 < 0)
        {
            return;
        }
        int j1 = 1;
        int k1 = zoom / 15;
        for(int l1 = 0; l1 < 2; l1++)
        {
            livesImage.getGraphics().drawImage(digitImages[lives % (j1 * 10) / j1], (32 - (l1 + 1 << 3)) * k1, 0, 20);
            j1 *= 10;
        }

    }

    /**
     * Non-negative cell values pick tiles[value*4 + |x|%2 + 2*(|y|%2)], repeating a 2x2 pattern of
     * the sheet's quarters. Cell (3, 4) with value 0 gives tiles[1]. Value -1 gives emptyTile.
     */
    private static Image tileImageAt(int i1, int j1)
    {
        int k1 = level.getCellValue(i1, j1);
        int l1 = k1 < 0 ? k1 : (k1 << 2) + Math.abs(i1) % 2 + (Math.abs(j1) % 2 << 1);
        if(l1 == -1)
        {
            return emptyTile;
        } else
        {
            return tiles[l1];
        }
    }

    /**
     * Every state change clears the death and banner timers and puts stateTicks at -1, so the next
     * non-world frame counts as the first. stateTimer is zeroed only for 17 and 18, so state 16
     * keeps the value the intro left.
     */
    private final void setState(int i1)
    {
        extraLifeTicks = 0;
        deathTimer = 0;
        if(i1 == 17 || i1 == 18)
        {
            stateTimer = 0;
        }
        state = i1;
        stateTicks = -1;
        frameInterval = 40;
    }

    /**
     * Converts world units to pixels at the current zoom, with one tile being 1500 units. It adds
     * a pixel once the remainder reaches 50 of 1500: 80 units at zoom 20 is 1600/1500 = 1
     * remainder 100, giving 2. For negative inputs the remainder is not positive, so no pixel is
     * added.
     */
    private static int toPixels(int i1)
    {
        return (i1 * zoom) / 1500 + ((i1 * zoom) % 1500 >= 50 ? 1 : 0);
    }

    /**
     * Strict rectangle overlap with the camera area in world units; bodies that only touch an edge
     * do not count.
     */
    private final boolean overlapsView(Body body)
    {
        return body.getX() < cameraX + viewWorldWidth && body.getX() + body.getWidth() > cameraX && body.getY() < cameraY + viewWorldHeight && body.getY() + body.getHeight() > cameraY;
    }

    /**
     * Draws one frame. World states run in this order: scroll, keep the tile buffer, copy the
     * view, fire, update and draw each actor group, apply input, move the probes, test shots, test
     * the player, check the level end, draw the player and HUD, then handle death and respawn.
     * Everything is drawn into viewImage and copied to the screen at the end. Other states step
     * stateTicks and hand off to a draw method. Any throwable is logged with traceStep and
     * rethrown.
     */
    private void renderFrame(Graphics graphics)
    {
        try
        {
            if((state & 0x10) > 0 && state != 22)
            {
                Graphics graphics1 = viewGraphics;
                traceStep = 5;
                moveDeltaX = playerX;
                moveDeltaY = playerY;
                // The camera scrolls right by frameDelta and carries the player with it. While
                // dying it coasts at deathTimer/60: 125 units at the start of a death, slowing as
                // the timer runs down.
                if(deathTimer == 0)
                {
                    cameraX += frameDelta;
                    playerX += frameDelta;
                } else
                {
                    cameraX += deathTimer / 60;
                    playerX += deathTimer / 60;
                }
                traceStep = 10;
                if(redrawBuffer)
                {
                    traceStep = 20;
                    redrawBuffer = false;
                    for(int i1 = 0; i1 < bufferCols; i1++)
                    {
                        for(int j1 = 0; j1 < bufferRows; j1++)
                        {
                            bufferGraphics[frontBuffer].drawImage(tileImageAt(bufferTileX + i1, bufferTileY + j1), i1 * zoom, j1 * zoom, 20);
                        }

                    }

                    traceStep = 30;
                } else
                {
                    traceStep = 40;
                    boolean flag = false;
                    boolean flag1 = false;
                    boolean flag2 = false;
                    // Only the right edge is tested because cameraX only grows in this method.
                    // resetToCheckpoint and the restore path move it back, and they request a full
                    // repaint instead. A shift happens once less than one tile of buffer remains
                    // past the view.
                    if((bufferWorldX + bufferWorldWidth) - (cameraX + viewWorldWidth) < 1500)
                    {
                        flag = true;
                    }
                    // The bottom test takes precedence over the top, so a frame has at most one
                    // vertical shift plus one horizontal shift.
                    if((bufferWorldY + bufferWorldHeight) - (cameraY + viewWorldHeight) < 1500)
                    {
                        flag2 = true;
                    } else
                    if(cameraY - bufferWorldY < 1500)
                    {
                        flag1 = true;
                    }
                    if(flag || flag1 || flag2)
                    {
                        traceStep = 50;
                        // Swaps the buffers, then copies the old front image into the new front
                        // shifted one tile, so the copy never reads and writes the same image. The
                        // x offset is -zoom for a right shift; the y offset is +zoom when adding a
                        // top row and -zoom for a bottom row.
                        frontBuffer = 1 - frontBuffer;
                        backBuffer = 1 - backBuffer;
                        bufferGraphics[frontBuffer].drawImage(buffers[backBuffer], flag ? -zoom : 0, (flag1 ? zoom : 0) + (flag2 ? -zoom : 0), 20);
                        traceStep = 60;
                        if(flag)
                        {
                            traceStep = 70;
                            int l1 = 0;
                            if(flag1)
                            {
                                l1 = -1;
                            } else
                            if(flag2)
                            {
                                l1 = 1;
                            }
                            for(int i2 = 0; i2 < bufferRows; i2++)
                            {
                                // The new column comes from tile x bufferTileX + bufferCols, just
                                // past the old right edge. l1 accounts for the bufferTileY change
                                // made further down this frame, so the column already lines up
                                // with the shifted rows.
                                bufferGraphics[frontBuffer].drawImage(tileImageAt(bufferTileX + bufferCols, bufferTileY + i2 + l1), (bufferCols - 1) * zoom, i2 * zoom, 20);
                            }

                            bufferWorldX += 1500;
                            bufferTileX++;
                            traceStep = 80;
                        }
                        if(flag1 || flag2)
                        {
                            traceStep = 90;
                            // After a horizontal shift the last column is already drawn, so the
                            // new row stops one tile short. bufferTileX has already advanced by
                            // this point.
                            int j2 = flag ? bufferCols - 1 : bufferCols;
                            int i3 = flag1 ? 0 : bufferRows - 1;
                            int k3 = flag1 ? bufferTileY - 1 : bufferTileY + bufferRows;
                            for(int k1 = 0; k1 < j2; k1++)
                            {
                                bufferGraphics[frontBuffer].drawImage(tileImageAt(bufferTileX + k1, k3), k1 * zoom, i3 * zoom, 20);
                            }

                            if(flag1)
                            {
                                bufferWorldY -= 1500;
                                bufferTileY--;
                            } else
                            {
                                bufferWorldY += 1500;
                                bufferTileY++;
                            }
                            traceStep = 100;
                        }
                    }
                }
                traceStep = 110;
                try
                {
                    // Copies the view-sized window at the camera's pixel offset inside the buffer;
                    // 2250 units at zoom 20 is 30 px. drawRegion throws IllegalArgumentException
                    // for a window outside the buffer; the catch paints a white bar and logs the
                    // numbers.
                    graphics1.drawRegion(buffers[frontBuffer], toPixels(cameraX - bufferWorldX), toPixels(cameraY - bufferWorldY), viewWidth, viewHeight, 0, 0, 0, 20);
                }
                catch(IllegalArgumentException illegalargumentexception)
                {
                    graphics1.setColor(0xffffff);
                    graphics1.fillRect(0, 0, viewWidth, 3);
                    String s2 = (new StringBuffer("Invalid buffer: ")).append(toPixels(cameraX - bufferWorldX)).append("; ").append(toPixels(cameraY - bufferWorldY)).append("; ").append(viewWidth).append("; ").append(viewHeight).append("; zoom:").append(zoom).toString();
                    System.err.println(s2);
                }
                traceStep = 120;
                // Firing needs state 16, no finale, fire held and canShoot. Holding fire fires
                // once, since run() re-arms canShoot only after fire is released.
                if(isFireHeld() && canShoot && state == 16 && !finale)
                {
                    level.addShot(new Walker(playerX + 5200, playerY + 700, 1000));
                    canShoot = false;
                    lastShotTime = now;
                }
                if(lastAnimCounter != animCounter)
                {
                    animTicked = true;
                    lastAnimCounter = animCounter;
                } else
                {
                    animTicked = false;
                }
                traceStep = 130;
                for(int k4 = level.getBosses().length - 1; k4 >= 0; k4--)
                {
                    Boss boss = level.getBosses()[k4];
                    // Bosses, like patrols, platforms, projectiles and movers below, are only
                    // processed while isInRange accepts the x of the oldest trail entry.
                    if(!boss.isAlive() || !boss.isInRange(trail[trailIndex][0]))
                    {
                        continue;
                    }
                    boss.setVisible(overlapsView(boss));
                    boss.update();
                    // Homing bosses move toward probe 0 and call hitWall when their front point is
                    // in a solid cell (value 0). Dividing by 100 and then by 15 turns world units
                    // into a tile index.
                    if(boss.isHoming())
                    {
                        boss.moveTowards(frameDelta, probes[0][0], probes[0][1]);
                        int l2 = boss.getFrontX() / 100 / 15;
                        int l3 = boss.getFrontY() / 100 / 15;
                        if(level.getCellValue(l2, l3) == 0)
                        {
                            boss.hitWall();
                        }
                    }
                    boolean flag3 = false;
                    boolean flag4 = false;
                    // The fire checks run only on animation ticks, so a boss fires at most once
                    // per 150 ms tick.
                    if(animTicked)
                    {
                        flag3 = boss.isFireTick();
                        flag4 = boss.isSecondaryFireTick();
                    }
                    // Bosses that are not visible still move but neither fire nor draw.
                    if(!boss.isVisible())
                    {
                        continue;
                    }
                    int ai2[];
                    // No shot is spawned when aimAt returns null.
                    if(flag3 && (ai2 = boss.aimAt(probes[0][0], probes[0][1])) != null)
                    {
                        level.spawnProjectile(boss.getProjectileType(), boss.getCenterX(), boss.getCenterY(), viewWorldWidth, ai2[0], ai2[1]);
                    }
                    if(flag4)
                    {
                        int ai3[] = boss.aimSecondary(probes[0][0]);
                        level.spawnProjectile(4, boss.getCenterX(), boss.getCenterY(), viewWorldWidth, ai3[0], ai3[1]);
                    }
                    if(boss.getType() == 0)
                    {
                        graphics1.drawImage(bossImage0, toPixels(boss.getX() - cameraX), toPixels(boss.getY() - cameraY), 20);
                        graphics1.drawImage(flameFrames[animFrame % 2], toPixels((boss.getCenterX() - 500) - cameraX), toPixels((boss.getY() + boss.getHeight()) - cameraY), 20);
                    } else
                    if(boss.getType() == 1)
                    {
                        graphics1.drawImage(bossImage1, toPixels(boss.getX() - cameraX), toPixels(boss.getY() - cameraY), 20);
                        graphics1.drawImage(flameFrames[animFrame % 2], toPixels((boss.getCenterX() - 1100) - cameraX), toPixels((boss.getY() + boss.getHeight()) - cameraY), 20);
                        graphics1.drawImage(flameFrames[(animFrame + 1) % 2], toPixels((boss.getCenterX() + 200) - cameraX), toPixels((boss.getY() + boss.getHeight()) - cameraY), 20);
                    } else
                    if(boss.getType() == 2)
                    {
                        graphics1.drawImage(bossImage2, toPixels(boss.getX() - cameraX), toPixels(boss.getY() - cameraY), 20);
                        graphics1.drawImage(flameFrames[animFrame % 2], toPixels((boss.getCenterX() - 1100) - cameraX), toPixels((boss.getY() + boss.getHeight()) - cameraY), 20);
                        graphics1.drawImage(flameFrames[(animFrame + 1) % 2], toPixels((boss.getCenterX() - 300) - cameraX), toPixels((boss.getY() + boss.getHeight()) - cameraY), 20);
                    }
                }

                traceStep = 135;
                for(int i5 = level.getTimedSprites().length - 1; i5 >= 0; i5--)
                {
                    TimedSprite timedsprite = level.getTimedSprites()[i5];
                    if(timedsprite.isAlive())
                    {
                        if(animTicked)
                        {
                            timedsprite.tick();
                        }
                        timedsprite.setVisible(overlapsView(timedsprite));
                        if(timedsprite.isVisible())
                        {
                            graphics1.drawImage(timedFrames[animFrame % 2], toPixels(timedsprite.getX() - cameraX), toPixels(timedsprite.getY() - cameraY), 20);
                        }
                    }
                }

                traceStep = 140;
                for(int l4 = level.getChasers().length - 1; l4 >= 0; l4--)
                {
                    ChaserSprite chasersprite = level.getChasers()[l4];
                    if(!chasersprite.isAlive())
                    {
                        continue;
                    }
                    // A chaser launches once shouldLaunch accepts probe 0. A launched chaser whose
                    // update returns false is skipped for the rest of this frame.
                    if(!chasersprite.isLaunched() && chasersprite.shouldLaunch(probes[0][0], probes[0][1]))
                    {
                        chasersprite.setLaunched(true);
                    }
                    if(chasersprite.isLaunched() && !chasersprite.update(frameDelta))
                    {
                        continue;
                    }
                    chasersprite.setVisible(overlapsView(chasersprite));
                    if(chasersprite.isVisible())
                    {
                        graphics1.drawImage(chasersprite.getType() == 0 ? rocketImage : rocketImage2, toPixels(chasersprite.getX() - cameraX), toPixels(chasersprite.getY() - cameraY), 20);
                        if(chasersprite.isLaunched())
                        {
                            graphics1.drawImage(flameFrames[animFrame % 2], toPixels((chasersprite.getCenterX() - 500) - cameraX), toPixels((chasersprite.getY() + chasersprite.getHeight()) - cameraY), 20);
                        }
                    }
                }

                traceStep = 150;
                for(int i6 = level.getPatrols().length - 1; i6 >= 0; i6--)
                {
                    PatrolSprite patrolsprite = level.getPatrols()[i6];
                    if(!patrolsprite.isAlive() || !patrolsprite.isInRange(trail[trailIndex][0]))
                    {
                        continue;
                    }
                    patrolsprite.update(frameDelta);
                    patrolsprite.setVisible(overlapsView(patrolsprite));
                    if(patrolsprite.isVisible())
                    {
                        if(patrolsprite.getType() == 0)
                        {
                            graphics1.drawImage(treasureFrames[animFrame % 2], toPixels(patrolsprite.getX() - cameraX), toPixels(patrolsprite.getY() - cameraY), 20);
                        } else
                        if(patrolsprite.getType() == 1)
                        {
                            graphics1.drawImage(fixedThingFrames[animFrame % 2], toPixels(patrolsprite.getX() - cameraX), toPixels(patrolsprite.getY() - cameraY), 20);
                        } else
                        if(patrolsprite.getType() == 2)
                        {
                            graphics1.drawImage(exitFrames[0], toPixels(patrolsprite.getX() - cameraX), toPixels(patrolsprite.getY() - cameraY), 20);
                            // Drawing an exit sprite is what turns on the exit overlay and the
                            // timeout to the bonus screen.
                            exitVisible = true;
                        } else
                        if(patrolsprite.getType() == 4)
                        {
                            // Drawing the end marker starts the finale: no more control, shots or
                            // deaths, and the game ends once the camera passes getEndX().
                            finale = true;
                            graphics1.drawImage(endMarkerImage, toPixels(patrolsprite.getX() - cameraX), toPixels(patrolsprite.getY() - cameraY), 20);
                        }
                    }
                }

                traceStep = 160;
                for(int j6 = level.getPlatforms().length - 1; j6 >= 0; j6--)
                {
                    Platform platform = level.getPlatforms()[j6];
                    if(!platform.isAlive() || !platform.isInRange(trail[trailIndex][0]))
                    {
                        continue;
                    }
                    // Platforms trigger from the camera span, then move relative to probe 0 and
                    // reverse when their front point enters a solid cell.
                    platform.checkTrigger(cameraX, viewWorldWidth);
                    if(platform.isTriggered())
                    {
                        platform.move(frameDelta, probes[0][0], probes[0][1]);
                        int j2 = platform.getFrontX() / 100 / 15;
                        int j3 = platform.getFrontY() / 100 / 15;
                        if(level.getCellValue(j2, j3) == 0)
                        {
                            platform.reverse();
                        }
                    }
                    platform.setVisible(overlapsView(platform));
                    if(platform.isVisible())
                    {
                        if(platform.getType() == 1)
                        {
                            // Three frames played in the order 0, 1, 2, 1 as animFrame runs 0..3.
                            graphics1.drawImage(floaterFrames[animFrame == 3 ? 1 : animFrame], toPixels(platform.getX() - cameraX), toPixels(platform.getY() - cameraY), 20);
                        } else
                        if(platform.getType() == 0)
                        {
                            graphics1.drawImage(floaterImage0, toPixels(platform.getX() - cameraX), toPixels(platform.getY() - cameraY), 20);
                            graphics1.drawImage(flameFrames[animFrame % 2], toPixels((platform.getCenterX() - 500) - cameraX), toPixels((platform.getY() + platform.getHeight()) - cameraY), 20);
                        } else
                        if(platform.getType() == 2)
                        {
                            graphics1.drawImage(floaterImage2, toPixels(platform.getX() - cameraX), toPixels(platform.getY() - cameraY), 20);
                            graphics1.drawImage(flameFrames[animFrame % 2], toPixels(((platform.getCenterX() - 500) + 400) - cameraX), toPixels((platform.getY() + platform.getHeight()) - cameraY), 20);
                        }
                    }
                }

                traceStep = 170;
                for(int k6 = level.getProjectiles().length - 1; k6 >= 0; k6--)
                {
                    Projectile projectile = level.getProjectiles()[k6];
                    // update runs before the range test, so out-of-range projectiles still move. A
                    // false result from update skips drawing for this frame.
                    if(!projectile.isAlive() || !projectile.update(frameDelta) || !projectile.isInRange(trail[trailIndex][0]))
                    {
                        continue;
                    }
                    projectile.setVisible(overlapsView(projectile));
                    if(projectile.isVisible())
                    {
                        Image image = null;
                        if(projectile.getType() == 1)
                        {
                            image = bulletImage1;
                        } else
                        if(projectile.getType() == 0)
                        {
                            image = bulletImage0;
                        } else
                        if(projectile.getType() == 2)
                        {
                            image = bulletImage2;
                        } else
                        if(projectile.getType() == 3)
                        {
                            image = bulletImage3;
                        } else
                        if(projectile.getType() == 4)
                        {
                            image = bulletImage4;
                        }
                        graphics1.drawImage(image, toPixels(projectile.getX() - cameraX), toPixels(projectile.getY() - cameraY), 20);
                    }
                }

                traceStep = 180;
                for(int l6 = level.getShots().length - 1; l6 >= 0; l6--)
                {
                    Walker walker = level.getShots()[l6];
                    if(!walker.isAlive())
                    {
                        continue;
                    }
                    // Player shots have no range test; they end only through the collision and
                    // wall checks below.
                    walker.update(frameDelta);
                    walker.setVisible(overlapsView(walker));
                    if(walker.isVisible())
                    {
                        graphics1.drawImage(shotImage, toPixels(walker.getX() - cameraX), toPixels(walker.getY() - cameraY), 20);
                    }
                }

                traceStep = 190;
                for(int i7 = level.getMovers().length - 1; i7 >= 0; i7--)
                {
                    Mover mover = level.getMovers()[i7];
                    if(!mover.isAlive() || !mover.isInRange(trail[trailIndex][0]))
                    {
                        continue;
                    }
                    boolean flag5 = false;
                    if(animTicked)
                    {
                        flag5 = mover.isFireTick();
                    }
                    mover.setVisible(overlapsView(mover));
                    // Firing band: direction 0 widens the camera test leftwards by getRange(), and
                    // the other directions widen it rightwards. A mover fires only inside that
                    // band and on a fire tick.
                    boolean flag7 = mover.getDirection() == 0
                        ? mover.getX() < cameraX + viewWorldWidth && mover.getX() + mover.getWidth() > cameraX - mover.getRange()
                        : mover.getX() < cameraX + viewWorldWidth + mover.getRange() && mover.getX() + mover.getWidth() > cameraX;
                    if(flag7 && flag5)
                    {
                        level.spawnProjectile(mover.getProjectileType(), mover.getX(), mover.getY(), mover.getRange(), mover.getProjectileDx(), mover.getProjectileDy());
                    }
                    if(mover.isVisible())
                    {
                        Image image1 = null;
                        if(mover.getDirection() == 1)
                        {
                            image1 = moverFrames1[mover.isAltFrame() ? 1 : 0];
                        } else
                        if(mover.getDirection() == 3)
                        {
                            image1 = moverFrames3[mover.isAltFrame() ? 1 : 0];
                        } else
                        if(mover.getDirection() == 0)
                        {
                            image1 = moverFrames0[mover.isAltFrame() ? 1 : 0];
                        }
                        graphics1.drawImage(image1, toPixels(mover.getX() - cameraX), toPixels(mover.getY() - cameraY), 20);
                    }
                }

                traceStep = 200;
                // Reset each frame; only the vertical branches set it.
                scrollDeltaY = 0;
                if(state == 16 && !finale)
                {
                    // At most one direction acts per frame, checked in the order left, right, then
                    // the two vertical keys. (moveLock | bit) == bit holds only when moveLock is 0
                    // or that bit, so a held direction blocks the others until a frame with no
                    // direction key resets moveLock.
                    if((keys & LEFT_PRESSED) != 0 && (moveLock | 1) == 1)
                    {
                        moveLock |= 1;
                        playerX -= horizontalSpeed;
                        // The player may fall 2500 units behind the view's left edge but cannot go
                        // past the middle of the view.
                        if(playerX < cameraX - 2500)
                        {
                            playerX = cameraX - 2500;
                        }
                    } else
                    if((keys & RIGHT_PRESSED) != 0 && (moveLock | 2) == 2)
                    {
                        moveLock |= 2;
                        playerX += horizontalSpeed;
                        if(playerX > cameraX + viewWorldWidth / 2)
                        {
                            playerX = cameraX + viewWorldWidth / 2;
                        }
                    } else
                    if((save.isSwapY() ? (keys & UP_PRESSED) != 0 : (keys & DOWN_PRESSED) != 0) && (moveLock | 8) == 8)
                    {
                        // The vertical keys move camera and player together, so the player keeps
                        // its screen row while the level slides. swapY exchanges the two keys.
                        moveLock |= 8;
                        cameraY += verticalSpeed;
                        playerY += verticalSpeed;
                        scrollDeltaY = verticalSpeed;
                    } else
                    if((save.isSwapY() ? (keys & DOWN_PRESSED) != 0 : (keys & UP_PRESSED) != 0) && (moveLock | 4) == 4)
                    {
                        moveLock |= 4;
                        cameraY -= verticalSpeed;
                        playerY -= verticalSpeed;
                        scrollDeltaY = -verticalSpeed;
                    } else
                    {
                        moveLock = 0;
                    }
                    // Pause fires on the press of the GAME key chosen in the options, values 1..4
                    // for A..D. The value 0 matches none of these tests.
                    if((keys & GAME_A_PRESSED) != 0 && (prevKeys & GAME_A_PRESSED) == 0 && save.getPauseKey() == 1)
                    {
                        setState(22);
                    }
                    if((keys & GAME_B_PRESSED) != 0 && (prevKeys & GAME_B_PRESSED) == 0 && save.getPauseKey() == 2)
                    {
                        setState(22);
                    }
                    if((keys & GAME_C_PRESSED) != 0 && (prevKeys & GAME_C_PRESSED) == 0 && save.getPauseKey() == 3)
                    {
                        setState(22);
                    }
                    if((keys & GAME_D_PRESSED) != 0 && (prevKeys & GAME_D_PRESSED) == 0 && save.getPauseKey() == 4)
                    {
                        setState(22);
                    }
                } else
                if(state == 18)
                {
                    // State 18 moves the player, and the camera with it, toward targetY by at most
                    // verticalSpeed per frame. It lands exactly on targetY.
                    if(playerY < targetY)
                    {
                        if(targetY - playerY > verticalSpeed)
                        {
                            playerY += verticalSpeed;
                            scrollDeltaY = verticalSpeed;
                            cameraY += scrollDeltaY;
                        } else
                        {
                            scrollDeltaY = targetY - playerY;
                            cameraY += scrollDeltaY;
                            playerY = targetY;
                        }
                    } else
                    if(playerY > targetY)
                    {
                        if(playerY - targetY > verticalSpeed)
                        {
                            playerY -= verticalSpeed;
                            scrollDeltaY = -verticalSpeed;
                            cameraY += scrollDeltaY;
                        } else
                        {
                            scrollDeltaY = targetY - playerY;
                            cameraY += scrollDeltaY;
                            playerY = targetY;
                        }
                    }
                    // stateTimer counts toward the 9000 after which the exit overlay code switches
                    // to the bonus screen.
                    stateTimer += frameDelta;
                }
                traceStep = 210;
                // moveDeltaX and moveDeltaY change from the old position into this frame's
                // movement. That movement is added to every probe so they follow the player.
                moveDeltaX = playerX - moveDeltaX;
                moveDeltaY = playerY - moveDeltaY;
                for(int k7 = 0; k7 < probes.length; k7++)
                {
                    probes[k7][0] += moveDeltaX;
                    probes[k7][1] += moveDeltaY;
                }

                traceStep = 220;
                // Each live shot is tested against chasers, platforms, bosses and patrol sprites,
                // then against terrain. Clearing the shot's alive flag does not end the remaining
                // tests in this pass.
                for(int l7 = 0; l7 < level.getShots().length; l7++)
                {
                    Body body = level.getShots()[l7];
                    if(!body.isAlive())
                    {
                        continue;
                    }
                    traceStep = 230;
                    for(int i8 = 0; i8 < level.getChasers().length; i8++)
                    {
                        ChaserSprite chasersprite1 = level.getChasers()[i8];
                        if(chasersprite1.isAlive() && chasersprite1.isVisible() && Util.rectsOverlap(chasersprite1.getHitX(), chasersprite1.getHitY(), chasersprite1.getHitWidth(), chasersprite1.getHitHeight(), body.getHitX(), body.getHitY(), body.getHitWidth(), body.getHitHeight()))
                        {
                            chasersprite1.setAlive(false);
                            body.setAlive(false);
                            level.spawnExplosion(chasersprite1.getCenterX(), chasersprite1.getCenterY(), 6);
                            setScore(score + chasersprite1.getScore());
                        }
                    }

                    traceStep = 240;
                    // Platforms are tested with their full bounds rather than a hit box, and each
                    // is worth 25 points.
                    for(int j8 = 0; j8 < level.getPlatforms().length; j8++)
                    {
                        Body body1 = level.getPlatforms()[j8];
                        if(body1.isAlive() && body1.isVisible() && Util.rectsOverlap(body1.getX(), body1.getY(), body1.getWidth(), body1.getHeight(), body.getHitX(), body.getHitY(), body.getHitWidth(), body.getHitHeight()))
                        {
                            body1.setAlive(false);
                            body.setAlive(false);
                            level.spawnExplosion(body1.getCenterX(), body1.getCenterY(), 10);
                            setScore(score + 25);
                        }
                    }

                    for(int k8 = 0; k8 < level.getBosses().length; k8++)
                    {
                        Boss boss1 = level.getBosses()[k8];
                        if(!boss1.isAlive() || !boss1.isVisible() || !Util.rectsOverlap(boss1.getHitX(), boss1.getHitY(), boss1.getHitWidth(), boss1.getHitHeight(), body.getHitX(), body.getHitY(), body.getHitWidth(), body.getHitHeight()))
                        {
                            continue;
                        }
                        body.setAlive(false);
                        // When takeHit returns true the boss is destroyed with five explosions and
                        // its score is added. Otherwise the hit only makes a small explosion at
                        // the shot.
                        if(boss1.takeHit())
                        {
                            boss1.setAlive(false);
                            setScore(score + boss1.getScore());
                            level.spawnExplosion(boss1.getX(), boss1.getY(), Util.randomInt(5, 12));
                            level.spawnExplosion(boss1.getX() + boss1.getWidth(), boss1.getY(), Util.randomInt(5, 12));
                            level.spawnExplosion(boss1.getX(), boss1.getY() + boss1.getHeight(), Util.randomInt(5, 12));
                            level.spawnExplosion(boss1.getX() + boss1.getWidth(), boss1.getY() + boss1.getHeight(), Util.randomInt(5, 12));
                            level.spawnExplosion(boss1.getCenterX(), boss1.getCenterY(), 12);
                        } else
                        {
                            level.spawnExplosion(body.getCenterX(), body.getCenterY(), 5);
                        }
                    }

                    traceStep = 250;
                    for(int l8 = 0; l8 < level.getPatrols().length; l8++)
                    {
                        PatrolSprite patrolsprite2 = level.getPatrols()[l8];
                        // Patrol types 2, 3 and 4 and collected items cannot be shot. A shot type
                        // 0 item is destroyed without points.
                        if(patrolsprite2.isAlive() && patrolsprite2.isVisible() && patrolsprite2.getType() != 3 && patrolsprite2.getType() != 2 && patrolsprite2.getType() != 4 && !patrolsprite2.isCollected() && Util.rectsOverlap(patrolsprite2.getHitX(), patrolsprite2.getHitY(), patrolsprite2.getHitWidth(), patrolsprite2.getHitHeight(), body.getHitX(), body.getHitY(), body.getHitWidth(), body.getHitHeight()))
                        {
                            patrolsprite2.setAlive(false);
                            body.setAlive(false);
                            level.spawnExplosion(patrolsprite2.getCenterX(), patrolsprite2.getCenterY(), 3);
                            if(patrolsprite2.getType() != 0)
                            {
                                setScore(score + patrolsprite2.getScore());
                            }
                        }
                    }

                    traceStep = 260;
                    // A shot dies when its front point is in a solid cell (value 0).
                    int i9 = body.getFrontX() / 100 / 15;
                    int j9 = body.getFrontY() / 100 / 15;
                    if(level.getCellValue(i9, j9) == 0)
                    {
                        body.setAlive(false);
                        level.spawnExplosion(body.getCenterX(), body.getCenterY(), 2);
                    }
                    traceStep = 270;
                }

                String s = null;
                // flag6 marks a death. It starts true while a death is running, so the countdown
                // below can finish it. The player tests only run when no death is running and the
                // state is not 18.
                boolean flag6 = deathTimer > 0;
                traceStep = 280;
                if(!flag6 && state != 18)
                {
                    int k9 = level.getPatrols().length - 1;
                    while(k9 >= 0)
                    {
                        PatrolSprite patrolsprite3 = level.getPatrols()[k9];
                        if(!isNearPlayer(patrolsprite3))
                        {
                            k9--;
                            continue;
                        }
                        // Only the first near patrol found, scanning from the end, is handled. An
                        // uncollected type 0 gives points and a key; type 1 kills; types 2 and 3
                        // are exits; a collected type 0 or a type 4 does nothing.
                        if(patrolsprite3.getType() == 0 && !patrolsprite3.isCollected())
                        {
                            setScore(score + patrolsprite3.getScore());
                            save.setKeys(save.getKeys() + 1);
                            patrolsprite3.setCollected(true);
                        } else
                        if(patrolsprite3.getType() != 3 && patrolsprite3.getType() != 2)
                        {
                            if(patrolsprite3.getType() == 1)
                            {
                                flag6 = true;
                                s = "fixed thing";
                            }
                        } else
                        {
                            int l9 = save.getLevel();
                            // Next level: 1 goes to 2; 2 goes to 3 if the player is above world y
                            // 50000, else to 4; 3 to 5, 4 to 6, 5 to 7, 6 to 39, and any other
                            // level to 1. The level is advanced here, before the bonus screen, so
                            // a save taken on that screen restarts the new level.
                            save.setLevelAndStage(l9 == 1 ? 2 : l9 == 2 ? playerY < 50000 ? 3 : 4 : l9 == 3 ? 5 : l9 == 4 ? 6 : l9 == 5 ? 7 : l9 == 6 ? 39 : 1);
                            if(save.getKeys() > 5)
                            {
                                save.setKeys(5);
                            }
                            if(save.getKeys() > 0)
                            {
                                // The exit bonus is 5 to the power keys - 1, with keys capped at
                                // 5: 1, 5, 25, 125 or 625 points.
                                int k2 = 1;
                                for(int k5 = 1; k5 < save.getKeys(); k5++)
                                {
                                    k2 *= 5;
                                }

                                setScore(score + k2);
                            }
                            // State 18 then eases the player to the exit's y.
                            setState(18);
                            targetY = patrolsprite3.getY();
                        }
                        break;
                    }
                    traceStep = 290;
                    // Any near chaser, platform, boss or projectile kills. isNearPlayer ignores
                    // bodies that are not harmful or not visible.
                    for(int i10 = level.getChasers().length - 1; i10 >= 0; i10--)
                    {
                        if(isNearPlayer(level.getChasers()[i10]))
                        {
                            flag6 = true;
                            s = "rocketObj";
                            break;
                        }
                    }

                    for(int j10 = level.getPlatforms().length - 1; j10 >= 0; j10--)
                    {
                        if(isNearPlayer(level.getPlatforms()[j10]))
                        {
                            flag6 = true;
                            s = "floater";
                            break;
                        }
                    }

                    for(int k10 = level.getBosses().length - 1; k10 >= 0; k10--)
                    {
                        if(isNearPlayer(level.getBosses()[k10]))
                        {
                            flag6 = true;
                            s = "boss";
                            break;
                        }
                    }

                    traceStep = 300;
                    for(int l10 = level.getProjectiles().length - 1; l10 >= 0; l10--)
                    {
                        if(isNearPlayer(level.getProjectiles()[l10]))
                        {
                            flag6 = true;
                            s = "bullet";
                            break;
                        }
                    }

                    traceStep = 310;
                    // Terrain test over probes 1 to 9; probe 0 is not a collision point. Cell -1
                    // is empty, 0 is solid and kills, and 1 to 4 are slopes. Slopes are tested
                    // with l5 and k11, the probe's offset inside its tile in world units, 0..1499.
                    for(int i11 = 1; i11 < probes.length; i11++)
                    {
                        int l2 = probes[i11][0] / 100 / 15;
                        int i3 = probes[i11][1] / 100 / 15;
                        int j11 = level.getCellValue(l2, i3);
                        if(j11 == -1)
                        {
                            continue;
                        }
                        if(j11 == 0)
                        {
                            flag6 = true;
                            if(s == null)
                            {
                                (new StringBuffer("cegu ")).append(i11).toString();
                            }
                            break;
                        }
                        int l5 = probes[i11][0] - l2 * 100 * 15;
                        int k11 = probes[i11][1] - i3 * 100 * 15;
                        if(j11 == 2)
                        {
                            // Value 2 is solid below the anti-diagonal: an offset of (1000, 800)
                            // gives 1000 > 700, a hit.
                            flag6 |= l5 > 1500 - k11;
                            if(flag6 && s == null)
                            {
                                s = (new StringBuffer("SLB ")).append(i11).toString();
                            }
                        } else
                        if(j11 == 3)
                        {
                            // Value 3 is solid above the anti-diagonal: an offset of (300, 400)
                            // gives 300 < 1100, a hit.
                            flag6 |= l5 < 1500 - k11;
                            if(flag6 && s == null)
                            {
                                s = (new StringBuffer("SLT ")).append(i11).toString();
                            }
                        } else
                        if(j11 == 1)
                        {
                            // Value 1 is solid below the main diagonal: an offset of (200, 900) is
                            // a hit.
                            flag6 |= l5 < k11;
                            if(flag6 && s == null)
                            {
                                s = (new StringBuffer("BSB ")).append(i11).toString();
                            }
                        } else
                        if(j11 == 4)
                        {
                            // Value 4 is solid above the main diagonal: an offset of (900, 200) is
                            // a hit.
                            flag6 |= l5 > k11;
                            if(flag6 && s == null)
                            {
                                s = (new StringBuffer("BST ")).append(i11).toString();
                            }
                        }
                    }

                }
                traceStep = 320;
                // Level end: passing level.getEndX() during the finale adds the treasure bonus and
                // 1000 per life, records the high score and shows the end screen (state 8). lives
                // is put back because adding lives * 1000 crosses a thousand, and setScore would
                // otherwise add a life.
                if(finale && cameraX > level.getEndX())
                {
                    if(save.getKeys() > 5)
                    {
                        save.setKeys(5);
                    }
                    int l11 = lives;
                    if(save.getKeys() > 0)
                    {
                        int m11 = 1;
                        for(int n11 = 1; n11 < save.getKeys(); n11++)
                        {
                            m11 *= 5;
                        }

                        setScore(score + m11);
                    }
                    setScore(score + l11 * 1000);
                    lives = l11;
                    recordHighScore();
                    setState(8);
                }
                traceStep = 325;
                // While invulnerable, the player is drawn only on odd animCounter values, so it
                // blinks.
                if((state == 16 || state == 18) && (invulnerable == 0 || animCounter % 2 == 1))
                {
                    graphics1.drawImage(gerbilFrames[animFrame == 3 ? 1 : animFrame % 4], toPixels(playerX - cameraX), toPixels(playerY - cameraY), 20);
                } else
                if(state == 17)
                {
                    // Level-start animation: o11 grows 64 units per 100 of stateTimer up to 2560
                    // at 4000, and q11 grows 4 per 100 up to 160. The gerbil is drawn 2*o11 + q11
                    // - 6000 from the player: -6000 at the start and -720 from 4000 on. Three exit
                    // frames are drawn at o11, o11 - 1500 and o11 - 3000.
                    int o11 = stateTimer < 4000 ? (stateTimer / 100) << 6 : 2560;
                    int p11 = o11;
                    int q11 = stateTimer < 4000 ? (stateTimer / 100) << 2 : 160;
                    graphics1.drawImage(gerbilFrames[1], toPixels(((playerX - cameraX) + o11 + (p11 + q11)) - 6000), toPixels(playerY - cameraY), 20);
                    graphics1.drawImage(exitFrames[3], toPixels((playerX - cameraX) + o11), toPixels(playerY - cameraY), 20);
                    graphics1.drawImage(exitFrames[2], toPixels(((playerX - cameraX) + o11) - 1500), toPixels(playerY - cameraY), 20);
                    graphics1.drawImage(exitFrames[2], toPixels(((playerX - cameraX) + o11) - 3000), toPixels(playerY - cameraY), 20);
                    stateTimer += frameDelta;
                    // After 7000 units of stateTimer, control starts with a burst of explosions at
                    // probes 0 to 4 and to the left of probe 0.
                    if(stateTimer >= 7000)
                    {
                        setState(16);
                        for(int r11 = 0; r11 < 5; r11++)
                        {
                            level.spawnExplosion(probes[r11][0] - 900, probes[r11][1], Util.randomInt(5, 15));
                        }

                        level.spawnExplosion(probes[0][0] - 1500, probes[0][1] - 600, Util.randomInt(2, 15));
                        level.spawnExplosion(probes[0][0] - 1500, probes[0][1] + 600, Util.randomInt(2, 15));
                        level.spawnExplosion(probes[0][0] - 2200, probes[0][1] - 1200, Util.randomInt(2, 15));
                        level.spawnExplosion(probes[0][0] - 2200, probes[0][1] + 1200, Util.randomInt(2, 15));
                    }
                }
                // The banner is drawn in black, then in white one pixel up and right, on odd
                // animCounter frames only.
                if(extraLifeTicks > 0 && animCounter % 2 == 1)
                {
                    int s11 = viewWidth / 2;
                    graphics1.setColor(0);
                    graphics1.setFont(Util.getLargeFont());
                    graphics1.drawString("XTRA RODENT", s11, Util.getLargeFont().getHeight() << 1, 33);
                    graphics1.setColor(0xffffff);
                    graphics1.setFont(Util.getLargeFont());
                    graphics1.drawString("XTRA RODENT", s11 + 1, (Util.getLargeFont().getHeight() << 1) - 1, 33);
                    extraLifeTicks--;
                }
                if(state == 16 || state == 17)
                {
                    graphics1.drawImage(scoreImage, 0, 0, 20);
                    graphics1.drawImage(livesImage, 0, viewHeight - livesImage.getHeight(), 20);
                }
                // Exit overlays are drawn after the vertical move, so scrollDeltaY is added back
                // to place them where the tiles were copied.
                if(exitVisible)
                {
                    for(int t11 = level.getPatrols().length - 1; t11 >= 0; t11--)
                    {
                        PatrolSprite patrolsprite4 = level.getPatrols()[t11];
                        if(patrolsprite4.isVisible())
                        {
                            if(patrolsprite4.getType() == 3)
                            {
                                graphics1.drawImage(exitFrames[2], toPixels(patrolsprite4.getX() - cameraX), toPixels((patrolsprite4.getY() - cameraY) + scrollDeltaY), 20);
                            } else
                            if(patrolsprite4.getType() == 2)
                            {
                                graphics1.drawImage(exitFrames[1], toPixels(patrolsprite4.getX() - cameraX), toPixels((patrolsprite4.getY() - cameraY) + scrollDeltaY), 20);
                            }
                        }
                    }

                    // Only state 18 can push stateTimer this far: state 17 ends just past 7000,
                    // since frameDelta is at most 1000, and state 16 does not add to it.
                    if(stateTimer > 9000)
                    {
                        setState(2);
                        graphics.drawImage(viewImage, viewOffsetX, viewOffsetY, 20);
                        return;
                    }
                }
                traceStep = 330;
                // Invulnerability counts animation ticks, not frames.
                if(invulnerable > 0 && animTicked)
                {
                    invulnerable--;
                }
                traceStep = 340;
                // A death starts only when the player is not invulnerable, not already dying and
                // not in the finale. With lives left it enters state 19; otherwise it enters state
                // 21 and records the high score. setState clears deathTimer, so 7500 is set after
                // it.
                if(flag6 && invulnerable == 0 && deathTimer == 0 && !finale)
                {
                    if(lives > 0)
                    {
                        if(music != null)
                        {
                            music.restart();
                        }
                        setState(19);
                    } else
                    {
                        if(music != null)
                        {
                            music.restart();
                        }
                        setState(21);
                        recordHighScore();
                    }
                    // lives may become -1 here; setLives then leaves the display unchanged.
                    setLives(lives - 1);
                    deathTimer = 7500;
                    for(int u11 = 0; u11 < 8; u11++)
                    {
                        level.spawnExplosion(probes[u11][0], probes[u11][1], Util.randomInt(5, 15));
                    }

                }
                // The countdown stops at 1 rather than 0: 1 is the value that ends the death
                // below, and 0 means no death is running.
                if(deathTimer > 0)
                {
                    deathTimer -= frameDelta;
                    if(deathTimer <= 0)
                    {
                        deathTimer = 1;
                    }
                }
                // invulnerable was 0 when the death began and only counts down, so this runs on
                // the first frame deathTimer is 1. State 19 resumes play at the checkpoint; state
                // 21 goes to game over.
                if(flag6 && invulnerable == 0 && deathTimer == 1)
                {
                    if(state == 19)
                    {
                        deathTimer = 0;
                        setState(16);
                    } else
                    {
                        setState(9);
                    }
                    traceStep = 350;
                    resetToCheckpoint();
                    traceStep = 410;
                } else
                {
                    traceStep = 420;
                    // For each 1500 units of frameDelta, one tile of scroll, the current position
                    // overwrites the oldest trail entry. With ten entries the respawn point lags
                    // about ten tiles of scroll behind.
                    trailTime += frameDelta;
                    if(trailTime > 1500)
                    {
                        trailTime -= 1500;
                        trail[trailIndex][0] = playerX;
                        trail[trailIndex][1] = playerY;
                        trailIndex++;
                        if(trailIndex >= trail.length)
                        {
                            trailIndex = 0;
                        }
                    }
                    traceStep = 430;
                }
                graphics.drawImage(viewImage, viewOffsetX, viewOffsetY, 20);
                return;
            }
            // Non-world states only. On overflow stateTicks jumps to 32765 instead of going
            // negative, so the first-frame checks at 0 do not fire again.
            stateTicks++;
            if(stateTicks < 0)
            {
                stateTicks = 32765;
            }
            if(state == 2)
            {
                drawBonus(graphics);
                return;
            }
            if(state == 3)
            {
                drawMainMenu(graphics);
                return;
            }
            if(state == 8)
            {
                drawLevelEnd(graphics);
                return;
            }
            if(state == 7)
            {
                drawSplash();
                return;
            }
            if(state == 4)
            {
                drawOptionsMenu(graphics);
                return;
            }
            if(state == 22)
            {
                drawPauseMenu(graphics);
                return;
            }
            if(state == 9)
            {
                drawGameOver(graphics);
            }
        }
        catch(Throwable throwable)
        {
            String s1 = (new StringBuffer("Main loop trace: ")).append(traceStep).append(" ").append(throwable.getClass().toString()).append(" (").append(throwable.getMessage() != null ? throwable.getMessage() : "null msg").append(")").toString();
            System.err.println(s1);
            throw new RuntimeException(s1);
        }
    }

    /**
     * Treasure bonus screen (state 2), driven by stateTicks. Ticks 0-29 grow black rectangles over
     * the screen, 30-39 show a cleared screen, and 40-100 reveal the treasure row one slot per 10
     * ticks with a growing point count. After that the totals stay up until a key press loads the
     * next level and runs its intro.
     */
    private final void drawBonus(Graphics graphics)
    {
        traceStep = 7000;
        // Win music starts when the reveal begins; a non-zero result is reported and turns music
        // off.
        if(stateTicks == 40 && music != null)
        {
            showMusicError(music.playWinMusic());
        }
        // The layout is eight large lines plus a treasure sprite tall. If that exceeds the screen,
        // the spacing j1 is halved and two lines come off the estimate.
        int i1 = (Util.getLargeFont().getHeight() << 3) + treasureFrames[0].getHeight();
        int j1 = Util.getLargeFont().getHeight();
        if(i1 > screenHeight)
        {
            j1 >>= 1;
            i1 -= Util.getLargeFont().getHeight();
            i1 -= Util.getLargeFont().getHeight();
        }
        int k1 = (screenHeight - i1) / 2;
        int l1 = screenWidth / 2;
        // Four black rectangles laid out on the screen's thirds. As stateTicks rises, k5 and l6
        // shrink toward 0 and the rectangles grow.
        if(stateTicks < 30)
        {
            graphics.setColor(0);
            int i3 = screenWidth / 3 + 1;
            int j4 = screenHeight / 3 + 1;
            int k5 = (i3 * (30 - stateTicks)) / 30;
            int l6 = (j4 * (30 - stateTicks)) / 30;
            graphics.fillRect(k5, l6, i3 - k5, 2 * (j4 - l6));
            graphics.fillRect(i3 + k5, l6, 2 * (i3 - k5), 2 * (j4 - l6));
            graphics.fillRect(k5, l6 + j4 * 2, 2 * (i3 - k5), j4 - l6);
            graphics.fillRect(k5 + i3 * 2, l6 + j4 * 2, i3 - k5, j4 - l6);
            return;
        }
        if(stateTicks < 40)
        {
            clearScreen();
            return;
        }
        // Redraws only on multiples of 10: l2 runs from -1 at tick 40 to 5 at tick 100.
        if(stateTicks <= 100 && stateTicks % 10 == 0)
        {
            clearScreen();
            int l2 = stateTicks / 10 - 5;
            int j3 = (screenWidth - treasureFrames[0].getWidth() * 7) / 2;
            int k4 = k1 + Util.getLargeFont().getHeight();
            graphics.setFont(Util.getLargeFont());
            graphics.setColor(0x444444);
            graphics.drawString("TREASURE BONUS", l1, k4, 33);
            graphics.setColor(0xff88ff);
            graphics.drawString("TREASURE BONUS", l1 + 1, k4 - 1, 33);
            int i5 = k4 + j1;
            for(int l5 = 0; l5 < 5; l5++)
            {
                int i6 = 0;
                // Slot l5 shows frame 0 until revealed, then frame 2 if it is one of the collected
                // keys and frame 3 if not.
                if(l2 >= 0 && l2 >= l5)
                {
                    i6 = l5 >= save.getKeys() ? 3 : 2;
                }
                graphics.drawImage(treasureFrames[i6], j3 + (l5 * treasureFrames[0].getWidth() * 3) / 2, i5, 20);
            }

            i5 += treasureFrames[0].getHeight();
            i5 += j1;
            int j6 = i5 + Util.getLargeFont().getHeight();
            // The shown points are 5 to the power min(l2, keys - 1), or 0 before the first reveal
            // or with no keys. With 3 keys this shows 1, then 5, then 25 from l2 = 2 on.
            int j7 = l2 < 0 ? 0 : 1;
            if(save.getKeys() == 0)
            {
                j7 = 0;
            }
            for(int l7 = 1; l7 < save.getKeys() && l7 <= l2; l7++)
            {
                j7 *= 5;
            }

            graphics.setColor(0x444444);
            graphics.drawString((new StringBuffer()).append(j7).append(" POINTS").toString(), l1, j6, 33);
            graphics.setColor(0xff88ff);
            graphics.drawString((new StringBuffer()).append(j7).append(" POINTS").toString(), l1 + 1, j6 - 1, 33);
            return;
        }
        // The level in the save was already advanced when the exit was touched, so startLevel
        // loads the next one.
        if(stateTicks > 100)
        {
            if(isAnyKeyPressed())
            {
                startLevel(true, 0);
                setState(17);
                return;
            }
            int i2 = k1 + treasureFrames[0].getHeight();
            i2 += Util.getLargeFont().getHeight();
            i2 += Util.getLargeFont().getHeight();
            i2 += j1;
            i2 += j1;
            graphics.setFont(Util.getLargeFont());
            // 625 is the bonus for five keys, 5 to the power 4.
            if(save.getKeys() >= 5)
            {
                graphics.setColor(stateTicks % 20 < 10 ? 0x4444aa : 0);
                graphics.drawString("625 POINTS", l1, i2, 33);
                graphics.setColor(stateTicks % 20 < 10 ? 0xffffff : 0);
                graphics.drawString("625 POINTS", l1 + 1, i2 - 1, 33);
            }
            i2 += j1;
            i2 += Util.getLargeFont().getHeight();
            graphics.setColor(0x444444);
            graphics.drawString((new StringBuffer("TOTAL: ")).append(score).toString(), l1, i2, 33);
            graphics.setColor(0xff88ff);
            graphics.drawString((new StringBuffer("TOTAL: ")).append(score).toString(), l1 + 1, i2 - 1, 33);
            i2 += j1;
            i2 += Util.getLargeFont().getHeight();
            // gotExtraLife reflects the last setScore call, i.e. whether the exit bonus crossed a
            // thousand. While it is true, PRESS ANY KEY is not drawn.
            if(gotExtraLife)
            {
                graphics.setColor(stateTicks % 20 < 10 ? 0x4444aa : 0);
                graphics.drawString("XTRA RODENT", l1, i2, 33);
                graphics.setColor(stateTicks % 20 < 10 ? 0xffffff : 0);
                graphics.drawString("XTRA RODENT", l1 + 1, i2 - 1, 33);
                return;
            }
            graphics.setColor(0x444444);
            graphics.drawString("PRESS ANY KEY", l1, i2, 33);
            graphics.setColor(0xff88ff);
            graphics.drawString("PRESS ANY KEY", l1 + 1, i2 - 1, 33);
        }
    }

    /**
     * Closing screen (state 8) after the finale. The last world frame stays in viewImage while the
     * player sprite bounces around the view. From tick 75 a message scrolls along row 1 of the
     * view, one pixel per frame. Once it has passed, the treasure bonus, lives and total are
     * drawn, and a key press goes to game over.
     */
    private final void drawLevelEnd(Graphics graphics)
    {
        traceStep = 6000;
        // On the first frame the buffers are freed and buffers[0] is reused as a one-line picture
        // of the message, assembled from pieces. If that picture does not fit in memory, a
        // two-character message is used instead.
        if(stateTicks == 0)
        {
            buffers[0] = null;
            buffers[1] = null;
            Runtime.getRuntime().gc();
            clearScreen();
            StringBuffer buffer = new StringBuffer();
            buffer.append("An");
            buffer.append("d s");
            buffer.append("o, our f");
            buffer.append("urr");
            buffer.append("y he");
            buffer.append("ro fi");
            buffer.append("nall");
            buffer.append("y es");
            buffer.append("cap");
            buffer.append("ed the");
            buffer.append(" dre");
            buffer.append("aded c");
            buffer.append("ard");
            buffer.append("board ");
            buffer.append("tu");
            buffer.append("bes o");
            buffer.append("f Jo");
            buffer.append("hn '");
            buffer.append("Sn");
            buffer.append("ea");
            buffer.append("ky' D");
            buffer.append("oe. ");
            String s = buffer.toString();
            try
            {
                buffers[0] = Image.createImage(Util.getLargeFont().stringWidth(s) + 3, Util.getLargeFont().getHeight() + 2);
                bufferGraphics[0] = buffers[0].getGraphics();
            }
            catch(OutOfMemoryError outofmemoryerror)
            {
                Runtime.getRuntime().gc();
                s = ":)";
                buffers[0] = Image.createImage(Util.getLargeFont().stringWidth(s) + 3, Util.getLargeFont().getHeight() + 2);
                bufferGraphics[0] = buffers[0].getGraphics();
            }
            bufferGraphics[0].setColor(65535);
            bufferGraphics[0].fillRect(0, 0, buffers[0].getWidth(), buffers[0].getHeight());
            bufferGraphics[0].setFont(Util.getLargeFont());
            // drawStroke outlines the text in black; anchor 17 is HCENTER|TOP.
            drawStroke(bufferGraphics[0], s, 0xffffff, buffers[0].getWidth() / 2, 1, 17);
            scrollPos = 0;
        }
        // The player turns at the view's left edge and 6000 units short of its right edge, and
        // vertically between 500 units below the top and 1500 above the bottom. Vertical steps are
        // four fifths of verticalSpeed.
        if(!movingRight)
        {
            playerX -= horizontalSpeed;
            if(playerX < cameraX)
            {
                playerX = cameraX;
                movingRight = !movingRight;
            }
        } else
        {
            playerX += horizontalSpeed;
            if(playerX > (cameraX + viewWorldWidth) - 6000)
            {
                playerX = (cameraX + viewWorldWidth) - 6000;
                movingRight = !movingRight;
            }
        }
        if(movingUp)
        {
            playerY -= (verticalSpeed << 2) / 5;
            if(playerY < cameraY + 500)
            {
                playerY = cameraY + 500;
                movingUp = !movingUp;
            }
        } else
        {
            playerY += (verticalSpeed << 2) / 5;
            if(playerY > (cameraY + viewWorldHeight) - 1500)
            {
                playerY = (cameraY + viewWorldHeight) - 1500;
                movingUp = !movingUp;
            }
        }
        graphics.drawImage(viewImage, viewOffsetX, viewOffsetY, 20);
        // The player is drawn straight to the screen, not into viewImage, so it leaves no trail.
        graphics.drawImage(gerbilFrames[animFrame == 3 ? 1 : animFrame % 4], viewOffsetX + toPixels(playerX - cameraX), viewOffsetY + toPixels(playerY - cameraY), 20);
        if(scrollPos >= 0 && stateTicks > 75)
        {
            scrollPos++;
            // i1 is the width shown so far, at most the view width - 1, drawn so it ends at the
            // view's right edge. j1 is how much of the message has already passed the left edge.
            // l1 trims the piece so it stays inside buffers[0].
            int i1 = scrollPos;
            if(i1 >= viewImage.getWidth())
            {
                i1 = viewImage.getWidth() - 1;
            }
            int j1 = scrollPos - viewImage.getWidth();
            if(j1 < 0)
            {
                j1 = 0;
            }
            int l1 = i1;
            if(j1 + l1 >= buffers[0].getWidth() - 1)
            {
                l1 = (buffers[0].getWidth() - 1) - j1;
            }
            // Once the whole message has passed, scrollPos -1 stops the scroll and the summary is
            // drawn. A rejected drawRegion ends the scroll the same way.
            if(j1 >= buffers[0].getWidth() - 1)
            {
                scrollPos = -1;
            } else
            {
                try
                {
                    viewGraphics.drawRegion(buffers[0], j1, 0, l1, buffers[0].getHeight(), 0, viewImage.getWidth() - 1 - i1, 1, 20);
                }
                catch(IllegalArgumentException illegalargumentexception)
                {
                    scrollPos = -1;
                }
            }
            if(scrollPos == -1)
            {
                int k1 = viewImage.getHeight() / 2 - 2 * Util.getLargeFont().getHeight();
                int i2 = viewImage.getWidth() / 2;
                viewGraphics.setFont(Util.getLargeFont());
                drawStroke(viewGraphics, "TREASURE BONUS", 0xffffff, i2, k1, 33);
                int j2 = k1 + Util.getLargeFont().getHeight();
                // Recomputes the treasure bonus, 5 to the power keys - 1, for display only; the
                // score already includes it.
                int k2 = save.getKeys() > 0 ? 1 : 0;
                for(int i3 = 1; i3 < save.getKeys(); i3++)
                {
                    k2 *= 5;
                }

                drawStroke(viewGraphics, (new StringBuffer()).append(k2).append(" POINTS").toString(), 0xffffff, i2 + 1, j2 + 1, 33);
                j2 += Util.getLargeFont().getHeight();
                drawStroke(viewGraphics, "REMAINING LIVES", 0xffffff, i2 + 1, j2 + 1, 33);
                j2 += Util.getLargeFont().getHeight();
                drawStroke(viewGraphics, (new StringBuffer()).append(lives).append(" x 1000").toString(), 0xffffff, i2 + 1, j2 + 1, 33);
                j2 += Util.getLargeFont().getHeight();
                j2 += Util.getLargeFont().getHeight();
                j2 += Util.getLargeFont().getHeight();
                drawStroke(viewGraphics, (new StringBuffer("TOTAL: ")).append(score).toString(), 0xffffff, i2 + 1, j2 + 1, 33);
            }
        }
        // Keys are accepted only after the scroll has finished.
        if(scrollPos < 0 && isAnyKeyPressed())
        {
            setState(9);
        }
    }

    /**
     * Splash screen (state 7). Tick 0 frees the world images, then draws the splash picture and
     * starts menu music. The picture is upscaled in sixteen 32x32 pieces when a quarter of the
     * shorter screen side exceeds 32, and shown at its own size otherwise. Tick 24 adds an image
     * at the top right and the footer text. A key goes to the main menu after tick 25, or at once
     * on later visits, once firstSplash is cleared.
     */
    private final void drawSplash()
    {
        traceStep = 5000;
        if(stateTicks == 0)
        {
            clearScreen();
            traceStep = 5010;
            viewGraphics = null;
            bufferGraphics[0] = null;
            bufferGraphics[1] = null;
            viewImage = null;
            buffers[0] = null;
            buffers[1] = null;
            Runtime.getRuntime().gc();
loadSplash:
            {
                try
                {
                    try
                    {
                        int i1;
                        if(screenWidth < screenHeight)
                        {
                            i1 = screenWidth / 4;
                        } else
                        {
                            i1 = screenHeight / 4;
                        }
                        // i1 is a quarter of the shorter side, so the 4x4 grid of scaled pieces is
                        // 4*i1 square and fits the screen.
                        if(i1 > 32)
                        {
                            Image image = Image.createImage("/data/splash.png");
                            buffers[0] = Image.createImage(i1 << 2, i1 << 2);
                            bufferGraphics[0] = buffers[0].getGraphics();
                            bufferGraphics[0].setColor(0);
                            bufferGraphics[0].fillRect(0, 0, buffers[0].getWidth(), buffers[0].getHeight());
                            // The array serves as the 32x32 source and the i1 x i1 in-place
                            // target, which fits because i1 > 32.
                            int ai1[] = new int[i1 * i1];
                            for(int k3 = 0; k3 < 4; k3++)
                            {
                                for(int i4 = 0; i4 < 4; i4++)
                                {
                                    Image image1 = Image.createImage(image, i4 << 5, k3 << 5, 32, 32, 0);
                                    image1.getRGB(ai1, 0, 32, 0, 0, 32, 32);
                                    Image image2 = scaleBilinear(ai1, 32, 32, i1, i1);
                                    bufferGraphics[0].drawImage(image2, i4 * i1, k3 * i1, 20);
                                    // The screen is flushed after each piece, so the picture
                                    // builds up piece by piece.
                                    getGraphics().drawImage(buffers[0], (screenWidth - buffers[0].getWidth()) / 2, (screenHeight - buffers[0].getHeight()) / 2, 20);
                                    flushGraphics();
                                }

                            }

                            // Skips the unscaled fallback below, which is reached on small screens
                            // or when memory runs out.
                            break loadSplash;
                        }
                    }
                    catch(OutOfMemoryError outofmemoryerror)
                    {
                        bufferGraphics[0] = null;
                        buffers[0] = null;
                        Runtime.getRuntime().gc();
                    }
                    // The unscaled splash is also left in buffers[0], where drawMainMenu draws it
                    // as a background.
                    buffers[0] = Image.createImage("/data/splash.png");
                    getGraphics().drawImage(buffers[0], (screenWidth - buffers[0].getWidth()) / 2, (screenHeight - buffers[0].getHeight()) / 2, 20);
                    flushGraphics();
                }
                catch(Exception exception)
                {
                    throw new RuntimeException((new StringBuffer("Error loading resources: ")).append(exception.getClass()).append(" ").append(exception.getMessage()).toString());
                }
            }
            traceStep = 5020;
            if(music != null)
            {
                showMusicError(music.playMenuMusic());
            }
            traceStep = 5030;
        }
        // Footer text with a black outline, drawn once at tick 24 over the splash.
        if(stateTicks == 24)
        {
            try
            {
                traceStep = 5040;
                Image image3 = Image.createImage("/data/mis.png");
                Graphics graphics = getGraphics();
                graphics.drawImage(image3, screenWidth - image3.getWidth(), 0, 20);
                traceStep = 5050;
                graphics.setFont(Util.getSmallFont());
                String s1 = "(C) Nimbus 2010";
                // The version text comes from the MIDlet-Version application property.
                String s2 = (new StringBuffer("v")).append(midlet.getAppProperty("MIDlet-Version")).toString();
                int i3 = screenHeight - Util.getSmallFont().getHeight();
                drawStroke(graphics, s2, 0xffffff, screenWidth - Util.getSmallFont().stringWidth(s2) - 1, i3, 20);
                drawStroke(graphics, s1, 0xffffff, 1, i3, 20);
            }
            catch(IOException ioexception)
            {
                throw new RuntimeException((new StringBuffer("Error loading resources: ")).append(ioexception.getMessage()).toString());
            }
        }
        // Before tick 25 on the first visit, keys are ignored.
        if((stateTicks > 25 || !firstSplash) && isAnyKeyPressed())
        {
            firstSplash = false;
            setState(3);
        }
    }

    /**
     * Game over (state 9). Tick 0 starts the game-over music. Without a new high score it draws
     * the score and stored high score once. With a new high score it redraws every frame: the
     * colours swap every 15 ticks and a triangle's corners run around the screen border. A key
     * after tick 15 returns to the splash.
     */
    private final void drawGameOver(Graphics graphics)
    {
        traceStep = 1000;
        if(stateTicks == 0)
        {
            clearScreen();
            if(music != null)
            {
                showMusicError(music.playGameOverMusic());
            }
            traceStep = 1010;
        }
        if(stateTicks == 0 && !newHighScore)
        {
            traceStep = 1020;
            graphics.setColor(0xffffff);
            int i1 = screenWidth / 2;
            int j1 = screenHeight / 2 - 3 * Util.getLargeFont().getHeight();
            graphics.setFont(Util.getLargeFont());
            graphics.drawString("GAME OVER", i1, j1, 17);
            j1 += Util.getLargeFont().getHeight();
            j1 += Util.getLargeFont().getHeight();
            graphics.drawString((new StringBuffer("SCORE: ")).append(score).toString(), i1, j1, 17);
            j1 += Util.getLargeFont().getHeight();
            j1 += Util.getLargeFont().getHeight();
            // Offset 2 in the save holds the high score written by recordHighScore.
            graphics.drawString((new StringBuffer("HI SCORE: ")).append(save.readInt24(2)).toString(), i1, j1, 17);
        }
        if(newHighScore)
        {
            int j2 = 0xff0000;
            int k1 = 0xffffff;
            if(stateTicks / 15 % 2 == 0)
            {
                j2 = 0xffffff;
                k1 = 0xff0000;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // The corners start 0, 30 and 63 steps round the 100-step border and each moves one
            // step per tick.
            int ai1[] = edgeCoordinates(stateTicks % 100, 100);
            int ai2[] = edgeCoordinates((stateTicks + 30) % 100, 100);
            int ai3[] = edgeCoordinates((stateTicks + 63) % 100, 100);
            graphics.setColor(k1);
            graphics.fillTriangle(ai1[0], ai1[1], ai2[0], ai2[1], ai3[0], ai3[1]);
            int k2 = screenWidth / 2;
            int l2 = screenHeight / 2 - 2 * Util.getLargeFont().getHeight();
            graphics.setColor(j2);
            graphics.setFont(Util.getLargeFont());
            graphics.drawString("NEW HI SCORE", k2, l2, 17);
            l2 += Util.getLargeFont().getHeight();
            l2 += Util.getLargeFont().getHeight();
            graphics.drawString((new StringBuffer()).append(score).toString(), k2, l2, 17);
        }
        if(stateTicks > 15 && isAnyKeyPressed())
        {
            newHighScore = false;
            setState(7);
        }
    }

    // point on the screen border, walked around clockwise in four sides of 25 steps
    private final int[] edgeCoordinates(int i1, int j1)
    {
        // l1 is the step within the current side. Each side scales it by (side << 10)/25 and then
        // /1024, about side*l1/25: a screen height of 208 at step 10 gives 212992/25 = 8519, then
        // 85190/1024 = 83.
        int l1 = i1 % 25;
        if(i1 < 25)
        {
            int ai1[] = new int[2];
            // Steps 0-24: left edge, x 0, rising from the bottom.
            ai1[1] = screenHeight - (screenHeight << 10) / 25 * l1 / 1024;
            return ai1;
        }
        if(i1 < 50)
        {
            int ai2[] = new int[2];
            // Steps 25-49: top edge, y 0, left to right.
            ai2[0] = (screenWidth << 10) / 25 * l1 / 1024;
            return ai2;
        }
        if(i1 < 75)
        {
            // Steps 50-74: right edge, top to bottom.
            return (new int[] {
                screenWidth, (screenHeight << 10) / 25 * l1 / 1024
            });
        } else
        {
            // Steps 75-99: bottom edge, right to left.
            return (new int[] {
                screenWidth - (screenWidth << 10) / 25 * l1 / 1024, screenHeight
            });
        }
    }

    /**
     * Main menu (state 3). Tick 0 draws the background and a black box and picks the starting
     * entry. Later frames handle keys and redraw only the highlighted entry unless something
     * changed. The entries are NEW GAME, CONTINUE (grey and skipped without saved progress),
     * SETTINGS and EXIT.
     */
    private final void drawMainMenu(Graphics graphics)
    {
        traceStep = 2000;
        boolean flag = false;
        if(stateTicks == 0)
        {
            flag = true;
            clearScreen();
            // buffers[0] holds the splash picture left by drawSplash, when there is one.
            if(buffers[0] != null)
            {
                graphics.drawImage(buffers[0], (screenWidth - buffers[0].getWidth()) / 2, (screenHeight - buffers[0].getHeight()) / 2, 20);
            }
            traceStep = 2010;
            int i1 = Util.getLargeFont().getHeight() * 5;
            int j1 = (Util.getLargeFont().stringWidth("SETTINGS...") * 5) / 4;
            graphics.setColor(0);
            graphics.fillRoundRect((screenWidth - j1) / 2, (screenHeight - i1) / 2, j1, i1, Util.getLargeFont().getHeight(), Util.getLargeFont().getHeight());
            // Returning from the options lands on SETTINGS. Otherwise the menu starts on CONTINUE
            // when there is progress, else on NEW GAME.
            if(menuSelection == 200)
            {
                menuSelection = 2;
            } else
            {
                menuSelection = save.hasProgress() ? 1 : 0;
            }
            graphics.setFont(Util.getSmallFont());
            drawStroke(graphics, "software.nimbus.example", 0xffffff, screenWidth / 2, screenHeight - Util.getSmallFont().getHeight(), 17);
        } else
        {
            traceStep = 2020;
            // The exit screen is showing, so any key quits the MIDlet.
            if(menuSelection == 400)
            {
                traceStep = 2030;
                if(isAnyKeyPressed())
                {
                    midlet.quit();
                }
            } else
            {
                traceStep = 2040;
                if(isUpJustPressed())
                {
                    menuSelection--;
                    // Landing on CONTINUE without progress steps once more in the same direction;
                    // the wrap below keeps the range 0..3.
                    if(menuSelection == 1 && !save.hasProgress())
                    {
                        menuSelection--;
                    }
                    flag = true;
                } else
                if(isDownJustPressed())
                {
                    menuSelection++;
                    if(menuSelection == 1 && !save.hasProgress())
                    {
                        menuSelection++;
                    }
                    flag = true;
                }
                if(menuSelection < 0)
                {
                    menuSelection = 3;
                }
                if(menuSelection > 3)
                {
                    menuSelection = 0;
                }
                if(isFireJustPressed() || isRightJustPressed())
                {
                    if(menuSelection == 0)
                    {
                        resetGame();
                        return;
                    }
                    if(menuSelection == 1)
                    {
                        int l1 = 0;
                        newHighScore = false;
                        try
                        {
                            if(!save.hasProgress())
                            {
                                l1 = 10;
                                resetGame();
                            } else
                            {
                                // A set finished flag means saveGame wrote a full snapshot. The
                                // level is loaded again, then score, lives, invulnerability,
                                // trail, positions and the actor state from level.decode are put
                                // back, and play resumes in state 16. l1 records how far the
                                // restore got, for the error message.
                                if(save.isFinished())
                                {
                                    l1 = 30;
                                    int j4 = save.getKeys();
                                    startLevel(false, 2);
                                    // startLevel zeroed the key count, so the saved count, read
                                    // before that call, is put back.
                                    save.setKeys(j4);
                                    score = save.readInt24(31);
                                    lives = save.getLives();
                                    // Repaints the HUD images with the restored values.
                                    setScore(score);
                                    setLives(lives);
                                    invulnerable = save.getInvulnerability();
                                    trailIndex = save.getTrailIndex();
                                    l1 = 40;
                                    int k4 = 38;
                                    animCounter = save.readInt24(38);
                                    k4 += 3;
                                    playerX = save.readInt24(41);
                                    k4 += 3;
                                    playerY = save.readInt24(44);
                                    k4 += 3;
                                    cameraX = playerX;
                                    // Camera and buffer are placed from the player by the same
                                    // relations as in resetToCheckpoint. When cameraY lies on a
                                    // tile boundary, the buffer starts one tile higher, so cameraY
                                    // - bufferWorldY is 1500 rather than 0. startLevel already
                                    // requested the full buffer repaint.
                                    cameraY = (playerY - viewWorldHeight / 2) + 700;
                                    bufferWorldX = cameraX - cameraX % 1500;
                                    bufferWorldY = cameraY - cameraY % 1500;
                                    if(bufferWorldY == cameraY)
                                    {
                                        bufferWorldY -= 1500;
                                    }
                                    bufferTileX = bufferWorldX / 1500;
                                    bufferTileY = bufferWorldY / 1500;
                                    l1 = 50;
                                    // Ten trail pairs follow the player fields in the save, three
                                    // bytes per value.
                                    for(int k6 = 0; k6 < 10; k6++)
                                    {
                                        trail[k6][0] = save.readInt24(k4);
                                        k4 += 3;
                                        trail[k6][1] = save.readInt24(k4);
                                        k4 += 3;
                                    }

                                    updateProbes();
                                    l1 = 60;
                                    level.decode(save);
                                    l1 = 70;
                                    setState(16);
                                    return;
                                }
                                l1 = 20;
                                // Without a snapshot, the level restarts from its beginning with
                                // the saved score, lives and invulnerability.
                                startLevel(true, 1);
                                score = save.readInt24(31);
                                lives = save.getLives();
                                setScore(score);
                                setLives(lives);
                                invulnerable = save.getInvulnerability();
                                setState(17);
                            }
                        }
                        catch(Exception exception)
                        {
                            throw new RuntimeException((new StringBuffer("Error restoring level. Trace: ")).append(l1).toString());
                        }
                    } else
                    {
                        if(menuSelection == 2)
                        {
                            setState(4);
                            return;
                        }
                        if(menuSelection == 3)
                        {
                            // 400 marks the exit screen, so later frames only wait for a key to
                            // quit.
                            menuSelection = 400;
                            try
                            {
                                Graphics graphics1 = getGraphics();
                                graphics1.setColor(0x88ff);
                                graphics1.fillRect(0, 0, screenWidth, screenHeight);
                                Image image = Image.createImage("/data/mg.png");
                                int k1 = (Util.getDefaultFont().getHeight() << 2) + Util.getLargeFont().getHeight() + image.getHeight();
                                int i2 = screenWidth / 2;
                                int j2 = (screenHeight - k1) / 2;
                                // Content taller than the screen starts at the top.
                                if(j2 < 0)
                                {
                                    j2 = 0;
                                }
                                graphics1.setFont(Util.getDefaultFont());
                                drawStroke(graphics1, state == 3 ? "Thank you for playing!" : "", 0xffffff, i2, j2, 17);
                                j2 += Util.getDefaultFont().getHeight();
                                drawStroke(graphics1, "Visit also:", 0xffffff, i2, j2, 17);
                                j2 += Util.getDefaultFont().getHeight();
                                drawStroke(graphics1, "The Music of NIMBUS", 0xffffff, i2, j2, 17);
                                j2 += Util.getDefaultFont().getHeight();
                                j2 += Util.getDefaultFont().getHeight() / 2;
                                graphics1.drawImage(image, i2 - image.getWidth() / 2, j2, 20);
                                j2 += image.getHeight();
                                j2 += Util.getDefaultFont().getHeight() / 2;
                                graphics1.setFont(Util.getLargeFont());
                                drawStroke(graphics1, "www.nimbus.example", 0xffffff, i2, j2, 17);
                                flushGraphics();
                                return;
                            }
                            catch(IOException ioexception)
                            {
                                throw new RuntimeException((new StringBuffer("Error loading resources: ")).append(ioexception.getClass()).append(" ").append(ioexception.getMessage()).toString());
                            }
                            catch(OutOfMemoryError outofmemoryerror)
                            {
                                Runtime.getRuntime().gc();
                                return;
                            }
                        }
                    }
                    return;
                }
            }
        }
        traceStep = 2050;
        // On ordinary frames only the highlighted entry is redrawn. Its colour switches between
        // green and yellow every two animation ticks.
        for(int k2 = 0; k2 < 4; k2++)
        {
            int l2 = menuSelection != k2 ? 0xffffff : animCounter % 4 > 1 ? 65280 : 0xffff00;
            if(k2 == 1 && !save.hasProgress())
            {
                l2 = 0x888888;
            }
            if(!flag && menuSelection != k2)
            {
                continue;
            }
            int i3 = screenWidth / 2;
            int j3 = screenHeight / 2 + (k2 - 1) * Util.getLargeFont().getHeight();
            String s = null;
            if(k2 == 0)
            {
                s = "NEW GAME";
            } else
            if(k2 == 1)
            {
                s = "CONTINUE";
            } else
            if(k2 == 2)
            {
                s = "SETTINGS...";
            } else
            if(k2 == 3)
            {
                s = "EXIT";
            }
            graphics.setFont(Util.getLargeFont());
            graphics.setColor(l2);
            graphics.drawString(s, i3, j3, 33);
        }

    }

    /**
     * Options (state 4): six entries of two lines each, fully redrawn on any change. FIRE or RIGHT
     * raises a value and LEFT lowers it.
     */
    private final void drawOptionsMenu(Graphics graphics)
    {
        traceStep = 3000;
        boolean flag = false;
        // The first frame selects the Main Menu entry and clears the screen; the full draw follows
        // below.
        if(stateTicks == 0)
        {
            flag = true;
            menuSelection = 0;
            clearScreen();
        } else
        {
            if(isUpJustPressed())
            {
                menuSelection--;
                flag = true;
            } else
            if(isDownJustPressed())
            {
                menuSelection++;
                flag = true;
            }
            if(menuSelection < 0)
            {
                menuSelection = 5;
            }
            if(menuSelection >= 6)
            {
                menuSelection = 0;
            }
            // FIRE, LEFT and RIGHT all act on the selected entry; only the zoom and pause-key
            // entries tell them apart.
            if(isFireJustPressed() || isLeftJustPressed() || isRightJustPressed())
            {
                flag = true;
                if(menuSelection == 0)
                {
                    // 200 tells drawMainMenu to come back on SETTINGS.
                    menuSelection = 200;
                    setState(3);
                    return;
                }
                if(menuSelection == 1)
                {
                    int i1 = save.getZoomSetting();
                    // Settings run 0..127, which gives zoom up to 140 through s + 13. When the
                    // screen cannot go above zoom 15, setting 1 would equal setting 2, so it is
                    // skipped in both directions.
                    boolean flag1 = computeMaxZoom() > 15;
                    if((isRightJustPressed() || isFireJustPressed()) && i1 < 127)
                    {
                        i1++;
                        if(i1 == 1 && !flag1)
                        {
                            i1 = 2;
                        }
                    } else
                    if(i1 > 0 && isLeftJustPressed())
                    {
                        i1--;
                        if(i1 == 1 && !flag1)
                        {
                            i1 = 0;
                        }
                    }
                    save.setZoomSetting(i1);
                    updateZoom();
                } else
                if(menuSelection == 2)
                {
                    // Smoothing changes how sprites are scaled, so the sprite set is marked to be
                    // built again.
                    gerbilFrames = null;
                    save.setSmoothing(!save.isSmoothing());
                } else
                if(menuSelection == 3)
                {
                    save.setSwapY(!save.isSwapY());
                } else
                if(menuSelection == 4)
                {
                    // Turning music on starts the player and the menu tune, reporting NO MIDI or
                    // an error code. Turning it off stops and drops the player.
                    save.setMusicEnabled(!save.isMusicEnabled());
                    if(save.isMusicEnabled())
                    {
                        traceStep = 3100;
                        startMusic();
                        traceStep = 3110;
                        if(music != null)
                        {
                            if(!music.isMidiSupported())
                            {
                                showMusicError(-7777);
                            } else
                            {
                                showMusicError(music.playMenuMusic());
                            }
                        }
                    } else
                    {
                        traceStep = 3120;
                        if(music != null)
                        {
                            music.stopMusic();
                        }
                        stopMusic();
                        traceStep = 3130;
                    }
                } else
                if(menuSelection == 5)
                {
                    // The pause key cycles 0..4: FIRE and RIGHT step forward, LEFT steps back.
                    int j1 = save.getPauseKey();
                    if(isRightJustPressed() || isFireJustPressed())
                    {
                        j1++;
                    } else
                    {
                        j1--;
                    }
                    if(j1 < 0)
                    {
                        j1 = 4;
                    }
                    if(j1 > 4)
                    {
                        j1 = 0;
                    }
                    save.setPauseKey(j1);
                }
            }
        }
        if(flag)
        {
            traceStep = 3200;
            Font font = null;
            String s = (new StringBuffer("Max Non-Scaled ")).append(scaleByZoom(100)).append("% ").append(computeViewSize(zoom)).append("x").append(computeViewSize(zoom)).toString();
            // Uses the largest font that fits twelve lines in the height and the sample label in
            // the width.
            if((Util.getLargeFont().getHeight() * 6 << 1) < screenHeight && Util.getLargeFont().stringWidth(s) < screenWidth)
            {
                font = Util.getLargeFont();
            } else
            if((Util.getDefaultFont().getHeight() * 6 << 1) < screenHeight && Util.getDefaultFont().stringWidth(s) < screenWidth)
            {
                font = Util.getDefaultFont();
            } else
            {
                font = Util.getSmallFont();
            }
            // Twelve lines, two per entry, centred vertically.
            int j2 = (screenHeight - (font.getHeight() * 6 << 1)) / 2;
            int k2 = screenWidth / 2;
            int l2 = 0xffff00;
            int i3 = 0xffffff;
            clearScreen();
            // Highlight: font-height lines of darkening blue, drawn inward from the top and from
            // the bottom of the selected entry's two-line band.
            for(int j3 = 0; j3 < font.getHeight(); j3++)
            {
                graphics.setColor(128 - j3 * (64 / font.getHeight()));
                graphics.drawLine(0, j2 + (font.getHeight() << 1) * menuSelection + j3, screenWidth, j2 + (font.getHeight() << 1) * menuSelection + j3);
                graphics.drawLine(0, (j2 + (font.getHeight() << 1) * (menuSelection + 1)) - 1 - j3, screenWidth, (j2 + (font.getHeight() << 1) * (menuSelection + 1)) - 1 - j3);
            }

            graphics.setFont(font);
            graphics.setColor(l2);
            graphics.drawString("Main Menu", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            graphics.drawString("<<<", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(l2);
            graphics.drawString("View Size", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            int l3 = save.getZoomSetting();
            String s1 = null;
            if(l3 == 0)
            {
                s1 = (new StringBuffer("Fullscreen ")).append(scaleByZoom(100)).append("% ").append(computeViewSize(zoom)).append("x").append(computeViewSize(zoom)).toString();
            } else
            if(l3 == 1)
            {
                s1 = s;
            } else
            if(zoom <= computeMaxZoom())
            {
                s1 = (new StringBuffer("Custom ")).append(scaleByZoom(100)).append("% ").append(computeViewSize(zoom)).append("x").append(computeViewSize(zoom)).toString();
            } else
            {
                // A custom zoom larger than the screen allows is labelled Overflow, in red.
                graphics.setColor(0xff0000);
                s1 = (new StringBuffer("Overflow ")).append(scaleByZoom(100)).append("% ").append(computeViewSize(zoom)).append("x").append(computeViewSize(zoom)).toString();
            }
            graphics.drawString(s1, k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(l2);
            graphics.drawString("View Resize Smoothing", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            // Whole multiples of 15 never use bilinear scaling, so the option reads as not needed.
            graphics.drawString(zoom % 15 == 0 ? "Not needed at current zoom" : save.isSmoothing() ? "Yes" : "No", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(l2);
            graphics.drawString("Swap 'Y' Control", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            graphics.drawString(save.isSwapY() ? "Yes" : "No", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(l2);
            graphics.drawString("Music", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            graphics.drawString(save.isMusicEnabled() ? "Active" : "Disabled", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(l2);
            graphics.drawString("Pause Key", k2, j2, 17);
            j2 += font.getHeight();
            graphics.setColor(i3);
            // Key values 1..4 are shown as A..D.
            graphics.drawString(save.getPauseKey() != 0 ? (new StringBuffer("Game '")).append((char)((65 + save.getPauseKey()) - 1)).append("' Key").toString() : "None", k2, j2, 17);
        }
    }

    /**
     * Draws s in colour i1 with a one-pixel black outline: four black copies offset left, right,
     * down and up, then the text on top.
     */
    private static void drawStroke(Graphics graphics, String s, int i1, int j1, int k1, int l1)
    {
        graphics.setColor(0);
        graphics.drawString(s, j1 + 1, k1, l1);
        graphics.drawString(s, j1 - 1, k1, l1);
        graphics.drawString(s, j1, k1 + 1, l1);
        graphics.drawString(s, j1, k1 - 1, l1);
        graphics.setColor(i1);
        graphics.drawString(s, j1, k1, l1);
    }

    /**
     * Pause (state 22). The first frame draws a black box over the frozen view and selects RESUME
     * (0). Later frames show RESUME and MAIN MENU, the selected one flashing. MAIN MENU saves the
     * game and returns to the splash.
     */
    private final void drawPauseMenu(Graphics graphics)
    {
        traceStep = 4000;
        if(stateTicks != 0)
        {
            int i1 = screenWidth / 2;
            int j1 = screenHeight / 2 - Util.getLargeFont().getHeight();
            graphics.setFont(Util.getLargeFont());
            graphics.setColor(menuSelection == 1 ? 0xffffff : animCounter % 4 > 1 ? 65280 : 0xffff00);
            graphics.drawString("RESUME", i1, j1, 17);
            j1 += Util.getLargeFont().getHeight();
            graphics.setColor(menuSelection == 0 ? 0xffffff : animCounter % 4 > 1 ? 65280 : 0xffff00);
            graphics.drawString("MAIN MENU", i1, j1, 17);
            if(isUpJustPressed() || isDownJustPressed())
            {
                // With two entries, up and down both toggle.
                menuSelection = 1 - menuSelection;
            } else
            if(isFireJustPressed() || isRightJustPressed())
            {
                if(menuSelection == 0)
                {
                    setState(16);
                } else
                {
                    // saveGame treats pause as state 16, so it saves the running level.
                    saveGame();
                    setState(7);
                }
            }
        } else
        {
            int j2 = Util.getLargeFont().getHeight() * 3;
            int k2 = (Util.getLargeFont().stringWidth("MAIN MENU") * 3) / 2;
            graphics.setColor(0);
            graphics.fillRoundRect((screenWidth - k2) / 2, (screenHeight - j2) / 2, k2, j2, Util.getLargeFont().getHeight(), Util.getLargeFont().getHeight());
            menuSelection = 0;
        }
    }

    /**
     * Respawn: moves the player to the oldest trail entry and shifts the probes by the same
     * distance. It then refills the trail, places camera and buffer around the player, gives 24
     * ticks of invulnerability, requests a full buffer repaint and resets every boss.
     */
    private final void resetToCheckpoint()
    {
        int i1 = playerX - trail[trailIndex][0];
        int j1 = playerY - trail[trailIndex][1];
        playerX -= i1;
        playerY -= j1;
        for(int k1 = 0; k1 < probes.length; k1++)
        {
            probes[k1][0] -= i1;
            probes[k1][1] -= j1;
        }

        for(int l1 = 0; l1 < trail.length; l1++)
        {
            trail[l1][0] = playerX;
            trail[l1][1] = playerY;
        }

        cameraX = playerX;
        // The same relation as in startLevel: player y + 700 at the view's vertical centre, with
        // the player at the view's left edge.
        cameraY = (playerY - viewWorldHeight / 2) + 700;
        // The origin is rounded toward zero to a multiple of 1500, which keeps the world position
        // equal to the tile index times 1500.
        bufferWorldX = cameraX - cameraX % 1500;
        bufferWorldY = cameraY - cameraY % 1500;
        bufferTileX = bufferWorldX / 1500;
        bufferTileY = bufferWorldY / 1500;
        invulnerable = 24;
        redrawBuffer = true;
        for(int k2 = level.getBosses().length - 1; k2 >= 0; k2--)
        {
            Boss boss = level.getBosses()[k2];
            boss.reset();
        }

    }

    /**
     * True when a harmful, visible body's hit box contains any of probes 1 to 9. The four early
     * tests reject boxes outside the probes' extent: probe 1 is the leftmost, 2 the rightmost, 3
     * the top and 4 a lowest point.
     */
    private final boolean isNearPlayer(Body body)
    {
        if(!body.harmful || !body.isVisible())
        {
            return false;
        }
        if(body.getHitX() > probes[2][0])
        {
            return false;
        }
        if(body.getHitX() + body.getHitWidth() < probes[1][0])
        {
            return false;
        }
        if(body.getHitY() > probes[4][1])
        {
            return false;
        }
        if(body.getHitY() + body.getHitHeight() < probes[3][1])
        {
            return false;
        }
        for(int i1 = 1; i1 < probes.length; i1++)
        {
            if(body.getHitX() <= probes[i1][0] && body.getHitY() <= probes[i1][1] && body.getHitX() + body.getHitWidth() >= probes[i1][0] && body.getHitY() + body.getHitHeight() >= probes[i1][1])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Game loop on the thread started by the constructor. It polls about every 5 ms. When
     * frameInterval ms have passed it computes frameDelta, advances the animation clock, samples
     * keys, derives the speeds and renders one frame. It runs while running is true.
     */
    public final void run()
    {
        while(running)
        {
            now = System.currentTimeMillis();
            // Re-arms firing 100 ms after the last shot, once fire is released. This check runs on
            // every poll, not only on frames.
            if(now - lastShotTime > 100L && state == 16 && !canShoot && !isFireHeld())
            {
                canShoot = true;
            }
            if(now - lastFrameTime >= frameInterval)
            {
                // Elapsed ms are scaled so a 40 ms frame at frameInterval 40 gives 125. On the
                // first frame lastFrameTime is 0, so the int cast of the large product can give
                // any value; the clamp below turns anything outside 0..1000 into 1000.
                frameDelta = (int)((now - lastFrameTime) * 1000L) / (frameInterval << 3);
                animTime = (int)(animTime + (now - lastFrameTime));
                // A gap over 1000 ms, or a negative one, restarts the animation clock instead of
                // catching up.
                if(animTime < 0 || animTime > 1000)
                {
                    animTime = 0;
                }
                // animCounter advances at most once per frame; the loop drops any extra whole 150
                // ms periods.
                if(animTime > 150)
                {
                    animCounter++;
                    if(animCounter >= 0x1ffffff)
                    {
                        animCounter = 0;
                    }
                    while(animTime > 150)
                    {
                        animTime -= 150;
                    }
                }
                animFrame = animCounter % 4;
                lastFrameTime = now;
                // prevKeys takes last frame's sample before the new one is read; the just-pressed
                // tests compare the two.
                prevKeys = keys;
                keys = getKeyStates();
                if(frameDelta > 1000 || frameDelta < 0)
                {
                    frameDelta = 1000;
                }
                horizontalSpeed = (frameDelta * 200) / 100;
                verticalSpeed = (frameDelta * 170) / 100;
                renderFrame(getGraphics());
                flushGraphics();
            }
            // A player that reports MIDI as unsupported is dropped and the music option turned
            // off.
            if(music != null && !music.isMidiSupported())
            {
                music = null;
                save.setMusicEnabled(false);
            }
            try
            {
                Thread.sleep(5L);
            }
            catch(InterruptedException interruptedexception) { }
        }
    }

    private final boolean isFireHeld()
    {
        return (keys & FIRE_PRESSED) != 0;
    }

    /**
     * The just-pressed tests check that a key is down in this frame's sample and up in the
     * previous one, so a held key counts once.
     */
    private final boolean isLeftJustPressed()
    {
        return (keys & LEFT_PRESSED) != 0 && (prevKeys & LEFT_PRESSED) == 0;
    }

    private final boolean isRightJustPressed()
    {
        return (keys & RIGHT_PRESSED) != 0 && (prevKeys & RIGHT_PRESSED) == 0;
    }

    private final boolean isUpJustPressed()
    {
        return (keys & UP_PRESSED) != 0 && (prevKeys & UP_PRESSED) == 0;
    }

    private final boolean isDownJustPressed()
    {
        return (keys & DOWN_PRESSED) != 0 && (prevKeys & DOWN_PRESSED) == 0;
    }

    private final boolean isFireJustPressed()
    {
        return (keys & FIRE_PRESSED) != 0 && (prevKeys & FIRE_PRESSED) == 0;
    }

    /**
     * Any just-pressed fire or direction key counts; the GAME keys do not.
     */
    private final boolean isAnyKeyPressed()
    {
        return isFireJustPressed() || isLeftJustPressed() || isRightJustPressed() || isUpJustPressed() || isDownJustPressed();
    }

    /**
     * Clears the started and finished flags, then writes score to offset 2 when it beats the
     * stored high score. That also sets newHighScore for the game-over screen.
     */
    private final void recordHighScore()
    {
        save.setStarted(false);
        save.setFinished(false);
        if(score > save.readInt24(2))
        {
            save.writeInt24(2, score);
            newHighScore = true;
        }
    }

    /**
     * Code 0 means success and does nothing. Any other code shows NO MIDI for -7777 or the number
     * otherwise, stops the player, turns the music option off and blocks the calling thread for 3
     * seconds while the message stays up.
     */
    private final void showMusicError(int i1)
    {
        if(i1 != 0)
        {
            clearScreen();
            Graphics graphics = getGraphics();
            graphics.setFont(Util.getLargeFont());
            graphics.setColor(0xff0000);
            if(i1 == -7777)
            {
                graphics.drawString("NO MIDI", screenWidth / 2, screenHeight / 2 - Util.getLargeFont().getHeight(), 33);
            } else
            {
                graphics.drawString((new StringBuffer("Error (")).append(i1).append(")").toString(), screenWidth / 2, screenHeight / 2 - Util.getLargeFont().getHeight(), 33);
            }
            graphics.setFont(Util.getDefaultFont());
            if(i1 == -7777)
            {
                graphics.drawString("Music not supported on your device.", screenWidth / 2, screenHeight / 2 + Util.getLargeFont().getHeight(), 33);
            } else
            {
                graphics.drawString("Music will be disabled.", screenWidth / 2, screenHeight / 2 + Util.getLargeFont().getHeight(), 33);
            }
            flushGraphics();
            stopMusic();
            save.setMusicEnabled(false);
            try
            {
                Thread.sleep(3000L);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Writes the save according to the state, with pause counted as 16. The finale, closing screen
     * and game over clear started and finished. The bonus screen stores score and lives with
     * started set, so CONTINUE starts the next level. Other non-world states write nothing. State
     * 18 stores score, lives and invulnerability with started set, for a restart from the level's
     * beginning. States 16, 17 and 19 write a full snapshot and set finished last.
     */
    public final void saveGame()
    {
        int i1 = state;
        if(state == 22)
        {
            state = 16;
        }
        if(finale || state == 8)
        {
            save.setStarted(false);
            save.setFinished(false);
            return;
        }
        if(state == 21 || state == 9)
        {
            save.setStarted(false);
            save.setFinished(false);
            return;
        }
        if(state == 2)
        {
            save.writeInt24(31, score);
            save.setLives(lives);
            save.setInvulnerability(0);
            save.setStarted(true);
            save.setFinished(false);
            return;
        }
        if((state & 0x10) == 0)
        {
            return;
        }
        save.writeInt24(31, score);
        save.setLives(lives);
        save.setInvulnerability(invulnerable);
        if(state != 16 && state != 17 && state != 19)
        {
            save.setFinished(false);
            save.setStarted(true);
            return;
        }
        save.setStarted(false);
        save.setFinished(false);
        // A dying player is saved at the respawn point with the usual 24 ticks of invulnerability.
        if(state == 19)
        {
            resetToCheckpoint();
            save.setInvulnerability(24);
        }
        save.setTrailIndex(trailIndex);
        // The layout is read back by drawMainMenu: 31 score, 38 animCounter, 41 and 44 player,
        // 47..106 trail.
        int j1 = 38;
        save.writeInt24(38, animCounter);
        j1 += 3;
        save.writeInt24(41, playerX);
        j1 += 3;
        save.writeInt24(44, playerY);
        j1 += 3;
        for(int k1 = 0; k1 < 10; k1++)
        {
            save.writeInt24(j1, trail[k1][0]);
            j1 += 3;
            save.writeInt24(j1, trail[k1][1]);
            j1 += 3;
        }

        level.encode(save);
        // finished is set only after every field and level.encode are written; started and finished
        // are both false while writing.
        save.setStarted(false);
        save.setFinished(true);
        state = i1;
    }
}
