package unnamed;

/**
 * Controller "auto": units that walk by themselves, one to three cells in a random direction, or
 * stand for a while, as ScriptCommandRunner's xmove and wait do.
 */
public final class AutoModule extends MoveController
{
	public AutoModule(StoryEngine engine)
	{
		super(engine);
	}

	public final void onStep(Unit unit)
	{
		int direction = DataUtil.randomInt(5);
		if(direction == 4)
		{
			unit.baseKind = 4;
			unit.setGroupB((byte)0);
			unit.phase = (byte)(DataUtil.randomInt(20) + 10);
			return;
		}
		unit.baseKind = (byte)direction;
		unit.setGroupA(unit.baseKind);
		unit.setGroupB((byte)1);
		unit.phase = (byte)(DataUtil.randomInt(3) + 1);
	}

	/** A blocked unit gives up the walk and picks again on the next frame. */
	public final boolean shouldTurn(Unit unit, int blocker)
	{
		unit.phase = 0;
		return false;
	}
}
