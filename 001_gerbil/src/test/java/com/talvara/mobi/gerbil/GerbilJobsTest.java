/*
 * Runs the game jar in MicroEmulator and plays it through ten tests that JUnit runs in name order,
 * g01 to g10, each starting where the last one left off. They share the static midlet and canvas
 * and read the canvas's private fields, its NPSave and the music player by name. A test fails if
 * an earlier one stopped in an unexpected state. The menu indices, state numbers and tune
 * signatures in these tests come from what the game shows while running.
 */
package com.talvara.mobi.gerbil;

import static com.talvara.mobi.Emu.*;
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.Sequence;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game's jobs, driven by key states on the MIDlet jar running in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GerbilJobsTest {
	static MIDlet midlet;
	static Object canvas;

	@BeforeClass
	public static void startJar() throws Exception {
		midlet = (MIDlet) start("target/gerbil.jar");
		canvas = canvas();
	}

	static int field(String name) throws Exception {
		return getInt(canvas, name);
	}

	/** Waits for the state; a screen out of play also waits until it takes keys. */
	static boolean inState(final int state, long ms) throws Exception {
		// Any state with bit 0x10 set returns as soon as it is reached: 16 & 0x10 is 16. Other
		// states also wait for takesKeys, and that includes 22, which is 0x16 and has the bit set.
		// State 3 gives 3 & 0x10 = 0, so it waits three frames.
		return waitFor(() -> field("state") == state, ms) && ((state & 0x10) != 0 && state != 22 || takesKeys());
	}

	/**
	 * Waits three frames of the screen: a key pressed sooner can fall into a slow frame that still
	 * holds the key before it, and the next frame then sees no new press.
	 */
	static boolean takesKeys() throws Exception {
		// The floor at 0 means a negative tick count still waits until stateTicks passes 2.
		final int ticks = Math.max(field("stateTicks"), 0);
		return waitFor(() -> field("stateTicks") > ticks + 2, 5000);
	}

	static Object save(String method, Object... args) throws Exception {
		// The canvas's save field is the NPSave, so this reaches the values the game will store.
		return call(get(canvas, "save"), method, args);
	}

	static int saved(String getter) throws Exception {
		return ((Integer) save(getter)).intValue();
	}

	/** The tune playing now, told apart by its events and length: menu 12/384, game 18/384, win 12/336, over 10/384. */
	static String tune() throws Exception {
		Object music = get(canvas.getClass(), "music");
		Player player = (Player) get(music, "player");
		if (player == null || player.getState() != Player.STARTED)
			return "none";
		// Track 0's event count and the tick length tell the four tunes apart, using the table
		// above.
		Sequence s = (Sequence) get(player, "sequence");
		return s.getTracks()[0].size() + "/" + s.getTickLength();
	}

	static boolean playing(final String tune) throws Exception {
		return waitFor(() -> tune().equals(tune), 3000);
	}

	@Test
	public void g01StartShowsTheSplashWithMenuMusicThenTheMenu() throws Exception {
		assertEquals("1.0.0", midlet.getAppProperty("MIDlet-Version"));
		// State 7 is the splash and state 3 is the menu.
		assertEquals(7, field("state"));
		assertTrue(waitFor(() -> field("stateTicks") > 25, 5000));
		assertTrue(playing("12/384"));
		key(FIRE);
		assertTrue(inState(3, 2000));
	}

	@Test
	public void g02MainMenuWrapsAndSkipsContinueWithoutProgress() throws Exception {
		assertEquals(0, field("menuSelection"));
		// With no progress, item 1 is never selected. DOWN from 3 wraps to 0 and UP from 0 wraps
		// to 3.
		int[] keys = { DOWN, DOWN, DOWN, UP, UP, UP };
		int[] selections = { 2, 3, 0, 3, 2, 0 };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			assertEquals(selections[i], field("menuSelection"));
		}
	}

	@Test
	public void g03SettingsChangeTheSave() throws Exception {
		// From item 0, one DOWN reaches item 2, the settings (state 4). The save is changed on
		// each key press, not on leaving the screen.
		key(DOWN);
		key(FIRE);
		assertTrue(inState(4, 2000));
		key(DOWN);
		key(RIGHT);
		assertEquals(1, saved("getZoomSetting"));
		// Zoom setting 1 gives zoom 15 and setting 0 gives zoom 20.
		assertEquals(15, getInt(canvas.getClass(), "zoom"));
		key(LEFT);
		assertEquals(0, saved("getZoomSetting"));
		assertEquals(20, getInt(canvas.getClass(), "zoom"));
		key(DOWN);
		key(FIRE);
		assertFalse((Boolean) save("isSmoothing"));
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertTrue((Boolean) save("isSwapY"));
		key(FIRE);
		key(DOWN);
		key(FIRE);
		assertFalse((Boolean) save("isMusicEnabled"));
		// Turning music off drops the player entirely. Turning it back on starts the menu tune
		// again.
		assertNull(get(canvas.getClass(), "music"));
		key(FIRE);
		assertTrue((Boolean) save("isMusicEnabled"));
		assertTrue(playing("12/384"));
		key(DOWN);
		key(RIGHT);
		// Pause key 2 is the '3' key that later tests press to pause.
		assertEquals(2, saved("getPauseKey"));
		key(UP);
		key(UP);
		key(UP);
		key(UP);
		key(UP);
		key(FIRE);
		assertTrue(inState(3, 2000));
		assertEquals(2, field("menuSelection"));
	}

	@Test
	public void g04NewGamePlaysLevelOneToItsExitAndTheBonus() throws Exception {
		// UP moves from item 2 to item 1, but item 1 is skipped without progress, so FIRE starts a
		// new game. State 17 is the level intro.
		key(UP);
		key(FIRE);
		assertTrue(inState(17, 5000));
		assertEquals(1, saved("getLevel"));
		assertTrue(inState(16, 5000));
		assertTrue(playing("18/384"));
		set(canvas, "score", Integer.valueOf(980));
		// the first treasure crosses 1000 points: an extra life
		assertTrue(waitFor(() -> field("lives") == 8, 15000));
		// State 2 is the level-complete screen. By then the save holds the next level, and the
		// keys stay at 3 until the next level starts.
		assertTrue(inState(2, 40000));
		assertEquals(3, saved("getKeys"));
		// the first treasure is taken during the intro, before the score was set
		assertEquals(980 + 2 * 50 + 25, field("score"));
		assertEquals(2, saved("getLevel"));
		assertTrue(playing("12/336"));
		assertTrue(waitFor(() -> field("stateTicks") > 100, 10000));
		key(FIRE);
		assertTrue(inState(17, 5000));
		assertEquals(0, saved("getKeys"));
	}

	@Test
	public void g05PauseKeyPausesAndMainMenuSavesTheGame() throws Exception {
		assertTrue(inState(16, 5000));
		final int start = field("playerX");
		assertTrue(waitFor(() -> field("playerX") > start + 3000, 5000));
		// Pausing then choosing the menu writes the saved game. x sits at offset 41 and the score
		// at 31, both inside the 31 to 106 span.
		key('3');
		assertTrue(inState(22, 2000));
		int x = field("playerX");
		key(DOWN);
		key(FIRE);
		assertTrue(inState(7, 2000));
		assertTrue((Boolean) save("isFinished"));
		assertEquals(x, save("readInt24", 41));
		assertEquals(field("score"), save("readInt24", 31));
	}

	@Test
	public void g06ContinueRestoresTheGameInProgress() throws Exception {
		int x = (Integer) save("readInt24", 41), score = field("score"), lives = field("lives");
		set(canvas, "score", Integer.valueOf(0));
		key(FIRE);
		assertTrue(inState(3, 2000));
		// Now that there is progress, the first DOWN-free selection lands on Continue (item 1).
		assertEquals(1, field("menuSelection"));
		key(FIRE);
		assertTrue(inState(16, 5000));
		assertEquals(score, field("score"));
		assertEquals(lives, field("lives"));
		assertEquals(2, saved("getLevel"));
		assertTrue(field("playerX") >= x && field("playerX") < x + 3000);
		// flying on through the upper exit of level 2 leads to level 3
		assertTrue(inState(2, 30000));
		assertEquals(3, saved("getLevel"));
		assertEquals(0, saved("getEntryPoint"));
		assertTrue(waitFor(() -> field("stateTicks") > 100, 10000));
		key(LEFT);
		assertTrue(inState(16, 8000));
	}

	@Test
	public void g07DeathResumesAtTheCheckpointAndTheLastEndsTheGame() throws Exception {
		int lives = field("lives");
		// Holding UP flies the gerbil into the ceiling and kills it (state 19). Releasing the key
		// after the death keeps the next life from dying at once.
		display().keyPressed(UP);
		assertTrue(inState(19, 5000));
		display().keyReleased(UP);
		int x = field("playerX");
		boolean exploded = false;
		for (Object t : (Object[]) call(get(canvas.getClass(), "level"), "getTimedSprites"))
			exploded |= (Boolean) call(t, "isVisible");
		assertTrue("the gerbil explodes", exploded);
		assertTrue(inState(16, 5000));
		assertEquals(lives - 1, field("lives"));
		assertTrue(field("invulnerable") > 0);
		// The gerbil comes back behind the point where it died, at the trail checkpoint.
		assertTrue(field("playerX") < x);

		assertTrue(waitFor(() -> field("invulnerable") == 0, 6000));
		// a shot hits while probes 1 and 5 lie in the open part of the step at column 7, row 38
		key('3');
		assertTrue(inState(22, 2000));
		int[] checkpoint = ((int[][]) get(canvas, "trail"))[field("trailIndex")];
		checkpoint[0] = 8650;
		checkpoint[1] = 56000;
		// The checkpoint is moved and then applied, and invulnerability is cleared so that the
		// spawned shot counts as a hit.
		call(canvas, "resetToCheckpoint");
		set(canvas, "invulnerable", Integer.valueOf(0));
		call(get(canvas.getClass(), "level"), "spawnProjectile", 2, 10550, 56100, 1, 0, 0);
		key(FIRE);
		assertTrue(inState(19, 2000));
		assertTrue(inState(16, 5000));
		set(canvas, "lives", Integer.valueOf(0));
		assertTrue(waitFor(() -> field("invulnerable") == 0, 6000));
		display().keyPressed(UP);
		assertTrue(inState(21, 5000));
		display().keyReleased(UP);
		assertTrue(inState(9, 5000));
		assertTrue((Boolean) get(canvas, "newHighScore"));
		assertEquals(field("score"), save("readInt24", 2));
		assertFalse((Boolean) save("hasProgress"));
		assertTrue(playing("10/384"));
		assertTrue(waitFor(() -> field("stateTicks") > 15, 2000));
		key(FIRE);
		assertTrue(inState(7, 2000));
	}

	@Test
	public void g08ContinueBetweenLevelsStartsLevelSevenAndItsFinale() throws Exception {
		key(FIRE);
		assertTrue(inState(3, 2000));
		// Level 7 at entry 0, with the started flag set, makes Continue load that level fresh from
		// its intro.
		save("setLevelAndStage", 7);
		save("setStarted", true);
		key(DOWN);
		assertEquals(1, field("menuSelection"));
		key(FIRE);
		assertTrue(inState(17, 5000));
		assertTrue(waitFor(() -> (Boolean) get(canvas, "finale"), 30000));
		assertTrue(inState(8, 15000));
		// A scrollPos of -1 means the finale text has scrolled to its end, and only then does FIRE
		// move on.
		assertTrue(waitFor(() -> field("scrollPos") == -1, 90000));
		key(FIRE);
		assertTrue(inState(9, 2000));
		assertTrue(waitFor(() -> field("stateTicks") > 15, 2000));
		key(FIRE);
		assertTrue(inState(7, 2000));
	}

	@Test
	public void g09EnemiesActAndDestroyingTheMidletSavesTheGame() throws Exception {
		key(FIRE);
		assertTrue(inState(3, 2000));
		// Level 4 is used because the test expects an egg, a rocket and a turret there.
		save("setLevelAndStage", 4);
		save("setStarted", true);
		key(DOWN);
		key(FIRE);
		assertTrue(inState(16, 8000));
		final Object level = get(canvas.getClass(), "level");
		assertTrue("the egg homes in", waitFor(() -> (Boolean) call(((Object[]) call(level, "getBosses"))[0], "isHoming"), 15000));
		assertTrue("a rocket launches", waitFor(() -> (Boolean) call(((Object[]) call(level, "getChasers"))[0], "isLaunched"), 15000));
		assertTrue("a turret fires", waitFor(() -> {
			for (Object p : (Object[]) call(level, "getProjectiles"))
				if ((Boolean) call(p, "isVisible"))
					return true;
			return false;
		}, 15000));
		// destroyApp saves the game. A new NPSave then reads it back from the same record store,
		// and a load result of 0 means the record's size, checksum and version all passed.
		call(midlet, "destroyApp", true);
		NPSave stored = new NPSave();
		assertEquals(0, stored.load());
		assertEquals(4, stored.getLevel());
		assertTrue(stored.isFinished());
	}

	@Test
	public void g10ExitShowsTheThanksAndKeepsSettingsAndHighScore() throws Exception {
		int hiscore = (Integer) save("readInt24", 2);
		// Pauses and returns to the menu only when the previous test did not already leave the
		// game there.
		if (field("state") != 7 && field("state") != 3) {
			key('3');
			assertTrue(inState(22, 2000));
			key(DOWN);
			key(FIRE);
		}
		assertTrue(inState(7, 2000));
		key(FIRE);
		assertTrue(inState(3, 2000));
		while (field("menuSelection") != 3)
			key(UP);
		key(FIRE);
		// Choosing Exit sets menuSelection to 400 for the thanks screen. The next FIRE, once the
		// screen takes keys, ends the MIDlet.
		assertEquals(400, field("menuSelection"));
		assertTrue(takesKeys());
		key(FIRE);
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000));
		NPSave stored = new NPSave();
		assertEquals(0, stored.load());
		assertEquals(hiscore, stored.readInt24(2));
		assertTrue(hiscore > 0);
		// The pause key and music settings from g03 survive every game since then, and so does the
		// high score.
		assertEquals(2, stored.getPauseKey());
		assertTrue(stored.isMusicEnabled());
	}
}
