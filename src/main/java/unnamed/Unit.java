/*
 * Holds one movable object on a tile map. Its position is kept in pixels at 16 pixels per tile,
 * along with the cell and step fields that its MoveController works with. facing and animState are
 * combined into animKey, and each change to either one, or to the layout, rebuilds that key and
 * restarts the frame counters through refresh. The constructor runs these setters before assigning
 * the rest of its state. setTileData and moveTo both hand the unit back to the controller's
 * initSprite.
 */
package unnamed;

public final class Unit {
    public boolean visible = true;
    public int typeId;
    public String label;
    public int pixelX;
    public int pixelY;
    public int mapColumns;
    public int mapRows;
    public byte[] tileData;
    public Object[] actions;
    public boolean manualControl = false;
    public byte speed;
    public boolean free;
    MoveController controller;
    public Owner owner;
    public byte actionMode;
    public boolean scriptDone;
    public boolean enabled = true;
    public boolean stepBack;
    public short cellX;
    public short cellY;
    public short markedX;
    public short markedY;
    public short startX;
    public short startY;
    public short stepX;
    public short stepY;
    public boolean solid;
    public boolean autoStep = true;
    public boolean actionPending;
    public byte actionFacing;
    public byte savedFacing;
    public byte savedDirection;
    public short stepFrames;
    public short savedTile;
    public short drawOffsetX;
    public short drawOffsetY;
    public boolean stepping;
    public boolean keyHeld;
    public byte stepsLeft;
    public byte direction;
    Animation layout;
    public String imageName;
    byte facing;
    private byte animState;
    public byte animDelay;
    public byte frame;
    public byte frameTicks;
    public byte frameStep = 1;
    public short fightGroup;
    public IntKey animKey = new IntKey();

    public Unit(int typeId, String label, int tileX, int tileY, byte direction, byte animState, byte speed, byte animDelay, Animation layout, String imageName, MoveController controller, Owner owner, byte actionMode, Object[] actions, int frameWidth, int frameHeight) {
        this.typeId = typeId;
        this.label = label;
        // Tiles are converted to pixels by shifting left 4. For example, tile 5 becomes pixel 80.
        this.pixelX = tileX << 4;
        this.pixelY = tileY << 4;
        this.direction = direction;
        // Each setter may call refresh, which rebuilds the animation key from facing and state.
        this.setFacing(direction);
        this.setAnimState(animState);
        // setLayout always calls refresh, so animKey is built even when facing and state still
        // equal their defaults of 0 and the two setters before it do nothing.
        this.setLayout(layout);
        // "1*1*1" 布局直接使用原值, 否则查表换算
        if(layout.pattern.equals("1*1*1")) {
            this.speed = speed;
            this.animDelay = animDelay;
        } else {
            // Other layouts give indexes into SpeedTable instead of raw values, so speed and
            // animDelay must fall within those arrays' bounds.
            this.speed = SpeedTable.levels[speed];
            this.animDelay = SpeedTable.tags[animDelay];
        }

        this.imageName = imageName;
        this.setController(controller);
        this.setOwner(owner);
        this.actionMode = actionMode;
        this.actions = actions;
        this.controller = controller;
    }

    /**
     * The controller must already be set, because initSprite runs at once with the new map.
     */
    public final void setTileData(int columns, int rows, byte[] tileData) {
        this.mapColumns = columns;
        this.mapRows = rows;
        this.tileData = tileData;
        this.controller.initSprite(this);
    }

    public final void setController(MoveController controller) {
        this.controller = controller;
        // Cell coordinates are taken from the pixel position at this moment; initSprite sets them
        // again.
        this.cellX = (short)(this.pixelX / 16);
        this.cellY = (short)(this.pixelY / 16);
        this.stepsLeft = 0;
    }

    public final void setOwner(Owner owner) {
        this.owner = owner;
        this.scriptDone = false;
    }

    public final void setLayout(Animation layout) {
        this.layout = layout;
        this.refresh();
    }

    /**
     * Also records direction as it was at this call.
     */
    public final void startAction(int direction) {
        this.actionPending = true;
        this.actionFacing = (byte)direction;
        this.savedFacing = this.direction;
    }

    public final void saveTile() {
        // Row-major index with mapColumns as the row width. For example, width 20 with start (3, 2)
        // gives index 43.
        this.tileData[this.startY * this.mapColumns + this.startX] = (byte)this.savedTile;
    }

    /**
     * saveTile runs first so that the remembered tile is written back at the old start cell before
     * initSprite works from the new position.
     */
    public final void moveTo(int toX, int toY, byte direction) {
        this.saveTile();
        this.pixelX = toX << 4;
        this.pixelY = toY << 4;
        this.controller.initSprite(this);
        this.direction = direction;
        this.setFacing(direction);
    }

    private void refresh() {
        // For example, facing 2 and animState 1 give key 201.
        this.animKey.key = this.facing * 100 + this.animState;
        this.frame = 0;
        this.frameStep = 1;
    }

    public final void setFacing(byte facing) {
        // Facings outside 0 to 3, and the current facing, are ignored, so the frame counters are
        // reset only by a real change.
        if(facing != this.facing && facing >= 0 && facing < 4) {
            this.facing = facing;
            this.refresh();
        }
    }

    public final void setAnimState(byte state) {
        // Only states 0 and 1 are accepted. Anything else leaves the state and the key as they
        // were.
        if(state != this.animState && state >= 0 && state < 2) {
            this.animState = state;
            this.refresh();
        }
    }
}
