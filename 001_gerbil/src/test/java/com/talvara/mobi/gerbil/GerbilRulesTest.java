/*
 * Checks the gerbil game's rules directly against its classes: which level data a level number
 * loads, the value of each terrain cell, how actors and pooled sprites come back through an
 * NPSave, how far the shot flies, and how NPSave keeps its fields in the record store.
 * MicroEmulator must be running before any of this, because NPSave works through MIDP's
 * RecordStore. Actor arrays are compared through each body's toBytes form, in the reversed order
 * that encode and decode give them. The save test changes record 1 of "GerbilPersStore", the same
 * store the actor test's NPSave loads from.
 */
package com.talvara.mobi.gerbil;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The level, its actors and pools, and the save, over MicroEmulator's record store. */
public class GerbilRulesTest {

	@BeforeClass
	public static void emulator() throws Exception {
		// Another test class in this JVM may already have started MicroEmulator, and that instance
		// is then reused instead of launching the jar again.
		if (MIDletBridge.getMicroEmulator() == null)
			com.talvara.mobi.Emu.start("target/gerbil.jar");
	}

	/**
	 * Bodies are compared by the bytes each writes for itself, so two arrays match when every
	 * actor's encoded state matches, whatever objects hold it.
	 */
	static byte[][] records(Body[] bodies) {
		byte[][] r = new byte[bodies.length][];
		for (int i = 0; i < bodies.length; i++)
			r[i] = bodies[i].toBytes();
		return r;
	}

	/** encode writes each array from last to first, and decode reads them in that order. */
	static void assertSameRecords(Body[] expected, Body[] actual) {
		byte[][] a = records(expected), b = records(actual);
		// Lengths are checked first so that the reversed index below stays in range.
		assertEquals(a.length, b.length);
		// With five patrols, expected[0] is matched with actual[4] and expected[4] with actual[0],
		// and a failure message shows both byte arrays.
		for (int i = 0; i < a.length; i++)
			assertTrue(Arrays.toString(a[i]) + " " + Arrays.toString(b[b.length - 1 - i]), Arrays.equals(a[i], b[b.length - 1 - i]));
	}

	@Test
	public void levelsLoadTheirSizeEntriesAndActors() {
		// The second argument is true where the test reads the level's actors, and false where it
		// checks only terrain or where decode or spawns fill the level in.
		LevelData one = new LevelData(1, true);
		assertEquals(32, one.getEntryRow(0));
		assertEquals("no end marker", 5005000, one.getEndX());
		LevelData four = new LevelData(4, true);
		assertEquals(2, four.getChasers().length);
		assertEquals(1, four.getBosses().length);
		assertEquals(3, four.getMovers().length);
		assertEquals(2, four.getPlatforms().length);
		assertEquals(5, four.getPatrols().length);
		// The first patrol of level 4 is expected to be of type TREASURE; the actor test below
		// marks the fifth one collected.
		assertEquals(PatrolSprite.TREASURE, four.getPatrols()[0].getType());
		// Coordinates are expected as multiples of 1500: 12 * 1500 = 18000 for x and 30 * 1500 =
		// 45000 for y.
		assertEquals(12 * 1500, four.getBosses()[0].getX());
		assertEquals(30 * 1500, four.getBosses()[0].getY());
		LevelData seven = new LevelData(7, true);
		assertEquals(26, seven.getEntryRow(0));
		assertEquals(37, seven.getEntryRow(1));
		assertEquals(22 * 1500 + 5000, seven.getEndX());
		assertEquals("an unknown level is level 1", 32, new LevelData(9, false).getEntryRow(0));
	}

	@Test
	public void cellValueIsOpenInsideTheCorridorSolidOutsideAndSlopedAtItsSteps() {
		LevelData one = new LevelData(1, false);
		// In column 0, rows 28 to 37 give -1 and the rows just outside, 27 and 38, give 0; level
		// 1's entry row 32 lies inside that band.
		assertEquals(0, one.getCellValue(0, 27));
		assertEquals(-1, one.getCellValue(0, 28));
		assertEquals(-1, one.getCellValue(0, 33));
		assertEquals(-1, one.getCellValue(0, 37));
		assertEquals(0, one.getCellValue(0, 38));
		// the corridor steps down at columns 6 and 7, and back up at 16 and 17
		assertEquals(4, one.getCellValue(6, 28));
		assertEquals(1, one.getCellValue(7, 38));
		assertEquals(2, one.getCellValue(16, 39));
		assertEquals(3, one.getCellValue(17, 29));
		// Lookups at column -1, column 44 and row 255 are expected to return 0 and not throw.
		assertEquals(0, one.getCellValue(-1, 30));
		assertEquals(0, one.getCellValue(44, 30));
		assertEquals(0, one.getCellValue(0, 255));
		// two corridors in one column
		LevelData two = new LevelData(2, false);
		// Column 30 of level 2 gives -1 at rows 34 and 37 with 0 at row 35 between them, so it
		// holds two separate bands.
		assertEquals(-1, two.getCellValue(30, 34));
		assertEquals(0, two.getCellValue(30, 35));
		assertEquals(-1, two.getCellValue(30, 37));
	}

