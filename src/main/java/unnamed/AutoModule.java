package unnamed;

/**
 * Controller "auto": units that walk by themselves. Skeleton; the map issue completes it.
 */
public final class AutoModule extends MoveController
{
	public AutoModule(StoryEngine engine)
	{
		super(engine);
	}
}
