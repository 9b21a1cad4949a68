/*
 * Drives the title with pointer taps and checks the touch overlay's pixels, then checks
 * GameMIDlet.openUrl against the emulator's message listener. tap presses and releases with three
 * frames after each, so the scene sees a full tap.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;

import engine.GameMIDlet;

public class TouchTest
{
	static void tap(int x, int y) throws Exception
	{
		canvas.pointerPressed(x, y);
		frames(3);
		canvas.pointerReleased(x, y);
		frames(3);
	}

	static int stage() throws Exception
	{
		java.lang.reflect.Field f = IntroScene.class.getDeclaredField("tutorialStage");
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The lower left confirms and the lower right cancels, as the explanation screens say. */
	@Test
	public void tapsInTheLowerCornersActAsTheSoftKeysAndTheOverlayShows() throws Exception
	{
		start();
		assertTrue(Config.touchSupported);
		tap(120, 100);
		// A tap in the middle of the screen does not move the stage. Taps at (60, 290) confirm and
		// taps at (180, 290) cancel.
		assertEquals(0, stage());
		tap(60, 290);
		assertEquals(1, stage());
		tap(60, 290);
		// The second confirm tap on the same screen is ignored, as the key test also shows.
		assertEquals(1, stage());
		tap(180, 290);
		assertEquals(2, stage());
		tap(60, 290);
		waitFor(() -> IntroScene.gameStarted);
		// Confirming the sound screen by tap keeps level 2.
		assertEquals(2, GameCanvas.volumeLevel);

		// the overlay lightens the title from touchY down
		Image screen = Image.createImage(240, 320);
		frames(2);
		canvas.paint(screen.getGraphics());
		int above[] = new int[1], below[] = new int[1];
		screen.getRGB(above, 0, 1, 120, Config.touchY - 1, 1, 1);
		screen.getRGB(below, 0, 1, 120, Config.touchY, 1, 1);
		// Compares the blue byte of the pixels just above and at Config.touchY in column 120. The
		// one below must be lighter.
		assertTrue((below[0] & 0xff) > (above[0] & 0xff));
	}

	@Test
	public void openUrlHandsTheUrlToTheEmulator() throws Exception
	{
		start();
		final String shown[] = new String[1];
		Message.addListener((level, title, text, error) -> shown[0] = text);
		// MicroEmulator answers that the MIDlet need not exit first
		assertFalse(GameMIDlet.openUrl("http://example.com/more"));
		waitFor(() -> shown[0] != null && shown[0].endsWith("http://example.com/more"));
	}
}
