package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The battle (module 3), opened by the fight line. The party stands on the left, the enemies on
 * the right. Each round every standing member picks attack, a skill or an item and a target with
 * the keys, the enemies pick for themselves, then all act fastest first through Fighter's rules.
 * The fight holds the script; it ends when one side has fallen, with resultValue 1 for a win and 0
 * for a loss, the rewards of a win, and the map again.
 *
 * Art comes from /fight.bin: "back_" + title behind the fight, "fighter_" + id (three frames for
 * the party, two for enemies), "miss", and the digit strips "addhp", "subhp", "addmp", "submp".
 * loadFightArt loads the shared part when a scene has random fights, unloadFightArt drops it.
 */
public final class MissionModule extends BaseScene
{
	public String title;
	/** Items given on a win, one copy each (ids). */
	public Vector rewardItemIds = new Vector();
	/** Missions a win finishes (ids; state 2, done). */
	public Vector rewardMissionIds = new Vector();
	private Vector fighters = new Vector();
	/** This round's actors, fastest first. */
	private Vector order = new Vector();
	private int commands[];
	private Item used[];
	private Fighter targets[];
	private Vector skillList = new Vector();
	private Vector itemList = new Vector();
	private Vector targetList = new Vector();
	private Vector commandList = new Vector();
	private MenuList menu = new MenuList(new Vector[] {commandList, skillList, itemList, targetList},
		new short[][] {{56, 3, 0, 0, 1, 92, 150}, {168, 4, 1, 0, 0, 4, 40}, {168, 4, 1, 0, 0, 4, 40}, {72, 4, 0, 0, 0, 84, 150}});
	/** 0: a member picks, 1: the round runs, 2: the result shows. */
	private int state;
	private int actor;
	private int turn;
	private int phase;
	private int tick;
	private static String art[] = {"addhp", "subhp", "addmp", "submp"};
	private static short itemTypes[] = {0, 1, 2, 3};

	public MissionModule(StoryEngine engine)
	{
		super(engine);
		DataUtil.fillMenu(commandList, new String[] {"\u653b\u51fb", "\u6cd5\u672f", "\u9053\u5177"}, null, new int[] {3, 1, 2});
	}

	public final void addFighter(Fighter fighter)
	{
		fighters.addElement(fighter);
	}

	public static void loadFightArt()
	{
		for(int i = 0; i < art.length; i++)
			Assets.loadStrip("/fight.bin", art[i], 10);
		Assets.loadImage("/fight.bin", "miss");
	}

	public static void unloadFightArt()
	{
		for(int i = 0; i < art.length; i++)
			Assets.unloadImage(art[i]);
		Assets.unloadImage("miss");
	}

	public final void setActive(boolean active)
	{
		if(active)
		{
			engine.blockingCount++;
			loadFightArt();
			Assets.loadImage("/fight.bin", "back_" + title);
			commands = new int[fighters.size()];
			used = new Item[fighters.size()];
			targets = new Fighter[fighters.size()];
			int party = 0;
			int foes = 0;
			for(int i = 0; i < fighters.size(); i++)
			{
				Fighter f = (Fighter)fighters.elementAt(i);
				Assets.loadStrip("/fight.bin", f.name, f.enemy ? 2 : 3);
				if(f.enemy)
					f.setPosition(176 - foes % 2 * 24, 96 + foes++ * 56);
				else
					f.setPosition(56 + party % 2 * 16, 112 + party++ * 48);
			}
			startRound();
		}
		else
		{
			engine.blockingCount--;
			for(int i = 0; i < fighters.size(); i++)
			{
				Fighter f = (Fighter)fighters.elementAt(i);
				f.startAction(0);
				// Timed effects last the fight.
				f.tickEffects(true);
				Assets.unloadImage(f.name);
			}
			Assets.unloadImage("back_" + title);
			fighters.removeAllElements();
			rewardItemIds.removeAllElements();
			rewardMissionIds.removeAllElements();
			KeyInput.clearKeys();
		}
	}

