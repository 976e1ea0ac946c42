/*
 * Checks the metronome's parts without its UI: MetronomeSettings against records written straight
 * into its store, the MIDI click file that MidiPlayer builds (parsed back with javax.sound.midi),
 * MetroUtils.resampleArgb, and the code MidiPlayer.play returns when a build fails. Each test
 * starts with the store deleted, so a fresh load finds no record and keeps the defaults.
 * MidiPlayer keeps its built file in the static field mididata, which build reads by reflection
 * between play and stop.
 */
package com.talvara.mobi.metro;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The settings record and the MIDI click file, over MicroEmulator's record store and MMAPI. */
public class MetronomeRulesTest {
	/**
	 * This is the store name MetronomeSettings uses, so records added here are what its load
	 * reads.
	 */
	static final String STORE = "AzisMetronomeMidiPersStore";

	@BeforeClass
	public static void emulator() throws Exception {
		if (MIDletBridge.getMicroEmulator() == null)
			com.talvara.mobi.Emu.start("target/metro.jar");
	}

	@Before
	public void emptyStore() throws Exception {
		// the settings never close the store, so every open is closed here before deleting it
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		try {
			// The loop ends at the exception thrown once the store is no longer open, and the
			// empty catch swallows it.
			while (true)
				rs.closeRecordStore();
		} catch (Exception e) {
		}
		RecordStore.deleteRecordStore(STORE);
	}

	static void storeRecords(byte[]... records) throws Exception {
		// Records get ids 1, 2 and so on in the order they are added; the -5 case below deletes id
		// 1.
		RecordStore rs = RecordStore.openRecordStore(STORE, true);
		for (byte[] r : records)
			rs.addRecord(r, 0, r.length);
		rs.closeRecordStore();
	}

	static byte[] valid() {
		// A 50-byte record: byte 8 is 0x10, byte 2 is the tempo 100, and byte 49 holds their sum,
		// 0x10 + 100 = 116, which load checks.
		byte[] b = new byte[50];
		b[8] = 0x10;
		b[2] = 100;
		b[49] = (byte) (0x10 + 100);
		return b;
	}

	@Test
	public void settingsSurviveSaveAndLoadWithTheBackupFoldedIn() throws Exception {
		MetronomeSettings s = new MetronomeSettings();
		// An empty store gives -4, with tempo 120 and the first-start flag as defaults.
		assertEquals(-4, s.load());
		assertEquals(120, s.getTempo());
		assertTrue(s.isFirstStart());
		s.setTempo(300);
		s.setCalibration(-12);
		s.setLooping(true);
		// save and load fold the backups in: buffer size 64 and pattern 7 come back as the values
		// themselves, and the buffer size backup reads 0.
		s.setBufferSizeBackup(64);
		s.setPatternIndexBackup(7);
		s.save();
		MetronomeSettings t = new MetronomeSettings();
		assertEquals(0, t.load());
		assertEquals(300, t.getTempo());
		assertEquals(-12, t.getCalibration());
		assertTrue(t.isLooping());
		assertEquals(64, t.getBufferSize());
		assertEquals(7, t.getPatternIndex());
		assertEquals(0, t.getBufferSizeBackup());
		// Pattern 7 gives beats 3, 2 and 0, the 3+2 bar that the click file test uses.
		assertArrayEquals(new int[] { 3, 2, 0 }, t.getBeatPattern());
	}

	@Test
	public void damagedRecordsGiveTheirCodeAndTheDefaults() throws Exception {
		storeRecords(valid());
		MetronomeSettings s = new MetronomeSettings();
		assertEquals(0, s.load());
		assertEquals(100, s.getTempo());

		byte[] badSum = valid();
		badSum[49]++;
		byte[] badVersion = valid();
		badVersion[8] = 0x11;
		// Bumping byte 49 by one keeps the sum right after byte 8 went from 0x10 to 0x11, so only
		// the changed byte 8 accounts for -2.
		badVersion[49]++;
		byte[][][] cases = { { new byte[10] }, { badSum }, { badVersion }, { valid(), valid() } };
		// A 10-byte record gives -3, a wrong sum -1, a changed byte 8 -2, and two records -4, the
		// same code as an empty store; each case keeps tempo 120.
		int[] codes = { -3, -1, -2, -4 };
		for (int i = 0; i < cases.length; i++) {
			// @Before runs once per test, so each case empties the store itself.
			emptyStore();
			storeRecords(cases[i]);
			s = new MetronomeSettings();
			assertEquals(codes[i], s.load());
			assertEquals(120, s.getTempo());
		}

		emptyStore();
		storeRecords(valid(), valid());
		RecordStore rs = RecordStore.openRecordStore(STORE, false);
		// With record 1 deleted and record 2 left, load gives -5.
		rs.deleteRecord(1);
		rs.closeRecordStore();
		s = new MetronomeSettings();
		assertEquals(-5, s.load());
		assertEquals(120, s.getTempo());
	}

	static MetronomeSettings defaults() {
		// load on the empty store leaves the defaults, which these tests then change; its return
		// code is not checked here.
		MetronomeSettings s = new MetronomeSettings();
		s.load();
		return s;
	}

	static byte[] build(MidiPlayer player) throws Exception {
		// play must return 0 before mididata holds the built file, and stop is checked only after
		// the file has been read.
		assertEquals(0, player.play());
		java.lang.reflect.Field f = MidiPlayer.class.getDeclaredField("mididata");
		f.setAccessible(true);
		byte[] data = (byte[]) f.get(null);
		assertEquals(0, player.stop());
		return data;
	}

