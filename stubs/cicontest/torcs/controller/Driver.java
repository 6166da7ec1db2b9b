package cicontest.torcs.controller;

import cicontest.torcs.client.Controller;

/**
 * Stand-in for cicontest's Driver: a contestant's named controller.
 */
public abstract class Driver extends Controller {
	public abstract String getDriverName();
}
