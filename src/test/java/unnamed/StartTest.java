/*
 * Checks startup. start alone leaves module 0, the title scene, active with the item, fighter,
 * event and menu-label tables loaded. newGame goes on to put member 1 on scene 0 with module 4
 * active.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsOnTheTitleSceneWithTheTablesLoaded() throws Exception
	{
		GameHarness.start();
		StoryEngine engine = GameHarness.engine();
		BaseScene[] modules = (BaseScene[])GameHarness.get(engine, "modules");
		assertTrue(modules[0] instanceof IntroScene);
		assertTrue(modules[0].active);
		assertEquals(0, GameHarness.get(engine, "activeModule"));
		assertEquals("草药", Assets.getItem(1).name);
		assertNotNull(Assets.getFighter(1));
		assertNotNull(Assets.getEvent(0));
		assertEquals("新游戏", GameData.menuLabels[0]);
	}

	@Test
	public void newGamePutsThePartyOnTheMap() throws Exception
	{
		StoryEngine engine = GameHarness.newGame();
		assertEquals(4, GameHarness.get(engine, "activeModule"));
		assertEquals(1, ((Fighter)engine.players.elementAt(0)).id);
		assertEquals(0, engine.map.sceneId);
	}
}
