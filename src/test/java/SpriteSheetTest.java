/*
 * These tests check how SpriteSheet draws and measures. Each test draws onto a 100×100 image that
 * the @Before method fills with black, so any pixel that is not black counts as drawn. Helpers
 * read private SpriteSheet fields by reflection and scan rectangles of pixels. The tests cover
 * frames and variants past the end, a mirrored frame's y anchor with heights taken from the size
 * chunk's stride, and text drawn after control characters.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The sheets and the font that every screen draws through (J1, J2, J5). */
public class SpriteSheetTest {
    private Image image;
    private Graphics g;

    @Before
    public void blackImage() throws Exception {
        Emulator.start();
        image = Image.createImage(100, 100);
        g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 100);
    }

    /**
     * Returns the live field value, so the arrays it gives back can be changed in place and the
     * sheet sees the change.
     */
    static Object field(SpriteSheet sheet, String name) throws Exception {
        Field field = SpriteSheet.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sheet);
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare as 0xRRGGBB, with the black background reading 0.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Scans row by row and returns at the first pixel that is not black, so an empty rectangle
     * costs a full scan.
     */
    private boolean drawnIn(int x, int y, int width, int height) {
        for (int py = y; py < y + height; py++)
            for (int px = x; px < x + width; px++)
                if (pixel(px, py) != 0) return true;
        return false;
    }

    @Test
    public void framesAndVariantsPastTheEndAreNeitherDrawnNorMeasured() throws Exception {
        SpriteSheet loading = SpriteSheet.load("/ld_a.spr");
        // MakeData gives ld_a.spr three distinct regions, so frame index 3 is the first one past
        // the end.
        assertEquals(3, field(loading, "frameCount"));
        assertEquals(-1, loading.frameWidth(3));
        assertEquals(-1, loading.frameHeight(3));
        loading.drawFrame(g, 0, 0, 3, 0, 20, 0);
        // Asks for frame 0 in variant 1, which this sheet lacks, so nothing may be drawn.
        loading.drawFrame(g, 0, 0, 0, 1, 20, 0);
        assertFalse(drawnIn(0, 0, 100, 100));
        SpriteSheet font = SpriteSheet.load("/font.spr");
        // Asking for the width at index frameCount must give -1 even for the font, whose widths
        // are kept in a cache.
        assertEquals("cached widths", -1, font.frameWidth((Integer) field(font, "frameCount")));
    }

    @Test
    public void aMirroredFrameKeepsItsYAnchorAndHeightsFollowTheSizeChunk() throws Exception {
        SpriteSheet ball = SpriteSheet.load("/ball_a.spr");
        byte[] strides = (byte[]) field(ball, "chunkStrides");
        // MakeData stores each size doubled (48 for the 24-pixel ball), so 24 must come from
        // reading the size entries at the stride set here. The stride is put back to 4 afterwards.
        strides[4] = 2;
        assertEquals("2-byte regions, 4-byte sizes", 24, ball.frameHeight(0));
        strides[4] = 4;

        // frame 0 mirrored in x, with anchor 0,10 in an anchors chunk added at the end
        short[] chunks = (short[]) field(ball, "chunkOffsets");
        byte[] raw = (byte[]) field(ball, "rawData");
        // Appends 4 zero bytes for the new anchors chunk; only byte 2 is set (to 10), so the
        // anchor reads as 0,10.
        byte[] more = Arrays.copyOf(raw, raw.length + 4);
        // Sets the top bit of the first byte of chunk 1's data, which the test treats as mirroring
        // frame 0 in x.
        more[chunks[1]] |= 0x80;
        more[raw.length + 2] = 10;
        Field rawData = SpriteSheet.class.getDeclaredField("rawData");
        rawData.setAccessible(true);
        // Swaps in the longer array, so the sheet reads the appended chunk from its own raw data.
        rawData.set(ball, more);
        // Points chunk 3 at the appended bytes with a 4-byte stride, so frame 0's anchor entry is
        // exactly those 4 bytes.
        chunks[3] = (short) raw.length;
        strides[3] = 4;
        ball.drawFrame(g, 50, 50, 0, 0, 20, 0);
        // Drawn at 50,50, the ball's colour must appear at (30,41) but not at (30,65); the y
        // anchor therefore still moves the mirrored frame up.
        assertEquals(0x111111, pixel(30, 41));
        assertEquals(0, pixel(30, 65));
    }

    @Test
    public void textAfterADashOrAnUnderlineStaysVisible() throws Exception {
        SpriteSheet font = SpriteSheet.load("/font.spr");
        // '\025' is the dash code; the 'W' after it must leave ink between x 15 and 35.
        font.drawText(g, new char[] { '\025', 'W' }, 0, 2, 10, 10, 0, 0);
        assertTrue("after a dash", drawnIn(15, 10, 20, 20));
        font.drawText(g, new char[] { 'W', '\024', 'W' }, 0, 3, 10, 50, 0, 0);
        // The second W starts after the measured width of 'W' plus the underline code '\024'.
        int second = 10 + font.textWidth(new char[] { 'W', '\024' }, 0, 2);
        assertTrue("after an underline", drawnIn(second + 1, 50, 15, 20));
    }
}
