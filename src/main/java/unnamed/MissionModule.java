package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle (module 3). Skeleton; the battle issue completes it.
 */
public final class MissionModule extends BaseScene
{
	public String title;
	public Names itemNames = new Names();
	public Names missionNames = new Names();
	private Vector fighters = new Vector();

	public MissionModule(StoryEngine engine)
	{
		super(engine);
	}

	public final void addFighter(Fighter fighter)
	{
		fighters.addElement(fighter);
	}

	public static void showMap()
	{
	}

	public static void hideMap()
	{
	}

	public final void setActive(boolean active)
	{
	}

	public final void update()
	{
	}

	public final void paint(Graphics g)
	{
	}

	public static final class Names extends Vector
	{
		public final void addEntry(String name)
		{
			addElement(name);
		}
	}
}
