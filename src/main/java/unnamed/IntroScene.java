/*
 * Runs the start-up scene in stages: an optional two-step touch tutorial, a sound on/off prompt,
 * then the title screen with its main menu and sub-lists. update reads keys and moves through the
 * stages by setting ready and then gameStarted, and drives the menuCursor list stack. paint draws
 * whichever stage is current and, on the title, also advances a small star particle effect. The
 * overridden hooks paintLevel, isLevelVisible and paintItemOverlay take a list-stack index or a
 * row and draw the two scrolling text pages and the save-slot timestamps. Scroll state is split
 * between them: update sets step and wait counters, and paintLevel moves the text, so both must
 * run each frame for scrolling to advance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class IntroScene extends BaseScene {
    /**
     * Static, so once the sound prompt has been answered it stays answered for every later
     * instance; only the static initializer sets it back to false.
     */
    public static boolean gameStarted = false;
    /**
     * 0 waits for key 0 and 1 waits for key 1; it is only read while ready is false.
     */
    private static int tutorialStage;
    private static boolean ready;
    /**
     * One formatted timestamp per save row, filled only in the constructor from
     * engine.timestamps[1..3].
     */
    private String[] slotNames = new String[3];

    // title screen state
    private boolean showTitle = false;
    /**
     * Set on deactivation and after a successful load; while true, update and paint return at
     * once.
     */
    private boolean hidden = false;

    // star animation (title screen)
    private int[] starOrigins = new int[]{110, 175}; // x, base y
    private int starCount = 6;
    /**
     * Ten ints per star: [0] active flag, [1] x, [2] y, [3] x velocity, [4] y velocity, [5] move
     * counter, [6] remaining life, [7] x acceleration, [8] y acceleration, [9] paints between
     * moves. The length must be recomputed if starCount changes.
     */
    private int[] starData = new int[10 * starCount];
    /**
     * Paints between spawns; a spawn only happens when a slot is free.
     */
    private int starInterval = 8;
    private int starTimer = 0;

    // scrolling text pages
    private int altTextOffset = 0;
    /**
     * Scroll direction for list 5: +1 moves the offset toward 0, -1 toward the bottom, 0 means
     * idle.
     */
    private int altTextStep = 0;
    /**
     * Repeat counter for list 5, raised to 4 by update and reset to 1 once paintLevel applies a
     * step.
     */
    private int altTextWait = 0;
    /**
     * 1 asks paintLevel to clear the screen and draw the frame, the text and the scrollbar; it is
     * decremented after each page paint.
     */
    private int altTextRedraw = 0;
    /**
     * Line offset of list 2, kept between visible - lines and 0; a negative value scrolls the text
     * up.
     */
    private int textOffset = 0;
    private int textStep = 0;
    private int textWait = 0;
    private int textRedraw = 0;
    private String helpText;
    /**
     * Frame counter for blinking prompts and arrow motion; set to -1 after the sound choice so the
     * next update brings it to 0.
     */
    private int tick = 0;

    // menu lists (main menu, save slots, text pages, volume, connection, confirm, sound)
    private Vector menuMain = new Vector();
    private Vector saveSlots = new Vector();
    private Vector helpPageItems = new Vector();
    private Vector volumeItems = new Vector();
    private Vector connectionItems = new Vector();
    private Vector aboutPageItems = new Vector();
    private Vector confirmItems = new Vector();
    private Vector soundItems = new Vector();

    /**
     * Single-list menu for the sound prompt, separate from menuCursor, so its index persists
     * independently of the title lists.
     */
    private MenuList soundMenu = new MenuList(new Vector[]{soundItems}, new short[][]{new short[]{80, 2, 0, 1, 1, -1, -1}});
    /**
     * Placeholder row shared by both text pages, so those lists hold exactly one item.
     */
    private Item noneEntry = new Item(0, (byte) 0, "无", "", (short) 0, null, null);

    /**
     * List indices 0 to 6 in the update switch follow this array's order.
     */
    private MenuList menuCursor = new MenuList(
        new Vector[]{menuMain, saveSlots, helpPageItems, volumeItems, connectionItems, aboutPageItems, confirmItems},
        new short[][]{
            {70, 3, 0, 1, 1, -1, -1},   // menuMain
            {104, 3, 0, 1, 0, -1, -1},  // saveSlots
            {0, 1, 0, 0, 0, -1, -1},    // text page
            {48, 3, 0, 1, 1, -1, -1},   // volume
            {48, 2, 0, 1, 1, -1, -1},   // connection
            {0, 1, 0, 0, 0, -1, -1},    // text page
            {48, 2, 0, 0, 1, -1, -1},   // confirm
        });

    @Override
    public final void setActive(boolean active) {
        // Assets are loaded here and unloaded in the else branch, so paint must only run while the
        // scene is active.
        if (active) {
            Assets.loadTiles("/other/3.png", "titleItem", 75, 22);
            Assets.loadStrip("/other/4.png", "titleArrow", 2);
            Assets.loadImage("/other/5.png", "titleBack");
            Assets.loadStrip("/other/6.png", "star", 3);
            // Returning to the title after the sound choice restarts the theme and shows the title
            // at once.
            if (gameStarted) {
                Effects.playMusic("0.mid", -1);
                showTitle = true;
            }
            // select the second main menu entry when any save record exists
            if (DataUtil.readRecord("record1") != null
                || DataUtil.readRecord("record2") != null
                || DataUtil.readRecord("record3") != null) {
                // Moves the main menu cursor to item 1 instead of item 0.
                menuCursor.setItemIndex(0, 1);
            }
            // Clearing keys keeps a press from the previous scene from acting on the menu.
            KeyInput.clearKeys();
            hidden = false;
        } else {
            Effects.stop();
            KeyInput.clearKeys();
            Assets.unloadImage("titleItem");
            Assets.unloadImage("titleArrow");
            Assets.unloadImage("titleBack");
            Assets.unloadImage("star");
            hidden = true;
        }
    }

    @Override
    public final void update() {
        // A hidden scene still counts no ticks.
        if (hidden) return;
        tick++;
        if (!ready) {
            switch (tutorialStage) {
                case 0: // wait for the confirm key
                    if (KeyInput.isKeyDown(0)) {
                        // Clearing keys here stops the same press from also counting for the next
                        // stage.
                        KeyInput.clearKeys();
                        tutorialStage++;
                    }
                    return;
                case 1: // wait for the cancel key
                    if (KeyInput.isKeyDown(1)) {
                        KeyInput.clearKeys();
                        tutorialStage++;
                        ready = true;
                    }
                    return;
            }
            return;
        }
        if (!gameStarted) {
            // Menu input is ignored while the engine's text box is still showing.
            if (!this.engine.textBox.isDone()) {
                // text box still open; don't handle input
            } else {
                int menuAction = this.soundMenu.handleInput();
                int selected = this.soundMenu.getItemIndex(0);
                // Codes 0 and 1 leave the prompt open; any other code commits. Only code 2 on row
                // 0 enables sound, and every other committing case mutes. Example: code 2 on row 1
                // sets volume 0 and volumeLevel 0.
                if (menuAction != 1 && menuAction != 0) {
                    if (menuAction == 2 && selected == 0) {
                        // enable sound
                        if (GameCanvas.volumeLevel == 0) GameCanvas.volumeLevel = 1;
                        Effects.setVolume(GameCanvas.volumeLevel * 33);
                    } else {
                        Effects.setVolume(0);
                        GameCanvas.volumeLevel = 0;
                    }
                    gameStarted = true;
                    Effects.playMusic("0.mid", -1);
                    KeyInput.clearKeys();
                    this.tick = -1;
                    this.showTitle = true;
                }
            }
        } else if (this.engine.textBox.isDone()) {
            int menuAction = this.menuCursor.handleInput();
            // Both values are read at the top of the stack, so they describe whichever list is
            // open.
            int currentMenu = this.menuCursor.getListIndex(this.menuCursor.stackDepth);
            int itemIdx = this.menuCursor.getItemIndex(this.menuCursor.stackDepth);
            if (currentMenu == 0) {
                // Both flags are on only while the main menu is the current list.
                this.menuCursor.hideFrame = true;
                this.menuCursor.fastMode = true;
            } else {
                this.menuCursor.hideFrame = false;
                this.menuCursor.fastMode = false;
            }
            switch (currentMenu) {
                case 0: // main menu
                    if (menuAction == 2) {
                        // actionCodes maps a row to an action, so rows can be reordered without
                        // changing this switch.
                        switch (GameData.actionCodes[itemIdx]) {
                            case 1: // new game
                                DataUtil.sleep(0L);
                                this.engine.queueLines(new String[]{"trigger", "0"}, false);
                                break;
                            case 2: // save slot list
                                // timestamps[0] is read as a 1-based slot number; for example, 2
                                // selects row index 1.
                                this.menuCursor.setItemIndex(1, (int) this.engine.timestamps[0] - 1);
                                break;
                            case 3: // volume list
                                this.menuCursor.setItemIndex(3, GameCanvas.volumeLevel);
                                break;
                            case 9:
                                // Asks paintLevel for a full redraw of the list 2 page.
                                this.textRedraw = 1;
                                break;
                            case 10:
                                this.engine.switchModule(0, 12);
                                break;
                            case 11:
                                // With that canvas property present the engine switches to module
                                // 11; otherwise the game exits.
                                if (this.engine.canvas.getProperty("cmcc") != null) {
                                    this.engine.switchModule(0, 11);
                                } else {
                                    this.engine.exitGame();
                                }
                                break;
                            case 12:
                                this.altTextRedraw = 1;
                                break;
                        }
                    }
                    return;
                case 1: // save slots
                    if (menuAction == 2) {
                        // Slots are 1-based for loadGame. A non-null result is an error text that
                        // is shown while the scene stays visible.
                        String errMsg = this.engine.loadGame(itemIdx + 1, null);
                        if (errMsg != null) {
                            this.engine.showMessage(-1, 0, errMsg, null, true);
                            return;
                        }
                        // Hiding after a load stops this scene from painting over the loaded game.
                        this.hidden = true;
                    }
                    return;
                case 2: // text page scroll
                    // A step is accepted only when textWait is 0. It sets wait to 3, and the
                    // increment below makes it 4, which paintLevel treats as due. While the key is
                    // held, paintLevel resets wait to 1, the next update falls to the else branch
                    // and clears it to 0, and the update after that steps again, giving one step
                    // every two updates.
                    if (KeyInput.isKeyDown(2) && this.textWait == 0) {
                        this.textStep = 1;
                        this.textWait = 3;
                    } else if (KeyInput.isKeyDown(3) && this.textWait == 0) {
                        this.textStep = -1;
                        this.textWait = 3;
                    } else {
                        this.textStep = 0;
                    }
                    if (this.textStep != 0) {
                        this.textWait++;
                        this.textRedraw = 2;
                    } else {
                        this.textWait = 0;
                    }
                    if (menuAction == 2) {
                        // Confirm on a text page breaks out to the pending step below.
                        break;
                    }
                    return;
                case 3: // volume
                    if (menuAction == 2) {
                        // Row index 0, 1 or 2 gives volume 0, 33 or 66, and the theme restarts so
                        // the new level is heard.
                        Effects.setVolume(itemIdx * 33);
                        Effects.playMusic("0.mid", -1);
                        GameCanvas.volumeLevel = itemIdx;
                        break;
                    }
                    return;
                case 5: // text page scroll
                    if (KeyInput.isKeyDown(2) && this.altTextWait == 0) {
                        this.altTextStep = 1;
                        this.altTextWait = 3;
                    } else if (KeyInput.isKeyDown(3) && this.altTextWait == 0) {
                        this.altTextStep = -1;
                        this.altTextWait = 3;
                    } else {
                        this.altTextStep = 0;
                    }
                    if (this.altTextStep != 0) {
                        this.altTextWait++;
                        this.altTextRedraw = 2;
                    } else {
                        this.altTextWait = 0;
                    }
                    if (menuAction == 2) {
                        break;
                    }
                    return;
                case 6: // confirm
                    if (menuAction == 2) {
                        // Row 0 exits the game; row 1 breaks to the pending step.
                        if (itemIdx == 0) {
                            this.engine.exitGame();
                            return;
                        }
                        break;
                    }
                    return;
                default:
                    return;
            }
            // Reached only through a break from lists 2, 3, 5 or 6. It queues one pending step on
            // menuCursor.
            this.menuCursor.pendingSteps = 1;
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (hidden) return;
        // The clip is reset because paintLevel and the menu code may narrow it.
        g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        if (!ready) {
            // tutorial screens: explain the touch areas
            if (tutorialStage == 0) {
                g.setColor(0);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(16777215);
                String label = "游戏中操作统一如下";
                DataUtil.drawText(label, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(label)) / 2, 10);
                // Skipping one frame in five makes the prompt blink with tick.
                if (this.tick % 5 != 0) {
                    label = "请点击(确定)继续";
                    DataUtil.drawText(label, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(label)) / 2, 80);
                }
                g.setColor(13421772);
                // Shades the lower-left half of the screen, the area for key 0.
                g.fillRect(1, Config.screenHeight - 61, Config.screenWidth / 2 - 10, 60);
                g.setColor(0);
                label = "(左下)区域为(确定)";
                DataUtil.drawText(label, 96, 0, 99, g, 10, 270);
                return;
            }
            if (tutorialStage == 1) {
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(16777215);
                String label = "游戏中操作统一如下";
                DataUtil.drawText(label, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(label)) / 2, 10);
                if (this.tick % 5 != 0) {
                    label = "请点击(取消)继续";
                    DataUtil.drawText(label, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(label)) / 2, 80);
                }
                g.setColor(13421772);
                // Shades the lower-right half of the screen, mirroring the stage 0 box.
                g.fillRect(Config.screenWidth / 2 + 10, Config.screenHeight - 61, Config.screenWidth / 2 - 11, 60);
                g.setColor(0);
                label = "(右下)区域为(取消)";
                DataUtil.drawText(label, 96, 0, 99, g, Config.screenWidth / 2 + 12, 270);
                return;
            }
            return;
        } else if (!gameStarted && ready) {
            // sound on/off screen
            g.setColor(0);
            g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
            g.setColor(16777215);
            // The touch hints are drawn only on touch devices not set to keyboard-only, the same
            // test the constructor uses to enable the tutorial.
            if (this.tick % 5 != 0 && Config.touchSupported && !Config.keyboardOnly) {
                String l1 = "按手机(方向键)移动选择光标";
                String l2 = "按屏幕(左下)区域(确定)";
                DataUtil.drawText(l1, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(l1)) / 2, 200);
                DataUtil.drawText(l2, 240, 0, 99, g, (Config.screenWidth - DataUtil.textWidth(l2)) / 2, 230);
            }
            // Scaling and view offset are alternatives here, and each is undone after soundMenu
            // paints.
            if (Config.scaled) {
                Config.beginScale(g);
            } else if (Config.offsetView) {
                g.translate(Config.viewX, Config.viewY);
            }
            this.soundMenu.paint(this, g);
            if (Config.scaled) {
                Config.endScale(g);
                return;
            }
            if (Config.offsetView) g.translate(-Config.viewX, -Config.viewY);
            return;
        }
        // main title screen
        g.setColor(16777215);
        g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
        if (Config.scaled) Config.beginScale(g);
        if (this.showTitle) {
            int listIdx = this.menuCursor.getListIndex(this.menuCursor.stackDepth);
            // On list 2 the backdrop, arrows and stars are skipped, and star state freezes because
            // it only advances in this block.
            if (listIdx != 2) {
                Assets.getSprite("titleBack").draw(g, 0, 0);
                int cursorPos = this.menuCursor.getItemIndex(0);
                Sprite item = Assets.getSprite("titleItem");
                // itemFrames picks the tile for the highlighted main menu row, so the title art
                // follows the cursor.
                item.drawFrame(g, GameData.itemFrames[cursorPos], 79, 134);

                // animated arrows
                Sprite arrow = Assets.getSprite("titleArrow");
                // tick / 5 % 3 cycles 0, 1, 2 every five ticks; for example, tick 12 gives 2, so
                // the left arrow sits at x 42 and the right one at x 172.
                arrow.drawFrame(g, 0, 44 - this.tick / 5 % 3, 136);
                arrow.drawFrame(g, 1, 170 + this.tick / 5 % 3, 136);

                // spawn a star in a free slot
                // One star spawns per starInterval paints, into the first free slot. When all
                // slots are busy the timer is not reset, so the next slot to free up is filled on
                // the following paint.
                if (++this.starTimer >= this.starInterval) {
                    for (int slot = 0; slot < this.starCount; ++slot) {
                        if (this.starData[slot * 10] == 0) {
                            this.starData[slot * 10] = 1;
                            // Spawn point: x is spread around 110 and y lies at or above 175,
                            // using the two starOrigins values.
                            this.starData[slot * 10 + 1] = this.starOrigins[0] + DataUtil.randomSpread(20);
                            this.starData[slot * 10 + 2] = this.starOrigins[1] - DataUtil.randomInt(8);
                            this.starData[slot * 10 + 3] = DataUtil.randomSpread(4);
                            this.starData[slot * 10 + 4] = -DataUtil.randomInt(3) - 2;
                            this.starData[slot * 10 + 5] = 0;
                            // Life is (r + 60) / 2 rounded down; for example, r = 10 gives 35
                            // paints.
                            this.starData[slot * 10 + 6] = (DataUtil.randomInt(40) + 60) * 50 / 100;
                            this.starData[slot * 10 + 7] = DataUtil.randomSpread(2);
                            this.starData[slot * 10 + 8] = -DataUtil.randomInt(2);
                            // Move period: the star moves only every few paints, as set here.
                            this.starData[slot * 10 + 9] = DataUtil.randomSpread(3) + 3;
                            this.starTimer = 0;
                            break;
                        }
                    }
                }

                // star physics update
                for (int slot = 0; slot < this.starCount; ++slot) {
                    if (this.starData[slot * 10] == 0) continue;
                    // Life drops each paint; once it goes below 0 the slot is freed for the
                    // spawner.
                    if (--this.starData[slot * 10 + 6] < 0) {
                        this.starData[slot * 10] = 0;
                    } else {
                        // Each move adds velocity to position, then acceleration to velocity, so
                        // paths curve.
                        if (++this.starData[slot * 10 + 5] >= this.starData[slot * 10 + 9]) {
                            this.starData[slot * 10 + 1] += this.starData[slot * 10 + 3];
                            this.starData[slot * 10 + 2] += this.starData[slot * 10 + 4];
                            this.starData[slot * 10 + 3] += this.starData[slot * 10 + 7];
                            this.starData[slot * 10 + 4] += this.starData[slot * 10 + 8];
                            this.starData[slot * 10 + 5] = 0;
                        }
                    }
                }

                // star draw
                Sprite star = Assets.getSprite("star");
                for (int slot = 0; slot < this.starCount; ++slot) {
                    if (this.starData[slot * 10] == 0) continue;
                    // Frame by remaining life: above 25 uses frame 0, 11 to 25 uses 1, and 10 or
                    // less uses 2. A life of 35 shows frame 0 for about 10 paints.
                    int brightness = this.starData[slot * 10 + 6] <= 10 ? 2
                        : (this.starData[slot * 10 + 6] <= 25 ? 1 : 0);
                    star.drawFrame(g, brightness, this.starData[slot * 10 + 1], this.starData[slot * 10 + 2]);
                }
            }
        }
        // The view offset is applied before menuCursor paints, so list drawing is shifted;
        // paintLevel undoes it for full-screen pages.
        if (Config.offsetView) g.translate(Config.viewX, Config.viewY);
        this.menuCursor.paint(this, g);
        if (Config.scaled) Config.endScale(g);
        else if (Config.offsetView) g.translate(-Config.viewX, -Config.viewY);
    }

    @Override
    public final boolean paintLevel(Graphics g, int listStackIndex) {
        int listIdx = this.menuCursor.getListIndex(listStackIndex);
        // Returns true for list 0 once the game has started, for list 2 and for list 5; every
        // other list gets false.
        if (IntroScene.gameStarted && listIdx == 0) return true;

        // scrolling text page (list 2)
        if (listIdx == 2) {
            // The translation from paint is undone so the page is drawn in screen coordinates, and
            // it is reapplied before returning.
            if (Config.offsetView) g.translate(-Config.viewX, -Config.viewY);
            // With frameRadius 5 and a screen width of 240, w = 223, px = 11 and sx = 236.
            int w = Config.screenWidth - 7 - (this.menuCursor.frameRadius << 1);
            int h = Config.screenHeight - 3 - (this.menuCursor.frameRadius << 1);
            int px = 6 + this.menuCursor.frameRadius;
            int py = 2 + this.menuCursor.frameRadius;
            int sx = px + w + 2;
            // Number of text lines that fit; drawText returns the total line count used for
            // clamping.
            int visible = h / Config.lineHeight;
            // With the flag forced to 1, each call takes the full-redraw branch.
            this.textRedraw = 1;
            int lines;
            if (this.textRedraw == 1) {
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                DataUtil.drawBox(g, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0);
                lines = DataUtil.drawText(this.helpText, w - 4, -this.textOffset, visible, g, px, py + 4);
            } else {
                lines = DataUtil.drawText(this.helpText, w - 4, 99, visible, g, px, py + 4);
            }
            if (this.textWait > 3) {
                this.textOffset += this.textStep;
                if (this.textOffset < visible - lines) this.textOffset = visible - lines;
                if (this.textOffset > 0) this.textOffset = 0;
                this.textWait = 1;
            }
            if (this.textRedraw == 1) {
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(8022606);
                g.fillRect(sx - 5, py, 3, h);
                g.setColor(16573337);
                int pos = -this.textOffset * h / lines;
                int len = visible * h / lines;
                // Integer division can leave the thumb a pixel short of the bottom, so within 2
                // pixels it is stretched to end exactly at h.
                if (Math.abs(pos + len - h) < 2) len = h - pos;
                g.fillRect(sx - 5, py + pos, 3, len);
            }
            DataUtil.drawBoxBorder(g, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0, 0);
            if (this.textRedraw > 0) --this.textRedraw;
            if (Config.offsetView) g.translate(Config.viewX, Config.viewY);
            return true;
        }

        // scrolling text page (list 5)
        if (listIdx == 5) {
            if (Config.offsetView) g.translate(-Config.viewX, -Config.viewY);
            int w = Config.screenWidth - 7 - (this.menuCursor.frameRadius << 1);
            int h = Config.screenHeight - 3 - (this.menuCursor.frameRadius << 1);
            int px = 6 + this.menuCursor.frameRadius;
            int py = 2 + this.menuCursor.frameRadius;
            int sx = px + w + 2;
            int visible = h / Config.lineHeight;
            this.altTextRedraw = 1;
            int lines;
            if (this.altTextRedraw == 1) {
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
                DataUtil.drawBox(g, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0);
                lines = DataUtil.drawText(GameData.aboutText, w - 4, -this.altTextOffset, visible, g, px, py + 4);
            } else {
                lines = DataUtil.drawText(GameData.aboutText, w - 4, 99, visible, g, px, py + 4);
            }
            if (this.altTextWait > 3) {
                this.altTextOffset += this.altTextStep;
                if (this.altTextOffset < visible - lines) this.altTextOffset = visible - lines;
                if (this.altTextOffset > 0) this.altTextOffset = 0;
                this.altTextWait = 1;
            }
            if (this.altTextRedraw == 1) {
                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                g.setColor(8022606);
                g.fillRect(sx - 5, py, 3, h);
                g.setColor(16573337);
                int pos = -this.altTextOffset * h / lines;
                int len = visible * h / lines;
                if (Math.abs(pos + len - h) < 2) len = h - pos;
                g.fillRect(sx - 5, py + pos, 3, len);
            }
            DataUtil.drawBoxBorder(g, 4, 2, Config.screenWidth - 8, Config.screenHeight - 5, 0, 0);
            if (this.altTextRedraw > 0) --this.altTextRedraw;
            if (Config.offsetView) g.translate(Config.viewX, Config.viewY);
            return true;
        }
        return false;
    }

    @Override
    public final boolean isLevelVisible(int listStackIndex) {
        // Only the bottom list and the top of the stack are drawn; middle levels are hidden.
        return listStackIndex == 0 || listStackIndex == this.menuCursor.stackDepth;
    }

    @Override
    public final void paintItemOverlay(Graphics g, int level, Object item, int index, int x, int y) {
        // save slot rows: show the timestamp of each saved game
        if (this.menuCursor.getListIndex(this.menuCursor.stackDepth) != 1) return;
        // Empty slots (timestamp 0 or less) show no time. index + 1 skips timestamps[0], which
        // holds the slot number.
        if (this.engine.timestamps[index + 1] <= 0L) return;
        DataUtil.drawText(this.slotNames[index], 104, 0, 9, g, x + 65, y);
    }

    public IntroScene(StoryEngine engine) {
        super(engine);
        this.helpText = GameData.helpText;
        // Reallocated after starCount has its value, with the same size as the field initializer.
        this.starData = new int[10 * this.starCount];
        this.starInterval = 8;
        this.starTimer = 0;
        // list 0: main menu
        DataUtil.fillMenu(this.menuMain, GameData.menuLabels, null, GameData.subMenus);
        // list 1: save slots
        DataUtil.fillMenu(this.saveSlots, new String[]{"存档一", "存档二", "存档三"}, null, null);
        // list 6: confirm prompt
        DataUtil.fillMenu(this.confirmItems, new String[]{"确定", "取消"}, null, null);
        // Both text pages share this one item, so a change to it affects both.
        this.noneEntry.subMenu = -1;
        this.helpPageItems.addElement(this.noneEntry);
        this.aboutPageItems.addElement(this.noneEntry);
        // list 3: volume
        DataUtil.fillMenu(this.volumeItems, new String[]{"关闭", "较小", "较大"}, null, null);
        // list 4: connection mode
        DataUtil.fillMenu(this.connectionItems, new String[]{"直连", "代理"}, null, null);
        // sound on/off
        DataUtil.fillMenu(this.soundItems, new String[]{"开启声音", "关闭声音"}, null, null);
        // Preselects "off" when the stored volume is 0, and "on" otherwise.
        int soundIdx = GameCanvas.volumeLevel == 0 ? 1 : 0;
        this.soundMenu.setItemIndex(0, soundIdx);
        // frameRadius feeds the text page layout in paintLevel.
        this.menuCursor.frameRadius = 5;

        // save slot name from timestamps
        this.slotNames[0] = DataUtil.formatTime(engine.timestamps[1]);
        this.slotNames[1] = DataUtil.formatTime(engine.timestamps[2]);
        this.slotNames[2] = DataUtil.formatTime(engine.timestamps[3]);

        // Each new instance on a touch device restarts the tutorial, even though gameStarted
        // persists.
        if (Config.touchSupported && !Config.keyboardOnly) {
            IntroScene.ready = false;
            IntroScene.tutorialStage = 0;
        } else {
            IntroScene.ready = true;
        }
    }

    static {
        // Runs once at class load; on devices without touch, ready stays true and the tutorial is
        // skipped.
        IntroScene.gameStarted = false;
        IntroScene.tutorialStage = 0;
        IntroScene.ready = true;
    }
}