	@Test
	public void everyActorSurvivesEncodeAndDecodeThroughTheSave() {
		// Each step up to the explosion moves one kind of actor or pool away from its freshly
		// loaded state, so a decode that only rebuilt the level's defaults would fail the
		// comparisons.
		LevelData level = new LevelData(4, true);
		level.getChasers()[0].setLaunched(true);
		level.getChasers()[0].update(125);
		level.getPatrols()[4].setCollected(true);
		level.getPlatforms()[1].setAlive(false);
		level.getBosses()[0].setVisible(true);
		level.getBosses()[0].update();
		level.getBosses()[0].moveTowards(125, 0, 0);
		level.getMovers()[2].isFireTick();
		level.addShot(new Walker(3000, 4000, 1000));
		level.spawnProjectile(3, 5000, 6000, 9000, -250, 250);
		level.spawnExplosion(7000, 8000, 6);
		// load fills the NPSave from the store or with its defaults; encode and decode then share
		// this one object, and save() is not called, so nothing here is written to the record
		// store.
		NPSave save = new NPSave();
		save.load();
		level.encode(save);
		LevelData restored = new LevelData(4, false);
		restored.decode(save);
		assertSameRecords(level.getChasers(), restored.getChasers());
		assertSameRecords(level.getPatrols(), restored.getPatrols());
		assertSameRecords(level.getPlatforms(), restored.getPlatforms());
		assertSameRecords(level.getBosses(), restored.getBosses());
		assertSameRecords(level.getMovers(), restored.getMovers());
		// moveTowards after setVisible and update leaves the boss homing, and that flag is
		// expected to come back through the save.
		assertTrue(restored.getBosses()[0].isHoming());
		// Platform 1 was killed, and decode gives the array reversed, so the dead platform is
		// restored[0].
		assertFalse(restored.getPlatforms()[0].isAlive());
		assertEquals(3000, restored.getShots()[0].getX());
		assertEquals(3, restored.getProjectiles()[0].getType());
		// Only one explosion was spawned, so slot 0 is visible and slot 1 is not.
		assertTrue(restored.getTimedSprites()[0].isVisible());
		assertFalse(restored.getTimedSprites()[1].isVisible());
	}

	@Test
	public void poolsKeepEverySpawnAndReuseExpiredSlots() {
		LevelData level = new LevelData(1, false);
		for (int i = 0; i < 31; i++)
			level.spawnExplosion(i * 1000, 0, 0);
		TimedSprite[] timers = level.getTimedSprites();
		// Each explosion is placed 750 left of the x it was spawned at, so slot 5 holds 5000 - 750
		// = 4250; the 31st spawn is not checked.
		for (int i = 0; i < 30; i++)
			assertEquals("spawned in one frame, all stay", i * 1000 - 750, timers[i].getX());
		// One tick ends slot 5's explosion, and the next spawn is expected in that freed slot at
		// 99000 - 750 = 98250 rather than in a later one.
		timers[5].tick();
		assertFalse("an expired explosion is not drawn", timers[5].isVisible());
		level.spawnExplosion(99000, 0, 3);
		assertEquals(99000 - 750, level.getTimedSprites()[5].getX());

		Boss egg = new Boss(Boss.TYPE_EGG, 0, 0);
		egg.setAlive(false);
		assertFalse("a body shot dead neither draws nor hurts", egg.isVisible() || egg.isAlive());
	}

	@Test
	public void theShotFliesRightAndEndsAfterAViewsWidth() {
		Walker shot = new Walker(1000, 3000, 1000);
		int frames = 0;
		for (shot.update(125); shot.isVisible(); shot.update(125))
			frames++;
		// Walker(1000, 3000, 1000) starts at x 1000 and each update(125) moves it 1000 right; the
		// loop counts 13 updates after which it was still visible, so 14 updates ran and the shot
		// stops at 1000 + 14 * 1000 = 15000.
		assertEquals(13, frames);
		assertEquals(1000 + 14 * 1000, shot.getX());
		assertFalse(shot.isVisible());
		// Once the shot is no longer visible, its harmful field is false as well.
		assertFalse(shot.harmful);
	}

	@Test
	public void theSaveKeepsItsFieldsThroughTheRecordStore() throws Exception {
		NPSave save = new NPSave();
		save.load();
		// 39 is expected to read back as level 7 with entry point 1.
		save.setLevelAndStage(39);
		// Offsets 2 and 41 each take a 24-bit value; 1234567 and 766500 both fit under 16777216.
		save.writeInt24(2, 1234567);
		save.writeInt24(41, 766500);
		save.setFinished(true);
		save.setSwapY(true);
		save.setMusicEnabled(false);
		save.setPauseKey(4);
		save.setLives(3);
		save.save();
		NPSave loaded = new NPSave();
		// load returns 0 for a record it accepts.
		assertEquals(0, loaded.load());
		assertEquals(7, loaded.getLevel());
		assertEquals(1, loaded.getEntryPoint());
		assertEquals(1234567, loaded.readInt24(2));
		assertEquals(766500, loaded.readInt24(41));
		assertTrue(loaded.hasProgress());
		assertTrue(loaded.isSwapY());
		assertFalse(loaded.isMusicEnabled());
		assertEquals(4, loaded.getPauseKey());
		assertEquals(3, loaded.getLives());

		// false opens the existing store without creating one; record 1 is the one save() just
		// wrote.
		RecordStore rs = RecordStore.openRecordStore("GerbilPersStore", false);
		byte[] b = rs.getRecord(1);
		// Changing the single byte at index 100 is enough for load to reject the record with -1
		// and fall back to level 1, 7 lives, music on and no progress.
		b[100]++;
		rs.setRecord(1, b, 0, b.length);
		loaded = new NPSave();
		assertEquals("a damaged record gives the defaults", -1, loaded.load());
		assertEquals(1, loaded.getLevel());
		assertEquals(7, loaded.getLives());
		assertTrue(loaded.isMusicEnabled());
		assertFalse(loaded.hasProgress());
	}
}
