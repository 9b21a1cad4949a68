package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: record store, resource packs, script parsing, numbers, text and panel drawing,
 * and the two scene buffers.
 *
 * A pack (.bin) is an int entry count, then per entry a UTF name, an int byte count and the bytes.
 */
public final class DataUtil
{
	public static DataInputStream stream;
	public static Image images[] = new Image[2];
	public static Graphics buffers[] = new Graphics[2];
	private static Random random;
	private static long timeBase;
	private static long timeMark;

	public static void init()
	{
		for(int i = 0; i < 2; i++)
		{
			images[i] = Image.createImage(Config.screenWidth, Config.screenHeight);
			buffers[i] = images[i].getGraphics();
		}
	}

	/** The random numbers and the play clock, which starts at 0. */
	public static void initResources()
	{
		random = new Random();
		setTimestamp(0L);
	}

	// Records: each name is a record store holding one record.

	public static byte[] readRecord(String name)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, false);
			return store.getNumRecords() > 0 ? store.getRecord(1) : null;
		}
		catch(Exception e)
		{
			return null;
		}
		finally
		{
			close(store);
		}
	}

	public static boolean saveRecord(String name, byte data[], int length)
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore(name, true);
			if(store.getNumRecords() > 0)
				store.setRecord(1, data, 0, length);
			else
				store.addRecord(data, 0, length);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			close(store);
		}
	}

	private static void close(RecordStore store)
	{
		try
		{
			if(store != null)
				store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	/** The record as text, or "" when it is absent. */
	public static String readText(String name)
	{
		byte data[] = readRecord(name);
		return data == null ? "" : new String(data);
	}

	public static int readInt(String name)
	{
		String text = readText(name);
		return text.equals("") ? 0 : Integer.parseInt(text);
	}

	public static boolean setInt(String name, int value)
	{
		byte data[] = String.valueOf(value).getBytes();
		return saveRecord(name, data, data.length);
	}

	// Resources.

	/**
	 * Opens a resource into stream: index -1 is the whole file, otherwise entry index of a pack.
	 */
	public static void loadFile(String path, int index)
	{
		releaseStream();
		byte data[] = readEntry(path, index, null);
		if(data != null)
			stream = new DataInputStream(new ByteArrayInputStream(data));
		else if(index == -1)
			stream = new DataInputStream(DataUtil.class.getResourceAsStream(path));
	}

	/**
	 * The bytes of a pack entry, chosen by index or, when name is not null, by name; null when
	 * there is none.
	 */
	public static byte[] readEntry(String path, int index, String name)
	{
		if(index == -1 && name == null)
			return null;
		InputStream in = DataUtil.class.getResourceAsStream(path);
		if(in == null)
			return null;
		DataInputStream pack = new DataInputStream(in);
		try
		{
			int count = pack.readInt();
			for(int i = 0; i < count; i++)
			{
				String entry = pack.readUTF();
				byte data[] = new byte[pack.readInt()];
				pack.readFully(data);
				if(name == null ? i == index : name.equals(entry))
					return data;
			}
		}
		catch(IOException e) { }
		finally
		{
			try
			{
				pack.close();
			}
			catch(IOException e) { }
		}
		return null;
	}

	public static void releaseStream()
	{
		try
		{
			if(stream != null)
				stream.close();
		}
		catch(IOException e) { }
		stream = null;
	}

	// Reading.

	public static String readString(DataInputStream in)
	{
		try
		{
			return in.readUTF();
		}
		catch(IOException e)
		{
			return null;
		}
	}

	public static int[] readInts(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if(length < 0)
			return null;
		int values[] = new int[length];
		for(int i = 0; i < length; i++)
			values[i] = in.readInt();
		return values;
	}

	public static short[] readShorts(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if(length < 0)
			return null;
		short values[] = new short[length];
		for(int i = 0; i < length; i++)
			values[i] = in.readShort();
		return values;
	}

	public static void writeInts(DataOutputStream out, int values[]) throws IOException
	{
		out.writeInt(values == null ? -1 : values.length);
		for(int i = 0; values != null && i < values.length; i++)
			out.writeInt(values[i]);
	}

	public static void writeShorts(DataOutputStream out, short values[]) throws IOException
	{
		out.writeInt(values == null ? -1 : values.length);
		for(int i = 0; values != null && i < values.length; i++)
			out.writeShort(values[i]);
	}

	/** Script lines: one string, lines split on ';' and words on ' '; null when empty. */
	public static Object[] readObjects(DataInputStream in)
	{
		String text = readString(in);
		return text == null || text.length() == 0 ? null : split(text, ';', ' ');
	}

	/** A unit's serial, or null when it has no lines. */
	public static Owner readOwner(DataInputStream in)
	{
		Object lines[] = readObjects(in);
		return lines == null ? null : new Owner(lines);
	}

	/** A short count, then that many shorts; null when the count is 0. */
	public static short[] readEncounterTable(DataInputStream in) throws IOException
	{
		short values[] = new short[in.readShort()];
		for(int i = 0; i < values.length; i++)
			values[i] = in.readShort();
		return values.length == 0 ? null : values;
	}

	/**
	 * Cuts text on outer into parts, and each part on inner into words; empty parts are dropped.
	 * Returns an Object[] of String[].
	 */
	public static Object[] split(String text, char outer, char inner)
	{
		Vector parts = new Vector();
		int start = 0;
		while(start <= text.length())
		{
			int end = text.indexOf(outer, start);
			if(end < 0)
				end = text.length();
			if(end > start)
			{
				Vector words = new Vector();
				String part = text.substring(start, end);
				int from = 0;
				for(int to; (to = part.indexOf(inner, from)) >= 0; from = to + 1)
					words.addElement(part.substring(from, to));
				words.addElement(part.substring(from));
				String line[] = new String[words.size()];
				words.copyInto(line);
				parts.addElement(line);
			}
			start = end + 1;
		}
		Object result[] = new Object[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static int parseRange(String text, int from, int to)
	{
		return Integer.parseInt(text.substring(from, to));
	}

	// Numbers.

	/** 0 to n - 1. */
	public static int randomInt(int n)
	{
		return (random.nextInt() >>> 1) % n;
	}

	/** -n to n. */
	public static int randomSpread(int n)
	{
		return randomInt((n << 1) + 1) - n;
	}

	/** value held within 0 to max. */
	public static int clamp(int value, int max)
	{
		return value < 0 ? 0 : value > max ? max : value;
	}

	public static int sign(int value)
	{
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	public static boolean inRect(int x, int y, int areaX, int areaY, int areaWidth, int areaHeight)
	{
		return x >= areaX && x < areaX + areaWidth && y >= areaY && y < areaY + areaHeight;
	}

	/** Whether the unit could stand on cell (x, y) of its map. */
	public static boolean isFree(Unit unit, int x, int y)
	{
		return x >= 0 && y >= 0 && x < unit.mapColumns && y < unit.mapRows && unit.tileData[y * unit.mapColumns + x] < 7;
	}

	/** Play time in ms: the time last set, plus the time since. */
	public static long now()
	{
		return timeBase + System.currentTimeMillis() - timeMark;
	}

	public static void setTimestamp(long time)
	{
		timeBase = time;
		timeMark = System.currentTimeMillis();
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e) { }
	}

	/** Play time as hours:minutes. */
	public static String formatTime(long time)
	{
		long minutes = time / 60000L;
		String mm = String.valueOf(minutes % 60);
		return minutes / 60 + (mm.length() < 2 ? ":0" : ":") + mm;
	}

	// Text.

	public static int charWidth(char c)
	{
		return Config.font.charWidth(c);
	}

	public static int textWidth(String text)
	{
		int width = 0;
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c != '(' && c != ')' && c != '|')
				width += charWidth(c);
		}
		return width;
	}

	/**
	 * Draws text wrapped at width (0: no wrap) from line firstLine, at most maxLines lines (0: all).
	 * '|' breaks a line; '(' and ')' switch the highlight colour on and off. Returns the number of
	 * lines the whole text takes.
	 */
	public static int drawText(String text, int width, int firstLine, int maxLines, Graphics g, int x, int y)
	{
		int base = g.getColor();
		int line = 0;
		int lineX = 0;
		for(int i = 0; text != null && i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(c == '(' || c == ')')
			{
				g.setColor(c == ')' ? base : Config.lightText ? 0xffef82 : 0x5337ff);
				continue;
			}
			int w = charWidth(c);
			if(c == '|' || width > 0 && lineX > 0 && lineX + w > width)
			{
				line++;
				lineX = 0;
				if(c == '|')
					continue;
			}
			int row = line - firstLine;
			if(row >= 0 && (maxLines <= 0 || row < maxLines))
				g.drawChar(c, x + lineX, y + row * Config.lineHeight, 0);
			lineX += w;
		}
		g.setColor(base);
		return line + 1;
	}

	/** Draws a string in the current colour; light tells a light text theme. */
	public static void drawString(Graphics g, String text, int x, int y, boolean light)
	{
		g.drawString(text, x, y, 0);
	}

	public static void drawChar(Graphics g, char c, int x, int y, boolean light)
	{
		g.drawChar(c, x, y, 0);
	}

	/** Draws a printable ASCII character from the "ascii" tiles; false for any other. */
	public static boolean drawSymbol(char c, Graphics g, int x, int y)
	{
		if(c < 33 || c > 126)
			return false;
		Assets.getSprite("ascii").drawFrame(g, c - 32, x, y);
		return true;
	}

	// Panels.

	/** A plain filled panel; text drawn on it next takes the text colour. */
	public static void drawPanel(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0xe3cd6b);
		g.fillRect(x, y, width, height);
		g.setColor(Config.lightText ? 0xffffff : 0x54800);
	}

	/** A filled box with rounded corners of radius; text drawn on it next takes the text colour. */
	public static void drawBox(Graphics g, int x, int y, int width, int height, int radius)
	{
		g.setColor(0xd7b758);
		g.fillRoundRect(x, y, width, height, radius << 1, radius << 1);
		g.setColor(Config.lightText ? 0xffffff : 0x54800);
	}

	/** The frame of a box; style 1 doubles the line. */
	public static void drawBoxBorder(Graphics g, int x, int y, int width, int height, int radius, int style)
	{
		g.setColor(0x7a6a4e);
		for(int i = 0; i <= style; i++)
			g.drawRoundRect(x + i, y + i, width - 1 - (i << 1), height - 1 - (i << 1), radius << 1, radius << 1);
	}

	/** The selection bar behind a list row. */
	public static void drawHighlight(Graphics g, int x, int y, int width)
	{
		g.setColor(0xfce399);
		g.fillRect(x + 2, y, width, Config.lineHeight);
	}

	/** The canvas background around the menu view, a grid of 52 pixels shifted by x and y. */
	public static void drawBackground(Graphics g, int x, int y)
	{
		g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
		g.setColor(0x5a3d1e);
		g.fillRect(0, 0, Config.canvasWidth, Config.canvasHeight);
		g.setColor(0x6b4a2b);
		for(int i = x; i < Config.canvasWidth; i += 52)
			g.drawLine(i, 0, i, Config.canvasHeight);
		for(int i = y; i < Config.canvasHeight; i += 52)
			g.drawLine(0, i, Config.canvasWidth, i);
	}

	/** The soft key labels along the bottom of the canvas. */
	public static void drawFooter(Graphics g, int height)
	{
		g.setClip(0, 0, Config.canvasWidth, height);
		g.setColor(0xffffff);
		g.drawString("\u786E\u5B9A", 2, height - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString("\u8FD4\u56DE", Config.canvasWidth - 2, height - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Draws the digits of value from the strip digits (frame n is digit n), starting at, centred on
	 * or ending at x for align 0, 1 or 2.
	 */
	public static void drawNumber(int value, int align, Sprite digits, Graphics g, int x, int y)
	{
		String text = String.valueOf(Math.abs(value));
		int width = digits.getWidth();
		x -= text.length() * width * align / 2;
		for(int i = 0; i < text.length(); i++)
			digits.drawFrame(g, text.charAt(i) - '0', x + i * width, y);
	}

	/** An amount in the font, right-aligned at x, zero-padded to digits; times adds an 'x'. */
	public static void drawAmount(int value, boolean times, int digits, Graphics g, int x, int y)
	{
		String text = String.valueOf(value);
		while(text.length() < digits)
			text = "0" + text;
		if(times)
			text = "x" + text;
		g.drawString(text, x, y, Graphics.RIGHT | Graphics.TOP);
	}

	/** The HP (hp true) or MP bar of a fighter, filled in proportion. */
	public static void drawStatBar(Fighter fighter, boolean hp, Graphics g, int x, int y, int width, int height)
	{
		int max = fighter.getStat(hp ? 2 : 4, 3);
		int value = fighter.getStat(hp ? 3 : 5, 0);
		g.setColor(0x3a2a1a);
		g.fillRect(x, y, width, height);
		g.setColor(hp ? 0xe03030 : 0x3070e0);
		g.fillRect(x, y, max > 0 ? width * clamp(value, max) / max : 0, height);
	}

	/**
	 * The current and maximum HP (hp true) or MP as "value/max" from the strip numbers, whose frame
	 * 10 is the slash; currentOnly leaves out the maximum.
	 */
	public static void drawStatValue(Fighter fighter, boolean hp, boolean currentOnly, Graphics g, Sprite numbers, int x, int y)
	{
		int value = fighter.getStat(hp ? 3 : 5, 0);
		drawNumber(value, 0, numbers, g, x, y);
		if(currentOnly)
			return;
		x += String.valueOf(value).length() * numbers.getWidth();
		numbers.drawFrame(g, 10, x, y);
		drawNumber(fighter.getStat(hp ? 2 : 4, 3), 0, numbers, g, x + numbers.getWidth(), y);
	}

	// Menus.

	/** Adds one Item a name to list; subMenus gives the list each opens (null: none). */
	public static void fillMenu(Vector list, String names[], String descriptions[], int subMenus[])
	{
		for(int i = 0; i < names.length; i++)
		{
			Item item = new Item(i, (byte)0, names[i], descriptions == null ? null : descriptions[i], (short)0, null, null);
			item.subMenu = subMenus == null ? -1 : subMenus[i];
			list.addElement(item);
		}
	}
}
