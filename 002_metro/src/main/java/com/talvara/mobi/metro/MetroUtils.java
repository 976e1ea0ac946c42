/*
 * Static helpers for the rest of the program: a lookup from MIDI drum key to a display label,
 * shared fonts, a random index, big-endian integer writers, splitting a string at its first colon,
 * outlined text drawing, and scaling a 32 by 32 ARGB block into an Image. The only shared state is
 * the Random and the three fonts, which are all built once when the class loads. The byte writers
 * return the next free index, so calls can be chained to fill one buffer in order.
 */
package com.talvara.mobi.metro;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MetroUtils
{
  // RNG
  private static final Random random = new Random(System.currentTimeMillis());

  // Commonly used Fonts
  private static final Font defaultFont = Font.getDefaultFont();
  /**
   * Built once at class load and returned by the getters below, so every caller shares the same
   * Font objects.
   */
  private static final Font boldMonospaceFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
  private static final Font smallProportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  // MIDI note names
  private static String[] drumNames = new String[]
  {
    "B 0 Bass Drum 2",
      "C 1 Bass Drum 1",
      "C#1 Side Stick",
      "D 1 Snare Drum 1",
      "D#1 Hand Clap",
      "E 1 Snare Drum 2",
      "F 1 Low Tom 2",
      "F#1 Closed Hi-hat",
      "G 1 Low Tom 1",
      "G#1 Pedal Hi-hat",
      "A 1 Mid Tom 2",
      "A#1 Open Hi-hat",
      "B 1 Mid Tom 1",
      "C 2 High Tom 2",
      "C#2 Crash Cymbal 1",
      "D 2 High Tom 1",
      "D#2 Ride Cymbal 1",
      "E 2 Chinese Cymbal",
      "F 2 Ride Bell",
      "F#2 Tambourine",
      "G 2 Splash Cymbal",
      "G#2 Cowbell",
      "A 2 Crash Cymbal 2",
      "A#2 Vibra Slap",
      "B 2 Ride Cymbal 2",
      "C 3 High Bongo",
      "C#3 Low Bongo",
      "D 3 Mute High Conga",
      "D#3 Open High Conga",
      "E 3 Low Conga",
      "E#3 High Timbale",
      "F 3 Low Timbale",
      "G 3 High Agogo",
      "G#3 Low Agogo",
      "A 3 Cabasa",
      "A#3 Maracas",
      "B 3 Short Whistle",
      "C 4 Long Whistle",
      "C#4 Short Guiro",
      "D 4 Long Guiro",
      "D#4 Claves",
      "E 4 High Wood Block",
      "E#4 Low Wood Block",
      "F 4 Mute Cuica",
      "G 4 Open Cuica",
      "G#4 Mute Triangle",
      "A 4 Open Triangle"
  };

  public static final String getNoteName(final int noteKey, final boolean isDefault, final boolean isInverse)
  {
    if(noteKey >= 35 && noteKey <= 81)
    {
      // Keys 35 to 81 map onto the 47 entries by subtracting 35, so key 35 reads entry 0 and key
      // 81 reads the last one; any other key, negatives included, gets "---".
      String noteName = drumNames[noteKey - 35];
      // The "(def) " mark goes only on key 37 when isDefault is set, or on key 81 when isInverse
      // is set; key 37 with isDefault gives "(def) C#1 Side Stick".
      if((isDefault && noteKey == 37) || (isInverse && noteKey == 81))
        noteName = "(def) " + noteName;
      return noteName;
    }
    else
      return "---";
  }

  public static final Font getDefaultFont()
  {
    return defaultFont;
  }

  public static final Font getBoldMonospaceFont()
  {
    return boldMonospaceFont;
  }

  public static final Font getSmallProportionalFont()
  {
    return smallProportionalFont;
  }

  public static final int nextRandomIndex(final int currentIndex, final int listSize)
  {
    // Parameters are ignored; always picks from 0..3
    return Math.abs(random.nextInt()) % 4;
  }

  // Big-endian byte writers
  public static final int writeInt32(final byte[] byteBuffer, int index, final int value)
  {
    // Highest byte first: 0x01020304 at index 0 fills bytes 0..3 with 01 02 03 04 and returns 4;
    // fewer than four free entries from index throws ArrayIndexOutOfBoundsException.
    byteBuffer[index++] = (byte)(value >> 24);
    byteBuffer[index++] = (byte)((value >> 16) & 0xff);
    byteBuffer[index++] = (byte)((value >> 8) & 0xff);
    byteBuffer[index++] = (byte)(value & 0xff);
    return index;
  }

  public static final int writeInt24(final byte[] byteBuffer, int index, final int value)
  {
    // Only the low 24 bits are written, so any top byte in value is dropped; 0x123456 gives 12 34
    // 56 and the returned index is three past the start.
    byteBuffer[index++] = (byte)((value >> 16) & 0xff);
    byteBuffer[index++] = (byte)((value >> 8) & 0xff);
    byteBuffer[index++] = (byte)(value & 0xff);
    return index;
  }

  // URI part parsing
  public static final String getPrefix(final String uri)
  {
    if(uri == null)
    {
      return "";
    }
    if(uri.indexOf(":") >= 0)
      return uri.substring(0, uri.indexOf(":") + 1);
    else
      return uri;
  }

  public static final String getSuffix(final String uri)
  {
    if(uri == null)
    {
      return "";
    }
    if(uri.indexOf(":") >= 0)
    {
      return uri.substring(uri.indexOf(":") + 1);
    }
    else
      return "---";
  }

  public static final void drawOutlinedString(final Graphics gc, final String text, int fgColor, int midx, int midy, final int anchor)
  {
    // The text is stamped in black at one and two pixel offsets around the point, leaving a dark
    // border once the foreground copy lands on top; every copy uses the same anchor, so the
    // outline follows the caller's alignment.
    gc.setColor(0x00000000);
    gc.drawString(text, midx + 2, midy, anchor);
    gc.drawString(text, midx - 2, midy, anchor);
    gc.drawString(text, midx, midy + 2, anchor);
    gc.drawString(text, midx, midy - 2, anchor);
    gc.drawString(text, midx + 1, midy + 1, anchor);
    gc.drawString(text, midx - 1, midy - 1, anchor);
    gc.drawString(text, midx + 1, midy - 1, anchor);
    gc.drawString(text, midx - 1, midy + 1, anchor);
    gc.setColor(0x00000000);
    gc.drawString(text, midx + 1, midy, anchor);
    gc.drawString(text, midx - 1, midy, anchor);
    gc.drawString(text, midx, midy + 1, anchor);
    gc.drawString(text, midx, midy - 1, anchor);
    // Drawn last so it covers the centre of the black copies.
    gc.setColor(fgColor);
    gc.drawString(text, midx, midy, anchor);
  }

  public static final Image resampleArgb(final int[] argbBuffer, final int kernelSize, final int kernelSum, final int maxWidth, final int maxHeight)
  {
    try
    {
      // Result constants
      final int sourceDim = 32;
      final int multiplier = 256;
      // Average sample region into final destination pixel
      final int xFactor = (maxWidth << 8) / sourceDim;
      // Factors are in 1/256 units: maxWidth 48 gives xFactor 48*256/32 = 384, so destination x
      // maps to source column (x*256)/384; maxWidth 64 gives 512, where each source pixel covers
      // exactly two destination pixels.
      final int yFactor = (maxHeight << 8) / sourceDim;
      // Results are written into argbBuffer, so the source pixels are read from a copy.
      final int[] source = new int[sourceDim * sourceDim];
      // argbBuffer must hold at least 1024 entries for this copy as well as maxWidth * maxHeight
      // for the writes.
      System.arraycopy(argbBuffer, 0, source, 0, source.length);

      // Write from bottom up
      for(int y = maxHeight - 1; y >= 0; y--)
      {
        for(int x = maxWidth - 1; x >= 0; x--)
        {
          // ALGORITHM:
          // 1. Adjust source x and y offsets according to scale factor & current position
          // 2. Bilinear sampling
          // 3. Underflow / overflow check
          // 4. Update final image buffers and write image data

          // Four point Bilinear resampling

          // Initialize interpolation weights
          int wx0 = multiplier;
          // By default the whole weight of 256 sits on one source pixel; this holds whenever the
          // destination pixel lies inside a single source pixel, as always happens with xFactor
          // 512.
          int wx1 = 0;
          int wy0 = multiplier;
          int wy1 = 0;
          // Calculate x and y weights of each sample point
          if((x << 8) / xFactor < (((x + 1) << 8) - 1) / xFactor)
          {
            // When the destination pixel straddles a source boundary, wx0 is the part of its 256
            // units before that boundary; with xFactor 384 and x = 1, 256/384 = 0 is below 511/384
            // = 1, so wx0 = 384 - 256 = 128 and wx1 = 128, blending source columns 0 and 1
            // equally.
            wx0 = ((((x + 1) << 8) / xFactor) * xFactor) - (x << 8);
            wx1 = multiplier - wx0;
          }
          if((y << 8) / yFactor < (((y + 1) << 8) - 1) / yFactor)
          {
            wy0 = ((((y + 1) << 8) / yFactor) * yFactor) - (y << 8);
            wy1 = multiplier - wy0;
          }
          // Fetch the 4 neighbouring source pixels
          final int xIntercept = (x << 8) / xFactor;
          // Top-left source pixel for this destination pixel; y = 5 with yFactor 384 gives
          // 1280/384 = 3.
          final int yIntercept = (y << 8) / yFactor;
          int pixel00, pixel10, pixel01, pixel11;
          // The source is read as 32 pixels per row (yIntercept << 5), while results are written
          // at maxWidth per row into argbBuffer, which must hold at least maxWidth * maxHeight
          // entries.
          pixel00 = pixel10 = pixel01 = pixel11 = source[xIntercept + (yIntercept << 5)];
          // A neighbour is read only when its weight is non-zero and x or y is not the last column
          // or row; otherwise it keeps pixel00's value, so the blend falls back on pixel00.
          if(x < maxWidth - 1 && wx1 > 0)
            pixel10 = source[xIntercept + 1 + (yIntercept << 5)];
          if(y < maxHeight - 1 && wy1 > 0)
            pixel01 = source[xIntercept + ((yIntercept + 1) << 5)];
          if(x < maxWidth - 1 && y < maxHeight - 1 && wx1 > 0 && wy1 > 0)
            pixel11 = source[xIntercept + 1 + ((yIntercept + 1) << 5)];

          // Check alpha levels of 4 adjacent pixels
          final int alphaThreshold = 0x88;

          // Any sample with alpha below 0x88 becomes 0x0000ffff (alpha 0, red 0, green and blue
          // 0xff) before blending.
          if(((pixel00 >>> 24) & 0x000000ff) < alphaThreshold)
            pixel00 = 0x0000ffff;
          if(((pixel10 >>> 24) & 0x000000ff) < alphaThreshold)
            pixel10 = 0x0000ffff;
          if(((pixel01 >>> 24) & 0x000000ff) < alphaThreshold)
            pixel01 = 0x0000ffff;
          if(((pixel11 >>> 24) & 0x000000ff) < alphaThreshold)
            pixel11 = 0x0000ffff;

          // Init color values
          int alpha, red, green, blue = 0;

          // The four weight products always sum to 256 * 256 = 65536, so shifting right by 16
          // gives a weighted average; alphas 255 and 0 weighted 128/128 horizontally and 256/0
          // vertically give (255*128*256) >> 16 = 127, and the >= 256 check caps at 0xff.
          if((alpha = ((((pixel00 >>> 24) & 0x000000ff) * wx0 * wy0
                        + ((pixel10 >>> 24) & 0x000000ff) * wx1 * wy0
                        + ((pixel01 >>> 24) & 0x000000ff) * wx0 * wy1
                        + ((pixel11 >>> 24) & 0x000000ff) * wx1 * wy1) >> 16)) >= 256)
            alpha = 0x000000ff;
          alpha = alpha << 24;
          if((red = (((pixel00 >> 16 & 0xff) * wx0 * wy0
                      + (pixel10 >> 16 & 0xff) * wx1 * wy0
                      + (pixel01 >> 16 & 0xff) * wx0 * wy1
                      + (pixel11 >> 16 & 0xff) * wx1 * wy1) >> 16)) >= 256)
            red = 0x000000ff;
          red = red << 16;
          if((green = (((pixel00 >> 8 & 0xff) * wx0 * wy0
                        + (pixel10 >> 8 & 0xff) * wx1 * wy0
                        + (pixel01 >> 8 & 0xff) * wx0 * wy1
                        + (pixel11 >> 8 & 0xff) * wx1 * wy1) >> 16)) >= 256)
            green = 0x000000ff;
          green = green << 8;
          if((blue = (((pixel00 & 0xff) * wx0 * wy0
                       + (pixel10 & 0xff) * wx1 * wy0
                       + (pixel01 & 0xff) * wx0 * wy1
                       + (pixel11 & 0xff) * wx1 * wy1) >> 16)) >= 256)
            blue = 0x000000ff;
          // Each channel occupies its own byte after shifting, so adding them builds the packed
          // ARGB value without carries.
          argbBuffer[x + y * maxWidth] = alpha + red + green + blue;
        }
      }

      // All pixels have been weighted into their resampled values at this point
      return Image.createRGBImage(argbBuffer, maxWidth, maxHeight, true);
    }
    catch(OutOfMemoryError e)
    {
      // An OutOfMemoryError from the copy array or from building the Image is rethrown as an
      // unchecked RuntimeException, so callers handle a plain exception instead of an Error.
      throw new RuntimeException("out of memory");
    }
  }

}