	@Test
	public void theClickFileFollowsTheSettings() throws Exception {
		MetronomeSettings s = defaults();
		s.setPatternIndex(7);
		s.setBufferSize(1);
		s.setCalibration(30);
		byte[] data = build(new MidiPlayer(s));
		// 3+2 beats: 5*8 + 6 + 6 bytes a bar, 18 bars in 1 kB
		assertEquals(67 + 18 * 52, data.length);
		// 18 bars of 5 beats are 90 beats, which is 45 seconds at 120 BPM.
		assertEquals(5 * 60 * 18 / 120, MidiPlayer.getDuration());
		assertEquals("MThd", new String(data, 0, 4, "US-ASCII"));
		assertEquals("MTrk", new String(data, 46, 4, "US-ASCII"));
		// The second track header starts at byte 46, and bytes 52 and 53, the low half of its
		// length, count every byte after it to the end of the file.
		assertEquals(data.length - 54, (data[52] & 0xff) << 8 | (data[53] & 0xff));

		Sequence seq = MidiSystem.getSequence(new ByteArrayInputStream(data));
		assertEquals(Sequence.PPQ, seq.getDivisionType(), 0);
		assertEquals(96, seq.getResolution());
		Track[] tracks = seq.getTracks();
		assertEquals(2, tracks.length);
		int tempo = 0, numerator = 0;
		for (int i = 0; i < tracks[0].size(); i++) {
			MidiEvent e = tracks[0].get(i);
			if (e.getMessage() instanceof MetaMessage) {
				byte[] d = ((MetaMessage) e.getMessage()).getData();
				if (((MetaMessage) e.getMessage()).getType() == 0x51)
					tempo = (d[0] & 0xff) << 16 | (d[1] & 0xff) << 8 | (d[2] & 0xff);
				if (((MetaMessage) e.getMessage()).getType() == 0x58)
					numerator = d[0];
			}
		}
		// The tempo meta event is expected to hold 400000 microseconds a quarter note, which is
		// 150 beats a minute, while the setting is 120 with calibration 30.
		assertEquals(500000 * 120 / 150, tempo);
		assertEquals(5, numerator);
		// every beat clicks the UpBt note; beats 1 and 4 of each bar add the DnBt accent
		int clicks = 0, accents = 0;
		StringBuilder firstBar = new StringBuilder();
		for (int i = 0; i < tracks[1].size(); i++) {
			if (!(tracks[1].get(i).getMessage() instanceof ShortMessage))
				continue;
			ShortMessage m = (ShortMessage) tracks[1].get(i).getMessage();
			if (m.getCommand() != ShortMessage.NOTE_ON)
				continue;
			// Channel 9, counted from 0, is the General MIDI percussion channel.
			assertEquals(9, m.getChannel());
			if (m.getData1() == s.getClickNote())
				clicks++;
			else if (m.getData1() == s.getAccentNote())
				accents++;
			// Notes are recorded up to the fifth click, so "cAcccAc" shows each accent following
			// the click of beats 1 and 4.
			if (clicks <= 5)
				firstBar.append(m.getData1() == s.getAccentNote() ? "A" : "c");
		}
		assertEquals(5 * 18, clicks);
		assertEquals(2 * 18, accents);
		assertEquals("cAcccAc", firstBar.toString());
		// 90 beats at a resolution of 96 come to 8640 ticks.
		assertEquals(18 * 5 * 96, tracks[1].ticks());

		// 2+1 beats end each bar on an accent, and the loop still takes whole beats: 26 bars
		s.setPatternIndex(9);
		s.setCustomBeat1(2);
		s.setCustomBeat2(1);
		s.setCustomBeat3(0);
		seq = MidiSystem.getSequence(new ByteArrayInputStream(build(new MidiPlayer(s))));
		// 26 bars of 3 beats at 96 ticks a beat come to 7488 ticks.
		assertEquals(26 * 3 * 96, seq.getTracks()[1].ticks());
	}

	@Test
	public void theDurationLimitShortensTheFile() throws Exception {
		MetronomeSettings s = defaults();
		s.setPatternIndex(0);
		s.setTempo(240);
		s.setBufferSize(16);
		s.setDurationLimit(1);
		// A limit of 1 stops the file at 60 seconds, giving 67 + 243 * 8 = 2011 bytes, far below
		// the 16 kB the buffer setting allows.
		byte[] data = build(new MidiPlayer(s));
		assertEquals(60, MidiPlayer.getDuration());
		assertEquals(67 + 243 * 8, data.length);
	}

	@Test
	public void shrinkingReadsEachSourcePixelBeforeItIsOverwritten() {
		int[] argb = new int[32 * 32];
		// Each pixel holds its own index, so a wrong read shows which source pixel was taken.
		for (int i = 0; i < argb.length; i++)
			argb[i] = 0xff000000 | i;
		int[] out = new int[16 * 16];
		// resampleArgb gets a copy, so argb keeps the source values for the expected side,
		// whatever the method does to its own array.
		MetroUtils.resampleArgb(argb.clone(), 32, 32, 16, 16).getRGB(out, 0, 16, 0, 0, 16, 16);
		// Halving both sides keeps every second pixel: out (x, y) must equal source (2x, 2y),
		// index 2x + 64y, so out (3, 1) is source 70.
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				assertEquals(x + "," + y, argb[2 * x + 64 * y], out[x + 16 * y]);
	}

	@Test
	public void aFailedBuildReportsItsStep() throws Exception {
		MetronomeSettings s = defaults();
		// Tempo 0 is expected to end the build with an ArithmeticException; play returns -14, and
		// the player is not left playing.
		s.setTempo(0);
		MidiPlayer player = new MidiPlayer(s);
		assertEquals(-14, player.play());
		assertTrue(player.getMessage(), player.getMessage().startsWith("java.lang.ArithmeticException"));
		assertFalse(MidiPlayer.isPlaying());
	}
}
