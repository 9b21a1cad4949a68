package unnamed;

public final class IntKey
{
	public IntKey()
	{
		key = 0;
	}

	public IntKey(int i)
	{
		key = i;
	}
	/**
	 * Equal keys give equal hashes, so IntKey works as a hashtable key.
	 */
	public final int hashCode()
	{
		return key;
	}
	public final boolean equals(Object obj)
	{
		if(!(obj instanceof IntKey))
			return false;
		IntKey other;
		if((other = (IntKey)obj).key == key)
			return true;
		else
			return false;
	}


	public int key;

}
