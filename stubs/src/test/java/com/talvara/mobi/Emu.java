package com.talvara.mobi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the packed MIDlet jar in MicroEmulator's Headless mode, presses the default device's keys
 * and reads the MIDlet's state, which lives in MicroEmulator's MIDlet class loader.
 */
public final class Emu {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, GAME_A = '1';

	public static Object start(String jar) throws Exception {
		Headless.main(new String[] { jar });
		for (int i = 0; i < 100 && display().getCurrent() == null; i++)
			Thread.sleep(50);
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Object canvas() {
		return display().getCurrent();
	}

	public static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(60);
		display().keyReleased(code);
		Thread.sleep(140);
	}

	public static Object get(Object o, String name) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static int getInt(Object o, String name) throws Exception {
		return ((Integer) get(o, name)).intValue();
	}

	public static void set(Object o, String name, Object value) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.set(o instanceof Class ? null : o, value);
				return;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls a method whose parameters are ints and booleans. */
	public static Object call(Object o, String name, Object... args) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		Class[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++)
			types[i] = args[i] instanceof Boolean ? boolean.class : int.class;
		for (; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(name, types);
				m.setAccessible(true);
				return m.invoke(o instanceof Class ? null : o, args);
			} catch (NoSuchMethodException e) {
			}
		}
		throw new NoSuchMethodException(name);
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static boolean waitFor(Condition c, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20))
			if (c.holds())
				return true;
		return c.holds();
	}
}
