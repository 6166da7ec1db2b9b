package cicontest.torcs.race;

import cicontest.torcs.client.Controller;
import cicontest.torcs.controller.Driver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for cicontest's Race, which runs a race on the TORCS server. TORCS is not rebuilt: in run() the cars
 * go round one ring of fixed length, whatever the track, in small time steps, at the throttle their drivers give.
 */
public class Race {
	public enum Termination { LAPS }

	private static final double RING = 2000; // metres a lap
	private static final double GAP = 10; // metres between two start slots
	private static final double STEP = 0.1; // seconds a step
	private static final double TIME_LIMIT = 600; // seconds a car has to finish
	private static final double ACCELERATION = 10; // m/s2 at full throttle
	private static final double DRAG = 0.2; // per second: full throttle tops out at 50 m/s

	private String track;
	private int laps;
	private Controller.Stage stage;
	private Map<Integer, Driver> competitors = new TreeMap<>();

	public void setTrack(String category, String track) {
		this.track = category + "/" + track;
	}

	public void setTermination(Termination termination, int laps) {
		this.laps = laps;
	}

	public void setStage(Controller.Stage stage) {
		this.stage = stage;
	}

	public void addCompetitor(Driver driver) {
		addCompetitor(driver, competitors.size() + 1);
	}

	public void addCompetitor(Driver driver, int position) {
		competitors.put(position, driver);
	}

	public RaceResults run() {
		List<Driver> drivers = new ArrayList<>(competitors.values());
		List<Integer> slots = new ArrayList<>(competitors.keySet());
		int n = drivers.size();
		double[] distance = new double[n];
		double[] speed = new double[n];
		double[] lapStart = new double[n];
		boolean[] out = new boolean[n];
		RaceResults results = new RaceResults();
		for (int i = 0; i < n; i++) {
			distance[i] = -(slots.get(i) - 1) * GAP;
			results.put(drivers.get(i), new RaceResult());
		}
		int running = n;
		for (int step = 1; running > 0 && step * STEP <= TIME_LIMIT; step++) {
			double time = step * STEP;
			for (int i = 0; i < n; i++) {
				if (out[i])
					continue;
				RaceResult result = results.get(drivers.get(i));
				try {
					double throttle = Math.max(0, Math.min(1, drivers.get(i).control(speed[i])));
					speed[i] += (ACCELERATION * throttle - DRAG * speed[i]) * STEP;
				} catch (Exception e) {
					System.out.println(drivers.get(i).getDriverName() + " is out: " + e);
					out[i] = true;
					running--;
					continue;
				}
				double line = Math.floor(distance[i] / RING);
				distance[i] += speed[i] * STEP;
				result.time = time;
				if (Math.floor(distance[i] / RING) > line) {
					// the first crossing of a car that starts behind the line is no lap
					if (line >= 0) {
						double lapTime = time - lapStart[i];
						if (result.laps == 0 || lapTime < result.bestLapTime)
							result.bestLapTime = lapTime;
						result.laps++;
					}
					lapStart[i] = time;
				}
				if (result.laps >= laps) {
					result.finished = true;
					out[i] = true;
					running--;
				}
			}
		}
		Comparator<Driver> order = Comparator.comparingInt(d -> -results.get(d).laps);
		order = order.thenComparingDouble(d -> results.get(d).time);
		if (stage == Controller.Stage.QUALIFICATIONS)
			order = Comparator.comparingDouble(d -> results.get(d).laps > 0 ? results.get(d).bestLapTime : Double.MAX_VALUE);
		drivers.sort(order);
		StringBuilder line = new StringBuilder(track + ":");
		for (int i = 0; i < n; i++) {
			results.get(drivers.get(i)).position = i + 1;
			line.append(" ").append(i + 1).append(". ").append(drivers.get(i).getDriverName());
		}
		System.out.println(line);
		return results;
	}
}
