/*
 * Runs the metronome's lifecycle: the constructor loads the stored settings, startApp shows a new
 * MetronomeCanvas that shares that settings object, and destroyApp saves it again. Any failure in
 * these steps is rethrown as a RuntimeException.
 */
package com.talvara.mobi.metro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class AzisMetronome2
extends MIDlet {
	private MetronomeSettings settings = new MetronomeSettings();
	private MetronomeCanvas canvas;
	
	// wraps any exception into a RuntimeException carrying its class, message and description
	private static void rethrow(Exception e) {
		String tmp = e.getClass().toString() + ";\r\n";
		tmp = tmp + e.getMessage() + ";\r\n";
		tmp = tmp + e.toString() ;
		throw new RuntimeException(tmp);
	}
	
	public AzisMetronome2() {
		try 
		{
			settings.load();
		} catch (Exception e) { rethrow(e); }
	}

	
	protected final void destroyApp(boolean unconditional) {
		// always save the settings
		try {
			settings.save();
			settings = null;
		} catch (Exception e) { rethrow(e); }		
	}

	
	protected final void pauseApp() {
	}

	
	protected final void startApp() {
		try {
	    	canvas = new MetronomeCanvas(this, settings);
	    	Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) { rethrow(e); }
	}

	
	public final void quit() {
		try {
			// The platform does not call destroyApp after notifyDestroyed, so quit must call it
			// first or the settings would not be saved.
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) { rethrow(e); }
	}

}
