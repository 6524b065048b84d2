/*
 * Tests MenuManager's interpreter on data built in the test rather than on a real menu. Each test
 * writes bytes after the loaded menuData or replaces textData through reflection, points an offset
 * field at them, and calls one private method. Results are read from MenuManager's counters,
 * variables, entry index and line buffers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules of MenuManager's menu engine, on command blocks and text made here. */
public class MenuRulesTest {
    @Before
    public void toMainMenu() throws Exception {
        Emulator.startStepped();
        Emulator.mainMenu();
    }

    /** Runs a command block (no key code, no selection steps) added after the loaded menu data. */
    static void run(int keys, int... commands) throws Exception {
        byte[] data = (byte[]) Emulator.get(MenuManager.class, "menuData");
        // The block is five header bytes and then the commands: bytes 0 to 2 stay zero, byte 3 is
        // 255 and byte 4 is the command count, so run(64, 0x64, 3) appends 0, 0, 0, 255, 2, 0x64,
        // 3.
        byte[] more = Arrays.copyOf(data, data.length + 5 + commands.length);
        more[data.length + 3] = (byte) 255;
        more[data.length + 4] = (byte) commands.length;
        for (int k = 0; k < commands.length; k++) more[data.length + 5 + k] = (byte) commands[k];
        Emulator.set(MenuManager.class, "menuData", more);
        // jumpOffset is pointed at the new block, and runCommands is called with the key code
        // given as keys.
        Emulator.set(MenuManager.class, "jumpOffset", data.length);
        Emulator.call(MenuManager.class, "runCommands", new Class<?>[] { int.class }, keys);
    }

    @Test
    public void aTouchOnAnEntryWithMoreThan32ButtonsChecksTheFirst32() throws Exception {
        // entry header, then a group of 33 clickable frame instances, each 0x0 at 0,0
        byte[] data = (byte[]) Emulator.get(MenuManager.class, "menuData");
        // Room for a 12-byte entry header, a 10-byte group header and 33 instances of 16 bytes;
        // byte 9 of the group header holds the count of 33.
        byte[] more = Arrays.copyOf(data, data.length + 12 + 10 + 33 * 16);
        more[data.length + 12 + 9] = 33;
        for (int k = 0; k < 33; k++) more[data.length + 12 + 10 + 16 * k] = (byte) 0x83;
        Emulator.set(MenuManager.class, "menuData", more);
        Emulator.set(MenuManager.class, "entryOffset", data.length);
        MenuManager.setTouch(100, 100);
        Emulator.call(MenuManager.class, "processTouch", new Class<?>[0]);
        // processTouch has to come back and use up the touch, shown by touchX reset to -1, even
        // though the group holds one instance more than 32.
        assertEquals(-1, Emulator.get(MenuManager.class, "touchX"));
    }

    /**
     * Sets a counter's value together with its flag byte in the private counterFlags array.
     */
    static void counter(int index, int value, int flags) throws Exception {
        MenuManager.counters[index] = value;
        ((byte[]) Emulator.get(MenuManager.class, "counterFlags"))[index] = (byte) flags;
    }

    @Test
    public void countersClampOrWrapAtTheirLimit() throws Exception {
        // Flags 5 and 0x85 differ only in bit 0x80: with 5 the counter stops at 4 going up and at
        // 0 going down, while with 0x85 it wraps from 4 to 0 and from 0 to 4.
        counter(3, 4, 5);
        run(64, 0x64, 3);
        assertEquals("clamped below the limit", 4, MenuManager.counters[3]);
        counter(3, 4, 0x85);
        run(64, 0x64, 3);
        assertEquals("wrapped", 0, MenuManager.counters[3]);
        counter(3, 0, 5);
        run(64, 0x65, 3);
        assertEquals("clamped at 0", 0, MenuManager.counters[3]);
        counter(3, 0, 0x85);
        run(64, 0x65, 3);
        assertEquals("wrapped", 4, MenuManager.counters[3]);
        // A command byte that belongs to another key is skipped when runCommands is given 64, so
        // counter 3 keeps its value of 4.
        run(64, 0x54, 3);
        assertEquals("a command of another key does not run", 4, MenuManager.counters[3]);
    }

    @Test
    public void commandsReadTheirExtraBytes() throws Exception {
        // set variable 50 to 11, or to 22 where counter 2 is 0; then increment counter 3
        counter(2, 0, 0);
        counter(3, 1, 5);
        // Counter 3 rising from 1 to 2, and then to 3 in the second run, shows that the command
        // before it used exactly its four extra bytes, whichever branch it took.
        run(64, 0xE7, 11, 2, 22, 50, 0x64, 3);
        assertEquals(22, MenuManager.variables[50]);
        assertEquals(2, MenuManager.counters[3]);
        counter(2, 1, 0);
        run(64, 0xE7, 11, 2, 22, 50, 0x64, 3);
        assertEquals(11, MenuManager.variables[50]);
        assertEquals(3, MenuManager.counters[3]);
    }

