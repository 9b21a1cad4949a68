package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (module 2). Skeleton; the shop issue completes it.
 */
public final class ShopModule extends BaseScene
{
	public boolean enabled;
	public int shopId;
	public int items[];

	public ShopModule(StoryEngine engine)
	{
		super(engine);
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
}
