/*
 * Runs one map scene: it reads a cell grid with tile layers and animated tile groups from a
 * stream, moves units one 16 px cell at a time, scrolls the camera and draws each frame. update
 * advances animated tiles, scrolls toward targetX/targetY or follows focusSprite, then drives each
 * unit's step cycle through its MoveController and its animation frame. paint calls drawScene,
 * which sets the visible cell range and fills one of two back buffers, redrawing only edge strips
 * after small camera moves; drawTileLayer for the detail layer relies on that range. moveCamera,
 * update and drawScene share offsetX/offsetY, lastOffsetX/lastOffsetY and dirty.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TileMap extends BaseScene
{
    public int width;

    public int sceneId;

    public String backgroundName;

    /**
     * Map width in cells; each cell is 16 px, so the map is columns << 4 pixels wide.
     */
    public int columns;

    /**
     * Map height in cells, 16 px each.
     */
    public int rows;

    /**
     * 地图格式版本：大于 2 时含细节层 detailTiles。
     */
    private int formatVersion;

    /** 地表层。 */
    public byte[] tiles;

    /** 细节层：在角色之后绘制。 */
    public byte[] detailTiles;

    /** 第三层瓦片数据。 */
    public byte[] overlayTiles;

    /**
     * Each element is a byte[] whose element 0 is the number of ticks per frame and whose
     * remaining bytes are tile frames, as read by load.
     */
    Vector animatedTiles;

    /**
     * Slot 0 is unused; slot n holds the current frame of animatedTiles element n-1, which tileAt
     * returns for a cell value of -n.
     */
    private byte[] animatedFrames; // 动画瓦片当前帧表

    Object[] events;

    public short[] encounterTable;

    byte[][] encounterWeights;

    public int spawnTimer;

    public boolean paused;

    public short[] unitStarts;

    public Object[] spriteObjects;

    public Vector spriteFaceNames;

    public Vector sprites;

    /**
     * Screen position of map pixel (0,0). moveCamera keeps it between screenWidth - mapWidth and 0
     * for a map wider than the screen, and centers a narrower map.
     */
    public int offsetX;

    public int offsetY;

    Unit focusSprite; // 相机跟随（角色精灵）

    /**
     * While true, update moves the camera toward targetX/targetY instead of following focusSprite.
     */
    boolean scrolling;

    int scrollSpeed; // 滚屏速度

    private Vector visibleSprites;

    /**
     * Tick counter advanced once per update; it drives the animated tile frames and the mark frame
     * in paint.
     */
    int animTick;

    /**
     * Map pixel coordinates that a scroll brings to the screen center.
     */
    int targetX;
    
    int targetY;

    /**
     * Distance to the target seen at the previous scroll step; an unchanged distance means the
     * camera did not move, so the scroll ends.
     */
    private int lastTargetX;

    private int lastTargetY;

    /**
     * Visible cell range set by drawScene: the first indices are inclusive, the end indices
     * exclusive, and all are clamped to the map.
     */
    private int firstColumn;

    private int endColumn;

    private int firstRow;

    private int endRow;

    /**
     * Offsets from before the latest moveCamera; drawScene uses the difference to shift the old
     * buffer, then sets them to the current offsets.
     */
    private int lastOffsetX;

    private int lastOffsetY;

    /** 场景缓冲脏标志：整屏重绘（切场景 / 相机移动超过一格） */
    public boolean dirty;

    /** 本帧绘制所用的双缓冲索引（0 或 1） */
    public int bufferIndex;

    /**
     * dirty starts true so the first drawScene paints the whole ground layer instead of shifting
     * an empty buffer.
     */
    public TileMap(final StoryEngine g)
    {
        super(g);
        backgroundName = "";
        animatedTiles = new Vector();
        spriteFaceNames = new Vector();
        sprites = new Vector();
        visibleSprites = new Vector();
        dirty = true;
        bufferIndex = 0;
    }

    /**
     * full restarts the buffer swap, the animation tick and a full redraw; otherwise only the held
     * keys are dropped.
     */
    public final void setActive(final boolean full)
    {
        if (full)
        {
            bufferIndex = 0;
            animTick = 0;
            dirty = true;
        }
        else
        {
            KeyInput.clearKeys();
        }
    }

    /**
     * Reads columns, rows and a format byte, then the ground layer, the detail layer only when the
     * format is above 2, the third layer and the animated groups. Any exception ends loading
     * silently and leaves the fields set so far in place.
     */
    void load(final DataInputStream in)
    {
        try
        {
            columns = in.readInt();
            rows = in.readInt();
            formatVersion = in.readByte();
            // Each layer holds one byte per cell in row order, indexed elsewhere in this class as
            // row * columns + column.
            final int cells = columns * rows;
            tiles = new byte[cells];
            in.readFully(tiles, 0, cells);

            // 新格式读取细节层
            if (formatVersion > 2)
            {
                detailTiles = new byte[cells];
                in.readFully(detailTiles, 0, cells);
            }

            overlayTiles = new byte[cells];
            in.readFully(overlayTiles, 0, cells);

            // A count of zero or less leaves animatedTiles and animatedFrames as they were before
            // this load.
            final byte count = in.readByte();
            // 读动画瓦片系列：每条 [帧数(byte), 帧间隔(byte), frame...]
            if (count > 0)
            {
                this.animatedTiles.removeAllElements();
                // One extra slot because a cell value of -n reads slot n; with count 2, slots 1
                // and 2 are used.
                animatedFrames = new byte[count + 1];
                for (int i = 0; i < count; ++i)
                {
                    // Example: a read value of 3 gives a 4-byte group, the interval followed by
                    // three frames.
                    final int sz = in.readByte() + 1; // 帧数 +1：首字节为帧间隔
                    final byte[] group = new byte[sz];
                    for (int j = 0; j < group.length; ++j)
                    {
                        group[j] = in.readByte();
                    }
                    this.animatedTiles.addElement(group);
                }
            }

            // The stream is closed only when every read succeeded.
            in.close();
        }
        catch (final Exception ex)
        {
        }
    }

    // 从流读取一组事件定义：每项为坐标列表（'/' 与 ',' 分隔）和指令列表（';' 与空格分隔）
    static Object[] readEvents(final DataInputStream in)
    {
        // null or empty text yields null rather than an empty array.
        final String data = DataUtil.readString(in);
        if (data == null || data.length() <= 0)
        {
            return null;
        }
        // Each entry becomes a String[] whose element 0 is the coordinate text and element 1 the
        // command text.
        final Object[] entries = DataUtil.split(data, '$', '#');
        final Object[] events = new Object[entries.length];
        for (int i = 0; i < events.length; ++i)
        {
            final Object[] pairs = DataUtil.split(((String[]) entries[i])[0], '/', ',');
            final Object[] positions = new Object[pairs.length];
            for (int j = 0; j < pairs.length; ++j)
            {
                final String[] pair = (String[]) pairs[j];
                final short[] coord = new short[2];
                // Integer.parseInt throws NumberFormatException on non-numeric text, and this
                // method does not catch it; the values are narrowed to short.
                coord[0] = (short) Integer.parseInt(pair[0]);
                coord[1] = (short) Integer.parseInt(pair[1]);
                positions[j] = coord;
            }
            final Object[] cmds = DataUtil.split(((String[]) entries[i])[1], ';', ' ');
            // positions holds one short[2] per pair, first number then second, in input order.
            events[i] = new ScriptEvent(positions, cmds);
        }
        return events;
    }

    /**
     * Does nothing when no unit has typeId 0. A face name's tiles are loaded only once and
     * remembered in spriteFaceNames, so later calls just switch imageName.
     */
    public final void setSpriteFace(final String faceName)
    {
        final Unit mainSprite = this.findSprite(0);
        if (mainSprite != null)
        {
            mainSprite.imageName = faceName;
            if (spriteFaceNames.indexOf(faceName) == -1)
            {
                Assets.loadTiles("/sprite.bin", faceName, 18, 32);
                this.spriteFaceNames.addElement(faceName);
            }
        }
    }

    public final void resetTimer()
    {
        this.spawnTimer = DataUtil.randomInt(6) + 13;
    }

    /**
     * Vector.indexOf compares with equals, so a unit already in the list is not added again.
     */
    public final void addSprite(final Unit unit)
    {
        if (this.sprites.indexOf(unit) < 0)
        {
            this.sprites.addElement(unit);
        }
    }

    public final Unit findSprite(final int typeId)
    {
        // Returns the first match; typeId 0 is used elsewhere in this class as the player.
        for (int i = 0; i < sprites.size(); ++i)
        {
            final Unit unit = (Unit) this.sprites.elementAt(i);
            if (unit.typeId == typeId)
            {
                return unit;
            }
        }
        return null;
    }

    /**
     * autoStep gates the whole movement block in update, so false freezes stepping and key
     * latching while animation continues.
     */
    public final void setSpritesEnabled(final boolean enabled)
    {
        for (int i = 0; i < this.sprites.size(); ++i)
        {
            ((Unit) this.sprites.elementAt(i)).autoStep = enabled;
        }
    }

    /**
     * Records the previous offsets first so drawScene can measure the shift. On each axis a map no
     * larger than the screen is centered and dx or dy is ignored; otherwise the offset moves and
     * is clamped. Example: a 240 px screen with 20 columns (320 px) keeps offsetX in -80..0, and
     * 10 columns (160 px) fix it at 40.
     */
    private void moveCamera(final int dx, final int dy)
    {
        final int screenWidth = Config.screenWidth;
        final int screenHeight = Config.screenHeight;
        this.lastOffsetX = this.offsetX;
        this.lastOffsetY = this.offsetY;
        final int mapWidth = this.columns << 4;
        if (mapWidth <= screenWidth)
        {
            this.offsetX = (screenWidth - mapWidth) / 2;
        }
        else
        {
            this.offsetX += dx;
            if (this.offsetX > 0)
            {
                this.offsetX = 0;
            }
            if (this.offsetX + mapWidth < screenWidth)
            {
                this.offsetX = screenWidth - mapWidth;
            }
        }
        final int mapHeight = this.rows << 4;
        if (mapHeight <= screenHeight)
        {
            this.offsetY = (screenHeight - mapHeight) / 2;
        }
        else
        {
            this.offsetY += dy;
            if (this.offsetY > 0)
            {
                this.offsetY = 0;
            }
            if (this.offsetY + mapHeight < screenHeight)
            {
                this.offsetY = screenHeight - mapHeight;
            }
        }
    }

    /**
     * Moves the camera so focusSprite's middle sits at the screen center, within moveCamera's
     * clamping.
     */
    void centerCamera()
    {
        // 9 and 16 are half of the 18 by 32 size passed to loadTiles in setSpriteFace, so the
        // sprite's middle lands at the screen center.
        final int dx = Config.screenWidth / 2 - this.offsetX - this.focusSprite.pixelX - 9;
        final int dy = Config.screenHeight / 2 - this.offsetY - this.focusSprite.pixelY - 16;
        // When the sprite is already centered, moveCamera is skipped, so lastOffsetX/lastOffsetY
        // keep the values drawScene stored and the next frame sees no shift.
        if (dx != 0 || dy != 0)
        {
            this.moveCamera(dx, dy);
        }
    }

    /** 重绘一行/列边缘瓦片条带（新露出的屏幕区域）。
     *  fixedRow=true 表示固定行，沿 X 轴遍历列 [from,to)；否则固定列沿 Y 轴遍历行。 */
    private void drawEdgeStrip(final Graphics g, final Sprite spr, final boolean fixedRow, final int from, final int to, final int fixed)
    {
        // Example: fixedRow false, fixed 5, from 2 to 10 redraws column 5, rows 2 to 9, at x =
        // offsetX + 80.
        final int fixedPixel = fixed << 4;
        for (int k = from; k < to; ++k)
        {
            final int idx;
            final int drawX;
            final int drawY;
            if (fixedRow)
            {
                idx = fixed * columns + k;
                drawX = this.offsetX + (k << 4);
                drawY = this.offsetY + fixedPixel;
            }
            else
            {
                idx = k * columns + fixed;
                drawX = this.offsetX + fixedPixel;
                drawY = this.offsetY + (k << 4);
            }
            final byte tile = this.tileAt(this.tiles, idx);
            // Values of 0 or less after the animation lookup are not drawn.
            if (tile > 0)
            {
                spr.drawFrame(g, tile, drawX, drawY);
            }
        }
    }

    /** A cell's tile; a negative value -n shows animated group n's current frame. */
    private byte tileAt(final byte[] layer, final int idx)
    {
        // Example: a cell value of -1 returns animatedFrames[1], the frame update chose from
        // animatedTiles element 0. Before any animated group is loaded, negative values come back
        // unchanged and callers skip them as non-positive.
        return layer[idx] < 0 && animatedFrames != null ? animatedFrames[-layer[idx]] : layer[idx];
    }

    /**
     * Draws one layer over the cells firstColumn..endColumn-1 and firstRow..endRow-1 computed in
     * drawScene, stepping 16 px per cell from the map offset.
     */
    private void drawTileLayer(final Graphics g, final Sprite spr, final byte[] layer)
    {
        // 只绘制当前可见范围内的格子
        final int startX = this.firstColumn << 4;
        int y = this.offsetY + (this.firstRow << 4);
        for (int row = this.firstRow; row < this.endRow; ++row)
        {
            int x = this.offsetX + startX;
            final int rowBase = row * columns;
            for (int i = this.firstColumn; i < this.endColumn; ++i)
            {
                final byte tile = this.tileAt(layer, rowBase + i);
                if (tile > 0)
                {
                    spr.drawFrame(g, tile, x, y);
                }
                x += 16;
            }
            y += 16;
        }
    }

    /**
     * Per-tick scene logic; paint relies on the offsets, dirty flag and unit positions it leaves
     * behind.
     */
    public final void update()
    {
        // 动画瓦片: 按各自帧间隔推进当前帧
        if (animatedFrames != null)
        {
            for (int i = 0; i < animatedTiles.size(); ++i)
            {
                final byte before = animatedFrames[i + 1];
                final byte[] group = (byte[]) animatedTiles.elementAt(i);
                // The frame index advances every group[0] ticks and wraps over the frames.
                // Example: group {4, 10, 11, 12} shows 10 for ticks 0 to 3, 11 for 4 to 7, 12 for
                // 8 to 11, then 10 again.
                animatedFrames[i + 1] = group[(this.animTick / group[0]) % (group.length - 1) + 1];
                // The ground layer sits in the scene buffer, so a new frame repaints it.
                this.dirty |= animatedFrames[i + 1] != before;
            }
        }
        ++this.animTick;
        if (this.scrolling)
        {
            int dx;
            int dy;
            int done;
            // A positive scrollSpeed scrolls gradually; zero or a negative speed jumps to the
            // target in one call and ends the scroll at once.
            if (scrollSpeed > 0)
            {
                // targetX/Y are map pixel coordinates to bring to the screen center, like
                // pixelX in centerCamera.
                dx = Config.screenWidth / 2 - this.offsetX - this.targetX;
                dy = Config.screenHeight / 2 - this.offsetY - this.targetY;
                // 目标偏移未变或已到达则结束，否则渐进移动
                if (lastTargetX == dx && this.lastTargetY == dy || dx == 0 && dy == 0)
                {
                    done = 1;
                }
                else
                {
                    int ddx;
                    int ddy;
                    // The longer axis moves at most scrollSpeed and the other axis is scaled to
                    // keep the path straight. Example: dx 30, dy -10 and speed 4 give ddx 4 and
                    // ddy -40 / 30 = -1 under Java's truncating division.
                    if (Math.abs(dx) >= Math.abs(dy))
                    {
                        // X轴优先
                        ddx = ((Math.abs(dx) > this.scrollSpeed) ? (DataUtil.sign(dx) * scrollSpeed) : dx);
                        ddy = dy * ddx / dx;
                    }
                    else
                    {
                        // Y轴优先
                        ddy = ((Math.abs(dy) > this.scrollSpeed) ? (DataUtil.sign(dy) * scrollSpeed) : dy);
                        ddx = dx * ddy / dy;
                    }
                    // If clamping stops the camera entirely, the next distance equals
                    // lastTargetX/lastTargetY and the scroll ends.
                    this.moveCamera(ddx, ddy);
                    this.lastTargetX = dx;
                    this.lastTargetY = dy;
                    done = 0;
                }
            }
            else
            {
                dx = Config.screenWidth / 2 - this.offsetX - this.targetX;
                dy = Config.screenHeight / 2 - this.offsetY - this.targetY;
                this.moveCamera(dx, dy);
                done = 1;
            }
            if (done != 0)
            {
                this.scrolling = false;
                // Ending the scroll lowers engine.blockingCount by one.
                --this.engine.blockingCount;
            }
        }
        else if (this.focusSprite != null)
        {
            // When not scrolling, the camera follows focusSprite every tick.
            this.centerCamera();
        }
        for (int i = 0; i < this.sprites.size(); ++i)
        {
            final Unit sprite = (Unit) this.sprites.elementAt(i);
            // break movement leaves only this block, so the unit still gets its animation update
            // below.
            movement:
            if (sprite.autoStep && sprite.controller != null)
            {
                final MoveController controller = sprite.controller;
                // 一格移动的间隔计数结束后回调
                if (sprite.stepping && --sprite.stepFrames < 0)
                {
                    // stepFrames counts down once per tick and the step ends when it drops below
                    // 0; starting from 16 / speed - 1, a step therefore spans 16 / speed ticks.
                    sprite.stepping = false;
                    controller.onArrive(sprite);
                }
                // Movement decisions are made only between steps.
                if (!sprite.stepping)
                {
                    // 切换状态并执行附带指令，本帧不再移动
                    if (sprite.actionPending)
                    {
                        // The facing is saved in savedFacing and restored through setFacing on the next
                        // free frame, before any movement.
                        sprite.savedFacing = sprite.direction;
                        sprite.setFacing(sprite.actionFacing);
                        controller.game.queueLines(sprite.actions, false);
                        // Clearing the flag lets the next free frame restore the saved facing and
                        // resume stepping.
                        sprite.actionPending = false;
                        break movement;
                    }
                    else
                    {
                        if (sprite.savedFacing != -1)
                        {
                            sprite.setFacing(sprite.savedFacing);
                            sprite.savedFacing = -1;
                        }
                        // The step deltas are cleared on every free frame, so they stay non-zero
                        // only for a step that actually moved.
                        sprite.stepY = 0;
                        sprite.stepX = 0;
                        // Reset so that shouldTurn sees only a blocker found by this frame's
                        // canMoveTo.
                        controller.blockerId = -1;
                        // With no steps left, the controller's onStep may refill stepsLeft.
                        // keysReleased is reset so that a key still held must be released before
                        // keyHeld can latch.
                        if (sprite.stepsLeft <= 0)
                        {
                            controller.onStep(sprite);
                            controller.keysReleased = false;
                        }
                        // Checked again after onStep so that refilled steps start at once.
                        if (sprite.stepsLeft > 0)
                        {
                            sprite.stepping = true;
                            // A step lasts 16 / speed frames and moves speed pixels per frame.
                            // Speed 2 gives 8 frames of 2 px, which is one 16 px cell. The cell is
                            // only reached exactly when speed divides 16.
                            sprite.stepFrames = (short) (16 / sprite.speed - 1);
                            // Directions 0 to 3 step up, right, down and left. The cell changes only if
                            // canMoveTo allows it.
                            switch (sprite.direction)
                            {
                                case 0:
                                    if (controller.canMoveTo(sprite, sprite.startX, sprite.startY - 1))
                                    {
                                        --sprite.startY;
                                        sprite.stepY = (short) (-sprite.speed);
                                    }
                                    break;
                                case 1:
                                    if (controller.canMoveTo(sprite, sprite.startX + 1, sprite.startY))
                                    {
                                        ++sprite.startX;
                                        sprite.stepX = sprite.speed;
                                    }
                                    break;
                                case 2:
                                    if (controller.canMoveTo(sprite, sprite.startX, sprite.startY + 1))
                                    {
                                        ++sprite.startY;
                                        sprite.stepY = sprite.speed;
                                    }
                                    break;
                                case 3:
                                    if (controller.canMoveTo(sprite, sprite.startX - 1, sprite.startY))
                                    {
                                        --sprite.startX;
                                        sprite.stepX = (short) (-sprite.speed);
                                    }
                                    break;
                            }
                            if (sprite.stepX != 0 || sprite.stepY != 0)
                            {
                                // Restore the cell being left from savedTile, save the target cell's
                                // own value, and mark the target with typeId + 10. Occupied cells
                                // are then 7 or more, so canMoveTo blocks them.
                                sprite.tileData[sprite.markedY * sprite.mapColumns + sprite.markedX] = (byte) sprite.savedTile;
                                sprite.savedTile = sprite.tileData[sprite.startY * sprite.mapColumns + sprite.startX];
                                sprite.tileData[sprite.startY * sprite.mapColumns + sprite.startX] = (byte) (sprite.typeId + 10);
                                sprite.markedX = sprite.startX;
                                sprite.markedY = sprite.startY;
                                sprite.stepsLeft--;
                            }
                            else if (sprite.direction >= 4 || !controller.shouldTurn(sprite, controller.blockerId))
                            {
                                // Directions 4 and above never move, so every free frame uses up a
                                // step. For 0 to 3, a blocked step is kept when shouldTurn returns
                                // true.
                                sprite.stepsLeft--;
                            }
                        }
                    }
                }
                // Once all keys have been released, keyHeld is set when the pressed slot matches
                // the facing; nothing in this class clears it.
                if (controller.keysReleased)
                {
                    if (!sprite.keyHeld)
                    {
                        // keyHeld is set when the first pressed key index matches the one paired
                        // with the current facing.
                        final int key = KeyInput.firstPressedKey();
                        // Facings 0, 1, 2 and 3 pair with slots 2, 5, 3 and 4, which setKeyState
                        // fills for up, right, down and left.
                        switch (sprite.direction)
                        {
                            case 0:
                                if (key == 2)
                                {
                                    sprite.keyHeld = true;
                                    break;
                                }
                                break;
                            case 1:
                                if (key == 5)
                                {
                                    sprite.keyHeld = true;
                                    break;
                                }
                                break;
                            case 2:
                                if (key == 3)
                                {
                                    sprite.keyHeld = true;
                                    break;
                                }
                                break;
                            case 3:
                                if (key == 4)
                                {
                                    sprite.keyHeld = true;
                                    break;
                                }
                                break;
                        }
                    }
                }
                else
                {
                    // keysReleased becomes true only when no key is down, so a key held over from before
                    // must be released first.
                    controller.keysReleased = (KeyInput.firstPressedKey() < 0);
                }
                // Pixels advance on every tick of a moving step; on a blocked or idle frame both
                // deltas are 0.
                if (sprite.stepX != 0 || sprite.stepY != 0)
                {
                    sprite.pixelX += sprite.stepX;
                    sprite.pixelY += sprite.stepY;
                }
            }
            // Animation runs for every unit that has a layout, whether or not it moves.
            if (sprite.layout != null)
            {
                final short[] frameDef = (short[]) sprite.layout.frames.get(sprite.animKey);
                // frameDef[2] is the frame count, frameDef[3] the first frame used in paint, and a
                // nonzero frameDef[4] selects back-and-forth play. frameTicks counts ticks up to animDelay.
                if (frameDef != null && frameDef[2] > 1 && ++sprite.frameTicks >= sprite.animDelay)
                {
                    sprite.frameTicks = 0;
                    sprite.frame += sprite.frameStep;
                    if (frameDef[4] != 0)
                    {
                        if (sprite.frame >= frameDef[2] - 1)
                        {
                            sprite.frame = (byte) (frameDef[2] - 1);
                            sprite.frameStep = -1;
                        }
                        if (sprite.frame > 0)
                        {
                            // continue keeps frameStep at -1 while running backward; only reaching
                            // frame 0 resets it to 1. With 3 frames the order is 0, 1, 2, 1, 0, 1.
                            continue;
                        }
                        sprite.frame = 0;
                    }
                    else if (sprite.frame >= frameDef[2])
                    {
                        // In looping play with 3 frames the order is 0, 1, 2, 0.
                        sprite.frame = 0;
                    }
                    // Both looping play and a ping-pong return to frame 0 set the step forward
                    // again.
                    sprite.frameStep = 1;
                }
            }
        }
    }

    /**
     * Draws the ground, the low marks, the units, the detail layer, the high marks, the status
     * text and the menu icons in that order, then swaps bufferIndex.
     */
    public final void paint(final Graphics g)
    {
        final int screenWidth = Config.screenWidth;
        final int screenHeight = Config.screenHeight;
        final Sprite tileSpr = Assets.getSprite(this.backgroundName);
        // 场景先画进后台缓冲再贴到屏幕，下一帧换用另一块缓冲
        final int otherBuffer = (this.bufferIndex + 1) % 2;
        // drawScene draws into buffers[bufferIndex] and copies the old scene from
        // images[otherBuffer]. bufferIndex switches to otherBuffer at the end of paint, so each
        // frame reads the slot written the frame before.
        this.drawScene(g, screenWidth, screenHeight, 16, tileSpr, otherBuffer);
        // 优先级不大于 50 的标注画在角色之下
        // The frame cycles 0, 1, 2 and changes every 3 ticks.
        final int markFrame = this.animTick / 3 % 3;
        final Vector marks = this.engine.marks;
        // engine.marks is a flat Vector of four Integers per mark: priority, face index, column
        // and row.
        for (int s = 0; s < marks.size(); s += 4)
        {
            if (((Integer) marks.elementAt(s)).intValue() <= 50)
            {
                final int face = ((Integer) marks.elementAt(s + 1)).intValue();
                final int col = ((Integer) marks.elementAt(s + 2)).intValue();
                final int row = ((Integer) marks.elementAt(s + 3)).intValue();
                final Sprite markSprite = FaceCache.getFace(face);
                // Centers the mark on its cell horizontally and aligns its bottom with the cell
                // bottom. Example: a 24x32 mark at column 3, row 2 is drawn at offsetX + 44,
                // offsetY + 16.
                markSprite.drawFrame(g, markFrame, this.offsetX + (col << 4) - (markSprite.getWidth() - 16) / 2, this.offsetY + (row << 4) + 16 - markSprite.getHeight());
            }
        }
        // Rebuilt on every paint from the units whose image box overlaps the screen.
        this.visibleSprites.removeAllElements();
        for (int i = 0; i < this.sprites.size(); ++i)
        {
            final Unit unit = (Unit) this.sprites.elementAt(i);
            final Sprite spr = Assets.getSprite(unit.imageName);
            final int faceW = spr.getWidth();
            final int faceH = spr.getHeight();
            // Same anchoring as the marks, plus the unit's drawOffsetX/drawOffsetY.
            final int sx = this.offsetX + unit.pixelX + unit.drawOffsetX - (faceW - 16) / 2;
            final int sy = this.offsetY + unit.pixelY + unit.drawOffsetY - faceH + 16;
            // 剔除完全在视口外的精灵，减少绘制开销
            if (sx > -faceW && sx < screenWidth && sy > -faceH && sy < screenHeight)
            {
                // 绘制顺序：未锁定的按 y 从小到大，锁定的排在其后并按 x 从小到大
                int k = 0;
                // Insertion sort: the walk stops at the first entry that should follow the new
                // unit. An equal y or x does not stop it, so ties keep list order. Example:
                // non-free units at y 32 and 48 and a new one at y 40 give 32, 40, 48.
                while (k < this.visibleSprites.size()) {
                	final Unit placed = (Unit) this.visibleSprites.elementAt(k);
                	if (!placed.free && !unit.free && placed.pixelY > unit.pixelY) {
                		break;
                	}
                	
                	if (placed.free && unit.free && placed.pixelX > unit.pixelX) {
                		break;
                	}
                	                	
                	if (placed.free && !unit.free) {
                		break;
                	}
                	++k;
                }
                this.visibleSprites.insertElementAt(unit, k);
            }
        }
        for (int i = 0; i < this.visibleSprites.size(); ++i)
        {
            final Unit unit = (Unit) this.visibleSprites.elementAt(i);
            final int drawX = this.offsetX + unit.pixelX + unit.drawOffsetX;
            final int drawY = this.offsetY + unit.pixelY + unit.drawOffsetY;
            // 绘制精灵
            if (unit.visible && unit.layout != null) {
            	// Hidden units still take part in culling and ordering, but they are not drawn.
            	final Animation animDef = unit.layout;
            	final short[] frameDef = (short[]) animDef.frames.get(unit.animKey);
            	final Sprite spr = Assets.getSprite(unit.imageName);
            	// 布局 "1*1*1" 按 animDelay 取帧，否则为起始帧加当前帧偏移
            	if (frameDef != null && spr != null) 
            	{
            		spr.drawFrame(g, animDef.pattern.equals("1*1*1") ? unit.animDelay-1 : frameDef[3] + unit.frame, drawX - (spr.getWidth() - 16) / 2, drawY - spr.getHeight() + 16);
            	}
            }
        }
        // 细节层画在角色之上
        if (this.detailTiles != null)
        {
            // Uses the visible range that drawScene computed earlier in this frame.
            this.drawTileLayer(g, tileSpr, this.detailTiles);
        }
        // 优先级大于 50 的标注画在最上层
        for (int s = 0; s < marks.size(); s += 4)
        {
            if (((Integer) marks.elementAt(s)).intValue() > 50)
            {
                final int face = ((Integer) marks.elementAt(s + 1)).intValue();
                final int col = ((Integer) marks.elementAt(s + 2)).intValue();
                final int row = ((Integer) marks.elementAt(s + 3)).intValue();
                final Sprite markSprite = FaceCache.getFace(face);
                markSprite.drawFrame(g, markFrame, this.offsetX + (col << 4) - (markSprite.getWidth() - 16) / 2, this.offsetY + (row << 4) + 16 - markSprite.getHeight());
            }
        }
        // 不遇敌状态提示
        if (this.engine.nfOpen && this.engine.nfPending)
        {
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            g.setColor(0xFFF082);
            DataUtil.drawText("不遇敌状态中", 0, 0, 0x01, g, 1, 1);
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
        }
        // 角色菜单图标
        final Unit playerSprite = this.findSprite(0);
        // Icons appear only when the typeId 0 unit exists, has autoStep set and is under manual
        // control.
        if (playerSprite != null && playerSprite.autoStep && playerSprite.manualControl)
        {
            final Sprite icon = Assets.getSprite("menuicon");
            // 左右手排版
            // 标志 5 开启时左右各画一个图标，否则按左右手只画一个
            if (FlagStore.isGroupEnabled((byte) 5))
            {
                if (Config.leftHanded)
                {
                    icon.drawFrame(g, 0, 0, Config.screenHeight - icon.getHeight());
                    icon.drawFrame(g, 1, Config.screenWidth - icon.getWidth(), Config.screenHeight - icon.getHeight());
                }
                else
                {
                    icon.drawFrame(g, 1, 0, Config.screenHeight - icon.getHeight());
                    icon.drawFrame(g, 0, Config.screenWidth - icon.getWidth(), Config.screenHeight - icon.getHeight());
                }
            }
            else if (Config.leftHanded) {
            	icon.draw(g, Config.screenWidth - icon.getWidth(), Config.screenHeight - icon.getHeight());
            }
            else {
            	icon.draw(g, 0, Config.screenHeight - icon.getHeight());
            }
        }
        // Resets the clip so later drawing on g is not limited by clips set above.
        g.setClip(0, 0, screenWidth, screenHeight);
        // 下一帧改用另一块缓冲
        this.bufferIndex = otherBuffer;
    }

    /** 绘制地图背景：有整张地图图片时直接绘制，否则经双缓冲增量刷新瓦片。
     *  @return 是否使用了整张地图图片。 */
    public final boolean drawScene(final Graphics g, final int width, final int height, final int tileSize, final Sprite tileSpr, final int previousBuffer)
    {
        // With engine.mapImage set, drawScene draws that image at the offsets and skips the
        // buffers and the range calculation. Otherwise it needs both DataUtil.images: it clears
        // buffers[bufferIndex] to black, then either redraws the ground layer in full or shifts
        // the previous frame's image and repairs the exposed edges, and copies the result to g.
        if (this.engine.mapImage == null)
        {
            // Returns false with nothing drawn until both buffer images exist.
            if (DataUtil.images[0] == null || DataUtil.images[1] == null)
            {
                return false;
            }
            final Graphics buf = DataUtil.buffers[this.bufferIndex];
            buf.setClip(0, 0, width, height);
            buf.setColor(0);
            buf.fillRect(0, 0, width, height);
            if (tileSpr != null)
            {
                // Example: offsetX -40 gives firstColumn 2, and with 30 columns and width 240,
                // endColumn = 30 - (448 - 240) / 16 + 1 = 18, so columns 2 to 17 are drawn. A
                // positive, centered offset clamps firstColumn to 0, and a 10-column map on that
                // screen gives 16, clamped to 10.
                this.firstColumn = (0 - this.offsetX) / 16;
                if (this.firstColumn < 0)
                {
                    this.firstColumn = 0;
                }
                this.endColumn = this.columns - ((this.columns - this.firstColumn << 4) - width) / 16 + 1;
                if (this.endColumn > this.columns)
                {
                    this.endColumn = this.columns;
                }
                this.firstRow = (0 - this.offsetY) / 16;
                if (this.firstRow < 0)
                {
                    this.firstRow = 0;
                }
                this.endRow = this.rows - ((this.rows - this.firstRow << 4) - height) / 16 + 1;
                if (this.endRow > this.rows)
                {
                    this.endRow = this.rows;
                }
                // 相机移动超过一格时整屏重绘
                if (Math.abs(this.lastOffsetX - this.offsetX) > 16 || Math.abs(this.lastOffsetY - this.offsetY) > 16)
                {
                    // Edge repair redraws only two columns or rows per side, so larger jumps fall
                    // back to a full redraw.
                    this.dirty = true;
                }
                if (this.dirty)
                {
                    // 整屏重绘地表层
                    this.drawTileLayer(buf, tileSpr, this.tiles);
                    this.dirty = false;
                }
                else
                {
                    // 增量刷新：平移旧内容，只重绘新露出的边缘条带
                    final int shiftX = this.offsetX - this.lastOffsetX;
                    final int shiftY = this.offsetY - this.lastOffsetY;
                    // Example: the camera moves right 4 px, so offsetX drops by 4. The old image
                    // is drawn 4 px to the left, and columns endColumn - 1 and endColumn - 2 are
                    // redrawn on the right.
                    buf.drawImage(DataUtil.images[previousBuffer], shiftX, shiftY, 0);
                    if (shiftX < 0)
                    {
                        this.drawEdgeStrip(buf, tileSpr, false, this.firstRow, this.endRow, this.endColumn - 1);
                        this.drawEdgeStrip(buf, tileSpr, false, this.firstRow, this.endRow, this.endColumn - 2);
                    }
                    if (shiftX > 0)
                    {
                        this.drawEdgeStrip(buf, tileSpr, false, this.firstRow, this.endRow, this.firstColumn);
                        this.drawEdgeStrip(buf, tileSpr, false, this.firstRow, this.endRow, this.firstColumn + 1);
                    }
                    if (shiftY < 0)
                    {
                        this.drawEdgeStrip(buf, tileSpr, true, this.firstColumn, this.endColumn, this.endRow - 1);
                        this.drawEdgeStrip(buf, tileSpr, true, this.firstColumn, this.endColumn, this.endRow - 2);
                    }
                    if (shiftY > 0)
                    {
                        this.drawEdgeStrip(buf, tileSpr, true, this.firstColumn, this.endColumn, this.firstRow);
                        this.drawEdgeStrip(buf, tileSpr, true, this.firstColumn, this.endColumn, this.firstRow + 1);
                    }
                }
                // Stored so that the next frame's shift is measured from what this buffer shows.
                this.lastOffsetX = this.offsetX;
                this.lastOffsetY = this.offsetY;
            }
            // paint then swaps bufferIndex, so the next frame shifts this image.
            g.drawImage(DataUtil.images[this.bufferIndex], 0, 0, 0);
            return false;
        }
        // On this path only the offsets place the image, and the visible cell range is not
        // updated.
        this.engine.mapImage.draw(g, this.offsetX, this.offsetY);
        return true;
    }
}
