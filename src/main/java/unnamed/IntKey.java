/*
 * Int wrapper for use as a hash key: both equals and hashCode depend only on key.
 */
package unnamed;

public final class IntKey
{
	public IntKey()
	{
		key = 0;
	}

	public IntKey(int value)
	{
		key = value;
	}
	public final int hashCode()
	{
		return key;
	}
	public final boolean equals(Object obj)
	{
		if(!(obj instanceof IntKey))
			return false;
		return ((IntKey)obj).key == key;
	}


	public int key;

}
