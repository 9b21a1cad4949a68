package unnamed;

/**
 * levels: pixels a unit moves per frame (each divides 16); tags: frames each animation frame
 * shows.
 */
public final class SpeedTable
{
	public static byte levels[] = {1, 2, 4, 8};
	public static byte tags[] = {1, 2, 3, 4, 6};
}
