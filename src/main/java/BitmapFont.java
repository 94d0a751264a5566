/*
 * Loads a bitmap font from a resource, keeps each glyph's packed pixels in one byte array found
 * through a per-glyph offset table, and draws text with Graphics.drawRGB. load must succeed before
 * any drawing or measuring, because every other method reads the arrays it fills. wrapText fills
 * lineEnds, lineWidths and lineCount, and drawLines then reads them to place each line. The static
 * range, colour index and palette are shared by every instance.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private byte[] bitmapData;
    private char[] chars;
    private byte[] advances;
    private int[] glyphOffsets;

    private String charset;

    /**
     * Sized in load to 2 * height * height ints, so it holds any glyph whose advance is at most
     * twice its height.
     */
    private int[] pixelBuffer;
    private int bitDepth;
    private int pixelShift;
    private int mask;
    private int levelMask;
    private int bitOffset;
    public int height;
    private int lineHeight;

    /**
     * Filled by wrapText at one index per line, then read by drawLines to know where each line
     * ends and how wide it is.
     */
    private int[] lineWidths = new int[200];
    private int[] lineEnds = new int[200];
    private int lineCount;

    private int glyphCount;

    private int fillColor;
    private int outlineColor;
    private boolean outline;

    // pairs of fill / outline colours
    private static int[] palette = {
        0x00FFFFFF, 0x000097CF,
        0x00FFFFFF, 0x00747474,
        0x00FFEE34, 0x00931E1E
    };

    private static int colorIndex = 0;

    /**
     * A value of -1 means that bound is unused: the start falls back to 0 and the end to the text
     * length.
     */
    public static int rangeStart = -1;
    public static int rangeEnd = -1;

    public final boolean load(String resourcePath) {
        fillColor = 0xFF000000;
        outlineColor = 0xFF000000;
        outline = true;
        bitDepth = 1;

        String path = resourcePath;
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }

        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            if (is == null) return false;
            DataInputStream data = new DataInputStream(is);

            // header: 16-bit little-endian glyph count, glyph height, bits per pixel
            int lo = is.read();
            if (lo == -1) return false;
            int hi = is.read();
            if (hi == -1) return false;
            glyphCount = lo | (hi << 8);

            chars = new char[glyphCount];
            advances = new byte[glyphCount];

            height = is.read();
            // Three rows of spacing are added below each glyph row to give the distance between
            // drawn lines.
            lineHeight = height + 3;
            if (height == -1) return false;

            pixelBuffer = new int[(height * height) << 1];

            bitDepth = is.read();
            // Turns a pixel index into a byte index: 1 bit per pixel gives a shift of 3, eight
            // pixels per byte; 2 bits gives a shift of 2, four pixels per byte.
            pixelShift = 4 - bitDepth;
            if (bitDepth == 1) {
                mask = 7;
                levelMask = 1;
                bitOffset = 0;
            } else {
                mask = 3;
                levelMask = 3;
                bitOffset = 1;
            }

            // Cumulative byte offsets: glyph i occupies bitmapData from glyphOffsets[i] up to
            // glyphOffsets[i + 1].
            glyphOffsets = new int[glyphCount + 1];
            glyphOffsets[0] = 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] codeBytes = new byte[2];
            int totalBytes = 0;
            byte[] glyphBytes = new byte[100];

            // per glyph: 16-bit character code, advance width, packed pixel data
            for (int i = 0; i < glyphCount; i++) {
                data.readFully(codeBytes, 0, 2);

                chars[i] = (char) ((codeBytes[0] & 0xFF) | ((codeBytes[1] & 0xFF) << 8));

                int adv = is.read();
                if (adv == -1) return false;
                advances[i] = (byte) adv;

                // For example, advance 6 and height 10 at 1 bit per pixel gives 1 + (60 >> 3) = 8
                // bytes; at 2 bits it gives 1 + (60 >> 2) = 16. This must not exceed 100, the size
                // of glyphBytes.
                int bytesPerGlyph = 1 + ((advances[i] * height) >> pixelShift);

                data.readFully(glyphBytes, 0, bytesPerGlyph);
                totalBytes += bytesPerGlyph;
                glyphOffsets[i + 1] = totalBytes;

                baos.write(glyphBytes, 0, bytesPerGlyph);
            }

            is.close();

            bitmapData = baos.toByteArray();
            baos.close();

            // indexOf searches this string, so a glyph's index is its position in the file, and if
            // a code appears twice the first one wins.
            charset = new String(chars);

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private int drawChar(Graphics g, char ch, int x, int y) {
        // Spaces have no glyph and draw nothing, but they still advance 2 pixels; characters not
        // in the font advance 0.
        if (ch == ' ') return 2;

        int idx = indexOf(ch);
        if (idx == -1) return 0;

        int[] buf = pixelBuffer;
        int totalPixels = height * advances[idx];

        if (buf == null) buf = new int[totalPixels];

        // Walks the pixels from last to first. At 2 bits per pixel, i = 13 reads byte 13 >> 2 = 3
        // and shifts it by (13 & 3) << 1 = 2.
        int i = totalPixels;
        while (--i >= 0) {
            int shift = (i & mask) << bitOffset;
            int byteOffset = i >> pixelShift;
            int rawValue = bitmapData[glyphOffsets[idx] + byteOffset];
            int val = rawValue >> shift;
            // Pixel value 1 uses the fill colour, 2 or 3 use the outline colour when outline is
            // set, and 0 is left transparent.
            int level = (val & levelMask) - 1;
            if (level == 0) {
                buf[i] = fillColor | 0xF000000;
            } else if (outline && level > 0) {
                buf[i] = outlineColor | 0xF000000;
            } else {
                buf[i] = 0;
            }
        }

        byte adv = advances[idx];
        g.drawRGB(pixelBuffer, 0, adv, x, y, adv, height, true);

        return adv;
    }

    private int wrapText(String text, int maxWidth) {
        // Returns the number of breaks, not the number of lines. The last line is stored at index
        // lineCount without incrementing it, which is why lineCountOf adds 1.
        if (text == null || text.length() == 0) return -1;

        int i = lineCount;
        while (--i >= 0) {
            lineEnds[i] = 0;
        }
        lineCount = 0;

        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();

        i = start;
        int width = 0;
        while (i < end) {
            char ch = text.charAt(i);
            // Braces are colour markers in drawLines, so they take no width.
            if (ch == '{' || ch == '}') {
                i++;
                continue;
            } else if (ch != '|') {
                // Letters and digits are packed one pixel tighter and other characters one pixel
                // looser. This matches the spacing drawLines uses when drawing.
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                    width += advanceOf(ch) - 1;
                } else {
                    width += advanceOf(ch) + 1;
                }
            }
            // Character 12290 never ends a line, even past maxWidth.
            if (width < maxWidth && ch != '|' || ch == 12290) {
                i++;
                continue;
            }
            // The overflowing character's advance is taken back out, and i is not advanced, so
            // that character is measured again as the first one on the next line.
            if (width >= maxWidth) {
                width -= advanceOf(ch);
            }
            lineEnds[lineCount] = i;
            lineWidths[lineCount] = width;
            lineCount++;
            width = 0;
            // The '|' itself is skipped so it is not counted again on the next line.
            if (ch == '|') i++;
        }

        if (lineCount == 0) {
            lineWidths[lineCount] = width;
            lineEnds[lineCount] = i;
        }

        if (i == end && width > 0) {
            lineWidths[lineCount] = width;
            lineEnds[lineCount] = i;
        }

        return lineCount;
    }

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, x, y, anchor, true, 300);
    }

    public final void drawTextWide(Graphics g, String text, int x, int y, int anchor, boolean outline) {
        drawLines(g, text, x, y, anchor, false, 300);
    }

    private void drawLines(Graphics g, String text, int x, int y, int anchor,
                           boolean advanceLines, int wrapWidth) {

        if (text == null || text.length() == 0) return;

        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length();
        int i = start;

        wrapText(text, wrapWidth);

        int lineIndex = 0;
        int drawX = 0;
        int drawY = y + 2;

        // Bits follow the Graphics anchor constants: BOTTOM (32) lifts the text by a full
        // lineHeight, and TOP (16) or VCENTER (2) lift it by half of one.
        if ((anchor & 32) != 0) {
            drawY -= lineHeight;
        } else if ((anchor & 16) != 0 || (anchor & 2) != 0) {
            drawY -= lineHeight >> 1;
        }

        // RIGHT ends each line at x, HCENTER centres it on x, LEFT or no horizontal bit starts it
        // at x.
        if ((anchor & 8) != 0) {
            drawX = x - lineWidths[0];
        } else if ((anchor & 1) != 0) {
            drawX = x - (lineWidths[0] >> 1);
        } else {
            drawX = x;
        }

        while (i < end) {
            char ch = text.charAt(i);
            int advance = 0;

            if (ch == '{') {
                // '{' switches to palette pair 2 and '}' switches back to pair 0; neither one is
                // drawn.
                selectColors(2);
                i++;
                continue;
            }
            if (ch == '}') {
                selectColors(0);
                i++;
                continue;
            }

            // lineCount > 0 keeps single-line text from jumping to a line it does not have when i
            // reaches lineEnds[0].
            if (i == lineEnds[lineIndex] && lineCount > 0 || ch == '|') {
                lineIndex++;
                if ((anchor & 8) != 0) {
                    drawX = x - lineWidths[lineIndex];
                } else if ((anchor & 1) != 0) {
                    drawX = x - (lineWidths[lineIndex] >> 1);
                } else {
                    drawX = x;
                }
                // Lines move down only when advanceLines is true.
                if (advanceLines) {
                    drawY += lineHeight;
                }
            }

            if (ch != '|') {
                // The colours are set again before every character, so a marker affects everything
                // drawn after it, including later calls, because colorIndex is static.
                fillColor = palette[colorIndex] | 0xFF000000;
                outlineColor = palette[colorIndex + 1] | 0xFF000000;
                outline = true;

                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                    advance = drawChar(g, ch, drawX, drawY) - 1;
                } else {
                    advance = drawChar(g, ch, drawX, drawY) + 1;
                }
                drawX += advance;
            }

            i++;
        }
    }

    private int advanceOf(char ch) {
        if (ch == ' ') return 2;

        int idx = indexOf(ch);
        if (idx == -1) return 0;

        return advances[idx];
    }

    private int indexOf(char ch) {
        return charset.indexOf(ch);
    }

    static void selectColors(int idx) {
        // Indexes outside the palette's three pairs are ignored. For example, idx 2 sets
        // colorIndex to 4, the yellow fill and red outline pair.
        if (idx < palette.length / 2) {
            colorIndex = idx << 1;
        }
    }

    final void drawAnchored(Graphics g, String text, int x, int y, int anchor) {
        wrapText(text, 300);

        // VCENTER moves the start up by half the wrapped height. For example, 2 breaks with
        // lineHeight 13 move it up 2 * 13 / 2 = 13 pixels.
        if ((anchor & 2) != 0) {
            y -= lineCount * lineHeight / 2;
        }

        drawSubstring(g, text, x, y, anchor, 0, text.length());
    }

    private void drawSubstring(Graphics g, String text, int x, int y, int anchor,
                               int start, int end) {
        drawText(g, text.substring(0, end), x, y, anchor);
    }

    final void drawAnchoredAlt(Graphics g, String text, int x, int y, int anchor) {
        wrapText(text, 300);

        if ((anchor & 2) != 0) {
            y -= lineCount * lineHeight / 2;
        }

        drawSubstring(g, text, x, y, anchor, 0, text.length());
    }

    final void drawPreview(Graphics g, String text, int x, int y, int anchor, int width) {
        wrapText(text, width);
        drawLines(g, text, x, y, anchor, true, width);
    }

    /**
     * One more than the break count, so text with no breaks counts as 1 line.
     */
    final int lineCountOf(String text) {
        return wrapText(text, 300) + 1;
    }

    final int heightOf(String text) {
        // Multiplies by the glyph height, not lineHeight, so the spacing between lines is not
        // counted: 3 lines at height 10 give 30.
        return height * lineCountOf(text);
    }

    /**
     * These static bounds apply to every later wrapText and drawLines call, on every instance,
     * until they are set again.
     */
    static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }
}
