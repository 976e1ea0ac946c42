/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, which lists no content types, so
 * both MIDlets would report that MIDI is missing. This one reports "audio/midi" when the JVM's
 * MIDI synthesizer opens, and hands MIDI players on to MicroEmulator's own MidiAudioPlayer. It
 * must stand before MicroEmulator on the class path.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

import org.microemu.MIDletBridge;

public final class Manager {

	private static Boolean midi = null;

	private static synchronized boolean midiOpens() {
		if (midi == null) {
			try {
				Synthesizer synthesizer = MidiSystem.getSynthesizer();
				synthesizer.open();
				synthesizer.close();
				midi = Boolean.TRUE;
			} catch (Throwable t) {
				midi = Boolean.FALSE;
			}
		}
		return midi.booleanValue();
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return midiOpens() ? new String[] { "audio/midi" } : new String[0];
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (!"audio/midi".equals(type) || !midiOpens()) {
			throw new MediaException("Unsupported content type: " + type);
		}
		MidiAudioPlayer player = new MidiAudioPlayer();
		player.open(stream, type);
		MIDletBridge.addMediaPlayer(player);
		return player;
	}
}