    @Test
    public void backReturnsToTheEntryLeftByTheLastJump() throws Exception {
        run(64, 0x61, 2);
        assertEquals(2, MenuManager.entryIndex);
        run(64, 0x61, 4);
        assertEquals(4, MenuManager.entryIndex);
        // Back goes to the entry left by the most recent jump, here 2; a second back goes to 2
        // again rather than further down.
        run(64, 0x63, 0);
        assertEquals(2, MenuManager.entryIndex);
        run(64, 0x63, 0);
        assertEquals("one entry is remembered, not a stack", 2, MenuManager.entryIndex);
    }

    @Test
    public void textIsDecodedByBlockWithEscapesAndUtf8() throws Exception {
        byte[] text = { 'D', 18, 6, 0, 0, 0, 64, 0, 12, 0, 25, 0,
                2, 2, 0, 'a', 'b', 6, 0, 'x', '{', 1, 4, 'y', '.',
                1, 3, 0, (byte) 0xC3, (byte) 0xA9, '!' };
        Emulator.set(MenuManager.class, "textData", text);
        Emulator.set(MenuManager.class, "textIndexOffset", 8);
        char[] out = new char[16];
        // One block puts counter 3 into the text, so with -42 stored the decoded block reads
        // x-42y.
        MenuManager.counters[3] = -42;
        // decodeText returns the number of chars it wrote to out; for a block that does not exist
        // it writes none and returns 0.
        assertEquals(6, MenuManager.decodeText(out, 0, 0, 1));
        assertEquals("x-42y.", new String(out, 0, 6));
        assertEquals(2, MenuManager.decodeText(out, 0, 0, 0));
        assertEquals("ab", new String(out, 0, 2));
        assertEquals("no such block", 0, MenuManager.decodeText(out, 0, 0, 2));
        assertEquals(2, MenuManager.decodeText(out, 0, 1, 0));
        assertEquals("\u00e9!", new String(out, 0, 2));
        // Changing the first byte drops the UTF-8 mark, so the two-byte sequence decodes as two
        // chars and the count rises from 2 to 3.
        text[0] = 'X';
        assertEquals("without the UTF-8 mark a byte is a char", 3, MenuManager.decodeText(out, 0, 1, 0));
    }

    static String formatInt(int value, int digits, int leading) throws Exception {
        // formatInt writes into the private lineBuffer and returns the length, which is then used
        // to read the result back.
        int length = (Integer) Emulator.call(MenuManager.class, "formatInt", new Class<?>[] { int.class, int.class, int.class }, value, digits, leading);
        return new String((char[]) Emulator.get(MenuManager.class, "lineBuffer"), 0, length);
    }

    @Test
    public void formatIntWritesTheAskedPlaces() throws Exception {
        // A wide field adds no padding to -42, the leading flag pads 7 out to three digits, 1234
        // in two digits keeps its low two digits, 34, and 0 is written as one digit.
        assertEquals("-42", formatInt(-42, 10, 0));
        assertEquals("007", formatInt(7, 3, 1));
        assertEquals("34", formatInt(1234, 2, 0));
        assertEquals("0", formatInt(0, 4, 0));
    }

    static int[] wrap(String text, int maxWidth) throws Exception {
        // The last argument, 48, is the box height: with 20 px lines and 4 px spacing it holds 2
        // visible lines.
        Emulator.call(MenuManager.class, "wrapText", new Class<?>[] { int.class, char[].class, int.class, int.class, int.class, int.class },
                0, text.toCharArray(), 0, text.length(), maxWidth, 48);
        int lines = (Integer) Emulator.get(MenuManager.class, "lineCount");
        return Arrays.copyOf((int[]) Emulator.get(MenuManager.class, "lineBreaks"), lines);
    }

    @Test
    public void textWrapsAtTheLastSpaceThatFitsAndAtBackslashes() throws Exception {
        int twoWords = MenuManager.measureText(0, "aaa bbb".toCharArray(), 0, 7);
        // At the width of "aaa bbb" plus 1 px the lines are "aaa bbb " (8 chars, the space
        // included) and "ccc" (3 chars).
        assertArrayEquals(new int[] { 8, 3 }, wrap("aaa bbb ccc", twoWords + 1));
        assertEquals("48 px of 20 + 4 px lines", 2, Emulator.get(MenuManager.class, "visibleLines"));
        // A backslash break adds bit 65536 to its line length of 3, which counts ab and the
        // backslash.
        assertArrayEquals(new int[] { 3 | 65536, 2 }, wrap("ab\\cd", 300));
        assertArrayEquals(new int[] { 11 }, wrap("aaa bbb ccc", 300));
    }
}
