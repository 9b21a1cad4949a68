/*
 * Checks the shop command by keys: buying, the cap and low-money refusals, a disabled shop, and
 * that the queued script waits until the player backs out. One game is kept in a static across
 * tests. onTheMap confirms messages or steps frames until nothing is queued or blocking, then
 * waits for module 4 before each test.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.Test;

/** The shop command: buying with the keys, refusals, and the script waiting until back. */
public class ShopTest
{
	static StoryEngine engine;

	@Before
	public void onTheMap() throws Exception
	{
		if(engine == null)
			engine = newGame();
		// FIRE is pressed only when the box is still running; a finished box just gets frames, so
		// no key lands on the next screen.
		while(((Owner)get(engine, "commandQueue")).size > 0 || engine.blockingCount > 0)
			if(engine.textBox.isDone())
				frames(1);
			else
				press(FIRE);
		waitFor(() -> get(engine, "activeModule").equals(4));
	}

	static void queue(String script) throws Exception
	{
		engine.queueLines(DataUtil.split(script, ';', ' '), false);
	}

	@Test
	public void buysWithTheKeysAndTheScriptGoesOnAfterBack() throws Exception
	{
		int money = engine.money, herbs = Assets.getItem(1).count;
		// shop opens module 2. The item line after it must not run until the shop is left.
		queue("shop 0 1 1 11;item 31 1");
		waitFor(() -> get(engine, "activeModule").equals(2));
		press(FIRE);
		press(DOWN);
		press(FIRE);
		// The first row costs 10 and the second 11. Buying one of each takes 21 from the starting
		// money.
		assertEquals(money - 10 - 11, engine.money);
		assertEquals(herbs + 1, Assets.getItem(1).count);
		assertEquals(2, Assets.getItem(11).count);
		assertEquals(1, Assets.getItem(31).count);
		press(SOFT_RIGHT);
		assertEquals(4, get(engine, "activeModule"));
		// Item 31 reaches 2 only after SOFT_RIGHT closes the shop and the queued item line runs.
		waitFor(() -> Assets.getItem(31).count == 2);
	}

	@Test
	public void buysNothingWithoutTheMoneyOrAtTheCap() throws Exception
	{
		// Item 3 is filled to 99 and money lowered to 40. The first row then hits the cap and the
		// second costs more than 40.
		run("item 3 " + (99 - Assets.getItem(3).count) + ";money -" + (engine.money - 40));
		queue("shop 0 1 3 2");
		waitFor(() -> get(engine, "activeModule").equals(2));
		press(FIRE);
		assertEquals("该物品已达上限", engine.textBox.text);
		waitFor(() -> engine.textBox.isDone());
		press(DOWN);
		press(FIRE);
		assertEquals("金钱不足", engine.textBox.text);
		assertEquals(40, engine.money);
		assertEquals(99, Assets.getItem(3).count);
		assertEquals(1, Assets.getItem(2).count);
		waitFor(() -> engine.textBox.isDone());
		press(SOFT_RIGHT);
		// A disabled shop opens nothing and the script goes on.
		queue("shop 1 5;money 1");
		waitFor(() -> engine.money == 41);
		assertEquals(4, get(engine, "activeModule"));
		assertEquals(1, ((ShopModule)get(engine, "shopModule")).shopId);
	}
}
