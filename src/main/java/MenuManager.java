/*
 * Runs data-driven menu screens: loadScreen reads a numbered layout file (menuData) and string
 * file (textData), loads the sprite sheets the layout lists, then enterMenu positions on one entry
 * of that layout and resets its counters, selection and scroll state. Each paint call restores a
 * working copy of the element table (scriptBuffer), walks the entry's node tree with runScript to
 * draw elements, and records the command block of the selected clickable node in jumpOffset.
 * handleKeys and processTouch execute such blocks through runCommands, which changes counters,
 * variables, selection or the current entry and calls the per-screen hooks near the end of the
 * class. Both drawing and input move the shared cursors scriptReadPos and dataReadPos over
 * menuData, so every routine sets its cursor before reading. Settings (menuType, soundOn and 256
 * variables) persist as one 1026-byte record.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * MenuManager
 * Core menu/UI system.
 * - Manages screen/menu loading, drawing, and interaction via data-driven resources (menuXX.bin, menuXX.txb).
 * - Handles input (keys, touch), resource loading, and UI state.
 * - Integrates with GameCanvas, GameEngine, and resource/sprite systems.
 * - Provides all low-level drawing and menu logic for the game.
 */
class MenuManager {
    public static GameCanvas canvas;
    private static Random random;
    /**
     * Stays -1 until loadSettings reads a stored value or onMenuLoad copies variables[0] on screen
     * 2.
     */
    public static int menuType = -1;
    public static int soundOn = 1;
    /**
     * Number of further paint calls that re-render; paint decrements it, input sets 1, a
     * visibility change sets 4 and loadScreen sets 10, so a screen with no input stops redrawing.
     */
    public static int redrawFrames;
    /**
     * Set during paint so a nested or overlapping paint call returns without drawing.
     */
    private static boolean painting = false;
    /**
     * Two-digit number placed into the resource names, e.g. 7 gives "/menu07.bin" and
     * "/menu07.txb"; only 0 to 99 map to distinct names.
     */
    public static int screenId;
    private static StringBuffer pathBuffer;
    private static StringBuffer nameBuffer;
    /**
     * Layout file; little-endian header shorts at bytes 2, 4, 6, 8 and 12 give the entry table,
     * frame table, element table start, element table end and sprite list, and byte 16 is the
     * default entry.
     */
    private static byte[] menuData;
    /**
     * String table; byte 2 plus 2 gives the start of the 2-byte string offset table and bytes 6-7
     * the size of textChars.
     */
    private static byte[] textData;
    /**
     * Cursor used by loading, paint, runScript and applyPatches; dataReadPos is the separate
     * cursor used by entry parsing, counters, touch regions and commands.
     */
    private static int scriptReadPos;
    private static int dataReadPos;
    /**
     * Offset of a table of 2-byte menuData offsets, one per subtree that a type-3 node can
     * reference.
     */
    private static int frameTableOffset;
    /**
     * Bounds of the element table copied into scriptBuffer; the 6-byte font records start right at
     * scriptEnd, so font n lives at scriptEnd + n * 6.
     */
    private static int scriptStart;
    private static int scriptEnd;
    /**
     * Start of the current entry record in menuData, or -1 when enterMenu was given an index past
     * the entry count, which turns off drawing and input for the entry.
     */
    private static int entryOffset;
    private static int textIndexOffset;
    /**
     * Writable copy of the element table: it begins with 2-byte element offsets indexed by element
     * number and is patched in place by applyPatches, so copyScript must run before each new set
     * of patches.
     */
    private static byte[] scriptBuffer;
    /**
     * String indexes taken from entry bytes 2 and 3; drawFrame decodes them every painted frame.
     */
    private static byte[] drawOffset = new byte[2];
    /**
     * Decode target shared by decodeText and the text elements; its size comes from the text file
     * header, and decodeText writes a terminating zero after the text.
     */
    public static char[] textChars;
    public static Graphics graphics;
    private static SpriteSheet[] sprites;
    private static Image backgroundImage;
    /**
     * 128-char scratch line used by formatInt for digits and by wrapText for the line being
     * measured.
     */
    private static char[] lineBuffer;
    private static byte[][] stringBuffers;
    /**
     * Per-line character counts from wrapText; bit 16 is set on a line that ended at a backslash.
     */
    private static int[] lineBreaks;
    /**
     * Element offset and string and block indexes of the last wrapped text, packed as element <<
     * 16 | string << 8 | block; -1 forces the next type-8 element to re-wrap.
     */
    private static int cachedKey;
    private static int lineCount;
    /**
     * First wrapped line drawn; runCommands moves it between 0 and lineCount - 1.
     */
    private static int scrollIndex;
    private static int visibleLines;
    /**
     * 256 persistent values saved by saveSettings; index 1 mirrors the sound setting and index 200
     * feeds GameEngine.level in handleCommand.
     */
    public static int[] variables;
    /**
     * Per-entry values cleared by enterMenu, filled from the entry's records by syncCounters and
     * shown or changed by text, patches and commands.
     */
    public static int[] counters;
    /**
     * Bit 7 makes increment and decrement wrap instead of clamp, bit 6 links the counter to a
     * variable, and the low 6 bits are its range.
     */
    private static byte[] counterFlags;
    /**
     * Index of the chosen clickable node, counted in the order runScript meets nodes with header
     * bit 128.
     */
    private static int selectedIndex;
    /**
     * Entry byte 6; nonzero means selectedIndex decides which clickable node's commands run, zero
     * means the last clickable node painted does.
     */
    private static int hasSelection;
    /**
     * True while runScript draws the subtree of the selected clickable node, making nodes with an
     * alternate element use it.
     */
    private static boolean highlighted;
    /**
     * menuData offset of the command block runCommands executes, or -1 after enterMenu so no
     * commands run until paint sets it.
     */
    private static int jumpOffset;
    /**
     * Entry index that commands 2 and 3 return to; commands 0 and 1 store the current entry here
     * before switching.
     */
    private static int previousScreen;
    public static int entryIndex;
    /**
     * Two 5-int slots at indexes 0 and 5: current index, the value read from the slot's table for
     * that index, maximum index (-1 when absent), a short from the entry and the table's menuData
     * offset. Values 1 and 6 shift scrolled nodes, 7 and 8 bound the scrolled list and 9 is its
     * table.
     */
    private static int[] menuState = new int[10];
    /**
     * Scratch for the current node: 0-3 hold x, y, width and height and 4-7 a copy for containers;
     * each recursive call overwrites it, so runScript and parseRegions copy x and y into locals
     * first.
     */
    private static int[] positionBuffer = new int[8];
    private static boolean alphaBlend;
    private static SpriteSheet loadingSprites;
    private static int[] pixelBuffer;
    private static int[][] rectDefaults = { { -16384, -1 }, { -1, -1 }, { -1, -1 } };
    /**
     * Up to 32 rows of command block offset, x, y, width and height, filled by parseRegions for
     * touch hit testing.
     */
    private static int[][] regionTable = new int[32][5];
    /**
     * -1 marks no pending touch; processTouch tests touchX > 0, so a touch at x 0 is ignored.
     */
    private static int touchX = -1;
    private static int touchY;
    private static int keyAction;

    /**
     * Initializes the menu manager and default state.
     * Call to prepare menu system at game startup.
     */
    public static void init(GameCanvas gameCanvas) {
        // Must run before any other method here, since loadScreen, handleKeys and drawTitle use
        // the buffers, random source and loading sprites created below.
        canvas = gameCanvas;
        random = new Random();
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        loadingSprites = SpriteSheet.load("/ld_a.spr");
        variables = new int[256];
        for (int i = 0; i < 256; i++) {
            variables[i] = 0;
        }
        // These defaults hold only when no settings record is read, because loadSettings below
        // overwrites menuType, soundOn and all variables when the record exists.
        variables[1] = 1;
        soundOn = 1;
        variables[200] = -1;
        GameEngine.level = -1;
        loadSettings(1);
    }

    private static void loadTextData() {
        pathBuffer.setLength(0);
        pathBuffer.insert(0, "/menu00.txb");
        // Characters 5 and 6 are the two zeros of "/menu00", so screenId 42 gives "/menu42.txb".
        pathBuffer.setCharAt(5, (char) (48 + screenId / 10));
        pathBuffer.setCharAt(6, (char) (48 + screenId % 10));
        textData = ResourceLoader.readResource(pathBuffer.toString());
        // Index table of 2-byte string offsets begins 2 bytes past the value in byte 2.
        textIndexOffset = 2 + (textData[2] & 0xff);
        // Size is little-endian bytes 6-7, e.g. 0x20 and 0x01 give 288 chars.
        textChars = new char[(textData[6] & 0xff) | ((textData[7] & 0xff) << 8)];
    }

