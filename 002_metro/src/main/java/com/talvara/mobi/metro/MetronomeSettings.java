/*
 * Keeps every metronome setting in one 50-byte array that is persisted as record 1 of a
 * RecordStore. load reads the record and checks its length (50), its checksum in byte 49 and its
 * version byte 8 (0x10), and falls back to resetDefaults on any mismatch or error. save folds
 * pending backup values into the main fields, recomputes the checksum and writes the array back.
 * Accessors read and write fixed offsets, with two-byte values stored big-endian, and need load to
 * have run first because bytes starts null.
 */
package com.talvara.mobi.metro;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

public final class MetronomeSettings
{
	/**
	 * Opened lazily by load or save and kept open for later calls.
	 */
	private RecordStore rs;
	
	/**
	 * Byte 0 holds flags, 1-2 tempo, 3-5 custom beats, 6 accent note, 7 click note, 8 version,
	 * 9-10 buffer size, 11 pattern index, 12 calibration, 13 volume, 14 channel volume, 15 click
	 * velocity, 16 accent velocity, 17 pan, 18 duration limit, 19-24 backups, 25 tap average and
	 * 49 the checksum.
	 */
	private byte[] bytes;
	
	/**
	 * Each row gives the sizes of up to three beat groups, with 0 meaning the group is absent; for
	 * example, row 7 {3,2,0} is five beats grouped as 3 and 2.
	 */
	public final static int[][] BEAT_PATTERNS = 
	{
		{1,0,0},	// vals: BEAT 1, BEAT 2, BEAT 3
		{2,0,0},
		{3,0,0},
		{4,0,0},
		{5,0,0},
		{6,0,0},
		{7,0,0},
		{3,2,0},
		{4,3,0},
	};
		
