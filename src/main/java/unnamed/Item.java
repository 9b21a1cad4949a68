package unnamed;

/**
 * An item, equipment piece, skill or menu entry. Types: 0 to 3 are used from the bag, 10 to 12
 * are the equipment slots (slot index = type - 10), 20 and up are skills, 30 key items. An odd
 * type acts on every target; a type whose type % 4 is above 1 acts on the fallen.
 */
public final class Item
{
	public int id;
	public byte type;
	public String name;
	public String description;
	public short amount;
	/** attrs[0] is the icon frame; the rest depends on the type. */
	public short attrs[];
	public short effectList[];
	/** Copies held. */
	public int count;
	/** Copies worn. */
	public int equipped;
	/** The list that confirm opens on this entry, -1 for none. */
	public int subMenu = -1;

	public Item(int id, byte type, String name, String description, short amount, short attrs[], short effectList[])
	{
		this.id = id;
		this.type = type;
		this.name = name;
		this.description = description;
		this.amount = amount;
		this.attrs = attrs;
		this.effectList = effectList;
	}
}
