package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, numbered row by row.
 */
public final class Sprite
{
	private Image image;
	private int frameWidth;
	private int frameHeight;

	public Sprite(Image image, int frameWidth, int frameHeight)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
	}

	public final int getWidth()
	{
		return frameWidth;
	}

	public final int getHeight()
	{
		return frameHeight;
	}

	public final void draw(Graphics g, int x, int y)
	{
		drawFrame(g, 0, x, y);
	}

	/**
	 * Draws one frame through a clip; a frame past the end draws nothing. The clip is restored.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y)
	{
		int columns = image.getWidth() / frameWidth;
		if(frame < 0 || columns == 0)
			return;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, 0);
		g.setClip(cx, cy, cw, ch);
	}
}