	/**
	 * Returns 0 on success, -1 for a bad checksum, -2 for a wrong version, -3 for a wrong length,
	 * -4 for a record count other than one and -5 for any thrown error; every nonzero result
	 * leaves the defaults in bytes, which are written only by a later save.
	 */
	public final int load()
	{
		int result = 0;
		
		try
		{
			if (rs == null) 
				rs = RecordStore.openRecordStore("AzisMetronomeMidiPersStore", true);
			
			// A fresh store has no records, so the first run takes this path and loads the
			// defaults.
			if (rs.getNumRecords() != 1) 
			{
				resetDefaults();
				return -4;
			}
				
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				
			// On a ByteArrayInputStream, available() is exactly the record's length.
			if (bais.available() != 50) 
			{
				resetDefaults();
				result = -3;
			}
			else
			{
				bytes = new byte[50];
				bais.read(bytes, 0, 50);
					
				if (bytes[49] != this.checksum()) 
				{
					resetDefaults();
					result = -1;
				}
				else if (bytes[8] != 0x10)
				{
					// The checksum is tested first, so corrupt data reports -1 even when the
					// version byte is also wrong.
					resetDefaults();
					result = -2;
				}
			}
				
			bais.close(); 
				
		} 
		catch (Throwable t) 
		{
			resetDefaults();
			
			result = -5; 
		}
			
		return result;
	}

	
	/**
	 * Pattern index 3 selects preset row {4,0,0} in getBeatPattern, so the custom beats 3/2/2 apply
	 * only when the index is 9 or more.
	 */
	private final void resetDefaults()
	{
		bytes = null;
		bytes = new byte[50];
		
		// reset all
		for (int i = 0; i < 50; i++)
		{
			bytes[i] = 0x00;
		}

		// set VERSION number
		bytes[8] = (byte) 0x10;
		
		//set MAIN FLAGS
		setLooping(false);	// loop
		setFirstStart(true);
		
		// set MAIN SETTINGS
		setTempo(120);
		setPatternIndex(3);
		setCustomBeat1(3);
		setCustomBeat2(2);
		setCustomBeat3(2);
		// Calibration 0 is stored as 120 in byte 12.
		setCalibration(0);
		setVolume(100);
		setChannelVolume(127);
		setAccentNote(81);
		setAccentVelocity(127);						
		setClickNote(37);						
		setClickVelocity(127);
		setPan(10);
		setBufferSize(4);
		setDurationLimit(9);
		setTapAverage(1);		
		// 0 for the two-byte backups and 0x00FF for the one-byte backups are the "unset" markers
		// that save tests for.
		setBufferSizeBackup(0);
		setDurationLimitBackup(0x00FF);
		setTempoBackup(0);
		setPatternIndexBackup(0x00FF);
	}
	
	
	/**
	 * Backups set in bytes 19 to 24 are moved into the buffer size, duration limit, tempo and
	 * pattern index, and then those bytes are reset, so bytes 19 to 24 never persist. All failures
	 * are dropped silently.
	 */
	public final void save()
	{
		try 
		{
			// save the metro stuff
			if (this.getBufferSizeBackup() != 0) setBufferSize(this.getBufferSizeBackup());			
			// Because of those markers, a backup duration limit or pattern index of 255, or a
			// backup tempo or buffer size of 0, is never copied.
			if (this.getDurationLimitBackup() != 0x00FF) setDurationLimit(this.getDurationLimitBackup());
			if (this.getTempoBackup() != 0) setTempo(this.getTempoBackup());			
			if (this.getPatternIndexBackup() != 0x00FF) setPatternIndex(this.getPatternIndexBackup());
			
			// reset the bytes that hold the metro-stuff
			
			setBufferSizeBackup(0);
			setDurationLimitBackup(0x00FF);
			setTempoBackup(0);
			setPatternIndexBackup(0x00FF);
			
			// The checksum is computed after the backups are reset, so byte 49 matches the bytes
			// that load will check.
			bytes[49] = this.checksum();
			
			if (rs == null) rs = RecordStore.openRecordStore("AzisMetronomeMidiPersStore", true);
			
			// The first save adds the record, which gets ID 1 in an empty store; later saves
			// overwrite record 1.
			if (rs.getNumRecords() == 0) 
			{
				rs.addRecord(bytes, 0, bytes.length);
			}
			else
			{
				rs.setRecord(1, bytes, 0, bytes.length);
			}
			
		} 
		catch (Throwable t)
		{
		}
	}
	
	
	/**
	 * Sums bytes 0 to 48 and keeps the low 8 bits as a signed byte; for example, a sum of 300
	 * gives 44.
	 */
	private final byte checksum()
	{
		byte b = 0;
		
		for (int i = 0; i < 49; i++)
		{
			b += bytes[i];
		}
		
		return b;
	}
	
	
	/**
	 * Maps -128..-1 to 128..255, so -56 becomes 200, and leaves non-negative values unchanged.
	 */
	private static int toUnsigned(byte signedByte)
	{
		return (signedByte >= 0 ? signedByte : 256 + signedByte);
	}
	
	
	private static byte setBit(final byte originalByte, final int bitNumber, final boolean binaryValue)
    {
		byte newByte;
		byte bitMarker = (byte) (1 << bitNumber);
		
		//-----
		
        if (binaryValue)
        {
        	newByte = (byte) (originalByte | bitMarker);
        }
        else
        {
        	// x ^ (x & mask) clears only the masked bit; for example, 0b11 with mask 0b10 gives
        	// 0b01.
        	newByte = (byte) (originalByte ^ (originalByte & bitMarker));
        }

        //-----
        
        return newByte;
    }
	
	
	private static boolean getBit(final byte originalByte, final int bitNumber)
    {
        // The accessors use only bits 0 and 1 of byte 0.
        return (originalByte & (byte) (1 << bitNumber)) > 0;
    }
	
	
	//
	// SETTINGS GETTERS / SETTERS
	//
	
	public final void setLooping(boolean value) { bytes[0] = setBit(bytes[0], 0, value); }
	public final boolean isLooping() { return getBit(bytes[0], 0); }
	
	public final void setFirstStart(boolean value) { bytes[0] = setBit(bytes[0], 1, value); }
	public final boolean isFirstStart() { return getBit(bytes[0], 1); }						

	/**
	 * Stores the high byte in bytes[1] and the low byte in bytes[2]; 120 becomes 0x00, 0x78, and
	 * bits above 16 are dropped.
	 */
	public final void setTempo(int value) { bytes[1] = (byte) ((value & 0xFF00) / 0x100); bytes[2] = (byte) value; }
	public final int getTempo() { return (toUnsigned(bytes[1]) * 0x100) + toUnsigned(bytes[2]); }

