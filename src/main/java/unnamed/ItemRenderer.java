package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Lets a scene draw parts of a MenuList itself. paintLevel and paintItem return true when they
 * drew everything, so the list skips its own drawing.
 */
public interface ItemRenderer
{
	boolean isLevelVisible(int level);

	boolean paintLevel(Graphics g, int level);

	boolean paintItem(Graphics g, int level, Object item, int index, int x, int y);

	void paintItemOverlay(Graphics g, int level, Object item, int index, int x, int y);
}
