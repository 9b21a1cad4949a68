package unnamed;

/**
 * Map object. Its pixel position is its tile position times 16.
 */
public final class Unit {
    public boolean active = true;
    public int typeId;
    public String label;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public byte[] tileData;
    public Object[] args;
    public boolean dirty = false;
    public byte level;
    public boolean locked;
    MoveController map;
    public Owner owner;
    public byte mode;
    public boolean moved;
    public boolean enabled = true;
    public boolean hidden;
    public short cellW;
    public short cellH;
    public short offsetX;
    public short offsetY;
    public short startX;
    public short startY;
    public short endX;
    public short endY;
    public boolean solid;
    public boolean autoStep = true;
    public boolean changed;
    public byte stateA;
    public byte stateB;
    public byte kind;
    public short spanX;
    public short spanY;
    public short speedX;
    public short speedY;
    public boolean flipX;
    public boolean flipY;
    public byte phase;
    public byte baseKind;
    Animation layout;
    public String title;
    byte groupA;
    private byte groupB;
    public byte tagA;
    public byte tagB;
    public byte tagC;
    public byte scale = 1;
    public short fightGroup;
    public IntKey state = new IntKey();

    public Unit(int typeId, String label, int tileX, int tileY, byte direction, byte groupB, byte level, byte tag, Animation layout, String title, MoveController map, Owner owner, byte actionMode, Object[] args, int frameWidth, int frameHeight) {
        this.typeId = typeId;
        this.label = label;
        // Tile to pixel by << 4. For example, tile 3 gives 48.
        this.pixelX = tileX << 4;
        this.pixelY = tileY << 4;
        this.baseKind = direction;
        // Each group setter may call refresh, which rebuilds the state key from both groups.
        this.setGroupA(direction);
        this.setGroupB(groupB);
        this.setLayout(layout);
        // "1*1*1" 布局直接使用原值, 否则查表换算
        if(layout.pattern.equals("1*1*1")) {
            this.level = level;
            this.tagA = tag;
        } else {
            this.level = SpeedTable.levels[level];
            this.tagA = SpeedTable.tags[tag];
        }

        this.title = title;
        this.setMap(map);
        this.setOwner(owner);
        this.mode = actionMode;
        this.args = args;
        this.map = map;
    }

    public final void setTileData(int columns, int rows, byte[] tileData) {
        this.tileX = columns;
        this.tileY = rows;
        this.tileData = tileData;
        this.map.initSprite(this);
    }

    public final void setMap(MoveController map) {
        this.map = map;
        // Cell coordinates are taken from the pixel position at this moment; initSprite sets them
        // again.
        this.cellW = (short)(this.pixelX / 16);
        this.cellH = (short)(this.pixelY / 16);
        this.phase = 0;
    }

    public final void setOwner(Owner owner) {
        this.owner = owner;
        this.moved = false;
    }

    public final void setLayout(Animation layout) {
        this.layout = layout;
        this.refresh();
    }

    /**
     * Also records baseKind as it was at this call.
     */
    public final void setMode(int direction) {
        this.changed = true;
        this.stateA = (byte)direction;
        this.stateB = this.baseKind;
    }

    public final void saveTile() {
        // Row-major index with tileX as the row width. For example, width 20 with start (3, 2)
        // gives index 43.
        this.tileData[this.startY * this.tileX + this.startX] = (byte)this.spanY;
    }

    public final void moveTo(int toX, int toY, byte direction) {
        // Runs before initSprite, so it writes at the start cell held before the move.
        this.saveTile();
        this.pixelX = toX << 4;
        this.pixelY = toY << 4;
        this.map.initSprite(this);
        this.baseKind = direction;
        this.setGroupA(direction);
    }

    private void refresh() {
        // For example, groupA 2 and groupB 1 give key 201.
        this.state.key = this.groupA * 100 + this.groupB;
        this.tagB = 0;
        this.scale = 1;
    }

    public final void setGroupA(byte group) {
        // Out-of-range or unchanged values are ignored, and refresh runs only on a real change.
        if(group != this.groupA && group >= 0 && group < 4) {
            this.groupA = group;
            this.refresh();
        }
    }

    public final void setGroupB(byte group) {
        if(group != this.groupB && group >= 0 && group < 2) {
            this.groupB = group;
            this.refresh();
        }
    }
}
