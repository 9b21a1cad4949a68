package unnamed;

// 移动控制器：逐格移动与通行判定
public class MoveController
{

    public StoryEngine game;

    boolean keysReleased;

    // 最近一次阻挡移动的格子值减 10，-1 表示无
    int blockerId;

    public MoveController(final StoryEngine game)
    {
        this.game = game;
    }

    public boolean initSprite(final Unit sp)
    {
        sp.startX = sp.cellX = (short) (sp.pixelX / 16);
        sp.startY = sp.cellY = (short) (sp.pixelY / 16);
        sp.markedY = sp.startY;
        sp.markedX = sp.startX;
        sp.stepping = false;
        sp.savedFacing = -1;
        // The cell's own value is saved in savedTile before it is marked, and it is written back when
        // the unit leaves the cell.
        sp.savedTile = sp.tileData[sp.startY * sp.mapColumns + sp.startX];
        sp.tileData[sp.startY * sp.mapColumns + sp.startX] = (byte) (sp.typeId + 10);
        return false;
    }

    public final boolean canMoveTo(final Unit sp, final int tx, final int ty)
    {
        if ((tx < 0 || tx >= sp.mapColumns) || (ty < 0 || ty >= sp.mapRows))
        {
            return false;
        }

        // 锁定的单位不做占用判定
        if (sp.free) {
        	return true;
        }
        
        // 格子值不小于 7 时不可通行，记下格子值减 10
        final int index = ty * sp.mapColumns + tx;
        // Occupied cells hold typeId + 10, so blockerId then gives the occupying unit's typeId.
        // Terrain values 7 to 9 give a negative number.
        if (sp.tileData[index] >= 7)
        {
            this.blockerId = sp.tileData[index] - 10;
            return false;
        }
        return true;
    }

    // 剩余步数用完时的回调（默认无操作）
    public void onStep(final Unit sp)
    {
    }

    // 移动受阻时的回调，返回 true 时不消耗步数
    public boolean shouldTurn(final Unit sp, final int blocker)
    {

        return false;
    }

    // 一格移动的间隔结束时的回调（默认无操作）
    public void onArrive(final Unit sp)
    {

    }

}