	/**
	 * The fighters an action of f with item (null: attack) may aim at: attacks and skills above type
	 * 23 the other side, the rest f's own side; types whose type % 4 > 1 the fallen, the others
	 * those standing, as the in-game menu takes them. Fallen fighters (members and beaten enemies)
	 * have fallen set.
	 */
	final Vector aims(Fighter f, Item item)
	{
		boolean other = item == null || item.type > 23;
		boolean fallen = !other && item.type % 4 > 1;
		Vector list = new Vector();
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter g = (Fighter)fighters.elementAt(i);
			if((g.enemy != f.enemy) == other && g.fallen == fallen)
			{
				g.subMenu = -1;
				list.addElement(g);
			}
		}
		return list;
	}

	/** Ends the fight when a side has fallen; true when it has. */
	private boolean over()
	{
		boolean party = false;
		boolean foes = false;
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			if(!f.fallen && f.enemy)
				foes = true;
			else if(!f.fallen)
				party = true;
		}
		if(party && foes)
			return false;
		finish(party);
		return true;
	}

	private void startRound()
	{
		if(over())
			return;
		state = 0;
		actor = -1;
		nextMember();
	}

	/** The next standing member picks; after the last one the enemies pick and the round runs. */
	private void nextMember()
	{
		while(++actor < fighters.size())
		{
			Fighter f = (Fighter)fighters.elementAt(actor);
			if(!f.enemy && !f.fallen)
			{
				Assets.collectSkills(f.skillIds, skillList, 3);
				for(int i = 0; i < skillList.size(); i++)
				{
					Item skill = Assets.getItem(((IntKey)skillList.elementAt(i)).key);
					if(skill.attrs[2] > f.getStat(5, 0))
						skill.subMenu = -1;
				}
				Assets.collectItems(itemTypes, itemList, 3);
				menu.reset();
				f.startAction(1);
				return;
			}
		}
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			if(f.enemy && !f.fallen)
				pick(i);
		}
		order.removeAllElements();
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			int k = 0;
			while(k < order.size() && ((Fighter)order.elementAt(k)).speed >= f.speed)
				k++;
			if(!f.fallen)
				order.insertElementAt(f, k);
		}
		state = 1;
		turn = 0;
		phase = 0;
	}

	/** An enemy's pick: its attack or one of the skills it can pay for, at a random aim. */
	private void pick(int index)
	{
		Fighter f = (Fighter)fighters.elementAt(index);
		Vector skills = new Vector();
		for(int i = 0; f.skillIds != null && i < f.skillIds.length; i++)
		{
			Item skill = Assets.getItem(f.skillIds[i]);
			if(skill != null && skill.attrs[2] <= f.getStat(5, 0) && aims(f, skill).size() > 0)
				skills.addElement(skill);
		}
		int choice = DataUtil.randomInt(skills.size() + 1);
		Item skill = choice < skills.size() ? (Item)skills.elementAt(choice) : null;
		Vector aims = aims(f, skill);
		commands[index] = skill == null ? 0 : 1;
		used[index] = skill;
		targets[index] = (Fighter)aims.elementAt(DataUtil.randomInt(aims.size()));
	}

	public final void update()
	{
		++tick;
		boolean idle = true;
		for(int i = 0; i < fighters.size(); i++)
			if(!((Fighter)fighters.elementAt(i)).updateAction())
				idle = false;
		if(!idle || !engine.textBox.isDone())
			return;
		if(state == 0)
			choose();
		else if(state == 1)
			act();
		else
			engine.switchModule(4, 0);
	}

	private void choose()
	{
		int action = menu.handleInput();
		int list = menu.getListIndex(menu.stackDepth);
		if(action != 2)
			return;
		Fighter f = (Fighter)fighters.elementAt(actor);
		if(list == 3)
		{
			commands[actor] = menu.getItemIndex(0);
			used[actor] = commands[actor] == 0 ? null : (Item)menu.getItem(1);
			targets[actor] = (Fighter)menu.getItem(menu.stackDepth);
			nextMember();
			return;
		}
		Item item = list == 0 ? null : (Item)menu.getItem(menu.stackDepth);
		if(list == 0 && menu.getItemIndex(0) > 0 || item != null && item.subMenu < 0)
			return;
		targetList.removeAllElements();
		Vector aims = aims(f, item);
		for(int i = 0; i < aims.size(); i++)
			targetList.addElement(aims.elementAt(i));
		// Odd types act on every target: the whole list is marked.
		menu.stackExpanded[menu.stackDepth + 1] = item != null && item.type % 2 > 0;
	}

	/** One step of the running round; each step waits until every fighter stands idle. */
	private void act()
	{
		if(turn >= order.size())
		{
			for(int i = 0; i < fighters.size(); i++)
				((Fighter)fighters.elementAt(i)).tickEffects(false);
			startRound();
			return;
		}
		Fighter f = (Fighter)order.elementAt(turn);
		int index = fighters.indexOf(f);
		Item item = used[index];
		if(phase == 0)
		{
			// A fighter fallen before its turn, or one that can no longer pay for its skill or item,
			// does nothing.
			if(f.fallen || commands[index] == 1 && item.attrs[2] > f.getStat(5, 0) || commands[index] == 2 && item.count < 1)
			{
				turn++;
				return;
			}
			if(commands[index] == 1)
				f.setStat(5, 0, -item.attrs[2], false);
			if(commands[index] == 2)
				Assets.addItem(item.id, -1);
			f.startAction(commands[index] == 0 ? 3 : 2);
			phase = 1;
			return;
		}
		if(phase == 1)
		{
			Vector aims = aims(f, item);
			// Odd types act on every aim; a single aim misses when it has fallen (or risen) since
			// it was picked.
			if(item == null || item.type % 2 == 0)
			{
				boolean hit = aims.contains(targets[index]);
				aims.removeAllElements();
				if(hit)
					aims.addElement(targets[index]);
				else
					targets[index].startAction(4);
			}
			for(int i = 0; i < aims.size(); i++)
			{
				Fighter t = (Fighter)aims.elementAt(i);
				if(commands[index] == 0)
					t.applyHit(f, 1);
				else if(commands[index] == 1)
					t.applyMove(f, item);
				else
					t.applyEffect(item);
				if(t.hpChange < 0)
					t.shakeAmount = 8;
				t.startAction(5);
			}
			phase = 2;
			return;
		}
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter t = (Fighter)fighters.elementAt(i);
			if(t.getStat(3, 0) <= 0 && !t.fallen)
			{
				t.fallen = true;
				t.visible = !t.enemy;
			}
		}
		turn++;
		phase = 0;
		over();
	}

	/**
	 * Sets the result. A win gives every member the enemies' experience (stat row 1) and the money
	 * of their row 9, both times fightBonus, and the items and missions the fight line named.
	 */
	private void finish(boolean win)
	{
		state = 2;
		engine.resultValue = win ? 1 : 0;
		if(!win)
		{
			engine.showMessage(-1, 0, "\u6218\u6597\u5931\u8d25", null, false);
			return;
		}
		int experience = 0;
		int money = 0;
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			if(f.enemy)
			{
				experience += f.getStat(1, 0) * engine.fightBonus;
				money += f.getStat(9, 0) * engine.fightBonus;
			}
		}
		Vector lines = new Vector();
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			if(f.enemy)
				continue;
			f.setStat(1, 4, experience, false);
			if(f.getStat(1, 4) >= f.getStat(1, 0))
				lines.addElement(new String[] {"levelup", "0", "1", String.valueOf(f.id), "1"});
		}
		for(int i = 0; i < rewardItemIds.size(); i++)
			lines.addElement(new String[] {"item", (String)rewardItemIds.elementAt(i), "1"});
		for(int i = 0; i < rewardMissionIds.size(); i++)
			lines.addElement(new String[] {"smission", (String)rewardMissionIds.elementAt(i), "2"});
		Object queued[] = new Object[lines.size()];
		lines.copyInto(queued);
		engine.queueLines(queued, true);
		engine.showMessage(-1, 0, "\u6218\u6597\u80dc\u5229|\u83b7\u5f97\u7ecf\u9a8c(" + experience + ")\uff0c\u91d1\u94b1(" + money + ")", null, false);
		engine.addMoney(money, true, true);
	}

	public final void paint(Graphics g)
	{
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		Sprite back = Assets.getSprite("back_" + title);
		if(back != null)
			back.draw(g, 0, 0);
		else
		{
			g.setColor(0x304050);
			g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		}
		for(int i = 0; i < fighters.size(); i++)
			((Fighter)fighters.elementAt(i)).draw(g);
		Sprite hook = Assets.getSprite("hookicon");
		int frame = tick / 4 % 2;
		if(state == 0 && actor < fighters.size())
		{
			Fighter f = (Fighter)fighters.elementAt(actor);
			hook.drawFrame(g, frame, f.posX - hook.getWidth() / 2, f.posY - 48);
			if(menu.getListIndex(menu.stackDepth) == 3)
				for(int i = 0; i < targetList.size(); i++)
				{
					Fighter t = (Fighter)targetList.elementAt(i);
					if(menu.stackExpanded[menu.stackDepth] || t == menu.getItem(menu.stackDepth))
						hook.drawFrame(g, frame, t.posX - hook.getWidth() / 2, t.posY - 48);
				}
			menu.paint(this, g);
			g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
		}
		// The party's HP and MP along the bottom.
		DataUtil.drawPanel(g, 0, 246, Config.screenWidth, 74);
		int y = 250;
		for(int i = 0; i < fighters.size(); i++)
		{
			Fighter f = (Fighter)fighters.elementAt(i);
			if(f.enemy)
				continue;
			g.setColor(Config.lightText ? 0xffffff : 0x54800);
			DataUtil.drawText(f.title, 0, 0, 1, g, 6, y);
			DataUtil.drawStatBar(f, true, g, 64, y + 3, 60, 4);
			DataUtil.drawStatBar(f, false, g, 64, y + 10, 60, 4);
			g.setColor(Config.lightText ? 0xffffff : 0x54800);
			DataUtil.drawAmount(f.getStat(3, 0), false, 0, g, 172, y);
			DataUtil.drawAmount(f.getStat(5, 0), false, 0, g, 230, y);
			y += 22;
		}
		DataUtil.drawBoxBorder(g, 0, 246, Config.screenWidth, 74, 0, 0);
	}

	/** Fighters are listed by their title. */
	public final boolean paintItem(Graphics g, int level, Object item, int index, int x, int y)
	{
		if(!(item instanceof Fighter))
			return false;
		DataUtil.drawText(((Fighter)item).title, 999, 0, 99, g, x, y);
		return true;
	}
}
