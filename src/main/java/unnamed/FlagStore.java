/*
 * Keeps static per-group flag tables: each group has an enable switch, and each of its entries has
 * a threshold value, a triggered bit and an active bit. load builds every table from a stream and
 * must run before any other method. save and loadActive round-trip only the active bits.
 * saveToStorage and loadFromStorage persist the triggered bits through DataUtil, to a "func"
 * record and numbered "func_b" backups. findFlag returns the first entry that is untriggered and
 * active and whose threshold the given value reaches; enableFlag marks an entry triggered and
 * saves at once.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FlagStore
{

	public static void load(DataInputStream in)
		throws IOException
	{
		// flagCount sizes every table. Groups not listed in the stream keep null inner arrays, and
		// save, loadActive and the storage methods skip those.
		groupEnabled = new boolean[flagCount = in.readUnsignedByte()];
		triggered = new boolean[flagCount][];
		values = new int[flagCount][];
		active = new boolean[flagCount][];
		for(int i = 0; i < flagCount; i++)
			groupEnabled[i] = false;
		int groups = in.readUnsignedByte();
		for(int k = 0; k < groups; k++)
		{
			// The group index comes from the stream, so an index of flagCount or more throws
			// ArrayIndexOutOfBoundsException; a group listed twice replaces its earlier arrays.
			int group = in.readUnsignedByte();
			groupEnabled[group] = in.readBoolean();
			// One triggered state applies to every entry of the group, while each active bit
			// starts equal to the group's enable bit.
			boolean initial = in.readBoolean();
			int count = in.readUnsignedByte();
			values[group] = new int[count];
			triggered[group] = new boolean[count];
			active[group] = new boolean[count];
			for(int j = 0; j < count; j++)
			{
				values[group][j] = in.readInt();
				triggered[group][j] = initial;
				active[group][j] = groupEnabled[group];
			}

		}

	}

	public static boolean isGroupEnabled(byte group)
	{
		return groupEnabled[group];
	}

	public static boolean isFlagSet(byte group, int index)
	{
		// True only when the group is enabled and the entry is triggered; a disabled group reads
		// as all clear.
		if(groupEnabled[group])
			if(triggered[group][index])
				return true;
		return false;
	}

	public static byte enableFlag(byte group, int index)
	{
		// Returns 2 for an out-of-range group without touching any table, 1 when saving succeeds
		// and 3 when it fails; index is not range-checked.
		if(group >= flagCount || group < 0)
		{
			System.out.println((new StringBuffer()).append("\u5F00\u542F\u529F\u80FD\u4F4D\u7F6E ").append(group).append(" \u8D8A\u754C").toString());
			return 2;
		} else
		{
			triggered[group][index] = true;
			if(saveToStorage())
				return 1;
			else
				return 3;
		}
	}

	public static boolean isActive(byte group, int index)
	{
		return active[group][index];
	}

	public static void setActive(byte group, int index, boolean flag)
	{
		active[group][index] = flag;
	}

	public static void setGroup(byte group, boolean enabled, boolean triggeredValue)
	{
		groupEnabled[group] = enabled;
		// Requires the group to have been listed by load, because a null triggered[group] throws
		// here.
		for(int i = 0; i < triggered[group].length; i++)
		{
			triggered[group][i] = triggeredValue;
			active[group][i] = enabled;
		}

	}

	public static void setValues(byte group, int count, int newValues[])
	{
		// Every new entry inherits the old entry 0's triggered state, so the group must already
		// hold at least one entry, and newValues needs at least count elements; active bits reset
		// to the group's enable bit.
		boolean flag = triggered[group][0];
		values[group] = new int[count];
		triggered[group] = new boolean[count];
		active[group] = new boolean[count];
		for(int j = 0; j < count; j++)
		{
			values[group][j] = newValues[j];
			triggered[group][j] = flag;
			active[group][j] = groupEnabled[group];
		}

	}

	public static void save(DataOutputStream out)
		throws IOException
	{
		// The layout is a count byte followed by active bits, group by group, with null groups
		// writing nothing. loadActive reads the same layout, so the table shapes must match those
		// present at save time.
		out.writeByte(flagCount);
		for(int i = 0; i < flagCount; i++)
		{
			if(active[i] == null)
				continue;
			for(int j = 0; j < active[i].length; j++)
				out.writeBoolean(active[i][j]);

		}

	}

	public static void loadActive(DataInputStream in)
		throws IOException
	{
		// A different group count prints a message and throws RuntimeException; otherwise the bits
		// are read into the existing arrays in place.
		if(in.readUnsignedByte() == flagCount)
		{
			for(int i = 0; i < flagCount; i++)
			{
				if(active[i] == null)
					continue;
				for(int j = 0; j < active[i].length; j++)
					active[i][j] = in.readBoolean();

			}

		} else
		{
			System.out.println("\u529F\u80FD\u89E6\u53D1\u5668\u4E2A\u6570\u4E0D\u4E00\u81F4");
			throw new RuntimeException();
		}
	}

	public static int getFlagValue(int group, int index)
	{
		return values[group][index];
	}

	public static int findFlag(int group, int index, int value, int extra)
	{
		if(!groupEnabled[group])
			return -1;
		int found = -1;
		// The scan stops at the first match. Example: values {10,20,30}, value 25 and entry 0
		// triggered, so entry 1 is returned.
		for(int j = 0; j < values[group].length && found == -1; j++)
			if(value >= values[group][j] && !triggered[group][j] && active[group][j])
				found = j;

		return found;
	}

	private static boolean saveToStorage()
	{
		// Writes one boolean per entry in table order, the same order loadFromStorage reads.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(flagCount);
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			for(int i = 0; i < flagCount; i++)
			{
				if(triggered[i] == null)
					continue;
				for(int j = 0; j < triggered[i].length; j++)
					out.writeBoolean(triggered[i][j]);

			}

			byte data[] = bytes.toByteArray();
			boolean saved = DataUtil.saveRecord("func", data, data.length);
			boolean backupSaved = false;
			int k = 0;
			// Also write the numbered backup records.
			do
			{
				// With backupCount 2, each pass overwrites saved, so the value returned is the
				// result of the last backup write, func_b1, not the result for the main record.
				if(k >= backupCount)
					break;
				saved = DataUtil.saveRecord((new StringBuffer()).append("func_b").append(k).toString(), data, data.length);
				if(saved && !backupSaved)
				{
					backupSaved = true;
				} else
				{
					if(saved)
						return saved;
				}
				k++;
			} while(true);
			return saved;
		}
		catch(Exception exception)
		{
			// Any write failure is printed and reported as false.
			exception.printStackTrace();
		}
		return false;
	}

	public static void loadFromStorage()
	{
		boolean fromBackup = false;
		// The main record is tried first; when it is missing, the first backup that reads back
		// non-null is used, and if none exists the flags stay as they are.
		byte data[] = DataUtil.readRecord("func");
		if(data == null)
		{
			fromBackup = true;
			for(int i = 0; i < backupCount && (data = DataUtil.readRecord((new StringBuffer()).append("func_b").append(i).toString())) == null; i++);
			if(data == null)
				return;
		}
		try
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			// A record shorter than the tables throws EOFException partway through; it is caught,
			// and the remaining entries keep their current values.
			for(int j = 0; j < flagCount; j++)
			{
				if(triggered[j] == null)
					continue;
				for(int k = 0; k < triggered[j].length; k++)
					triggered[j][k] = in.readBoolean();

			}

		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// Restore the main record from the backup that was read.
		if(data != null && fromBackup)
			saveToStorage();
	}

	private static int flagCount;
	private static int values[][];
	private static boolean groupEnabled[];
	private static boolean triggered[][];
	private static boolean active[][];
	private static int backupCount = 2;

}
