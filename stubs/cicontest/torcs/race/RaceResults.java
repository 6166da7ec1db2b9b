package cicontest.torcs.race;

import cicontest.torcs.controller.Driver;

import java.util.HashMap;

/**
 * Stand-in for cicontest's RaceResults: each driver's result in one race.
 */
public class RaceResults extends HashMap<Driver, RaceResult> {
	private static final long serialVersionUID = 1L;
}
