package unnamed;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Fights (module 3) played with the keys: every member attacks the first enemy listed. */
public class BattleTest
{
	static StoryEngine game;
	static MissionModule fight;

	@BeforeClass
	public static void onTheMap() throws Exception
	{
		game = MapTest.game = newGame();
		MapTest.idle();
		fight = (MissionModule)get(game, "missionModule");
		run("aplayer 2;levelup 1 10 1 0;levelup 1 10 2 0");
	}

	static int module() throws Exception
	{
		return ((Integer)get(game, "activeModule")).intValue();
	}

	/** Confirms until the fight is over, its messages read and the script idle on the map. */
	static void fightOut() throws Exception
	{
		long end = System.currentTimeMillis() + 90000;
		while(module() != 4 || game.textBox.visible || game.blockingCount > 0 || ((Owner)get(game, "commandQueue")).size > 0)
		{
			assertTrue(System.currentTimeMillis() < end);
			press(FIRE);
		}
	}

	static Fighter member(int i)
	{
		return (Fighter)game.players.elementAt(i);
	}

	@Test
	public void anEncounterOnTheFieldIsFoughtToAWin() throws Exception
	{
		MapTest.scene("scene 1 7 10 0");
		int money = game.money;
		int experience = member(0).getStat(1, 4);
		game.map.spawnTimer = 0;
		press(UP);
		press(DOWN);
		waitFor(() -> module() == 3);
		Vector fighters = (Vector)((Vector)get(fight, "fighters")).clone();
		fightOut();
		int gold = 0;
		int gained = 0;
		for(int i = 2; i < fighters.size(); i++)
		{
			gold += ((Fighter)fighters.elementAt(i)).getStat(9, 0);
			gained += ((Fighter)fighters.elementAt(i)).getStat(1, 0);
		}
		assertTrue(fighters.size() > 2);
		assertEquals(1, game.resultValue);
		assertEquals(money + gold, game.money);
		assertEquals(experience + gained, member(0).getStat(1, 4));
		assertTrue(game.map.active);
		assertEquals(1, game.map.sceneId);
	}

	@Test
	public void aLostFightSetsTheResultAndTheScriptGoesOn() throws Exception
	{
		run("fplayer 2;state 1 0");
		int money = game.money;
		game.queueLines(DataUtil.split("fight 1 1 1 1 4;money 7", ';', ' '), false);
		fightOut();
		assertEquals(0, game.resultValue);
		assertTrue(member(0).fallen);
		assertEquals(money + 7, game.money);
		run("jplayer 2;state -1 -1");
	}

	@Test
	public void turnsGoFastestFirstAndEachActionAimsAsItsTypeSays() throws Exception
	{
		run("fight 1 1 1 2 3 4 31&1");
		Vector fighters = (Vector)get(fight, "fighters");
		Fighter sword = member(0);
		Fighter healer = member(1);
		Fighter slime = (Fighter)fighters.elementAt(2);
		Fighter bat = (Fighter)fighters.elementAt(3);
		assertEquals(asList(slime, bat), fight.aims(sword, null));
		// a heal (type 20) aims at the standing, a revive (22) at the fallen, fire (24) at the foe
		assertEquals(asList(sword, healer), fight.aims(healer, Assets.getItem(21)));
		assertEquals(asList(), fight.aims(healer, Assets.getItem(25)));
		assertEquals(asList(sword, healer), fight.aims(bat, Assets.getItem(22)));
		// a member that fell since it was aimed at shows the miss sign over it all the same
		Image image = Image.createImage(240, 320);
		image.getGraphics().fillRect(0, 0, 240, 320);
		healer.fallen = true;
		healer.startAction(4);
		healer.draw(image.getGraphics());
		healer.fallen = false;
		healer.startAction(0);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, healer.posX, healer.posY + (Integer)get(healer, "popupOffsetY") - 12, 1, 1);
		assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
		int keys = Assets.getItem(31).count;
		for(int i = 0; i < 4; i++)
		{
			// a member waves (nine frames) before the keys reach it
			frames(10);
			press(FIRE);
		}
		// speeds 12, 10, 8, 5
		assertEquals(asList(bat, sword, healer, slime), get(fight, "order"));
		fightOut();
		assertEquals(1, game.resultValue);
		// the fight line's lists: an item given, a mission finished
		assertEquals(keys + 1, Assets.getItem(31).count);
		assertEquals(2, ((Mission)game.missions.elementAt(game.missions.size() - 1)).state);
	}
}
