package cicontest.torcs.client;

/**
 * Stand-in for cicontest's Controller: what the race asks a car each step.
 */
public abstract class Controller {
	public enum Stage { QUALIFICATIONS, RACE }

	/**
	 * @return the throttle from 0 to 1 (values outside are capped) at this speed in m/s
	 */
	public abstract double control(double speed);
}
