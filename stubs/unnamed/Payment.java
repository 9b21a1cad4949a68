package unnamed;

/**
 * Stand-in for the billing service, which is outside this project: it always answers unpaid.
 * Only a test may set paid, from code among the tests.
 */
public final class Payment
{
	static boolean paid = false;
	public static String priceText = "2";

	public static boolean isPaid()
	{
		return paid;
	}

	public static boolean canPay()
	{
		return false;
	}

	public static void pay(boolean online)
	{
	}

	public static void payOffline()
	{
	}

	public static int getPrice()
	{
		return 2;
	}

	public static void prepare(int kind, int point)
	{
	}
}
