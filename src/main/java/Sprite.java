import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    private static int[] pixelBuffer = new int[5120];
    private byte[] frameKinds;
    private int[] frameColors;
    private int frameCount;
    private byte[] regionX;
    private byte[] regionY;
    private byte[] frameWidths;
    private byte[] frameHeights;
    private byte[] sequenceLengths;
    private short[] sequenceStarts;
    private short[] sequenceOffsets;
    private byte[] anchors;
    private byte[] cellRects;
    private byte[] cellTicks;
    private short[] cellIndices;
    private byte[] cellTable;
    private int[][] palettes;
    private byte[] packedFrames;
    private int paletteCount;
    private int colorCount;
    public int currentPalette;
    private boolean hasAlpha;
    private int flags;
    private short packing;
    private int indexMask;
    private int indexShift;
    private byte[] pixelData;
    private int[] pixelOffsets;
    Image[][] frameImages;
    /**
     * Only index 0 of these shared cache arrays is filled, by initCache and allocateCache.
     */
    static Image[][] cacheImages = new Image[2][];
    private static short[][] cacheSlots = new short[2][];
    private static int[] cacheUsed = new int[2];
    private static int[] cacheNext = new int[2];
    private static int[] cacheSize = new int[2];
    private int cacheOffset;
    private int cacheSlot = -1;
    private int[] sequenceFrame;
    private int[] frameTicks;

    final void release() {
        // Clears each built palette's images before dropping the arrays, then drops the pixel
        // data.
        for (int p = 0; p < this.paletteCount; p++) {
            int i = p;
            if (this.frameCount != 0 && this.frameImages != null
                    && this.frameImages[i] != null) {
                for (int f = 0; f < this.frameCount; f++) {
                    this.frameImages[i][f] = null;
                }
                this.frameImages[i] = null;
            }
        }
        this.frameImages = null;
        releasePixelData();
    }

    final void load(byte[] data, int offset) {
        // A read past the end of data ends loading quietly, and whatever was parsed so far stays
        // set.
        try {
            int pos = offset;
            pos++;
            pos++;
            pos++;
            // Header bytes 2 to 5 form a little-endian flag word. Bit 0x1 enables frames, 0x100
            // sequences, 0x10000 cells, 0x1000000 palettes with per-frame pixels, and 0x20000000
            // the single-image layout.
            int _ver = data[offset + 2] & 0xff;
            pos++;
            _ver += (data[offset + 3] & 0xff) << 8;
            pos++;
            _ver += (data[offset + 4] & 0xff) << 16;
            pos++;
            int flags = _ver + ((data[offset + 5] & 0xff) << 24);
            this.flags = flags;
            if ((flags & 0x1) != 0) {
                int _cnt = data[offset + 6] & 0xff;
                pos++;
                this.frameCount = _cnt + ((data[offset + 7] & 0xff) << 8);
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
                    for (int f = 0; f < this.frameCount; f++) {
                        // Marker 0xff makes a solid kind-0 frame and 0xfe a kind-1 frame, each
                        // followed by a 4-byte little-endian color. Any other marker is skipped
                        // and the frame holds pixels (kind 2), with an x/y region pair only under
                        // flag 0x2.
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
                        // Every kind ends with a one-byte width and height, which are read
                        // unsigned wherever they are used.
                        this.frameWidths[f] = data[pos++];
                        this.frameHeights[f] = data[pos++];
                    }
                }
            }
            if ((flags & 0x100) != 0) {
                int _cnt = data[pos++] & 0xff;
                _cnt += (data[pos++] & 0xff) << 8;
                if (_cnt > 0) {
                    if ((flags & 0x400) != 0) {
                        // With flag 0x400 entries are 6 bytes with 16-bit x and y; otherwise they
                        // are 4 bytes with signed byte x and y. readCellCoord reads the same
                        // layout.
                        this.cellRects = new byte[_cnt * 6];
                        System.arraycopy(data, pos, this.cellRects, 0,
                                this.cellRects.length);
                        pos += this.cellRects.length;
                    } else {
                        this.cellRects = new byte[_cnt << 2];
                        for (int i = 0; i < _cnt; i++) {
                            this.cellRects[i << 2] = data[pos++];
                            this.cellRects[(i << 2) + 1] = data[pos++];
                            this.cellRects[(i << 2) + 2] = data[pos++];
                            this.cellRects[(i << 2) + 3] = data[pos++];
                        }
                    }
                }
                _cnt = data[pos++] & 0xff;
                _cnt += (data[pos++] & 0xff) << 8;
                if (_cnt > 0) {
                    if ((flags & 0x400) != 0) {
                        // Anchor entries are 8 bytes with flag 0x400 (16-bit x, y, w, h) and 4
                        // bytes otherwise.
                        this.anchors = new byte[(_cnt << 2) << 1];
                    } else {
                        this.anchors = new byte[_cnt << 2];
                    }
                    System.arraycopy(data, pos, this.anchors, 0,
                            this.anchors.length);
                    pos += this.anchors.length;
                }
                _cnt = data[pos++] & 0xff;
                _cnt += (data[pos++] & 0xff) << 8;
                if (_cnt > 0) {
                    this.sequenceLengths = new byte[_cnt];
                    this.sequenceStarts = new short[_cnt];
                    // Sequence offsets are running sums of signed byte deltas, with one extra slot
                    // so that entry i + 1 ends sequence i. Deltas 3 and 2 give 0, 3, 5.
                    short _off = 0;
                    this.sequenceOffsets = new short[_cnt + 1];
                    this.sequenceOffsets[0] = 0;
                    // Each entry is 5 bytes: length, one ignored byte, a 16-bit start, and the
                    // signed offset delta.
                    for (int i = 0; i < _cnt; i++) {
                        this.sequenceLengths[i] = data[pos++];
                        pos++;
                        this.sequenceStarts[i] = (short) ((data[pos++] & 0xff)
                                + ((data[pos++] & 0xff) << 8));
                        _off += data[pos++];
                        this.sequenceOffsets[i + 1] = _off;
                    }
                }
            }
            if ((flags & 0x10000) != 0) {
                int _cnt = data[pos++] & 0xff;
                _cnt += (data[pos++] & 0xff) << 8;
                if (_cnt > 0) {
                    // Cell entries are 5 bytes: the index low byte, an attribute, signed x and y
                    // offsets, and a byte whose top two bits extend the index and whose low four
                    // bits are transform flags.
                    this.cellTable = new byte[_cnt * 5];
                    System.arraycopy(data, pos, this.cellTable, 0,
                            this.cellTable.length);
                    pos += this.cellTable.length;
                }
                _cnt = data[pos++] & 0xff;
                _cnt += (data[pos++] & 0xff) << 8;
                if (_cnt > 0) {
                    this.cellTicks = new byte[_cnt];
                    this.cellIndices = new short[_cnt];
                    // Each entry is 4 bytes: a tick byte, one ignored byte, and a 16-bit start
                    // into the cell table.
                    for (int i = 0; i < _cnt; i++) {
                        this.cellTicks[i] = data[pos++];
                        pos++;
                        this.cellIndices[i] = (short) ((data[pos++] & 0xff)
                                + ((data[pos++] & 0xff) << 8));
                    }
                }
            }
            if ((flags & 0x1000000) != 0) {
                short _fmt = (short) ((data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8));
                this.paletteCount = data[pos++] & 0xff;
                int _cnt = data[pos++] & 0xff;
                // A count byte of 0 means 256 colors.
                if (_cnt == 0) {
                    _cnt = 256;
                }
                this.palettes = new int[this.paletteCount][];
                for (int p = 0; p < this.paletteCount; p++) {
                    this.palettes[p] = new int[_cnt];
                    if (_fmt == ((short) 21781)) {
                        for (int i = 0; i < _cnt; i++) {
                            int _pal = (data[pos++] & 0xff)
                                    + ((data[pos++] & 0xff) << 8);
                            int _rgb = 0xff000000;
                            // Entries are 15-bit colors with bit 15 as opacity, and each 5-bit
                            // channel moves to the top of its 8-bit channel, so 0xFFFF becomes
                            // 0xFFF8F8F8. A clear bit 15 gives a fully transparent entry and marks
                            // the sprite as having alpha.
                            if ((_pal & 0x8000) != 0x8000) {
                                _rgb = 0;
                                this.hasAlpha = true;
                            }
                            this.palettes[p][i] = _rgb
                                    | ((_pal & 31744) << 9)
                                    | ((_pal & 992) << 6)
                                    | ((_pal & 31) << 3);
                        }
                    }
                }
                this.packing = (short) ((data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8));
                // For this packing each pixel byte holds a palette index in its low indexShift
                // bits and a run count above them. indexShift is the bit length of colors - 1 and
                // indexMask is (1 << indexShift) - 1. With 16 colors that is shift 4 and mask 15;
                // with 256 colors the run part is always zero; with one color the whole byte is
                // the count.
                if (this.packing == ((short) 25840)) {
                    // Split each byte into a palette index and a run length
                    int total = _cnt - 1;
                    this.indexMask = 1;
                    int shift = 0;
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
                if (this.frameCount > 0) {
                    this.pixelOffsets = new int[this.frameCount];
                    int total = 0;
                    int scanPos = pos;
                    // The first pass sums the 16-bit size prefixes to allocate one array and
                    // record each frame's start; the second pass copies the bytes. Sizes 10 and 20
                    // give offsets 0 and 10 and 30 bytes in all.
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
            if ((flags & 0x20000000) != 0) {
                int _cnt = (data[pos++] & 0xff)
                        + ((data[pos++] & 0xff) << 8);
                this.pixelData = new byte[_cnt];
                System.arraycopy(data, pos, this.pixelData, 0, _cnt);
                pos += _cnt;
                this.paletteCount = data[pos++] & 0xff;
                this.colorCount = data[pos++] & 0xff;
                if (this.colorCount == 0) {
                    this.colorCount = 256;
                }
                // The palette and alpha blocks are kept packed per palette and split up by
                // buildImages.
                _cnt = this.paletteCount
                        * ((this.colorCount * 3) + 4 + this.colorCount + 4);
                this.packedFrames = new byte[_cnt];
                System.arraycopy(data, pos, this.packedFrames, 0,
                        this.packedFrames.length);
            }
        } catch (Exception e) {
        }
    }

    final void releasePixelData() {
        this.pixelData = null;
        this.pixelOffsets = null;
        // packedFrames exists only in the single-image layout. buildImages and decodeFrame need
        // these arrays, so they must run before this.
        if ((this.flags & 0x20000000) != 0) {
            this.packedFrames = null;
        }
    }

    final void buildImages(int palIdx, int start, int end, int flipFlags) {
        // An end of -1 means up to the last frame. Building always starts at frame 0.
        if (end == -1) {
            end = this.frameCount - 1;
        }
        if (this.frameImages == null) {
            this.frameImages = new Image[this.paletteCount][];
        }
        if ((this.flags & 0x1000000) != 0) {
            if (this.frameImages[palIdx] == null) {
                this.frameImages[palIdx] = new Image[this.frameCount];
            }
            // decodeFrame reads currentPalette, so it is switched to the target palette for the
            // build and restored afterwards.
            int prevPal = this.currentPalette;
            this.currentPalette = palIdx;
            for (int f = 0; f <= end; f++) {
                int w = this.frameWidths[f] & 0xff;
                int h = this.frameHeights[f] & 0xff;
                int[] _pix;
                // Empty frames and solid kinds decode to null and keep a null image.
                if (w > 0 && h > 0 && (_pix = decodeFrame(f, 0)) != null) {
                    // Alpha processing is requested only if some pixel is not fully opaque, and
                    // the scan stops at the first such pixel.
                    boolean _alpha = false;
                    int total = w * h;
                    int p = 0;
                    while (true) {
                        if (p >= total) {
                            break;
                        } else if ((_pix[p] & 0xff000000) != 0xff000000) {
                            _alpha = true;
                            break;
                        } else {
                            p++;
                        }
                    }
                    this.frameImages[palIdx][f] = Image.createRGBImage(_pix, w,
                            h, _alpha);
                }
            }
            this.currentPalette = prevPal;
        }
        if ((this.flags & 0x20000000) != 0) {
            if (this.frameImages[palIdx] == null) {
                this.frameImages[palIdx] = new Image[1];
            }
            // Each palette block in packedFrames is colors*3 + 4 bytes followed by colors + 4
            // bytes, which is 52 + 20 = 72 bytes with 16 colors. The chosen block is copied over
            // fixed positions in pixelData before the bytes become an image, so pixelData keeps
            // the last palette built.
            int _palLen = (this.colorCount * 3) + 4;
            int _alphaLen = this.colorCount + 4;
            System.arraycopy(this.packedFrames,
                    (palIdx * (_palLen + _alphaLen)), this.pixelData, 41,
                    _palLen);
            System.arraycopy(this.packedFrames,
                    (palIdx * (_palLen + _alphaLen)) + _palLen, this.pixelData,
                    (_palLen + 41) + 8, _alphaLen);
            this.frameImages[palIdx][0] = Image.createImage(this.pixelData, 0,
                    this.pixelData.length);
        }
    }

    /**
     * This attribute byte at offset 1 is the frame duration used by drawAnimated.
     */
    final int getCellAttribute(int partID, int frame) {
        return this.cellTable[((this.cellIndices[partID] + frame) * 5) + 1]
                & 255;
    }

    final int getTicks(int seqIdx) {
        return this.cellTicks[seqIdx] & 255;
    }

    final int getSequenceLength(int seqIdx) {
        return this.sequenceLengths[seqIdx] & 255;
    }

    final int getCellFlags(int partID, int frame) {
        int _d = (this.cellIndices[partID] + frame) * 5;
        return (this.cellTable[_d] & 255)
                | ((this.cellTable[_d + 4] & 192) << 2);
    }

    final void getCellBounds(int[] bounding, int partID, int frame,
            int col, int transform, int scaleX, int scaleY) {
        int _d = (this.cellIndices[partID] + frame) * 5;
        // The sequence index has ten bits: byte 0, plus the top two bits of byte 4 as bits 8 and
        // 9. So 0x05 with 0xC0 gives 0x305.
        int frame2 = (this.cellTable[_d] & 0xff)
                | ((this.cellTable[_d + 4] & 192) << 2);
        // Cell offsets are signed bytes, mirrored when the matching flip bit is set.
        int _x = (transform & 1) != 0 ? 0 + this.cellTable[_d + 2] : 0
                - this.cellTable[_d + 2];
        int _y = (transform & 2) != 0 ? 0 + this.cellTable[_d + 3] : 0
                - this.cellTable[_d + 3];
        getFrameBounds(bounding, frame2, col,
                transform ^ (this.cellTable[_d + 4] & 0xf), _x, _y);
    }

    private short readCellCoord(int index, int n) {
        // index arrives already multiplied by 4, so shifting right by 2 recovers the entry number.
        // Wide entries hold frame, 16-bit x, 16-bit y and flags, so n of 1 or 2 maps to byte
        // offset 1 or 3. Narrow values come back sign-extended, and callers mask n 0 and 3 with
        // 0xff.
        int _ix = index >> 2;
        if ((this.flags & 0x400) != 0) {
            if (n == 0) {
                return (short) this.cellRects[_ix * 6];
            }
            if (n == 3) {
                return (short) this.cellRects[(_ix * 6) + 5];
            }
            int _off = (n << 1) - 1;
            return (short) ((this.cellRects[(_ix * 6) + _off] & 255)
                    + ((this.cellRects[(_ix * 6) + _off + 1] & 255) << 8));
        }
        return (short) this.cellRects[(_ix << 2) + n];
    }

    final void getFrameBounds(int[] bounding, int index, int off,
            int transform, int tx, int ty) {
        // An offset at or past the end of the sequence yields an all-zero box.
        int start = this.sequenceOffsets[index] + off;
        if (this.sequenceOffsets[index + 1] <= start) {
            bounding[0] = 0;
            bounding[1] = 0;
            bounding[2] = 0;
            bounding[3] = 0;
            return;
        }
        short _x, _y;
        int _w, _h;
        int _ix = start;
        if ((this.flags & 0x400) != 0) {
            int _off = _ix << 3;
            _x = (short) ((this.anchors[_off] & 0xff)
                    | ((this.anchors[_off + 1] & 0xff) << 8));
            int _off2 = _off + 2;
            _y = (short) ((this.anchors[_off2] & 0xff)
                    | ((this.anchors[_off2 + 1] & 0xff) << 8));
            int _off3 = _off2 + 2;
            _w = (this.anchors[_off3] & 0xff)
                    + ((this.anchors[_off3 + 1] & 0xff) << 8);
            _h = (this.anchors[_off3 + 2] & 0xff)
                    + ((this.anchors[_off3 + 3] & 0xff) << 8);
        } else {
            int _off4 = _ix << 2;
            _x = this.anchors[_off4];
            _y = this.anchors[_off4 + 1];
            _w = this.anchors[_off4 + 2] & 0xff;
            _h = this.anchors[_off4 + 3] & 0xff;
        }
        int _h2 = _h;
        // Bounds are left, top, right, bottom. A horizontal flip mirrors the box about tx: x -3
        // with w 10 gives -3..7 unflipped and -7..3 flipped.
        int _tx = (transform & 1) != 0 ? tx + (_x + _w) : tx - _x;
        int _ty = (transform & 2) != 0 ? ty + (_y + _h2) : ty - _y;
        bounding[0] = -_tx;
        bounding[1] = -_ty;
        bounding[2] = bounding[0] + _w;
        bounding[3] = bounding[1] + _h2;
    }

    final void getFrameRect(int[] bounding, int index) {
        bounding[0] = 0;
        bounding[1] = 0;
        bounding[2] = this.frameWidths[index] & 0xff;
        bounding[3] = this.frameHeights[index] & 0xff;
    }

    final void drawCell(Graphics g, int partID, int frame, int x, int ty,
            int transform, int scaleX, int scaleY) {
        int _d = (this.cellIndices[partID] + frame) * 5;
        int frame2 = (this.cellTable[_d] & 0xff)
                | ((this.cellTable[_d + 4] & 192) << 2);
        int _x = (transform & 1) != 0 ? scaleX + this.cellTable[_d + 2]
                : scaleX - this.cellTable[_d + 2];
        int _y = (transform & 2) != 0 ? scaleY + this.cellTable[_d + 3]
                : scaleY - this.cellTable[_d + 3];
        drawSequence(g, frame2, x - _x, ty - _y,
                transform ^ (this.cellTable[_d + 4] & 0xf), _x, _y);
    }

    final void drawSequence(Graphics g, int index, int x, int ty,
            int transform, int scaleX, int scaleY) {
        // Entries are drawn in order, so later entries appear on top.
        int _len = this.sequenceLengths[index] & 0xff;
        for (int i = 0; i < _len; i++) {
            drawSequenceFrame(g, index, i, x, ty, transform, scaleX, scaleY);
        }
    }

    final void drawSequenceFrame(Graphics g, int seqIndex, int off, int x,
            int ty, int transform, int scaleX, int scaleY) {
        int _ix = this.sequenceStarts[seqIndex] + off;
        int _n = _ix << 2;
        int _isCell = readCellCoord(_n, 3) & 0xff;
        int frame = (readCellCoord(_n, 0) & 0xff) | ((_isCell & 192) << 2);
        short _offX = readCellCoord(_n, 1);
        short _offY = readCellCoord(_n, 2);
        int _fx = (transform & 1) != 0 ? x - _offX : x + _offX;
        int _fy = (transform & 2) != 0 ? ty - _offY : ty + _offY;
        // Flag bit 16 marks an entry that refers to another sequence. It is drawn recursively,
        // with the transforms combined by XOR.
        if ((_isCell & 16) != 0) {
            drawSequence(g, frame, _fx, _fy, transform ^ (_isCell & 15), scaleX,
                    scaleY);
            return;
        }
        int _w = this.frameWidths[frame] & 0xff;
        int _h = this.frameHeights[frame] & 0xff;
        // A flip negates the entry offset and moves the frame left or up by its own size, so it
        // mirrors about the anchor. With x 100, offset 10 and width 20, the frame covers 110..130
        // unflipped and 70..90 flipped.
        int _fx2 = (transform & 1) != 0 ? _fx - _w : _fx;
        int _fy2 = (transform & 2) != 0 ? _fy - _h : _fy;
        drawFrame(g, frame, _fx2, _fy2, transform ^ (_isCell & 15));
    }

    final void drawFrame(Graphics g, int index, int x, int y, int transform) {
        Image _img;
        int _w = this.frameWidths[index] & 0xff;
        int _h = this.frameHeights[index] & 0xff;
        if (_w > 0 && _h > 0) {
            _img = null;
            if (this.frameImages == null || this.currentPalette >= this.frameImages.length
                    || this.frameImages[this.currentPalette] == null) {
                int[] colors;
                // Each sprite owns the shared keys cacheOffset to cacheOffset + paletteCount *
                // frameCount - 1, and a key adds palette * frameCount + frame. cacheSlots is a
                // ring recording which key holds each of its cacheSize positions. On a miss the
                // oldest position's image is dropped before the new one is stored, so at most
                // cacheSize images stay alive.
                if (this.cacheSlot >= 0) {
                    int _ix = this.cacheOffset
                            + (this.currentPalette * this.frameCount) + index;
                    if (cacheImages[this.cacheSlot][_ix] != null) {
                        _img = cacheImages[this.cacheSlot][_ix];
                    } else {
                        int _nx = cacheNext[this.cacheSlot];
                        short _n = cacheSlots[this.cacheSlot][_nx];
                        if (_n >= 0) {
                            cacheImages[this.cacheSlot][_n] = null;
                        }
                        cacheSlots[this.cacheSlot][cacheNext[this.cacheSlot]] = (short) _ix;
                        int[] nextIndices = cacheNext;
                        int slot = this.cacheSlot;
                        nextIndices[slot] = (nextIndices[slot] + 1) % cacheSize[this.cacheSlot];
                        // The ring has already advanced at this point. If decoding fails, the
                        // position records this key but holds no image, so the next draw misses
                        // again.
                        if ((colors = decodeFrame(index, transform)) == null) {
                            return;
                        }
                        Image[] slotImages = cacheImages[this.cacheSlot];
                        Image image = Image.createRGBImage(colors, _w, _h,
                                this.hasAlpha);
                        slotImages[_ix] = image;
                        _img = image;
                    }
                }
            } else {
                if ((this.flags & 0x20000000) != 0) {
                    _img = this.frameImages[this.currentPalette][0];
                } else {
                    _img = this.frameImages[this.currentPalette][index];
                }
            }
            // Kinds 0 and 1 are solid frames without pixels. Kind 1 fills its rectangle with the
            // stored color; kind 0 only sets that color.
            if (index < this.frameKinds.length && this.frameKinds[index] != 2) {
                g.setColor(this.frameColors[index]);
                if (this.frameKinds[index] != 0) {
                    g.fillRect(x, y, _w, _h);
                    return;
                }
                return;
            } else if (_img == null) {
                // A frame that is neither prebuilt nor cached is decoded, already flipped, into a
                // fresh image on every draw, with anchor 20 as top-left. Frames lying wholly left
                // of or above the origin are skipped.
                int[] _colorsPix = decodeFrame(index, transform);
                if (_colorsPix == null || _w + x <= 0 || _h + y <= 0) {
                    return;
                }
                g.drawImage(Image.createRGBImage(_colorsPix, _w, _h,
                        this.hasAlpha), x, y, 20);
                return;
            } else {
                int _w2 = _img.getWidth();
                int _h2 = _img.getHeight();
                int _rx = 0;
                int _ry = 0;
                // In the single-image layout each frame is a region of the one image, placed at
                // regionX/regionY. Those arrays exist only if flag 0x2 was set on load.
                if ((this.flags & 0x20000000) != 0) {
                    _rx = this.regionX[index] & 0xff;
                    _ry = this.regionY[index] & 0xff;
                    _w2 = this.frameWidths[index] & 0xff;
                    _h2 = this.frameHeights[index] & 0xff;
                }
                // Transform bit 0 mirrors horizontally and bit 1 vertically, and both together
                // make a 180-degree rotation. These match the Sprite transform constants 2, 1 and
                // 3. Anchor 0 is treated as top-left.
                if ((transform & 1) != 0) {
                    if ((transform & 2) != 0) {
                        g.drawRegion(_img, _rx, _ry, _w2, _h2, 3, x, y, 0);
                        return;
                    } else {
                        g.drawRegion(_img, _rx, _ry, _w2, _h2, 2, x, y, 0);
                        return;
                    }
                } else if ((transform & 2) != 0) {
                    g.drawRegion(_img, _rx, _ry, _w2, _h2, 1, x, y, 0);
                    return;
                } else if ((this.flags & 0x20000000) != 0) {
                    g.drawRegion(_img, _rx, _ry, _w2, _h2, 0, x, y, 0);
                    return;
                } else {
                    g.drawImage(_img, x, y, 0);
                    return;
                }
            }
        }
    }

    private int[] decodeFrame(int index, int transform) {
        if (this.pixelData == null || this.pixelOffsets == null
                || this.frameKinds[index] != 2) {
            return null;
        }
        int _w = this.frameWidths[index] & 0xff;
        int _h = this.frameHeights[index] & 0xff;
        // Every decode writes into the one static 5120-int buffer, so a frame may have at most
        // 5120 pixels (64 by 80, for example). The returned array is overwritten by the next
        // decode, so callers must turn it into an image before decoding again.
        int[] _data = pixelBuffer;
        int[] pal;
        if (this.currentPalette < this.palettes.length
                && (pal = this.palettes[this.currentPalette]) != null) {
            byte[] pr = this.pixelData;
            int _pos = this.pixelOffsets[index];
            int i = 0;
            int tot = _w * _h;
            if (this.packing == ((short) 25840)) {
                while (i < tot) {
                    int seg = pr[_pos++] & 0xff;
                    int c = pal[this.indexMask & seg];
                    // The loop runs while the pre-decrement count is 0 or more, so it writes count
                    // + 1 pixels. With shift 4, byte 0x3A gives index 10 repeated 4 times.
                    int count = seg >> this.indexShift;
                    while (true) {
                        int ct = count;
                        count = ct - 1;
                        if (ct < 0) {
                            break;
                        }
                        _data[i++] = c;
                    }
                }
            } else if (this.packing == ((short) 10225)) {
                // With the high bit set, the next index repeats byte - 128 times; otherwise the
                // byte is itself an index.
                while (i < tot) {
                    int bt = pr[_pos++] & 0xff;
                    if (bt > 127) {
                        int c2 = pal[pr[_pos++] & 0xff];
                        for (int count2 = bt - 128; count2 > 0; count2--) {
                            _data[i++] = c2;
                        }
                    } else {
                        _data[i++] = pal[bt];
                    }
                }
            } else if (this.packing == ((short) 22258)) {
                // With the high bit set, byte - 128 literal indices follow; otherwise the next
                // index repeats byte times.
                while (i < tot) {
                    int bt2 = pr[_pos++] & 0xff;
                    if (bt2 > 127) {
                        for (int count3 = bt2 - 128; count3 > 0; count3--) {
                            _data[i++] = pal[pr[_pos++] & 0xff];
                        }
                    } else {
                        int c3 = pal[pr[_pos++] & 0xff];
                        int count4 = bt2;
                        while (true) {
                            int bt3 = count4;
                            count4 = bt3 - 1;
                            if (bt3 <= 0) {
                                break;
                            }
                            _data[i++] = c3;
                        }
                    }
                }
            } else if (this.packing == ((short) 5632)) {
                // Two 4-bit indices per byte, high nibble first. The next two packings hold four
                // 2-bit and eight 1-bit indices, also highest bits first.
                while (i < tot) {
                    _data[i++] = pal[(pr[_pos] >> 4) & 15];
                    _data[i++] = pal[pr[_pos] & 15];
                    _pos++;
                }
            } else if (this.packing == ((short) 1024)) {
                while (i < tot) {
                    _data[i++] = pal[(pr[_pos] >> 6) & 3];
                    _data[i++] = pal[(pr[_pos] >> 4) & 3];
                    _data[i++] = pal[(pr[_pos] >> 2) & 3];
                    _data[i++] = pal[pr[_pos] & 3];
                    _pos++;
                }
            } else if (this.packing == ((short) 512)) {
                while (i < tot) {
                    _data[i++] = pal[(pr[_pos] >> 7) & 1];
                    _data[i++] = pal[(pr[_pos] >> 6) & 1];
                    _data[i++] = pal[(pr[_pos] >> 5) & 1];
                    _data[i++] = pal[(pr[_pos] >> 4) & 1];
                    _data[i++] = pal[(pr[_pos] >> 3) & 1];
                    _data[i++] = pal[(pr[_pos] >> 2) & 1];
                    _data[i++] = pal[(pr[_pos] >> 1) & 1];
                    _data[i++] = pal[pr[_pos] & 1];
                    _pos++;
                }
            } else if (this.packing == ((short) 22018)) {
                while (i < tot) {
                    _data[i++] = pal[pr[_pos++] & 0xff];
                }
            }
            // Pixels are flipped here only when no shared cache is used. Cached images stay
            // unflipped, and drawFrame applies the flip through drawRegion.
            if (this.cacheSlot < 0) {
                if ((transform & 1) != 0) {
                    // A horizontal flip swaps columns pairwise within every row, and a vertical
                    // flip swaps whole rows from both ends.
                    for (int sx = 0, endX = _w - 1; sx < endX; sx++, endX--) {
                        int base = 0;
                        while (base < tot) {
                            int temp = _data[base + sx];
                            _data[base + sx] = _data[base + endX];
                            _data[base + endX] = temp;
                            base += _w;
                        }
                    }
                }
                if ((transform & 2) != 0) {
                    int sy = 0;
                    int base2 = (_h - 1) * _w;
                    while (sy < base2) {
                        for (int sx2 = 0; sx2 < _w; sx2++) {
                            int temp2 = _data[sy + sx2];
                            _data[sy + sx2] = _data[base2 + sx2];
                            _data[base2 + sx2] = temp2;
                        }
                        sy += _w;
                        base2 -= _w;
                    }
                }
            }
            return _data;
        }
        return null;
    }

    public static void initCache(int size, int flag) {
        cacheSize[0] = 60;
        cacheSlots[0] = new short[60];
        for (int i = 0; i < cacheSlots[0].length; i++) {
            cacheSlots[0][i] = -1;
        }
        // The image array is sized from cacheUsed, so every sprite must call allocateCache before
        // initCache. The ring always has 60 positions, whatever the arguments.
        cacheImages[0] = new Image[cacheUsed[0]];
    }

    public static void releaseCache(int flag) {
        cacheSlots[0] = null;
        cacheNext[0] = 0;
        cacheSize[0] = 0;
        cacheImages[0] = null;
        cacheUsed[0] = 0;
    }

    /**
     * Reserves paletteCount * frameCount keys after those already taken and routes drawFrame
     * through the shared cache.
     */
    final void allocateCache(int flag) {
        this.cacheOffset = cacheUsed[0];
        int[] used = cacheUsed;
        used[0] = used[0] + (this.paletteCount * this.frameCount);
        this.cacheSlot = 0;
    }

    final void drawAnimated(Graphics g, int x, boolean reverse, int ty,
            int animTime, int animSpeed) {
        if (this.sequenceFrame == null) {
            this.sequenceFrame = new int[this.cellTicks.length];
            this.frameTicks = new int[this.cellTicks.length];
        }
        // A negative tick counter stops the animation.
        if (this.frameTicks[0] < 0) {
            return;
        }
        // Only cell entry 0 animates. Its per-frame duration is the attribute byte, and a duration
        // of zero draws nothing.
        int _ticks = getCellAttribute(0, this.sequenceFrame[0]);
        if (_ticks == 0) {
            return;
        }
        int[] ticks = this.frameTicks;
        int elapsed = ticks[0];
        ticks[0] = elapsed + 1;
        // Because the counter restarts at 1 after the call that advances, a duration of 3 keeps
        // every frame on screen for exactly 3 calls. The frame wraps to 0 when it reaches
        // cellTicks[0].
        if (elapsed >= _ticks) {
            this.frameTicks[0] = 1;
            int[] frames = this.sequenceFrame;
            frames[0] = frames[0] + 1;
            if (this.sequenceFrame[0] >= getTicks(0)) {
                this.sequenceFrame[0] = 0;
            }
        }
        drawCell(g, 0, this.sequenceFrame[0], ty, animTime, 0, 0, 0);
    }
}
