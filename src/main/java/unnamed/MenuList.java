/*
 * Nested menu over an array of Vectors, where each list is shaped by a listConfig row: [0] width,
 * [1] visible rows, [2] description rows, [3] keep last cursor, [4] centered text, [5]/[6] x and
 * y, with -1 meaning centered. A stack in stackState keeps four ints per level: list, cursor and
 * scroll window. Choosing an entry with a submenu pushes a level, and back pops one. handleInput
 * runs once per frame: it applies the pushes and pops deferred from the previous call, then reads
 * keys and returns 0 for idle, 1 for moved, 2 for selected or 3 for back. paint draws every
 * visible level and lets an ItemRenderer override any part.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MenuList
{

	public MenuList(Vector lists[], short config[][])
	{
		spacing = 3;
		padding = 3;
		frameRadius = 5;
		descriptionLines = 0;
		compact = false;
		lineHeight = Config.lineHeight;
		highlightSelected = false;
		highlightOffset = 0;
		hideItems = false;
		// Twenty ints hold five levels, depths 0 to 4.
		stackState = new int[20];
		stackExpanded = new boolean[20];
		textScroll = 0;
		this.lists = lists;
		listConfig = config;
		// Remembers one cursor per list; getSavedIndex uses it only for lists whose config column
		// 3 is nonzero.
		savedIndices = new int[lists.length];
		reset();
	}

	private int savedIndices[];
	private int spacing;
	int padding;
	Vector lists[];
	private short listConfig[][];
	int stackDepth;
	// Each stack level takes four entries: list, cursor, scroll top, scroll bottom.
	int stackState[];
	boolean stackExpanded[];
	public int itemWidth;
	private int itemHeight;
	public int itemX;
	public int itemY;
	private int extraRows;
	public int scrollbarWidth;
	public int frameRadius;
	private int textScroll;
	private int descriptionLines;
	private int currentList;
	private int cursor;
	private int scrollTop;
	private int scrollBottom;
	int pendingSteps;
	private int moveDirection;
	private int targetList;
	private int upRepeatState;
	private int upRepeatCount;
	private int downRepeatState;
	private int downRepeatCount;
	public boolean fastMode;
	public boolean hideFrame;
	public boolean compact;
	public int lineHeight;
	public boolean highlightSelected;
	public int highlightOffset;
	public boolean hideItems;


	private int getSavedIndex(int list)
	{
		if(listConfig[list][3] == 0)
			return 0;
		else
			return savedIndices[list];
	}

	public final void reset()
	{
		currentList = 0;
		stackDepth = 0;
		// The stack entry for level 0 gets the real cursor at the next handleInput, which writes
		// cursor back into it.
		stackState[0] = stackState[1] = 0;
		moveDirection = 0;
		pendingSteps = 0;
		cursor = getSavedIndex(currentList);
		clampCursor();
	}

	public final int getListIndex(int level)
	{
		return stackState[level << 2];
	}

	public final int getItemIndex(int level)
	{
		return stackState[(level << 2) + 1];
	}

	/**
	 * Returns null for an empty list and resolves IntKey entries through Assets.getItem. The current
	 * level's stored cursor is refreshed only at the start of handleInput.
	 */
	public final Object getItem(int level)
	{
		Vector vector = lists[stackState[level << 2]];
		if(vector.size() > 0)
		{
			Object element = vector.elementAt(stackState[(level << 2) + 1]);
			if(element instanceof IntKey)
			{
				return Assets.getItem(((IntKey)element).key);
			} else
			{
				return element;
			}
		} else
		{
			return null;
		}
	}

	public final void setItemIndex(int list, int index)
	{
		// Every stack level that shows this list is updated, so a list open on several levels
		// stays consistent.
		for(int k = 0; k <= stackDepth; k++)
			if(list == stackState[k << 2])
				stackState[(k << 2) + 1] = index;

		savedIndices[list] = index;
		if(currentList == list)
		{
			cursor = index;
			clampCursor();
		}
	}

	private void moveCursor(int step)
	{
		// Wraps around the ends: with size 5, cursor 0 and step -1, the result is (0-1+5)%5 = 4. A
		// size of 0 would divide by zero, so this is only reached for non-empty lists.
		cursor = (cursor + step + lists[currentList].size()) % lists[currentList].size();
		clampCursor();
		textScroll = 0;
	}

	private void clampCursor()
	{
		// An out-of-range cursor wraps to the other end. The scroll window of listConfig[1] rows
		// is then moved to contain it. Example: rows 4, size 10, window 0–4 and cursor 7 give
		// window 4–8.
		int size = lists[currentList].size();
		if(cursor < 0)
			cursor = size - 1;
		if(cursor >= size)
			cursor = 0;
		if(scrollTop <= 0)
		{
			scrollTop = 0;
			scrollBottom = listConfig[currentList][1];
		}
		// Pulls the window up while the list ends before its bottom. Example: rows 4, size 5 and
		// window 3–7 step to 1–5.
		for(; scrollTop > 0 && size < scrollBottom; scrollBottom = scrollTop + listConfig[currentList][1])
			scrollTop--;

		if(cursor < scrollTop)
		{
			scrollTop = cursor;
			scrollBottom = scrollTop + listConfig[currentList][1];
		}
		if(cursor >= scrollBottom)
		{
			scrollBottom = cursor + 1;
			scrollTop = scrollBottom - listConfig[currentList][1];
		}
	}

	public final int handleInput()
	{
		// moveDirection 1 pushes targetList, and a negative targetList means the entry has no
		// submenu. moveDirection -1 pops one level. Each pendingSteps count adds one more pop, so
		// pendingSteps 2 unwinds two levels in a single call.
		while(moveDirection != 0 || pendingSteps > 0)
		{
			if(moveDirection > 0 && targetList >= 0)
			{
				// The current level's scroll window is saved before pushing, so a later pop
				// restores it.
				stackState[(stackDepth << 2) + 2] = scrollTop;
				stackState[(stackDepth << 2) + 3] = scrollBottom;
				stackDepth++;
				currentList = targetList;
				cursor = getSavedIndex(currentList);
				stackState[stackDepth << 2] = currentList;
				stackState[(stackDepth << 2) + 1] = cursor;
				scrollTop = 0;
				clampCursor();
			}
			if(moveDirection < 0)
			{
				stackExpanded[stackDepth] = false;
				stackDepth--;
				currentList = stackState[stackDepth << 2];
				cursor = stackState[(stackDepth << 2) + 1];
				scrollTop = stackState[(stackDepth << 2) + 2];
				scrollBottom = stackState[(stackDepth << 2) + 3];
			}
			moveDirection = 0;
			textScroll = 0;
			if(pendingSteps > 0)
			{
				moveDirection = -1;
				pendingSteps--;
			}
		}
		clampCursor();
		// Writing the cursor back lets getItem and paint see the live selection.
		stackState[(stackDepth << 2) + 1] = cursor;

		if(lists[currentList].size() > 0)
		{
			if(KeyInput.isKeyDown(2) || fastMode && KeyInput.isKeyDown(4))
			{
				// Holding the key moves on the first frame. The state then rests at 2 until the
				// count passes 3, wraps to 0 and moves again on the next frame. This gives moves
				// on frames 1, 7, 10, 13… because the count is reset only on release.
				if(upRepeatState < 2 || ++upRepeatCount > 3)
					upRepeatState = ++upRepeatState % 3;
				if(upRepeatState == 1)
				{
					moveCursor(-1);
					return 1;
				}
			} else
			{
				upRepeatState = 0;
				upRepeatCount = 0;
			}
			if(KeyInput.isKeyDown(3) || fastMode && KeyInput.isKeyDown(5))
			{
				if(downRepeatState < 2 || ++downRepeatCount > 3)
					downRepeatState = ++downRepeatState % 3;
				if(downRepeatState == 1)
				{
					moveCursor(1);
					return 1;
				}
			} else
			{
				downRepeatState = 0;
				downRepeatCount = 0;
			}
			// Select returns 2 now and leaves the push to the next handleInput, so the caller can
			// still read the chosen entry with getItem at the current depth.
			if(KeyInput.isKeyDown(6))
			{
				KeyInput.clearKeys();
				moveDirection = 1;
				Object obj = lists[currentList].elementAt(cursor);
				// Any entry that is neither Item nor Fighter is treated as an IntKey.
				if(obj instanceof Item)
					targetList = ((Item)obj).subMenu;
				else
				if(obj instanceof Fighter)
					targetList = ((Fighter)obj).subMenu;
				else
					targetList = Assets.getItem(((IntKey)obj).key).subMenu;
				savedIndices[currentList] = cursor;
				return 2;
			}
		}
		// Back returns 3 even at depth 0; the pop happens at the next call, and only when a level
		// exists to return to.
		if(KeyInput.isKeyDown(7))
		{
			KeyInput.clearKeys();
			if(stackDepth > 0)
				moveDirection = -1;
			savedIndices[currentList] = cursor;
			return 3;
		}
		if(KeyInput.isKeyDown(9))
		{
			KeyInput.clearKeys();
			// descriptionLines comes from the previous paint; once the next step would reach it, the
			// offset wraps to zero.
			if(textScroll + listConfig[currentList][2] < descriptionLines)
				textScroll += listConfig[currentList][2];
			else
				textScroll = 0;
			return 1;
		} else
		{
			return 0;
		}
	}

	public final void paint(ItemRenderer renderer, Graphics g)
	{
		int screenWidth = Config.viewWidth;
		int screenHeight = Config.viewHeight;
		if(compact)
			lineHeight = 18;
		else
			lineHeight = Config.lineHeight;

		try
		{
			for(int level = 0; level <= stackDepth; level++)
				if(renderer.isLevelVisible(level))
				{
					int list = stackState[level << 2];
					// Lower levels use their stored stack values, while the top level uses the
					// live fields that handleInput keeps clamped.
					int selected = level != stackDepth ? stackState[(level << 2) + 1] : cursor;
					int top = level != stackDepth ? stackState[(level << 2) + 2] : scrollTop;
					int bottom = level != stackDepth ? stackState[(level << 2) + 3] : scrollBottom;
					Vector vector = lists[list];
					itemWidth = listConfig[list][0];
					itemHeight = listConfig[list][1] * lineHeight;
					extraRows = listConfig[list][2];
					if(extraRows != 0)
						itemHeight += extraRows * lineHeight + (frameRadius << 1);
					itemX = listConfig[list][5];
					itemY = listConfig[list][6];
					if(itemX == -1)
						itemX = (screenWidth - itemWidth) / 2;
					if(itemY == -1)
						itemY = (screenHeight - itemHeight) / 2;
					Object selectedItem = null;
					// A renderer that returns true has drawn the whole level itself, so the
					// default drawing is skipped.
					if(renderer.paintLevel(g, level))
						continue;
					if(!hideFrame)
						DataUtil.drawBox(g, itemX, itemY, itemWidth, itemHeight, frameRadius);
					// A 5-pixel bar appears only when the list has more entries than visible rows.
					scrollbarWidth = vector.size() <= listConfig[list][1] ? 0 : 5;
					if(scrollbarWidth > 0)
					{
						int barX = itemX + itemWidth;
						if(hideFrame)
							barX -= 3;
						int barHeight = listConfig[list][1] * Config.lineHeight;
						if(listConfig[list][0] == 33)
							barHeight = (listConfig[list][1] - 1) * Config.lineHeight;
						g.setColor(0x7a6a4e);
						g.fillRect(barX, itemY, 1, barHeight);
						g.setColor(0x7a6a4e);
						g.fillRect(barX + 1, itemY, 1, barHeight);
						g.setColor(0x7a6a4e);
						g.fillRect(barX + 2, itemY, 1, barHeight);

						// Example: 10 entries, 4 rows, bar 64 and top 6 give thumbY 38 and height
						// 25. Since 38+25 is within 1 of 64, the height becomes 26.
						int thumbY = top * barHeight / vector.size();
						int thumbHeight = listConfig[list][1] * barHeight / vector.size();
						// Let the thumb reach the bottom despite rounding.
						if(Math.abs((thumbY + thumbHeight) - barHeight) < 2)
							thumbHeight = barHeight - thumbY;
						g.setColor(0xfce399);
						g.fillRect(barX, itemY + thumbY, 1, thumbHeight);
						g.setColor(0xfce399);
						g.fillRect(barX + 1, itemY + thumbY, 2, thumbHeight);
					}
					for(int index = top, row = 0; index < vector.size() && index < bottom; index++)
					{
						int rowOffset = row * lineHeight + 1;
						int textX = itemX + 3;
						int textY = itemY + rowOffset;
						Object item = vector.elementAt(index);
						if(item instanceof IntKey)
							item = Assets.getItem(((IntKey)item).key);
						// An expanded level highlights every row, not only the selected one.
						if((selected == index || stackExpanded[level]) && !hideItems)
						{
							DataUtil.drawHighlight(g, itemX, itemY + rowOffset - 1, listConfig[list][0] - scrollbarWidth - 2);
							selectedItem = item;
						}
						if(Config.lightText)
							g.setColor(0xffffff);
						else
							g.setColor(0x54800);
						// When the renderer returns false, the default name drawing is used, with
						// the item's first attribute as its icon frame.
						if(!renderer.paintItem(g, level, item, index, textX, textY))
						{
							// Entries that are not Item are taken to be Fighter.
							String name = item instanceof Item ? ((Item)item).name : ((Fighter)item).name;
							short icons[] = item instanceof Item ? ((Item)item).attrs : null;
							int iconWidth = 0;
							if(icons != null)
							{
								Assets.getSprite("itemicon").drawFrame(g, icons[0], textX - 1, textY + 1);
								// The clip is reset to the whole view after the icon is drawn,
								// before the text.
								g.setClip(0, 0, screenWidth, screenHeight);
								iconWidth = Assets.getSprite("itemicon").getWidth() + 2;
							}
							if(listConfig[list][4] == 0)
							{
								DataUtil.drawText(name, 999, 0, 99, g, textX + iconWidth, textY);
							} else
							{
								int centerOffset = (itemWidth - scrollbarWidth - DataUtil.textWidth(name)) / 2;
								DataUtil.drawText(name, 999, 0, 99, g, itemX + centerOffset + 1, textY);
							}
						}

						// The overlay hook runs for every row, whether or not the renderer drew
						// it.
						renderer.paintItemOverlay(g, level, item, index, textX, textY);
						row++;
					}

					// descriptionLines is only updated here, when a description is drawn.
					if(selectedItem != null && extraRows > 0)
					{
						// The description area starts just below the visible rows of the list.
						int descY = itemY + listConfig[list][1] * lineHeight + 2;
						if(!hideFrame)
						{
							if(Config.lightText)
								g.setColor(0xffffff);
							else
								g.setColor(0x54800);
							if(highlightSelected)
							{
								g.setColor(0xd9922e);
								g.drawLine((itemX - 2) - 1, descY + 1, itemX + itemWidth + 2, descY + 4 + highlightOffset);
							} else
							{
								g.setColor(0xd9922e);
								g.drawLine((itemX - 2) - 1, descY + 1, itemX + itemWidth + 2, descY + 4);
							}
						}
						String description = selectedItem instanceof Item ? ((Item)selectedItem).description : null;
						if(description != null)
						{
							if(Config.lightText)
								g.setColor(0xffffff);
							else
								g.setColor(0x54800);
							if(highlightSelected)
								descriptionLines = DataUtil.drawText(description, itemWidth - 4, textScroll, extraRows, g, itemX + 3, descY + 4 - 1 + highlightOffset);
							else
								descriptionLines = DataUtil.drawText(description, itemWidth - 4, textScroll, extraRows, g, itemX + 3, descY + 4 - 1);
						}
					}
					if(!hideFrame)
						DataUtil.drawBoxBorder(g, itemX, itemY, itemWidth, itemHeight, frameRadius, 0);
				}

		}
		catch(Exception exception)
		{
			// An exception prints its trace and stops drawing the remaining levels for this frame.
			exception.printStackTrace();
		}
	}
}
