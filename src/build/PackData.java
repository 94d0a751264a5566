import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: turns the plain text sources under a folder into the game's resource files.
 *
 *   java PackData.java <sources> <output>
 *
 * A folder becomes a bundle of the same name and each file in it one entry, numbered by its
 * name. A name "N-M" stands for every number from N to M, so one folder or file can fill several
 * bundles or entries. The file's extension picks its format: .sprite, .strings, .colors, .tune
 * and .level (a level fills entries 0 to 10 of its bundle). bmf_s.font becomes the font /bmf_s and
 * logo.png.sprite the picture /logo.png.
 */
public class PackData {

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File f : new File(args[0]).listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                TreeMap<Integer, byte[]> entries = new TreeMap<>();
                for (File e : f.listFiles()) {
                    String stem = e.getName().substring(0, e.getName().indexOf('.'));
                    String kind = e.getName().substring(e.getName().indexOf('.') + 1);
                    if (kind.equals("level")) {
                        byte[][] level = level(lines(e));
                        for (int i = 0; i < level.length; i++) {
                            entries.put(i, level[i]);
                        }
                        continue;
                    }
                    byte[] data = entry(kind, lines(e));
                    for (int id : range(stem)) {
                        entries.put(id, data);
                    }
                }
                for (int id : range(name)) {
                    Files.write(new File(out, String.valueOf(id)).toPath(), bundle(entries));
                }
            } else if (name.equals("bmf_s.font")) {
                Files.write(new File(out, "bmf_s").toPath(), font(lines(f)));
            } else if (name.equals("logo.png.sprite")) {
                Sprite s = new Sprite(lines(f));
                Files.write(new File(out, "logo.png").toPath(), png(s.width, s.height, s.palettes.get(0)[0]));
            }
        }
    }

    static List<String> lines(File f) throws IOException {
        List<String> result = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            result.add(l);
        }
        return result;
    }

    static int[] range(String name) {
        String[] ends = name.split("-");
        int first = Integer.parseInt(ends[0]);
        int last = Integer.parseInt(ends[ends.length - 1]);
        int[] ids = new int[last - first + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    static byte[] entry(String kind, List<String> lines) throws IOException {
        switch (kind) {
            case "sprite":
                return new Sprite(lines).bytes();
            case "strings":
                return strings(lines);
            case "colors":
                return colors(lines);
            case "tune":
                return tune(lines);
            default:
                throw new IOException("unknown source kind " + kind);
        }
    }

    /**
     * The bundle container GameCanvas.seekResource reads: entry count, one segment starting at
     * entry 0, then count + 1 absolute offsets. Each entry starts with a byte the reader drops;
     * a missing id gets that byte alone.
     */
    static byte[] bundle(TreeMap<Integer, byte[]> entries) {
        int count = entries.lastKey() + 1;
        int offset = 6 + 4 * (count + 1);
        Out header = new Out();
        Out body = new Out();
        header.u16(count).u16(1).u16(0);
        for (int id = 0; id < count; id++) {
            header.u32(offset + body.size());
            body.u8(0);
            byte[] data = entries.get(id);
            if (data != null) {
                body.bytes(data);
            }
        }
        header.u32(offset + body.size());
        return header.bytes(body.toByteArray()).toByteArray();
    }

    /**
     * One string a line: a 32-bit count, a 16-bit byte length for each, then the strings in
     * modified UTF-8 (what DataInputStream.readUTF reads back).
     */
    static byte[] strings(List<String> lines) throws IOException {
        Out out = new Out();
        List<byte[]> utf = new ArrayList<>();
        for (String l : lines) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            new DataOutputStream(b).writeUTF(l);
            byte[] all = b.toByteArray();
            byte[] text = new byte[all.length - 2];
            System.arraycopy(all, 2, text, 0, text.length);
            utf.add(text);
        }
        out.u32(utf.size());
        for (byte[] t : utf) {
            out.u16(t.length);
        }
        for (byte[] t : utf) {
            out.bytes(t);
        }
        return out.toByteArray();
    }

    // Colours as RRGGBB, each written as a 32-bit value.
    static byte[] colors(List<String> lines) {
        Out out = new Out();
        for (String l : lines) {
            for (String c : words(l)) {
                out.u32(Integer.parseInt(c, 16));
            }
        }
        return out.toByteArray();
    }

    /**
     * A silent MIDI tune: "rest T" lines add T ticks (96 a beat) before the end of the track.
     */
    static byte[] tune(List<String> lines) {
        int ticks = 0;
        for (String l : lines) {
            String[] w = words(l);
            if (w.length == 2 && w[0].equals("rest")) {
                ticks += Integer.parseInt(w[1]);
            }
        }
        Out track = new Out();
        track.bytes(varLength(ticks)).u8(0xff).u8(0x2f).u8(0);
        Out out = new Out();
        out.bytes("MThd".getBytes()).be32(6).be16(0).be16(1).be16(96);
        out.bytes("MTrk".getBytes()).be32(track.size()).bytes(track.toByteArray());
        return out.toByteArray();
    }

    static byte[] varLength(int value) {
        Out out = new Out();
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.u8(0x80 | (value >> shift) & 0x7f);
        }
        return out.u8(value & 0x7f).toByteArray();
    }

    /**
     * The font BitmapFont.load reads. "height H" comes first; each glyph is "char C" followed by H
     * rows of '#' (ink) and '.' (blank), all as wide as the glyph's advance. Pixels are one bit
     * each, row by row, lowest bit first.
     */
    static byte[] font(List<String> lines) {
        int height = 0;
        List<Character> chars = new ArrayList<>();
        List<byte[]> glyphs = new ArrayList<>();
        List<Integer> advances = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = words(lines.get(i));
            if (w.length == 2 && w[0].equals("height")) {
                height = Integer.parseInt(w[1]);
            } else if (w.length == 2 && w[0].equals("char")) {
                int advance = lines.get(i + 1).trim().length();
                byte[] bits = new byte[1 + (advance * height >> 3)];
                for (int row = 0; row < height; row++) {
                    String r = lines.get(i + 1 + row).trim();
                    for (int col = 0; col < advance; col++) {
                        if (r.charAt(col) == '#') {
                            int p = row * advance + col;
                            bits[p >> 3] |= 1 << (p & 7);
                        }
                    }
                }
                chars.add(w[1].charAt(0));
                advances.add(advance);
                glyphs.add(bits);
                i += height;
            }
        }
        Out out = new Out();
        out.u16(chars.size()).u8(height).u8(1);
        for (int g = 0; g < chars.size(); g++) {
            out.u16(chars.get(g)).u8(advances.get(g)).bytes(glyphs.get(g));
        }
        return out.toByteArray();
    }

    /**
     * A level bundle's entries 0 to 10 from one text:
     *   cell C V F B            the map character C: collision value V, front and back tile
     *                           indices F and B ('-' for none)
     *   map W H                 followed by H rows of W map characters
     *   actor N ...             one stage record: its numbers (type, id, x, y, mode, state, flags, ...)
     *   event ID                starts an event; "track T [REF]" starts one of its tracks and
     *   at TIME CODE ARG ...    adds a key running command CODE with 16-bit arguments
     */
    static byte[][] level(List<String> lines) {
        TreeMap<Character, int[]> cells = new TreeMap<>();
        List<String> rows = new ArrayList<>();
        int width = 0;
        Out actors = new Out();
        List<List<List<String[]>>> events = new ArrayList<>();
        List<Integer> eventIds = new ArrayList<>();
        List<String[]> trackHeads = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = words(lines.get(i));
            if (w.length == 0) {
                continue;
            }
            switch (w[0]) {
                case "cell":
                    cells.put(w[1].charAt(0), new int[] {Integer.parseInt(w[2]), tile(w[3]), tile(w[4])});
                    break;
                case "map":
                    width = Integer.parseInt(w[1]);
                    for (int r = 0; r < Integer.parseInt(w[2]); r++) {
                        rows.add(lines.get(++i));
                    }
                    break;
                case "actor":
                    actors.u8(w.length - 1);
                    for (int k = 1; k < w.length; k++) {
                        actors.u16(Integer.parseInt(w[k]));
                    }
                    break;
                case "event":
                    eventIds.add(Integer.parseInt(w[1]));
                    events.add(new ArrayList<>());
                    break;
                case "track":
                    trackHeads.add(w);
                    events.get(events.size() - 1).add(new ArrayList<>());
                    break;
                case "at": {
                    List<List<String[]>> tracks = events.get(events.size() - 1);
                    tracks.get(tracks.size() - 1).add(w);
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown level line: " + lines.get(i));
            }
        }
        byte[][] layers = new byte[3][rows.size() * width];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < width; c++) {
                int[] cell = cells.get(rows.get(r).charAt(c));
                for (int layer = 0; layer < 3; layer++) {
                    layers[layer][r * width + c] = (byte) cell[layer];
                }
            }
        }
        // Events: a count, then per event its id and tracks; per track its type, an actor id for
        // types 2 and 3, and its keys, each a time with one command and the command's arguments.
        Out out = new Out().u8(events.size());
        int track = 0;
        for (int e = 0; e < events.size(); e++) {
            out.u16(eventIds.get(e)).u8(events.get(e).size()).u16(0);
            for (List<String[]> keys : events.get(e)) {
                String[] head = trackHeads.get(track++);
                out.u8(Integer.parseInt(head[1])).u8(0);
                if (head.length > 2) {
                    out.u16(Integer.parseInt(head[2]));
                }
                out.u16(keys.size());
                for (String[] key : keys) {
                    out.u16(Integer.parseInt(key[1])).u8(1).u8(Integer.parseInt(key[2]));
                    for (int k = 3; k < key.length; k++) {
                        out.u16(Integer.parseInt(key[k]));
                    }
                }
            }
        }
        byte[] size = new Out().u16(width).u16(rows.size()).toByteArray();
        byte[] flags = new byte[(width * rows.size() + 3) / 4];
        return new byte[][] {actors.toByteArray(), layers[0], size, new byte[0], layers[1], size, flags, layers[2], size,
            flags, out.toByteArray()};
    }

    static int tile(String s) {
        return s.equals("-") ? -1 : Integer.parseInt(s);
    }

    static String[] words(String line) {
        String l = line.trim();
        return l.isEmpty() || l.startsWith("#") ? new String[0] : l.split("\\s+");
    }

    /**
     * The layout Sprite.load reads. Lines:
     *   palette RRGGBB ...           one palette a line, each with the same number of colours
     *   image W H                    one W x H picture in colour 0 of each palette
     *   box W H RRGGBB               a module drawn as a filled rectangle
     *   fill W H C                   a module of W x H pixels of palette colour C
     *   frame M X Y ... rect X Y W H ...   modules M placed at X, Y; collision rects
     *   anim A[-B] F D ...           animations A to B: frame F for D ticks, and so on
     */
    static class Sprite {
        List<int[]> palettes = new ArrayList<>();
        List<int[]> modules = new ArrayList<>();
        List<int[]> refs = new ArrayList<>();
        List<int[]> rects = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> aframes = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        int width;
        int height;

        Sprite(List<String> lines) {
            for (String line : lines) {
                String[] w = words(line);
                if (w.length == 0) {
                    continue;
                }
                switch (w[0]) {
                    case "palette": {
                        int[] p = new int[w.length - 1];
                        for (int i = 0; i < p.length; i++) {
                            p[i] = Integer.parseInt(w[i + 1], 16);
                        }
                        palettes.add(p);
                        break;
                    }
                    case "image":
                        width = Integer.parseInt(w[1]);
                        height = Integer.parseInt(w[2]);
                        break;
                    case "box":
                        modules.add(new int[] {1, num(w[1]), num(w[2]), Integer.parseInt(w[3], 16)});
                        break;
                    case "fill":
                        modules.add(new int[] {2, num(w[1]), num(w[2]), num(w[3])});
                        break;
                    case "frame": {
                        int firstRef = refs.size();
                        int firstRect = rects.size();
                        int i = 1;
                        for (; i < w.length && !w[i].equals("rect"); i += 3) {
                            refs.add(new int[] {num(w[i]), num(w[i + 1]), num(w[i + 2])});
                        }
                        for (; i < w.length; i += 5) {
                            rects.add(new int[] {num(w[i + 1]), num(w[i + 2]), num(w[i + 3]), num(w[i + 4])});
                        }
                        frames.add(new int[] {refs.size() - firstRef, firstRef, rects.size() - firstRect});
                        break;
                    }
                    case "anim": {
                        int[] ids = range(w[1]);
                        int first = aframes.size();
                        for (int i = 2; i < w.length; i += 2) {
                            aframes.add(new int[] {num(w[i]), num(w[i + 1])});
                        }
                        for (int id : ids) {
                            while (anims.size() <= id) {
                                anims.add(null);
                            }
                            anims.set(id, new int[] {(w.length - 2) / 2, first});
                        }
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("unknown sprite line: " + line);
                }
            }
        }

        static int num(String s) {
            return Integer.parseInt(s);
        }

        byte[] bytes() {
            boolean pixels = false;
            for (int[] m : modules) {
                pixels |= m[0] == 2;
            }
            int flags = (modules.isEmpty() ? 0 : 0x1) | (frames.isEmpty() ? 0 : 0x100)
                    | (anims.isEmpty() ? 0 : 0x10000) | (pixels ? 0x1000000 : 0) | (width > 0 ? 0x20000000 : 0);
            Out out = new Out();
            out.u16(0).u32(flags);
            if (!modules.isEmpty()) {
                out.u16(modules.size());
                for (int[] m : modules) {
                    if (m[0] == 1) {
                        out.u8(0xfe).u32(m[3]).u8(m[1]).u8(m[2]);
                    } else {
                        out.u8(0).u8(m[1]).u8(m[2]);
                    }
                }
            }
            if (!frames.isEmpty()) {
                out.u16(refs.size());
                for (int[] r : refs) {
                    out.u8(r[0]).u8(r[1]).u8(r[2]).u8(0);
                }
                out.u16(rects.size());
                for (int[] r : rects) {
                    out.u8(r[0]).u8(r[1]).u8(r[2]).u8(r[3]);
                }
                out.u16(frames.size());
                for (int[] f : frames) {
                    out.u8(f[0]).u8(0).u16(f[1]).u8(f[2]);
                }
            }
            if (!anims.isEmpty()) {
                out.u16(aframes.size());
                for (int[] a : aframes) {
                    out.u8(a[0]).u8(a[1]).u8(0).u8(0).u8(0);
                }
                out.u16(anims.size());
                for (int[] a : anims) {
                    out.u8(a[0]).u8(0).u16(a[1]);
                }
            }
            if (pixels) {
                // ARGB1555 colours, opaque; pixels as runs: 0x80 + n, then the colour index.
                out.u16(0x5515).u8(palettes.size()).u8(palettes.get(0).length);
                for (int[] p : palettes) {
                    for (int c : p) {
                        out.u16(0x8000 | (c >> 9 & 0x7c00) | (c >> 6 & 0x3e0) | (c >> 3 & 0x1f));
                    }
                }
                out.u16(0x27f1);
                for (int[] m : modules) {
                    Out runs = new Out();
                    for (int left = m[0] == 2 ? m[1] * m[2] : 0; left > 0; left -= 127) {
                        runs.u8(0x80 + Math.min(left, 127)).u8(m[3]);
                    }
                    out.u16(runs.size()).bytes(runs.toByteArray());
                }
            }
            if (width > 0) {
                // A one-colour picture; each palette's PLTE and tRNS data with their CRCs follow.
                byte[] picture = png(width, height, palettes.get(0)[0]);
                out.u16(picture.length).bytes(picture).u8(palettes.size()).u8(1);
                for (int[] p : palettes) {
                    byte[] rgb = {(byte) (p[0] >> 16), (byte) (p[0] >> 8), (byte) p[0]};
                    out.bytes(rgb).be32(crc("PLTE", rgb)).u8(0xff).be32(crc("tRNS", new byte[] {(byte) 0xff}));
                }
            }
            return out.toByteArray();
        }
    }

    /**
     * A one-colour picture: 1-bit paletted PNG whose PLTE chunk follows IHDR, where Sprite
     * patches other palettes in.
     */
    static byte[] png(int width, int height, int rgb) {
        Out out = new Out();
        out.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new Out().be32(width).be32(height).u8(1).u8(3).u8(0).u8(0).u8(0).toByteArray());
        chunk(out, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(out, "tRNS", new byte[] {(byte) 0xff});
        byte[] raw = new byte[height * (1 + (width + 7) / 8)];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        int n = deflater.deflate(buffer);
        byte[] idat = new byte[n];
        System.arraycopy(buffer, 0, idat, 0, n);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    static void chunk(Out out, String type, byte[] data) {
        out.be32(data.length).bytes(type.getBytes()).bytes(data).be32(crc(type, data));
    }

    static int crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return (int) crc.getValue();
    }

    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Out be16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out be32(int v) {
            return be16(v >> 16).be16(v);
        }

        Out bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }
    }
}
