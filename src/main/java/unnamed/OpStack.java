/*
 * Push writes at index size and then raises it, while pop lowers size before reading.
 */
package unnamed;

/**
 * Fixed-size int stack for the condition parser.
 */
public final class OpStack
{
	public int values[];
	public int size;

	public OpStack(int capacity)
	{
		values = new int[capacity];
	}

	public final void push(int value)
	{
		values[size++] = value;
	}

	public final int pop()
	{
		return values[--size];
	}

	/**
	 * Needs size above zero.
	 */
	public final int peek()
	{
		return values[size - 1];
	}
}
