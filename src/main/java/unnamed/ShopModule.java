package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (module 2), opened by the shop command. It lists the items it was given with their
 * prices (Item.amount); confirm buys one copy, back returns to the map. While it is open the script
 * waits. A disabled shop (shop 1) opens nothing and returns to the map at once.
 */
public final class ShopModule extends BaseScene
{
	public boolean enabled;
	public int shopId;
	public int items[];
	private Vector goods = new Vector();
	private MenuList menu = new MenuList(new Vector[] {goods}, new short[][] {{168, 8, 2, 0, 0, -1, 4}});

	public ShopModule(StoryEngine engine)
	{
		super(engine);
	}

	public final void setActive(boolean active)
	{
		if(active)
		{
			engine.blockingCount++;
			goods.removeAllElements();
			for(int i = 0; enabled && i < items.length; i++)
			{
				Item item = Assets.getItem(items[i]);
				item.subMenu = -1;
				goods.addElement(item);
			}
			menu.reset();
			Assets.loadImage("/other/47.png", "gold");
		}
		else
		{
			engine.blockingCount--;
			KeyInput.clearKeys();
			Assets.unloadImage("gold");
		}
	}

	public final void update()
	{
		if(!enabled)
		{
			engine.switchModule(4, 0);
			return;
		}
		if(!engine.textBox.isDone())
			return;
		int action = menu.handleInput();
		if(action == 2)
		{
			Item item = (Item)menu.getItem(0);
			// One copy a confirm, held counts capped at 99 as the item command keeps them.
			if(item.count + 1 > 99)
				engine.showMessage(-1, 0, "\u8be5\u7269\u54c1\u5df2\u8fbe\u4e0a\u9650", null, true);
			else if(engine.money < item.amount)
				engine.showMessage(-1, 0, "\u91d1\u94b1\u4e0d\u8db3", null, true);
			else
			{
				engine.money -= item.amount;
				Assets.addItem(item.id, 1);
			}
		}
		else if(action == 3)
			engine.switchModule(4, 0);
	}

	public final void paint(Graphics g)
	{
		if(Config.scaled)
			Config.beginScale(g);
		else if(Config.offsetView)
		{
			DataUtil.drawBackground(g, 0, 0);
			g.translate(Config.viewX, Config.viewY);
		}
		g.setClip(0, 0, Config.viewWidth, Config.viewHeight);
		g.setColor(14137176);
		g.fillRect(0, 0, Config.viewWidth, Config.viewHeight);
		menu.paint(this, g);
		Assets.getSprite("gold").draw(g, 8, Config.viewHeight - 26);
		g.setColor(Config.lightText ? 0xffffff : 0x54800);
		DataUtil.drawAmount(engine.money, false, 0, g, 90, Config.viewHeight - 26);
		if(Config.scaled)
			Config.endScale(g);
		else if(Config.offsetView)
			g.translate(-Config.viewX, -Config.viewY);
		DataUtil.drawFooter(g, Config.canvasHeight);
	}

	/** Copies held, then the price, at the right of each row. */
	public final void paintItemOverlay(Graphics g, int level, Object item, int index, int x, int y)
	{
		Item entry = (Item)item;
		int right = menu.itemWidth - menu.scrollbarWidth - 6;
		DataUtil.drawAmount(entry.count, true, 2, g, x + right - 48, y);
		DataUtil.drawAmount(entry.amount, false, 0, g, x + right, y);
	}
}
