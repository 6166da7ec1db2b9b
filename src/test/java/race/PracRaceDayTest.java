package race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cicontest.torcs.client.Controller;
import cicontest.torcs.controller.Driver;
import cicontest.torcs.controller.GenomeDriver;
import cicontest.torcs.race.Race;
import cicontest.torcs.race.RaceResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PracRaceDayTest {
	private static final String OK = "<td><span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\"></td>";
	private static final String REMOVE = "<td><span class=\"glyphicon glyphicon-remove\" aria-hidden=\"true\"></td>";

	/** The test's drivers, each packed alone into a jar: the base class comes from the test's class path. */
	public abstract static class TestDriver extends GenomeDriver {
		private final String name;
		private final double throttle;

		protected TestDriver(String name, double throttle) {
			this.name = name;
			this.throttle = throttle;
		}

		public void loadBestGenome() {
		}

		public String getDriverName() {
			return name;
		}

		public double control(double speed) {
			return throttle;
		}
	}

	public static class Fast extends TestDriver {
		public Fast() {
			super("Fast", 1);
		}
	}

	public static class Slow extends TestDriver {
		public Slow() {
			super("Slow", 0.5);
		}
	}

	public static class Still extends TestDriver {
		public Still() {
			super("Still", 0);
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File drivers;
	private File results;

	private String properties() throws IOException {
		drivers = folder.newFolder("drivers");
		results = folder.newFolder("results");
		File file = folder.newFile("torcs.properties");
		Files.writeString(file.toPath(), "drivers_dir=" + drivers + "\nresults_dir=" + results + "\nresults_html_dir=" + results + "\n");
		return file.getPath();
	}

	/** A jar in the drivers folder holding the driver's class, with its name as the manifest's Driver; none for null. */
	private File jar(String name, Class<?> driver) throws IOException {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		File file = new File(drivers, name);
		if (driver != null)
			manifest.getMainAttributes().putValue("Driver", driver.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			if (driver != null) {
				String entry = driver.getName().replace('.', '/') + ".class";
				try (InputStream in = getClass().getResourceAsStream("/" + entry)) {
					out.putNextEntry(new JarEntry(entry));
					out.write(in.readAllBytes());
				}
			}
		}
		return file;
	}

	@Test
	public void practiceMarksEachTrackTheDriverFinished() throws IOException {
		String properties = properties();
		jar("fast.jar", Fast.class);
		jar("still.jar", Still.class);
		jar("nodriver.jar", null);
		Files.writeString(new File(drivers, "notes.txt").toPath(), "not a driver");

		PracRaceDay.main(new String[] {properties, "1"});

		String page = read("step1results.html");
		assertTrue(page.contains("<tr><td>Fast</td>" + OK.repeat(4) + "<td>4</td></tr>"));
		assertTrue(page.contains("<tr><td>Still</td>" + REMOVE.repeat(4) + "<td>0</td></tr>"));
		assertEquals(2, page.split("<tr>").length - 1);
		assertTrue(new File(results, "results.txt").exists());
	}

	@Test
	public void competitionAddsUpEachDriversPositions() throws IOException {
		String properties = properties();
		jar("driver1.jar", Slow.class);
		jar("driver2.jar", Fast.class);

		PracRaceDay.main(new String[] {properties, "2"});

		String page = read("step2results.html");
		assertTrue(page.contains("<tr><td>Fast</td><td>20</td>"));
		assertTrue(page.contains("<tr><td>Slow</td><td>40</td>"));
	}

	@Test
	public void checksTheArguments() throws IOException {
		String properties = properties();
		String count = "Invalid number of program arguments.";
		String stage = "Second argument invalid, should be stage number, e.g. 1,2 or 3.";
		assertEquals(count, assertThrows(IllegalArgumentException.class, () -> PracRaceDay.main(new String[0])).getMessage().split("\n")[0]);
		assertEquals(count, assertThrows(IllegalArgumentException.class, () -> PracRaceDay.main(new String[] {properties, "1", "2"})).getMessage().split("\n")[0]);
		File missing = new File(folder.getRoot(), "missing.properties");
		assertEquals("File does not exist: " + missing.getAbsolutePath(),
				assertThrows(IllegalStateException.class, () -> PracRaceDay.main(new String[] {missing.getPath(), "1"})).getMessage());
		assertEquals(stage, assertThrows(IllegalArgumentException.class, () -> PracRaceDay.main(new String[] {properties, "4"})).getMessage());
		assertEquals(stage, assertThrows(IllegalArgumentException.class, () -> PracRaceDay.main(new String[] {properties, "one"})).getMessage());
	}

	@Test
	public void writeResultsRecordsEachPlace() throws IOException {
		TorcsConfiguration.getInstance().initialize(new File(properties()));
		PracRaceDay day = new PracRaceDay();
		URL slowJar = new URL("jar:" + jar("slow.jar", Slow.class).toURI() + "!/");
		Driver fast = day.loadDriver(new URL("jar:" + jar("fast.jar", Fast.class).toURI() + "!/"));
		Driver slow = day.loadDriver(slowJar);
		Race race = new Race();
		race.setTrack("ecprac2", "Koza");
		race.setTermination(Race.Termination.LAPS, 3);
		race.setStage(Controller.Stage.RACE);
		race.addCompetitor(slow);
		race.addCompetitor(fast);
		RaceResults raced = race.run();
		List<Driver> both = Arrays.asList(slow, fast);

		day.writeResults(both, "Koza", raced, "race", false);
		day.writeResults(both, "Koza", raced, "qual", true);

		assertTrue(read("raceKoza.html").contains("<tr><td>1</td><td>Fast</td><td>3 laps</td><td>" + raced.get(fast).getTime()
				+ "</td></tr><tr><td>2</td><td>Slow</td><td>3 laps</td><td>" + raced.get(slow).getTime() + "</td></tr>"));
		assertTrue(read("qualKoza.html").contains("<tr><td>1</td><td>Fast</td><td>" + raced.get(fast).getBestLapTime()
				+ "</td></tr><tr><td>2</td><td>Slow</td><td>" + raced.get(slow).getBestLapTime() + "</td></tr>"));
		Properties saved = new PracRaceDay().getRaceResults();
		assertEquals("Slow", saved.getProperty("raceKoza.2.driver"));
		assertEquals(slowJar.toString(), saved.getProperty("raceKoza.2.driverjar"));
		assertEquals(String.valueOf(raced.get(fast).getTime()), saved.getProperty("raceKoza.1.time"));
		assertEquals(String.valueOf(raced.get(fast).getBestLapTime()), saved.getProperty("qualKoza.1.time"));
	}

	private String read(String name) throws IOException {
		return Files.readString(new File(results, name).toPath());
	}
}
