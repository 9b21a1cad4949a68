package unnamed;

/**
 * A mission log entry; state 0 hides its text, 1 is open, 2 done.
 */
public final class Mission
{
	public int id;
	public int state;
	public String text;

	public Mission(int id, String text)
	{
		this.id = id;
		this.text = text;
	}
}
