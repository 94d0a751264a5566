/**
 * Stand-in for the outside trial check that GameCanvas.hideNotify asks. The trial stays in force:
 * it is always over.
 */
final class gm2010
{
	static boolean isTrialOver()
	{
		return true;
	}
}
