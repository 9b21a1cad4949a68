/*
 * Feeds story script commands to the current engine as events queue them, and checks text boxes,
 * screen effects, items, party, sound and flags. Its static helpers queue, idle and shown are also
 * used by PayTest and SaveTest, so they always act on engine() rather than on the game field. The
 * methods share one game, so counts and money carry over between them.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Story script commands, queued as an event queues them, on the village map. */
public class ScriptTest
{
	static StoryEngine game;

	@BeforeClass
	public static void onTheMap() throws Exception
	{
		game = newGame();
		idle();
	}

	/**
	 * Splits on ';' into lines and on ' ' into words. It queues the lines without running them, so
	 * the test can watch each one as the engine reaches it.
	 */
	static void queue(String script) throws Exception
	{
		engine().queueLines(DataUtil.split(script, ';', ' '), false);
	}

	/** Confirms every message until the queue is empty and nothing holds the script. */
	static void idle() throws Exception
	{
		// The engine is taken once, so a reset inside the wait cannot switch the box being
		// watched.
		final StoryEngine engine = engine();
		waitFor(() -> {
			// Auto-closing boxes are left alone. Only a box that waits for a key and has finished
			// revealing gets FIRE.
			if(engine.textBox.visible && !engine.textBox.autoClose && !engine.textBox.revealing)
				press(FIRE);
			return ((Owner)get(engine, "commandQueue")).size == 0 && engine.blockingCount == 0 && engine.busyCount == 0
				&& engine.isIdle() && !engine.textBox.visible;
		});
	}

	static void shown(String text) throws Exception
	{
		final TextBox box = engine().textBox;
		try
		{
			// The box must show exactly this text and be either auto-closing or fully revealed, so
			// a following FIRE confirms it instead of only finishing the reveal.
			waitFor(() -> box.visible && text.equals(box.text) && (box.autoClose || !box.revealing));
		}
		catch(AssertionError e)
		{
			// On timeout, the assertEquals reports the text actually shown; the original error is
			// rethrown in case the texts were equal.
			assertEquals(text, box.text);
			throw e;
		}
	}

