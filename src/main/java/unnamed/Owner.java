package unnamed;

/**
 * A queue of script lines. Owner(capacity) is the engine's command queue, a ring of that size;
 * Owner(lines) is a unit's serial, which ScriptCommandRunner reads from base + head round and
 * round, wrapping at limit.
 */
public final class Owner
{
	public Object queue[];
	public int base;
	public int head;
	public int limit;
	public int size;

	public Owner(int capacity)
	{
		queue = new Object[capacity];
	}

	public Owner(Object lines[])
	{
		queue = lines;
		limit = lines.length;
	}

	public final void clear()
	{
		for(int i = 0; i < queue.length; i++)
			queue[i] = null;
		base = 0;
		size = 0;
	}

	public final void add(Object line)
	{
		queue[(base + size) % queue.length] = line;
		size++;
	}

	public final void addLine(String line[])
	{
		add(line);
	}

	/** Takes the oldest line, or null when the queue is empty. */
	public final Object next()
	{
		if(size == 0)
			return null;
		Object line = queue[base];
		queue[base] = null;
		base = (base + 1) % queue.length;
		size--;
		return line;
	}
}
