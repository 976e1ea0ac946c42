package com.talvara.mobi.metro;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Builds a two-track MIDI file in memory from the settings and plays it. The player, stream, data
 * and duration are static, so all instances share them.
 */
public final class MidiPlayer
	implements Runnable
{
	private MetronomeSettings settings;
	
	private boolean ready = false;
	
	private String message = "";

	private static InputStream midiStream = null;

	private static Player player = null;
	
	private static int durationSeconds = 0;
	
	private static byte[] mididata = null;
	
	private static boolean supportsMidi()
	{
		try {
			String[] types = Manager.getSupportedContentTypes(null);
				
			if (types == null) return false;
			
			for (int i = 0; i < types.length; ++i) {
				if ("audio/midi".equals(types[i])) {
					return true;
				}
			}
			
			return false;
		}
		
		catch (Throwable t) { return false; }
	}

	
	public MidiPlayer(final MetronomeSettings settings)
	{
		this.settings = settings;
		
		this.ready = false;
		
		this.message = "Your device does not support MIDI!";
		
		if (!supportsMidi()) return;
			
		this.ready = true;
		this.message = "";
	}
	
	
	public final int play()
	{
		try
		{
			return buildAndPlay(true);
		}
		catch (OutOfMemoryError e)
		{
			Runtime.getRuntime().gc();
			
			try
			{
				java.lang.Thread.sleep(1000);
			}
			catch (java.lang.InterruptedException ex) {}
			
			try
			{
				return buildAndPlay(true);
			}
			catch (OutOfMemoryError ex)
			{
				player = null;
				midiStream = null;
				
				Runtime.getRuntime().gc();
				
				// With ready false, buildAndPlay only releases resources and returns 0, and run()
				// ends.
				this.ready = false;
				
				this.message = "Out of memory"; 
				
				return -90;
			}
		}
		catch (Throwable t)
		{
			// release all
			player = null;
			midiStream = null;
			
			this.message = "Weird error: " + t.getClass() + " Message: " + t.getMessage();
			
			Runtime.getRuntime().gc();
			
			this.ready = false;
			
			return -95;
		}
	}
	
	
	public final int stop()
	{
		int retval = buildAndPlay(false);

		mididata = null;
		
		Runtime.getRuntime().gc();

		return retval;
	}

	
	// releases the current player and, if start is set, builds a new MIDI file and plays it;
	// returns 0 or the (negative) step at which it failed
	private final int buildAndPlay(final boolean start)
	{
		// Each step sets retval before its call, so the value returned after a throw names the
		// step that failed.
		int retval = -999;
		
		try {	
			// release all
			if (player != null)
			{				
				retval = -1;
				
				// stop playing if player set
				if (player.getState() == Player.STARTED)
				{
					retval = -2;
					player.stop();
					
					retval = -3;
					player.deallocate();
					
					retval = -4;
					player.close();
					
					retval = -5;
				}
				else if (player.getState() == Player.PREFETCHED)
				{
					retval = -6;
					player.deallocate();
					
					retval = -7;
					player.close();
					
					retval = -8;
				}
				else
				{
					retval = -9;
					player.close();
					
					retval = -10;
				}
				
				player = null;
			}
			
			if (midiStream != null)
			{
				retval = -11;
				midiStream.close();
				
				retval = -12;
				midiStream = null;
			}
			
			if (!start) return 0;
			
			if (!this.ready) return 0;

			retval = -13;
			Runtime.getRuntime().gc();
			
			//-----
			
			retval = -14;
			
			int[] beatPattern = settings.getBeatPattern();
			
			int bufferSize = settings.getBufferSize();
			int durationLimit = settings.getDurationLimit();
			int tempo = settings.getTempo();
			int b1 = beatPattern[0];
			int b2 = beatPattern[1];
			int b3 = beatPattern[2];
			int calibration = settings.getCalibration();
			int channelVolume = settings.getChannelVolume();
			int accentNote = settings.getAccentNote();
			int clickNote = settings.getClickNote();
			int accentVelocity = settings.getAccentVelocity();
			int clickVelocity = settings.getClickVelocity();
			
			// size of a beat-TUPLE, not a beat
			int bsize = ((b1 + b2 + b3) * 8);
			
			// if more beats, calc necessary space
			if (b1 + b2 + b3 > 1)
			{
				bsize += 6; // for first beat	
				
				bsize += (b2 > 0) ? 6 : 0;
				
				bsize += (b3 > 0) ? 6 : 0;
			}
			
			// headers and meta events
			int overheadBytes = 67;
			
			// The target is bufferSize KiB, with the body rounded down to whole tuples. For bufferSize
			// 4: (4096-67)/52 = 77 tuples, giving 4071 bytes.
			int totalSize = overheadBytes + ((bufferSize << 10) - overheadBytes) / bsize * bsize;
			
			int tupleRepeats = (totalSize - overheadBytes) / bsize;
			
			// Duration in seconds, using integer division: 5*60*77/120 = 192. A tempo of 0 throws
			// here, and -14 is returned.
			int duration = (b1 + b2 + b3) * 60 * tupleRepeats / tempo;
			
			// shorten the track until it fits the limit (in minutes)
			if (durationLimit > 0 && duration > durationLimit * 60)
			{
				do
				{
					tupleRepeats--;
				} while ((duration = (b1 + b2 + b3) * 60 * tupleRepeats / tempo) > durationLimit * 60);

				totalSize = tupleRepeats * bsize + overheadBytes;
			}

			mididata = new byte[totalSize];

			int ptr = 0;

			// header chunk: format 1, 2 tracks, 96 ticks per quarter
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x4D546864);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00000006);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00010002);
			mididata[ptr++] = 0x00;
			mididata[ptr++] = 0x60;

			int microSec = 60000000 / tempo;
			
			// Microseconds per quarter note, so 120 bpm gives 500000. A calibration of 30 scales
			// this by 120/150 and plays faster.
			int midiTempo = microSec * 120 / (calibration + 120);
			
			// time signature: beats per bar, quarter notes, 24 clocks, 8 32nds
			int b4 = ((b1 + b2 + b3) << 24) + 0x00021808;

			// tempo track
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x4D54726B);
			ptr = MetroUtils.writeInt32(mididata, ptr, 24);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF0301);
			mididata[ptr++] = 116;
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF5103);
			ptr = MetroUtils.writeInt24(mididata, ptr, midiTempo);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF5804);
			ptr = MetroUtils.writeInt32(mididata, ptr, b4);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF2F00);

			// click track
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x4D54726B);
			// Counts every byte after this length field, up to the end of the array.
			ptr = MetroUtils.writeInt32(mididata, ptr, totalSize - ptr - 4);
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF0301);
			mididata[ptr++] = 68;
			
			// channel 10 volume
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00B90700 + (channelVolume & 0x7F));
			
			int firstEvent = ptr;
			
			// click note on / off on channel 10, each after 48 ticks
			int noteOn = (48 << 24) + 0x00990000 + (clickNote << 8) + clickVelocity;
			int noteOff = (48 << 24) + 0x00890000 + (clickNote << 8) + 64;
			
			// additional note on / off (running status) for the accented beats
			int accentOn = (accentNote << 8) + accentVelocity;
			int accentOff = (accentNote << 8) + 64;

			if (b1 + b2 + b3 == 1)
			{
				// totalSize leaves room for whole tuples plus the 4-byte end of track, so the loop
				// fills the body exactly.
				while (ptr < totalSize - 4)
				{
					ptr = MetroUtils.writeInt32(mididata, ptr, noteOn);
					ptr = MetroUtils.writeInt32(mididata, ptr, noteOff);
				}
			}
			else
			{
				// the first beat of each group is accented
				int[] accents = new int[b1 + b2 + b3];
				
				for (int i = 0; i < accents.length; i++)
				{
					accents[i] = 0;
				}
				
				accents[0] = 1;
				
				if (b2 > 0)
				{
					accents[b1] = 1;
					
					if (b3 > 0)
					{
						accents[b1 + b2] = 1;
					}
				}
				
				while (ptr < totalSize - 4)
				{
					for (int tupleCount = 0; tupleCount < accents.length; tupleCount++)
					{
						ptr = MetroUtils.writeInt32(mididata, ptr, noteOn);
						
						if (accents[tupleCount] == 1) ptr = MetroUtils.writeInt24(mididata, ptr, accentOn);
						
						ptr = MetroUtils.writeInt32(mididata, ptr, noteOff);
						
						if (accents[tupleCount] == 1) ptr = MetroUtils.writeInt24(mididata, ptr, accentOff);
					}
				}
			}
			
			ptr = MetroUtils.writeInt32(mididata, ptr, 0x00FF2F00);

			// first click starts immediately, last one gets a longer delay; its note off lies 3
			// bytes earlier when an accent note off (delta 0) follows it
			mididata[firstEvent] = 0x00;
			mididata[mididata[ptr - 7] == 0 ? ptr - 11 : ptr - 8] = 0x60;
			
			durationSeconds = duration;
			
			// make a stream out of it
			midiStream = new ByteArrayInputStream(mididata);

			retval = -15;
			
			// make a player
			if (midiStream != null)
			{
				retval = -16;
				
				player = Manager.createPlayer(midiStream, "audio/midi");
				
				retval = -17;
			}
			
			retval = -18;
			
			if (player == null) return -18;
			
			retval = -19;
			player.realize();
			
			retval = -20;
			player.prefetch();
			
			retval = -21;
			// -1 loops indefinitely, and 1 plays once.
			player.setLoopCount(settings.isLooping() ? -1 : 1);
			
			retval = -22;
			
			try
			{
				// Volume control is optional. Its absence or a failure leaves the player's default
				// level.
				VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
				
				retval = -23;
				
				if (vc != null)
				{
					vc.setLevel(settings.getVolume());
				}
			}
			catch (Exception e) {
			}
			
			player.start();
		}
		catch (Throwable t) 
		{	
			// Running out of memory while building is left to play(), which collects and retries.
			if (start && t instanceof OutOfMemoryError) throw (OutOfMemoryError) t;
			
			String m = t.getClass().toString();
			
			// Class.toString() prefixes "class ", which is removed here.
			if (m.startsWith("class ")) m = m.substring(6);
			
			this.message = m + ": " + t.getMessage();
			
			return retval;
		}
		
		
		return 0;
	}

	

	public final void run()
	{
		// Keeps the thread alive until ready becomes false.
		while (this.ready) 
		{
			try
			{
				java.lang.Thread.sleep(100);
			} 
			catch (java.lang.InterruptedException e) {}
		}
	}
	
	
	public final String getMessage() { return this.message; }



	public static boolean isPlaying()
	{
		if (player == null) return false;
		
		if (player.getState() == Player.STARTED) return true;
		
		return false;
	}


	public static int getDuration() { return durationSeconds; }
}
