/*
 * main builds every data file in turn through write. write saves each file under
 * src/main/resources and records the name and length of every file flagged as indexed in an
 * insertion-ordered map. flen.txt is written last from that map, so it must follow all indexed
 * writes. Binary layouts are put together with B, a little-endian byte builder. Sprite sheets pass
 * through sheet, which frames each part with chunk, and a Menu object lays out each menu pair by
 * totalling the byte lengths of its parts before writing the offsets.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files into src/main/resources, in the formats the game's readers walk:
 * flen.txt (ResourceLoader), sintab.bin and atan.bin (TrigTables), .spr sprite sheets
 * (SpriteSheet), menuNN.bin and menuNN.txb (MenuManager), plus placeholder art and silent sounds.
 * Art is plain one-colour images; glyph frames are drawn with DejaVu Sans (fonts-dejavu-core).
 * Run from the project's root: java tools/MakeData.java
 */
public class MakeData {
    /**
     * A relative path, so the tool must run from the project root, or the files land elsewhere.
     */
    static final File OUT = new File("src/main/resources");
    /**
     * An absolute system path; glyphs throws if the font file is not there.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    /** Names read through ResourceLoader.readResource, with their sizes, for flen.txt. */
    static final Map<String, Integer> index = new LinkedHashMap<>();

    /** Little-endian byte builder. */
    static class B {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so -1 becomes 255 and 0x123
         * becomes 0x23.
         */
        B b(int... values) {
            for (int v : values) out.write(v);
            return this;
        }

        /**
         * Low byte first: 0x1234 becomes 0x34, 0x12.
         */
        B s(int v) {
            return b(v & 255, (v >> 8) & 255);
        }

        /**
         * Two 16-bit halves, low half first, giving four little-endian bytes.
         */
        B i(int v) {
            return s(v).s(v >> 16);
        }

        /**
         * Writes each character's low byte, then a 0 terminator; z("") writes only the 0.
         */
        B z(String text) {
            for (char c : text.toCharArray()) b(c);
            return b(0);
        }

