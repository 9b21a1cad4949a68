package unnamed;

/**
 * A fighter as /property.bin defines it: values holds the id, the speed, then the base of each
 * stat row.
 */
public final class FighterDef
{
	public int values[];
	public String title;
	public short skillIds[];
	public short passives[];
}
