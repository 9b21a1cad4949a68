package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Verses revealed a character at a time, top to bottom in columns from right to left, over a
 * black screen. StoryEngine.tick moves the cursor; canvas.textBuffer holds what is shown.
 */
public final class PoemPanel
{
	public StoryEngine engine;
	public boolean active;
	public boolean finished;
	public boolean dirty;
	public int ticks;
	public int interval;
	public int lineCount;
	public int lineLengths[];
	public StringBuffer text;
	public int lineIndex;
	public int charIndex;
	public int linePos;
	public int cursorX;
	public int cursorY;
	public int startX;
	public int startY = 40;

	public PoemPanel(StoryEngine engine)
	{
		this.engine = engine;
	}

	public final void start()
	{
		startX = (Config.screenWidth + (lineCount - 1) * Config.lineGap - Config.charWidth) / 2;
		cursorX = startX;
		cursorY = startY;
		ticks = 0;
		dirty = false;
		active = true;
		engine.canvas.textBuffer.setLength(0);
		engine.canvas.textBuffer.append(text.charAt(0));
		engine.drawHidden = true;
		engine.blockingCount++;
		engine.busyCount++;
	}

	/**
	 * Mode 1 is the frame's drawing, mode 2 the redraw after a pause; both draw every shown verse.
	 */
	public final void paint(Graphics g, int mode)
	{
		if(!active)
			return;
		StringBuffer shown = engine.canvas.textBuffer;
		if(dirty)
		{
			shown.append(text.charAt(charIndex));
			dirty = false;
		}
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		g.setColor(0xffffff);
		int x = startX;
		int y = startY;
		for(int i = 0, line = 0, pos = 0; i < shown.length(); i++)
		{
			g.drawChar(shown.charAt(i), x, y, 0);
			if(pos >= lineLengths[line] - 1)
			{
				pos = 0;
				x -= Config.lineGap;
				y = startY;
				line++;
			} else
			{
				pos++;
				y += Config.charGap;
			}
		}
	}
}