    /**
     * Loads a menu/screen. Handles different stages of loading and flags an error if it fails.
     * Call when transitioning to a new screen/menu.
     */
    public static void loadScreen(int newScreenId, int stage, int arg) {
        // Any exception or error from either stage sets GameCanvas.busy to 1 instead of
        // propagating, leaving whatever state was already built.
        try {
            switch (stage) {
                // Stage 0 loads both files and the sprite sheets; stage 1 builds scriptBuffer and
                // enters the first entry, so stage 0 must run first for the same screen.
                case 0:
                    screenId = newScreenId;
                    lineBuffer = new char[128];
                    lineBreaks = new int[150];
                    counters = new int[256];
                    counterFlags = new byte[256];
                    stringBuffers = new byte[1][128];
                    alphaBlend = false;
                    pathBuffer.setLength(0);
                    pathBuffer.insert(0, "/menu00.bin");
                    pathBuffer.setCharAt(5, (char) (48 + screenId / 10));
                    pathBuffer.setCharAt(6, (char) (48 + screenId % 10));
                    menuData = ResourceLoader.readResource(pathBuffer.toString());
                    loadTextData();
                    // Sprite list: a count byte, then per sheet three zero-terminated strings:
                    // image path, optional data name and a third string that is read and
                    // discarded.
                    scriptReadPos = (menuData[12] & 0xff) | ((menuData[13] & 0xff) << 8);
                    int spriteCount = readScriptByte();
                    sprites = new SpriteSheet[spriteCount];
                    for (int i = 0; i < spriteCount; i++) {
                        readString(pathBuffer);
                        readString(nameBuffer);
                        // An empty path leaves the slot null, so elements must not reference that
                        // sheet index.
                        if (pathBuffer.length() > 0) {
                            if (nameBuffer.length() > 0) {
                                byte[] sheetData = ResourceLoader.readResource(nameBuffer
                                        .toString());
                                // Frame records start at byte 8 with a stride from bytes 4-5; e.g.
                                // 308 bytes with stride 30 give (308 - 8) / 30 = 10 frames, and 30
                                // / 3 = 10 is passed along.
                                int frameStride = (sheetData[4] & 0xff)
                                        | ((sheetData[5] & 0xff) << 8);
                                int frameCount = (sheetData.length - 8) / frameStride;
                                sprites[i] = SpriteSheet.loadVariants(pathBuffer.toString(),
                                        sheetData, 8, frameStride / 3, frameCount, true);
                                System.gc();
                            } else {
                                sprites[i] = SpriteSheet.load(pathBuffer.toString());
                            }
                        }
                        readString(pathBuffer);
                    }
                    System.gc();
                    break;
                case 1:
                    // Same size as scriptEnd - scriptStart, which enterMenu reads from the same
                    // header bytes, so copyScript fills the buffer exactly.
                    scriptBuffer = new byte[((menuData[8] & 0xff) | ((menuData[9] & 0xff) << 8))
                            - ((menuData[6] & 0xff) | ((menuData[7] & 0xff) << 8))];
                    // An entry of 0 or less falls back to the default entry stored in byte 16.
                    int entry = startEntry(screenId, arg);
                    if (entry <= 0) {
                        entry = menuData[16] & 0xff;
                    }
                    enterMenu(entry);
                    // Ten paint calls re-render after loading before the count runs down.
                    redrawFrames = 10;
                    System.gc();
                    break;
            }
        } catch (Exception | Error ex) {
            GameCanvas.busy = 1;
        }
    }

