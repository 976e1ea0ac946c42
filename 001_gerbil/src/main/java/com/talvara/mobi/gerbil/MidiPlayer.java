package com.talvara.mobi.gerbil;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's four tunes from /data/ through MMAPI, one at a time: the menu and game music
 * loop, the win and game-over tunes play once.
 */
public final class MidiPlayer
	implements Runnable
{
	private boolean ready = false;

	private Player player = null;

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

	
	public MidiPlayer()
	{
		this.ready = supportsMidi();
	}
	
	
	public final boolean isMidiSupported() { return this.ready; }

	public final int playMenuMusic() { return play("/data/menu.mid", -1); }

	public final int playGameMusic() { return play("/data/game.mid", -1); }

	public final int playWinMusic() { return play("/data/win.mid", 1); }

	public final int playGameOverMusic() { return play("/data/over.mid", 1); }

	
	// releases the current player and plays the tune; returns 0 or the (negative) step at which it
	// failed
	private final synchronized int play(final String file, final int loops)
	{
		stopMusic();
		
		if (!this.ready) return 0;
		
		int retval = -1;
		
		try {
			InputStream stream = this.getClass().getResourceAsStream(file);
			
			retval = -2;
			player = Manager.createPlayer(stream, "audio/midi");
			
			retval = -3;
			player.realize();
			
			retval = -4;
			player.prefetch();
			
			retval = -5;
			player.setLoopCount(loops);
			
			retval = -6;
			player.start();
		}
		catch (Throwable t)
		{
			player = null;
			return retval;
		}
		
		return 0;
	}
	
	
	public final synchronized void stopMusic()
	{
		if (player == null) return;
		
		try {
			if (player.getState() == Player.STARTED) player.stop();
			player.close();
		}
		catch (Throwable t) {
		}
		
		player = null;
	}
	
	
	// plays the current tune again from its start
	public final synchronized void restart()
	{
		if (player == null) return;
		
		try {
			player.stop();
			player.setMediaTime(0);
			player.start();
		}
		catch (Throwable t) {
		}
	}
	
	
	public final void disable()
	{
		stopMusic();
		
		this.ready = false;
	}

	
	public final void run()
	{
		// Keeps the thread alive while MIDI can be played.
		while (this.ready) 
		{
			try
			{
				java.lang.Thread.sleep(100);
			} 
			catch (java.lang.InterruptedException e) {}
		}
	}
}
