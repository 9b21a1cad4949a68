package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Loaded images by name, and the game tables: event scripts and which have run, fighter
 * definitions, items with the copies held, animations and move controllers.
 *
 * /event.bin: int count, then each event's script lines as one string (see DataUtil.readObjects).
 * /property.bin: int count, then per fighter its values (ints), title, skill ids and passives
 * (shorts). /item.bin: int count, then per item int id, byte type, name, description, short
 * amount, attrs and effect list (shorts).
 */
public final class Assets
{
	private static Hashtable images = new Hashtable();
	private static Hashtable animations = new Hashtable();
	private static Hashtable controllers = new Hashtable();
	private static Object events[][];
	private static boolean eventDone[];
	private static FighterDef fighters[];
	private static Vector items = new Vector();
	private static Hashtable itemsById = new Hashtable();

	// Images. A path ending in .bin is a pack whose entry of that name is the PNG.

	public static void loadImage(String path, String name)
	{
		loadTiles(path, name, 0, 0);
	}

	public static void loadStrip(String path, String name, int frames)
	{
		Image image = createImage(path, name);
		if(image != null)
			images.put(name, new Sprite(image, image.getWidth() / frames, image.getHeight()));
	}

	/** Cuts the image into frames of width by height; 0 takes the whole image. */
	public static void loadTiles(String path, String name, int width, int height)
	{
		Image image = createImage(path, name);
		if(image != null)
			images.put(name, new Sprite(image, width > 0 ? width : image.getWidth(), height > 0 ? height : image.getHeight()));
	}

	public static void loadFace(String path, String name)
	{
		loadStrip(path, name, 1);
	}

	public static void loadFace(String path, String name, int frames)
	{
		loadStrip(path, name, frames);
	}

	private static Image createImage(String path, String name)
	{
		try
		{
			if(!path.endsWith(".bin"))
				return Image.createImage(path);
			byte data[] = DataUtil.readEntry(path, -1, name);
			if(data != null)
				return Image.createImage(data, 0, data.length);
		}
		catch(Exception e) { }
		System.out.println("image missing: " + path + " " + name);
		return null;
	}

	public static Sprite getSprite(String name)
	{
		return name == null ? null : (Sprite)images.get(name);
	}

	public static void unloadImage(String name)
	{
		images.remove(name);
	}

	public static void clear()
	{
		images.clear();
	}

	// Events.

	public static void loadEvents(DataInputStream in)
	{
		try
		{
			events = new Object[in.readInt()][];
			eventDone = new boolean[events.length];
			for(int i = 0; i < events.length; i++)
				events[i] = DataUtil.readObjects(in);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/** The lines of event n; asking for them marks the event as run. */
	public static Object[] getEvent(int n)
	{
		eventDone[n] = true;
		return events[n];
	}

	public static boolean isEventDone(int n)
	{
		return eventDone[n];
	}

	public static void writeFlags(DataOutputStream out, boolean unused) throws IOException
	{
		out.writeInt(eventDone.length);
		for(int i = 0; i < eventDone.length; i++)
			out.writeBoolean(eventDone[i]);
	}

	public static void readFlags(DataInputStream in, boolean unused) throws IOException
	{
		int count = in.readInt();
		for(int i = 0; i < count; i++)
			eventDone[i] = in.readBoolean();
	}

	// Fighters.

	public static void loadProperties(DataInputStream in)
	{
		try
		{
			fighters = new FighterDef[in.readInt()];
			for(int i = 0; i < fighters.length; i++)
			{
				FighterDef def = fighters[i] = new FighterDef();
				def.values = DataUtil.readInts(in);
				def.title = in.readUTF();
				def.skillIds = DataUtil.readShorts(in);
				def.passives = DataUtil.readShorts(in);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public static FighterDef getFighter(int index)
	{
		return fighters[index];
	}

	// Items and the bag.

	public static void loadItems(DataInputStream in)
	{
		try
		{
			items.removeAllElements();
			itemsById.clear();
			for(int i = in.readInt(); i > 0; i--)
			{
				Item item = new Item(in.readInt(), in.readByte(), in.readUTF(), in.readUTF(), in.readShort(), DataUtil.readShorts(in), DataUtil.readShorts(in));
				items.addElement(item);
				itemsById.put(new IntKey(item.id), item);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	/** The item with this id, or null. */
	public static Item getItem(int id)
	{
		return (Item)itemsById.get(new IntKey(id));
	}

	public static void addItem(int id, int amount)
	{
		getItem(id).count += amount;
	}

	public static boolean hasItem(int id, int amount)
	{
		return getItem(id).count >= amount;
	}

	/**
	 * Fills list with the ids of the items held whose type is one of types; confirm on each opens
	 * subMenu.
	 */
	public static void collectItems(short types[], Vector list, int subMenu)
	{
		list.removeAllElements();
		for(int i = 0; i < items.size(); i++)
		{
			Item item = (Item)items.elementAt(i);
			for(int j = 0; j < types.length; j++)
			{
				if(item.type == types[j] && item.count > 0)
				{
					item.subMenu = subMenu;
					list.addElement(new IntKey(item.id));
				}
			}
		}
	}

	/** Fills list with the skills among ids (0 is a free slot); confirm on each opens subMenu. */
	public static void collectSkills(short ids[], Vector list, int subMenu)
	{
		list.removeAllElements();
		for(int i = 0; i < ids.length; i++)
		{
			Item skill = getItem(ids[i]);
			if(ids[i] != 0 && skill != null)
			{
				skill.subMenu = subMenu;
				list.addElement(new IntKey(ids[i]));
			}
		}
	}

	/** Copies held and worn of every item. */
	public static void writeInventory(DataOutputStream out) throws IOException
	{
		out.writeInt(items.size());
		for(int i = 0; i < items.size(); i++)
		{
			Item item = (Item)items.elementAt(i);
			out.writeInt(item.id);
			out.writeInt(item.count);
			out.writeInt(item.equipped);
		}
	}

	public static void readInventory(DataInputStream in, boolean unused) throws IOException
	{
		for(int i = 0; i < items.size(); i++)
			((Item)items.elementAt(i)).count = ((Item)items.elementAt(i)).equipped = 0;
		for(int i = in.readInt(); i > 0; i--)
		{
			Item item = getItem(in.readInt());
			item.count = in.readInt();
			item.equipped = in.readInt();
		}
	}

	// Animations and controllers by name.

	public static void registerAnimation(String name, Animation animation)
	{
		animations.put(name, animation);
	}

	public static Animation getAnimation(String name)
	{
		return (Animation)animations.get(name);
	}

	public static void registerController(String name, MoveController controller)
	{
		controllers.put(name, controller);
	}

	public static MoveController getController(String name)
	{
		return (MoveController)controllers.get(name);
	}
}
