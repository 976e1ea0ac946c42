/*
 * Runs a metronome's whole user interface on one full-screen GameCanvas. The constructor checks
 * the bundled images, builds the credits text and starts a frame thread running run(), which every
 * frame dispatches on mode to the splash, promo, menu, tempo-entry or credits drawing and then
 * flushes the buffer. keyPressed only maps the key into pendingKey and handles tap tempo; the
 * frame thread consumes pendingKey inside the per-mode drawing code. Menu actions edit the shared
 * MetronomeSettings and start or stop the MidiPlayer, whose static isPlaying state changes how the
 * menu looks and reacts. runBufferTest probes a playable buffer size and duration and stores them
 * through the settings' backup slots.
 */
package com.talvara.mobi.metro;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Main canvas of the metronome: splash, menus, tempo entry, promo and credits screens.
 */
public final class MetronomeCanvas extends GameCanvas implements Runnable {
	/**
	 * Folder prefix for the splash and promo images loaded with Image.createImage.
	 */
	private static final String PROMO_DATA_FOLDER = "/data/";

	/**
	 * Minimum milliseconds between drawn frames in run(); because the loop also sleeps FRAME_TIME
	 * + 10 after a fast frame, a frame comes roughly every 50 ms plus drawing time.
	 */
	private static final int FRAME_TIME = 40;

	/**
	 * Values of mode, set through switchMode and dispatched in run().
	 */
	private static final int MODE_MENU = 1;
	private static final int MODE_TEMPO_ENTRY = 2;
	private static final int MODE_ABOUT = 3;
	private static final int MODE_SPLASH = 4;
	private static final int MODE_PROMO = 5;

	/**
	 * Values of menuState; each selects which item and action arrays drawMenu builds and which
	 * font it lays them out with.
	 */
	private static final int MENU_STATE_MAIN_MENU = 0;
	private static final int MENU_STATE_EXTENDED_MENU = 1;
	private static final int MENU_STATE_DETECT_BUFFER = 2;

	/**
	 * Main-menu action codes; menuActions holds them in the same order as menuItems, so the
	 * highlighted row indexes both arrays.
	 */
	private static final int ACTION_RUN_STOP = 0;
	private static final int ACTION_EXIT = 1;
	private static final int ACTION_BPM = 2;
	private static final int ACTION_TAP = 3;
	private static final int ACTION_PATTERN = 4;
	private static final int ACTION_ABOUT = 5;
	private static final int ACTION_ADVANCED = 6;

	/**
	 * Advanced-menu action codes; only their identity matters, as drawMenu compares them in one
	 * if-chain.
	 */
	private static final int ACTION_CALIBRATION = 104;
	private static final int ACTION_CUSTOM_BEAT_1 = 101;
	private static final int ACTION_CUSTOM_BEAT_2 = 102;
	private static final int ACTION_CUSTOM_BEAT_3 = 103;
	private static final int ACTION_BUFFER = 105;
	private static final int ACTION_DETECT_BUFFER = 114;
	private static final int ACTION_CLICK_NOTE = 109;
	private static final int ACTION_ACCENT_NOTE = 110;
	private static final int ACTION_LOOPING = 106;

	private static final int ACTION_DURATION = 115;
	private static final int ACTION_TAP_AVERAGE = 116;
	private static final int ACTION_BACK = 100;

	/**
	 * Answers of the detect-buffer prompt; YES runs runBufferTest and NO returns to the main menu.
	 */
	private static final int ACTION_YES = 200;
	private static final int ACTION_NO = 201;

	private AzisMetronome2 midlet;
	private MetronomeSettings settings;

	/**
	 * Screen size, read once in the constructor after full-screen mode is enabled; all layout is
	 * computed from these two values.
	 */
	private int width = 0;
	private int height = 0;
	private boolean paused = false;

	/**
	 * Time of the last drawn frame; run() draws only once FRAME_TIME ms have passed since it.
	 */
	private long lastFrameTime = System.currentTimeMillis();

	/**
	 * Frames since the last switchMode, which sets it to -1 so that the first frame of a mode is
	 * 0. Frame 0 triggers one-time setup (splash, promo image, credits backdrop). run() wraps it
	 * from 30001 to 101, so it never overflows and never falls back to the small values that
	 * trigger setup.
	 */
	private int frameCounter = 0;
	/**
	 * Highlighted row within the visible window; the item index is scrollOffset + selectedRow.
	 */
	private int selectedRow = 0;

	/**
	 * Last key from keyPressed, already mapped to a number key, or -1 when none. The event thread
	 * writes it and the frame thread clears it once consumed; a second press before the next frame
	 * replaces the first.
	 */
	private int pendingKey = -1;

	/**
	 * Time of the last step of the menu scroller or the credits ticker; both advance one character
	 * at most every 100 ms.
	 */
	private long lastScrollTime;

	/**
	 * True until the splash is first left with a key.
	 */
	private boolean firstRun = true;

	/**
	 * Padded message scrolled along the bottom line of the menu, or null when nothing is
	 * scrolling.
	 */
	private String scrollMessage = null;
	private int scrollIndex = 0;
	private MidiPlayer player = null;
	/**
	 * Index of the first visible menu item.
	 */
	private int scrollOffset = 0;
	private int menuState = MENU_STATE_MAIN_MENU;

	/**
	 * Main-menu position saved when entering the advanced menu and restored by its Return row.
	 */
	private int savedRow = 0;
	private int savedOffset = 0;
	/**
	 * Parallel arrays rebuilt by drawMenu. They start empty rather than null so that keyPressed's
	 * bounds check works before the first build.
	 */
	private String[] menuItems = new String[0];
	private int[] menuActions = new int[0];
	/**
	 * needsRedraw asks for a full menu repaint and needsRebuild also asks for regenerated item
	 * texts; both start true so the first menu frame builds and paints everything.
	 */
	private boolean needsRedraw = true;
	private boolean needsRebuild = true;

	private boolean running = true;
	private int mode = MODE_SPLASH;
	/**
	 * Credits font, chosen once by drawCredits so that a 30-character ticker fits the screen
	 * width.
	 */
	private Font cachedFont = null;

	private String creditsText = null;
	/**
	 * Remaining 100 ms ticks to hold the credits ticker after it wraps to the start.
	 */
	private int pauseFrames = 0;
	/**
	 * Credits ticker position; it stays -1 until About is first opened, and is kept afterwards so
	 * the ticker resumes where it left off.
	 */
	private int creditsIndex = -1;

	/**
	 * True for the first tempo-entry frame, which makes run() draw the empty entry box; typedBpm
	 * is -1 until the first digit arrives.
	 */
	private boolean enteringBpm = false;
	private int typedBpm;

	/**
	 * Time of the previous key press on the Tap Tempo row; the next tap's tempo is measured from
	 * it.
	 */
	private long lastTapTime = System.currentTimeMillis();

	/**
	 * Recent tap tempos, in BPM, filled from index 0 with 0 marking a free slot; keyPressed
	 * averages the newest entries and then shifts them left by one.
	 */
	private long[] tapIntervals = new long[5];

