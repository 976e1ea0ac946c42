package com.talvara.mobi.gerbil;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that owns the save, loading it when constructed and saving it, with the game in
 * progress, on destroy, and shows a GerbilCanvas on start.
 */
public class Gerbil
extends MIDlet {
	private NPSave save = new NPSave();
	private GerbilCanvas canvas;
	
	// wraps any exception into a RuntimeException carrying its class, message and description
	private static void rethrow(Exception e) {
		String tmp = e.getClass().toString() + ";\r\n";
		tmp = tmp + e.getMessage() + ";\r\n";
		tmp = tmp + e.toString() ;
		throw new RuntimeException(tmp);
	}
	
	public Gerbil() {
		try 
		{
			save.load();
		} catch (Exception e) { rethrow(e); }
	}

	
	protected final void destroyApp(boolean unconditional) {
		try {
			if (canvas != null) canvas.saveGame();
			save.save();
		} catch (Exception e) { rethrow(e); }		
	}

	
	protected final void pauseApp() {
	}

	
	protected final void startApp() {
		try {
			// The canvas runs the game, so a resume after pauseApp shows the same one.
			if (canvas == null) canvas = new GerbilCanvas(this, save);
			Display.getDisplay(this).setCurrent(canvas);
		} catch (Exception e) { rethrow(e); }
	}

	
	public final void quit() {
		try {
			destroyApp(true);
			notifyDestroyed();
		} catch (Exception e) { rethrow(e); }
	}

}
