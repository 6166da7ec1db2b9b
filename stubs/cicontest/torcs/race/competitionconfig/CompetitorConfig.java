package cicontest.torcs.race.competitionconfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for cicontest's CompetitorConfig: a driver's start position in one race.
 */
public class CompetitorConfig {
	private String driverId;
	private Integer position;

	public CompetitorConfig(String driverId, Integer position) {
		this.driverId = driverId;
		this.position = position;
	}

	public String getDriverId() {
		return driverId;
	}

	public Integer getPosition() {
		return position;
	}

	/**
	 * The start positions of a group's drivers in a race: turned one place each race,
	 * so that every driver starts from each slot in turn.
	 */
	static Set<CompetitorConfig> positionsForRace(List<String> drivers, int race) {
		Set<CompetitorConfig> positions = new HashSet<>();
		for (int i = 0; i < drivers.size(); i++) {
			positions.add(new CompetitorConfig(drivers.get(i), (i + race - 1) % drivers.size() + 1));
		}
		return positions;
	}
}
