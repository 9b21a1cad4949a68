package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas plus game loop; state 1 runs, 2 is paused and 3 shows the loading screen.
 */
public final class GameCanvas extends Canvas
	implements Runnable
{

	public GameCanvas(GameMIDlet midlet)
	{
		state = -1;
		pauseStage = 0;
		textBuffer = new StringBuffer();
		frameDelay = GameConfig.fps;
		gamemidlet = midlet;
		Bootstrap.init(midlet);
		setFullScreenMode(true);
		state = 1;
		running = true;
		byte data[];
		// Settings record: byte 0 is settingsLevel, byte 1 the sound flag; missing bytes keep the
		// defaults. shutdown writes the same layout.
		if((data = Draw.loadRecord("config")) != null)
		{
			if(data.length > 0)
				settingsLevel = data[0];
			if(data.length > 1)
				GameCanvas.soundEnabled = data[1] != 0;
		}
		// E.g. the default level 2 gives 80.
		SystemTimer.setLevel(settingsLevel * 40);
		Draw.init();
		Draw.initResources();
		if(GameConfig.frameEnabled)
		{
			ImageCache.load((new StringBuffer()).append("/other/").append(GameConfig.frameName).append(".png").toString(), "imgframe", GameConfig.frameWidth, GameConfig.frameHeight);
			frame = ImageCache.get("imgframe");
		}

	}

	protected final void pointerPressed(int x, int y)
	{
		InputState.pointerEvent(x, y, true);
	}

	protected final void pointerReleased(int x, int y)
	{
		InputState.pointerEvent(x, y, false);
	}

	public final void keyPressed(int keyCode)
	{
		InputState.keyEvent(true, keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		InputState.keyEvent(false, keyCode);
	}

	/**
	 * Pauses the timer, remembers the map mode for the later redraw and paints the paused screen
	 * at once.
	 */
	protected final void hideNotify()
	{
		suspended = true;
		InputState.clear();
		SystemTimer.pause();
		state = 2;
		returnState = game.map.mode;
		pauseStage = 1;
		repaint();
		serviceRepaints();
	}

	protected final void showNotify()
	{
		suspended = false;
		repaint();
		serviceRepaints();
	}

	/**
	 * The game is built lazily on this thread. Each frame sleeps what is left of 1000 / fps ms
	 * minus a 7 ms margin, e.g. 20 fps and 30 ms of work sleep 13 ms. When the loop ends, the
	 * MIDlet is destroyed.
	 */
	public final void run()
	{
		try
		{
			while(running)
			{
				if(!suspended)
				{
					long start = System.currentTimeMillis();
					System.currentTimeMillis();
					if(game == null)
						game = new StoryEngine(this);
					if(state != 2)
						game.update();
					System.currentTimeMillis();
					repaint();
					serviceRepaints();
					System.currentTimeMillis();
					long delay;
					if((delay = (1000 / frameDelay - System.currentTimeMillis()) + start) - 7L > 0L)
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
		catch(Exception e) { }
		gamemidlet.notifyDestroyed();
		gamemidlet.destroyApp(true);
	}

	protected final void paint(Graphics g)
	{
		g.setFont(GameConfig.font);
		Graphics g1;
		if(GameConfig.doubleScale)
		{
			GameCanvas gamecanvas = this;
			// The back buffer and pixel arrays are allocated on first paint; the scaled array
			// holds twice the width times twice the height.
			if(GameConfig.doubleScale && gamecanvas.backBuffer == null)
			{
				gamecanvas.backBuffer = Image.createImage(GameConfig.bufferWidth, GameConfig.bufferHeight);
				gamecanvas.backPixels = new int[GameConfig.bufferWidth * GameConfig.bufferHeight];
				gamecanvas.scaledPixels = new int[(GameConfig.bufferWidth << 1) * GameConfig.bufferHeight << 1];
				gamecanvas.backGraphics = gamecanvas.backBuffer.getGraphics();
			}
			gamecanvas.backGraphics.setFont(GameConfig.font);
			gamecanvas.screenGraphics = g;
			g1 = gamecanvas.backGraphics;
		} else
		{
			if(GameConfig.customPaint)
				GameConfig.beginPaint(g);
			g1 = g;
		}
		switch(state)
		{
		case 1:
			if(game != null)
			{
				// After a pause the map is redrawn once before the game renders, then pauseStage
				// moves to 2.
				if(game.mapImage != null && pauseStage == 1)
				{
					game.map.paint(g1, GameConfig.bufferWidth, GameConfig.bufferHeight, 16, null, (returnState + 1) % 2);
					pauseStage = 2;
				}
				game.render(g1);
			}
			break;

		case 2:
			// Input code 6 resumes from the pause.
			if(InputState.isPressed(6))
			{
				InputState.clear();
				state = 1;
				suspended = false;
				SystemTimer.resume();
				repaint();
				serviceRepaints();
			}
			// The paused overlay is drawn only while pauseStage is 1.
			if(pauseStage == 1)
			{
				Graphics g2 = g1;
				GameCanvas gamecanvas1 = this;
				Image image;
				Graphics g4;
				(g4 = (image = Image.createImage(GameConfig.bufferWidth, GameConfig.bufferHeight)).getGraphics()).setColor(0);
				g4.fillRect(0, 0, GameConfig.bufferWidth, GameConfig.bufferHeight);
				g4.setColor(0xffffff);
				if(gamecanvas1.game != null)
				{
					Draw.drawText("\u6E38\u620F\u6682\u505C", GameConfig.bufferWidth - 20, 0, 1, g4, GameConfig.bufferWidth / 2 - Draw.stringWidth("\u6E38\u620F"), GameConfig.bufferHeight / 2 - GameConfig.lineHeight);
					Draw.drawText("\u6309'5'\u952E\u7EE7\u7EED", GameConfig.bufferWidth - 20, 0, 1, g4, GameConfig.bufferWidth / 2 - Draw.stringWidth("\u6E38\u620F") - 10, GameConfig.bufferHeight / 2 + 2);
				}
				g2.drawImage(image, 0, 0, 0);
			}
			break;

		case 3:
			if(loading)
			{
				g1.setColor(0);
				g1.fillRect(0, 0, GameConfig.bufferWidth, GameConfig.bufferHeight);
				g1.setColor(0xffffff);
				g1.drawString("\u8BFB\u53D6\u4E2D", (GameConfig.bufferWidth - GameConfig.charWidth * 3) - 10, (GameConfig.bufferHeight - GameConfig.lineHeight) - 3, 0);
			}
			break;
		}
		Graphics g3 = g1;
		GameCanvas gamecanvas2 = this;
		if(GameConfig.doubleScale)
		{
			gamecanvas2.backBuffer.getRGB(gamecanvas2.backPixels, 0, GameConfig.bufferWidth, 0, 0, GameConfig.bufferWidth, GameConfig.bufferHeight);

			// Copy every pixel of the back buffer into a 2x2 block of the scaled buffer.
			for(int lineStart = 0, srcOffset = 0, row = 0; row < GameConfig.bufferHeight; row++)
			{
				int upper = lineStart;
				// The lower copy starts one output line further, e.g. width 120 and scale 2 put it
				// 240 pixels on.
				int lower = lineStart + (GameConfig.bufferWidth * GameConfig.scale);
				for(int col = 0; col < GameConfig.bufferWidth; col++)
				{
					int pixel = gamecanvas2.backPixels[srcOffset + col];
					gamecanvas2.scaledPixels[upper++] = pixel;
					gamecanvas2.scaledPixels[upper++] = pixel;
					gamecanvas2.scaledPixels[lower++] = pixel;
					gamecanvas2.scaledPixels[lower++] = pixel;
				}

				// Each source row fills two output lines.
				lineStart += (GameConfig.bufferWidth * GameConfig.scale) << 1;
				srcOffset += GameConfig.bufferWidth;
			}

			gamecanvas2.screenGraphics.translate(GameConfig.offsetX, GameConfig.offsetY);
			gamecanvas2.screenGraphics.drawRGB(gamecanvas2.scaledPixels, 0, GameConfig.bufferWidth * GameConfig.scale, 0, 0, GameConfig.bufferWidth * GameConfig.scale, GameConfig.bufferHeight * GameConfig.scale, false);
			g3 = gamecanvas2.screenGraphics;
		}
		if(GameConfig.customPaint)
			GameConfig.endPaint(g3);
		InputState.paint(g3);
		if(GameConfig.frameEnabled)
		{
			frame.drawFrame(g3, 0, 0, 0);
			frame.drawFrame(g3, 1, 0, GameConfig.canvasHeight - frame.getFrameHeight());
		}
		// Collects garbage every fps times gcSeconds frames, e.g. 20 fps and 10 seconds give every
		// 200 frames.
		if(++frameCounter == frameDelay * GameConfig.gcSeconds)
		{
			frameCounter = 0;
			System.gc();
		}
	}

	/**
	 * Turning loading on paints the loading screen before returning; turning it off returns to
	 * state 1, which also ends a pause.
	 */
	public final void setLoading(boolean flag)
	{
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
		ImageCache.clear();
		FaceCache.clearFaces();
		game = null;
		System.gc();
	}

	public final void shutdown()
	{
		// Ends the run loop, which then destroys the MIDlet.
		running = false;
		byte data[] = {
			(byte)settingsLevel, soundEnabled ? (byte)1 : 0
		};
		Draw.saveRecord("config", data, data.length);
	}

	public final String getProperty(String key)
	{
		return gamemidlet.getAppProperty(key);
	}

	public static boolean debugMode = false;
	private GameMIDlet gamemidlet;
	private StoryEngine game;
	public static int settingsLevel = 2;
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
	private int returnState;
	public int pauseStage;
	public StringBuffer textBuffer;
	private ImageFrame frame;
	private int frameDelay;

}
