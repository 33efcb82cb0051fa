/*
 * Runs the whole application as a screen state machine on a 240×320 canvas. run loops about every
 * 75 ms. It turns raw key events into bit masks and calls the update method for the current
 * screenState; if that update asks for a repaint, it calls the matching draw method. Each screen
 * does its setup at screenStep 0 and reads input on later frames, and showScreen switches screens
 * by resetting the step and asking for a redraw. Settings, high scores and a saved game go to a
 * record store through writeState and readState, images are cut from packed resource blobs by
 * loadImage, and play itself runs in GameScreen while screenState is 3.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * All screen, input and list state is static and shared by every screen. The instance fields only
 * remember the pause snapshot and the cursor positions of several menus.
 */
public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    
    /**
     * Set by onPause and cleared by onResume. While it is set, run skips updates and paint draws
     * nothing.
     */
    boolean paused = false;
    /**
     * Any update or helper sets this to ask for a repaint. run clears it before each update, and
     * whether it is set afterwards decides if key edges are computed in paint or in run.
     */
    static boolean needsRedraw = false;

    /**
     * Byte sizes of the blobs d0, d1 and d2. loadImage allocates a buffer of imageSizes[index] for
     * blob index.
     */
    private static final int[] imageSizes = {
        178167, 1536, 1536
    };
    /**
     * Bits that went down since the previous edge computation, computed as ~prevKeyState &
     * keyState. Screens test these for one-shot actions.
     */
    private static int newlyPressed = 0;
    /**
     * Bits that went up since the previous edge computation. Only the game screen receives them.
     */
    private static int newlyReleased = 0;
    /**
     * Bit of the key held now. keyPressed replaces it rather than OR-ing into it, so it holds at
     * most one key at a time.
     */
    private static int keyState = 0;
    /**
     * Snapshot of keyState taken at the last edge computation.
     */
    private static int prevKeyState = 0;
    /**
     * Keys released before their press was seen by an edge computation. After the next computation
     * keyState is zeroed, so a tap shorter than a frame still shows up once in newlyPressed.
     */
    private static int pendingRelease = 0;
    /**
     * While positive, keyPressed and keyRepeated ignore input. run lowers it by one per frame.
     */
    private static int inputBlockTimer = 0;
    /**
     * Selects the update and draw pair. The value -1 ends the run loop.
     */
    private static int screenState = 0;
    /**
     * 0 means the screen still has to build its content, and drawScreen draws nothing while it is
     * 0. Higher values are per-screen phases.
     */
    private static int screenStep = 0;
    private static String topText = null;
    private static String bottomText = null;
    /**
     * Set in hideNotify. While it is set, the pause box is drawn, sound is not resumed and the
     * next key press only wakes the canvas.
     */
    static boolean hidden = false;
    /**
     * The single packed blob kept in memory, replaced whenever loadImage asks for another index.
     */
    private static byte[] imageData;
    /**
     * Index of the blob in imageData. It starts at -1 so the first loadImage call always reads a
     * blob.
     */
    private static int loadedImageIndex = -1;
    /**
     * Digits typed on the about screen, compared against StringTable.strings[70].
     */
    static String enteredCode = "";
    /**
     * Once set, digit input on the about screen stops and drawAbout adds its red frame and text.
     */
    static boolean codeUnlocked = false;
    /**
     * Ranks whose rank minus one exceeds this value are locked. With 13 as the value, rank 13
     * gives 12, so every rank is selectable.
     */
    public static int levelReached = 13;
    static Random random = new Random();
    static GameScreen gameScreen;
    static boolean soundOn = true;
    static boolean vibrationOn = true;
    static boolean hasSavedGame = false;
    /**
     * Stored in the record only when hasSavedGame is set. readState replaces it with an empty
     * array otherwise.
     */
    static byte[] savedGame = {0};
    public static Image backgroundImage, scrollImage, cursorImage, titleImage, footerImage;
    /**
     * Bitmap rows of whichever menu is showing: the main, pause, rank or options menu. menuIndex
     * is the cursor into them.
     */
    static BitmapFont[] menuItems;
    static int menuIndex;
    static BitmapFont titleText;
    /**
     * Wrapped text lines of the list screens, or the day column of the score table.
     */
    static BitmapFont[] listItems;
    /**
     * Index of the first list line drawn. scrollList moves it by whole pages.
     */
    static int listScroll = 0;
    /**
     * Lines per page. 0 means drawListPage recomputes it from its bounds on the next draw, which
     * is why setList and updateScores reset it.
     */
    static int listVisible = 0;
    static BitmapFont topLabel;
    static BitmapFont bottomLabel;
    /**
     * Cursor position restored when the main menu is rebuilt.
     */
    int savedMenuIndex = 0;
    static String[] menuLabels;
    /**
     * Screen stored by saveScreenState for the pause menu to return to. -1 means no game is
     * paused, and help and options use that to send Back to the main menu instead of the pause
     * menu.
     */
    int savedScreenState = -1;
    int savedScreenStep = -1;
    String savedTopText = null;
    String savedBottomText = null;
    int pauseIndex = 0;
    /**
     * Order matches updatePauseMenu: 0 resumes, 1 opens options, 2 opens help, and any other index
     * leaves the game.
     */
    static String[] pauseLabels = {
        StringTable.strings[11],
        StringTable.strings[3],
        StringTable.strings[4],
        StringTable.strings[6]
    };
    int selectedRank = 0;
    static String[] rankLabels = null;
    static String[] difficultyNames = {
        StringTable.strings[79],
        StringTable.strings[80],
        StringTable.strings[81]
    };
    int optionIndex = 0;
    static String[] optionLabels = null;
    /**
     * Y of the divider under a screen title: one line of font 0 plus 2 pixels.
     */
    static final int listBaseY = BitmapFont.lineHeightOf(0) + 2;
    /**
     * Kept in descending order by recordScore. A 0 entry is treated as empty by the score screen.
     */
    static int[] highScores = new int[10];
    /**
     * Time of each score in milliseconds, as Date.getTime returns it. It moves together with
     * highScores.
     */
    static long[] highScoreDates = new long[highScores.length];
    static BitmapFont[] dateTexts = new BitmapFont[highScores.length];
    static BitmapFont scoreTexts[] = new BitmapFont[highScores.length];
    /**
     * Indexed by the 0-based month from Calendar when the score table is built.
     */
    static final String[] monthNames = {
        "Января",
        "Февраля",
        "Марта",
        "Апреля",
        "Мая",
        "Июня",
        "Июля",
        "Августа",
        "Сентября",
        "Октября",
        "Ноября",
        "Декабря"
    };
    /**
     * updateExit clears this before calling beginActivation and moves on only if it is true once
     * that call returns.
     */
    static boolean dialogResult = false;
    
    /**
     * GameCanvas(false) keeps the keyPressed, keyRepeated and keyReleased callbacks active, which
     * the input handling below depends on.
     */
    MainCanvas() {
        super(false);
        setFullScreenMode(true);
        paused = false;
        initialize();
    }
    
    /**
     * onPause runs before hidden is set because onPause returns early when hidden is already true.
     */
    protected final void hideNotify() {
        onPause();
        hidden = true;
    }
    
    protected final void showNotify() {
        onResume();
    }
    
    /**
     * Clears the pause and asks for a redraw. Sound resumes only when it is on, the screen is not
     * the splash (0), the game (3) or the pause menu (10), and the canvas is not waiting for the
     * wake key.
     */
    public final void onResume() {
        if (paused) {
            paused = false;
            needsRedraw = true;
        }
        if (SoundManager.isSoundOn()) {
            if (screenState < 1 || screenState == 3 || screenState == 10) {
                return;
            }
            if (hidden) {
                return;
            }
            SoundManager.resumeAll();
            return;
        }
    }
    
    /**
     * Stops sound and vibration once. Repeated calls, or calls while hidden, change nothing.
     */
    public final void onPause() {
        if (paused) {
            return;
        }
        if (hidden) {
            return;
        }
        SoundManager.stopAll();
        SoundManager.stopVibrate();
        paused = true;
    }
    
    public static void clearRedrawFlag() {
        needsRedraw = false;
    }
    
    // maps a device key code to the game's key bit
    private static int keyMask(int key) {
        switch (key) {
            default:
                return 0;
            
            case -1:
                return 1;
            
            case -2:
                return 2;
            
            case -3:
                return 4;
            
            case -4:
                return 8;
            
            case -5:
                return 128;
            
            case -6:
                return 16;
            
            case -7:
                return 32;
            
            case -8:
                return 32;
            
            case -10:
                return 64;
            
            case -11:
                return 32;
            
            case 48: // '0'
                return 0x20000;
            
            case 49: // '1'
                return 256;
            
            case 50: // '2'
                return 512;
            
            case 51: // '3'
                return 1024;
            
            case 52: // '4'
                return 2048;
            
            case 53: // '5'
                return 4096;
            
            case 54: // '6'
                return 8192;
            
            case 55: // '7'
                return 16384;
            
            case 56: // '8'
                return 32768;
            
            case 57: // '9'
                return 65536;
            
            case 42: // '*'
                return 0x40000;
            
            case 35: // '#'
                return 0x80000;
        }
    }
    
    protected final void keyPressed(int key) {
        if (inputBlockTimer > 0) {
            return;
        } else {
            keyState = keyMask(key);
            // Pressing a soft key (bits 16 or 32) that the last snapshot already holds clears that
            // snapshot and newlyPressed, so the next edge computation counts it as a fresh press.
            if ((keyState & (prevKeyState & 0x30)) != 0) {
                newlyPressed = 0;
                prevKeyState = 0;
            }
            
            return;
        }
    }
    
    /**
     * Repeats only refresh keyState. Since the bit is usually already held, this adds no new press
     * edge.
     */
    protected final void keyRepeated(int key) {
        if (inputBlockTimer > 0) {
            return;
        } else {
            keyState = keyMask(key);
            return;
        }
    }
    
    /**
     * A press already seen by an edge computation can be cleared at once. Otherwise the release is
     * deferred so the press is reported for one frame first.
     */
    protected final void keyReleased(int key) {
        if ((prevKeyState & keyMask(key)) != 0) {
            keyState &= ~keyMask(key);
        } else {
            // For example, a tap of '5' inside one frame sets keyState to 4096 here and
            // pendingRelease to 4096. The next edge computation reports 4096 as newly pressed,
            // then keyState is zeroed.
            pendingRelease |= keyMask(key);
        }
    }
    
    /**
     * Called every frame before the update. While hidden, the overlay is redrawn each frame and
     * any newly pressed key wakes the canvas.
     */
    private void resumeFromHide() {
        if (hidden) {
            if ((newlyPressed & ~0) != 0) {
                hidden = false;
                onResume();
                // Yields the CPU 50 times after resuming before the sound is restarted.
                for (int i = 0; i < 50; i++) {
                    Thread.yield();
                }
                
                // Restarts sound track 0 under the same screen rule as onResume.
                if (SoundManager.isSoundOn() && screenState >= 1 && screenState != 3 && screenState != 10) {
                    SoundManager.play(0);
                }
                // Clears all key state so the wake key does not also act on the current screen.
                keyState = 0;
                newlyReleased = 0;
                newlyPressed = 0;
            }
            needsRedraw = true;
            return;
        }
    }
    
    /**
     * Draws the pause box on top of the screen while hidden is set. The first string is
     * bottom-anchored just above y 162 and the second is top-anchored at 162.
     */
    private static void drawPauseOverlay(Graphics graphics) {
        if (!hidden) {
            return;
        }
        graphics.setClip(0, 0, 240, 320);
        // Proportional face, bold style, small size in MIDP Font constants.
        Font font = Font.getFont(64, 1, 8);
        // Room for two text lines plus 16 pixels of padding.
        int boxHeight = font.getHeight() * 2 + 16;
        graphics.setColor(0xffffff);
        int boxY = 140,
        boxX = 4;
        graphics.fillRoundRect(boxX, boxY, 232, boxHeight, 8, 8);
        graphics.setColor(0x1f82);
        graphics.drawRoundRect(boxX, boxY, 232, boxHeight, 8, 8);
        graphics.setFont(font);
        graphics.setColor(0xfcd305);
        graphics.drawString(StringTable.strings[46], 120, 160, 33);
        graphics.setColor(0x1f82);
        graphics.drawString(StringTable.strings[0], 120, 162, 17);
    }
    
    /**
     * Main loop. It times the frame, updates the current screen, and then either repaints, letting
     * paint compute key edges, or computes them here. It then sleeps to keep frames about 75 ms
     * apart.
     */
    public final void run() {
        screenState = 0;
        screenStep = 0;
        
        long savedTime = System.currentTimeMillis();
        long elapsed = 0L;
        while (screenState != -1) {
            // Counts down every frame, including paused frames.
            if (inputBlockTimer > 0) {
                inputBlockTimer--;
            }
            // Measured from the previous iteration's timestamp, so it includes the previous sleep.
            // Updates get it as milliseconds, for example to count down introTimer.
            elapsed = System.currentTimeMillis() - savedTime;
            savedTime = System.currentTimeMillis();
            // A paused loop spins with yield and does not sleep.
            if (paused) {
                Thread.yield();
                continue;
            }
            // Cleared so only requests made during this update lead to a repaint.
            needsRedraw = false;
            resumeFromHide();
            updateScreen((int) elapsed);
            // paint computes the key edges itself, so each frame computes them in exactly one
            // place.
            if (needsRedraw) {
                needsRedraw = false;
                repaint();
                serviceRepaints();
            } else {
                // Same edge step as in paint, used on frames that are not repainted.
                newlyPressed = ~prevKeyState & keyState;
                newlyReleased = prevKeyState & ~keyState;
                prevKeyState = keyState;
                // A deferred release takes effect now that its press has been reported once.
                if (pendingRelease != 0) {
                    keyState = 0;
                }
                pendingRelease = 0;
            }
            Thread.yield();
            try {
                // Sleeps for whatever is left of 75 ms after the update and paint. If they took 30
                // ms, it sleeps 45 ms.
                if ((elapsed = System.currentTimeMillis() - savedTime) < 75L) {
                    Thread.sleep(75L - elapsed);
                }
            } catch (Exception exception) {
            }
        }
        // Reached once screenState becomes -1. The settings are saved before the MIDlet is
        // destroyed.
        saveParams();
        Thread.yield();
        GMidlet.instance.destroyApp(true);
        
    }
    
    /**
     * Splits text into lines narrower than width pixels in the given font. It breaks at '\n', at
     * the last space, or mid-word when a line has no space. Example with 10-pixel glyphs, width
     * 100 and "aaaa bbbbbbb": the width reaches 100 at index 9, so "aaaa" is emitted, the space is
     * dropped, the width is recounted for indices 5 to 9, and "bbbbbbb" is added at the end. A
     * null text returns null.
     */
    private static String[] wrapText(String text, int width, int fontIndex) {
        if (text == null) {
            return null;
        }
        // The starting capacity estimates the line count from how many '0' glyphs fit in width.
        Vector vector = new Vector(text.length() / (width / BitmapFont.charWidth('0', fontIndex)), 10);
        
        int lineWidth = 0;
        int lineStart = 0;
        int spaceIdx = 0;
        int pos = 0;
        
        char chars[] = text.toCharArray();
        byte[] charWidths = new byte[chars.length];
        // glyph widths cached by high byte, then low byte of the char
        byte[][] charWidthCache = new byte[256][];
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            int high = c >> 8;
            int low = c & 0xff;
            byte[] row;
            if ((row = charWidthCache[high]) == null) {
                row = charWidthCache[high] = new byte[256];
            }
            // A stored width of 0 counts as not yet measured.
            if (row[low] == 0) {
                row[low] = (byte) BitmapFont.charWidth(c, fontIndex);
            }
            charWidths[i] = row[low];
        }
        
        while (pos < chars.length) {
            char c = chars[pos];
            // A newline ends the line without emitting the newline and resets the width count.
            if (c == '\n') {
                vector.addElement(new String(chars, lineStart, pos - lineStart));
                pos++;
                spaceIdx = pos;
                lineStart = pos;
                lineWidth = 0;
                continue;
            }
            // The last space seen is the preferred break point.
            if (c == ' ') {
                spaceIdx = pos;
            }
            lineWidth += charWidths[pos];
            if (lineWidth >= width) {
                // Breaks at the last space. The space itself is dropped and the next line starts
                // just after it.
                if (spaceIdx != lineStart) {
                    vector.addElement(new String(chars, lineStart, spaceIdx - lineStart));
                    spaceIdx = lineStart = spaceIdx + 1;
                } else {
                    // With no space to break at, these punctuation marks stay on the current line.
                    // The width is not reset, so the following character overflows and the line is
                    // cut after the punctuation.
                    if (pos + 1 < chars.length) {
                        if (chars[pos] == '.') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ',') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == '!') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == '?') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ')') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ';') {
                            pos++;
                            continue;
                        }
                        if (chars[pos] == ':') {
                            pos++;
                            continue;
                        }
                    }
                    // Hard break before pos. The overflowing character starts the next line.
                    vector.addElement(new String(chars, lineStart, pos - lineStart));
                    lineStart = pos;
                    spaceIdx = pos;
                }
                lineWidth = 0;
                // Recounts the width of the new line from its start through pos.
                for (int idx = lineStart; idx <= pos; idx++) {
                    lineWidth += charWidths[idx];
                }
                pos++;
                continue;
            }
            pos++;
        }
        // Adds the rest of the text as the last line if any remains.
        if (lineStart < text.length()) {
            vector.addElement(new String(chars, lineStart, chars.length - lineStart));
        }
        String result[] = new String[vector.size()];
        for (int k = 0; k < result.length; k++) {
            result[k] = (String) vector.elementAt(k);
        }
        
        vector.removeAllElements();
        return result;
    }
    
    /**
     * Key edges are computed here on repainted frames. Drawing is skipped while paused, but the
     * edges and deferred releases are still processed.
     */
    public final void paint(Graphics graphics) {
        newlyPressed = ~prevKeyState & keyState;
        newlyReleased = prevKeyState & ~keyState;
        prevKeyState = keyState;
        // Each drawing call resets the clip to the full 240×320 screen, and all coordinates in
        // this class assume that size.
        if (graphics != null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.clipRect(0, 0, 240, 320);
            if (!paused) {
                drawScreen(graphics);
                drawPauseOverlay(graphics);
            }
        }
        if (pendingRelease != 0) {
            keyState = 0;
        }
        pendingRelease = 0;
    }
    
    /**
     * Reads record 1 of the "tim" store if it exists, then saves at once so the store always holds
     * a record. On an exception the message is printed, the save is skipped, and any fields
     * already read stay changed.
     */
    private static final void loadParams() {
        System.out.println("loadParams");
        RecordStore store;
        try {
            // Opening with true creates the store when it is missing, in which case it has no
            // records and the defaults stay.
            if ((store = RecordStore.openRecordStore("tim", true)).getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                store.closeRecordStore();
                MainCanvas.readState(in);
                in.close();
            } else {
                store.closeRecordStore();
            }
            saveParams();
            return;
        } catch (Exception exception) {
            System.out.println("E:loadParams" + exception.getMessage());
        }
    }

    /**
     * Serializes everything first, then deletes and recreates the store so it holds a single
     * record. Exceptions are printed and otherwise ignored.
     */
    public static final void saveParams() {
        System.out.println("saveParams");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            MainCanvas.writeState(out);
            byte record[] = bytes.toByteArray();
            out.close();
            try {
                RecordStore.deleteRecordStore("tim");
            } catch (Exception exception1) {
            }
            RecordStore store;
            // A freshly created store normally has no records, so the record is added as record 1.
            if ((store = RecordStore.openRecordStore("tim", true)) != null) {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
                store.closeRecordStore();
            }
            return;
        } catch (Exception exception) {
            System.out.println("E:saveParams" + exception.getMessage());
        }
    }

    /**
     * True when the resource could be opened and read. loadImage ignores the result, so a missing
     * blob leaves a zero buffer and createImage then fails.
     */
    private static boolean hasResource(byte buffer[], String name) {
        if (readResource(buffer, name, 0) >= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Skips skip bytes of the classpath resource "/name", then reads until end of stream or until the
     * buffer is full. Returns the bytes read, or -1 on any exception, including a missing
     * resource.
     */
    public static int readResource(byte buffer[], String name, int skip) {
        try {
            // Any object's class can resolve the resource. The leading slash makes the path
            // absolute from the archive root.
            InputStream in = name.getClass().getResourceAsStream("/" + name);
            // skip may skip fewer bytes than asked, so it is called again until the full offset is
            // consumed.
            for (; skip > 0; skip -= in.skip(skip)) {
            }
            int count = 0;
            int read;
            // read may return fewer bytes than asked, so it loops until the buffer is full or the
            // stream ends.
            for (; count < buffer.length && (read = in.read(buffer, count, buffer.length - count)) >= 0; count += read) {
            }
            in.close();
            return count;
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Decodes length bytes at offset inside packed blob d<index>. Only one blob is kept in memory,
     * and it is reloaded only when index changes. For example, loadImage(56738, 268, 0) decodes bytes 56738
     * to 57005 of d0. Returns null if decoding fails.
     */
    public static final Image loadImage(int offset, int length, int index) {
        // Switching blobs drops the old array before allocating the new one. Calls that alternate
        // between indices read a blob every time.
        if (loadedImageIndex != index) {
            imageData = null;
            imageData = new byte[imageSizes[index]];
            hasResource(imageData, "d" + index);
            loadedImageIndex = index;
        }
        // createImage decodes the slice offset to offset + length - 1 of the cached blob.
        try {
            return Image.createImage(imageData, offset, length);
        } catch (Exception exception) {
            System.out.println("E loadImage2: " + offset + "|" + length);
        }
        return null;
    }

    /**
     * Commands are accepted but no action is taken for any of them.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == null || !displayable.equals(this)) {
            return;
        }
        if (command == null) {
            return;
        } else {
            return;
        }
    }
    
    /**
     * Builds the main menu labels and enters the splash screen. run later resets the state to 0
     * again.
     */
    private final void initialize() {
        initMenuLabels();
        setScreen(0);
    }

    private static void setScreen(int screen) {
        showScreen(screen, null, null);
    }
    
    /**
     * Enters the screen at step 0. The next update builds the screen, and drawing is skipped until
     * then.
     */
    private static void showScreen(int screen, String top, String bottom) {
        screenState = screen;
        screenStep = 0;
        needsRedraw = true;
        setCaptions(top, bottom);
    }
    
    /**
     * Builds the main menu. With an activation code there are 7 entries, and index 5 holds
     * strings[13] and index 6 strings[5]. Without one there are 6 entries, and updateMenu shifts
     * indices from 5 upward by one so the last entry still reaches case 6.
     */
    private static void initMenuLabels() {
        if (GMidlet.activationCode != null) {
            menuLabels = new String[7];
            menuLabels[5] = StringTable.strings[13];
            menuLabels[6] = StringTable.strings[5];
        } else {
            menuLabels = new String[6];
            menuLabels[5] = StringTable.strings[5];
        }
        menuLabels[0] = StringTable.strings[1];
        menuLabels[1] = StringTable.strings[2];
        menuLabels[2] = StringTable.strings[3];
        menuLabels[3] = StringTable.strings[4];
        menuLabels[4] = StringTable.strings[7];
    }

    /**
     * Record layout is vibrationOn, difficulty, then 10 pairs of (score int, date long), then
     * hasSavedGame. The saved game's bytes, with an int length prefix, follow only when hasSavedGame is set.
     * readState must follow the same field order.
     */
    private static void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(vibrationOn);
        out.writeInt(GameScreen.difficulty);
        for (int i = 0; i < highScores.length; i++) {
            out.writeInt(highScores[i]);
            out.writeLong(highScoreDates[i]);
        }
        
        out.writeBoolean(hasSavedGame);
        if (hasSavedGame) {
            out.writeInt(savedGame.length);
            for (int i = 0; i < savedGame.length; i++) {
                out.writeByte(savedGame[i]);
            }
        }
    }

    /**
     * Reads the fields in writeState's order. A record written in another layout throws, or loads
     * fields shifted into the wrong places.
     */
    private static void readState(DataInputStream in) throws IOException {
        vibrationOn = in.readBoolean();
        GameScreen.difficulty = in.readInt();
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = in.readInt();
            highScoreDates[i] = in.readLong();
        }
        
        hasSavedGame = in.readBoolean();
        // The byte count comes from the stream, where writeState wrote one.
        savedGame = new byte[hasSavedGame ? in.readInt() : 0];
        for (int j = 0; j < savedGame.length; j++) {
            savedGame[j] = in.readByte();
        }
        
    }
    
    /**
     * States 11, 12 and unknown values do nothing. The value -1 never reaches here because run
     * stops first.
     */
    private final void updateScreen(int elapsed) {
        switch (screenState) {
            case 0:
                updateSplash();
                return;
            
            case 1:
                updateLoading(elapsed, newlyPressed);
                return;
            
            case 2:
                updateMenu(newlyPressed);
                return;
            
            case 3:
                updateGame(elapsed, newlyPressed, keyState, newlyReleased);
                return;
            
            case 4:
                updateRanks();
                return;
            
            case 5:
                updateOptions();
                return;
            
            case 6:
                updateScores();
                return;
            
            case 7:
                updateHelp();
                return;
            
            case 8:
                updateAbout();
                return;
            
            case 9:
                updateExitConfirm();
                return;
            
            case 10:
                updatePauseMenu();
                return;
            
            case 11:
            case 12:
            default:
                return;
            
            case 13:
                updateExit();
                return;
            
            case 14:
                updateGameOver();
                return;
            
            case 22:
                updateDialog();
                return;
        }
    }
    
    /**
     * Nothing, captions included, is drawn until the screen has run its step 0 setup. States with
     * no draw method, 11 and 12, still get captions.
     */
    private final void drawScreen(Graphics graphics) {
        if (screenStep == 0) {
            return;
        }
        switch (screenState) {
            case 0:
                drawSplash(graphics);
                break;
            
            case 1:
                drawLoading(graphics);
                break;
            
            case 2:
                drawMenu(graphics);
                break;
            
            case 3:
                drawGame(graphics);
                break;
            
            case 4:
                drawRanks(graphics);
                break;
            
            case 5:
                drawOptions(graphics);
                break;
            
            case 6:
                drawScores(graphics);
                break;
            
            case 7:
                drawHelp(graphics);
                break;
            
            case 8:
                drawAbout(graphics);
                break;
            
            case 9:
                drawExitConfirm(graphics);
                break;
            
            case 10:
                drawPauseMenu(graphics);
                break;
            
            case 13:
                drawExitScreen(graphics);
                break;
            
            case 14:
                drawGameOverScreen(graphics);
                break;
            
            case 22:
                drawDialog(graphics);
                break;
        }
        if (screenStep != 0) {
            drawCaptions(graphics);
        }
    }
    
    /**
     * Replaces both caption bitmaps. A null string leaves that corner empty. Each call also asks
     * for a redraw.
     */
    public static void setCaptions(String top, String bottom) {
        if (topLabel != null) {
            topLabel.clear();
        }
        topLabel = null;
        if (bottomLabel != null) {
            bottomLabel.clear();
        }
        bottomLabel = null;
        topText = top;
        bottomText = bottom;
        if (topText != null) {
            topLabel = new BitmapFont(topText, 1);
        }
        if (bottomText != null) {
            bottomLabel = new BitmapFont(bottomText, 1);
        }
        needsRedraw = true;
    }

    /**
     * Top caption is anchored bottom-left at (1, 319), bottom caption bottom-right at (239, 319).
     */
    private static void drawCaptions(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (topText != null && topLabel != null) {
            topLabel.draw(graphics, 1, 319, 36);
        }
        if (bottomText != null && bottomLabel != null) {
            bottomLabel.draw(graphics, 239, 319, 40);
        }
    }

    /**
     * -1 marks that no game is paused, which help and options check to choose where Back leads.
     */
    private void clearSavedState() {
        savedScreenState = -1;
        savedScreenStep = -1;
    }
    
    /**
     * Drops the running game and returns to the main menu.
     */
    public final void returnToMenu() {
        gameScreen = null;
        needsRedraw = true;
        clearSavedState();
        showScreen(2, StringTable.strings[41], null);
    }
    
    /**
     * Snapshots the current screen, step and captions so pause menu item 0 can restore them
     * unchanged, then opens the pause menu with its cursor on the first item.
     */
    public final void saveScreenState() {
        savedScreenState = screenState;
        savedScreenStep = screenStep;
        savedTopText = topText;
        savedBottomText = bottomText;
        pauseIndex = 0;
        showScreen(10, StringTable.strings[41], null);
    }
    
    /**
     * Step 0 loads the background, title and captions and reads the saved settings. After that,
     * confirm (bits 0x1090) turns sound on and Back (0x20) turns it off, and either one moves on
     * to loading.
     */
    private static void updateSplash() {
        if (screenStep == 0) {
            backgroundImage = loadImage(7286, 1155, 0);
            needsRedraw = true;
            screenStep++;
            titleText = new BitmapFont(StringTable.strings[59], 1);
            setCaptions(StringTable.strings[44], StringTable.strings[45]);
            loadParams();
            return;
        }
        if ((newlyPressed & 0x10b0) != 0) {
            if ((newlyPressed & 0x1090) != 0) {
                soundOn = true;
            } else {
                soundOn = false;
            }
            showScreen(1, null, null);
            titleText = null;
            needsRedraw = true;
        }
    }
    
    public static int introTimer;
    /**
     * Step 0 shows the large image and starts a 3000 ms timer. Step 1 creates the sound system and
     * starts track 0 if sound is on, then falls through to the countdown in the same frame. Once
     * the timer runs out, any newly pressed key opens the main menu.
     */
    private static void updateLoading(int elapsed, int keys) {
        if (screenStep == 0) {
            backgroundImage = null;
            backgroundImage = loadImage(8441, 32698, 0);
            introTimer = 3000;
            needsRedraw = true;
            screenStep++;
            return;
        }
        if (screenStep == 1) {
            SoundManager.create();
            if (soundOn) {
                SoundManager.enableSound();
                SoundManager.play(0);
            } else {
                SoundManager.disableSound();
            }
            titleText = new BitmapFont(StringTable.strings[0], 1);
            needsRedraw = true;
            screenStep++;
        }
        // After expiry the timer keeps going negative, and drawLoading uses that value to blink
        // the prompt.
        introTimer -= elapsed;
        if (introTimer > 0) {
            return;
        } else {
            needsRedraw = true;
            // The background is released here because updateMenu reloads its own when the field is
            // null.
            if (keys != 0) {
                showScreen(2, StringTable.strings[41], null);
                backgroundImage = null;
                System.gc();
                return;
            }
            return;
        }
    }
    
    /**
     * Step 0 starts track 0, loads only the images still missing, and rebuilds the labels with the
     * cursor at savedMenuIndex. Later frames move the cursor and open the chosen screen on
     * confirm.
     */
    private final void updateMenu(int keys) {
        if (screenStep == 0) {
            SoundManager.play(0);
            if (backgroundImage == null) {
                backgroundImage = loadImage(41139, 15599, 0);
            }
            if (scrollImage == null) {
                scrollImage = loadImage(56738, 268, 0);
                cursorImage = loadImage(57006, 558, 0);
                titleImage = loadImage(57564, 9295, 0);
                footerImage = loadImage(66859, 117, 0);
            }
            initMenuLabels();
            setMenuItems(menuLabels, savedMenuIndex);
            setCaptions(StringTable.strings[41], null);
            needsRedraw = true;
            screenStep++;
            return;
        }
        moveMenuCursor();
        // Confirm bits 0x1090 come from keyMask: key '5' (4096), code -5 (128) and code -6 (16).
        if ((keys & 0x1090) != 0) {
            int item = menuIndex;
            savedMenuIndex = menuIndex;
            System.out.println("item=" + item);
            // Without an activation code the menu has no entry at index 5, so the last entry is
            // shifted to case 6.
            if (item >= 5 && GMidlet.activationCode == null) {
                item++;
            }
            System.out.println("item=" + item);
            switch (item) {
                case 0:
                    showScreen(4, StringTable.strings[41], StringTable.strings[42]);
                    break;
                
                case 1:
                    showScreen(6, null, StringTable.strings[42]);
                    break;
                
                case 2:
                    showScreen(5, StringTable.strings[43], StringTable.strings[42]);
                    break;
                
                case 3:
                    showScreen(7, null, StringTable.strings[42]);
                    break;
                
                case 4:
                    showScreen(8, null, StringTable.strings[42]);
                    break;
                
                case 5:
                    showScreen(13, null, null);
                    break;
                
                case 6:
                    showScreen(GMidlet.activationCode == null ? 14 : 9, StringTable.strings[44], StringTable.strings[45]);
                    break;
                
                default:
                    break;
            }
            needsRedraw = true;
        }
    }
    
    /**
     * Step 0 stops the menu sound and creates the GameScreen. After that each frame passes the
     * elapsed time and key masks to it and asks for a repaint.
     */
    private final void updateGame(int elapsed, int pressed, int held, int released) {
        if (screenStep == 0) {
            SoundManager.stopAll();
            gameScreen = new GameScreen(this);
            // Rank r starts at level r - 1. A selectedRank of 0, the saved-game entry, leaves
            // GameScreen.level unchanged.
            if (selectedRank > 0) {
                GameScreen.level = selectedRank - 1;
            }
            screenStep++;
            needsRedraw = true;
            return;
        }
        if (gameScreen != null) {
            gameScreen.update(elapsed, pressed, held, released);
            needsRedraw = true;
        }
    }
    
    private static void drawSplash(Graphics graphics) {
        graphics.setColor(0x5a0000);
        graphics.fillRect(0, 0, 240, 320);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 120, 80, 3);
        }
        if (titleText != null) {
            titleText.draw(graphics, 120, 160, 17);
        }
    }
    
    /**
     * Until the timer runs out only the image is drawn.
     */
    private static void drawLoading(Graphics graphics) {
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 120, 160, 3);
        }
        // Java's remainder keeps the sign of a negative timer, so the prompt shows in the first
        // 300 ms of each second after expiry. At -250 it shows, at -450 it hides, and at -1100 the
        // remainder is -100 and it shows again.
        if (introTimer < 0 && introTimer % 1000 > -300 && titleText != null) {
            titleText.draw(graphics, 120, 288, 33);
        }
    }
    
    /**
     * Menu rows are centred between 2 pixels below the title image and y 300.
     */
    private final void drawMenu(Graphics graphics) {
        drawBackground(graphics);
        int y;
        if (titleImage != null) {
            graphics.drawImage(titleImage, 120, y = 2, 17);
            y += titleImage.getHeight();
            y++;
            y++;
        } else {
            y = 2;
        }
        drawMenuItems(graphics, y, 300);
    }
    
    /**
     * The game draws the whole frame itself.
     */
    private static void drawGame(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (gameScreen != null) {
            gameScreen.paint(graphics);
        }
    }

    /**
     * Rebuilds the bitmap for every label and puts the cursor at index. Callers keep index within
     * range, and moveMenuCursor resets it otherwise.
     */
    private static void setMenuItems(String labels[], int index) {
        if (menuItems != null) {
            for (int i1 = 0; i1 < menuItems.length; i1++) {
		menuItems[i1] = null;
	    }
	    menuItems = null;
	}
	menuItems = new BitmapFont[labels.length];
	for (int j = 0; j < menuItems.length; j++) {
	    menuItems[j] = new BitmapFont(labels[j], 0);
	}
	
        menuIndex = index;
    }
    
    /**
     * Moves the cursor one row without wrapping. An out-of-range index is reset to 0 first. Up is
     * code -1 or key '2' (0x201) and down is code -2 or key '8' (0x8002).
     */
    private static void moveMenuCursor() {
        if (menuItems == null) {
            return;
        }
        if (menuIndex < 0 || menuIndex >= menuItems.length) {
            menuIndex = 0;
        }
        if ((newlyPressed & 0x201) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
                needsRedraw = true;
                return;
            }
            return;
        }
        if ((newlyPressed & 0x8002) != 0 && menuIndex < menuItems.length - 1) {
            menuIndex++;
            needsRedraw = true;
            return;
        }
        return;
    }
    
    private static void drawMenuItems(Graphics graphics, int top, int bottom) {
        drawMenuList(graphics, top, bottom);
    }
    
    /**
     * Draws as many rows as fit between y j and y k, centred in that band. The window of rows
     * keeps menuIndex near the middle and is clamped at both ends.
     */
    private static void drawMenuList(Graphics graphics, int j, int k) {
	if (menuItems == null) {
	    return;
	}
	int lineHeight = menuItems[0].getLineHeight() + 1;
	int count;
	// For example, with 20-pixel rows between 60 and 300, (241 / 20) gives 12 rows, or fewer if
	// the menu is shorter.
	if ((count = (k - j + 1) / lineHeight) > menuItems.length) {
	    count = menuItems.length;
	}
	int y = j + (k - j - (lineHeight * count - 1)) / 2;
	int first;
	// With 14 items, 12 rows and menuIndex 10, the first row would be 5, but 5 + 12 passes the
	// end, so it is clamped to 2 and rows 2 to 13 are shown.
	if ((first = Math.max(0, menuIndex - count / 2)) + count >= menuItems.length) {
	    first = menuItems.length - count;
	}
	// k is reused as half a line height so the cursor images sit at the row's vertical centre.
	k = menuItems[0].getLineHeight() / 2;
	for (int row = 0; row < count; row++) {
	    menuItems[row + first].draw(graphics, 120, y, 17);
	    if (row + first == menuIndex) {
		// The two cursor images sit half the text width plus a quarter of the cursor width to the
		// left and right of centre.
		j = menuItems[row + first].getTextWidth() / 2 + cursorImage.getWidth() / 4;
		graphics.drawImage(cursorImage, 120 - j, y + k, 10);
		graphics.drawImage(cursorImage, 120 + j, y + k, 6);
	    }
	    y += lineHeight;
	}
	
	// Up arrow when rows are hidden above, down arrow when rows are hidden below.
	drawScrollArrows(graphics, first > 0, first >= 0 && first < menuItems.length - count);
    }
    
    private static void drawScrollArrows(Graphics graphics, boolean up, boolean down) {
        drawScrollArrowsAt(graphics, up, down, 320);
    }
    
    /**
     * scrollImage holds both arrows side by side. When only one is needed, a half-width clip
     * centred at x 120 shows either the left half (up) or the right half (down), by shifting the
     * image left by half its width for down.
     */
    private static void drawScrollArrowsAt(Graphics graphics, boolean up, boolean down, int height) {
        if (!up && !down || scrollImage == null) {
            return;
        }
        int bottom = height - 1;
        int arrowY;
        // On a full-height screen the arrows sit at least 20 pixels above the bottom edge.
        if (height == 320) {
            arrowY = bottom - Math.max(20, scrollImage.getHeight());
        } else {
            arrowY = bottom - scrollImage.getHeight();
        }
        if (up && down) {
            graphics.drawImage(scrollImage, 120, arrowY, 17);
            return;
        }
        int halfWidth;
        graphics.setClip(120 - (halfWidth = scrollImage.getWidth() / 2) / 2, arrowY, halfWidth, scrollImage.getHeight());
        graphics.drawImage(scrollImage, 120 - halfWidth / 2 - (up ? 0 : halfWidth), arrowY, 20);
        graphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Also drops titleText, so callers that want a title set it again after this.
     */
    public static void clearList() {
        titleText = null;
        if (listItems == null) {
            return;
        }
        for (int i = 0; i < listItems.length; i++) {
            listItems[i] = null;
        }
        
        listItems = null;
    }
    
    /**
     * Text is wrapped to 228 pixels in font 1. Scroll and page size are reset, so the next draw
     * recalculates how many lines fit.
     */
    public static void setList(String caption, String text) {
        clearList();
        if (caption != null) {
            titleText = new BitmapFont(caption, 0);
        }
        String[] lines;
        listItems = new BitmapFont[(lines = wrapText(text, 228, 1)).length];
        for (int i1 = 0; i1 < listItems.length; i1++) {
            listItems[i1] = new BitmapFont(lines[i1], 1);
        }
        
        listScroll = 0;
        listVisible = 0;
    }
    
    /**
     * Scrolls by a full page of lines. It does nothing when everything fits on one page, and it
     * never scrolls past the last page start.
     */
    static void scrollList(BitmapFont[] lines, int page) {
        if (lines == null) {
            return;
        }
        // A list that fits on one page never scrolls.
        if (listScroll == 0 && listScroll + page >= lines.length) {
            return;
        }
        // Scrolling up below 0 clamps to the top and returns without a redraw.
        if ((newlyPressed & 0x201) != 0) {
            listScroll -= page;
            if (listScroll < 0) {
                listScroll = 0;
                return;
            }
            needsRedraw = true;
            return;
        }
        // Scrolling down stops once the next page would start past the last line.
        if ((newlyPressed & 0x8002) != 0 && listScroll + page < lines.length) {
            listScroll += page;
            needsRedraw = true;
            return;
        } else {
            return;
        }
    }
    
    private final void drawBackdropAndTitle(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
    }
    
    /**
     * The title is bottom-anchored just above listBaseY, with footerImage below it as a divider.
     * Neither is drawn without a title.
     */
    private static void drawTitle(Graphics graphics) {
        if (titleText != null) {
            titleText.draw(graphics, 120, listBaseY - 1, 33);
            graphics.drawImage(footerImage, 120, listBaseY, 17);
        }
    }
    
    private void drawHelp(Graphics graphics) {
        drawListScreenBody(graphics);
    }
    
    /**
     * List text starts one font-0 line and 4 pixels below the divider and ends at y 300.
     */
    private final void drawListScreenBody(Graphics graphics) {
        if (screenStep == 0) {
            return;
        }
        drawBackdropAndTitle(graphics);
        drawList(graphics, 120, listBaseY + BitmapFont.lineHeightOf(0) + 4, 300, 1);
    }
    
    private static void drawList(Graphics graphics, int x, int top, int bottom, int anchor) {
        drawListPage(graphics, x, top, bottom, anchor, 320);
    }
    
    /**
     * Draws one page of listItems from listScroll, centred in the top to bottom band. Shorter
     * lists are also centred within the page. Null entries are skipped but still take up a row,
     * which keeps the score table's columns aligned.
     */
    public static void drawListPage(Graphics graphics, int x, int top, int bottom, int anchor, int height) {
	if (listItems == null || listItems[0] == null) {
	      return;
	  }
	int lineHeight = listItems[0].getLineHeight() + 1;
	// The page size is fixed by the first draw after a reset, so later draws with other bounds
	// reuse it.
	if (listVisible == 0) {
	    listVisible = (bottom - top + 1) / lineHeight;
	}
	// Centres the full page block. With 200 pixels of space and 9 rows of 21 pixels, it starts 6
	// pixels lower.
	int y = top + (bottom - top - listVisible * lineHeight + 1 >> 1);
	// With 3 lines on a 9-line page, the text moves down another three rows' height.
	if (listItems.length < listVisible) {
	    y += (listVisible - listItems.length) * lineHeight / 2;
	}
	int line = listScroll;
	int shown = 0;
	for (; line < listItems.length && shown < listVisible; line++) {
	    if (listItems[line] != null) {
		// Keeps only the caller's horizontal anchor bits (1, 4 or 8) and forces top alignment.
		listItems[line].draw(graphics, x, y, 0x10 | 0xd & anchor);
	    }
	    y += lineHeight;
            shown++;
	}
	
	// The down arrow shows while more lines follow the current page.
	drawScrollArrowsAt(graphics, listScroll > 0, listScroll >= 0 && listScroll < listItems.length - listVisible, height);
    }
    
    /**
     * Shows the wrapped help text. Back returns to the pause menu when a game is paused, otherwise
     * to the main menu.
     */
    private final void updateHelp() {
        if (screenStep == 0) {
            setList(StringTable.strings[4], StringTable.strings[64]);
            setCaptions(null, StringTable.strings[42]);
            screenStep++;
            return;
        }
        scrollList(listItems, listVisible);
        if ((newlyPressed & 0x20) != 0) {
            clearList();
            showScreen(savedScreenState < 0 ? 2 : 10, StringTable.strings[41], null);
            return;
        }
    }
    
    /**
     * Shows a question. Confirm stops sound and sets state -1, which ends the run loop, saves and
     * exits. Back returns to the main menu.
     */
    private static void updateExitConfirm() {
        if (screenStep == 0) {
            setList(StringTable.strings[5], StringTable.strings[60]);
            setCaptions(StringTable.strings[44], StringTable.strings[45]);
            screenStep++;
            return;
        }
        scrollList(listItems, listVisible);
        if ((newlyPressed & 0x1090) != 0) {
            SoundManager.stopAll();
            clearList();
            showScreen(-1, null, null);
        }
        if ((newlyPressed & 0x20) != 0) {
            clearList();
            showScreen(2, StringTable.strings[41], null);
            return;
        }
    }
    
    private void drawExitConfirm(Graphics graphics) {
        drawListScreenBody(graphics);
    }
    
    /**
     * Shows the about text with the version and resets the code entry. On later frames at most one
     * digit key per frame is appended. Input longer than strings[70] starts over, and an exact
     * match sets codeUnlocked.
     */
    private static void updateAbout() {
        if (screenStep == 0) {
            setList(StringTable.strings[7], StringTable.strings[65] + "\n" + StringTable.strings[66] + GMidlet.version + "\n" + StringTable.strings[68]);
            setCaptions(null, StringTable.strings[42]);
            screenStep++;
            enteredCode = "";
            return;
        }
        scrollList(listItems, listVisible);
        if ((newlyPressed & 0x20) != 0) {
            clearList();
            showScreen(2, StringTable.strings[41], null);
        }
        // Bits 0x3ff00 cover keys '0' to '9'. When several digits arrive in one frame, only the
        // first in this chain counts.
        if (codeUnlocked || (newlyPressed & 0x3ff00) == 0) {
            return;
        }
        if ((newlyPressed & 0x20000) != 0) {
            enteredCode = enteredCode + "0";
        } else
        if ((newlyPressed & 0x100) != 0) {
            enteredCode = enteredCode + "1";
        } else
        if ((newlyPressed & 0x200) != 0) {
            enteredCode = enteredCode + "2";
        } else
        if ((newlyPressed & 0x400) != 0) {
            enteredCode = enteredCode + "3";
        } else
        if ((newlyPressed & 0x800) != 0) {
            enteredCode = enteredCode + "4";
        } else
        if ((newlyPressed & 0x1000) != 0) {
            enteredCode = enteredCode + "5";
        } else
        if ((newlyPressed & 0x2000) != 0) {
            enteredCode = enteredCode + "6";
        } else
        if ((newlyPressed & 0x4000) != 0) {
            enteredCode = enteredCode + "7";
        } else
        if ((newlyPressed & 0x8000) != 0) {
            enteredCode = enteredCode + "8";
        } else
        if ((newlyPressed & 0x10000) != 0) {
            enteredCode = enteredCode + "9";
        }
        if (enteredCode.length() > StringTable.strings[70].length()) {
            enteredCode = "";
        } else
        if (enteredCode.equals(StringTable.strings[70])) {
            codeUnlocked = true;
        }
        needsRedraw = true;
    }
    
    /**
     * The unlock marker is a red frame with strings[69] drawn at the top-left corner.
     */
    private void drawAbout(Graphics graphics) {
        drawListScreenBody(graphics);
        if (codeUnlocked) {
            graphics.setColor(0xff0000);
            graphics.drawRect(5, 5, 230, 310);
            graphics.drawString(StringTable.strings[69], 0, 0, 20);
        }
    }
    
    /**
     * Step 0 builds the pause menu with the cursor at pauseIndex. On confirm the chosen item acts,
     * and any index outside 0 to 2 drops the game and goes back to the main menu.
     */
    private final void updatePauseMenu() {
        if (screenStep == 0) {
            screenStep++;
            needsRedraw = true;
            setMenuItems(pauseLabels, pauseIndex);
            return;
        }
        moveMenuCursor();
        if ((newlyPressed & 0x1090) != 0) {
            pauseIndex = menuIndex;
            switch (pauseIndex) {
                default:
                    gameScreen = null;
                    needsRedraw = true;
                    clearSavedState();
                    showScreen(2, StringTable.strings[41], null);
                    break;
		
                // Restores the saved screen and step directly instead of through showScreen, so
                // the existing GameScreen continues without running step 0 again.
                case 0:
                    screenState = savedScreenState;
                    screenStep = savedScreenStep;
                    clearSavedState();
                    needsRedraw = true;
                    setCaptions(savedTopText, savedBottomText);
                    return;
		
                // Options and help keep savedScreenState, so their Back leads back to this pause
                // menu.
                case 1:
                    showScreen(5, StringTable.strings[41], StringTable.strings[42]);
                    break;
		
                case 2:
                    showScreen(7, null, StringTable.strings[42]);
                    break;
	    
            }
        }
        
        return;
    }
    
    /**
     * With a game, the frozen game frame is drawn and the menu sits in a band from y 80 to y 240.
     * Without one, only the title and the menu are drawn.
     */
    private final void drawPauseMenu(Graphics graphics) {
        if (gameScreen != null) {
            gameScreen.paint(graphics);
            graphics.setClip(0, 0, 240, 320);
            drawBorderBands(graphics, 80, 160);
            drawMenuList(graphics, 80, 240);
            return;
        } else {
            drawTitle(graphics);
            drawMenuItems(graphics, listBaseY, 280);
            return;
        }
    }
    
    /**
     * Fills the band and centres footerImage on its top and bottom edges. The bottom-left anchor
     * puts the image's bottom half its height below the band top, and the top-left anchor does the
     * same at the band bottom.
     */
    private static void drawBorderBands(Graphics graphics, int top, int height) {
        graphics.setColor(0x5a0000);
        graphics.fillRect(0, top, 240, height);
        if (footerImage != null) {
            int half = footerImage.getHeight() / 2;
            graphics.drawImage(footerImage, 0, top + half, 36);
            graphics.drawImage(footerImage, 0, top + height - half, 20);
        }
    }
    
    /**
     * Lists the 13 ranks, with an extra entry first while a game is saved. rank and selectedRank count
     * ranks from 1 in both layouts. Ranks above levelReached + 1 are locked: they show no confirm
     * caption and cannot be chosen.
     */
    private final void updateRanks() {
        if (screenStep == 0) {
            screenStep++;
            selectedRank = 0;
            titleText = new BitmapFont(StringTable.strings[1], 0);
            if (hasSavedGame) {
                rankLabels = new String[14];
                rankLabels[0] = StringTable.strings[11];
                for (int i = 0; i < 13; i++) {
                    rankLabels[1 + i] = StringTable.strings[14 + i];
                }
            
            } else {
                rankLabels = new String[13];
                for (int j = 0; j < 13; j++) {
                    rankLabels[0 + j] = StringTable.strings[14 + j];
                }
            }
            setMenuItems(rankLabels, selectedRank);
            setCaptions(StringTable.strings[41], StringTable.strings[42]);
            return;
        }        
        // When the cursor moves, the confirm caption is hidden on locked ranks.
        int l = menuIndex;
        moveMenuCursor();
        if (l != menuIndex) {
            int rank = menuIndex;
            
            if (!hasSavedGame) {rank++;}
            
            // With a saved game, index 0 gives rank 0, so the resume entry is never locked.
            if (rank - 1 > levelReached) {
                setCaptions(null, StringTable.strings[42]);
            } else {
                setCaptions(StringTable.strings[41], StringTable.strings[42]);
            }
        }
        if ((newlyPressed & 0x20) != 0) {
            showScreen(2, StringTable.strings[41], null);
            return;
        }
        // selectedRank keeps the rank after this, and updateGame and the dialog use it to set the
        // start level.
        if ((newlyPressed & 0x1090) != 0) {
            selectedRank = menuIndex;
            if (!hasSavedGame) {selectedRank++;}
            
            if (selectedRank - 1 > levelReached) {
                return;
            }
            // While a game is saved a real rank first goes through the dialog (22). Accepting it there
            // drops the saved game and starts a new one.
            if (hasSavedGame && menuIndex >= 1) {
                showScreen(22, StringTable.strings[44], StringTable.strings[45]);
            } else {
                showScreen(3, null, null);
            }
            needsRedraw = true;
        }

        
        return;
    }
    
    private final void drawRanks(Graphics graphics) {
        drawMenuPage(graphics);
    }
    
    private final void drawMenuPage(Graphics graphics) {
        drawBackground(graphics);
        drawTitle(graphics);
        drawMenuItems(graphics, listBaseY + BitmapFont.lineHeightOf(0) + 2, 300);
    }
    
    /**
     * Tiles the background from x 0 across the 240-pixel width, top-aligned.
     */
    private static void drawBackground(Graphics graphics) {
        if (backgroundImage != null) {
            for (int i = 0; i < 240; i += backgroundImage.getWidth()) {
                graphics.drawImage(backgroundImage, i, 0, 20);
            }
            
        }
    }
    
    /**
     * Shows the question about the saved game. Confirm discards it and starts the game at the rank
     * chosen before. Back returns to the rank list, which resets that choice.
     */
    private static void updateDialog() {
        if (screenStep == 0) {
            setList(StringTable.strings[12], StringTable.strings[58]);
            setCaptions(StringTable.strings[44], StringTable.strings[45]);
            screenStep++;
            return;
        }
        scrollList(listItems, listVisible);
        if ((newlyPressed & 0x1090) != 0) {
            clearList();
            hasSavedGame = false;
            showScreen(3, null, null);
        }
        if ((newlyPressed & 0x20) != 0) {
            clearList();
            showScreen(4, StringTable.strings[41], null);
            return;
        }
    }
    
    private final void drawDialog(Graphics graphics) {
        drawListScreenBody(graphics);
    }
    
    /**
     * Step 0 builds the option labels with the cursor on the first row. Confirm toggles sound,
     * toggles vibration or cycles difficulty, then the labels are rebuilt with the cursor kept on
     * the same row.
     */
    private final void updateOptions() {
        if (screenStep == 0) {
            screenStep++;
            needsRedraw = true;
            optionIndex = 0;
            titleText = new BitmapFont(StringTable.strings[3], 0);
            // From the pause menu only sound and vibration are listed, so difficulty cannot change
            // during a game.
            optionLabels = new String[savedScreenState < 0 ? 3 : 2];
            refreshOptionLabels();
            return;
        }
        moveMenuCursor();
        if ((newlyPressed & 0x1090) != 0) {
            optionIndex = menuIndex;
            switch (menuIndex) {
                default:
                    break;
                
                case 0:
                    soundOn = !soundOn;
                    if (!soundOn) {
                        SoundManager.stopAll();
                        SoundManager.disableSound();
                    } else {
                        SoundManager.enableSound();
                        SoundManager.play(0);
                    }
                    break;
                
                case 1:
                    vibrationOn = !vibrationOn;
                    if (!vibrationOn) {
                        SoundManager.stopVibrate();
                    } else {
                        SoundManager.vibrate();
                    }
                    break;
                
                case 2:
                    // Cycles through difficulties 0, 1, 2 and back to 0.
                    if (++GameScreen.difficulty >= difficultyNames.length) {
                        GameScreen.difficulty = 0;
                    }
                    break;
            }
            refreshOptionLabels();
        }
        if ((newlyPressed & 0x20) != 0) {
            // Back returns to wherever options were opened from. Returning to a paused game stops
            // the sound first.
            if (savedScreenState < 0) {
                showScreen(2, StringTable.strings[41], null);
                return;
            } else {
                SoundManager.stopAll();
                showScreen(10, StringTable.strings[41], null);
                return;
            }
        }
    }
    
    /**
     * Each label is its name plus strings[9] or strings[10], chosen by the flag, or plus the
     * difficulty name. The menu is then rebuilt.
     */
    private void refreshOptionLabels() {
        if (optionLabels != null) {
            optionLabels[0] = StringTable.strings[8] + StringTable.strings[soundOn ? 9 : 10];
            optionLabels[1] = StringTable.strings[82] + StringTable.strings[vibrationOn ? 9 : 10];
            if (optionLabels.length >= 3) {
                optionLabels[2] = StringTable.strings[83] + difficultyNames[GameScreen.difficulty];
            }
            setMenuItems(optionLabels, optionIndex);
            needsRedraw = true;
        }
    }
    
    private final void drawOptions(Graphics graphics) {
        drawMenuPage(graphics);
    }

    /**
     * Step 0 builds three columns per row: day, month and score. Step 1 shows them, and confirm
     * asks whether to reset. Step 2 handles that question: confirm wipes the table, drops
     * the saved game and saves, then the table is rebuilt at step 0.
     */
    private static void updateScores() {
        switch (screenStep) {
            case 0:
                clearList();
                // The day column lives in listItems so scrollList and drawScores can page it like
                // any other list.
                listItems = new BitmapFont[dateTexts.length];
                titleText = new BitmapFont(StringTable.strings[2], 0);
                Calendar calendar = Calendar.getInstance();
                for (int j = 0; j < dateTexts.length; j++) {
		    dateTexts[j] = null;
		    scoreTexts[j] = null;
		    if (highScores[j] > 0) {
			calendar.setTime(new Date(highScoreDates[j]));
			// Fields 2 and 5 of Calendar are MONTH, counted from 0, and DAY_OF_MONTH.
			int month = calendar.get(2);
			int day = calendar.get(5);
			listItems[j] = new BitmapFont("" + day, 1);
			// The month text is drawn at the same x as the day, so leading spaces put it to the
			// right of the day.
			dateTexts[j] = new BitmapFont("    " + monthNames[month], 1);
			String digits;
			// Left-pads the score with zeros to four digits, so 42 becomes "0042". Longer scores
			// are left unchanged.
			for (digits = "" + highScores[j]; digits.length() < 4; digits = "0" + digits) {
			}
			scoreTexts[j] = new BitmapFont(digits, 1);
		    } else {
			// Empty slots leave the day null, which drawListPage skips while keeping the row.
			dateTexts[j] = new BitmapFont("--", 1);
			scoreTexts[j] = new BitmapFont("---", 1);
		    }
		}
                listScroll = 0;
                listVisible = 0;
                setCaptions(StringTable.strings[84], StringTable.strings[42]);
                screenStep++;
                needsRedraw = true;
                return;
            
            case 1:
                scrollList(listItems, listVisible);
                if ((newlyPressed & 0x1090) != 0) {
                    clearList();
                    // The question replaces the day column in listItems, and step 2 draws it as an
                    // ordinary list.
                    setList(StringTable.strings[63], StringTable.strings[61]);
                    setCaptions(StringTable.strings[44], StringTable.strings[45]);
                    screenStep++;
                }
                if ((newlyPressed & 0x20) != 0) {
                    clearList();
                    showScreen(2, StringTable.strings[41], null);
                    return;
                }
                break;
            
            case 2:
                if ((newlyPressed & 0x1090) != 0) {
                    // Either answer sets step 0, so the next frame rebuilds the table, cleared or
                    // unchanged.
                    setCaptions(StringTable.strings[84], StringTable.strings[42]);
                    screenStep = 0;
                    for (int k = 0; k < highScores.length; k++) {
                        highScores[k] = 0;
                        highScoreDates[k] = 0L;
                    }
                    
                    hasSavedGame = false;
                    saveParams();
                }
                if ((newlyPressed & 0x20) != 0) {
                    setCaptions(StringTable.strings[84], StringTable.strings[42]);
                    clearList();
                    screenStep = 0;
                }
                return;
        }
    }
    
    /**
     * Draws the three score columns with one drawList call each, by pointing listItems at each
     * column in turn. They share listScroll and listVisible, so their rows line up. Days and
     * months are left-anchored at x 4 and scores right-anchored at x 236.
     */
    private void drawScores(Graphics graphics) {
        switch (screenStep) {
            default:
                break;
            
            case 1:
                drawBackdropAndTitle(graphics);
                BitmapFont days[] = listItems;
                drawList(graphics, 4, listBaseY + BitmapFont.lineHeightOf(0) + 4, 300, 4);
                listItems = dateTexts;
                drawList(graphics, 4, listBaseY + BitmapFont.lineHeightOf(0) + 4, 300, 4);
                listItems = scoreTexts;
                drawList(graphics, 236, listBaseY + BitmapFont.lineHeightOf(0) + 4, 300, 8);
                // The day column goes back into listItems because scrollList and clearList work on
                // that field.
                listItems = days;
                return;
            
            case 2:
                drawListScreenBody(graphics);
                return;
        }
    }

    /**
     * Inserts score into the descending table and drops the last entry. A score equal to an
     * existing one goes below it. A score that beats no entry is not recorded.
     */
    static void recordScore(int score) {
        // For example, with [500, 300, 0, ...] a score of 300 is not below 500 or 300, so it goes
        // into slot 2 and later entries move down. Scores that beat nothing, such as 0 against a
        // full table, are not recorded.
        for (int k = 0; k < highScores.length; k++) {
            if (highScores[k] < score) {
                for (int j = highScores.length - 1; j > k; j--) {
                    highScores[j] = highScores[j - 1];
                    highScoreDates[j] = highScoreDates[j - 1];
                }
                highScores[k] = score;
                highScoreDates[k] = Calendar.getInstance().getTime().getTime();
                return;
            }
        }
        return;
    }
    
    /**
     * Step 0 calls beginActivation and returns to the menu unless dialogResult was set during that
     * call. Steps 1 and 2 show a message until Back is pressed. Step 3 calls finishActivation and
     * shows the activation code. Step 4 returns to the menu on Back.
     */
    private static void updateExit() {
        switch (screenStep) {
            default:
                break;
            
            case 0: // '\0'
                dialogResult = false;
                GMidlet.instance.beginActivation();
                if (!dialogResult) {
                    showScreen(2, StringTable.strings[41], null);
                    return;
                }
                screenStep++;
                return;
                
            case 1: // '\001'
                setList(null, StringTable.strings[56]);
                setCaptions(null, StringTable.strings[47]);
                screenStep++;
                needsRedraw = true;
                
            // Step 1 has no break, so the scroll and Back check also run in the frame that builds
            // the text.
            case 2: // '\002'
                scrollList(listItems, listVisible);
                if ((newlyPressed & 0x20) != 0) {
                    clearList();
                    screenStep++;
                }
                break;
            
            // The code is appended to strings[57] after finishActivation returns.
            case 3: // '\003'
                GMidlet.instance.finishActivation();
                setList(StringTable.strings[13], new StringBuffer().append(StringTable.strings[57]).append(GMidlet.activationCode).toString());
                setCaptions(null, StringTable.strings[42]);
                screenStep++;
                needsRedraw = true;
                return;
                
            case 4: // '\004'
                scrollList(listItems, listVisible);
                if ((newlyPressed & 0x20) != 0) {
                    clearList();
                    showScreen(2, null, null);
                }
                break;
        }
    }
    
    private final void drawExitScreen(Graphics graphics) {
        drawListScreenBody(graphics);
    }
    
    private final void drawGameOverScreen(Graphics graphics) {
        drawListScreenBody(graphics);
    }

    /**
     * Reached from the last main-menu item when no activation code is set. Confirm goes to screen
     * 13 and Back goes to the exit question (9). It asks for a redraw every frame.
     */
    private static void updateGameOver() {
        if (screenStep == 0) {
            // After this, the next main menu build has 7 entries, so the last entry leads to
            // screen 9 instead of here.
            GMidlet.activationCode = StringTable.strings[99];
            setList(StringTable.strings[63], StringTable.strings[98]);
            setCaptions(StringTable.strings[44], StringTable.strings[45]);
            screenStep++;
            needsRedraw = true;
            return;
        }
        scrollList(listItems, listVisible);
        needsRedraw = true;
        if ((newlyPressed & 0x1090) != 0) {
            showScreen(13, null, null);
        }
        if ((newlyPressed & 0x20) != 0) {
            showScreen(9, StringTable.strings[44], StringTable.strings[45]);
            return;
        }
    }
}
