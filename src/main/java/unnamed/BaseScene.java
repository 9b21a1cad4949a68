package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One of StoryEngine's modules. While active it is updated and painted every frame; as an
 * ItemRenderer it leaves every list to MenuList unless it overrides a part.
 */
public abstract class BaseScene implements ItemRenderer
{
	public StoryEngine engine;
	public boolean active;
	public boolean needsLoading;
	public int stateValue;

	public BaseScene(StoryEngine engine)
	{
		this.engine = engine;
	}

	public final void setActive(boolean active, int state)
	{
		this.active = active;
		setActive(active);
	}

	public abstract void setActive(boolean active);

	public abstract void update();

	public abstract void paint(Graphics g);

	public boolean isLevelVisible(int level)
	{
		return true;
	}

	public boolean paintLevel(Graphics g, int level)
	{
		return false;
	}

	public boolean paintItem(Graphics g, int level, Object item, int index, int x, int y)
	{
		return false;
	}

	public void paintItemOverlay(Graphics g, int level, Object item, int index, int x, int y)
	{
	}
}
