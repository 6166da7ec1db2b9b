package cicontest.torcs.race.competitionconfig;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for cicontest's competition group 1: its drivers (jar names without .jar) and their start positions.
 */
public class RaceCompetitorsConfigGroup1 {
	public static List<String> getDrivers() {
		return Arrays.asList("driver1", "driver2", "driver3");
	}

	public static Set<CompetitorConfig> getDriversPositionsForRace(int race) {
		return CompetitorConfig.positionsForRace(getDrivers(), race);
	}
}
