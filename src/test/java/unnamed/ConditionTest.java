/*
 * Checks conditions through real script lines on a fresh game: holds wraps each one in an if that
 * shows text, and reads the result from whether textLines was set.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The "if" … "end" condition parser, run on the village map after the opening. */
public class ConditionTest
{
	static StoryEngine game;

	@BeforeClass
	public static void onTheMap() throws Exception
	{
		game = newGame();
		ScriptTest.idle();
	}

	static boolean holds(String condition) throws Exception
	{
		// The bare text line must leave textLines null, so an earlier true check cannot leak into
		// this one.
		run("text;if " + condition + ";text 真;end");
		return get(game, "textLines") != null;
	}

	@Test
	public void everyOperandAndOperator() throws Exception
	{
		run("random 1;ftrigger 3 0");
		game.choiceIndex = 2;
		String[] hold = {"1", "event[0]", "item[1,3]", "choice=2", "result=0", "money>199", "money<201", "random=0",
			"x[1]=8", "y[1]=6", "verify=0", "last=0", "part=1", "ml=1", "!al", "!pay", "!cost[3]", "!ftrigger[3]",
			"(1|0)&!0", "!(0)", "1>0&2>1", "((3=3))", "choiceX=2"};
		for(int i = 0; i < hold.length; i++)
			assertTrue(hold[i], holds(hold[i]));
		// Unbalanced or misordered parentheses must read as false.
		String[] fail = {"0", "event[2]", "item[1,4]", "0|0", "1&0", "2<1", "1=2", "!1", "(1", "1)", "1(", ")("};
		for(int i = 0; i < fail.length; i++)
			assertFalse(fail[i], holds(fail[i]));
		run("levelup 1 9 1 0;cost 3;ftrigger 3 1");
		assertTrue(holds("al&cost[3]&ftrigger[3]&(ml=9)"));
	}

	@Test
	public void falseConditionsSkipToTheirOwnEnd() throws Exception
	{
		// Inner ends must close inner ifs: the skipped block's money line never runs, and 丙 is
		// shown last.
		run("text;if 0;if 1;text 甲;end;money 1000;end;if 1;if 0;text 乙;end;if 1;text 丙;end;end");
		assertEquals("丙", ((String[])get(game, "textLines"))[1]);
		assertTrue(game.money < 1000);
	}
}
