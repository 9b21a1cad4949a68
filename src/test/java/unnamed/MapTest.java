/*
 * Plays the sample village and field through key presses on one game built once for the class,
 * then checks the engine's public and reflected state. Each test first calls scene, which runs a
 * scene line through the harness and then idle. Idle confirms every revealed message until no
 * command is queued, nothing blocks and no text box shows. All tests share the one static game, so
 * each starts from its own scene line rather than from where another test left the player.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map, played with the keys on the sample village and field. */
public class MapTest
{
	/**
	 * Set once in onTheMap before any test runs and shared by every test in the class.
	 */
	static StoryEngine game;

	@BeforeClass
	public static void onTheMap() throws Exception
	{
		game = newGame();
		idle();
	}

	/** Confirms every message until nothing holds the script. */
	static void idle() throws Exception
	{
		// The predicate both acts and reports. It presses FIRE only on a visible box that has
		// finished revealing, and returns true only when the queue, the blocking count and the box
		// are all clear, so waitFor keeps calling it until then.
		waitFor(() -> {
			if(game.textBox.visible && !game.textBox.revealing)
				press(FIRE);
			return ((Owner)get(game, "commandQueue")).size == 0 && game.blockingCount == 0 && !game.textBox.visible;
		});
	}

	/** Runs the lines and waits for the new scene's fade. */
	static void scene(String script) throws Exception
	{
		run(script);
		idle();
	}

	static Unit unit(int id)
	{
		return game.map.findSprite(id);
	}

	@Test
	public void anEventTileRunsOnArrival() throws Exception
	{
		scene("scene 0 12 3 0");
		press(UP);
		press(UP);
		waitFor(() -> game.textBox.visible);
		assertEquals("北面是野外。", game.textBox.text);
		idle();
		// Confirming the message lets the event finish, which has moved the player to scene 1 at
		// (7, 17).
		assertEquals(1, game.map.sceneId);
		assertEquals(7, unit(0).startX);
		assertEquals(17, unit(0).startY);
	}

	@Test
	public void bumpingAUnitRunsItsActionsOnceFacingThePlayer() throws Exception
	{
		scene("scene 0 9 6 3");
		press(LEFT);
		waitFor(() -> game.textBox.visible);
		// the elder (8, 6) faced down; it turns right, towards the player, while it talks
		assertEquals(1, unit(1).animKey.key / 100);
		idle();
		// A few frames after the box closes let the unit update its animation key before it is
		// read.
		frames(5);
		assertFalse(game.textBox.visible);
		assertEquals(2, unit(1).animKey.key / 100);
		// The bump leaves the player at x 9 instead of moving it onto the elder's tile.
		assertEquals(9, unit(0).startX);
	}

	@Test
	public void serialAndAutoUnitsWalkByThemselves() throws Exception
	{
		scene("scene 0 10 12 0;cserial 1 xmove,2/wait,3/xmove,-2/wait,3;csprite 5 客 12 9 1 0 3 2 4*2*3 6 serial 1 0 0 18 32");
		final Unit guest = unit(5);
		final Unit child = unit(3);
		// The serial route is +2 then -2, so the guest goes 12 → 14 → 12. Each waitFor fails if
		// that step never comes.
		waitFor(() -> guest.startX == 14);
		waitFor(() -> guest.startX == 12);
		waitFor(() -> child.startX != 16 || child.startY != 16);
		run("dsprite 5");
		assertNull(unit(5));
	}

	@Test
	public void panHoldsTheScriptUntilTheCameraArrives() throws Exception
	{
		scene("scene 0 20 20 0");
		int money = game.money;
		// The lines are queued rather than run, so the test can look at the pan while the money
		// line still waits behind it.
		game.queueLines(DataUtil.split("pcenter 3 3 8;money 5", ';', ' '), false);
		waitFor(() -> game.map.scrolling);
		// Money is unchanged during the scroll, which shows the pan holds back the next command.
		assertEquals(money, game.money);
		waitFor(() -> !game.map.scrolling);
		frames(3);
		assertEquals(money + 5, game.money);
		assertEquals(0, game.map.offsetX);
		run("scenter 0");
		frames(2);
		// After scenter 0 the view is recentred on unit 0 and the offset becomes -144.
		assertEquals(-144, game.map.offsetX);
	}

	@Test
	public void encountersCountDownOnTheFieldButNotUnderTheCloak() throws Exception
	{
		scene("scene 1 7 10 0;cost 3");
		int steps = game.map.spawnTimer;
		press(UP);
		// Each step on the field takes one off the encounter countdown.
		assertEquals(steps - 1, game.map.spawnTimer);
		// key 9 puts the cloak on: no fights (BattleTest starts one)
		press('9');
		assertTrue(game.nfPending);
		// Setting the timer below zero makes the next steps reach the encounter point. Module 4
		// still being active after them shows that the cloak stopped the fight.
		game.map.spawnTimer = -1;
		press(DOWN);
		press(UP);
		assertEquals(4, get(game, "activeModule"));
		press('9');
		assertFalse(game.nfPending);
	}
}
