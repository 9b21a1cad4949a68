package unnamed;

/**
 * Game tables read from /gamedata.bin by GameMIDlet, and the fields init derives from them: the
 * title menu from the entries section, and from names the help page, the about page, the part
 * number and the eight purchase texts.
 */
public final class GameData
{
	public static String names[];
	public static String messages[];
	public static String entryTexts[];
	public static int entryParams[];
	public static int entryExtras[];
	public static short learnTables[][];
	public static String descriptions[];
	/** Per player, [0] the first level, then 8 ints a level. */
	public static int growthTables[][];

	public static String menuLabels[];
	public static int subMenus[];
	public static int actionCodes[];
	public static int itemFrames[];
	public static String helpText;
	public static String aboutText;
	public static String part;
	public static String payTexts[] = new String[8];
	public static boolean quickConfirm = false;

	/**
	 * The pack is shipped as it is read, so there is nothing to undo here.
	 */
	public static void decode(byte data[], byte key[])
	{
	}

	public static void applyKey(byte key[])
	{
	}

	/**
	 * Title menu: entry i's text is the label, its param the action code and its extra the list
	 * that confirm opens; its art is frame i of the title items.
	 */
	public static void init()
	{
		menuLabels = entryTexts;
		actionCodes = entryParams;
		subMenus = entryExtras;
		itemFrames = new int[entryTexts.length];
		for(int i = 0; i < itemFrames.length; i++)
			itemFrames[i] = i;
		helpText = names[0];
		aboutText = names[1];
		part = names[2];
		System.arraycopy(names, 3, payTexts, 0, payTexts.length);
	}
}
