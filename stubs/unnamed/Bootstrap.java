package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the billing service's setup, which is outside this project: it does nothing.
 */
public final class Bootstrap
{
	public static void init(MIDlet midlet)
	{
	}
}
