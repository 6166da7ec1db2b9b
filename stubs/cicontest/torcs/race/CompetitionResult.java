package cicontest.torcs.race;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for cicontest's CompetitionResult: the track, position and time of each race one driver ran.
 */
public class CompetitionResult {
	private List<String> tracks = new ArrayList<>();
	private List<Integer> positions = new ArrayList<>();
	private List<Double> times = new ArrayList<>();

	public List<String> getTracks() {
		return tracks;
	}

	public List<Integer> getPositions() {
		return positions;
	}

	public List<Double> getTimes() {
		return times;
	}
}