        B add(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    public static void main(String[] args) throws Exception {
        OUT.mkdirs();
        B sin = new B();
        // 64 entries of sin(i·π/128) in 16.16 fixed point, covering angles from 0 up to just short
        // of π/2. For example, i = 32 gives round(0.7071 × 65536) = 46341. The largest entry,
        // 65516, still fits an unsigned 16-bit value.
        for (int i = 0; i < 64; i++) sin.s((int) Math.round(Math.sin(i * Math.PI / 128) * 65536));
        write("/sintab.bin", sin.bytes(), true);
        write("/atan.bin", atan(), true);

        png("/logo0.png", 240, 120, 0xC01010);
        // All three frames differ in size or colour, so they get separate regions side by side:
        // 680 pixels wide and 30 high.
        spr("/ld_a.spr", new int[][] { { 240, 30, 0x1030A0 }, { 220, 20, 0x606060 }, { 220, 20, 0x20C020 } });

        png("/pepsi_pitch.png", 360, 640, 0x2E8B3A);
        png("/lv.png", 56, 26, 0x203080);
        png("/pause.png", 68, 26, 0x803020);
        png("/b_glow.png", 130, 220, 0xFFE060);
        png("/m_bg_sm.png", 300, 260, 0x101828);
        png("/rep.png", 160, 40, 0x40A0E0);
        png("/drop.png", 160, 40, 0xE0A040);
        png("/fireball.png", 200, 60, 0xFF5000);
        png("/knock.png", 200, 60, 0x9040FF);
        png("/press.png", 220, 60, 0xFFFFFF);
        png("/red_glow.png", 44, 44, 0xFF2020);
        png("/blue_glow.png", 44, 44, 0x2040FF);
        spr("/ball_a.spr", frames(1, 24, 24, 0x111111));
        spr("/keeper.spr", frames(12, 48, 48, 0xE0E000));
        spr("/oppo_a.spr", frames(5, 40, 40, 0xD02020));
        spr("/player_a.spr", frames(32, 48, 48, 0x2060F0));
        spr("/tig.spr", frames(5, 200, 60, 0xF0F0F0));
        spr("/meerkat_a.spr", frames(33, 32, 40, 0xA07040));
        spr("/coach.spr", frames(4, 60, 100, 0x303030));
        spr("/pepsi.spr", frames(1, 60, 20, 0x0040C0));
        spr("/froth.spr", frames(126, 24, 12, 0xFFFFF0));
        glyphs("/sc.spr", "0123456789:-", 20f, 0xFFFF40, false);
        glyphs("/bn.spr", "0123456789-", 40f, 0xFFFFFF, false);
        glyphs("/font.spr", null, 16f, 0xFFFFFF, true);
        glass();
        // Levels -1 to 4; level -1 gives 0x404040 − 0x302010 = 0x101030.
        for (int level = -1; level < 5; level++) jpg("/tim" + level + ".jpg", 0x404040 + level * 0x302010);
        for (String sound : new String[] { "fill", "kick", "ohh", "whistle", "yum1", "yum2", "goal0", "goal1", "hitting0", "hitting1" }) {
            wav("/" + sound + ".wav");
        }
        menus();

        StringBuilder flen = new StringBuilder();
        // One "name size" line per indexed file, ended by CRLF and in write order.
        for (Map.Entry<String, Integer> e : index.entrySet()) flen.append(e.getKey()).append(' ').append(e.getValue()).append("\r\n");
        write("/flen.txt", flen.toString().getBytes("ISO-8859-1"), false);
    }

    /**
     * The leading '/' is stripped to form the file path. A second indexed write under the same
     * name replaces the recorded size but keeps its place in the map.
     */
    static void write(String name, byte[] data, boolean indexed) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(OUT, name.substring(1)))) {
            out.write(data);
        }
        if (indexed) index.put(name, data.length);
    }

    /** Eight start/step rows over one shared bit row: row entry n is start + step * bits set before n. */
    static byte[] atan() {
        // Eight (start, step) pairs, all (0, 1), come first. Then come 8 bytes of bit row and
        // eight bytes of 32, for 32 bytes in all.
        B data = new B();
        for (int row = 0; row < 8; row++) data.b(0, 1);
        int bits = 0;
        long row = 0;
        for (int n = 0; n < 64; n++) {
            // atan(n / 64) in steps of a 256-step turn
            int next = (int) Math.round(Math.atan((n + 1) / 64.0) * 128 / Math.PI);
            if (next > bits) {
                // Entry n takes bit 63−n, so n = 0 is the most significant bit.
                row |= 1L << (63 - n);
                bits++;
            }
        }
        // High byte first, so the first byte in the file holds entries 0–7, matching the bit order
        // above.
        for (int k = 7; k >= 0; k--) data.b((int) (row >> (k * 8)) & 255);
        for (int k = 0; k < 8; k++) data.b(32);
        return data.bytes();
    }

    static byte[] encode(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    static BufferedImage plain(int w, int h, int rgb) {
        // No alpha channel; the same plain image feeds both the PNG and the JPEG writer.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return image;
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        write(name, encode(plain(w, h, rgb), "png"), false);
    }

    static void jpg(String name, int rgb) throws IOException {
        write(name, encode(plain(360, 640, rgb), "jpg"), false);
    }

    /** The empty glass: paletted, with a full 256-entry palette that TiltController darkens. */
    static void glass() throws IOException {
        // Every palette entry holds the same colour, so the whole image shows that colour
        // whichever index its pixels hold.
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 0; i < 256; i++) {
            r[i] = (byte) 0xB0;
            g[i] = (byte) 0xD8;
            b[i] = (byte) 0xF0;
        }
        BufferedImage image = new BufferedImage(360, 640, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 256, r, g, b));
        write("/glass_empty.png", encode(image, "png"), true);
    }

    /** 0.1 s of 8 kHz 8-bit mono silence. */
    static void wav(String name) throws IOException {
        // 800 samples at 8000 Hz is 0.1 s, with one byte per sample.
        int samples = 800;
        B wav = new B();
        for (char c : "RIFF".toCharArray()) wav.b(c);
        // The RIFF size counts everything after this field: "WAVE" (4), the fmt chunk (24) and the
        // data header (8) make 36, plus the samples.
        wav.i(36 + samples);
        for (char c : "WAVEfmt ".toCharArray()) wav.b(c);
        // fmt chunk: length 16, format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000, block align 1,
        // 8 bits per sample.
        wav.i(16).s(1).s(1).i(8000).i(8000).s(1).s(8);
        for (char c : "data".toCharArray()) wav.b(c);
        wav.i(samples);
        // 128 is the midpoint of unsigned 8-bit PCM, so these samples are silence.
        for (int k = 0; k < samples; k++) wav.b(128);
        write(name, wav.bytes(), false);
    }

    static int[][] frames(int count, int w, int h, int rgb) {
        int[][] frames = new int[count][];
        for (int k = 0; k < count; k++) frames[k] = new int[] { w, h, rgb };
        return frames;
    }

    /** A sheet of plain frames {w, h, colour}: frames alike share one region of the image. */
    static void spr(String name, int[][] frames) throws IOException {
        Map<String, Integer> placed = new LinkedHashMap<>();
        int[][] regions = new int[frames.length][];
        int width = 0, height = 0;
        for (int k = 0; k < frames.length; k++) {
            // The key joins width, height and colour. Frames that match share one x, so froth's
            // 126 identical 24×12 frames give an image only 24 pixels wide.
            String key = frames[k][0] + "x" + frames[k][1] + "#" + frames[k][2];
            if (!placed.containsKey(key)) {
                placed.put(key, width);
                width += frames[k][0];
                height = Math.max(height, frames[k][1]);
            }
            regions[k] = new int[] { placed.get(key), 0, frames[k][0], frames[k][1] };
        }
        // The height is the tallest frame's; below shorter frames the ARGB image stays
        // transparent.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int k = 0; k < frames.length; k++) {
            g.setColor(new Color(frames[k][2]));
            g.fillRect(regions[k][0], 0, frames[k][0], frames[k][1]);
        }
        g.dispose();
        sheet(name, image, regions, null);
    }

    /**
     * Glyph frames drawn from the font. A font sheet (chars null) gets an empty frame 0, the glyphs
     * of '!'..'~' and a few Latin-1 letters, and the font chunks fH, fA and fU.
     */
    static void glyphs(String name, String chars, float size, int rgb, boolean font) throws Exception {
        // These seven letters follow the 94 characters '!' to '~'. In a font sheet, where frame 0
        // is empty, they become frames 95 to 101.
        String latin = "\u00e9\u00e8\u00e0\u00fc\u00f6\u00e4\u00e7";
        if (font) {
            StringBuilder all = new StringBuilder();
            for (char c = 33; c < 127; c++) all.append(c);
            chars = all.append(latin).toString();
        }
        Font face = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics metrics = probe.getFontMetrics(face);
        // The cell height is ascent plus descent; each glyph is drawn with its baseline at the
        // ascent.
        int height = metrics.getAscent() + metrics.getDescent();
        int width = 0;
        // cells 4 px apart, so no glyph's overhang reaches its neighbour's region
        for (char c : chars.toCharArray()) width += metrics.charWidth(c) + 4;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(face);
        g.setColor(new Color(rgb));
        // A font sheet shifts every glyph up by one frame to keep frame 0 empty.
        int first = font ? 1 : 0;
        int[][] regions = new int[chars.length() + first][];
        int x = 0;
        for (int k = 0; k < chars.length(); k++) {
            char c = chars.charAt(k);
            g.drawString(String.valueOf(c), x, metrics.getAscent());
            regions[k + first] = new int[] { x, 0, metrics.charWidth(c), height };
            x += metrics.charWidth(c) + 4;
        }
        g.dispose();
        B chunks = null;
        if (font) {
            regions[0] = null;
            chunks = new B();
            // The fH data is 7 bytes: the space advance, 1, the Latin letter count as a short,
            // then three zero bytes.
            chunks.b('f', 'H').s(7).b(metrics.charWidth(' '), 1).s(latin.length()).b(0, 0, 0);
            // The table is 96 shorts indexed by code − 32. The leading 0 maps the space to empty
            // frame 0, '!' to '~' map to frames 1 to 94, and 127 maps to 0: 192 bytes in all.
            chunks.b('f', 'A').s(192).s(0);
            for (int c = 33; c < 128; c++) chunks.s(c < 127 ? c - 32 : 0);
            // One 4-byte pair per Latin letter, the character code then its frame: 7 × 4 = 28
            // bytes.
            chunks.b('f', 'U').s(latin.length() * 4);
            for (int k = 0; k < latin.length(); k++) chunks.s(latin.charAt(k)).s(95 + k);
        }
        sheet(name, image, regions, chunks);
    }

    /** Writes the .spr (16-bit region chunks, one image) and its .png; a null region is an empty frame. */
    static void sheet(String name, BufferedImage image, int[][] regions, B extra) throws IOException {
        // The HD data is the frame count as a short, a zero short, then the bytes 1 and 0.
        B hd = new B().s(regions.length).s(0).b(1, 0);
        B fr = new B(), ss = new B(), ds = new B();
        for (int[] region : regions) {
            // One FR byte per frame. Ss and Ds get entries only for frames that have a region, so
            // after an empty frame the region index trails the frame index by one.
            fr.b(region == null ? 0 : 1);
            if (region != null) {
                ss.s(region[0]).s(region[1]);
                // Sizes are stored doubled; the 24×24 ball stores 48 and 48.
                ds.s(region[2] * 2).s(region[3] * 2);
            }
        }
        B spr = new B().b('S', 'P', 'R', 1);
        chunk(spr, 'H', 'D', hd);
        chunk(spr, 'F', 'R', fr);
        chunk(spr, 'S', 's', ss);
        chunk(spr, 'D', 's', ds);
        // The extra font chunks already carry their own headers, so they are appended as they are.
        if (extra != null) spr.add(extra.bytes());
        write(name, spr.bytes(), true);
        // Only the .spr is recorded in flen.txt; its .png image is written beside it but not
        // indexed.
        write(name.replace(".spr", ".png"), encode(image, "png"), false);
    }

    /**
     * Each chunk is two tag bytes, a 16-bit data length, then the data; lengths above 65535 would
     * not fit.
     */
    static void chunk(B spr, char a, char b, B data) {
        spr.b(a, b).s(data.size()).add(data.bytes());
    }

    // ---------------------------------------------------------------- menus

    /** One menu file pair under construction. */
    static class Menu {
        final List<byte[]> elements = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();
        final List<byte[]> entries = new ArrayList<>();
        final List<String[]> strings = new ArrayList<>();
        /**
         * Element index of the shared text element that each button's label patches.
         */
        int label;
        /**
         * String index of the two-block "Sound: off"/"Sound: on" string.
         */
        int soundString;

        /**
         * The returned index is how frames and entries refer to this element, so it must fit in
         * one byte.
         */
        int element(int... bytes) {
            B e = new B().b(bytes);
            elements.add(e.bytes());
            return elements.size() - 1;
        }

        int string(String... blocks) {
            strings.add(blocks);
            return strings.size() - 1;
        }

        /** A text element: width, height, string, block, font 0, colour 0. */
        int text(int string) {
            return element(7, 1, 0, 20, string, 0, 0, 0);
        }

        /** A box element: body and border colours. */
        int box(int body, int border) {
            // Body and border are each split into red, green and blue bytes, high byte first.
            return element(5, 1, 0, 0, body >> 16, (body >> 8) & 255, body & 255, border >> 16, (border >> 8) & 255, border & 255, 0, 0, 0, 0, 255);
        }

        /**
         * The file is laid out in this order: an 18-byte header, the script (an offset table
         * relative to the script start, then the elements), the font table, the frame offset table
         * and frames, the entry count and offset table, the entries, and the sprite list. Every
         * offset except the script's own is an absolute file position, computed before anything is
         * written.
         */
        void write(int id, int firstEntry) throws IOException {
            B script = new B();
            int tableSize = elements.size() * 2;
            int at = tableSize;
            for (byte[] e : elements) {
                script.s(at);
                at += e.length;
            }
            for (byte[] e : elements) script.add(e);
            // 'M' and the id (2 bytes), seven shorts (14) and two bytes make the 18-byte header.
            int scriptStart = 18;
            int scriptEnd = scriptStart + script.size();
            // font 0: sprite 0, glyph height 20, spacing 4
            B fonts = new B().b(0, 20, 0, 0, 4, 0);
            int frameTable = scriptEnd + fonts.size();
            int framesAt = frameTable + frames.size() * 2;
            int entryTable = framesAt;
            for (byte[] f : frames) entryTable += f.length;
            // One count byte plus two bytes per entry offset.
            int entriesAt = entryTable + 1 + entries.size() * 2;
            int spriteList = entriesAt;
            for (byte[] e : entries) spriteList += e == null ? 0 : e.length;
            B bin = new B().b('M', id).s(entryTable).s(frameTable).s(scriptStart).s(scriptEnd).s(0).s(spriteList).s(0).b(firstEntry, 0);
            bin.add(script.bytes()).add(fonts.bytes());
            at = framesAt;
            for (byte[] f : frames) {
                bin.s(at);
                at += f.length;
            }
            for (byte[] f : frames) bin.add(f);
            bin.b(entries.size());
            at = entriesAt;
            for (byte[] e : entries) {
                // A null entry adds no bytes; its offset is entriesAt, the start of the entries
                // area.
                bin.s(e == null ? entriesAt : at);
                at += e == null ? 0 : e.length;
            }
            for (byte[] e : entries) if (e != null) bin.add(e);
            // The sprite list holds one sprite, "/font.spr", followed by two empty strings.
            bin.b(1).z("/font.spr").z("").z("");
            MakeData.write(String.format("/menu%02d.bin", id), bin.bytes(), true);

            // text: 'D' 18 (UTF-8), header length 6, char buffer size, then the index and strings
            B txb = new B().b('D', 18, 6, 0, 0, 0).s(64);
            // String data starts after the 8-byte header and a 2-byte offset per string.
            at = txb.size() + strings.size() * 2;
            List<byte[]> encoded = new ArrayList<>();
            for (String[] blocks : strings) {
                // Each string is a block-count byte, then a 16-bit length and the UTF-8 bytes for
                // each block.
                B s = new B().b(blocks.length);
                for (String block : blocks) {
                    byte[] utf8 = block.getBytes("UTF-8");
                    s.s(utf8.length).add(utf8);
                }
                encoded.add(s.bytes());
                txb.s(at);
                at += s.size();
            }
            for (byte[] s : encoded) txb.add(s);
            MakeData.write(String.format("/menu%02d.txb", id), txb.bytes(), true);
        }
    }

    /** A button: label string, command header key code, selection steps up/down, commands. */
    static int[] button(int label, int keyCode, int up, int down, int... commands) {
        int[] b = new int[4 + commands.length];
        b[0] = label;
        b[1] = keyCode;
        b[2] = up;
        b[3] = down;
        System.arraycopy(commands, 0, b, 4, commands.length);
        return b;
    }

    /**
     * Marks the sound button; entry() swaps in the two-block sound string and binds its block to a
     * counter.
     */
    static final int SOUND = -1;

    /**
     * An entry: a full-screen backdrop or a centred panel, a title and a column of buttons, each a
     * clickable instance of frame 0 whose label element is patched with its string (and, for the
     * sound button, its block with counter 1, bound to variables[1]).
     */
    static byte[] entry(Menu m, int title, int backdrop, boolean panel, int[]... buttons) {
        // A panel centres its rows of 70 pixels on y 330, so 3 buttons start at 225; a full-screen
        // entry starts at 140.
        int top = panel ? 330 - buttons.length * 35 : 140;
        B e = new B().b(0, 0, 255, 255, 255, 0, 1, 6).b(1, 64 | 2).i(1).b(0, 0).b(0, 0);
        if (panel) {
            // The panel box sits at 40, top − 90, is 280 wide and n × 70 + 100 high, with the
            // title and n buttons as children.
            e.b(0x80).s(40).s(top - 90).s(280).s(buttons.length * 70 + 100).b(1 + buttons.length, backdrop);
        } else {
            e.b(0x80).s(0).s(0).s(360).s(640).b(1 + buttons.length, backdrop);
        }
        e.b(2).s(0).s(panel ? 30 : 60).s(panel ? 280 : 360).s(20).b(title, 2);
        for (int k = 0; k < buttons.length; k++) {
            int[] b = buttons[k];
            int y = panel ? 90 + k * 70 : top + k * 70;
            // 0x83 places an instance of frame 0, at x 20 inside a panel or 60 on a full screen.
            e.b(0x83).s(panel ? 20 : 60).s(y).s(240).s(56).b(0);
            boolean sound = b[0] == SOUND;
            e.b(sound ? 2 : 1).b(m.label, 3, 1, sound ? m.soundString : b[0]);
            if (sound) e.b(m.label, 4, 128 | 1, 1);
            // The key code goes in the top byte, down steps in bits 6–11 and up steps in bits 0–5.
            // A step of −1 masks to 63, so key 100 with up −1 and down 1 gives (100<<24) | 64 |
            // 63.
            int header = (b[1] << 24) | ((b[3] & 63) << 6) | (b[2] & 63);
            // A command byte count, then the command bytes.
            e.i(header).b(b.length - 4);
            for (int k2 = 4; k2 < b.length; k2++) e.b(b[k2]);
        }
        return e.bytes();
    }

    static void menus() throws IOException {
        for (int id : new int[] { 1, 3 }) {
            Menu m = new Menu();
            m.label = m.text(0);
            int backdrop = m.box(0x0B3D20, 0x0B3D20);
            int panel = m.box(0x102040, 0xC0C0C0);
            int normal = m.box(0x1F4FA0, 0xE0E0E0);
            int lit = m.box(0xF08020, 0xFFFFFF);
            // frame 0, the button: a box that shows its highlight while selected, and the label
            m.frames.add(new B().b(0, 0).b(0xC0).s(0).s(0).s(240).s(56).b(1, normal, lit).b(2).s(0).s(18).s(240).s(20).b(m.label, 2).bytes());
            m.soundString = m.string("Sound: off", "Sound: on");
            int resume = m.string("Resume"), mainMenu = m.string("Main menu");
            int paused = m.text(m.string("Paused"));
            // Five slots; any left null are still written and share the entries area's start
            // offset.
            byte[][] entries = new byte[5][];
            if (id == 1) {
                int[] play = button(m.string("Play"), 101, 0, 1);
                int[] newGame = button(m.string("New game"), 255, -1, 1, 0x66, 0);
                int[] cont = button(m.string("Continue"), 255, -1, 1, 0x66, 2);
                int[] practice = button(m.string("Practice"), 104, -1, 1);
                int[] sound = button(SOUND, 100, -1, 1);
                int[] quit = button(m.string("Quit"), 255, -1, 0, 0x66, 3);
                entries[0] = entry(m, m.text(m.string("MAIN MENU")), backdrop, false, play, newGame, cont, practice, sound, quit);
                // right soft key (32) goes back too
                entries[2] = entry(m, m.text(m.string("Match in progress")), backdrop, false, button(resume, 103, 0, 1, 0x53, 0),
                        button(m.string("New game"), 102, -1, 1, 0x53, 0), button(m.string("Back"), 255, -1, 0, 0x63, 0, 0x53, 0));
                entries[4] = entry(m, paused, panel, true, button(resume, 103, 0, 1), button(SOUND, 100, -1, 1), button(mainMenu, 105, -1, 0));
            } else {
                // Menu 3 uses the same buttons array for entries 0 and 4, so both get identical
                // button bytes.
                int[][] buttons = { button(resume, 255, 0, 1, 0x66, 0), button(SOUND, 100, -1, 1), button(mainMenu, 255, -1, 0, 0x66, 1) };
                entries[0] = entry(m, m.text(m.string("Menu")), panel, true, buttons);
                entries[4] = entry(m, paused, panel, true, buttons);
            }
            for (byte[] e : entries) m.entries.add(e);
            m.write(id, 0);
        }
    }
}
