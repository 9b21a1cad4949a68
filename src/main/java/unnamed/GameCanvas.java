/*
 * Full-screen MIDP canvas that drives the game. run loops at Config.fps: it creates the
 * StoryEngine lazily, ticks it unless paused, and repaints synchronously. Key and pointer events
 * go to KeyInput. hideNotify switches to paused state 2, which paint shows as a message screen
 * until key 6 resumes play. paint draws either straight to the screen or into an off-screen buffer
 * that is then copied at double size, before adding the touch overlay and the frame. Volume and
 * the sound flag are read from the "config" record at construction and written back by shutdown.
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
	implements Runnable
{

	public GameCanvas(GameMIDlet midlet)
	{
		// The state values used by paint are 1 for playing, 2 for paused and 3 for loading; the
		// value stays -1 until the constructor sets 1.
		state = -1;
		pauseStage = 0;
		textBuffer = new StringBuffer();
		fps = Config.fps;
		this.midlet = midlet;
		Bootstrap.init(midlet);
		setFullScreenMode(true);
		// Touch comes from the device: its presses then go through the key table.
		Config.touchSupported = hasPointerEvents();
		// Touch and the key table are switched on together, and only when the device reports
		// pointer events and Config.keyboardOnly is off.
		Config.touchEnabled = Config.keyTableEnabled = Config.touchSupported && !Config.keyboardOnly;
		state = 1;
		running = true;
		// Settings record: byte 0 is volumeLevel, byte 1 the sound flag; missing bytes keep the
		// defaults. shutdown writes the same layout.
		byte data[] = DataUtil.readRecord("config");
		if(data != null)
		{
			if(data.length > 0)
				volumeLevel = data[0];
			if(data.length > 1)
				soundEnabled = data[1] != 0;
		}
		// The effects volume is volumeLevel times 40, so the default level 2 gives 80.
		Effects.setVolume(volumeLevel * 40);
		DataUtil.init();
		DataUtil.initResources();
		if(Config.frameEnabled)
		{
			Assets.loadTiles("/other/" + Config.frameName + ".png", "imgframe", Config.frameWidth, Config.frameHeight);
			frame = Assets.getSprite("imgframe");
		}

	}

	protected final void pointerPressed(int x, int y)
	{
		// A press passes true and a release passes false for the same screen region lookup.
		KeyInput.handleTouchRegion(x, y, true);
	}

	protected final void pointerReleased(int x, int y)
	{
		KeyInput.handleTouchRegion(x, y, false);
	}

	public final void keyPressed(int keyCode)
	{
		KeyInput.setKeyState(true, keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		KeyInput.setKeyState(false, keyCode);
	}

	/**
	 * Pauses the timer, remembers the map's scene buffer for the later redraw and paints the
	 * paused screen at once.
	 */
	protected final void hideNotify()
	{
		suspended = true;
		KeyInput.clearKeys();
		Effects.pause();
		// pauseStage 1 makes paint draw the pause screen while paused. After resuming, it also
		// makes paint redraw the map scene once from the buffer other than the one saved here.
		state = 2;
		if(game != null)
			pausedBufferIndex = game.map.bufferIndex;
		pauseStage = 1;
		repaint();
		serviceRepaints();
	}

	protected final void showNotify()
	{
		// Only the timer is released here; state stays 2, so the paused screen remains until key 6
		// is pressed in paint.
		suspended = false;
		repaint();
		// MicroEmulator calls showNotify before the canvas is current, when serviceRepaints fails.
		if(isShown())
			serviceRepaints();
	}

	public final void run()
	{
		try
		{
			while(running)
			{
				if(!suspended)
				{
					long start = System.currentTimeMillis();
					// The engine is built on the loop thread, so after release clears game, the
					// next frame creates a fresh one.
					if(game == null)
						game = new StoryEngine(this);
					if(state != 2)
						game.tick();
					repaint();
					serviceRepaints();
					// The per-frame budget is 1000/fps ms less the time spent. Example: fps 20
					// gives 50 ms; a 30 ms frame leaves 20, so the loop sleeps 13 ms. Delays of 7
					// ms or less mean no sleep at all.
					long delay = 1000 / fps - System.currentTimeMillis() + start;
					if(delay - 7L > 0L)
					{
						try
						{
							Thread.sleep(delay - 7L);
						}
						catch(Exception e) { }
					}
				} else
				{
					try
					{
						Thread.sleep(100L);
					}
					catch(Exception e) { }
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached once shutdown clears running, or after an exception has ended the loop.
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	protected final void paint(Graphics g)
	{
		g.setFont(Config.font);
		Graphics target;
		if(Config.doubleScale)
		{
			// The buffers are allocated on the first double-scaled paint and reused afterwards.
			if(Config.doubleScale && backBuffer == null)
			{
				backBuffer = Image.createImage(Config.screenWidth, Config.screenHeight);
				backPixels = new int[Config.screenWidth * Config.screenHeight];
				// Holds four pixels per source pixel: for 240x320 that is 307200 ints.
				scaledPixels = new int[(Config.screenWidth << 1) * Config.screenHeight << 1];
				backGraphics = backBuffer.getGraphics();
			}
			backGraphics.setFont(Config.font);
			screenGraphics = g;
			target = backGraphics;
		} else
		{
			if(Config.scaled)
				Config.beginScale(g);
			target = g;
		}
		switch(state)
		{
		case 1:
			if(game != null)
			{
				// Runs only on the first play frame after a pause; setting pauseStage to 2 stops
				// further redraws.
				if(game.mapImage != null && pauseStage == 1)
				{
					game.map.drawScene(target, Config.screenWidth, Config.screenHeight, 16, null, (pausedBufferIndex + 1) % 2);
					pauseStage = 2;
				}
				game.render(target);
			}
			break;

		case 2:
			// The paused state polls key 6 from paint, because the run loop does not tick while
			// paused. Resuming restores state 1 and the timer.
			if(KeyInput.isKeyDown(6))
			{
				KeyInput.clearKeys();
				state = 1;
				suspended = false;
				Effects.resume();
				repaint();
				serviceRepaints();
			}
			if(pauseStage == 1)
			{
				// While pauseStage is 1, a new full-screen image is built on every paint of the
				// paused state.
				Image image = Image.createImage(Config.screenWidth, Config.screenHeight);
				Graphics imageGraphics = image.getGraphics();
				imageGraphics.setColor(0);
				imageGraphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
				imageGraphics.setColor(0xffffff);
				if(game != null)
				{
					DataUtil.drawText("\u6E38\u620F\u6682\u505C", Config.screenWidth - 20, 0, 1, imageGraphics, Config.screenWidth / 2 - DataUtil.textWidth("\u6E38\u620F"), Config.screenHeight / 2 - Config.lineHeight);
					DataUtil.drawText("\u6309'5'\u952E\u7EE7\u7EED", Config.screenWidth - 20, 0, 1, imageGraphics, Config.screenWidth / 2 - DataUtil.textWidth("\u6E38\u620F") - 10, Config.screenHeight / 2 + 2);
				}
				target.drawImage(image, 0, 0, 0);
			}
			break;

		case 3:
			if(loading)
			{
				target.setColor(0);
				target.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
				target.setColor(0xffffff);
				target.drawString("\u8BFB\u53D6\u4E2D", (Config.screenWidth - Config.charWidth * 3) - 10, (Config.screenHeight - Config.lineHeight) - 3, 0);
			}
			break;
		}
		Graphics screen = target;
		if(Config.doubleScale)
		{
			backBuffer.getRGB(backPixels, 0, Config.screenWidth, 0, 0, Config.screenWidth, Config.screenHeight);

			// Copy every pixel of the back buffer into a 2x2 block of the scaled buffer.
			for(int lineStart = 0, srcOffset = 0, row = 0; row < Config.screenHeight; row++)
			{
				// lower starts one scaled row below upper. Each source row advances lineStart by
				// two scaled rows. Example: width 120 and scale 2 fill indices 0–239 and 240–479,
				// and the next row starts at 480.
				int upper = lineStart;
				int lower = lineStart + (Config.screenWidth * Config.scale);
				for(int col = 0; col < Config.screenWidth; col++)
				{
					int pixel = backPixels[srcOffset + col];
					scaledPixels[upper++] = pixel;
					scaledPixels[upper++] = pixel;
					scaledPixels[lower++] = pixel;
					scaledPixels[lower++] = pixel;
				}

				lineStart += (Config.screenWidth * Config.scale) << 1;
				srcOffset += Config.screenWidth;
			}

			// Moves the doubled image by the configured screen offsets.
			screenGraphics.translate(Config.offsetX, Config.offsetY);
			screenGraphics.drawRGB(scaledPixels, 0, Config.screenWidth * Config.scale, 0, 0, Config.screenWidth * Config.scale, Config.screenHeight * Config.scale, false);
			screen = screenGraphics;
		}
		if(Config.scaled)
			Config.endScale(screen);
		// The touch overlay and the frame are drawn after scaling ends, in canvas coordinates.
		KeyInput.drawTouchOverlay(screen);
		if(Config.frameEnabled)
		{
			frame.drawFrame(screen, 0, 0, 0);
			// The second frame tile is aligned to the bottom edge of the canvas.
			frame.drawFrame(screen, 1, 0, Config.canvasHeight - frame.getHeight());
		}
		// Paints are counted here, not ticks. With fps 20 and gcSeconds 5, a collection runs every
		// 100 paints.
		if(++frameCounter == fps * Config.gcSeconds)
		{
			frameCounter = 0;
			System.gc();
		}
	}

	public final void setLoading(boolean flag)
	{
		// Turning loading on paints state 3 at once; turning it off sets state 1 unconditionally.
		loading = flag;
		if(flag)
		{
			state = 3;
			repaint();
			serviceRepaints();
		} else
		{
			state = 1;
		}
	}

	public final void release()
	{
		Assets.clear();
		FaceCache.clearFaces();
		game = null;
		System.gc();
	}

	public final void shutdown()
	{
		// The run loop exits after its current pass. The settings are written in the same two-byte
		// layout the constructor reads.
		running = false;
		byte data[] = {
			(byte)volumeLevel, soundEnabled ? (byte)1 : 0
		};
		DataUtil.saveRecord("config", data, data.length);
	}

	public final String getProperty(String key)
	{
		return midlet.getAppProperty(key);
	}

	public static boolean debugMode = false;
	private GameMIDlet midlet;
	private StoryEngine game;
	public static int volumeLevel = 2;
	private static boolean soundEnabled = true;
	private boolean running;
	private boolean suspended;
	private boolean loading;
	private int frameCounter;
	private byte state;
	private Image backBuffer;
	private int backPixels[];
	private int scaledPixels[];
	private Graphics backGraphics;
	private Graphics screenGraphics;
	private int pausedBufferIndex;
	/**
	 * Goes from 0 to 1 on hide, then to 2 once the scene has been redrawn after resuming.
	 */
	public int pauseStage;
	public StringBuffer textBuffer;
	private Sprite frame;
	private int fps;

}
