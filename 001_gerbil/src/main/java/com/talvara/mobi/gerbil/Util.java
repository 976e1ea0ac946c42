package com.talvara.mobi.gerbil;

import java.util.Random;

import javax.microedition.lcdui.Font;

public final class Util
{
    private static final Random random = new Random(System.currentTimeMillis());

    private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font defaultFont = Font.getDefaultFont();
    private static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

    // key of the data files' position-keyed XOR
    private static final byte[] KEY = { 0x5a, (byte)0xc3, 0x17, (byte)0x9e, 0x42, 0x6d, (byte)0xf0, 0x29, (byte)0xb4, 0x0b, 0x7e, (byte)0xd5, 0x31 };

    public static final int unsigned(byte b) { return b & 0xff; }

    // big-endian
    public static final int readInt32(byte[] b, int off) {
        return (unsigned(b[off]) << 24) + (unsigned(b[off+1]) << 16) + (unsigned(b[off+2]) << 8) + unsigned(b[off+3]);
    }

    /** lo up to hi - 1. **/
    public static final int randomInt(int lo, int hi) {
        return lo + Math.abs(random.nextInt() % (hi - lo));
    }

    /** Square root rounded to the nearest whole number: 143 gives 12, 156 gives 12, 157 gives 13. **/
    public static final long sqrtRound(long v) {
        return (long)(Math.sqrt(v) + 0.5);
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /** XOR with the key at each byte's position in its file block; applied twice it restores. **/
    public static final void xorCrypt(byte[] b, int position) {
        for (int i = 0; i < b.length; i++)
            b[i] ^= KEY[(position + i) % KEY.length];
    }

    public static final Font getSmallFont() { return smallFont; }
    public static final Font getDefaultFont() { return defaultFont; }
    public static final Font getLargeFont() { return largeFont; }
}
