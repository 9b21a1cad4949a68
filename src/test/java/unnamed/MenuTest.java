/*
 * Walks the in-game menu's tabs with key presses on one game shared by all tests. The tests run in
 * name order, so a9's exit, which stops the game loop, comes last. Before each test, onTheMap
 * confirms messages or steps frames until no command is queued or blocking, adds member 2 once,
 * and waits for module 4. The helper tab opens the menu, moves down to the wanted tab and confirms
 * it; leave presses the right soft key until module 1 is no longer active. Later tests build on
 * the party, item and money state that earlier ones leave.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's ten tabs, opened with the right soft key on the map. Exit runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static StoryEngine engine;
	static DialogModule dialog;
	static MenuList menu;
	static Fighter hero;

	@Before
	public void onTheMap() throws Exception
	{
		// JUnit makes a new instance for each test, so the game is kept in statics and built only
		// on the first call.
		if(engine == null)
		{
			engine = newGame();
			dialog = (DialogModule)get(engine, "dialogModule");
			menu = (MenuList)get(dialog, "menu");
		}
		// The opening script ends with a message; a loaded scene fades in.
		while(((Owner)get(engine, "commandQueue")).size > 0 || engine.blockingCount > 0)
			if(engine.textBox.isDone())
				frames(1);
			else
				press(FIRE);
		// Member 2 is added only on the first setup. The first party entry is kept as hero for all
		// later tests.
		if(hero == null)
		{
			run("aplayer 2");
			hero = (Fighter)engine.players.elementAt(0);
		}
		waitFor(() -> get(engine, "activeModule").equals(4));
	}

	/** Opens the menu and the given tab with the keys. */
	static void tab(int tab) throws Exception
	{
		press(SOFT_RIGHT);
		// Checks that the soft key really opened module 1 before the cursor is moved.
		assertEquals(1, get(engine, "activeModule"));
		while(menu.getItemIndex(0) != tab)
			press(DOWN);
		press(FIRE);
	}

	static void leave() throws Exception
	{
		while(get(engine, "activeModule").equals(1))
			press(SOFT_RIGHT);
	}

	@Test
	public void a0MissionLogListsAndScrolls() throws Exception
	{
		// Enough missions are added that DOWN on the log pushes logOffset below 0.
		run("smission 1 1;amission 2 a;amission 3 b;amission 4 c;amission 5 d;amission 6 e;amission 7 f;"
			+ "amission 8 g;amission 9 h;amission 10 i;amission 11 j;amission 12 k;amission 13 l;amission 14 m");
		tab(0);
		assertTrue(((String)get(dialog, "missionLogText")).startsWith("# (寻找村长)|# ???"));
		press(DOWN);
		assertTrue((Integer)get(dialog, "logOffset") < 0);
		press(SOFT_RIGHT);
		// The right soft key steps back out to stack depth 0 before leave closes the menu.
		assertEquals(0, menu.stackDepth);
		leave();
	}

	@Test
	public void a1AttributesChangeMember() throws Exception
	{
		tab(1);
		press(RIGHT);
		assertEquals(1, get(dialog, "detailIndex"));
		press(LEFT);
		assertEquals(0, get(dialog, "detailIndex"));
		leave();
	}

	@Test
	public void a2EquipmentPutsOnAndTakesOff() throws Exception
	{
		// The hero's stat is read before equipping. Putting item 14 on raises it by 10, and taking
		// it off brings it back.
		int attack = hero.getStat(6, 3);
		tab(2);
		press(FIRE);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals(14, hero.equipment[0]);
		assertEquals(attack + 10, hero.getStat(6, 3));
		press(FIRE);
		press(FIRE);
		assertEquals(0, hero.equipment[0]);
		assertEquals(attack, hero.getStat(6, 3));
		// The iron sword is for member 1 only.
		press(RIGHT);
		press(FIRE);
		// RIGHT moves to the next member, whose filtered equipment list holds only 2 entries.
		assertEquals(2, ((java.util.Vector)get(dialog, "filteredItems")).size());
		leave();
	}

	@Test
	public void a3MagicTakesMpAndGreysWhatCannotBePaid() throws Exception
	{
		tab(3);
		press(FIRE);
		assertEquals(5, menu.getListIndex(menu.stackDepth));
		// Casting costs MP, leaving the hero's stat at 25. After state -2 3 leaves only 3, the
		// same key opens list 3 instead of 5, and the value stays 3.
		press(FIRE);
		assertEquals(25, hero.getStat(5, 0));
		leave();
		run("state -2 3");
		tab(3);
		press(FIRE);
		assertEquals(3, menu.getListIndex(menu.stackDepth));
		assertEquals(3, hero.getStat(5, 0));
		leave();
		run("state -2 -1");
	}

	@Test
	public void a4ItemsHealReviveAndWardOffFights() throws Exception
	{
		// With the hero's stat lowered to 40, using the first item shows as a rise to 70, and its
		// count drops to 2.
		run("state 40 -2");
		tab(4);
		press(FIRE);
		press(FIRE);
		assertEquals(70, hero.getStat(3, 0));
		assertEquals(2, Assets.getItem(1).count);
		// The revive item needs a fallen member.
		Fighter other = (Fighter)engine.players.elementAt(1);
		// Setting fallen directly gives the revive item a valid target.
		other.fallen = true;
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertFalse(other.fallen);
		assertEquals(0, Assets.getItem(2).count);
		// Item 101 works at full health and is used up.
		press(DOWN);
		press(FIRE);
		press(FIRE);
		assertTrue(engine.noFight);
		assertEquals(0, Assets.getItem(101).count);
		leave();
	}

	@Test
	public void a5SaveAndLoadTabs() throws Exception
	{
		tab(5);
		press(FIRE);
		press(FIRE);
		assertEquals("存档成功", engine.textBox.text);
		// A nonzero timestamp for slot 1 shows the save was written there.
		assertTrue(engine.timestamps[1] > 0);
		leave();
		// Spending money before loading lets the load show up as money returning to 200.
		run("money -150");
		tab(6);
		press(DOWN);
		press(FIRE);
		press(FIRE);
		// The second slot holds no save, so loading it is refused with a message.
		assertEquals("无效存档", engine.textBox.text);
		waitFor(() -> engine.textBox.isDone());
		press(UP);
		press(FIRE);
		press(FIRE);
		waitFor(() -> engine.money == 200 && get(engine, "activeModule").equals(4));
	}

	@Test
	public void a7VolumeOff() throws Exception
	{
		tab(7);
		// The volume list opens with its cursor on the current level.
		assertEquals(GameCanvas.volumeLevel, menu.getItemIndex(1));
		while(menu.getItemIndex(1) != 0)
			press(UP);
		press(FIRE);
		assertEquals(0, GameCanvas.volumeLevel);
		assertEquals(0, menu.stackDepth);
		leave();
	}

	@Test
	public void a8HelpScrolls() throws Exception
	{
		tab(8);
		press(DOWN);
		assertTrue((Integer)get(dialog, "helpOffset") < 0);
		press(FIRE);
		assertEquals(0, menu.stackDepth);
		leave();
	}

	@Test
	public void a9ExitEndsTheGame() throws Exception
	{
		tab(9);
		// no frames follow this key
		canvas.keyPressed(FIRE);
		waitFor(() -> !(Boolean)get(canvas, "running"));
		// The config record's first byte holds the level that a7 set to 0.
		assertEquals(0, DataUtil.readRecord("config")[0]);
	}
}
