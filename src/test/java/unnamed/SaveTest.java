/*
 * Checks saving end to end. A script sets up party, items, money, missions and flags, asave writes
 * slot 1, and a reset builds a fresh engine. That engine's title then loads the slot through its
 * continue list, and every saved value is compared. A second test deletes the main flag record and
 * checks that loading falls back to the backup record and writes the main one again.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving: a slot written by asave, refusals, the title's continue after a restart, the flag records. */
public class SaveTest
{
	@Test
	public void aSavedGameContinuesAfterARestart() throws Exception
	{
		StoryEngine game = newGame();
		ScriptTest.idle();
		press(RIGHT);
		// Waits for the step right to land on x 11, so the saved position is known.
		waitFor(() -> game.map.findSprite(0).startX == 11);
		run("aplayer 2;fplayer 2;equip 1 11;levelup 0 2 1 0;item 3 5;money 50;amission 7 试炼;smission 7 2;trigger 1;ftrigger 3 0");
		ScriptTest.idle();
		run("asave");
		ScriptTest.shown("存档成功");
		// The encounter countdown is kept to compare with the loaded game.
		int steps = game.map.spawnTimer;
		run("msprite 0 16 16 0;asave");
		// Moving the player to (16, 16) makes asave refuse there. The player is then moved back
		// before the save is checked.
		ScriptTest.shown("此位置不能");
		run("msprite 0 11 12 1");
		ScriptTest.idle();
		long saved = game.timestamps[1];
		assertTrue(saved > 0 && game.timestamps[0] == 1);
		// These records are written before the reset. The new engine is then checked for the limit
		// text "5" and verify value 3.
		DataUtil.setInt("limit1", 5);
		DataUtil.setInt("verify", 3);
		run("ftrigger 3 1;reset");
		// Reset replaces the engine, so the test waits for a different instance than game.
		waitFor(() -> engine() != null && engine() != game);
		StoryEngine again = engine();
		assertEquals(saved, again.timestamps[1]);
		assertEquals("5", DataUtil.readText("limit"));
		assertEquals(3, again.verifyValue);

		// the title's continue: an empty slot, then the saved one
		IntroScene title = (IntroScene)((BaseScene[])get(again, "modules"))[0];
		MenuList menu = (MenuList)get(title, "menuCursor");
		waitFor(() -> title.stateValue == 1);
		frames(2);
		// The two soft keys pass the explanation screens before the title menu takes input.
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		press(FIRE);
		// List index 1 is the save-slot list; DOWN picks the empty second slot first.
		waitFor(() -> menu.getListIndex(menu.stackDepth) == 1);
		press(DOWN);
		press(FIRE);
		ScriptTest.shown("无效存档");
		waitFor(() -> !again.textBox.visible);
		press(UP);
		press(FIRE);
		waitFor(() -> again.map.active && again.map.findSprite(0) != null);
		ScriptTest.idle();
		Unit player = again.map.findSprite(0);
		assertEquals(0, again.map.sceneId);
		assertTrue(player.startX == 11 && player.startY == 12 && player.direction == 1);
		// The countdown is restored as saved rather than reset by the scene load.
		assertEquals(steps, again.map.spawnTimer);
		assertTrue(DataUtil.now() >= saved);
		Fighter hero = (Fighter)again.players.elementAt(0);
		assertEquals(1, again.players.size());
		assertEquals(2, ((Fighter)((Vector)get(again, "reservePlayers")).elementAt(0)).id);
		assertEquals(3, hero.getStat(0, 0));
		assertEquals(11, hero.equipment[0]);
		assertEquals(22, hero.skillIds[1]);
		assertEquals(1, Assets.getItem(11).equipped);
		assertEquals(7, Assets.getItem(3).count);
		assertEquals(250, again.money);
		assertEquals(2, ((Mission)again.missions.elementAt(0)).state);
		assertTrue(Assets.isEventDone(1));
		assertFalse(FlagStore.isActive((byte)3, 0));

		run("scene 1 7 17 0;asave");
		// A save attempt in scene 1 is refused.
		ScriptTest.shown("此场景不能");
	}

	@Test
	public void theFlagRecordFallsBackToItsBackup() throws Exception
	{
		start();
		run("cost 3");
		// cost 3 sets the flag and writes both the main record and its backup. Waiting for both
		// keeps the delete below from racing the write.
		waitFor(() -> FlagStore.isFlagSet((byte)3, 0) && DataUtil.readRecord("func_b1") != null);
		RecordStore.deleteRecordStore("func");
		// Clearing the group in memory before loading means the flag can only come back from the
		// backup record.
		FlagStore.setGroup((byte)3, true, false);
		FlagStore.loadFromStorage();
		assertTrue(FlagStore.isFlagSet((byte)3, 0));
		assertNotNull(DataUtil.readRecord("func"));
	}
}
