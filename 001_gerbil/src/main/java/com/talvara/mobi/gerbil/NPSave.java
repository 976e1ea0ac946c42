package com.talvara.mobi.gerbil;

import javax.microedition.rms.RecordStore;

/**
 * The game's persistent store: one 2300-byte record in the record store. Byte 0 holds version
 * 0x10 and byte 1 a checksum of all other bytes. The high score sits at 2, the saved game at 31 to
 * 106 and the actors from 130 (see GerbilCanvas.saveGame and LevelData.encode); the small fields
 * sit at 5 to 12.
 */
public final class NPSave
{
    private static final int SIZE = 2300;

    private static final int FLAGS = 5;
    private static final int LEVEL = 6;
    private static final int KEYS = 7;
    private static final int LIVES = 8;
    private static final int INVULNERABILITY = 9;
    private static final int TRAIL = 10;
    private static final int ZOOM = 11;
    private static final int PAUSE_KEY = 12;

    // bits of the flags byte
    private static final int STARTED = 0;
    private static final int FINISHED = 1;
    private static final int SMOOTHING = 2;
    private static final int SWAP_Y = 3;
    private static final int MUSIC = 4;

    private RecordStore rs;

    private byte[] bytes;

    /**
     * Returns 0 when the load succeeds. Otherwise it returns -4 if the record count is not 1, -3
     * if the size is not 2300, -1 on a bad checksum, -2 on a wrong version and -5 on any
     * exception. Every failure leaves the defaults in place.
     */
    public final int load()
    {
        int result = 0;
        try
        {
            if (rs == null)
                rs = RecordStore.openRecordStore("GerbilPersStore", true);
            if (rs.getNumRecords() != 1)
            {
                resetDefaults();
                return -4;
            }
            bytes = rs.getRecord(1);
            if (bytes.length != SIZE)
                result = -3;
            else if (bytes[1] != checksum())
                result = -1;
            else if (bytes[0] != 0x10)
                result = -2;
        }
        catch (Throwable t)
        {
            result = -5;
        }
        if (result != 0)
            resetDefaults();
        return result;
    }

    private final void resetDefaults()
    {
        bytes = new byte[SIZE];
        bytes[0] = 0x10;
        setLevelAndStage(1);
        setLives(7);
        setSmoothing(true);
        setMusicEnabled(true);
        setPauseKey(1);
    }

    /** All failures are dropped silently. **/
    public final void save()
    {
        try
        {
            bytes[1] = checksum();
            if (rs == null)
                rs = RecordStore.openRecordStore("GerbilPersStore", true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(bytes, 0, bytes.length);
            else
                rs.setRecord(1, bytes, 0, bytes.length);
        }
        catch (Throwable t)
        {
        }
    }

    private final byte checksum()
    {
        byte b = 0;
        for (int i = 0; i < SIZE; i++)
            if (i != 1)
                b += bytes[i];
        return b;
    }

    public final int readByte(int off) { return bytes[off] & 0xff; }
    public final void writeByte(int off, int v) { bytes[off] = (byte) v; }

    public final byte[] readBytes(int off, int n)
    {
        byte[] b = new byte[n];
        System.arraycopy(bytes, off, b, 0, n);
        return b;
    }

    /** 24 bits, high byte first. **/
    public final int readInt24(int off) { return (readByte(off) << 16) + (readByte(off + 1) << 8) + readByte(off + 2); }

    public final void writeInt24(int off, int v)
    {
        bytes[off] = (byte) (v >> 16);
        bytes[off + 1] = (byte) (v >> 8);
        bytes[off + 2] = (byte) v;
    }

    private final boolean getFlag(int bit) { return (bytes[FLAGS] & (1 << bit)) != 0; }

    private final void setFlag(int bit, boolean v)
    {
        bytes[FLAGS] = (byte) (v ? bytes[FLAGS] | (1 << bit) : bytes[FLAGS] & ~(1 << bit));
    }

    public final void setStarted(boolean v) { setFlag(STARTED, v); }
    public final void setFinished(boolean v) { setFlag(FINISHED, v); }
    public final boolean isFinished() { return getFlag(FINISHED); }
    public final boolean hasProgress() { return getFlag(STARTED) || getFlag(FINISHED); }

    public final void setSmoothing(boolean v) { setFlag(SMOOTHING, v); }
    public final boolean isSmoothing() { return getFlag(SMOOTHING); }
    public final void setSwapY(boolean v) { setFlag(SWAP_Y, v); }
    public final boolean isSwapY() { return getFlag(SWAP_Y); }
    public final void setMusicEnabled(boolean v) { setFlag(MUSIC, v); }
    public final boolean isMusicEnabled() { return getFlag(MUSIC); }

    /** The level in the low five bits and the entry point above them: 39 is level 7 by entry 1. **/
    public final void setLevelAndStage(int v) { bytes[LEVEL] = (byte) v; }
    public final int getLevel() { return readByte(LEVEL) & 0x1f; }
    public final int getEntryPoint() { return readByte(LEVEL) >> 5; }

    public final void setKeys(int v) { bytes[KEYS] = (byte) v; }
    public final int getKeys() { return bytes[KEYS]; }
    public final void setLives(int v) { bytes[LIVES] = (byte) v; }
    public final int getLives() { return bytes[LIVES]; }
    public final void setInvulnerability(int v) { bytes[INVULNERABILITY] = (byte) v; }
    public final int getInvulnerability() { return bytes[INVULNERABILITY]; }
    public final void setTrailIndex(int v) { bytes[TRAIL] = (byte) v; }
    public final int getTrailIndex() { return bytes[TRAIL]; }
    public final void setZoomSetting(int v) { bytes[ZOOM] = (byte) v; }
    public final int getZoomSetting() { return readByte(ZOOM); }
    public final void setPauseKey(int v) { bytes[PAUSE_KEY] = (byte) v; }
    public final int getPauseKey() { return bytes[PAUSE_KEY]; }
}