	/**
	 * Reads a private static field of type, used for values with no getter.
	 */
	static Object field(Class type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void messagesWaitForTheirKeys() throws Exception
	{
		queue("say 1 31 你好;choose -1 0 选哪个？ 甲|乙|丙;info 仅需[$]元;say -2 0 1;"
			+ "say -1 0 第一页第一行文字很长很长很长很长很长很长很长很长很长很长很长很长很长很长第二页");
		shown("(村长：)你好");
		assertEquals(31, game.textBox.faceId);
		// The say line holds the script: the blocking count is 1 until FIRE.
		assertEquals(1, game.blockingCount);
		press(FIRE);
		shown("选哪个？");
		// Three RIGHT presses and one LEFT move between the three options. choiceIndex later reads
		// 1, the second option.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(LEFT);
		press(FIRE);
		// The info line shows the message with 2 put in for [$].
		shown("仅需2元");
		shown(GameData.messages[1]);
		assertEquals(1, game.choiceIndex);
		press(FIRE);
		waitFor(() -> game.textBox.visible && game.textBox.text.endsWith("第二页") && !game.textBox.revealing);
		// The long line is paged, so fewer characters than its full length show at first. The 300
		// ms sleep shows the page stays up without a key.
		int page = game.textBox.shownChars;
		assertTrue(page < game.textBox.text.length());
		Thread.sleep(300);
		assertTrue(game.textBox.visible);
		press(FIRE);
		waitFor(() -> game.textBox.shownChars == game.textBox.text.length());
		idle();

		queue("black 10 黑屏 文字;text 面板 文字");
		waitFor(() -> get(game, "blackText") != null);
		idle();
		assertNotNull(get(game, "textLines"));
		// a narrower panel after a wider one is centred on its own widest line
		run("text 短");
		// After a wider panel, the width is measured again from the new text alone: here one
		// character's width.
		assertEquals(DataUtil.charWidth('短'), get(game, "textWidth"));
		run("text;poem 1 春眠 不觉晓");
		assertTrue(game.drawHidden);
		// The poem line hides drawing and writes its words into the canvas text buffer. Idle
		// empties the buffer and shows drawing again.
		assertTrue(canvas.textBuffer.toString().startsWith("春眠"));
		idle();
		assertFalse(game.drawHidden);
		assertEquals(0, canvas.textBuffer.length());
		assertNull(get(game, "textLines"));
	}

	@Test
	public void screenEffectsEndAndHandTheScriptBack() throws Exception
	{
		run("fadeout");
		idle();
		assertTrue((Integer)get(game, "fadeProgress") > 0);
		run("fadein");
		idle();
		assertEquals(0, get(game, "fadeProgress"));
		run("fadeout;in;flash 3 255 0 0;film 1;movie 1;mask 3;imagemap 1;mark 7 31 5 5;image /other/5.png 0 0;black 5 看");
		idle();
		assertEquals(0, get(game, "fadeProgress"));
		assertEquals(0, get(game, "flashFrames"));
		// The film bars grow frame by frame, so the test waits for size 7 rather than reading it
		// at once.
		waitFor(() -> get(game, "filmBarSize").equals(7));
		assertTrue((Boolean)get(game, "movieMode") && game.maskMode && game.mapImage != null && game.marks.size() == 4);
		queue("delay 30;film 0;movie 0;mask 0;imagemap;mark 7;image");
		// The 30-frame delay still holds the queue after 600 ms, so the mask is still on. Only
		// after idle have all the reversing lines run.
		Thread.sleep(600);
		assertTrue(game.maskMode);
		idle();
		assertFalse((Boolean)get(game, "filmMode") || (Boolean)get(game, "movieMode") || game.maskMode);
		assertTrue(game.mapImage == null && game.marks.isEmpty() && get(game, "imageName") == null);
	}

	@Test
	public void itemsMoneyMissionsAndEvents() throws Exception
	{
		run("item 1 200");
		shown("该物品已达上限");
		idle();
		// Adding 200 stops at the cap of 99, and the cap notice is shown.
		assertEquals(99, Assets.getItem(1).count);
		// a message shown over the notice takes its place
		run("item 1 1;say -1 0 满了");
		shown("满了");
		idle();
		run("money -100000");
		// A withdrawal larger than the balance leaves money at 0, not negative.
		assertEquals(0, game.money);
		run("money 30;amission 3 丙;amission 5 戊;amission 4 丁;amission 3 丙二;smission 5 2;random 1;trigger 1");
		assertEquals(30, game.money);
		// The expected order is 5, 4, 3, 1. Adding mission 3 a second time only replaced its text.
		int[] ids = {5, 4, 3, 1};
		for(int i = 0; i < ids.length; i++)
			assertEquals(ids[i], ((Mission)game.missions.elementAt(i)).id);
		assertEquals(2, ((Mission)game.missions.elementAt(0)).state);
		assertEquals("丙二", ((Mission)game.missions.elementAt(2)).text);
		assertEquals(0, game.randomValue);
		shown("功能键");
		assertTrue(Assets.isEventDone(1));
		idle();
	}

	@Test
	public void partyAndGrowth() throws Exception
	{
		run("aplayer 2;aplayer 2;fplayer 1");
		// Adding member 2 twice keeps one copy. fplayer 1 leaves member 2 as the only party
		// member.
		assertEquals(1, game.players.size());
		assertEquals(2, ((Fighter)game.players.elementAt(0)).id);
		run("aplayer 1;jplayer 1;dplayer 2;magic 1 1 25;magic 1 1 25;magic 0 1 21;equip 1 11;equip 1 14;equip 1 11 0");
		assertEquals(1, game.players.size());
		Fighter hero = (Fighter)game.players.elementAt(0);
		assertEquals(1, hero.id);
		assertEquals(0, Assets.getItem(11).equipped);
		assertEquals(1, Assets.getItem(14).equipped);
		assertEquals(14, hero.equipment[0]);
		int known = 0;
		for(int i = 0; i < hero.skillIds.length; i++)
			known += hero.skillIds[i] == 25 ? 1 : hero.skillIds[i] == 21 ? 100 : 0;
		// Adding skill 25 twice counts 1 if it is held once; any copy of skill 21 would add 100.
		assertEquals(1, known);
		queue("levelup 0 2 1 1");
		waitFor(() -> game.textBox.visible);
		assertTrue(game.textBox.text.indexOf("火球术") > 0);
		idle();
		assertEquals(3, hero.getStat(0, 0));
		// A levelup to 10 followed by state 0 -1 leaves stat 3 at 0 and sets stat 5 to the value
		// of stat 4 on its fourth column.
		run("levelup 1 20 1 0;state 0 -1");
		assertEquals(10, hero.getStat(0, 0));
		assertEquals(0, hero.getStat(3, 0));
		assertEquals(hero.getStat(4, 3), hero.getStat(5, 0));
	}

	@Test
	public void soundCommandsDriveThePlayer() throws Exception
	{
		run("psound 0.mid 2");
		assertEquals("0.mid", game.soundName);
		assertEquals(2, game.soundVolume);
		run("csound 40");
		assertEquals(40, field(Effects.class, "level"));
		run("ssound");
		assertNull(field(Effects.class, "player"));
	}

	@Test
	public void flagsSwitchesAndAutoSave() throws Exception
	{
		run("ftrigger 3 0");
		assertFalse(FlagStore.isActive((byte)3, 0));
		run("ftrigger 3 1;cost 3;nfopen 0;nofight");
		assertTrue(FlagStore.isActive((byte)3, 0) && FlagStore.isFlagSet((byte)3, 0));
		assertNotNull(DataUtil.readRecord("func"));
		assertTrue(!game.nfOpen && game.noFight);
		int money = game.money;
		run("halt;money 5");
		// After halt, the money line does not run.
		assertEquals(money, game.money);
		run("stage 0 1");
		assertEquals(0, get(game, "activeModule"));
		// stage 0 1 switches to module 0 and sets that scene's state to 1. stage 4 0 returns to
		// the map before the save.
		assertEquals(1, ((BaseScene[])get(game, "modules"))[0].stateValue);
		run("stage 4 0;asave");
		shown("存档成功");
		assertNotNull(DataUtil.readRecord("record1"));
		idle();
	}
}
