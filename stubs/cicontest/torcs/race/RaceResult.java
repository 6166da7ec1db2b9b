package cicontest.torcs.race;

/**
 * Stand-in for cicontest's RaceResult: how one driver did in one race.
 */
public class RaceResult {
	int position;
	double time;
	double bestLapTime;
	int laps;
	boolean finished;

	public int getPosition() {
		return position;
	}

	public double getTime() {
		return time;
	}

	public double getBestLapTime() {
		return bestLapTime;
	}

	public int getLaps() {
		return laps;
	}

	public boolean isFinished() {
		return finished;
	}
}
