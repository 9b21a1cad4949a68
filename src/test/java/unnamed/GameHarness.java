package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator, in this JVM, and drives its canvas with key codes as the
 * emulator sends them: arrows -1 up, -2 down, -3 left, -4 right, -5 select, soft keys -6 and -7,
 * digits '0' to '9'. Each test class runs in its own JVM, so each starts a fresh game.
 */
public final class GameHarness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	public static synchronized GameCanvas start() throws Exception
	{
		if(canvas == null)
		{
			Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "engine.GameMIDlet"});
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas
				&& get(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent(), "game") != null);
			canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			waitFor(() -> GameCanvas.debugMode);
		}
		return canvas;
	}

	public static StoryEngine engine() throws Exception
	{
		return (StoryEngine)get(canvas, "game");
	}

	/**
	 * Past the two touch explanation screens (confirm, then cancel), sound on, then the title's
	 * first entry: the opening script puts the party on the map.
	 */
	public static StoryEngine newGame() throws Exception
	{
		start();
		press(SOFT_LEFT);
		press(SOFT_RIGHT);
		press(FIRE);
		waitFor(() -> IntroScene.gameStarted);
		press(FIRE);
		waitFor(() -> engine().map.active && engine().map.findSprite(0) != null);
		return engine();
	}

	/**
	 * Queues script lines as an event does and waits until the engine has run them all: the queue
	 * empties when the last line is taken, and the frame painted after that tick (a loading screen
	 * may paint one before it) follows its run.
	 */
	public static void run(String script) throws Exception
	{
		final StoryEngine engine = engine();
		engine.queueLines(DataUtil.split(script, ';', ' '), false);
		waitFor(() -> ((Owner)get(engine, "commandQueue")).size == 0);
		frames(2);
	}

	/** Holds the key for three frames and waits three more, however slowly the loop runs. */
	public static void press(int keyCode) throws Exception
	{
		canvas.keyPressed(keyCode);
		frames(3);
		canvas.keyReleased(keyCode);
		frames(3);
	}

	/** Waits until the canvas has painted n more frames. */
	public static void frames(int n) throws Exception
	{
		for(int i = 0; i < n; i++)
		{
			final Object count = get(canvas, "frameCounter");
			waitFor(() -> !count.equals(get(canvas, "frameCounter")));
		}
	}

	public static void waitFor(Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while(!condition.holds())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	public static Object get(Object target, String name) throws Exception
	{
		for(Class type = target.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(target);
			}
			catch(NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}
}