    public static void unload() {
        // Lets the per-screen hook run while screenId still names the loaded screen.
        if (menuData != null) {
            releaseMenu(screenId);
        }
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
            }
        }
        sprites = null;
        menuData = null;
        textData = null;
        textChars = null;
        scriptBuffer = null;
        lineBuffer = null;
        lineBreaks = null;
        counters = null;
        counterFlags = null;
        stringBuffers = null;
        pixelBuffer = null;
        System.gc();
    }

    /**
     * Handles key presses for menu navigation and actions.
     * Call with the key mask and whether the canvas was hidden or shown since the last call.
     */
    public static void handleKeys(int keys, boolean visibilityChanged) {
        // Canvas hidden or shown again needs several frames redrawn.
        if (visibilityChanged) {
            redrawFrames = 4;
        }
        // Draws one random value per input call, advancing the shared sequence.
        random.nextInt();
        // Key bit 16 also sets bit 64, so commands keyed to 64 and the hooks that test keys & 80
        // react to either bit.
        if ((keys & 16) != 0) {
            keys |= 64;
        }
        // Keys run first against the block chosen by the last paint, then any pending touch or
        // action.
        runCommands(keys);
        processTouch();
        if (keys != 0) {
            redrawFrames = 1;
        }
    }

    public static void setTouch(int x, int y) {
        touchX = x;
        touchY = y;
    }

    public static void setAction(int action) {
        keyAction = action;
    }

    private static void processTouch() {
        // Runs only with a valid entry and either a touch at x > 0 or an action code set by
        // setAction.
        if (entryOffset >= 0 && (touchX > 0 || keyAction > 0)) {
            // Skips the entry header the way enterMenu does: byte 0 is kept as the font index,
            // byte 7 gives the counter record bytes, then 2 bytes and two size-prefixed slot
            // blocks precede the root node.
            dataReadPos = entryOffset;
            int fontIndex = readByte();
            dataReadPos += 6;
            int recordBytes = readByte();
            dataReadPos += recordBytes;
            dataReadPos += 2;
            int firstSlotSize = readByte();
            dataReadPos += firstSlotSize;
            int secondSlotSize = readByte();
            dataReadPos += secondSlotSize;
            // Walks the root node tree to refill regionTable; the count includes regions past 32
            // that were not stored, hence the bound below.
            int regionCount = parseRegions(0, 0, 0, 0);
            // Every region containing the point runs in tree order, so overlapping regions each
            // act; a region at x 10 with width 100 covers touchX 10 through 109.
            for (int i = 0; i < regionCount && i < regionTable.length; i++) {
                if (touchX < regionTable[i][1] || touchX >= regionTable[i][1] + regionTable[i][3]
                        || touchY < regionTable[i][2]
                        || touchY >= regionTable[i][2] + regionTable[i][4]) {
                    continue;
                }
                // Set before running the block, so selection follows the touched region.
                selectedIndex = i;
                redrawFrames = 1;
                jumpOffset = regionTable[i][0];
                if (keyAction > 0) {
                    runCommands(keyAction);
                } else {
                    // A plain touch acts as key bit 64; a pending action code is used as the key
                    // mask instead.
                    runCommands(64);
                }
            }
            // Line height of the entry's font: record byte 1 plus signed byte 4, the same sum
            // wrapText uses.
            int barHeight = (menuData[scriptEnd + fontIndex * 6 + 1] & 255) +
                    menuData[scriptEnd + fontIndex * 6 + 4];
            // A touch within that height of y 640 runs key 64 on the left half (x under 180) and
            // key 32 on the right; with a bar height of 30, y 610 and below count.
            if (touchY >= 640 - barHeight) {
                if (touchX < 180) {
                    runCommands(64);
                } else {
                    runCommands(32);
                }
            }
        }
        // Clears the pending touch so each touch is handled once.
        touchX = -1;
        touchY = -1;
        keyAction = 0;
    }

    /**
     * Walks the same node format as runScript, using dataReadPos, and records clickable nodes
     * instead of drawing; a node is a header byte and four little-endian shorts x, y, width and
     * height.
     */
    private static int parseRegions(int regionIndex, int scrollFlags, int scr_x, int scr_y) {
        int[] position = positionBuffer;
        int header = readByte();
        for (int i = 0; i < 4; i++) {
            position[i] = readShort();
        }
        // Bit 1 comes from a parent with header bit 32: the node is shifted by the scroll values
        // menuState[1] and [6] and gets bit 2 when a scrolled list exists and the node's y lies
        // outside 0 to menuState[8].
        if ((scrollFlags & 1) != 0) {
            scrollFlags = 0;
            position[0] -= menuState[1];
            position[1] -= menuState[6];
            if (menuState[7] > 0 && (position[1] < 0 || position[1] >= menuState[8])) {
                scrollFlags = 2;
            }
        }
        position[0] += scr_x;
        position[1] += scr_y;
        int x = position[0];
        int y = position[1];
        int childCount;
        // Header low bits 0 or 1 mark a container: a child count, then one optional byte each for
        // bits 128, 64 and 32; bit 32 also makes the children scroll and bit 16 shifts x left by
        // menuState[1].
        if ((header & 3) < 2) {
            childCount = readByte();
            if ((header & 128) != 0) {
                dataReadPos++;
            }
            if ((header & 64) != 0) {
                dataReadPos++;
            }
            if ((header & 32) != 0) {
                dataReadPos++;
                scrollFlags = 1;
            }
            if ((header & 16) != 0) {
                x -= menuState[1];
            }
            System.arraycopy(position, 0, position, 4, 4);
        } else if ((header & 3) == 3) {
            // Skips the target index and the patch list, which share the layout applyPatches reads.
            dataReadPos++;
            int groupCount = readByte();
            for (int childIndex = 0; childIndex < groupCount; childIndex++) {
                dataReadPos += 2;
                int extra = readByte();
                // Bit 128 means the value comes from one counter index byte; otherwise the low 3
                // bits count literal bytes.
                if ((extra & 128) != 0) {
                    dataReadPos++;
                } else if ((extra & 128) == 0) {
                    dataReadPos += extra & 7;
                }
            }
            // Header bit 128 makes the node clickable; the recorded offset points at its command
            // block, a 4-byte header and a size byte followed by that many bytes, which matches
            // what runCommands reads.
            if ((header & 128) != 0) {
                // Past 32 regions the node is still counted but not stored, keeping numbering in
                // step with runScript.
                if (regionIndex < 32) {
                    regionTable[regionIndex][0] = dataReadPos;
                    regionTable[regionIndex][1] = position[0];
                    regionTable[regionIndex][2] = position[1];
                    regionTable[regionIndex][3] = position[2];
                    regionTable[regionIndex][4] = position[3];
                }
                dataReadPos += 4;
                int extra = readByte();
                dataReadPos += extra;
                regionIndex++;
            }
            // Type-3 nodes end here; the subtree they reference through the frame table is not
            // walked for regions.
            return regionIndex;
        } else {
            // Leaf node: element index and draw flags, with no children.
            dataReadPos += 2;
            childCount = 0;
        }
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            regionIndex = parseRegions(regionIndex, scrollFlags, x, y);
        }
        return regionIndex;
    }

    /**
     * Draws the current menu/screen.
     * Call each frame to render UI elements, text, skins, etc.
     */
    public static void paint(Graphics g) {
        graphics = g;
        if (!painting) {
            painting = true;
            // Only re-renders while frames remain, so idle frames leave the previous image in
            // place.
            if (redrawFrames > 0) {
                redrawFrames--;
                if (entryOffset >= 0) {
                    // Entry bytes 0, 1, 4 and 5 are read here; byte 4 is the element index for the
                    // bottom bar, 255 for none.
                    scriptReadPos = entryOffset;
                    int frameX = readScriptByte();
                    int frameY = readScriptByte();
                    readScriptByte();
                    readScriptByte();
                    int barElement = readScriptByte();
                    int sizeB = readScriptByte();
                    readScriptByte();
                    int recordBytes = readScriptByte();
                    scriptReadPos += recordBytes;
                    scriptReadPos += 2;
                    int firstSlotSize = readScriptByte();
                    scriptReadPos += firstSlotSize;
                    int secondSlotSize = readScriptByte();
                    scriptReadPos += secondSlotSize;
                    // Restores the unpatched element table before the tree walk applies node
                    // patches.
                    copyScript();
                    // Drawing the tree also decides jumpOffset, so input after this paint acts on
                    // the block chosen here.
                    runScript(0, 0, 0, 0);
                    drawFrame(g, frameX, frameY, barElement, sizeB);
                    // Drawn last, bottom-centred at x 180 and y 640, when a scrolled list exists
                    // or wrapped text reported visible lines.
                    if (backgroundImage != null && (menuState[7] > 0 || visibleLines != 0)) {
                        graphics.setClip(0, 0, 360, 640);
                        graphics.drawImage(backgroundImage, 180, 640, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                }
            }
            painting = false;
        }

    }

    private static void drawFrame(Graphics g, int x, int y, int barElement, int c) {
        // 255 means the entry has no bar element.
        if (barElement != 255) {
            copyScript();
            // The element table starts with one little-endian 2-byte offset per element number, so
            // element n's offset is at bytes 2n and 2n + 1.
            int elementOffset = (scriptBuffer[(barElement << 1) + 0] & 0xff)
                    | ((scriptBuffer[(barElement << 1) + 1] & 0xff) << 8);
            int elementHeight = getSpriteHeight(elementOffset);
            // The bar spans the full 360 width and sits flush with y 640, using its own element
            // height.
            drawElement(elementOffset, true, 0, 640 - elementHeight, 360, elementHeight, 0);
        }
        graphics.setClip(0, 0, 360, 640);
        // Both calls decode into textChars from index 0, so afterwards it holds the string named
        // by drawOffset[1].
        decodeText(textChars, 0, drawOffset[0] & 255, 0);
        decodeText(textChars, 0, drawOffset[1] & 255, 0);
    }

    /**
     * Reads bytes at scriptReadPos up to and including a zero byte, one char per byte, and leaves
     * the cursor after the terminator.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int index = 0;
        char c;
        while ((c = (char) readScriptByte()) != '\0') {
            buffer.insert(index, c);
            index++;
        }
        return buffer.toString();
    }

    private static int readByte() {
        int v = menuData[dataReadPos] & 255;
        dataReadPos++;
        return v;
    }

    /**
     * Little-endian: bytes 0x34 and 0x12 give 0x1234.
     */
    private static int readShort() {
        int v = (menuData[dataReadPos + 0] & 255) | ((menuData[dataReadPos + 1] & 255) << 8);
        dataReadPos += 2;
        return v;
    }

    /**
     * Little-endian over four bytes; bytes 01 00 00 80 give 0x80000001, a negative int.
     */
    private static int readInt() {
        int v = (menuData[dataReadPos + 0] & 255) | ((menuData[dataReadPos + 1] & 255) << 8)
                | ((menuData[dataReadPos + 2] & 255) << 16)
                | ((menuData[dataReadPos + 3] & 255) << 24);
        dataReadPos += 4;
        return v;
    }

    private static int readScriptByte() {
        int v = menuData[scriptReadPos] & 255;
        scriptReadPos++;
        return v;
    }

    private static int readScriptShort() {
        int v = (menuData[scriptReadPos + 0] & 255) | ((menuData[scriptReadPos + 1] & 255) << 8);
        scriptReadPos += 2;
        return v;
    }

    /**
     * Decodes text into on-screen characters for rendering.
     * Returns number of characters decoded.
     */
    public static int decodeText(char[] outChars, int outPos, int stringIndex, int blockIndex) {
        byte[] data;
        int offset;
        int utf8 = 0;
        // Indexes 254 and up read a string from stringBuffers at offset 0 instead of the text
        // file: 255 uses buffer 0 and 254 buffer 1.
        if (stringIndex >= 254) {
            data = stringBuffers[1 - (stringIndex - 254)];
            offset = 0;
        } else {
            data = textData;
            offset = (textData[textIndexOffset + (stringIndex << 1) + 0] & 255) |
                    ((textData[textIndexOffset + (stringIndex << 1) + 1] & 255) << 8);
            // Only text files starting with 'D' and 18 decode multibyte sequences; others map each
            // byte straight to one char.
            if (data[0] == 'D' && data[1] == 18) {
                utf8 = 1;
            }
        }
        int written = 0;
        int blockCount = data[offset] & 255;
        int pos = offset + 1;
        int blockIndex2 = 0;
        while (blockIndex2 < blockCount) {
            int blockLength = (data[pos + 0] & 255) |
                    ((data[pos + 1] & 255) << 8);
            pos += 2;
            if (blockIndex2 != blockIndex) {
                pos += blockLength;
                ++blockIndex2;
                continue;
            }
            int i = 0;
            while ( i < blockLength) {
                if (utf8 != 0 && (data[pos] & 128) != 0) {
                    int byteCount;
                    // Counts the lead byte's leading one bits, capped at 7; e.g. 0xC3 has two, so
                    // one continuation byte follows.
                    for (byteCount = 1; (data[pos] & 1 << 7 - byteCount) != 0; byteCount++) {
                        if (byteCount >= 7) {
                            break;
                        }
                    }
                    // With 0xC3 then 0xA9: 0xC3 & 0x1F = 3, then (3 << 6) | 0x29 = 0xE9; both
                    // bytes count toward the block length through i.
                    int codePoint = (data[pos] & (1 << 7 - byteCount) - 1);
                    while (byteCount > 1) {
                        codePoint = (codePoint << 6) | (data[pos + 1] & 63);
                        byteCount--;
                        ++pos;
                        ++i;
                    }
                    outChars[outPos++] = (char) codePoint;
                    ++written;
                }
                // '{' starts an embedded counter value or a reference to another string
                else if (data[pos] == 123) {
                    // A '{' is followed by a kind byte and an index stored plus one; kind 1
                    // inserts counters[index] in decimal, e.g. '{', 1, 4 shows counters[3].
                    int varIndex = (data[pos + 2] - 1 & 255);
                    int count;
                    if (data[pos + 1] == 1) {
                        count = formatInt(counters[varIndex], 10, 0);
                        for (int j = 0; j < count; j++) {
                            outChars[outPos++] = lineBuffer[j];
                        }
                    } else {
                        // Other kinds decode string 257 - kind with the index as its block, so
                        // kind 2 reads stringBuffers[0]; the nested terminator is then overwritten
                        // by later output.
                        count = decodeText(outChars, outPos, 257 - data[pos + 1], varIndex);
                        outPos += count;
                    }
                    written += count;
                    // With the loop's own increment this consumes the three bytes of the
                    // reference.
                    pos += 2;
                    i += 2;
                }
                else {
                    outChars[outPos++] = (char) (data[pos] & 255);
                    ++written;
                }
                ++i;
                ++pos;
            }
            outChars[outPos] = '\0';
            break;
        }
        return written;
    }

    public static int measureText(int fontIndex, char[] chars, int offset, int length) {
        // Byte 0 of the 6-byte font record picks the sprite sheet that measures the text.
        return sprites[menuData[scriptEnd + fontIndex * 6 + 0] & 255].textWidth(chars, offset, length);
    }

    private static void drawGlyphs(int x, int y, int fontIndex, char[] chars, int offset,
            int length, int color, int pal2, int align) {
        sprites[menuData[scriptEnd + fontIndex * 6 + 0] & 255].drawText(graphics, chars, offset,
                length, x,
                y, color, align);
    }

    /**
     * Splits chars[startPos..startPos + endPos) into lines no wider than maxWidth, breaking at
     * spaces or forced at backslashes, and stores each line's length in lineBreaks and the number
     * of lines in lineCount. endPos is a length here, not an end index.
     */
    private static void wrapText(int fontIndex, char[] chars, int startPos, int endPos,
            int maxWidth, int height) {
        // E.g. height 100 with a 20-pixel line height allows 5 visible lines.
        visibleLines = height / ((menuData[scriptEnd + fontIndex * 6 + 1] & 255) +
                menuData[scriptEnd + fontIndex * 6 + 4]);
        int lineStart = 0;
        int breakPos = -1;
        int lineIndex = 0;
        int needBreak = 0;
        for (int i = 0; i < endPos; i++) {
            char c = (char) (chars[startPos + i] & 255);
            // At a space, a backslash or the last char, the text gathered so far, excluding the
            // current char, is measured; a fit records the space as a break candidate, and no fit
            // forces a break.
            if (i == endPos - 1 || c == ' ' || c == '\\') {
                int lineWidth = measureText(fontIndex, lineBuffer, 0, i - lineStart);
                if (i == endPos - 1) {
                    if (lineWidth >= maxWidth) {
                        needBreak = 1;
                    }
                } else if (lineWidth < maxWidth) {
                    breakPos = i;
                } else {
                    needBreak = 1;
                }
            }
            if (c == '\\') {
                needBreak = 1;
            }
            lineBuffer[i - lineStart] = c;
            if (needBreak != 0) {
                // No candidate means one word is too wide: i backs up until the prefix fits and
                // the line breaks inside the word.
                if (breakPos == -1) {
                    while (measureText(fontIndex, lineBuffer, 0, i - lineStart + 1) >= maxWidth) {
                        i--;
                    }
                    breakPos = i;
                    c = (char) (chars[startPos + i] & 255);
                }
                // Stored length includes the break char. For "ab cd" where "ab" fits but "ab c"
                // does not, the first line stores 3 ("ab ") and the rest stores 2 ("cd").
                lineBreaks[lineIndex] = breakPos - lineStart + 1;
                if (c == '\\') {
                    lineBreaks[lineIndex] |= 65536;
                }
                lineStart = breakPos + 1;
                // Restarts scanning after the break; the loop increment moves i to the first char
                // of the new line.
                i = breakPos;
                lineIndex++;
                breakPos = -1;
                needBreak = 0;
            }
        }
        // Whatever remains after the last break becomes the final line without a flag.
        if (endPos - lineStart > 0) {
            lineBreaks[lineIndex] = endPos - lineStart;
            lineIndex++;
        }
        lineCount = lineIndex;
    }

    private static void drawWrappedLines(int firstLine, int x, int y, int fontIndex,
            char[] chars, int startPos, int unused, int color, int pal2, int align) {
        int lineHeight = (menuData[scriptEnd + fontIndex * 6 + 1] & 255) +
                menuData[scriptEnd + fontIndex * 6 + 4];
        int pos = startPos;
        for (int i = 0; i < lineCount; i++) {
            int lineLength = lineBreaks[i];
            if ((lineLength & 65536) != 0) {
                // A backslash line is drawn one char shorter so the backslash is not shown, but
                // pos still advances by the full stored length, e.g. 65536 | 6 draws 5 chars and
                // skips 6.
                lineLength = (lineLength & 65535) - 1;
            }
            // Only lines firstLine to firstLine + visibleLines - 1 are drawn, each one line height
            // lower; skipped lines still advance pos.
            if (i >= firstLine && i < firstLine + visibleLines) {
                drawGlyphs(x, y, fontIndex, chars, pos, lineLength, color, pal2, align);
                y += lineHeight;
            }
            pos += lineBreaks[i] & 65535;
        }
    }

    /**
     * Writes value into lineBuffer scanning digits decimal places from the most significant and
     * returns the char count. The last place always prints; leadingFlag nonzero keeps leading
     * zeros. E.g. -42 with 4 places gives "-42" (3), or "-0042" (5) with the flag; places beyond
     * digits drop, so 12345 with 3 gives "345".
     */
    private static int formatInt(int value, int digits, int leadingFlag) {
        int pos = 0;
        if (value < 0) {
            lineBuffer[0] = '-';
            value = -value;
            pos = 1;
        }
        int divisor = 1;
        for (int i = digits - 1; i > 0; i--) {
            divisor *= 10;
        }
        for (int i = digits; i > 0; i--) {
            int digit = (value / divisor) % 10;
            if (i == 1 || leadingFlag != 0 || digit != 0) {
                lineBuffer[pos] = (char) (digit + 48);
                leadingFlag = 1;
                pos++;
            }
            divisor /= 10;
        }
        return pos;
    }

    /**
     * Draws a nine-patch style grid from a composite element: a 2-byte header then cols * rows
     * sub-elements in row order. The first pass takes column widths from row 0 and row heights
     * from column 0; the second repeats the middle row and column to fill the area. At most 3
     * columns and rows fit the arrays.
     */
    private static void drawGrid(int elementPos, int x, int y, int width, int height, int cols,
            int rows) {
        int[] colWidths = new int[3];
        int[] rowHeights = new int[3];
        int pos = elementPos + 2;
        int gridStart = pos;
        for (int rowIdx = 0; rowIdx < rows; rowIdx++) {
            for (int colIdx = 0; colIdx < cols; colIdx++) {
                if (rowIdx == 0) {
                    colWidths[colIdx] = getSpriteWidth(pos);
                }
                if (colIdx == 0) {
                    rowHeights[rowIdx] = getSpriteHeight(pos);
                }
                pos += getElementSize(pos);
            }
        }
        int rowPos = gridStart;
        int yPos = y;
        for (int row = 0; row < rows; row++) {
            int repeatRows = 1;
            if (row == 1) {
                // E.g. height 100 with rows 10, 20 and 10: (100 - 20) / 20 + 1 = 5 middle rows,
                // then the bottom row is pinned at y + 90.
                repeatRows = (height - (rowHeights[0] + rowHeights[2])) / rowHeights[1] + 1;
            }
            int rowStart = rowPos;
            while (repeatRows > 0) {
                int xPos = x;
                rowPos = rowStart;
                for (int col = 0; col < cols; col++) {
                    int repeatCols = 1;
                    if (col == 1) {
                        repeatCols = (width - (colWidths[0] + colWidths[2])) / colWidths[1] + 1;
                    }
                    while (repeatCols > 0) {
                        drawElement(rowPos, false, xPos, yPos, colWidths[col], rowHeights[row], 0);
                        xPos += colWidths[col];
                        repeatCols--;
                    }
                    if (col == 1) {
                        // The right column is pinned to end at x + width; since each cell clips
                        // itself, it covers any overrun of the last middle tile.
                        xPos = x + width - colWidths[2];
                    }
                    rowPos += getElementSize(rowPos);
                }
                yPos += rowHeights[row];
                repeatRows--;
            }
            if (row == 1) {
                yPos = y + height - rowHeights[2];
            }
        }
    }

    private static void onSlot(int slot, int[] unused, int value) {
        switch (slot) {
        }
    }

    /**
     * Draws a single menu element (button, label, sprite, etc).
     * Used internally for menu rendering and UI layout.
     */
    private static void drawElement(int element, boolean fullRedraw, int x, int y,
            int width, int height, int style) {
        // Clip is the cell rectangle, so each element is cropped to its own area except where a
        // case resets the clip.
        graphics.setClip(x, y, width, height);
        int anchor;
        // Style 1 anchors at the right edge and 2 at the horizontal centre; anything else anchors
        // left.
        if (style == 1) {
            x += width;
            anchor = Graphics.RIGHT;
        } else {
            if (style == 2) {
                x += width / 2;
                anchor = Graphics.HCENTER;
            } else {
                anchor = Graphics.LEFT;
            }
        }
        // Byte 0 is the element type and byte 1 a visibility flag that patches can set; a zero
        // flag draws nothing for every type.
        switch (scriptBuffer[element] & 255) {
            case 1:
                // Type 1: sheet index in byte 2 and frame in byte 3, with byte 4 passed as the
                // next drawFrame argument.
                if (scriptBuffer[element + 1] != 0) {
                    sprites[scriptBuffer[element + 2] & 255].drawFrame(
                            graphics,
                            x, y,
                            scriptBuffer[element + 3] & 255,
                            scriptBuffer[element + 4] & 255,
                            anchor, 0);
                }
                break;
            case 3:
                if (scriptBuffer[element + 1] != 0) {
                    sprites[scriptBuffer[element + 2] & 255].drawFrame(
                            graphics,
                            x, y, 0,
                            scriptBuffer[element + 3] & 255,
                            anchor, 0);
                }
                break;
            case 4:
                if (scriptBuffer[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 3, 3);
                }
                break;
            case 5:
                if (scriptBuffer[element + 1] != 0) {
                    // A box drawn with draw flags 2 uses its own width and height from bytes 2 and
                    // 3 instead of the node's.
                    if (!fullRedraw) {
                        width = scriptBuffer[element + 2] & 255;
                        height = scriptBuffer[element + 3] & 255;
                    }
                    graphics.setClip(0, 0, 360, 640);
                    // Negative byte 13 adds a fill in colour bytes 10-12 offset by one pixel.
                    if (scriptBuffer[element + 13] < 0) {
                        graphics.setColor(
                                scriptBuffer[element + 10] & 255,
                                scriptBuffer[element + 11] & 255,
                                scriptBuffer[element + 12] & 255);
                        graphics.fillRect(x + 1, y + 1, width, height);
                    }
                    // With alphaBlend on and alpha byte 14 not 255, pixelBuffer gets width *
                    // height ARGB values from byte 14 and colour bytes 4-6 instead of the
                    // rectangles below.
                    if (alphaBlend && (scriptBuffer[element + 14] & 255) != 255) {
                        for (int i = 0; i < width * height; i++) {
                            pixelBuffer[i] = ((scriptBuffer[element + 14] & 255) << 24
                                    | ((scriptBuffer[element + 4] & 255) << 16)
                                    | ((scriptBuffer[element + 5] & 255) << 8)
                                    | ((scriptBuffer[element + 6] & 255) << 0));
                        }
                    } else {
                        graphics.setColor(scriptBuffer[element + 7] & 255,
                                scriptBuffer[element + 8] & 255,
                                scriptBuffer[element + 9] & 255);
                        // Outer fill in colour bytes 7-9, then an inner fill in bytes 4-6 inset by
                        // 3 pixels, so a 50 by 20 box gets a 44 by 14 centre.
                        graphics.fillRect(x, y, width, height);
                        graphics.setColor(scriptBuffer[element + 4] & 255,
                                scriptBuffer[element + 5] & 255,
                                scriptBuffer[element + 6] & 255);
                        graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                    }
                }
                break;
            case 10:
                if (scriptBuffer[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 3, 1);
                }
                break;
            case 11:
                if (scriptBuffer[element + 1] != 0) {
                    drawGrid(element, x, y, width, height, 1, 3);
                }
                break;
            case 6:
                if (scriptBuffer[element + 1] != 0) {
                    // Fill value is big-endian bytes 5-8 compared with signed byte 4 as the
                    // maximum; e.g. value 3 of 6 over width 100 clips to 50.
                    int fillValue = ((scriptBuffer[element + 5] & 255) << 24)
                            | ((scriptBuffer[element + 6] & 255) << 16)
                            | ((scriptBuffer[element + 7] & 255) << 8)
                            | ((scriptBuffer[element + 8] & 255) << 0);
                    if (fillValue < scriptBuffer[element + 4]) {
                        width = fillValue * width / scriptBuffer[element + 4];
                    }
                    graphics.setClip(x, y, width, height);
                    // Byte 3 copies of frame 0 sit side by side and the clip crops them to the
                    // fill width.
                    for (int count = scriptBuffer[element + 3] & 255; count > 0; count--) {
                        sprites[scriptBuffer[element + 2] & 255].drawFrame(
                                graphics, x, y,
                                0, scriptBuffer[element + 9] & 255,
                                anchor, 0);
                        x += sprites[scriptBuffer[element + 2] & 255].frameWidth(0);
                    }
                }
                break;
            case 7:
                if (scriptBuffer[element + 1] != 0) {
                    // Type 7: string byte 4, block byte 5, font byte 6 and colour byte 7, drawn on
                    // one line.
                    int textLength = decodeText(
                            textChars, 0, scriptBuffer[element + 4] & 255,
                            scriptBuffer[element + 5] & 255);
                    drawGlyphs(x, y,
                            scriptBuffer[element + 6] & 255, textChars, 0, textLength,
                            scriptBuffer[element + 7] & 255,
                            255, anchor | Graphics.TOP);
                }
                break;
            case 8:
                if (scriptBuffer[element + 1] != 0) {
                    int textLength = decodeText(
                            textChars, 0, scriptBuffer[element + 4] & 255,
                            scriptBuffer[element + 5] & 255);
                    // Re-wraps only when the element, string or block changes; enterMenu resets
                    // the key so a new entry always wraps again.
                    if (cachedKey != (element << 16
                            | ((scriptBuffer[element + 4] & 255) << 8
                            | scriptBuffer[element + 5] & 255))) {
                        cachedKey = element << 16
                                | ((scriptBuffer[element + 4] & 255) << 8 |
                                scriptBuffer[element + 5] & 255);
                        wrapText(
                                scriptBuffer[element + 6] & 255, textChars, 0, textLength,
                                width, height);
                    }
                    drawWrappedLines(scrollIndex, x, y, scriptBuffer[element + 6] & 255,
                            textChars, 0, textLength, scriptBuffer[element + 7] & 255,
                            255, anchor | Graphics.TOP);
                }
                break;
            case 12:
                if (scriptBuffer[element + 1] != 0) {
                    // Type 12: big-endian value from bytes 6-9, place count from byte 2 and
                    // leading-zero flag from byte 3, drawn from lineBuffer with font byte 4 and
                    // colour byte 5.
                    int textLength = formatInt(
                            (scriptBuffer[element + 6] & 255) << 24
                                    | (scriptBuffer[element + 7] & 255) << 16
                                    | ((scriptBuffer[element + 8] & 255) << 8)
                                    | ((scriptBuffer[element + 9] & 255) << 0),
                            scriptBuffer[element + 2] & -1,
                            scriptBuffer[element + 3] & -1);
                    drawGlyphs(x, y, scriptBuffer[element + 4] & 255, lineBuffer,
                            0, textLength, scriptBuffer[element + 5] & 255,
                            255, anchor | Graphics.TOP);
                }
                break;
            default:
                return;
        }
    }

    /**
     * Returns the byte length of an element so callers can step to the next one; these sizes must
     * match the layouts drawElement reads. Composite types add a 2-byte header to the sizes of
     * their 3 or 9 children, e.g. a type-10 grid of three type-1 elements is 2 + 3 * 5 = 17.
     */
    private static int getElementSize(int element) {
        int size = 0;
        switch (scriptBuffer[element] & 255) {
            case 1:
                size = 5;
                break;
            case 3:
                size = 4;
                break;
            case 5:
                size = 15;
                break;
            case 8:
                size = 12;
                break;
            case 6:
                size = 10;
                break;
            case 7:
                size = 8;
                break;
            case 10:
            case 11:
                element += 2;
                size += 2;
                for (int i = 0; i < 3; i++) {
                    // element was already moved past the header, so subtracting 2 from size gives
                    // the next child's offset.
                    size += getElementSize(element + size - 2);
                }
                break;
            case 4:
                element += 2;
                size += 2;
                for (int i = 0; i < 9; i++) {
                    size += getElementSize(element + size - 2);
                }
                break;
        }
        return size;
    }

    /**
     * Restores scriptBuffer from menuData, undoing all applyPatches patches.
     */
    private static void copyScript() {
        int length = scriptEnd - scriptStart;
        System.arraycopy(menuData, scriptStart, scriptBuffer, 0, length);
    }

    /**
     * Reads a patch list at scriptReadPos: a count, then per patch an element index, an offset
     * byte stored minus one, and a flags byte. Low 3 flag bits give the byte count, bit 128 takes
     * the bytes from one counter and bit 32 ORs instead of replacing. With apply false the list is
     * consumed without writing, so the cursor still ends after it.
     */
    private static void applyPatches(boolean apply) {
        int count = readScriptByte();
        for (int i = 0; i < count; i++) {
            int frameIndex = readScriptByte();
            // Stored offset 0 patches byte 1 of the element, the visibility flag.
            int frameSize = readScriptByte() + 1;
            int frameOffset = ((scriptBuffer[(frameIndex << 1) + 0] & 255) | (scriptBuffer[(frameIndex << 1) + 1] & 255) << 8) +
                    frameSize;
            int flags = readScriptByte();
            int valueIndex = 0;
            if ((flags & 128) != 0) {
                valueIndex = readScriptByte();
            }
            int k = 0;
            while (k < (flags & 7)) {
                int value;
                if ((flags & 128) != 0) {

                    // Counter bytes go out big-endian: flags 0x82 with counters[5] = 0x0102 write
                    // 1 then 2.
                    value = (counters[valueIndex] >> (((flags & 7) - 1 - k) * 8) & 255);
                } else {
                    value = readScriptByte();
                }
                if (apply) {
                    if ((flags & 32) != 0) {
                        scriptBuffer[frameOffset] =
                                (byte) (scriptBuffer[frameOffset] | (byte) value);
                    } else {
                        scriptBuffer[frameOffset] = (byte) value;
                    }
                }
                k++;
                frameOffset++;
            }
        }
    }

    /**
     * Draws one node and its children using scriptReadPos, with the same node format parseRegions
     * reads. It returns the count of clickable nodes seen so far, which numbers them for
     * selectedIndex.
     */
    private static int runScript(int regionIndex, int scrollFlags, int scr_x, int scr_y) {
        int[] position = positionBuffer;
        int header = readScriptByte();
        for (int i = 0; i < 4; i++) {
            position[i] = readScriptShort();
        }
        if ((scrollFlags & 1) != 0) {
            scrollFlags = 0;
            position[0] -= menuState[1];
            position[1] -= menuState[6];
            if (menuState[7] > 0 && (position[1] < 0 || position[1] >= menuState[8])) {
                scrollFlags = 2;
            }
        }
        position[0] += scr_x;
        position[1] += scr_y;
        int x = position[0];
        int y = position[1];
        int childCount;
        int elementIndex;
        int drawFlags;
        if ((header & 3) < 2) {
            // Bit 128 gives the element drawn for the container and bit 64 an alternate used while
            // highlighted; 255 means none.
            int alt = 255;
            elementIndex = 255;
            childCount = readScriptByte();
            if ((header & 128) != 0) {
                elementIndex = readScriptByte();
            }
            if ((header & 64) != 0) {
                alt = readScriptByte();
            }
            if (highlighted && alt != 255) {
                elementIndex = alt;
            }
            if ((header & 32) != 0) {
                readScriptByte();
                scrollFlags = 1;
            }
            if ((header & 16) != 0) {
                x -= menuState[1];
            }
            System.arraycopy(position, 0, position, 4, 4);
            drawFlags = 0;
        } else if ((header & 3) == 3) {
            // Type-3 node: a frame table index, its own patch list applied at once, an optional
            // command block, then the referenced subtree drawn at this node's position.
            int targetIndex = readScriptByte();
            copyScript();
            applyPatches(true);
            if ((header & 128) != 0) {
                // With hasSelection 0, every clickable node overwrites jumpOffset, so the last one
                // painted wins. Otherwise only the node matching selectedIndex does. Input
                // therefore acts on the selection as of the last paint.
                if (hasSelection == 0 || selectedIndex == regionIndex) {
                    highlighted = hasSelection != 0;
                    jumpOffset = scriptReadPos;
                }
                scriptReadPos += 4;
                int extra = readScriptByte();
                scriptReadPos += extra;
                ++regionIndex;
            }
            // Cursor is saved because drawing the referenced subtree moves it elsewhere in
            // menuData.
            int savedPos = scriptReadPos;
            scriptReadPos = menuData[frameTableOffset + (targetIndex << 1) + 0] & 255
                    | (menuData[frameTableOffset + (targetIndex << 1) + 1] & 255) << 8;
            // Skips one byte at the subtree start, then applies its patch list only for the
            // highlighted node, so selection can restyle the subtree.
            readScriptByte();
            applyPatches(highlighted);
            runScript(regionIndex, scrollFlags, x, y);
            // Patches and highlight last only for this subtree; both are undone before returning
            // to the caller's nodes.
            highlighted = false;
            copyScript();
            scriptReadPos = savedPos;
            return regionIndex;
        } else {
            elementIndex = readScriptByte();
            drawFlags = readScriptByte();
            childCount = 0;
        }
        // Scroll bit 2 hides the node, and because children inherit the flags, its whole subtree.
        if (elementIndex != 255 && (scrollFlags & 2) == 0) {
            int elementOffset = (scriptBuffer[(elementIndex << 1) + 0] & 255) |
                    ((scriptBuffer[(elementIndex << 1) + 1] & 255) << 8);
            onSlot(screenId, position, drawFlags >> 2);
            // Draw flags 2 makes a box use its own size; the low 2 bits choose the alignment style
            // for drawElement.
            drawElement(elementOffset, drawFlags != 2, position[0], position[1],
                    position[2], position[3], drawFlags & 3);
        }
        for (int i = 0; i < childCount; i++) {
            regionIndex = runScript(regionIndex, scrollFlags, x, y);
        }
        return regionIndex;
    }

    /**
     * Entry byte 7 holds the record byte count, six per record: counter index, flag byte and a
     * 4-byte value. Flag bit 64 links the counter to variables[value], copied out when apply is
     * true and in when false; otherwise the value is a constant loaded only when apply is false.
     * E.g. 12 bytes give 2 records.
     */
    private static void syncCounters(boolean apply) {
        if (entryOffset >= 0) {
            int savedPos = dataReadPos;
            dataReadPos = entryOffset;
            dataReadPos += 7;
            int count = readByte() / 6;
            for (int i = 0; i < count; i++) {
                int index = readByte();
                int flagByte = readByte();
                // Flags are stored in both directions, so increment and decrement have their range
                // even before any load.
                counterFlags[index] = (byte) flagByte;
                int data = readInt();
                if ((flagByte & 64) != 0) {
                    if (apply) {
                        variables[data] = counters[index];
                    } else {
                        counters[index] = variables[data];
                    }
                } else if (!apply) {
                    counters[index] = data;
                }
            }
            // Restores the cursor because runCommands calls this in the middle of reading a
            // command block.
            dataReadPos = savedPos;
        }
    }

    /**
     * Enters a menu and initializes its state.
     * Loads layout, resets counters, and requests a redraw.
     */
    public static void enterMenu(int entry) {
        // Hook runs before entryIndex changes, so it receives the entry being left.
        onMenuLoad(screenId, entryIndex);
        scrollIndex = 0;
        visibleLines = 0;
        selectedIndex = 0;
        highlighted = false;
        jumpOffset = -1;
        cachedKey = -1;
        entryIndex = entry;
        redrawFrames = 1;
        frameTableOffset = (menuData[4] & 255) | ((menuData[5] & 255) << 8);
        scriptStart = (menuData[6] & 255) | ((menuData[7] & 255) << 8);
        scriptEnd = (menuData[8] & 255) | ((menuData[9] & 255) << 8);
        dataReadPos = (menuData[2] & 255) | ((menuData[3] & 255) << 8);
        // Entry table is a count byte then a 2-byte offset per entry; an index at or past the
        // count leaves entryOffset at -1.
        if (entryIndex < (menuData[dataReadPos] & 255)) {
            dataReadPos++;
            dataReadPos = entryOffset = (menuData[dataReadPos + (entryIndex << 1) + 0] & 255)
                    | ((menuData[dataReadPos + (entryIndex << 1) + 1] & 255) << 8);
            // Entry layout: bytes 0-5 are header fields, byte 6 is hasSelection and byte 7 the
            // counter record byte count. Then come the records, 2 more bytes, two slot blocks and
            // finally the root node.
            dataReadPos += 6;
            hasSelection = readByte();
            int extraSize = readByte();
            dataReadPos += extraSize;
            dataReadPos += 2;
            setDrawOffset(menuData[entryOffset + 2], menuData[entryOffset + 3]);
            int slot = 0;
            int base = 0;
            // Each slot block is a size byte; a nonzero size is followed by a maximum index byte,
            // a short and a table of 2-byte values filling the rest of the block.
            while (slot < 2) {
                menuState[base + 0] = 0;
                menuState[base + 1] = 0;
                // -1 marks an absent slot; runCommands scrolls wrapped text only when slot 1 is
                // absent.
                menuState[base + 2] = -1;
                int entrySize = readByte();
                if (entrySize > 0) {
                    menuState[base + 2] = readByte();
                    menuState[base + 3] = readShort();
                    menuState[base + 4] = dataReadPos;
                    dataReadPos += entrySize - 3;
                }
                slot++;
                base += 5;
            }
        } else {
            entryOffset = -1;
        }
        // Counters and flags are cleared before syncCounters loads the entry's starting values and
        // links.
        for (int i = 0; i < 256; i++) {
            counters[i] = 0;
            counterFlags[i] = 0;
        }
        onEvent(screenId, entryIndex);
        syncCounters(false);
    }

    /**
     * Executes the command block at jumpOffset for the pressed keys, then moves the selection and
     * scrolls lists or text. Returns keys with the bits the block used removed.
     */
    private static int runCommands(int keys) {
        int handledMask;
        if (jumpOffset > 0) {
            dataReadPos = jumpOffset;
            int jumped = 0;
            int jumpTarget = 0;
            int nextScreen = -1;
            handledMask = 0;
            int header = readInt();
            // The header's top byte is a hook key code (255 for none); the lower 24 bits hold four
            // signed 6-bit selection steps for keys 4, 8, 1 and 2 from the low end.
            int keyCode = (header >> 24) & 255;
            for (int remaining = readByte(); remaining > 0; remaining -= 2) {
                int op = readByte();
                int arg = readByte();
                int extra = 0;
                // Op bit 128 adds a counter index and an alternate argument used when that counter
                // is zero; these bytes come off the remaining count.
                if ((op & 128) != 0) {
                    int argIndex = readByte();
                    extra = readByte();
                    remaining -= 2;
                    if (counters[argIndex] == 0) {
                        arg = extra;
                    }
                }
                // Low 4 bits are the command and bits 4-6 the key bit that triggers it; op 0x64
                // increments counter arg on key bit 6 (mask 64).
                int cmd = op & 15;
                int bit = (op >> 4) & 7;
                // Commands 7, 8 and 9 carry one more byte, the variable index they write.
                if (cmd == 7 || cmd == 9 || cmd == 8) {
                    extra = readByte();
                    remaining--;
                }
                if ((keys & (1 << bit)) != 0) {
                    switch (cmd) {
                        case 2:
                            syncCounters(true);
                            // falls through
                        case 3:
                            nextScreen = previousScreen;
                            break;
                        case 0:
                            syncCounters(true);
                            // falls through
                        case 1:
                            previousScreen = entryIndex;
                            nextScreen = arg;
                            break;
                        case 6:
                            jumped = 1;
                            jumpTarget = arg;
                            syncCounters(true);
                            break;
                        case 4:
                            ++counters[arg];
                            // Range is the low 6 flag bits: with range 3, counter 2 becomes 0 when
                            // bit 128 wraps, or stays 2 when it clamps.
                            if (counters[arg] >= (counterFlags[arg] & 63)) {
                                if ((counterFlags[arg] & 128) == 0) {
                                    counters[arg] = (counterFlags[arg] & 63) - 1;
                                    break;
                                }
                                counters[arg] -= (counterFlags[arg] & 63);
                            }
                            break;
                        case 5:
                            --counters[arg];
                            if (counters[arg] < 0) {
                                if ((counterFlags[arg] & 128) == 0) {
                                    counters[arg] = 0;
                                    break;
                                }
                                // Below zero wraps to range - 1 or clamps to 0, mirroring the
                                // increment.
                                counters[arg] = (counterFlags[arg] & 63) - 1;
                            }
                            break;
                        case 7:
                        case 9:
                        case 8:
                            variables[extra] = arg;
                            break;
                        default:
                            break;
                    }
                    handledMask |= 1 << bit;
                }
            }
            if (keyCode != 255) {
                // The screen hook may change keys before the handled bits are removed.
                keys = handleKey(screenId, entryIndex, keys, keyCode);
            }
            // Bits used by the block are dropped so the selection, scroll and slot handling below
            // do not act on them again.
            keys &= ~handledMask;
            if (nextScreen >= 0) {
                // Switching entry resets jumpOffset, selection and slots before the checks below.
                enterMenu(nextScreen);
            }
            if (jumped != 0) {
                handleCommand(screenId, jumpTarget);
                // A command for the screen hook ends processing here without selection or scroll
                // changes.
                return keys;
            } else if (hasSelection != 0) {
                if ((keys & 1) != 0) {
                    // Arithmetic shifts sign-extend each 6-bit field: bits 12-17 for key 1, 18-23
                    // for key 2, 0-5 for key 4 and 6-11 for key 8, so a field of 0x3F steps by -1.
                    selectedIndex += (header << 14) >> 26;
                }
                if ((keys & 2) != 0) {
                    selectedIndex += (header << 8) >> 26;
                }
                if ((keys & 4) != 0) {
                    selectedIndex += (header << 26) >> 26;
                }
                if ((keys & 8) != 0) {
                    selectedIndex += (header << 20) >> 26;
                }
                selectedIndex = passThrough(screenId, entryIndex, selectedIndex);
                // With a scrolled list, menuState[9] gives each index's y; the top index in
                // menuState[5] moves until the selected y lies between the top y and top y plus
                // the visible height in menuState[8].
                if (menuState[7] > 0) {
                    int selectedY = menuData[menuState[9] + (selectedIndex << 1) + 0] & 255 |
                            (menuData[menuState[9] + (selectedIndex << 1) + 1] & 255) << 8;
                    while (selectedY < menuState[6] && menuState[5] > 0) {
                        menuState[5]--;
                        menuState[6] = menuData[menuState[9] + (menuState[5] << 1) + 0] & 255 |
                                (menuData[menuState[9] + (menuState[5] << 1) + 1] & 255) << 8;
                    }
                    while (selectedY > menuState[6] + menuState[8] && menuState[5] < menuState[7]) {
                        menuState[5]++;
                        menuState[6] = menuData[menuState[9] + (menuState[5] << 1) + 0] & 255 |
                                (menuData[menuState[9] + (menuState[5] << 1) + 1] & 255) << 8;
                    }
                }
            }
        }
        // Without slot 1, keys 4 and 8 scroll the wrapped text by one line between 0 and lineCount
        // - 1.
        if (menuState[7] < 0) {
            if ((keys & 4) != 0) {
                scrollIndex--;
                if (scrollIndex < 0) {
                    scrollIndex = 0;
                }
            }
            if ((keys & 8) != 0) {
                if (scrollIndex + 1 < lineCount) {
                    scrollIndex++;
                }
            }
        }
        updateSlot(keys, 1, 0);
        if (hasSelection == 0) {
            // Slot 1 follows keys 4 and 8 only when no selection uses those keys.
            updateSlot(keys, 4, 5);
        }
        return keys;
    }

    /**
     * mask decrements and mask + mask increments the slot index, clamped to 0 through its maximum;
     * e.g. mask 4 uses key bits 4 and 8. The slot's current value is then read from its table, and
     * a slot whose maximum is 0 or less is left alone.
     */
    private static void updateSlot(int keys, int mask, int index) {
        if (menuState[index + 2] > 0) {
            if ((keys & mask) != 0) {
                menuState[index + 0]--;
                if (menuState[index + 0] < 0) {
                    menuState[index + 0] = 0;
                }
            }
            if ((keys & mask + mask) != 0) {
                menuState[index + 0]++;
                if (menuState[index + 0] > menuState[index + 2]) {
                    menuState[index + 0] = menuState[index + 2];
                }
            }
            menuState[index + 1] = menuData[menuState[index + 4] + (menuState[index + 0] << 1) + 0] & 255
                    | (menuData[menuState[index + 4] + (menuState[index + 0] << 1) + 1] & 255) << 8;
        }
    }

    // Restores saved menu settings from the stored record; returns 1 on failure.
    private static int loadSettings(int index) {
        int failed = 0;
        try {
            byte[] bs = ResourceLoader.readRecord("menu" + index);
            if (bs != null) {
                // Bytes are signed, so a stored menuType of -1 reads back as -1.
                menuType = bs[0];
                soundOn = bs[1];
                int slot = 0;
                int offset = 2;
                while (slot < 256) {
                    // Each variable is 4 big-endian bytes starting at byte 2.
                    variables[slot] = ((bs[offset + 0] & 255) << 24
                            | ((bs[offset + 1] & 255) << 16)
                            | ((bs[offset + 2] & 255) << 8)
                            | ((bs[offset + 3] & 255) << 0));
                    slot++;
                    offset += 4;
                }
            } else {
                failed = 1;
            }
        } catch (Exception ex) {
            failed = 1;
        }
        System.gc();
        return failed;
    }

    // Stores the settings that loadSettings restores, in the same layout.
    public static void saveSettings(int index) {
        // 2 header bytes plus 256 variables of 4 bytes each give 1026.
        byte[] bs = new byte[1026];
        bs[0] = (byte) menuType;
        bs[1] = (byte) soundOn;
        for (int slot = 0; slot < 256; slot++) {
            int offset = 2 + slot * 4;
            bs[offset + 0] = (byte) (variables[slot] >> 24);
            bs[offset + 1] = (byte) (variables[slot] >> 16);
            bs[offset + 2] = (byte) (variables[slot] >> 8);
            bs[offset + 3] = (byte) variables[slot];
        }
        ResourceLoader.writeRecord("menu" + index, bs);
    }

    private static void freeScreenData(int unused, int unused2) {
    }

    /**
     * Draws the loading/splash screen while resources load.
     * Call during loading phases.
     */
    public static void drawTitle(Graphics g, int progress, int maxProgress) {
        // Centres frame 0 plus 10 pixels vertically, then lifts it 120; a 40-pixel frame gives
        // (640 - 50) / 2 - 120 = 175.
        int titleY = (640 - (loadingSprites.frameHeight(0) + 10)) / 2 - 120;
        int centerX = 180;
        g.setClip(0, 0, 360, 640);
        g.drawImage(GameCanvas.logoImage, 180, 320, Graphics.HCENTER | Graphics.VCENTER);
        g.setGrayScale(255);
        loadingSprites.drawFrame(g, centerX - loadingSprites.frameWidth(0) / 2, titleY, 0, 0, 0, 0);
        int barY = 210;
        loadingSprites.drawFrame(g, centerX - loadingSprites.frameWidth(1) / 2, barY, 1, 0, 0, 0);
        if (progress > 0) {
            // Progress above the maximum is clamped so the bar never grows past its frame.
            if (progress > maxProgress) {
                progress = maxProgress;
            }
            // Frame 2 is clipped to a share of its width, e.g. 200 pixels at 3 of 4 shows 150.
            int barWidth = loadingSprites.frameWidth(2) * progress / maxProgress;
            g.setClip(centerX - loadingSprites.frameWidth(2) / 2, 0, barWidth, 640);
            loadingSprites.drawFrame(g, centerX - loadingSprites.frameWidth(2) / 2, barY, 2, 0, 0, 0);
        }
    }

    /**
     * Screen 2 always starts at entry 1; other screens use the entry asked for.
     */
    private static int startEntry(int screen, int entry) {
        try {
            switch (screen) {
                case 2:
                    entry = 1;
                    break;
            }
        } catch (Exception | Error ex) {
            GameCanvas.busy = 1;
        }
        return entry;
    }

    /**
     * Screens 1 to 3 call freeScreenData; others do nothing.
     */
    private static void releaseMenu(int screen) {
        switch (screen) {
            case 1:
                freeScreenData(0, 0);
                break;
            case 2:
                freeScreenData(0, 0);
                break;
            case 3:
                freeScreenData(0, 0);
                break;
        }
    }

    private static void onEvent(int screen, int entry) {
        switch (screen) {
        }
    }

    private static void onMenuLoad(int screen, int entry) {
        switch (screen) {
            case 2:
                // On screen 2 entry 0, menuType takes variables[0] and the text file is read
                // again, replacing textData and textChars.
                if (entry == 0) {
                    menuType = variables[0];
                    loadTextData();
                }
                break;
        }
    }

    /**
     * Runs the screen-specific action for the key code in a command header and returns keys for
     * runCommands to continue with; each action here requires key bit 16 or 64 (mask 80).
     */
    private static int handleKey(int screen, int entry, int keys, int key) {
        switch (screen) {
            case 1:
                switch (key) {
                    case 101:
                        if ((keys & 80) != 0) {
                            // A level of -1 means none is set: then level 0 starts on screen 6,
                            // otherwise the menu moves to entry 2.
                            if (GameEngine.level >= 0) {
                                enterMenu(2);
                            } else {
                                GameEngine.level = 0;
                                GameEngine.setGameState(0);
                                GameEngine.paused = false;
                                GameCanvas.setScreen(6);
                            }
                        }
                        break;
                    case 102:
                        if ((keys & 80) != 0) {
                            GameEngine.level = 0;
                            GameEngine.setGameState(0);
                        }
                        // falls through to the shared resume handling
                    case 103:
                        if ((keys & 80) != 0) {
                            if (GameEngine.paused) {
                                if (GameEngine.resumeState >= 0) {
                                    GameEngine.setGameState(GameEngine.resumeState);
                                } else {
                                    GameEngine.setGameState(1);
                                }
                            }
                            GameEngine.paused = false;
                            GameCanvas.setScreen(6);
                        }
                        break;
                    case 100:
                        if ((keys & 80) != 0) {
                            // Flips variables[1] between 0 and 1 and mirrors it into soundOn and
                            // counter 1, which the menu can display.
                            soundOn = variables[1] = 1 - variables[1];
                            counters[1] = soundOn; // keep counter in sync with toggled var
                            if (soundOn == 0) {
                                SoundPlayer.stopCurrent();
                            } else {
                                GameCanvas.loadSounds();
                            }
                            SoundPlayer.setEnabled(soundOn == 1);
                            // Track 9 is requested after enabling or disabling, so whether it
                            // plays depends on SoundPlayer's enabled state.
                            SoundPlayer.playTrack(9, 1);
                            redrawFrames = 1;
                        }
                        break;
                    case 104:
                        if ((keys & 80) != 0) {
                            GameEngine.paused = true;
                            GameEngine.setGameState(1);
                            GameEngine.lastDirection = 2;
                            GameCanvas.setScreen(6);
                        }
                        break;
                    case 105:
                        if ((keys & 80) != 0) {
                            GameCanvas.setScreen(4);
                        }
                        break;
                }
                break;
            case 3:
                switch (key) {
                    case 100:
                        if ((keys & 80) != 0) {
                            Logger.log("sound toggle");
                            soundOn = variables[1] = 1 - variables[1];
                            counters[1] = soundOn;
                            if (soundOn == 0) {
                                SoundPlayer.stopCurrent();
                            } else {
                                GameCanvas.loadSounds();
                            }
                            SoundPlayer.setEnabled(soundOn == 1);
                            SoundPlayer.playTrack(9, 1);
                            redrawFrames = 1;
                        }
                        break;
                }
                break;
        }
        return keys;
    }

    /**
     * Runs the action chosen by a command 6 in a command block, per screen and command number.
     */
    private static void handleCommand(int screen, int command) {
        switch (screen) {
            case 1:
                switch (command) {
                    case 0:
                        GameEngine.level = 0;
                        // Command 0 starts at level 0 and resets variables[200], the value command
                        // 2 later uses as the level.
                        variables[200] = 0;
                        GameCanvas.setScreen(5);
                        break;
                    case 1:
                        GameEngine.level = -1;
                        GameCanvas.setScreen(5);
                        break;
                    case 2:
                        GameEngine.level = variables[200];
                        GameCanvas.setScreen(5);
                        break;
                    case 3:
                        GameCanvas.setState(4);
                        break;
                }
                break;
            case 2:
                switch (command) {
                    case 0:
                        GameCanvas.setScreen(2);
                        break;
                }
                break;
            case 3:
                switch (command) {
                    case 0:
                        GameEngine.lastTickMillis = System.currentTimeMillis();
                        GameCanvas.setScreen(6);
                        break;
                    case 1:
                        GameCanvas.setScreen(3);
                        break;
                }
                break;
        }
    }

    private static void setDrawOffset(int first, int second) {
        // Stored as bytes and read back with & 255, so indexes range 0 to 255.
        drawOffset[0] = (byte) first;
        drawOffset[1] = (byte) second;
    }

    private static int passThrough(int screen, int entry, int v) {
        return v;
    }

    /**
     * Width of an element as drawGrid lays it out: composite types 4 and 10 sum their first three
     * children (the first row) and type 11 uses its first child.
     */
    private static int getSpriteWidth(int element) {
        int width = 0;
        switch (scriptBuffer[element] & 255) {
            case 1:
                width = sprites[scriptBuffer[element + 2] & 255]
                        .frameWidth(scriptBuffer[element + 3] & 255);
                break;
            case 3:
                width = sprites[scriptBuffer[element + 2] & 255].frameWidth(0);
                break;
            case 5:
                width = scriptBuffer[element + 2] & 255;
                break;
            case 7:
            case 8:
            case 12:
                width = scriptBuffer[element + 2] & 255;
                break;
            case 6:
                width = sprites[scriptBuffer[element + 2] & 255].frameWidth(0) *
                        (scriptBuffer[element + 3] & 255);
                break;
            case 10:
            case 4:
                element += 2;
                for (int i = 0; i < 3; i++) {
                    width += getSpriteWidth(element);
                    element += getElementSize(element);
                }
                break;
            case 11:
                element += 2;
                width += getSpriteWidth(element);
                break;
        }
        return width;
    }

    /**
     * Height of an element: type 4 sums the first child of each row by skipping three children per
     * row, type 11 sums its three children and type 10 uses its first.
     */
    private static int getSpriteHeight(int element) {
        int height = 0;
        switch (scriptBuffer[element] & 255) {
            case 1:
                height = sprites[scriptBuffer[element + 2] & 255]
                        .frameHeight(scriptBuffer[element + 3] & 255);
                break;
            case 3:
                height = sprites[scriptBuffer[element + 2] & 255].frameHeight(0);
                break;
            case 5:
                height = scriptBuffer[element + 3] & 255;
                break;
            case 6:
                height = sprites[scriptBuffer[element + 2] & 255].frameHeight(0);
                break;
            case 10:
                element += 2;
                height += getSpriteHeight(element);
                break;
            case 8:
            case 12:
                height = scriptBuffer[element + 3] & 255;
                break;
            case 7:
                height = scriptBuffer[element + 3] & 255;
                break;
            case 4:
                element += 2;
                for (int i = 0; i < 3; i++) {
                    height += getSpriteHeight(element);
                    for (int j = 0; j < 3; j++) {
                        element += getElementSize(element);
                    }
                }
                break;
            case 11:
                element += 2;
                for (int i = 0; i < 3; i++) {
                    height += getSpriteHeight(element);
                    element += getElementSize(element);
                }
                break;
        }
        return height;
    }
}