	/**
	 * Paints the whole off-screen buffer black; the result shows only after the next
	 * flushGraphics.
	 */
	private void clearScreen() {
		Graphics g = getGraphics();

		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Surrounds the message with a run of spaces so that drawMenu's 30-character window scrolls it
	 * in from blank and out to blank.
	 */
	private void setScrollMessage(String message) {
		StringBuffer buffMsg = new StringBuffer();

		final String SPACES = "                               ";

		buffMsg.append(SPACES);
		buffMsg.append(message);
		buffMsg.append(SPACES);

		// Let the scrolling begin!
		scrollMessage = buffMsg.toString();
		// Restarting the timer makes the first scroll step come 100 ms later, and resetting the
		// index starts the window at the leading padding.
		lastScrollTime = System.currentTimeMillis();
		scrollIndex = 0;
	}

	/**
	 * Sums every byte value of the stream up to its end and compares the total with the expected
	 * value. Any exception, including a missing resource, yields false.
	 */
	private final boolean verifyResource(final int data, final String file) {
		// getResourceAsStream gives null for a missing resource, so the first read() throws and
		// the Throwable catch turns that into false.
		try {
			InputStream splash = this.getClass().getResourceAsStream(file);
			int sum = 0;

			// read() returns each byte as 0 to 255 and -1 at the end, so the loop stops at the end
			// of the stream and sum grows by the unsigned byte values.
			for (int i_ = splash.read(); i_ >= 0; i_ = splash.read())
				sum += i_;

			splash.close();

			if (sum == data)
				return true;
			else
				return false;
		} catch (Throwable t_) {
			return false;
		}
	}

	/**
	 * Initialize the metronome.
	 */
	public MetronomeCanvas(AzisMetronome2 app, MetronomeSettings metronomeSettings) {
		// Passing false keeps key events flowing to keyPressed instead of suppressing them for
		// game-key polling.
		super(false);

		boolean resourcesOk = false;
		try {
			// Each image must match its expected byte sum. Every later check is written as
			// verifyResource(...) && first, so all seven still run after a failure. Any mismatch
			// throws below, before settings are stored or any thread starts.
			boolean first = verifyResource(41014, "/data/icon.png");

			first = verifyResource(35919, "/data/mis.png") && first;
			first = verifyResource(284355, "/data/promoGerbil.png") && first;
			first = verifyResource(264503, "/data/promoISHH.png") && first;
			first = verifyResource(299998, "/data/promoMG.png") && first;
			first = verifyResource(202023, "/data/promoWorm.png") && first;
			first = verifyResource(833999, "/data/splashMet2.png") && first;

			resourcesOk = first;
		} catch (Throwable t_) {
			resourcesOk = false;
		}

		if (!resourcesOk)
			throw new RuntimeException("Error loading resources: Media corrupted");

		settings = metronomeSettings;

		midlet = app;

		Display.getDisplay(app);
		// Full-screen mode is set before getWidth and getHeight are read, so the stored size
		// covers the whole display.
		setFullScreenMode(true);

		// Initialize sizes
		width = getWidth();
		height = getHeight();

		Graphics g = getGraphics();

		g.setFont(MetroUtils.getDefaultFont());

		// The credits text is padded at both ends like a scroll message, so the 30-character
		// window starts and ends blank; the version comes from the MIDlet-Version application
		// property.
		StringBuffer buffMsg = new StringBuffer();

		final String SPACES = "                               ";

		// Setup about scrolling text...
		buffMsg.append(SPACES);
		buffMsg.append("Nim's Metronome 2 - MIDI Edition ");
		buffMsg.append("ver ");
		buffMsg.append(midlet.getAppProperty("MIDlet-Version"));
		buffMsg.append(" ");
		buffMsg.append("(C) Alex 'Nimbus' Doe 2011");
		buffMsg.append(";  Made in Slovenia!     ");
		buffMsg.append("Send fan and hate mail to: ");
		buffMsg.append("info@nimbus.example     ");
		buffMsg.append("Check for the latest version and news at: ");
		buffMsg.append("http://software.nimbus.example     . . . . .     ");
		buffMsg.append("If you find Nim's Metronome useful, order Nimbus's latest CD ");
		buffMsg.append("at cdbaby.com/cd/nimbus or ITunes. Or visit Nimbus's Official Music Website ");
		buffMsg.append("at www.nimbus.example, listen to the Free Music and send some fan mail :) ");
		buffMsg.append("Also, download and play Nim's Gerbil of Armageddon, a fun rehash of the ");
		buffMsg.append("classic Scramble game, or Nim's Turbo Worm, a popular improved version ");
		buffMsg.append("of the evergreen Snake game! ");
		buffMsg.append("                               ");
		creditsText = buffMsg.toString();

		// Splash mode is set before the frame thread starts, so its first frame is frame 0 and
		// draws the splash.
		switchMode(MODE_SPLASH);

		// Start the timer
		Thread thread = new Thread(this);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();

		// Start initializing the player
		player = new MidiPlayer(metronomeSettings);

		// If no initialization error:
		if (player.getMessage().equals("")) {
			// We need seperate pre-initialization thread here
			Thread playerThread = new Thread(player);
			playerThread.setPriority(Thread.MAX_PRIORITY);
			playerThread.start();
		} else {
			setScrollMessage(player.getMessage());
		}
	}

	/*
	 * Check the returned error. If it is error, show a gentle scrolling message.
	 */
	private void reportError(int code) {
		// Only negative codes from play() or stop() count as errors; zero and positive results are
		// ignored.
		if (code < 0) {
			setScrollMessage("Error (" + code + ") Message: '" + player.getMessage() + "'");
		}
	}

	/**
	 * Hatches the current screen with black diagonals 2 pixels apart, starting at x = -height so
	 * that lines crossing the left edge are included, then draws a centred box with the message.
	 * The caller must flush. The box is the text width plus 20 pixels wide and two font lines
	 * high, with the text baseline at one and a half lines.
	 */
	private void drawWaitScreen(Graphics g) {
		// Waaait screen
		g.setColor(0x000000);

		for (int i = -height; i < width; i += 2) {
			g.drawLine(i, 0, i + height, height);
		}

		int waitWidth = MetroUtils.getDefaultFont().stringWidth("Wait for it...") + 20;
		int waitHeight = MetroUtils.getDefaultFont().getHeight() * 2;

		int waitBoxX = (width - waitWidth) / 2;
		int waitBoxY = (height - waitHeight) / 2;

		g.fillRect(waitBoxX, waitBoxY, waitWidth, waitHeight);
		g.setColor(0xaaaaaa);
		g.drawRect(waitBoxX + 1, waitBoxY + 1, waitWidth - 2, waitHeight - 2);

		g.setColor(0xffff00);
		g.drawString("Wait for it...", waitBoxX + (waitWidth / 2), waitBoxY + (MetroUtils.getDefaultFont().getHeight() * 3 / 2),
				Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Setting frameCounter to -1 makes run()'s increment give frame 0 to the new mode, which
	 * triggers its one-time setup; needsRedraw makes a menu repaint fully.
	 */
	private final void switchMode(final int mode) {
		this.mode = mode;
		needsRedraw = true;
		frameCounter = -1;
	}

	/**
	 * Runs to completion on the frame thread, called from drawMenu's YES action, so no other frame
	 * draws meanwhile; it paints and flushes its own log. The first phase finds a buffer that
	 * plays at 299 BPM. The second phase searches the longest playable duration at 30 BPM. Results
	 * go into the settings' backup slots, which the finally block copies back into the live
	 * settings.
	 */
	private final void runBufferTest()
	{
		int actionLine = 0;
		Font smallFont = MetroUtils.getSmallProportionalFont();
		clearScreen();
		Graphics g = getGraphics();
		g.setFont(smallFont);
		// Once the log passes four fifths of the screen height, the next try clears the screen and
		// restarts at the top.
		final int MAX_Y_LINES = height * 4 / 5;
		
		/*
		 *  Backup current settings
		 */
		settings.setBufferSizeBackup(settings.getBufferSize());
		settings.setDurationLimitBackup(settings.getDurationLimit());
		settings.setTempoBackup(settings.getTempo());
		settings.setPatternIndexBackup(settings.getPatternIndex());
		
		try
		{
			// Total memory is only displayed; the free-memory figure read after the gc below sizes
			// the first buffer.
			long memory = Runtime.getRuntime().totalMemory();
			
			int buffer = 1;
			
			g.setColor(0xffff00);
			g.drawString("In case of freeze terminate", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			
			g.drawString("the application and set", width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			
			g.drawString("buffer/duration manually", width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();

			g.drawString("(see software.nimbus.example",
					width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			g.drawString("for instructions)",
					width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();

			actionLine += smallFont.getHeight();
			g.setColor(0xffffff);
			g.drawString("System memory: " + (memory / 1024) + " kB",
					width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			
			flushGraphics();
			// Collecting garbage first lets freeMemory include memory that was only waiting to be
			// reclaimed.
			System.gc();
			memory = Runtime.getRuntime().freeMemory();
			
			g.drawString("Free memory: " + (memory / 1024) + " kB",
					width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			g.drawString("Testing 299 BPM", 
					width / 2, actionLine,
					Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			flushGraphics();
			Thread.sleep(1000);
			
			// Start to test buffer size
			
			while (buffer << 1 << 10 < ((memory * 90) / 100)) buffer = buffer << 1;
			// The loop above doubles buffer (in kB) while twice its size in bytes stays below 90%
			// of free memory. Example with 1000 kB free: 0.9 × 1,024,000 = 921,600. At buffer 256,
			// 512 × 1024 = 524,288 passes, so buffer becomes 512. At 512, 1,048,576 fails, so it
			// stops at 512. The cap matches the Buffer row's upper limit.
			if (buffer > 4096) buffer = 4096;
			
			// The buffer phase plays at tempo 299, the BPM row's maximum, with duration limit 0,
			// which the Duration row labels Unlimited, and pattern 0.
			settings.setTempo(299);
			settings.setDurationLimit(0);
			settings.setPatternIndex(0);
			
			// Becomes true only when the first phase gets the player running; otherwise the
			// duration search is skipped, but the countdown and the restore still run.
			boolean proceed2nd = false;
			
			while (true)
			{
				// A new loop, so clear the screen
				// But only if we dangaer do fall off the bottom
				
				if (actionLine > MAX_Y_LINES) {
					clearScreen();
					actionLine = 0;
				}
				
				g.drawString("Trying: " + buffer + " kB buffer...", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
				actionLine += smallFont.getHeight();
				flushGraphics();
				
				try
				{
					// Start playing maximum tempo, repeat ...
					settings.setBufferSize(buffer);
					// A negative play() result is a failure: the message is shown split over two
					// lines, playback is stopped, memory collected and the buffer halved, for
					// example 512, 256, 128. A failure at 1 kB throws, and the catch below ends
					// the phase.
					int ret = player.play();
					
					if (ret < 0)
					{
						// Error, so we didin succeed
						
						g.drawString(MetroUtils.getPrefix(player.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
						actionLine += smallFont.getHeight();
						g.drawString(MetroUtils.getSuffix(player.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
						actionLine += smallFont.getHeight();

						flushGraphics();
						player.stop();
						System.gc();
						Thread.sleep(1000);

						// No we can't lower it anymore. We've got nothing
						if (buffer == 1) throw new Exception ("Failed to initialize anything");
						else buffer = buffer / 2;
					}
					else
					{
						// A non-negative result without the player actually running is treated as
						// fatal and goes to the catch below.
						if (!MidiPlayer.isPlaying())
						{
							throw new Exception ("Cannot initialize no matter what");
						}
						else
						{
							// We succeeded. Proceed to second test...
							
							g.setColor(0x00ff00);
							g.drawString("Got max avail. memory", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
							actionLine += smallFont.getHeight();
							g.setColor(0xffffff);

							flushGraphics();
							Thread.sleep(1000);
							
							// The probe is stopped before the duration phase starts its own plays.
							if (MidiPlayer.isPlaying())
							{
								reportError(player.stop());
								Thread.sleep(1000);
							}

							proceed2nd = true;
							break;
						}
					}
				}
				catch (Exception ex_)
				{
					// A rarely encountered fatal error, catch it and notify
					g.drawString("Unknown fatal error:", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
					actionLine += smallFont.getHeight();
					g.drawString(String.valueOf(ex_.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
					actionLine += smallFont.getHeight();
					g.drawString("Sorry :( :( :(", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
					actionLine += smallFont.getHeight();
					flushGraphics();
					Thread.sleep(1000);
					
					if (MidiPlayer.isPlaying())
					{
						reportError(player.stop());
						Thread.sleep(1000);
					}

					break;
				}
			}
			
			// Select tempo 30 now and start testing duration.
			
			g.drawString("Testing 30 BPM", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();

			flushGraphics();
			
			// Tempo 30 is set, but durMax is derived from MidiPlayer.getDuration(), in seconds as
			// the Loop length status line treats it, scaled by 299/30 and divided by 60 to get
			// minutes. Example: 120 s gives 120 × 299 = 35,880, / 30 = 1,196, / 60 = 19 minutes. A
			// 12 s loop gives 1, which is below 2 and throws. The cap of 254 is the Duration row's
			// maximum.
			settings.setTempo(30);
			int durMax; 
			
			if ((durMax = MidiPlayer.getDuration() * 299 / 30 / 60) < 2)
				throw new Exception("Error getting max duration");
			else
				if (durMax > 254)
					durMax = 254;
			
			// The search starts at the maximum with a step of half of it; laststate holds the
			// previously tried value.
			int durState = durMax;

			boolean hasLimit = false;
			int laststate = durState;
			int searchRange = durState / 2;

			// Example with durMax 19: try 19, which fails, so go to 10 (step 4). Try 10, which
			// plays, so go to 14 (step 2). 14 fails, so go to 12 (step 1). 12 plays, so go to 13.
			// 13 fails, so go back to 12. 12 plays, and 12 equals 13 − 1, so 12 minutes is the
			// limit. Each step is half the gap between the last two tries and never drops below 1.
			if (proceed2nd)
			{
				// Buffer test succeeded, search for the longest playable duration
				
				while (true)
				{
					// A new loop, so clear the screen
					// But only if we dangaer do fall off the bottom
					
					if (actionLine > MAX_Y_LINES) {
						clearScreen();
						actionLine = 0;
					}
					
					g.drawString("Trying: " + durState + "' duration", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
					actionLine += smallFont.getHeight();
					flushGraphics();
					
					try
					{
						// Go on ....
						settings.setBufferSize(buffer);
						// The limit is the duration in minutes, the same value the Duration row
						// shows. The buffer found above stays fixed.
						settings.setDurationLimit(durState);
						// A failure steps down and a success steps up, which is a binary search;
						// hasLimit records that some duration has failed.
						int ret = player.play();
						
						if (ret < 0)
						{
							// Error, so we didin succeed
							
							hasLimit = true;
							
							g.drawString(MetroUtils.getPrefix(player.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
							actionLine += smallFont.getHeight();
							g.drawString(MetroUtils.getSuffix(player.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
							actionLine += smallFont.getHeight();

							flushGraphics();
							player.stop();
							System.gc();
							Thread.sleep(1000);

							laststate = durState;
							durState -= searchRange;
							
							searchRange = (laststate - durState) / 2;
							
							if (searchRange < 0) searchRange = -searchRange;
							if (searchRange == 0) searchRange = 1;

							// No we can't lower it anymore. We've got nothing
							if (durState <= 0) throw new Exception ("Failed to initialize anything");
						}
						else
						{
							if (!MidiPlayer.isPlaying())
							{
								throw new Exception ("Cannot initialize no matter what");
							}
							else if (!hasLimit)
							{
								// We succeeded. No time limit found
								
								g.setColor(0x00ff00);
								g.drawString("No time limit!", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
								actionLine += smallFont.getHeight();
								g.setColor(0xffffff);
	
								flushGraphics();
								Thread.sleep(1000);
								
								reportError(player.stop());
								
								// The result goes into the backup slots on purpose. The finally
								// block "restores" the buffer size and the duration limit from
								// them, so the detected buffer and an unlimited duration
								// (limit 0) become the user's settings.
								settings.setDurationLimitBackup(0);		// infinite repeat
								settings.setBufferSizeBackup(buffer);
								
								break;
							}
							else
							{
								// We succeeded. Time limit found
								
								if (durState == laststate - 1)
								{
									g.setColor(0x00ff00);
									g.drawString("Time limit found", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
									actionLine += smallFont.getHeight();
									g.setColor(0xffffff);
		
									flushGraphics();
									Thread.sleep(1000);
									
									reportError(player.stop());
									
									// we found it!!!!!!!
									
									if (durState > 255) durState = 255;
									
									// Same trick as the unlimited case: the found duration in
									// minutes lands in the duration limit via the restore in the
									// finally block, and the detected buffer in the buffer size.
									settings.setDurationLimitBackup(durState);
									
									// we already found the buffer
									settings.setBufferSizeBackup(buffer);
	
									break;
								}
								
								// if durState == laststate - 1 we know how much time we can play!
								
								laststate = durState;
								durState += searchRange;
								
								searchRange = (laststate - durState) / 2;
								
								if (searchRange < 0) searchRange = -searchRange;
								if (searchRange == 0) searchRange = 1;
							}
						}
					}
					catch (Exception ex_)
					{
						// A rarely encountered fatal error, catch it and notify
						g.drawString("Unknown fatal error:", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
						actionLine += smallFont.getHeight();
						g.drawString(String.valueOf(ex_.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
						actionLine += smallFont.getHeight();
						g.drawString("Sorry :( :( :(", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
						actionLine += smallFont.getHeight();
						flushGraphics();
						Thread.sleep(1000);
						
						if (MidiPlayer.isPlaying())
						{
							reportError(player.stop());
							Thread.sleep(1000);
						}
	
						break;
					} 
				}
			}

			// Count down before returning to the menu
			g.drawString("Restarting in 3...", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			flushGraphics();
			Thread.sleep(1000);
			g.drawString("2...", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			flushGraphics();
			Thread.sleep(1000);
			g.drawString("1...", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			flushGraphics();
			Thread.sleep(1000);
			clearScreen();
			flushGraphics();
		}
		catch (Throwable ex_)
		{
			g.drawString("Unknown error: ", width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();
			g.drawString(String.valueOf(ex_.getMessage()), width / 2, actionLine, Graphics.TOP | Graphics.HCENTER);
			actionLine += smallFont.getHeight();

			flushGraphics();
			try { Thread.sleep(2000); } catch (InterruptedException ex2_) {}
		}
		finally
		{
			/*
			 *  Restore backup
			 */
			settings.setBufferSize(settings.getBufferSizeBackup());
			settings.setDurationLimit(settings.getDurationLimitBackup());
			settings.setTempo(settings.getTempoBackup());
			settings.setPatternIndex(settings.getPatternIndexBackup());
			settings.setBufferSizeBackup(0);
			settings.setDurationLimitBackup(255);
			settings.setTempoBackup(0);
			settings.setPatternIndexBackup(255);
		}

		// Dispose unwanted keypresses and reset menu
		pendingKey = -1;
		scrollOffset = 0;
		selectedRow = 0;
		menuState = MENU_STATE_MAIN_MENU;
	}

	/**
	 * Draw the menu
	 */
	private final void drawMenu(Graphics g) {
		// Check for rebuild
		boolean playing = MidiPlayer.isPlaying();
		// The key is read once into a local, because keyPressed can overwrite pendingKey from the
		// event thread at any moment.
		int key = pendingKey;
		
		// Save cycles: while playing, get out if there is no input and nothing to redraw.
		if (playing && !needsRedraw && key == -1)
			return;
		// If we process input, always update screen!
		if (key != -1) {
			// With no key and nothing to redraw, a playing menu returns at once; any key forces a
			// repaint.
			needsRedraw = true;
		}
		
		// Texts are rebuilt only when both flags are set. Activating a row sets needsRebuild so
		// changed values show; scroll keys only set needsRedraw.
		if (needsRedraw && needsRebuild) {
			menuItems = null;
			menuActions = null;
			
			if (menuState == MENU_STATE_MAIN_MENU) {
				
				// A zero second beat before a nonzero third is swapped with it, so the parts stay
				// packed from the front: 4, 0, 3 becomes 4, 3, 0.
				if (settings.getCustomBeat2() == 0 && settings.getCustomBeat3() > 0)
				{
					int nonzero = settings.getCustomBeat2(); 
					int zero = settings.getCustomBeat3();
					settings.setCustomBeat2(zero);
					settings.setCustomBeat3(nonzero);
				}

				// Display of tempo, etc...
				int[] beats = settings.getBeatPattern();

				menuItems = new String[] {
						(MidiPlayer.isPlaying() ? "Stop" : "Start!"), 
						"Exit",
						"BPM: " + settings.getTempo(),
						"Tap Tempo",
						
						((settings.getPatternIndex() >= 0 && settings.getPatternIndex() < MetronomeSettings.BEAT_PATTERNS.length) ?
								"Beat: " 
								: "Custom: ") 
								+ beats[0] + (beats[1] > 0 ? "+" + beats[1] : "")
								+ (beats[2] > 0 ? "+" + beats[2] : ""),
						"Advanced ...",
						"About..."
				};

				// some actions are individually handled
				menuActions = new int[] {
						ACTION_RUN_STOP, ACTION_EXIT, ACTION_BPM, ACTION_TAP, ACTION_PATTERN, ACTION_ADVANCED, ACTION_ABOUT
				};

			} else if (menuState == MENU_STATE_EXTENDED_MENU) {
				// show advanced menu with beat size, subdivisions, buffer size, ...
				menuItems = new String[] {
						"<< Return",
						"Custom Beat 1: " + settings.getCustomBeat1(),
						"Custom Beat 2: " + settings.getCustomBeat2(),
						"Custom Beat 3: " + settings.getCustomBeat3(),
						"Looping: " + (settings.isLooping() ? "Yes" : "No"),						
						"Buffer: " + (settings.getBufferSize()) + " kB",
						"Duration (minutes): " + (settings.getDurationLimit() == 0 ? "Unlimited" : settings.getDurationLimit()+""),
						"Detect buffer size...",
						"UpBt:" + MetroUtils.getNoteName(settings.getClickNote(), true, false),
						"DnBt:" + MetroUtils.getNoteName(settings.getAccentNote(), false, true),
						"Calibration: 60''=" + ((120 + settings.getCalibration()) / 2) + ((settings.getCalibration() % 2 == 0) ? "" : ",5") + "''",
						"Tap average: " + settings.getTapAverage()
				};

				// some actions are individually handled
				menuActions = new int[] {
						ACTION_BACK, ACTION_CUSTOM_BEAT_1, ACTION_CUSTOM_BEAT_2, ACTION_CUSTOM_BEAT_3, ACTION_LOOPING,
						ACTION_BUFFER, ACTION_DURATION, ACTION_DETECT_BUFFER, ACTION_CLICK_NOTE, ACTION_ACCENT_NOTE, ACTION_CALIBRATION,
						ACTION_TAP_AVERAGE
				};

			} else if (menuState == MENU_STATE_DETECT_BUFFER) {
				// Auto-size buffer menu
				menuItems = new String[] {
						"Yes",
						"No"
				};

				// some actions are individually handled
				menuActions = new int[] {
						ACTION_YES,
						ACTION_NO
				};
			}
			// The Calibration label above shows half of 120 plus the calibration, adding ",5" for
			// odd values: calibration 3 gives 123 / 2 = 61 and ",5", and -3 gives 58 and ",5".
			// Clearing needsRebuild keeps later frames from regenerating texts until an action
			// sets it again.
			needsRebuild = false;
		}	// need redraw
		  

		// Select font appropriately
		Font font = null;
		// The detect-buffer prompt (state 2) uses the same bold monospace font as the main menu;
		// the chosen font's height sets the row count.
		if (menuState == MENU_STATE_MAIN_MENU)
			font = MetroUtils.getBoldMonospaceFont();
		else if (menuState == MENU_STATE_EXTENDED_MENU)
			font = MetroUtils.getDefaultFont();
		else if (menuState == 2)
			font = MetroUtils.getBoldMonospaceFont();
		
		// Small font of the status lines; also gives the margin of the scroll arrows
		Font smallFont = MetroUtils.getSmallProportionalFont();
		// The arrow inset is a third of the status-font height.
		final int menuScrollerWidth = smallFont.getHeight() / 3;
		
		// Setup menu selection
		// Calculate number of rows ideal for all
		int menuHeight = height - 2 * smallFont.getHeight(); 
		// The menu area excludes the two status lines, and two rows are reserved for the scroll
		// arrows. Example: height 320, status font 14 and menu font 20 give 292 / 20 − 2 = 12
		// rows, capped to 7 main-menu items, with a top offset of (292 − 9 × 20) / 2 = 56.
		int rowsNum = menuHeight / font.getHeight() - 2;

		// no more rows than items
		if (rowsNum > menuItems.length)
			rowsNum = menuItems.length;
		
		int textVerticalOffset = (menuHeight - ((rowsNum + 2) * font.getHeight())) / 2;
		if (textVerticalOffset < 0)
			textVerticalOffset = 0;

		// Up is ignored while playing. From the first item it wraps to the last: with 12 items and
		// 5 rows, the highlight goes to row 4 with offset 7. Scroll keys fall through to the
		// drawing below, which clears pendingKey.
		if (key == Canvas.KEY_NUM2) {	// scroll
			if (!playing) {
				if (selectedRow <= 0 && scrollOffset <= 0) {
					selectedRow = rowsNum - 1;
					scrollOffset = menuItems.length - rowsNum;
				} else {
					pendingKey = -1;

					if (selectedRow > 0) selectedRow--;
					else scrollOffset--;
				}
			}
		} else if (key == Canvas.KEY_NUM8) {
			if (!playing) {
				// Down wraps from the last item back to the top of the list.
				if (selectedRow >= rowsNum - 1 && scrollOffset >= menuItems.length - rowsNum) {
					selectedRow = 0;
					scrollOffset = 0;
				} else {
					pendingKey = -1;
					if (selectedRow < rowsNum - 1) selectedRow++;
					else scrollOffset++;
				}
			}
		} else if (key != -1) {
			// Any other key activates the highlighted row. KEY_NUM4 means decrease and KEY_NUM5
			// means OK; every other key, including 6, counts as increase on value rows.
			needsRedraw = true;
			needsRebuild = true;

			final boolean left = Canvas.KEY_NUM4 == key;
			final boolean ok = Canvas.KEY_NUM5 == key;
			final int action = menuActions[scrollOffset + selectedRow];

			pendingKey = -1;

			int tempo;

			// The wait screen is flushed before play(), because play() holds the frame thread
			// until it returns.
			if (action == ACTION_RUN_STOP) {
				if (MidiPlayer.isPlaying()) {
					reportError(player.stop());
				} else {
					drawWaitScreen(g);

					// launch the player!
					flushGraphics();
					reportError(player.play());
				}
			} else if (action == ACTION_EXIT) {
				midlet.quit();
			} else if (action == ACTION_BPM) {
				// OK opens typed entry. Left and right step within 30 to 299, and any change stops
				// playback.
				tempo = settings.getTempo();

				if (ok) {

					// Switch to BPM entry screen
					switchMode(MODE_TEMPO_ENTRY);
					enteringBpm = true;
					typedBpm = -1;

				} else if (left && tempo > 30 ) {
					// Prevent extremal tempo values
					tempo--;
					if (MidiPlayer.isPlaying()) reportError(player.stop());
				} else if ( !left && tempo < 299 ) {
					tempo++;
					if (MidiPlayer.isPlaying()) reportError(player.stop());
				}

				settings.setTempo(tempo);
			} else if (action == ACTION_PATTERN) {
				// The index runs from 0 to BEAT_PATTERNS.length, one past the last preset, where
				// the label switches to Custom.
				int i = settings.getPatternIndex();

				if (left && i > 0) i--;
				else if (!left && i < MetronomeSettings.BEAT_PATTERNS.length) i++;

				settings.setPatternIndex(i);
			} else if (action == ACTION_ADVANCED) {
				// The main-menu position is saved so that Return restores it.
				menuState = MENU_STATE_EXTENDED_MENU;

				savedRow = selectedRow;
				savedOffset = scrollOffset;

				scrollOffset = 0;
				selectedRow = 0;
			} else if (action == ACTION_ABOUT) {
				// Setup about scrolling text...
				if (creditsIndex < 0) creditsIndex = 0;
				scrollMessage = null;
				switchMode(MODE_ABOUT);
			} else if (action == ACTION_BACK) {	// back to main menu
				menuState = MENU_STATE_MAIN_MENU;

				// Remember highlights
				scrollOffset = savedOffset;
				selectedRow = savedRow;
			} else if (action == ACTION_CALIBRATION) {
				// Calibration steps by one within -60 to 100.
				int i = settings.getCalibration();

				if (left && i > -60) i--;
				else if (!left && i < 100) i++;

				settings.setCalibration(i);
			} else if (action == ACTION_CUSTOM_BEAT_1) {	// Number of custom beats
				// Beat 1 stays within 1 to 20; beats 2 and 3 may drop to 0, which removes that
				// part.
				int i = settings.getCustomBeat1();

				if (left && i > 1) i--;
				else if (!left && i < 20) i++;

				settings.setCustomBeat1(i);
			} else if (action == ACTION_CUSTOM_BEAT_2) {
				int i = settings.getCustomBeat2();

				if (left && i > 0) i--;
				else if (!left && i < 20) i++;

				settings.setCustomBeat2(i);
			} else if (action == ACTION_CUSTOM_BEAT_3) {
				int i = settings.getCustomBeat3();

				if (left && i > 0) i--;
				else if (!left && i < 20) i++;

				settings.setCustomBeat3(i);
			} else if (action == ACTION_BUFFER) {
				int i = settings.getBufferSize();

				// install default settings and correct wrong settings ...
				if (i < 1 || i > 4096) i = 1;

				if (left && i > 1) i = i >> 1;
				else if (!left && i < 4096) i = i << 1;

				settings.setBufferSize(i);
			} else if (action == ACTION_DURATION) {
				// The limit runs from 0 to 254, with 0 shown as Unlimited.
				int i = settings.getDurationLimit();

				if (left && i > 0) i--;
				else if (!left && i < 254) i++;

				settings.setDurationLimit(i);
			} else if (action == ACTION_TAP_AVERAGE) {
				// The number of taps averaged by keyPressed stays between 1 and the size of
				// tapIntervals.
				int i = settings.getTapAverage();

				if (left && i > 1) i--;
				else if (!left && i < tapIntervals.length) i++;

				settings.setTapAverage(i);
			} else if (action == ACTION_DETECT_BUFFER) {
				// buffer control
				selectedRow = 0;
				scrollOffset = 0;
				menuState = MENU_STATE_DETECT_BUFFER;
			} else if (action == ACTION_LOOPING) {
				// toggle repeat
				settings.setLooping(!settings.isLooping());
			} else if (action == 107) {
				int i = settings.getVolume(); // 0-100

				if (left && i > 0) i--;
				else if (!left && i < 100) i++;

				settings.setVolume(i);
			} else if (action == 108) {
				int i = settings.getChannelVolume(); // 0-127

				if (left && i > 0) i--;
				else if (!left && i < 127) i++;

				settings.setChannelVolume(i);
			} else if (action == ACTION_CLICK_NOTE) {
				// Both note rows step by one within 35 to 81.
				int i = settings.getClickNote();

				if (left && i > 35) i--;
				else if (!left && i < 81) i++;

				settings.setClickNote(i);
			} else if (action == ACTION_ACCENT_NOTE) {
				int i = settings.getAccentNote();

				if (left && i > 35) i--;
				else if (!left && i < 81) i++;

				settings.setAccentNote(i);
			} else if (action == 111) {
				int i = settings.getAccentVelocity(); // 0-127

				if (left && i > 0) i--;
				else if (!left && i < 127) i++;

				settings.setAccentVelocity(i);
			} else if (action == 112) {
				int i = settings.getClickVelocity(); // 0-127

				if (left && i > 0) i--;
				else if (!left && i < 127) i++;

				settings.setClickVelocity(i);
			} else if (action == 113) {
				int i = settings.getPan(); // 1-16

				if (left && i > 1) i--;
				else if (!left && i < 16) i++;

				settings.setPan(i);
			} else if (action == ACTION_NO) { // back to main menu
				// No returns to the top of the main menu, including when the prompt was reached
				// from the first start.
				scrollOffset = 0;
				selectedRow = 0;
				menuState = MENU_STATE_MAIN_MENU;
			} else if (action == ACTION_YES) {
				runBufferTest();
			}

			// After an action nothing is drawn this frame; the flags set above make the next frame
			// rebuild and repaint.
			return;
		}

		// Quickly fetch running state
		playing = MidiPlayer.isPlaying();
		// A copy of the frame count drives the pulsing highlight colour.
		int f = frameCounter;

		pendingKey = -1;

		// Only full redraws clear the screen. Otherwise the highlight and the selected row are
		// painted over the previous frame.
		if (needsRedraw == true) {
			clearScreen();
			
			if (menuState == MENU_STATE_DETECT_BUFFER) {
				g.setColor(0xFFFFFF);
				g.setFont(MetroUtils.getDefaultFont());
				int yPos = 0;
				g.drawString("Do you want to detect", width / 2, yPos, Graphics.TOP | Graphics.HCENTER);
				yPos += MetroUtils.getDefaultFont().getHeight();
				g.drawString("buffer size now?", width / 2, yPos, Graphics.TOP | Graphics.HCENTER);
			}
		}

		final int textHorizontalOffset = width / 2;
		final int rowHeight = font.getHeight();

		// Draw text
		g.setFont(font);
		final int LINEBACK_HEIGHT = font.getHeight();

		final int smallFontHeight = smallFont.getHeight();
		
		if (!playing) {
			// Draw lineback
			for (int i = 0; i < LINEBACK_HEIGHT / 2 + 2; i++) {
				// Each highlight line's green level rises towards the row's middle, plus a
				// triangle wave over 30 frames worth 0 to 120. Example: line height 16 gives a
				// base of 16 per line, so i = 3 gives 64; at frame 20 the wave is 10 × 8 = 80,
				// giving 144, written into the green channel by << 8.
				int c = (128 / LINEBACK_HEIGHT) << 1;
				c = c * (i + 1);
	
				f = f % 30;
				if (f > 15) f = 30 - f;
				c = c + (f << 3);
				if (c > 255) c = 255;
	
				g.setColor(c << 8); // green
				g.drawLine(0, textVerticalOffset + LINEBACK_HEIGHT + selectedRow * rowHeight + i, width, textVerticalOffset + LINEBACK_HEIGHT + selectedRow * rowHeight + i);
				g.drawLine(0, textVerticalOffset + LINEBACK_HEIGHT + (selectedRow + 1) * rowHeight - i + 1, width, textVerticalOffset + LINEBACK_HEIGHT + (selectedRow + 1) * rowHeight - i + 1);
			}

			// When items overflow the rows, triangles built from widening lines point up when
			// items are hidden above and down when items are hidden below.
			if (rowsNum < menuItems.length) {
				for (int i = 0; i < rowHeight - menuScrollerWidth * 2; i++) {
					int c = 0;

					f = f % 30;
					if (f > 15) f = 30 - f;
					c = 128 + (f << 3); // min 128, max 255
					if (c > 255) c = 255;

					g.setColor(c << 8);
					if (scrollOffset > 0) g.drawLine(width / 2 - i, textVerticalOffset + i + menuScrollerWidth, width / 2 + 1 + i, textVerticalOffset + i + menuScrollerWidth);
					if (scrollOffset + rowsNum < menuItems.length) g.drawLine(width / 2 - i, textVerticalOffset + (rowsNum + 2) * rowHeight - i - menuScrollerWidth, width / 2 + 1 + i, textVerticalOffset + (rowsNum + 2) * rowHeight - i - menuScrollerWidth);
				}
			}
		} else {	
			// While playing, the selection is a static dark red bar
			g.setColor(0x880000);
			g.fillRect(0, textVerticalOffset + LINEBACK_HEIGHT + selectedRow * rowHeight, width, rowHeight + 2);
			
			if (rowsNum < menuItems.length) {
				for (int i = 0; i < rowHeight - menuScrollerWidth * 2; i++) {
					if (scrollOffset > 0) g.drawLine(width / 2 - i, textVerticalOffset + i + menuScrollerWidth, width / 2 + 1 + i, textVerticalOffset + i + menuScrollerWidth);
					if (scrollOffset + rowsNum < menuItems.length) g.drawLine(width / 2 - i, textVerticalOffset + (rowsNum + 2) * rowHeight - i - menuScrollerWidth, width / 2 + 1 + i, textVerticalOffset + (rowsNum + 2) * rowHeight - i - menuScrollerWidth);
				}
			}
		}

		// Rows are drawn with BOTTOM anchors, so the first baseline lies two row heights down,
		// below the reserved arrow row. Partial redraws skip every row but the selected one.
		int rowY = rowHeight + rowHeight;
		for (int j = 0; j < rowsNum; j++) {
			if (!needsRedraw && selectedRow != j) {
				rowY += rowHeight;
				continue;
			}

			// default white
			String rowText = menuItems[scrollOffset + j];

			int locX = textHorizontalOffset - g.getFont().stringWidth(rowText) / 2;

			// bold for selected
			if (selectedRow == j) {
				// black outline
				g.setColor(0x000000);
				g.drawString(rowText, locX - 1, textVerticalOffset + rowY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(rowText, locX + 1, textVerticalOffset + rowY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(rowText, locX, textVerticalOffset + rowY - 1, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString(rowText, locX, textVerticalOffset + rowY + 1, Graphics.BOTTOM | Graphics.LEFT);
			}

			g.setColor(0xFFFFFF);
			g.drawString(rowText, locX, textVerticalOffset + rowY, Graphics.BOTTOM | Graphics.LEFT);

			rowY += rowHeight;
		}

		// The two status lines occupy the bottom of the screen and are repainted only on full
		// redraws.
		int yLoc = height - 2 * smallFontHeight; // ends at height - smallFontHeight * 2 + smallFontHeight * 2 = height

		g.setFont(smallFont);

		if (needsRedraw) {
			if ((menuState == MENU_STATE_EXTENDED_MENU) || (menuState == MENU_STATE_MAIN_MENU)) {
				if (playing) {
					g.setColor(0x000000);
					g.fillRect(0, yLoc, width, smallFontHeight);
					
					int start = textHorizontalOffset - smallFont.stringWidth("*** RUNNING ***") / 2;
	
					g.setColor(0xFF0000);
					g.drawString("***", start, yLoc, Graphics.TOP | Graphics.LEFT);
					start += smallFont.stringWidth("*** ");
	
					g.setColor(0x00FF00);
					g.drawString("RUNNING", start, yLoc, Graphics.TOP | Graphics.LEFT);
					start += smallFont.stringWidth("RUNNING ");
	
					g.setColor(0xFF0000);
					g.drawString("***", start, yLoc, Graphics.TOP | Graphics.LEFT);
					yLoc += smallFontHeight;
					
					g.setColor(0x00FF00);
					// getDuration() is split into minutes and seconds: 135 shows as 2' 15''.
					g.drawString("Loop length: " + (MidiPlayer.getDuration() / 60) + "' " + (MidiPlayer.getDuration() % 60) + "'' " + (settings.isLooping() ? "Repeating" : "No-repeat"),
							textHorizontalOffset, yLoc, 
							Graphics.TOP | Graphics.HCENTER);
					
				} else {
					g.setColor(0x000000);
					g.fillRect(0, yLoc, width, smallFontHeight);
					g.setColor(0x00FF00);
					g.drawString("software.nimbus.example", textHorizontalOffset, yLoc, Graphics.TOP | Graphics.HCENTER);
					
					// The second status line stays free for the scroller while a message is
					// showing.
					if (scrollMessage == null) {
						g.drawString("((C) Alex 'Nimbus' Doe 2011", textHorizontalOffset, yLoc + smallFontHeight,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
			}

		}

		needsRedraw = false;

		if (!playing && scrollMessage != null && (System.currentTimeMillis() - lastScrollTime) >= 100) {
			yLoc = height - smallFontHeight * 1; // ends at height - smallFontHeight * 2 + smallFontHeight * 2 = height

			g.setColor(0x000000);
			g.fillRect(0, yLoc, width, smallFontHeight);

			if (scrollMessage != null) {
				g.setColor(0xFF0000);
				g.drawString(scrollMessage.substring(scrollIndex, scrollIndex + 30),
						width / 2, yLoc, 
						Graphics.TOP | Graphics.HCENTER);

				scrollIndex++;

				if (scrollIndex + 30 >= scrollMessage.length())
					scrollMessage = null;
			}

			lastScrollTime = System.currentTimeMillis();
		}
	}

	/*
	 * Draws the splash image, scaled up tile by tile when the screen is large enough.
	 */
	private final void loadSplash() {
		try {
			Image splashMet = null;
			Image atomSplash = null;

			try {
				int cellSize = 0;

				// The splash is treated as a 4 × 4 grid of 32-pixel tiles. A cell is a quarter of
				// the shorter screen side; for 240 × 320, cells are 60 pixels and the composite is
				// 240 × 240, centred. Only cells above 32 pixels take the scaled path.
				if (width < height) {
					cellSize = width / 4;
				} else {
					cellSize = height / 4;
				}

				if (cellSize > 32) {
					splashMet = Image.createImage(PROMO_DATA_FOLDER + "splashMet2.png");
					atomSplash = Image.createImage(cellSize * 4, cellSize * 4);

					Graphics atomGraphics = atomSplash.getGraphics();
					atomGraphics.setColor(0);
					atomGraphics.fillRect(0, 0, atomSplash.getWidth(), atomSplash.getHeight());

					Image adjust = null;
					int[] ARGB = null;
					// The pixel buffer is reused for every tile; getRGB fills its first 32 × 32
					// entries.
					ARGB = new int[cellSize * cellSize];

					for (int y = 0; y < 4; y++)
						for (int x = 0; x < 4; x++) {
							// Each tile is cut out, resampled by MetroUtils.resampleArgb to cell
							// size and added to the composite, which is drawn and flushed after
							// every tile, so the image builds up on screen.
							adjust = Image.createImage(splashMet, x * 32, y * 32, 32, 32, Sprite.TRANS_NONE);

							adjust.getRGB(ARGB, 0, 32, 0, 0, 32, 32);

							atomGraphics.drawImage(MetroUtils.resampleArgb(ARGB, 32, 32, cellSize, cellSize), x * cellSize, y * cellSize, Graphics.TOP | Graphics.LEFT);

							Graphics g = getGraphics();

							g.drawImage(atomSplash, (width - atomSplash.getWidth()) / 2, (height - atomSplash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

							flushGraphics();
						}

					// Succeeded, we're done
					return;
				}
			} catch (OutOfMemoryError e) {
				// Attempt to recover memory
				Runtime.getRuntime().gc();
			}

			// Small screen or out of memory: draw the splash unscaled

			splashMet = Image.createImage(PROMO_DATA_FOLDER + "splashMet2.png");
			Graphics g = getGraphics();

			g.drawImage(splashMet, (width - splashMet.getWidth()) / 2, (height - splashMet.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			flushGraphics();
		} catch (Exception ioex_) {
			// Any Exception, including the IOException from createImage, becomes a
			// RuntimeException; errors other than the handled OutOfMemoryError propagate
			// unchanged.
			throw new RuntimeException("Error loading resources: " + ioex_.getMessage());
		}
	}

	private final void drawPromo(Graphics graphics) {
		int num;
		Image image = null;

		if (frameCounter == 0) {

			// On the first frame one of four images and its background colour is chosen by index 0
			// to 3, and the screen is painted once; later frames only check keys.
			num = MetroUtils.nextRandomIndex(0, 4);

			try {
				if (num == 0) {
					image = Image.createImage(PROMO_DATA_FOLDER + "promoMG.png");
					graphics.setColor(0x66aaaa);
				}

				if (num == 1) {
					image = Image.createImage(PROMO_DATA_FOLDER + "promoISHH.png");
					graphics.setColor(0x66aaaa);
				}

				if (num == 2) {
					image = Image.createImage(PROMO_DATA_FOLDER + "promoWorm.png");
					graphics.setColor(0xaaaa66);
				}

				if (num == 3) {
					image = Image.createImage(PROMO_DATA_FOLDER + "promoGerbil.png");
					graphics.setColor(0xaaaa66);
				}
			} catch (IOException ioex_) {
				throw new RuntimeException("Error loading resources: " + ioex_.getMessage());
			}

			graphics.fillRect(0, 0, width, height);

			// The free height excludes one status-font line at the top for the header and three
			// default-font lines at the bottom for the caption. Example: 320 − 14 − 54 = 252, so a
			// 200-pixel image sits at 26 + 14 = 40. An image that does not fit is placed at the
			// top.
			int freeHeight = (height - MetroUtils.getSmallProportionalFont().getHeight() - 3 * MetroUtils.getDefaultFont().getHeight());
			int imgX = (width - image.getWidth()) / 2;
			int imgY = (freeHeight - image.getHeight()) / 2 + MetroUtils.getSmallProportionalFont().getHeight();

			if (imgY < 0) imgY = 0;
			if (freeHeight < image.getHeight()) imgY = 0;

			graphics.drawImage(image, imgX, imgY, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0x000000);
			// These four lines form a one-pixel black frame just outside the image.
			graphics.drawLine(imgX - 1, imgY - 1, imgX + image.getWidth(), imgY - 1);
			graphics.drawLine(imgX - 1, imgY - 1, imgX - 1, imgY + image.getHeight());
			graphics.drawLine(imgX - 1, imgY + image.getHeight(), imgX + image.getWidth(), imgY + image.getHeight());
			graphics.drawLine(imgX + image.getWidth(), imgY - 1, imgX + image.getWidth(), imgY + image.getHeight());

			String desc[] = new String[] {
					"Subliminal message of the day"
			};

			image = null;

			Font f = MetroUtils.getSmallProportionalFont();
			graphics.setFont(f);
			MetroUtils.drawOutlinedString(graphics, desc[0], 0xFFFFFF, width / 2, 1, Graphics.TOP | Graphics.HCENTER);

			// Caption lines are drawn from the last one upwards, starting with a bottom anchor at
			// height − 1.
			int yLoc = height - 1;

			if (num == 0) desc = new String[] {
				"Order 'The Little",
				"Match Girl' album at",
				"cdbaby.com/cd/nimbus"
			};

			if (num == 1) desc = new String[] {
				"Free Album and",
				"MP3 music at:",
				"www.nimbus.example"
			};

			if (num == 2) desc = new String[] {
				"Free Java games",
				"available at:",
				"software.nimbus.example"
			};

			if (num == 3) desc = new String[] {
				"Free Java games",
				"available at:",
				"software.nimbus.example"
			};

			f = MetroUtils.getDefaultFont();
			graphics.setFont(f);

			for (int j = desc.length - 1; j >= 0; j--) {
				MetroUtils.drawOutlinedString(graphics, desc[j], 0xFFFFFF, width / 2, yLoc, Graphics.BOTTOM | Graphics.HCENTER);
				yLoc -= f.getHeight();
			}
		}

		// Keys in the first ten frames are discarded instead of leaving the screen; after that any
		// key goes to the main menu.
		if (frameCounter <= 10 || pendingKey == -1) {
			pendingKey = -1;
		} else {
			
			// escape -> continue
			pendingKey = -1;
			menuState = MENU_STATE_MAIN_MENU;
			switchMode(MODE_MENU);
		}
	}

	private final void drawCredits(Graphics graphics) {
		int creditsWidth;
		// The widest of three fonts in which 30 letters H fit the screen is kept for the
		// 30-character ticker.
		if (cachedFont == null) {

			StringBuffer buffCred = new StringBuffer();

			// prepare a 30-char text to compare widths on screen.
			for (int k = 0; k < 30; k++) buffCred.append("H");

			if (MetroUtils.getBoldMonospaceFont().stringWidth(buffCred.toString()) < width)
				cachedFont = MetroUtils.getBoldMonospaceFont();
			else if (MetroUtils.getDefaultFont().stringWidth(buffCred.toString()) < width)
				cachedFont = MetroUtils.getDefaultFont();
			else cachedFont = MetroUtils.getSmallProportionalFont();
		}

		// The first frame redraws the splash as the backdrop for the ticker.
		if (frameCounter == 0) {
			clearScreen();
			loadSplash();
		}
		
		// Setup about scrolling text...
		int actionLine = height - cachedFont.getHeight();
		creditsWidth = width / 2;

		Graphics g = graphics;
		g.setFont(cachedFont);

		// Every 100 ms the ticker shows the next 30-character window on the bottom line. At the
		// end it restarts from 0 after 30 held ticks, about three seconds.
		if ((System.currentTimeMillis() - lastScrollTime) >= 100) {
			if (pauseFrames > 0) {
				pauseFrames--;
			} else {
				g.setColor(0x000000);
				g.fillRect(0, actionLine, width, cachedFont.getHeight()); // also clean
					
				g.setColor(0x00FF00);
				g.drawString(creditsText.substring(creditsIndex, creditsIndex + 30), creditsWidth, actionLine, Graphics.TOP | Graphics.HCENTER);
					
				creditsIndex++;
					
				// prepare next loop
				if (creditsIndex + 30 >= creditsText.length()) {
					creditsIndex = 0;
						
					// pause before the text starts again
					pauseFrames = 30;
				}
			}
	
			lastScrollTime = System.currentTimeMillis();
		}

		// Any key returns to the menu
		if (pendingKey != -1) {
			// escape -> continue
			pendingKey = -1;
			switchMode(MODE_MENU);
			return;
		}
	}

	public final void run() {
		while (running) {
			long ticks = System.currentTimeMillis();

			// A frame is drawn only after FRAME_TIME ms. After a fast pass the loop sleeps 50 ms;
			// a pass of 40 ms or more skips the sleep.
			if (ticks - lastFrameTime >= FRAME_TIME) {

				lastFrameTime = ticks;

				Graphics g = getGraphics();
				
				frameCounter++;
				// The wrap goes to 101, so counts such as 0, 10, 24 and 25, which trigger per-mode
				// steps, are not hit again.
				if (frameCounter == 30001) frameCounter = 101;

				// Draw a busy screen and prepare for data entry
				if (mode == MODE_TEMPO_ENTRY) {

					int key;

					// Tempo entry does work on its first frame (enteringBpm) or when a key is
					// pending.
					if ((key = pendingKey) != -1 || enteringBpm) {

						if (enteringBpm) {
							// Draw the screen
							g.setColor(0x000000);

							// Waaaaa.aaaaait screen
							for (int i = -height; i < width; i += 2)
								g.drawLine(i, 0, i + height, height);

							// The box fits "Enter BPM:8888" in the status font, with four status
							// lines plus one bold line of height.
							int boxWidth = MetroUtils.getSmallProportionalFont().stringWidth("Enter BPM:8888");
							int boxHeight = MetroUtils.getSmallProportionalFont().getHeight() * 4 + MetroUtils.getBoldMonospaceFont().getHeight();
							int boxX = (width - boxWidth) / 2;
							int boxY = (height - boxHeight) / 2;

							g.fillRect(boxX, boxY, boxWidth, boxHeight);
							g.setColor(0xaaaaaa);
							g.drawRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);

							g.setColor(0xffffff);
							g.drawString("Enter BPM:", boxX + (boxWidth / 2), boxY + (MetroUtils.getSmallProportionalFont().getHeight() * 2),
									Graphics.BOTTOM | Graphics.HCENTER);

							int insX = boxX + boxWidth / 2;
							int insY = boxY + MetroUtils.getSmallProportionalFont().getHeight() * 3;

							g.setColor(0xFFFFFF);
							g.setFont(MetroUtils.getBoldMonospaceFont());
							g.drawString("_", insX, insY, Graphics.TOP | Graphics.HCENTER);

							enteringBpm = false;
							
						} else {
							int newKey = -1;

							// Keys other than 0 to 9 leave newKey at -1, so typedBpm is unchanged.
							if (key == Canvas.KEY_NUM0) newKey = 0;
							else if (key == Canvas.KEY_NUM1) newKey = 1;
							else if (key == Canvas.KEY_NUM2) newKey = 2;
							else if (key == Canvas.KEY_NUM3) newKey = 3;
							else if (key == Canvas.KEY_NUM4) newKey = 4;
							else if (key == Canvas.KEY_NUM5) newKey = 5;
							else if (key == Canvas.KEY_NUM6) newKey = 6;
							else if (key == Canvas.KEY_NUM7) newKey = 7;
							else if (key == Canvas.KEY_NUM8) newKey = 8;
							else if (key == Canvas.KEY_NUM9) newKey = 9;
	
							// Entry stays open while the value is below 30 and commits on the
							// digit that reaches 30 or more. Typing 7 then 5 gives 75 and commits;
							// typing 2, 9, 9 commits 299. A value below 30 times ten plus a digit
							// is at most 299, so every committed tempo is within 30 to 299.
							if (typedBpm == -1 && newKey != -1) {
								typedBpm = newKey;
							} else if (newKey != -1) {
								typedBpm = (typedBpm * 10 + newKey);
							}

							if (typedBpm < 30) {

								// Waaait, draw rectangle around entered bpm and reset after drawing
								g.setColor(0x000000);

								int boxWidth = MetroUtils.getBoldMonospaceFont().stringWidth("Enter BPM:8888");
								int boxHeight = MetroUtils.getSmallProportionalFont().getHeight() * 4 + MetroUtils.getBoldMonospaceFont().getHeight();
								int boxX = (width - boxWidth) / 2;
								int boxY = (height - boxHeight) / 2;

								int insX = boxX + boxWidth / 2;
								int insY = boxY + MetroUtils.getSmallProportionalFont().getHeight() * 3;

								// Only the digit area is cleared and redrawn with a trailing
								// cursor.
								int clearWidth = MetroUtils.getBoldMonospaceFont().stringWidth("8888_");
								int clearHeight = MetroUtils.getBoldMonospaceFont().getHeight();

								g.fillRect(insX - (clearWidth / 2), insY, clearWidth, clearHeight);

								g.setColor(0xffffff);
								g.setFont(MetroUtils.getBoldMonospaceFont());
								g.drawString((typedBpm == -1 ? "" : "" + typedBpm) + "_", insX, insY, Graphics.TOP | Graphics.HCENTER);

								if (pendingKey != -1) pendingKey = -1;
								
							} else {
								// The typed value becomes the tempo, and playback stops as with
								// the arrow keys.
								switchMode(MODE_MENU);

								// Save tempo and handle keys normally
								settings.setTempo(typedBpm);
								pendingKey = -1;
								if (MidiPlayer.isPlaying()) reportError(player.stop());
							}
						}
					}

				} else if (mode == MODE_MENU) {
					drawMenu(g);

				} else if (mode == MODE_SPLASH) {

					// The first splash frame draws the image.
					if (frameCounter == 0) {
						clearScreen();
						loadSplash();
					}

					// After the splash, draw the logo, copyright and version
					if (frameCounter == 24) {
						try {
							Image m = Image.createImage("/data/mis.png");
							g.drawImage(m, width - m.getWidth(), 0, Graphics.TOP | Graphics.LEFT);

							String desc = "(C) Alex 'Nimbus' Doe 2011";
							String version = "version " + midlet.getAppProperty("MIDlet-Version");

							Font f = MetroUtils.getBoldMonospaceFont();
							if (f.stringWidth(desc) > width)
								f = MetroUtils.getDefaultFont();
							if (f.stringWidth(desc) > width)
								f = MetroUtils.getSmallProportionalFont();
							g.setFont(f);

							int yLoc = height - f.getHeight();
							MetroUtils.drawOutlinedString(g, version, 0xFFFFFF, 1, yLoc, Graphics.TOP | Graphics.LEFT);
							MetroUtils.drawOutlinedString(g, desc, 0xFFFFFF, 1, yLoc - f.getHeight(), Graphics.TOP | Graphics.LEFT);

							pendingKey = -1;

						} catch (IOException ioex_) {
							throw new RuntimeException("Error loading resources: " + ioex_.getMessage());
						}

					}

					// A key leaves the splash from frame 25, or at any time once it has been left
					// before.
					if ((frameCounter >= 25 || !firstRun) && pendingKey != -1) {
						firstRun = false;
						pendingKey = -1;
						
						// escape -> continue
						if (settings.isFirstStart()) {
							menuState = MENU_STATE_DETECT_BUFFER;
							settings.setFirstStart(false);
							switchMode(MODE_MENU);
						} else {
							menuState = MENU_STATE_MAIN_MENU;
							switchMode(MODE_PROMO);
						}
					}
					
				} else if (mode == MODE_PROMO) {
					drawPromo(g);
					
				} else if (mode == MODE_ABOUT) {
					// About
					drawCredits(g);
				}

				// One flush per frame publishes whatever the mode drew.
				flushGraphics();
				
			}

			long lag = System.currentTimeMillis() - ticks;

			if (lag < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME + 10);
				} catch (InterruptedException e) {
					// silent exception catch
				}
			}
		}
	}

	protected final void keyPressed(final int keyCode_) {
		int aliasKey;

		aliasKey = keyCode_;

		// Game actions are mapped to number-key codes, so the rest of the code checks only number
		// keys: up 2, down 8, left 4, right 6, fire 5.
		if (getGameAction(keyCode_) == Canvas.UP)
			aliasKey = Canvas.KEY_NUM2;
		if (getGameAction(keyCode_) == Canvas.DOWN)
			aliasKey = Canvas.KEY_NUM8;
		if (getGameAction(keyCode_) == Canvas.LEFT)
			aliasKey = Canvas.KEY_NUM4;
		if (getGameAction(keyCode_) == Canvas.RIGHT)
			aliasKey = Canvas.KEY_NUM6;
		if (getGameAction(keyCode_) == Canvas.FIRE)
			aliasKey = Canvas.KEY_NUM5;

		// The frame thread consumes this key.
		pendingKey = aliasKey;

		// Handle tapping on the "Tap Tempo" row
		final int[] actions = menuActions;
		if (actions != null
				&& scrollOffset + selectedRow < actions.length
				&& actions[scrollOffset + selectedRow] == ACTION_TAP
				&& pendingKey != Canvas.KEY_NUM2
				&& pendingKey != Canvas.KEY_NUM8) {

			// Listen for tapping
			long tickCount = System.currentTimeMillis();

			// Calculate tempo from the time since the last tap
			int tempoTest = 60000 / (int) (tickCount - lastTapTime);
			// Tempo is 60000 ms divided by the time since the previous tap: 500 ms gives 120 BPM.
			lastTapTime = tickCount;

			// If outside reasonable bounds, reset the taps
			if (tempoTest < 30 || tempoTest > 299) {
				// A tap outside 30 to 299, such as the first tap after a pause, clears the
				// history; its time is still kept, so the next tap measures from it.
				for (int k = 0; k < tapIntervals.length; k++) {
					tapIntervals[k] = 0;
				}
				return;
			}

			// Append to tap buffer
			int k;
			// Finds the first free slot for the new tempo.
			for (k = 0; k < tapIntervals.length; k++) {
				if (tapIntervals[k] == 0) break;
			}
			tapIntervals[k] = tempoTest;

			// Once tapAverage tempos are stored, their mean up to slot k becomes the tempo.
			// Example with tapAverage 3: 118, 122 and 120 at k = 2 give 360 / 3 = 120. Shifting
			// left then drops the oldest, so the next tap lands in slot 2 again, giving a sliding
			// window.
			if (k >= settings.getTapAverage() - 1) {
				// Calculate average of the last taps (as many as the settings say)
				long sum = 0;

				for (int j = 0; j < settings.getTapAverage(); j++) {
					sum += tapIntervals[k - j];
				}

				// We now have the value
				int tempoNow = (int) (sum / settings.getTapAverage());

				// Save it to settings
				settings.setTempo(tempoNow);

				// Scroll back the tap array for new entries
				for (k = 0; k < tapIntervals.length - 1; k++) {
					tapIntervals[k] = tapIntervals[k + 1];
				}
				tapIntervals[tapIntervals.length - 1] = 0;
			}
		}
	}
}