	public final void setCustomBeat1(int value) { bytes[3] = (byte) value; }
	public final int getCustomBeat1() { return toUnsigned(bytes[3]); }

	public final void setCustomBeat2(int value) { bytes[4] = (byte) value; }
	public final int getCustomBeat2() { return toUnsigned(bytes[4]); }
	
	public final void setCustomBeat3(int value) { bytes[5] = (byte) value; }
	public final int getCustomBeat3() { return toUnsigned(bytes[5]); }
	
	public final void setPatternIndex(int value) { bytes[11] = (byte) value; }
	public final int getPatternIndex() { return toUnsigned(bytes[11]); }

	public final void setVolume(int value) { bytes[13] = (byte) value; }
	public final int getVolume() { return toUnsigned(bytes[13]); }

	public final void setChannelVolume(int value) { bytes[14] = (byte) value; }
	public final int getChannelVolume() { return toUnsigned(bytes[14]); }

	public final void setClickNote(int value) { bytes[7] = (byte) value; }
	public final int getClickNote() { return toUnsigned(bytes[7]); }

	public final void setClickVelocity(int value) { bytes[15] = (byte) value; }
	public final int getClickVelocity() { return toUnsigned(bytes[15]); }

	public final void setAccentNote(int value) { bytes[6] = (byte) value; }
	public final int getAccentNote() { return toUnsigned(bytes[6]); }

	public final void setAccentVelocity(int value) { bytes[16] = (byte) value; }
	public final int getAccentVelocity() { return toUnsigned(bytes[16]); }

	public final void setPan(int value) { bytes[17] = (byte) value; }
	public final int getPan() { return toUnsigned(bytes[17]); }

	public final void setDurationLimit(int value) { bytes[18] = (byte) value; }
	public final int getDurationLimit() { return toUnsigned(bytes[18]); }

	public final void setTapAverage(int value) { bytes[25] = (byte) value; }
	public final int getTapAverage() { return toUnsigned(bytes[25]); }

	public final void setBufferSizeBackup(int value) { bytes[19] = (byte) ((value & 0xFF00) / 0x100); bytes[20] = (byte) value; }
	public final int getBufferSizeBackup() { return (toUnsigned(bytes[19]) * 0x100) + toUnsigned(bytes[20]); }

	public final void setDurationLimitBackup(int value) { bytes[21] = (byte) value; }
	public final int getDurationLimitBackup() { return toUnsigned(bytes[21]); }

	public final void setPatternIndexBackup(int value) { bytes[24] = (byte) value; }
	public final int getPatternIndexBackup() { return toUnsigned(bytes[24]); }

	public final void setTempoBackup(int value) { bytes[22] = (byte) ((value & 0xFF00) / 0x100); bytes[23] = (byte) value; }
	public final int getTempoBackup() { return (toUnsigned(bytes[22]) * 0x100) + toUnsigned(bytes[23]); }

	/**
	 * The offset of 120 lets a single unsigned byte hold calibrations from -120 to 135.
	 */
	public final void setCalibration(int value) { bytes[12] = (byte) (value + 120); }
	public final int getCalibration() { return toUnsigned(bytes[12]) - 120; }

	public final void setBufferSize(int value) { bytes[9] = (byte) ((value & 0xFF00) / 0x100); bytes[10] = (byte) value; }
	public final int getBufferSize() { return (toUnsigned(bytes[9]) * 0x100) + toUnsigned(bytes[10]); }
	
	// returns the three beat values of the selected pattern
	public final int[] getBeatPattern() 
	{
		// preset beat pattern selected
		if (this.getPatternIndex() >= 0 && this.getPatternIndex() < BEAT_PATTERNS.length)
		{
			// Pattern indexes 0 to 8 select a preset. The shared static row is
			// returned, so callers must not modify it.
			return BEAT_PATTERNS[this.getPatternIndex()];
		}
		else // return actually set vals
		{
			// Pattern indexes 9 to 255 reach this branch, and each call returns a new array built
			// from bytes 3 to 5.
			return new int[] { this.getCustomBeat1(), this.getCustomBeat2(), this.getCustomBeat3() };
		}
	}
}
