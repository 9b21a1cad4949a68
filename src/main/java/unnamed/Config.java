package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Device settings. The game draws on a logical 240x320 screen; the in-game menu is laid out for a
 * 176x208 view centred on it.
 */
public final class Config
{
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static int canvasWidth = 240;
	public static int canvasHeight = 320;

	// Menu view and its offset on the screen.
	public static int viewWidth = 176;
	public static int viewHeight = 208;
	public static boolean offsetView = true;
	public static int viewX = (screenWidth - viewWidth) / 2;
	public static int viewY = (screenHeight - viewHeight) / 2;

	// Scaled drawing: the logical screen doubled onto a larger canvas, or a view drawn through
	// beginScale and endScale. Neither is used on a 240x320 device.
	public static boolean doubleScale = false;
	public static int scale = 1;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static boolean scaled = false;

	// Text.
	public static Font font;
	public static int fontHeight = 16;
	public static int charWidth = 14;
	public static int lineHeight = 16;
	public static int lineGap = 18;
	public static int charGap = 16;
	public static boolean lightText = false;

	public static int fps = 20;
	public static int gcSeconds = 10;
	public static int faceCacheSize = 4;
	public static boolean leftHanded = false;

	public static boolean frameEnabled = false;
	public static String frameName = "";
	public static int frameWidth;
	public static int frameHeight;

	/**
	 * Key groups: groupSize codes per group; group n holds digit n and its game-action code, 10 is
	 * '*' and 11 is '#'. The arrows are -1 to -4, select -5, the soft keys -6 and -7.
	 */
	public static int groupSize = 2;
	public static int keyGroups[] = {
		'0', '0', '1', '1', '2', -1, '3', '3', '4', -3, '5', -5,
		'6', -4, '7', '7', '8', -2, '9', '9', '*', '*', '#', '#'
	};
	public static int confirmGroup = 5;
	public static int cancelGroup = 0;
	public static int keyLeftSoft = -6;
	public static int keyRightSoft = -7;
	public static int keyUp = -1;
	public static int keyDown = -2;
	public static int keyLeft = -3;
	public static int keyRight = -4;
	public static int keySelect = -5;

	// Touch: the overlay image, and the key table of five shorts an entry: x, y, width, height and
	// the key code it gives. The lower left confirms and the lower right cancels.
	public static boolean touchSupported = false;
	public static boolean keyboardOnly = false;
	public static boolean touchEnabled = false;
	public static int touchX = 0;
	public static int touchY = 260;
	public static boolean keyTableEnabled = false;
	public static short keyTable[] = {
		0, 260, 120, 60, -6,
		120, 260, 120, 60, -7
	};

	public static void init()
	{
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		charWidth = font.charWidth('\u4E2D');
	}

	public static void beginScale(Graphics g)
	{
		g.translate(viewX, viewY);
	}

	public static void endScale(Graphics g)
	{
		g.translate(-viewX, -viewY);
	}
}
