package unnamed;

import java.util.Hashtable;

/**
 * Frame layout of a unit's sheet. The pattern "D*S*F" gives D directions (1 or 4), S states (1, or
 * 2 for standing and walking) and F frames a state; each direction holds its states in turn. The
 * frames table is keyed by direction * 100 + state and gives a short[] whose [2] is the frame
 * count, [3] the first frame and [4] nonzero for back-and-forth play. With two states, standing
 * shows one frame.
 */
public final class Animation
{
	public String pattern;
	public Hashtable frames = new Hashtable();

	public Animation(String pattern)
	{
		this.pattern = pattern;
		Object parts[] = DataUtil.split(pattern, '/', '*');
		String sizes[] = (String[])parts[0];
		int directions = Integer.parseInt(sizes[0]);
		int states = Integer.parseInt(sizes[1]);
		int count = Integer.parseInt(sizes[2]);
		for(int direction = 0; direction < 4; direction++)
		{
			for(int state = 0; state < 2; state++)
			{
				int block = (direction % directions) * states + state % states;
				short def[] = new short[5];
				def[2] = (short)(states == 2 && state == 0 ? 1 : count);
				def[3] = (short)(block * count);
				def[4] = (short)(count > 2 ? 1 : 0);
				frames.put(new IntKey(direction * 100 + state), def);
			}
		}
	}
}
