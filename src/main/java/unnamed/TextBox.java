package unnamed;

import java.util.Vector;

/**
 * The message box at the bottom of the screen. StoryEngine.tick handles its keys and
 * StoryEngine.render draws it; show raises blockingCount and busyCount, and closing lowers them.
 */
public final class TextBox
{
	public StoryEngine engine;
	public boolean visible;
	public boolean autoClose;
	public int autoTicks;
	public boolean revealing;
	public String choiceText;
	public Vector choices = new Vector();
	public int selected;
	public int pageStart;
	public int shownChars;
	public String text;
	public int frame;
	public int faceId;
	public int boxX;
	public int boxY;
	public int boxWidth;
	public int boxHeight;
	public int textX;
	public int textY;
	public int lineWidth;
	public int visibleLines = 2;

	public TextBox(StoryEngine engine)
	{
		this.engine = engine;
	}

	/**
	 * choices is a '|' separated list, or null; info boxes close by themselves. A box shown while
	 * one is open takes its place, so the counters are raised once per open box.
	 */
	public final void show(String speaker, int face, String text, String choices, boolean info)
	{
		this.text = speaker != null ? "(" + speaker + "：)" + text : text;
		faceId = face;
		autoClose = info;
		autoTicks = 0;
		choiceText = choices;
		this.choices.removeAllElements();
		if(choices != null)
		{
			String names[] = (String[])DataUtil.split(choices, '/', '|')[0];
			for(int i = 0; i < names.length; i++)
				this.choices.addElement(names[i]);
		}
		selected = 0;
		pageStart = 0;
		shownChars = 0;
		revealing = true;
		frame = 0;
		boxWidth = Config.screenWidth;
		boxHeight = (Config.lineHeight << 1) + 28 + (choices != null ? Config.lineHeight : 0);
		boxX = 0;
		boxY = Config.screenHeight - boxHeight;
		textX = boxX + 14;
		textY = boxY + 14;
		lineWidth = boxWidth - 28;
		if(!visible)
		{
			engine.blockingCount++;
			engine.busyCount++;
		}
		visible = true;
	}

	public final boolean isDone()
	{
		return !visible;
	}
}
