/*
 * Loads a packed binary sprite description into arrays of frames, sequences of positioned frames,
 * animated cells and palettes, and draws them with MIDP Graphics. load parses sections gated by
 * bits of a 32-bit flag word. Frames then become Images in one of three ways: ahead of time
 * through buildImages, lazily through a ring cache shared by all sprites, or by decoding on every
 * draw. Drawing goes cell, then sequence, then sequence entry, then frame, with a transform (bit 1
 * horizontal flip, bit 2 vertical flip) XORed down each level. decodeFrame writes into one static
 * buffer that every instance shares, and the static cache needs allocateCache on each sprite
 * before initCache sizes it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /**
     * Shared output of decodeFrame for every instance, so a frame must have at most 5120 pixels,
     * and the returned array is overwritten by the next decode of any sprite.
     */
    private static int[] pixelBuffer = new int[5120];
    /**
     * Per frame: 0 and 1 are solid-color frames read with marker bytes 0xff and 0xfe, and 2 is a
     * pixel frame decoded from pixelData. drawFrame fills a rectangle only for kind 1.
     */
    private byte[] frameKinds;
    /**
     * Color for kinds 0 and 1, read as four little-endian bytes; it stays 0 for pixel frames.
     */
    private int[] frameColors;
    private int frameCount;
    /**
     * Source position of each frame inside the single shared image used with flag 0x20000000;
     * these arrays are allocated only when flag 0x2 is set.
     */
    private byte[] regionX;
    private byte[] regionY;
    private byte[] frameWidths;
    private byte[] frameHeights;
    /**
     * Per sequence: the entry count, the index of its first entry, and in boxStarts a running sum
     * of box counts with one extra slot, so boxStarts[s + 1] is where sequence s ends.
     */
    private byte[] sequenceLengths;
    private short[] sequenceStarts;
    private short[] boxStarts;
    /**
     * Bounding boxes are 4 bytes each (signed x and y, unsigned w and h), or 8 bytes each under
     * flag 0x400 (16-bit little-endian fields).
     */
    private byte[] boxes;
    private byte[] sequenceEntries;
    /**
     * cellIndices[c] is the first row of cell c in cellTable and cellLengths[c] is its row count.
     * Each 5-byte row holds the sequence low byte, a duration, signed x, signed y, and a byte
     * whose low 4 bits are a transform and whose top 2 bits are sequence bits 8 and 9.
     */
    private byte[] cellLengths;
    private short[] cellIndices;
    private byte[] cellTable;
    /**
     * One ARGB table per palette, indexed by decoded color index. currentPalette picks the table
     * that decodeFrame reads and the image set that drawFrame uses.
     */
    private int[][] palettes;
    /**
     * Per palette, colorCount*3 + 4 bytes followed by colorCount + 4 bytes, which buildImages
     * patches into pixelData.
     */
    private byte[] paletteBlocks;
    private int paletteCount;
    private int colorCount;
    public int currentPalette;
    /**
     * Set when any loaded palette color has alpha 0; drawFrame passes it as the alpha flag of the
     * RGB images it makes.
     */
    private boolean hasAlpha;
    /**
     * Section bits: 0x1 frames, 0x2 frame regions, 0x100 sequences and boxes, 0x400 wide sequence
     * and box records, 0x10000 cells, 0x1000000 palettes with per-frame pixels, 0x20000000 one
     * encoded image with palette blocks.
     */
    private int flags;
    /**
     * Tag read from the data that selects how decodeFrame unpacks pixels.
     */
    private short packing;
    /**
     * For packing 25840, the low indexShift bits of a byte, masked by indexMask, are the palette
     * index, and the remaining high bits are the run length minus one.
     */
    private int indexMask;
    private int indexShift;
    /**
     * Concatenated per-frame pixel streams, with pixelOffsets[f] marking where frame f starts.
     * Under flag 0x20000000 it instead holds the whole encoded image.
     */
    private byte[] pixelData;
    private int[] pixelOffsets;
    /**
     * Prebuilt images per palette. Under flag 0x20000000 each palette holds a single image at
     * index 0.
     */
    Image[][] frameImages;
    /**
     * Static ring cache of frame images. cacheImages is indexed by key, cacheSlots lists the keys
     * held in ring order (-1 when empty), cacheNext is the next ring slot to reuse, cacheSize is
     * the ring length, and cacheUsed counts the keys handed out so far.
     */
    static Image[][] cacheImages = new Image[2][];
    private static short[][] cacheSlots = new short[2][];
    private static int[] cacheUsed = new int[2];
    private static int[] cacheNext = new int[2];
    private static int[] cacheSize = new int[2];
    /**
     * First key of this sprite's range in the static cache. cacheSlot stays -1 until allocateCache
     * runs, which keeps drawFrame off the cache.
     */
    private int cacheOffset;
    private int cacheSlot = -1;
    /**
     * Per-cell current frame and tick counter for drawAnimated, created on first use; a negative
     * timer holds the animation.
     */
    private int[] cellFrames;
    private int[] cellTimers;

    /**
     * Drops image references for every palette, then the pixel streams. Afterwards, frames that
     * are not solid colors draw nothing unless the static cache still holds their images.
     */
    final void release() {
        for (int p = 0; p < this.paletteCount; p++) {
            if (this.frameCount != 0 && this.frameImages != null
                    && this.frameImages[p] != null) {
                for (int f = 0; f < this.frameCount; f++) {
                    this.frameImages[p][f] = null;
                }
                this.frameImages[p] = null;
            }
        }
        this.frameImages = null;
        releasePixelData();
    }

    /**
     * Sections are read in a fixed order: frames, sequences and boxes, cells, palettes with
     * pixels, then the single-image block. Each is read only when its flag bit is set, and
     * multi-byte values are little-endian. The bytes at offset and offset + 1 are skipped. Any
     * exception while parsing ends loading silently and keeps whatever fields were already filled.
     */
    final void load(byte[] data, int offset) {
        try {
            int pos = offset;
            pos++;
            pos++;
            pos++;
            // The flags are four little-endian bytes starting at offset + 2; pos is advanced in
            // step, so it points at offset + 6 afterwards.
            int flagBits = data[offset + 2] & 0xff;
            pos++;
            flagBits += (data[offset + 3] & 0xff) << 8;
            pos++;
            flagBits += (data[offset + 4] & 0xff) << 16;
            pos++;
            int flags = flagBits + ((data[offset + 5] & 0xff) << 24);
            this.flags = flags;
            if ((flags & 0x1) != 0) {
                int count = data[offset + 6] & 0xff;
                pos++;
                this.frameCount = count + ((data[offset + 7] & 0xff) << 8);
                pos++;
                if (this.frameCount > 0) {
                    if ((flags & 0x2) != 0) {
                        this.regionX = new byte[this.frameCount];
                        this.regionY = new byte[this.frameCount];
                    }
                    this.frameWidths = new byte[this.frameCount];
                    this.frameHeights = new byte[this.frameCount];
                    this.frameKinds = new byte[this.frameCount];
                    this.frameColors = new int[this.frameCount];
                    // Each frame record starts with a marker byte. 0xff or 0xfe bring a 4-byte
                    // color; any other byte marks a pixel frame, optionally followed by its region
                    // x and y. Every record ends with one width byte and one height byte, so sizes
                    // run 0..255 after masking.
                    for (int f = 0; f < this.frameCount; f++) {
                        if ((data[pos] & 0xff) == 0xff) {
                            pos++;
                            this.frameKinds[f] = 0;
                            this.frameColors[f] =
                                    (data[pos] & 0xff)
                                    + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16)
                                    + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        } else if ((data[pos] & 0xff) == 0xfe) {
                            pos++;
                            this.frameKinds[f] = 1;
                            this.frameColors[f] =
                                    (data[pos] & 0xff)
                                    + ((data[pos + 1] & 0xff) << 8)
                                    + ((data[pos + 2] & 0xff) << 16)
                                    + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        } else {
                            pos++;
                            this.frameKinds[f] = 2;
                            if ((flags & 0x2) != 0) {
                                this.regionX[f] = data[pos++];
                                this.regionY[f] = data[pos++];
                            }
                        }
                        this.frameWidths[f] = data[pos++];
                        this.frameHeights[f] = data[pos++];
                    }
                }
            }
            if ((flags & 0x100) != 0) {
                // Entry count, then the entries. Each 4-byte entry is frame low byte, x, y and
                // flags.
                int count = data[pos++] & 0xff;
                count += (data[pos++] & 0xff) << 8;
                if (count > 0) {
                    if ((flags & 0x400) != 0) {
                        // With flag 0x400 entries are 6 bytes with 16-bit x and y; otherwise they
                        // are 4 bytes with signed byte x and y. readSequenceEntry reads the same
                        // layout.
                        this.sequenceEntries = new byte[count * 6];
                        System.arraycopy(data, pos, this.sequenceEntries, 0,
                                this.sequenceEntries.length);
                        pos += this.sequenceEntries.length;
                    } else {
                        this.sequenceEntries = new byte[count << 2];
                        for (int i = 0; i < count; i++) {
                            this.sequenceEntries[i << 2] = data[pos++];
                            this.sequenceEntries[(i << 2) + 1] = data[pos++];
                            this.sequenceEntries[(i << 2) + 2] = data[pos++];
                            this.sequenceEntries[(i << 2) + 3] = data[pos++];
                        }
                    }
                }
                // Box count, then 8 or 4 bytes per box depending on flag 0x400.
                count = data[pos++] & 0xff;
                count += (data[pos++] & 0xff) << 8;
                if (count > 0) {
                    if ((flags & 0x400) != 0) {
                        this.boxes = new byte[(count << 2) << 1];
                    } else {
                        this.boxes = new byte[count << 2];
                    }
                    System.arraycopy(data, pos, this.boxes, 0,
                            this.boxes.length);
                    pos += this.boxes.length;
                }
                // Each sequence header is 5 bytes: entry count, one skipped byte, 16-bit first
                // entry and box count. Box counts accumulate, so counts 2 and 3 give boxStarts {0,
                // 2, 5}.
                count = data[pos++] & 0xff;
                count += (data[pos++] & 0xff) << 8;
                if (count > 0) {
                    this.sequenceLengths = new byte[count];
                    this.sequenceStarts = new short[count];
                    short boxStart = 0;
                    this.boxStarts = new short[count + 1];
                    this.boxStarts[0] = 0;
                    for (int i = 0; i < count; i++) {
                        this.sequenceLengths[i] = data[pos++];
                        pos++;
                        this.sequenceStarts[i] = (short) ((data[pos++] & 0xff)
                                + ((data[pos++] & 0xff) << 8));
                        boxStart += data[pos++];
                        this.boxStarts[i + 1] = boxStart;
                    }
                }
            }
            if ((flags & 0x10000) != 0) {
                int count = data[pos++] & 0xff;
                count += (data[pos++] & 0xff) << 8;
                if (count > 0) {
                    // Five bytes per cell row, copied as they are.
                    this.cellTable = new byte[count * 5];
                    System.arraycopy(data, pos, this.cellTable, 0,
                            this.cellTable.length);
                    pos += this.cellTable.length;
                }
                count = data[pos++] & 0xff;
                count += (data[pos++] & 0xff) << 8;
                if (count > 0) {
                    this.cellLengths = new byte[count];
                    this.cellIndices = new short[count];
                    for (int i = 0; i < count; i++) {
                        this.cellLengths[i] = data[pos++];
                        pos++;
                        this.cellIndices[i] = (short) ((data[pos++] & 0xff)
                                + ((data[pos++] & 0xff) << 8));
                    }
                }
            }
            if ((flags & 0x1000000) != 0) {
                // Format tag, palette count, then colors per palette, where 0 means 256.
                short colorFormat = (short) ((data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8));
                this.paletteCount = data[pos++] & 0xff;
                int count = data[pos++] & 0xff;
                if (count == 0) {
                    count = 256;
                }
                this.palettes = new int[this.paletteCount][];
                for (int p = 0; p < this.paletteCount; p++) {
                    this.palettes[p] = new int[count];
                    // Only this format tag fills the palettes; with any other tag every color
                    // stays 0. Each 16-bit color packs 5-bit red, green and blue, with bit 15 as
                    // opacity. 0xFFFF becomes 0xFFF8F8F8, while a clear bit 15 gives a fully
                    // transparent color and sets hasAlpha.
                    if (colorFormat == 21781) {
                        for (int i = 0; i < count; i++) {
                            int color = (data[pos++] & 0xff)
                                    + ((data[pos++] & 0xff) << 8);
                            int alpha = 0xff000000;
                            if ((color & 0x8000) != 0x8000) {
                                alpha = 0;
                                this.hasAlpha = true;
                            }
                            this.palettes[p][i] = alpha
                                    | ((color & 31744) << 9)
                                    | ((color & 992) << 6)
                                    | ((color & 31) << 3);
                        }
                    }
                }
                this.packing = (short) ((data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8));
                if (this.packing == 25840) {
                    // Split each byte into a palette index and a run length
                    int total = count - 1;
                    this.indexMask = 1;
                    int shift = 0;
                    // Counts the bits needed for indices 0..count-1. With 16 colors, total runs
                    // 15, 7, 3, 1, 0, ending with indexShift 4 and indexMask 15, so byte 0x35
                    // means color 5 repeated 4 times. With 256 colors the shift is 8 and every
                    // byte is a single pixel.
                    while (true) {
                        this.indexShift = shift;
                        if (total != 0) {
                            total >>= 1;
                            this.indexMask <<= 1;
                            shift = this.indexShift + 1;
                        } else {
                            this.indexMask--;
                            break;
                        }
                    }
                }
                // Makes two passes over the same per-frame records (2-byte size, then data). The
                // first pass sums sizes and records offsets so pixelData can be one array; the
                // second copies the bytes. Sizes 10 and 6 give offsets 0 and 10 and a 16-byte
                // array.
                if (this.frameCount > 0) {
                    this.pixelOffsets = new int[this.frameCount];
                    int total = 0;
                    int scanPos = pos;
                    for (int f = 0; f < this.frameCount; f++) {
                        int size = (data[scanPos++] & 0xff)
                                + ((data[scanPos++] & 0xff) << 8);
                        this.pixelOffsets[f] = total;
                        scanPos += size;
                        total += size;
                    }
                    this.pixelData = new byte[total];
                    for (int f = 0; f < this.frameCount; f++) {
                        int size = (data[pos++] & 0xff)
                                + ((data[pos++] & 0xff) << 8);
                        System.arraycopy(data, pos, this.pixelData,
                                this.pixelOffsets[f], size);
                        pos += size;
                    }
                }
            }
            // Single-image layout: one length-prefixed encoded image, then palette count, colors
            // per palette (0 means 256), and the palette blocks that follow.
            if ((flags & 0x20000000) != 0) {
                int count = (data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8);
                this.pixelData = new byte[count];
                System.arraycopy(data, pos, this.pixelData, 0, count);
                pos += count;
                this.paletteCount = data[pos++] & 0xff;
                this.colorCount = data[pos++] & 0xff;
                if (this.colorCount == 0) {
                    this.colorCount = 256;
                }
                count = this.paletteCount
                        * ((this.colorCount * 3) + 4 + this.colorCount + 4);
                this.paletteBlocks = new byte[count];
                System.arraycopy(data, pos, this.paletteBlocks, 0,
                        this.paletteBlocks.length);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Prebuilt images in frameImages and the static cache are not touched, so they stay drawable
     * after this.
     */
    final void releasePixelData() {
        this.pixelData = null;
        this.pixelOffsets = null;
        // paletteBlocks exists only in the single-image layout. buildImages and decodeFrame need
        // these arrays, so they must run before this.
        if ((this.flags & 0x20000000) != 0) {
            this.paletteBlocks = null;
        }
    }

    /**
     * Fills frameImages[palette] so drawFrame can skip decoding; an end of -1 means the last
     * frame. currentPalette is switched for decodeFrame and restored afterwards, so drawing with
     * another palette is unaffected. Frames with zero width or height, or that decode to nothing
     * such as solid-color kinds, keep a null image.
     */
    final void buildImages(int palette, int start, int end, int flipFlags) {
        if (end == -1) {
            end = this.frameCount - 1;
        }
        if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
        }
        if ((this.flags & 0x1000000) != 0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new Image[this.frameCount];
            }
            int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            for (int f = 0; f <= end; f++) {
                int w = this.frameWidths[f] & 0xff;
                int h = this.frameHeights[f] & 0xff;
                int[] pixels;
                // Decoded with transform 0, so stored images are unflipped and drawFrame flips
                // them with drawRegion.
                if (w > 0 && h > 0 && (pixels = decodeFrame(f, 0)) != null) {
                    // A frame gets an alpha image only if some pixel is not fully opaque; the scan
                    // stops at the first such pixel.
                    boolean alpha = false;
                    int total = w * h;
                    int p = 0;
                    while (true) {
                        if (p >= total) {
                            break;
                        } else if ((pixels[p] & 0xff000000) != 0xff000000) {
                            alpha = true;
                            break;
                        } else {
                            p++;
                        }
                    }
                    this.frameImages[palette][f] = Image.createRGBImage(pixels, w,
                            h, alpha);
                }
            }
            this.currentPalette = savedPalette;
        }
        if ((this.flags & 0x20000000) != 0) {
            if (this.frameImages[palette] == null) {
                this.frameImages[palette] = new Image[1];
            }
            // Each palette block in paletteBlocks is colors*3 + 4 bytes followed by colors + 4
            // bytes, which is 52 + 20 = 72 bytes with 16 colors. The chosen block is copied over
            // fixed positions in pixelData before the bytes become an image, so pixelData keeps
            // the last palette built.
            int paletteLength = (this.colorCount * 3) + 4;
            int alphaLength = this.colorCount + 4;
            System.arraycopy(this.paletteBlocks,
                    (palette * (paletteLength + alphaLength)), this.pixelData, 41,
                    paletteLength);
            System.arraycopy(this.paletteBlocks,
                    (palette * (paletteLength + alphaLength)) + paletteLength, this.pixelData,
                    (paletteLength + 41) + 8, alphaLength);
            // createImage decodes the patched bytes, so the palette copy above has to come first.
            this.frameImages[palette][0] = Image.createImage(this.pixelData, 0,
                    this.pixelData.length);
        }
    }

    /**
     * Byte 1 of the given row of the cell, read as 0..255; drawAnimated treats 0 as a stop.
     */
    final int getCellDuration(int cell, int frame) {
        return this.cellTable[((this.cellIndices[cell] + frame) * 5) + 1]
                & 255;
    }

    final int getCellLength(int cell) {
        return this.cellLengths[cell] & 255;
    }

    final int getSequenceLength(int sequence) {
        return this.sequenceLengths[sequence] & 255;
    }

    /**
     * The sequence index is the low byte, with the top two bits of byte 4 as bits 8 and 9, so it
     * runs to 1023. Byte 0 = 5 and byte 4 = 0x40 give 261.
     */
    final int getCellSequence(int cell, int frame) {
        int entry = (this.cellIndices[cell] + frame) * 5;
        return (this.cellTable[entry] & 255)
                | ((this.cellTable[entry + 4] & 192) << 2);
    }

    /**
     * Uses the same placement as drawCell but from a zero origin. The row's offset is negated
     * unless that axis is flipped, then getSequenceBounds gets the caller's transform XORed with
     * the row's.
     */
    final void getCellBounds(int[] bounding, int cell, int frame,
            int box, int transform, int offsetX, int offsetY) {
        int entry = (this.cellIndices[cell] + frame) * 5;
        int sequence = (this.cellTable[entry] & 0xff)
                | ((this.cellTable[entry + 4] & 192) << 2);
        int entryX = (transform & 1) != 0 ? 0 + this.cellTable[entry + 2] : 0
                - this.cellTable[entry + 2];
        int entryY = (transform & 2) != 0 ? 0 + this.cellTable[entry + 3] : 0
                - this.cellTable[entry + 3];
        getSequenceBounds(bounding, sequence, box,
                transform ^ (this.cellTable[entry + 4] & 0xf), entryX, entryY);
    }

    /**
     * offset is an entry index times 4, as drawSequenceEntry passes it. Shifting it back gives the
     * index, which is then scaled for the 6-byte layout. Fields 0 and 3 are single bytes returned
     * sign-extended, so callers mask them with 0xff. In the wide layout, fields 1 and 2 are 16-bit
     * values at bytes 1–2 and 3–4; field 2 gives byteOffset 3.
     */
    private short readSequenceEntry(int offset, int field) {
        int entry = offset >> 2;
        if ((this.flags & 0x400) != 0) {
            if (field == 0) {
                return this.sequenceEntries[entry * 6];
            }
            if (field == 3) {
                return this.sequenceEntries[(entry * 6) + 5];
            }
            int byteOffset = (field << 1) - 1;
            return (short) ((this.sequenceEntries[(entry * 6) + byteOffset] & 255)
                    + ((this.sequenceEntries[(entry * 6) + byteOffset + 1] & 255) << 8));
        }
        return this.sequenceEntries[(entry << 2) + field];
    }

    /**
     * Writes left, top, right and bottom of the given box of a sequence into bounding, relative to
     * the anchor, shifted by tx and ty. A box index at or past the sequence's box count gives an
     * empty box. On a flipped axis the box is mirrored around the anchor: with tx 0, x = -4 and w
     * = 10 give -4..6 unflipped and -6..4 flipped.
     */
    final void getSequenceBounds(int[] bounding, int sequence, int box,
            int transform, int tx, int ty) {
        int start = this.boxStarts[sequence] + box;
        if (this.boxStarts[sequence + 1] <= start) {
            bounding[0] = 0;
            bounding[1] = 0;
            bounding[2] = 0;
            bounding[3] = 0;
            return;
        }
        short x, y;
        int w, h;
        if ((this.flags & 0x400) != 0) {
            // Wide boxes are 8 bytes: signed 16-bit x and y, then unsigned 16-bit width and
            // height.
            int xOffset = start << 3;
            x = (short) ((this.boxes[xOffset] & 0xff)
                    | ((this.boxes[xOffset + 1] & 0xff) << 8));
            int yOffset = xOffset + 2;
            y = (short) ((this.boxes[yOffset] & 0xff)
                    | ((this.boxes[yOffset + 1] & 0xff) << 8));
            int sizeOffset = yOffset + 2;
            w = (this.boxes[sizeOffset] & 0xff)
                    + ((this.boxes[sizeOffset + 1] & 0xff) << 8);
            h = (this.boxes[sizeOffset + 2] & 0xff)
                    + ((this.boxes[sizeOffset + 3] & 0xff) << 8);
        } else {
            int offset = start << 2;
            x = this.boxes[offset];
            y = this.boxes[offset + 1];
            w = this.boxes[offset + 2] & 0xff;
            h = this.boxes[offset + 3] & 0xff;
        }
        int originX = (transform & 1) != 0 ? tx + (x + w) : tx - x;
        int originY = (transform & 2) != 0 ? ty + (y + h) : ty - y;
        bounding[0] = -originX;
        bounding[1] = -originY;
        bounding[2] = bounding[0] + w;
        bounding[3] = bounding[1] + h;
    }

    /**
     * Gives the frame size from a zero origin; solid-color frames report their size too.
     */
    final void getFrameRect(int[] bounding, int frame) {
        bounding[0] = 0;
        bounding[1] = 0;
        bounding[2] = this.frameWidths[frame] & 0xff;
        bounding[3] = this.frameHeights[frame] & 0xff;
    }

    /**
     * Draws the given row of the cell. The row's signed offset is combined with offsetX and
     * offsetY, negated on unflipped axes, and subtracted from the position. With offset 0 and row
     * x 5, the sequence anchor moves to x + 5, or to x - 5 when flipped horizontally. The row's
     * transform bits are XORed with the caller's, so a flip in both cancels out.
     */
    final void drawCell(Graphics g, int cell, int frame, int x, int y,
            int transform, int offsetX, int offsetY) {
        int entry = (this.cellIndices[cell] + frame) * 5;
        int sequence = (this.cellTable[entry] & 0xff)
                | ((this.cellTable[entry + 4] & 192) << 2);
        int entryX = (transform & 1) != 0 ? offsetX + this.cellTable[entry + 2]
                : offsetX - this.cellTable[entry + 2];
        int entryY = (transform & 2) != 0 ? offsetY + this.cellTable[entry + 3]
                : offsetY - this.cellTable[entry + 3];
        drawSequence(g, sequence, x - entryX, y - entryY,
                transform ^ (this.cellTable[entry + 4] & 0xf), entryX, entryY);
    }

    /**
     * Entries are drawn in order, so later entries paint over earlier ones.
     */
    final void drawSequence(Graphics g, int sequence, int x, int y,
            int transform, int offsetX, int offsetY) {
        int length = this.sequenceLengths[sequence] & 0xff;
        for (int i = 0; i < length; i++) {
            drawSequenceEntry(g, sequence, i, x, y, transform, offsetX, offsetY);
        }
    }

    /**
     * In the entry flags, the top two bits extend the frame index to 0..1023. Bit 16 makes the
     * index name another sequence, which is drawn recursively at this entry's position. The low 4
     * bits are XORed into the transform, and the entry offsets are mirrored on flipped axes.
     */
    final void drawSequenceEntry(Graphics g, int sequence, int index, int x,
            int y, int transform, int offsetX, int offsetY) {
        int entry = this.sequenceStarts[sequence] + index;
        int entryOffset = entry << 2;
        int entryFlags = readSequenceEntry(entryOffset, 3) & 0xff;
        int frame = (readSequenceEntry(entryOffset, 0) & 0xff) | ((entryFlags & 192) << 2);
        short entryX = readSequenceEntry(entryOffset, 1);
        short entryY = readSequenceEntry(entryOffset, 2);
        int frameX = (transform & 1) != 0 ? x - entryX : x + entryX;
        int frameY = (transform & 2) != 0 ? y - entryY : y + entryY;
        if ((entryFlags & 16) != 0) {
            drawSequence(g, frame, frameX, frameY, transform ^ (entryFlags & 15), offsetX,
                    offsetY);
            return;
        }
        int w = this.frameWidths[frame] & 0xff;
        int h = this.frameHeights[frame] & 0xff;
        // A flipped frame is drawn left of or above its anchor point so it mirrors the unflipped
        // placement. With anchor 100, entry x 10 and width 20, the frame covers 110..130 normally
        // and 70..90 flipped.
        int drawX = (transform & 1) != 0 ? frameX - w : frameX;
        int drawY = (transform & 2) != 0 ? frameY - h : frameY;
        drawFrame(g, frame, drawX, drawY, transform ^ (entryFlags & 15));
    }

    /**
     * Picks an image in this order: prebuilt frameImages for currentPalette; otherwise the static
     * cache if allocateCache was called; otherwise none, in which case the frame is decoded and
     * wrapped in a new image on every draw. Frames with zero width or height draw nothing.
     */
    final void drawFrame(Graphics g, int index, int x, int y, int transform) {
        Image frameImage;
        int w = this.frameWidths[index] & 0xff;
        int h = this.frameHeights[index] & 0xff;
        if (w > 0 && h > 0) {
            frameImage = null;
            if (this.frameImages == null || this.currentPalette >= this.frameImages.length
                    || this.frameImages[this.currentPalette] == null) {
                int[] colors;
                // Keys are distinct per sprite, palette and frame because allocateCache gave this
                // sprite paletteCount*frameCount consecutive keys. The flip is not part of the
                // key, so cached images are stored unflipped and flipped by drawRegion below.
                if (this.cacheSlot >= 0) {
                    int key = this.cacheOffset
                            + (this.currentPalette * this.frameCount) + index;
                    if (cacheImages[this.cacheSlot][key] != null) {
                        frameImage = cacheImages[this.cacheSlot][key];
                    } else {
                        // On a miss the ring slot at cacheNext is reused: the image whose key it
                        // held is dropped, the new key takes the slot, and cacheNext moves on,
                        // wrapping at cacheSize.
                        int next = cacheNext[this.cacheSlot];
                        short oldKey = cacheSlots[this.cacheSlot][next];
                        if (oldKey >= 0) {
                            cacheImages[this.cacheSlot][oldKey] = null;
                        }
                        cacheSlots[this.cacheSlot][cacheNext[this.cacheSlot]] = (short) key;
                        cacheNext[this.cacheSlot] = (cacheNext[this.cacheSlot] + 1) % cacheSize[this.cacheSlot];
                        if ((colors = decodeFrame(index, transform)) == null) {
                            return;
                        }
                        frameImage = Image.createRGBImage(colors, w, h,
                                this.hasAlpha);
                        cacheImages[this.cacheSlot][key] = frameImage;
                    }
                }
            } else {
                // The single-image layout keeps one image per palette, and the frame's region is
                // cut out of it below.
                if ((this.flags & 0x20000000) != 0) {
                    frameImage = this.frameImages[this.currentPalette][0];
                } else {
                    frameImage = this.frameImages[this.currentPalette][index];
                }
            }
            // Solid-color frames stop here: kind 1 fills its rectangle with frameColors, while
            // kind 0 only sets the color.
            if (index < this.frameKinds.length && this.frameKinds[index] != 2) {
                g.setColor(this.frameColors[index]);
                if (this.frameKinds[index] != 0) {
                    g.fillRect(x, y, w, h);
                    return;
                }
                return;
            } else if (frameImage == null) {
                // No image is available, so the frame is decoded here; decodeFrame applies the
                // flip itself when the sprite has no cache slot. Frames lying wholly left of or
                // above the origin are skipped. Anchor 20 is TOP | LEFT.
                int[] pixels = decodeFrame(index, transform);
                if (pixels == null || w + x <= 0 || h + y <= 0) {
                    return;
                }
                g.drawImage(Image.createRGBImage(pixels, w, h,
                        this.hasAlpha), x, y, 20);
                return;
            } else {
                int srcW = frameImage.getWidth();
                int srcH = frameImage.getHeight();
                int srcX = 0;
                int srcY = 0;
                if ((this.flags & 0x20000000) != 0) {
                    srcX = this.regionX[index] & 0xff;
                    srcY = this.regionY[index] & 0xff;
                    srcW = this.frameWidths[index] & 0xff;
                    srcH = this.frameHeights[index] & 0xff;
                }
                // The flip bits map to MIDP Sprite transforms: 3 is TRANS_ROT180 (both flips), 2
                // is TRANS_MIRROR (horizontal) and 1 is TRANS_MIRROR_ROT180 (vertical). Unflipped
                // single-image frames still need drawRegion to cut out their region; other
                // unflipped images are drawn whole.
                if ((transform & 1) != 0) {
                    if ((transform & 2) != 0) {
                        g.drawRegion(frameImage, srcX, srcY, srcW, srcH, 3, x, y, 0);
                        return;
                    } else {
                        g.drawRegion(frameImage, srcX, srcY, srcW, srcH, 2, x, y, 0);
                        return;
                    }
                } else if ((transform & 2) != 0) {
                    g.drawRegion(frameImage, srcX, srcY, srcW, srcH, 1, x, y, 0);
                    return;
                } else if ((this.flags & 0x20000000) != 0) {
                    g.drawRegion(frameImage, srcX, srcY, srcW, srcH, 0, x, y, 0);
                    return;
                } else {
                    g.drawImage(frameImage, x, y, 0);
                    return;
                }
            }
        }
    }

    /**
     * Expands the frame from pixelData through the current palette into the shared pixelBuffer,
     * row by row with width w, and returns that buffer. It returns null for solid-color frames,
     * for missing pixel data, and for a currentPalette outside palettes.
     */
    private int[] decodeFrame(int index, int transform) {
        if (this.pixelData == null || this.pixelOffsets == null
                || this.frameKinds[index] != 2) {
            return null;
        }
        int w = this.frameWidths[index] & 0xff;
        int h = this.frameHeights[index] & 0xff;
        int[] pixels = pixelBuffer;
        int[] pal;
        if (this.currentPalette < this.palettes.length
                && (pal = this.palettes[this.currentPalette]) != null) {
            byte[] data = this.pixelData;
            int pos = this.pixelOffsets[index];
            int i = 0;
            int total = w * h;
            // The stored count is one less than the run: count-- >= 0 loops count + 1 times, so a
            // byte whose run bits are 0 writes a single pixel.
            if (this.packing == 25840) {
                while (i < total) {
                    int packed = data[pos++] & 0xff;
                    int color = pal[this.indexMask & packed];
                    int count = packed >> this.indexShift;
                    while (count-- >= 0) {
                        pixels[i++] = color;
                    }
                }
            } else if (this.packing == 10225) {
                while (i < total) {
                    int code = data[pos++] & 0xff;
                    if (code > 127) {
                        int color = pal[data[pos++] & 0xff];
                        for (int count = code - 128; count > 0; count--) {
                            pixels[i++] = color;
                        }
                    } else {
                        pixels[i++] = pal[code];
                    }
                }
            } else if (this.packing == 22258) {
                while (i < total) {
                    int code = data[pos++] & 0xff;
                    if (code > 127) {
                        for (int count = code - 128; count > 0; count--) {
                            pixels[i++] = pal[data[pos++] & 0xff];
                        }
                    } else {
                        int color = pal[data[pos++] & 0xff];
                        for (int count = code; count > 0; count--) {
                            pixels[i++] = color;
                        }
                    }
                }
            } else if (this.packing == 5632) {
                while (i < total) {
                    pixels[i++] = pal[(data[pos] >> 4) & 15];
                    pixels[i++] = pal[data[pos] & 15];
                    pos++;
                }
            } else if (this.packing == 1024) {
                while (i < total) {
                    pixels[i++] = pal[(data[pos] >> 6) & 3];
                    pixels[i++] = pal[(data[pos] >> 4) & 3];
                    pixels[i++] = pal[(data[pos] >> 2) & 3];
                    pixels[i++] = pal[data[pos] & 3];
                    pos++;
                }
            } else if (this.packing == 512) {
                while (i < total) {
                    pixels[i++] = pal[(data[pos] >> 7) & 1];
                    pixels[i++] = pal[(data[pos] >> 6) & 1];
                    pixels[i++] = pal[(data[pos] >> 5) & 1];
                    pixels[i++] = pal[(data[pos] >> 4) & 1];
                    pixels[i++] = pal[(data[pos] >> 3) & 1];
                    pixels[i++] = pal[(data[pos] >> 2) & 1];
                    pixels[i++] = pal[(data[pos] >> 1) & 1];
                    pixels[i++] = pal[data[pos] & 1];
                    pos++;
                }
            } else if (this.packing == 22018) {
                while (i < total) {
                    pixels[i++] = pal[data[pos++] & 0xff];
                }
            }
            // Flips are applied only when the sprite has no cache slot. Cached images stay
            // unflipped because drawFrame's cache key ignores the transform and drawRegion flips
            // them instead.
            if (this.cacheSlot < 0) {
                if ((transform & 1) != 0) {
                    // A horizontal flip swaps columns sx and endX in every row, moving inward
                    // until they meet; a vertical flip swaps whole rows from the outside in.
                    for (int sx = 0, endX = w - 1; sx < endX; sx++, endX--) {
                        int row = 0;
                        while (row < total) {
                            int temp = pixels[row + sx];
                            pixels[row + sx] = pixels[row + endX];
                            pixels[row + endX] = temp;
                            row += w;
                        }
                    }
                }
                if ((transform & 2) != 0) {
                    int topRow = 0;
                    int bottomRow = (h - 1) * w;
                    while (topRow < bottomRow) {
                        for (int sx = 0; sx < w; sx++) {
                            int temp = pixels[topRow + sx];
                            pixels[topRow + sx] = pixels[bottomRow + sx];
                            pixels[bottomRow + sx] = temp;
                        }
                        topRow += w;
                        bottomRow -= w;
                    }
                }
            }
            return pixels;
        }
        return null;
    }

    /**
     * Sets up cache 0 with 60 ring slots, all -1 (empty), and an image array indexed by key and
     * sized by cacheUsed[0]. Every sprite that will use the cache must therefore call
     * allocateCache first, or its keys fall outside the array.
     */
    public static void initCache(int size, int flag) {
        cacheSize[0] = 60;
        cacheSlots[0] = new short[60];
        for (int i = 0; i < cacheSlots[0].length; i++) {
            cacheSlots[0][i] = -1;
        }
        cacheImages[0] = new Image[cacheUsed[0]];
    }

    /**
     * Drops all cached images and resets key allocation. Sprites keep their cacheSlot and
     * cacheOffset, so allocateCache and initCache must run again before anything draws through the
     * cache.
     */
    public static void releaseCache(int flag) {
        cacheSlots[0] = null;
        cacheNext[0] = 0;
        cacheSize[0] = 0;
        cacheImages[0] = null;
        cacheUsed[0] = 0;
    }

    /**
     * Reserves paletteCount*frameCount consecutive keys starting at the current total. Sprites
     * with 2 palettes × 10 frames and 1 × 5 get offsets 0 and 20, for a total of 25. Call it after
     * load, since both counts come from there.
     */
    final void allocateCache(int flag) {
        this.cacheOffset = cacheUsed[0];
        cacheUsed[0] += this.paletteCount * this.frameCount;
        this.cacheSlot = 0;
    }

    /**
     * Steps and draws cell 0 only, with transform 0. The frame holds while the timer is negative,
     * and nothing is drawn while the current row's duration is 0.
     */
    final void drawAnimated(Graphics g, int cell, boolean reverse, int x,
            int y, int animSpeed) {
        if (this.cellFrames == null) {
            this.cellFrames = new int[this.cellLengths.length];
            this.cellTimers = new int[this.cellLengths.length];
        }
        if (this.cellTimers[0] < 0) {
            return;
        }
        int duration = getCellDuration(0, this.cellFrames[0]);
        if (duration == 0) {
            return;
        }
        // Because the counter restarts at 1 after the call that advances, a duration of 3 keeps
        // every frame on screen for exactly 3 calls. The frame wraps to 0 when it reaches
        // cellLengths[0].
        if (this.cellTimers[0]++ >= duration) {
            this.cellTimers[0] = 1;
            this.cellFrames[0]++;
            if (this.cellFrames[0] >= getCellLength(0)) {
                this.cellFrames[0] = 0;
            }
        }
        drawCell(g, 0, this.cellFrames[0], x, y, 0, 0, 0);
    }
}
