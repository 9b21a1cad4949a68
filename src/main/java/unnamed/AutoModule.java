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
			unit.direction = 4;
			unit.setAnimState((byte)0);
			unit.stepsLeft = (byte)(DataUtil.randomInt(20) + 10);
			return;
		}
		unit.direction = (byte)direction;
		unit.setFacing(unit.direction);
		unit.setAnimState((byte)1);
		unit.stepsLeft = (byte)(DataUtil.randomInt(3) + 1);
	}

	/** A blocked unit gives up the walk and picks again on the next frame. */
	public final boolean shouldTurn(Unit unit, int blocker)
	{
		unit.stepsLeft = 0;
		return false;
	}
}
