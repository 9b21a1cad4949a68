package unnamed;

/**
 * An event tile group: the cells (short[2] each) and the script run on arrival.
 */
public final class ScriptEvent
{
	public Object positions[];
	public Object script[];

	public ScriptEvent(Object positions[], Object script[])
	{
		this.positions = positions;
		this.script = script;
	}
}
