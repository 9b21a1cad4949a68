/*
 * Runs the purchase script commands on one game, first while Payment.isPaid answers false and then
 * with paid set true. The methods run in name order, so the unpaid test comes first. The unpaid
 * run checks that every prompt closes, money caps at 9999, and no flag, prompt state or verify
 * value is set. The paid run checks the flags, records and verify value written, and that money
 * may pass the cap. Both use ScriptTest's static helpers, which act on the current engine.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Purchases: the billing stand-in answers unpaid, and only this test sets it to paid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PayTest
{
	static StoryEngine game;

	@BeforeClass
	public static void onTheMap() throws Exception
	{
		game = newGame();
		ScriptTest.idle();
	}

	@Test
	public void everyPurchaseEndsUnpaid() throws Exception
	{
		ScriptTest.queue("paycall 1 0");
		ScriptTest.shown("金钱已达上限。");
		press(FIRE);
		ScriptTest.shown("开启存档?");
		press(FIRE);
		ScriptTest.shown("开启更多金钱需要付费，仅需2元。");
		press(FIRE);
		ScriptTest.shown("开启存档?");
		press(FIRE);
		ScriptTest.idle();
		// the other prompts, the money-limit prompt, payment and prepay, and the pay condition
		ScriptTest.queue("paycall 0 0;paycall 3 0;paycall 4 0;paycall 2 0;payment 1 0 0;prepay 1 2;text;if pay;text 付;end");
		ScriptTest.idle();
		game.addMoney(20000, true, true);
		ScriptTest.idle();
		assertEquals(9999, game.money);
		assertNull(get(game, "textLines"));
		// Bit 0 of flag groups 0, 1 and 3 must all stay clear when nothing was paid.
		assertFalse(FlagStore.isFlagSet((byte)0, 0) || FlagStore.isFlagSet((byte)1, 0) || FlagStore.isFlagSet((byte)3, 0));
		assertFalse(game.promptDone);
		assertEquals(0, game.verifyValue);
	}

	@Test
	public void paidAppliesTheCost() throws Exception
	{
		Payment.paid = true;
		// The finally block turns paid back off, so a failed assertion cannot leave later tests
		// with a paid answer.
		try
		{
			ScriptTest.queue("paycall 3 0;paycall 4 0;payment 1 0 0;text;if pay;text 付;end");
			ScriptTest.idle();
			assertTrue(FlagStore.isFlagSet((byte)3, 0) && game.promptDone);
			assertNotNull(DataUtil.readRecord("func"));
			assertEquals(2, game.verifyValue);
			assertEquals("2", DataUtil.readText("verify"));
			assertNotNull(get(game, "textLines"));
			game.money = 0;
			// Adding 10500 to zero passes the 9999 cap seen in the unpaid test; paid, the full
			// amount is kept.
			game.addMoney(10500, true, true);
			ScriptTest.idle();
			assertEquals(10500, game.money);
			assertTrue(FlagStore.isFlagSet((byte)1, 0));
		}
		finally
		{
			Payment.paid = false;
		}
	}
}
