/*
 * Runs the metro MIDlet end to end: the jar starts once in MicroEmulator, the tests press keys
 * through Emu, and they read the canvas fields mode, menuState, menuItems and frameCounter and the
 * MIDlet's settings by reflection. The methods run in name order and share that one running
 * MIDlet, so each begins on the screen the last one left; m01b depends on m01 having reached
 * menuState 2. The mode values waited on are 4 after start, 1 on the menu, 2 while digits are
 * typed, 3 in About and 5 for the promo. m10 checks the store only after m06 has turned looping
 * on.
 */
package com.talvara.mobi.metro;

import static com.talvara.mobi.Emu.*;
import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The metronome's jobs, driven by keys on the MIDlet jar running in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetronomeJobsTest {
	/**
	 * Set once in startJar and used by every test, including m10's check that the current MIDlet
	 * has changed.
	 */
	static MIDlet midlet;

	@BeforeClass
	public static void startJar() throws Exception {
		midlet = (MIDlet) start("target/metro.jar");
	}

	static int setting(String getter) throws Exception {
		// The settings object lives in the MIDlet's class loader, so its getter is invoked through
		// Emu.call with no arguments and the Integer it returns is unboxed.
		return ((Integer) call(get(midlet, "settings"), getter)).intValue();
	}

	static boolean playing() throws Exception {
		// call is given the class of the player field, so isPlaying is invoked with a null
		// receiver, as a static method.
		return ((Boolean) call(get(canvas(), "player").getClass(), "isPlaying")).booleanValue();
	}

	static String row() throws Exception {
		// The index adds scrollOffset to selectedRow: an offset of 2 and a row of 1 pick
		// menuItems[3].
		return ((String[]) get(canvas(), "menuItems"))[getInt(canvas(), "scrollOffset") + getInt(canvas(), "selectedRow")];
	}

	/** Moves the menu selection down to the item that starts with text. */
	static void select(String text) throws Exception {
		// Each DOWN costs 200 ms of sleeps in Emu.key, and the loop gives up after 20 presses;
		// matching by prefix lets "Beat" find the row "Beat: 4+3".
		for (int i = 0; i < 20 && !row().startsWith(text); i++)
			key(DOWN);
		assertTrue(row(), row().startsWith(text));
	}

	@Test
	public void m01StartShowsSplashThenAsksForBufferDetection() throws Exception {
		assertEquals("2.0.0", midlet.getAppProperty("MIDlet-Version"));
		assertEquals(4, getInt(canvas(), "mode"));
		// FIRE is pressed only once frameCounter has passed 25, and that must happen within 5 s of
		// start.
		assertTrue(waitFor(() -> getInt(canvas(), "frameCounter") > 25, 5000));
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 1, 2000));
		// menuState 2 is the buffer question that m01b answers.
		assertEquals(2, getInt(canvas(), "menuState"));
	}

	@Test
	public void m01bDetectBufferYesLeavesItsResultInBufferAndDuration() throws Exception {
		select("Yes");
		key(FIRE);
		// Detection may take up to 90 s; it counts as done once the menu is back at state 0 and
		// the player has stopped. Afterwards the buffer size is 4096, while tempo 120 and pattern
		// 3 keep their start values.
		assertTrue(waitFor(() -> getInt(canvas(), "menuState") == 0 && !playing(), 90000));
		assertEquals(4096, setting("getBufferSize"));
		assertEquals(0, setting("getDurationLimit"));
		assertEquals(120, setting("getTempo"));
		assertEquals(3, setting("getPatternIndex"));
	}

	@Test
	public void m02StartPlaysTheClickTrackAndStopEndsIt() throws Exception {
		select("Start!");
		key(FIRE);
		assertTrue(waitFor(() -> playing(), 5000));
		// Once playing, the Start! row reads "Stop", so the next FIRE on that same row stops
		// playback.
		assertTrue(waitFor(() -> row().equals("Stop"), 2000));
		// getDuration is reached the same static way and must be above 0 while the track plays.
		assertTrue(((Integer) call(get(canvas(), "player").getClass(), "getDuration")).intValue() > 0);
		key(FIRE);
		assertTrue(waitFor(() -> !playing(), 5000));
	}

	@Test
	public void m03BpmStepsWithinBoundsAndTakesTypedDigits() throws Exception {
		select("BPM");
		// LEFT and RIGHT change the tempo by one: 120 goes to 121, then twice down to 119.
		key(RIGHT);
		assertEquals(121, setting("getTempo"));
		key(LEFT);
		key(LEFT);
		assertEquals(119, setting("getTempo"));
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 2, 2000));
		// '*' leaves the digit entry open, and after the third digit it closes on its own, so 2, 9
		// and 9 set 299.
		key('2');
		key('*');
		assertEquals(2, getInt(canvas(), "mode"));
		key('9');
		key('9');
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 1, 2000));
		assertEquals(299, setting("getTempo"));
		// 299 is the top, so RIGHT leaves it unchanged.
		key(RIGHT);
		assertEquals(299, setting("getTempo"));
	}

	@Test
	public void m04TapTempoAveragesTheTaps() throws Exception {
		select("Tap Tempo");
		// Keys go straight to the display instead of through Emu.key, so the 500 ms sleep alone
		// spaces the taps; 500 ms a beat is 120 BPM, and the delta of 4 allows for timing.
		for (int i = 0; i < 3; i++) {
			display().keyPressed(FIRE);
			display().keyReleased(FIRE);
			Thread.sleep(500);
		}
		assertEquals(120, setting("getTempo"), 4);
	}

	@Test
	public void m05BeatStepsThroughPresetsToCustom() throws Exception {
		select("Beat");
		assertEquals(3, setting("getPatternIndex"));
		// From 3, eight RIGHT presses stop at 9, whose row shows "Custom: 3+2+2", and LEFT goes
		// back to the row "Beat: 4+3".
		for (int i = 0; i < 8; i++)
			key(RIGHT);
		assertEquals(9, setting("getPatternIndex"));
		assertTrue(waitFor(() -> row().equals("Custom: 3+2+2"), 2000));
		key(LEFT);
		assertTrue(waitFor(() -> row().equals("Beat: 4+3"), 2000));
	}

	@Test
	public void m06AdvancedChangesSettingsAndReturns() throws Exception {
		select("Advanced");
		// Advanced is menuState 1; the settings changed here stay for later tests, looping in
		// particular for m10.
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "menuState") == 1, 2000));
		select("Looping");
		key(FIRE);
		assertTrue(waitFor(() -> row().equals("Looping: Yes"), 2000));
		select("Tap average");
		key(RIGHT);
		assertEquals(2, setting("getTapAverage"));
		// Detect buffer goes back to the question of state 2, and answering No returns to the main
		// menu.
		select("Detect buffer");
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "menuState") == 2, 2000));
		select("No");
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "menuState") == 0, 2000));
	}

	@Test
	public void m08AboutScrollsCreditsAndAKeyReturns() throws Exception {
		select("About");
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 3, 2000));
		// creditsIndex passing 3 within 3 s, with no key pressed, shows that the credits move on
		// by themselves.
		assertTrue(waitFor(() -> getInt(canvas(), "creditsIndex") > 3, 3000));
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 1, 2000));
	}

	@Test
	public void m09LaterStartShowsAPromoThenTheMenu() throws Exception {
		final Object first = canvas();
		// Pausing and restarting the same MIDlet makes a new canvas, which is why first is
		// compared by identity; this start goes to mode 5 after the splash instead of to the
		// buffer question.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertTrue(waitFor(() -> canvas() != first && getInt(canvas(), "frameCounter") > 25, 5000));
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 5, 2000));
		assertTrue(waitFor(() -> getInt(canvas(), "frameCounter") > 10, 2000));
		key(FIRE);
		assertTrue(waitFor(() -> getInt(canvas(), "mode") == 1, 2000));
	}

	@Test
	public void m10ExitSavesTheSettingsForTheNextStart() throws Exception {
		// The tempo left by the earlier tests is read before Exit, because the MIDlet is gone
		// afterwards.
		int tempo = setting("getTempo");
		select("Exit");
		key(FIRE);
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
		// A new MetronomeSettings reads the store that the exiting MIDlet wrote: load returns 0,
		// and looping is still on from m06.
		MetronomeSettings next = new MetronomeSettings();
		assertEquals(0, next.load());
		assertEquals(tempo, next.getTempo());
		assertTrue(next.isLooping());
		assertFalse("the buffer question is asked on the first start only", next.isFirstStart());
	}
}
