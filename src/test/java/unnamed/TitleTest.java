/*
 * Plays the title scene's menus on one game in method-name order, so each test starts where the
 * last one left the title. Helpers read the title's menu cursor through reflection. choose moves
 * to a row and confirms, and backToTitle resets to a new engine and passes the explanation screens
 * again. The last test exits the MIDlet and checks the stored volume.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import engine.GameMIDlet;

/** The title scene's jobs, played one after the other on one game (methods run in name order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest
{
	static IntroScene title() throws Exception
	{
		return (IntroScene)((BaseScene[])get(engine(), "modules"))[0];
	}

	static MenuList menu() throws Exception
	{
		return (MenuList)get(title(), "menuCursor");
	}

	/** The list the title shows now (0 main, 1 slots, 2 and 5 text pages, 3 volume, 6 confirm). */
	static int list() throws Exception
	{
		return menu().getListIndex(menu().stackDepth);
	}

	/** Moves the cursor of the list shown to row i and confirms it. */
	static void choose(int i) throws Exception
	{
		// Compares the item index at the shown depth and presses DOWN until it matches. A row that
		// is never reached makes this loop forever.
		while(menu().getItemIndex(menu().stackDepth) != i)
			press(DOWN);
		press(FIRE);
	}

	static Object field(Class type, String name) throws Exception
	{
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** After "reset" the loop builds a new game; its title shows the explanation screens again. */
	static void backToTitle() throws Exception
	{
		StoryEngine old = engine();
		run("reset");
		// Both a new engine and an empty command queue are required, so the title's startup lines
		// have run.
		waitFor(() -> engine() != null && engine() != old && title().active
			&& ((Owner)get(engine(), "commandQueue")).size == 0);
		// past the "init" line, which clears the keys
		int tick = (Integer)get(title(), "tick");
		waitFor(() -> (Integer)get(title(), "tick") > tick + 1);
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		// The private static ready flag turns true when the title menu accepts input.
		waitFor(() -> (Boolean)field(IntroScene.class, "ready"));
	}

	@Test
	public void a_explanationScreensThenSoundChoiceThenTitleMenu() throws Exception
	{
		start();
		// each explanation screen waits for its own key
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		press(SOFT_LEFT);
		// Stage 1 shows that one of the two SOFT_LEFT presses was ignored on this screen.
		assertEquals(1, field(IntroScene.class, "tutorialStage"));
		press(SOFT_RIGHT);
		assertFalse(IntroScene.gameStarted);
		press(DOWN);
		press(FIRE);
		waitFor(() -> IntroScene.gameStarted);
		// Choosing the second row of the sound screen sets both the canvas level and the Effects
		// level to 0.
		assertEquals(0, GameCanvas.volumeLevel);
		assertEquals(0, field(Effects.class, "level"));
		assertTrue((Boolean)get(title(), "showTitle"));
		assertEquals(0, list());
	}

	@Test
	public void b_volumeListSetsTheLevel() throws Exception
	{
		choose(2);
		assertEquals(3, list());
		assertEquals(0, menu().getItemIndex(1));
		choose(2);
		assertEquals(2, GameCanvas.volumeLevel);
		// Row 2 sets level 2, which Effects stores as 66.
		assertEquals(66, field(Effects.class, "level"));
		waitFor(() -> list() == 0);
	}

	@Test
	public void c_textPagesScrollAndClose() throws Exception
	{
		choose(3);
		assertEquals(2, list());
		press(DOWN);
		press(DOWN);
		// Two DOWN presses scroll the text offset below 0, and two UP presses bring it back to
		// exactly 0.
		assertTrue((Integer)get(title(), "textOffset") < 0);
		press(UP);
		press(UP);
		assertEquals(0, get(title(), "textOffset"));
		press(FIRE);
		waitFor(() -> list() == 0);
		choose(4);
		assertEquals(5, list());
		press(DOWN);
		assertTrue((Integer)get(title(), "altTextOffset") < 0);
		press(SOFT_RIGHT);
		waitFor(() -> list() == 0);
	}

	@Test
	public void d_continueSaysAnEmptySlotIsInvalidAndLoadsASavedOne() throws Exception
	{
		choose(1);
		assertEquals(1, list());
		choose(0);
		assertEquals("无效存档", engine().textBox.text);
		assertTrue(title().active);
		waitFor(() -> engine().textBox.isDone());
		press(SOFT_RIGHT);
		choose(0);
		// The test waits until the map is active, a unit 0 exists and a message is running, then
		// confirms messages until the box is done.
		waitFor(() -> engine().map.active && engine().map.findSprite(0) != null && !engine().textBox.isDone());
		while(!engine().textBox.isDone())
			press(FIRE);
		run("asave");
		backToTitle();
		// After a save, the title puts its cursor on row 1 and shows slot 1's formatted time as
		// its name.
		assertEquals(1, menu().getItemIndex(0));
		assertTrue(engine().timestamps[1] > 0);
		assertEquals(DataUtil.formatTime(engine().timestamps[1]), ((String[])get(title(), "slotNames"))[0]);
		press(FIRE);
		assertEquals(0, menu().getItemIndex(1));
		press(FIRE);
		waitFor(() -> engine().map.active);
		assertFalse(title().active);
		assertEquals(0, engine().map.sceneId);
	}

	@Test
	public void e_hiddenCanvasPausesUntilKey5() throws Exception
	{
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		display.setCurrent(new Form("call"));
		// Showing another Displayable hides the canvas, which moves its state to 2. Redisplaying
		// it does not resume the game.
		waitFor(() -> (Byte)get(canvas, "state") == 2);
		display.setCurrent(canvas);
		waitFor(() -> canvas.isShown());
		press(DOWN);
		// DOWN leaves the state at 2; only key 5 returns it to 1.
		assertEquals((byte)2, get(canvas, "state"));
		press('5');
		waitFor(() -> (Byte)get(canvas, "state") == 1);
	}

	@Test
	public void f_exitEndsTheMidletAndKeepsTheVolume() throws Exception
	{
		backToTitle();
		choose(5);
		assertEquals(6, list());
		assertEquals(0, menu().getItemIndex(1));
		// the loop ends with this key, so no frames follow it
		canvas.keyPressed(FIRE);
		// The current MIDlet stops being a GameMIDlet once the exit goes through.
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
		assertFalse((Boolean)get(canvas, "running"));
		// The config record holds the volume 2 chosen in b, followed by a second byte of 1.
		assertArrayEquals(new byte[] {2, 1}, DataUtil.readRecord("config"));
	}
}
