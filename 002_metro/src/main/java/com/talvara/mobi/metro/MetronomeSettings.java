package com.talvara.mobi.metro;

import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings live in one 50-byte record in the record store. Byte 8 holds version 0x10 and byte
 * 49 holds a checksum of bytes 0 to 48.
 */
public final class MetronomeSettings
{
	private RecordStore rs;
	
	private byte[] bytes;
	
	/**
	 * MidiPlayer sums the three values to get the beats per bar, and it accents the first beat of
	 * every nonzero group. For example, {3,2,0} gives 5 beats with accents on beats 1 and 4.
	 */
	public final static int[][] BEAT_PATTERNS = 
	{
		{1,0,0},	// vals: BEATS, SUBDIV, BEATUNIT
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
	 * Returns 0 when the load succeeds. Otherwise it returns -4 if the record count is not 1, -3
	 * if the size is not 50, -1 on a bad checksum, -2 on a wrong version and -5 on any exception.
	 * Every failure leaves the defaults in place.
	 */
	public final int load()
	{
		int result = 0;
		
		try
		{
			if (rs == null) 
				rs = RecordStore.openRecordStore("AzisMetronomeMidiPersStore", true);
			
			if (rs.getNumRecords() != 1) 
			{
				resetDefaults();
				return -4;
			}
				
			ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
				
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
	 * Channel 3 selects preset row {4,0,0} in getBeatPattern, so the explicit beats 3/2/2 apply
	 * only when the channel is 9 or more.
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
		setFlag0(false);	// loop
		setFlag1(true);
		
		// set MAIN SETTINGS
		setTempo(120);
		setChannel(3);
		setBeats(3);
		setSubdivision(2);
		setBeatUnit(2);
		setPitchOffset(0);
		setVolume(100);
		setAccentVelocity(127);
		setInstrument(81);
		setClickVelocity(127);						
		setClickNote(37);						
		setBeatVelocity(127);
		setPan(10);
		setBarCount(4);
		setProgram(9);
		setLoopEnabled(1);		
		setStartOffset(0);
		setRepeat(0x00FF);
		setEndOffset(0);
		setTrackLimit(0x00FF);
	}
	
	
	/**
	 * Nonzero values in bytes 19 to 24 are moved into the bar count, program, tempo and channel,
	 * and then those bytes are reset, so bytes 19 to 24 never persist. All failures are dropped
	 * silently.
	 */
	public final void save()
	{
		try 
		{
			// save the metro stuff
			if (this.getStartOffset() != 0) setBarCount(this.getStartOffset());			
			if (this.getRepeat() != 0x00FF) setProgram(this.getRepeat());
			if (this.getEndOffset() != 0) setTempo(this.getEndOffset());			
			if (this.getTrackLimit() != 0x00FF) setChannel(this.getTrackLimit());
			
			// reset the bytes that hold the metro-stuff
			
			setStartOffset(0);
			setRepeat(0x00FF);
			setEndOffset(0);
			setTrackLimit(0x00FF);
			
			// The checksum must be the last write before storing, because every earlier setter
			// changes the summed bytes.
			bytes[49] = this.checksum();
			
			if (rs == null) rs = RecordStore.openRecordStore("AzisMetronomeMidiPersStore", true);
			
			// In an empty store addRecord creates record 1; otherwise record 1 is overwritten.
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
	 * The sum wraps as a byte: 200 + 100 gives 300, which is stored as 44.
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
	
	
	private static int toUnsigned(byte signedByte)
	{
		// -1 becomes 255, so every stored byte reads as 0 to 255.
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
        	// Clears the bit: x ^ (x & m) equals x & ~m.
        	newByte = (byte) (originalByte ^ (originalByte & bitMarker));
        }

        //-----
        
        return newByte;
    }
	
	
	private static boolean getBit(final byte originalByte, final int bitNumber)
    {
        return ((originalByte & (byte) (1 << bitNumber)) > 0) ? true : false;
    }
	
	
	//
	// SETTINGS GETTERS / SETTERS
	//
	
	public final void setFlag0(boolean value) { bytes[0] = setBit(bytes[0], 0, value); }
	public final boolean isFlag0() { return getBit(bytes[0], 0); }
	
	public final void setFlag1(boolean value) { bytes[0] = setBit(bytes[0], 1, value); }
	public final boolean isFlag1() { return getBit(bytes[0], 1); }						

	/**
	 * Stored as 16 bits, high byte first: 300 becomes 0x01, 0x2C. Any bits above 16 are lost.
	 */
	public final void setTempo(int value) { bytes[1] = (byte) ((value & 0xFF00) / 0x100); bytes[2] = (byte) value; }
	public final int getTempo() { return (toUnsigned(bytes[1]) * 0x100) + toUnsigned(bytes[2]); }

	public final void setBeats(int value) { bytes[3] = (byte) value; }
	public final int getBeats() { return toUnsigned(bytes[3]); }

	public final void setSubdivision(int value) { bytes[4] = (byte) value; }
	public final int getSubdivision() { return toUnsigned(bytes[4]); }
	
	public final void setBeatUnit(int value) { bytes[5] = (byte) value; }
	public final int getBeatUnit() { return toUnsigned(bytes[5]); }
	
	public final void setChannel(int value) { bytes[11] = (byte) value; }
	public final int getChannel() { return toUnsigned(bytes[11]); }

	public final void setVolume(int value) { bytes[13] = (byte) value; }
	public final int getVolume() { return toUnsigned(bytes[13]); }

	public final void setAccentVelocity(int value) { bytes[14] = (byte) value; }
	public final int getAccentVelocity() { return toUnsigned(bytes[14]); }

	public final void setClickNote(int value) { bytes[7] = (byte) value; }
	public final int getClickNote() { return toUnsigned(bytes[7]); }

	public final void setBeatVelocity(int value) { bytes[15] = (byte) value; }
	public final int getBeatVelocity() { return toUnsigned(bytes[15]); }

	public final void setInstrument(int value) { bytes[6] = (byte) value; }
	public final int getInstrument() { return toUnsigned(bytes[6]); }

	public final void setClickVelocity(int value) { bytes[16] = (byte) value; }
	public final int getClickVelocity() { return toUnsigned(bytes[16]); }

	public final void setPan(int value) { bytes[17] = (byte) value; }
	public final int getPan() { return toUnsigned(bytes[17]); }

	public final void setProgram(int value) { bytes[18] = (byte) value; }
	public final int getProgram() { return toUnsigned(bytes[18]); }

	public final void setLoopEnabled(int value) { bytes[25] = (byte) value; }
	public final int getLoopEnabled() { return toUnsigned(bytes[25]); }

	public final void setStartOffset(int value) { bytes[19] = (byte) ((value & 0xFF00) / 0x100); bytes[20] = (byte) value; }
	public final int getStartOffset() { return (toUnsigned(bytes[19]) * 0x100) + toUnsigned(bytes[20]); }

	public final void setRepeat(int value) { bytes[21] = (byte) value; }
	public final int getRepeat() { return toUnsigned(bytes[21]); }

	public final void setTrackLimit(int value) { bytes[24] = (byte) value; }
	public final int getTrackLimit() { return toUnsigned(bytes[24]); }

	public final void setEndOffset(int value) { bytes[22] = (byte) ((value & 0xFF00) / 0x100); bytes[23] = (byte) value; }
	public final int getEndOffset() { return (toUnsigned(bytes[22]) * 0x100) + toUnsigned(bytes[23]); }

	/**
	 * Stored with an offset of 120, so the range is -120 to 135. For example, -12 is stored as
	 * 108.
	 */
	public final void setPitchOffset(int value) { bytes[12] = (byte) (value + 120); }
	public final int getPitchOffset() { return toUnsigned(bytes[12]) - 120; }

	public final void setBarCount(int value) { bytes[9] = (byte) ((value & 0xFF00) / 0x100); bytes[10] = (byte) value; }
	public final int getBarCount() { return (toUnsigned(bytes[9]) * 0x100) + toUnsigned(bytes[10]); }
	
	// returns the three beat values of the selected pattern
	public final int[] getBeatPattern() 
	{
		// preset beat pattern selected
		if (this.getChannel() >= 0 && this.getChannel() < BEAT_PATTERNS.length)
		{
			// The channel field doubles as a preset index from 0 to 8. The shared static row is
			// returned, so callers must not modify it.
			return BEAT_PATTERNS[this.getChannel()];
		}
		else // return actually set vals
		{
			return new int[] { this.getBeats(), this.getSubdivision(), this.getBeatUnit() };
		}
	}
}
