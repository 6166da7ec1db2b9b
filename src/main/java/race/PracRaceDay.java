/*
 * Runs a command-line TORCS evaluation whose stage, chosen by the second argument, is either a
 * practice or a competition. Practice loads every jar in the drivers directory, races each driver
 * alone for five laps on each of four tracks, and writes an HTML table of which tracks each
 * finished. Competition loads three configured groups and runs five three-lap races per track with
 * configured grid positions. It gathers every driver's positions and times into one shared map and
 * writes their sums as HTML. results.txt is read into a Properties object at construction and
 * rewritten in full by writeResults.
 */
package race;

import cicontest.algorithm.abstracts.IsolatedAbstractsLoader;
import cicontest.torcs.client.Controller;
import cicontest.torcs.controller.Driver;
import cicontest.torcs.controller.GenomeDriver;
import cicontest.torcs.race.CompetitionResult;
import cicontest.torcs.race.Race;
import cicontest.torcs.race.RaceResult;
import cicontest.torcs.race.RaceResults;
import cicontest.torcs.race.competitionconfig.CompetitorConfig;
import cicontest.torcs.race.competitionconfig.RaceCompetitorsConfigGroup1;
import cicontest.torcs.race.competitionconfig.RaceCompetitorsConfigGroup2;
import cicontest.torcs.race.competitionconfig.RaceCompetitorsConfigGroup3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * Driver jars will be loaded by the IsolatedAbstractsLoader. Each driver jar is loaded by its own
 * classloader, so it is not possible to share variables between controller executions
 * through static variables.
 */
public class PracRaceDay {
	/**
	 * The track names every practice and competition loop walks in order; writePracticeResults
	 * looks each one up in its per-track map.
	 */
	private static final String[] TRACKS = {"Holland", "Goldberg", "Schwefel", "Koza"};

	/**
	 * Keys take the forms prefix+track and prefix+track.position.field, e.g. qKoza.1.driver;
	 * loaded from results.txt at construction and stored back by writeResults.
	 */
	private Properties raceResults=new Properties();
	/**
	 * Filled by the public loadDrivers() with every jar that loaded; practice reads it through
	 * getDrivers.
	 */
	private List<Driver> drivers=new ArrayList<Driver>();
	
	public PracRaceDay(){
		//Load the results.txt with the previous tournament results.
		loadResultsFile();
	}

	public Properties getRaceResults() {
		return raceResults;
	}
	
	private void loadResultsFile() {
		// An absent file is created empty so load succeeds with no entries; any IO failure is
		// printed and rethrown unchecked, so construction fails.
		File resultsFile = new File(TorcsConfiguration.getInstance().getProperty("results_dir")+File.separator+"results.txt");
		try {
			if (!resultsFile.exists())
				resultsFile.createNewFile();
			try (FileInputStream in = new FileInputStream(resultsFile)) {
				raceResults.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null instead of throwing when the manifest lacks a Driver attribute or anything in
	 * loading fails, errors included, since Throwable is caught; callers skip null results.
	 */
	public Driver loadDriver(URL jarFile) {
		// create class loader
		URLClassLoader classloader = new IsolatedAbstractsLoader(new URL[] { jarFile }, this.getClass()
				.getClassLoader());
		// The URL must use the jar: scheme, as callers build it with jar:file:...!/; any other
		// scheme makes the JarURLConnection cast fail and the method returns null.
		try {
			// get the jar manifest file
			JarURLConnection jarConnection = (JarURLConnection) jarFile.openConnection();
			Manifest manifest = jarConnection.getManifest();

			// get the name of the driver class
			String drivername = manifest.getMainAttributes().getValue("Driver");
			if (drivername == null) {
				System.out.println("Driver is missing from " + jarFile.toString());
				return null;
			}

			// create instance of driver
			Class<?> driverclass = classloader.loadClass(drivername);
			// newInstance needs an accessible no-argument constructor and the class must extend
			// GenomeDriver; loadBestGenome runs before the driver is handed back.
			GenomeDriver d = (GenomeDriver) driverclass.newInstance();
			d.loadBestGenome();
			return d;
		} catch (Throwable e) {
			System.out.println("Error loading driver jar: " + jarFile.getFile() + ", this driver will be skipped!");
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Scans drivers_dir without recursion and appends each loadable jar's driver to the drivers
	 * field; non-jar entries are logged and skipped, and a second call appends fresh instances
	 * again.
	 */
	public void loadDrivers(){
		File driversDirectory = new File(TorcsConfiguration.getInstance().getProperty("drivers_dir"));
		if (!driversDirectory.isDirectory()){
			throw new IllegalStateException("Directory does not exist: "+driversDirectory.getAbsolutePath());
		}
		for (File f : driversDirectory.listFiles()) {
			
			if (f.getName().endsWith(".jar")){
				try {
					System.out.println("loading "+f.toURI().getPath());
					// Builds jar:file:<path>!/ so the URL names the jar root, which loadDriver's
					// JarURLConnection cast needs.
					Driver d=loadDriver(new URL("jar:file:"+f.toURI().getPath()+"!/"));
					if (d!=null){
						System.out.println("loaded "+f.toURI().getPath());
						drivers.add(d);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}else{
				System.out.println("Driver File: "+ f.getAbsolutePath() + " skipped, since it is not a valid driver file.");
			}
		}
	}

	/**
	 * Loads only jars whose file name minus .jar is in driversIds and keys each driver by that id;
	 * driversIds [alpha] picks alpha.jar and maps alpha to its driver. Ids with no matching jar,
	 * or whose jar fails to load, are absent from the map.
	 */
	private Map<String, Driver> loadDrivers(List<String> driversIds){
		Map<String, Driver> drivers=new HashMap<String,Driver>();
		
		File driversDirectory = new File(TorcsConfiguration.getInstance().getProperty("drivers_dir"));
		if (!driversDirectory.isDirectory()){
			throw new IllegalStateException("Directory does not exist: "+driversDirectory.getAbsolutePath());
		}
		File[] files = driversDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				boolean isJar = name.endsWith(".jar");
				// indexOf finds the first .jar, so a.jar.jar yields id a; the same cut is used
				// when keying the map, keeping the filter and the keys consistent.
				return  isJar && driversIds.contains(name.substring(0, name.indexOf(".jar")));
			}
		});
		
		for (File driverFile : files) {
			try {
				System.out.println("loading "+driverFile.toURI().getPath());
				Driver d = loadDriver(new URL("jar:file:"+driverFile.toURI().getPath()+"!/"));
				if (d!=null){
					System.out.println("loaded "+driverFile.toURI().getPath());
					drivers.put(driverFile.getName().substring(0, driverFile.getName().indexOf(".jar")), d);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return drivers;
	}
	
	/**
	 * Writes an HTML table to results_dir/<prefix><track>.html, records the same standings in
	 * raceResults, then rewrites all of results.txt. Rows follow finishing order by searching, for
	 * each position 1..n, the driver holding it, so a position nobody holds gives no row.
	 * Qualification rows show best lap time; race rows show laps and total time.
	 */
	public void writeResults(List<Driver> drivers,String track, RaceResults results, String prefix,boolean qualification){
		FileWriter fstream;
		try {
			fstream = new FileWriter(new File(TorcsConfiguration.getInstance().getProperty("results_dir")+File.separator+prefix+track+".html"));
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("<html><h1>"+track.toUpperCase()+"</h1><table>");
			// Marks the prefix and track pair as having results, e.g. prefix q with track Koza
			// sets qKoza=true.
			raceResults.setProperty(prefix+""+track, "true");
			for (int i=1;i<=drivers.size();i++){
				for (Driver d:drivers){
					if (results.get(d).getPosition()==i){
						// The cast needs each driver class to come from an
						// IsolatedAbstractsLoader, as loadDriver arranges; the first URL is the
						// jar it was loaded from.
						String jarfile = ((IsolatedAbstractsLoader)d.getClass().getClassLoader()).getURLs()[0].toString();
						raceResults.setProperty(prefix+""+track+"."+i+".driver", d.getDriverName());
						raceResults.setProperty(prefix+""+track+"."+i+".driverjar", jarfile);
						if (qualification){
							raceResults.setProperty(prefix+""+track+"."+i+".time",String.valueOf(results.get(d).getBestLapTime()));
							out.write("<tr><td>"+i+"</td><td>"+d.getDriverName()+"</td><td>"+results.get(d).getBestLapTime()+"</td></tr>");	
						}else{
							raceResults.setProperty(prefix+""+track+"."+i+".time",String.valueOf(results.get(d).getTime()));
							out.write("<tr><td>"+i+"</td><td>"+d.getDriverName()+"</td><td>"+results.get(d).getLaps()+" laps</td><td>"+results.get(d).getTime()+"</td></tr>");
						}
					}
				}
			}
			out.write("</table></html>");
			out.flush();
			out.close();
			
			// Stores every property, old and new, so entries recorded by earlier calls survive the
			// rewrite.
			try (FileOutputStream resultsOut = new FileOutputStream(new File(TorcsConfiguration.getInstance().getProperty("results_dir")+File.separator+"results.txt"))) {
				raceResults.store(resultsOut, "");
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	
	
	public static void main(String[] args) throws IOException {
		// Must run first: it initializes TorcsConfiguration, which the constructor reads to locate
		// results.txt.
		checkArgs(args);
		PracRaceDay race=new PracRaceDay();

		// checkArgs has already limited this to 1, 2 or 3, so the parse cannot fail here.
		int stageNumber = Integer.parseInt(args[1]);
		switch (stageNumber){
			case 1: race.runPractice();
				break;
			case 2: race.runCompetition();
				break;
			case 3: System.out.println("TODO");
				break;
		}
	}
	
	private void runCompetition() throws IOException {
		// All three groups feed this one map race by race, and writeRaceResults renders it once at
		// the end.
		Map<Driver, CompetitionResult> competitionResults = new HashMap<>();
		runRaceForGroup(1, competitionResults);
		runRaceForGroup(2, competitionResults);
		runRaceForGroup(3, competitionResults);
		
		System.out.println("### Writing results ###");
		writeRaceResults(competitionResults);
		System.out.println("### FINISHED PRACTICE ###");
	}

	/**
	 * Loads only the group's configured drivers, then for each track runs races numbered 1 to 5,
	 * 20 races in all, each three laps with that race's grid positions. An unknown group throws
	 * before any race; a group with no loaded drivers runs nothing.
	 */
	private void runRaceForGroup(Integer group, Map<Driver, CompetitionResult> competitionResults) {
		Map<String,Driver> driversGroup;
		switch (group){
			case 1: driversGroup = loadDrivers(RaceCompetitorsConfigGroup1.getDrivers());
				break;
			case 2: driversGroup = loadDrivers(RaceCompetitorsConfigGroup2.getDrivers());
				break;
			case 3: driversGroup = loadDrivers(RaceCompetitorsConfigGroup3.getDrivers());
				break;
			default:
				throw new IllegalArgumentException("Group does not exist: "+group);			
		}
		
		if (!driversGroup.isEmpty()){
			for (String track : TRACKS) {
				int racenumber = 1;
				while (racenumber <= 5) {
					Set<CompetitorConfig> driversPositionsForRace = getDriversPositionsForGroupAndRace(group, racenumber);
					Race race=new Race();
					race.setTrack("ecprac2", track);
					race.setTermination(Race.Termination.LAPS, 3);
					race.setStage(Controller.Stage.RACE);
					
					for (CompetitorConfig competitor : driversPositionsForRace) {
						// Configured competitors whose jar was missing or failed to load are left
						// out, so a race may start with fewer cars than configured.
						if (driversGroup.get(competitor.getDriverId()) != null) {
							race.addCompetitor(driversGroup.get(competitor.getDriverId()),competitor.getPosition());
						}
					}
					
					RaceResults raceResults = race.run();
					// Each race appends one entry per listed driver, so a driver placed in all 20
					// races of a group gains 20 entries in each list.
					accumulateCompetitionResult(track, competitionResults, raceResults);
					racenumber++;
				}
			}
		}
	}

	/**
	 * Each row holds the driver name, the sum of positions and the sum of times over all races;
	 * positions 1, 3, 2 give 6, lower being better. Rows follow HashMap iteration order, not
	 * ranking, and no table tags are written around them.
	 */
	private void writeRaceResults(Map<Driver, CompetitionResult> competitionResults) throws IOException {
		String htmlRowTemplate = "<tr><td>%1$s</td><td>%2$s</td><td>%3$s</td></tr>";
		
		StringBuilder resultTable = new StringBuilder();

		for (Map.Entry<Driver, CompetitionResult> driverCompetitionResultEntry : competitionResults
				.entrySet()) {
			List<String> rowValuesForTemplate = new ArrayList<>();
			rowValuesForTemplate.add(driverCompetitionResultEntry.getKey().getDriverName());
			
			CompetitionResult resultForDriver = driverCompetitionResultEntry.getValue();
			int positions = 0;
			for (Integer position : resultForDriver.getPositions()){
				positions+=position;
			}
			rowValuesForTemplate.add(String.valueOf(positions));
			
			double totalTime = 0;
			for (Double time : resultForDriver.getTimes()) {
				totalTime += time;
			}
			rowValuesForTemplate.add(String.valueOf(totalTime));
			
			// toArray yields an Object[] that fills format's varargs, so %1$s to %3$s take name,
			// position sum and time sum in that order.
			resultTable.append(String.format(htmlRowTemplate, rowValuesForTemplate.toArray()));
		}

		
		String resultsHtmlDir = TorcsConfiguration.getInstance().getProperty("results_html_dir");
		File resultsFile = new File(resultsHtmlDir + File.separator + "step2results.html");
		// Keeps one earlier copy by renaming the existing file to step2resultsprevious.html before
		// the new one is written.
		if (resultsFile.exists()) {
			resultsFile.renameTo(new File(resultsHtmlDir + File.separator + "step2resultsprevious.html"));
		}
		resultsFile.createNewFile();
		FileWriter fileWriter = new FileWriter(resultsFile);
		fileWriter.write(resultTable.toString());
		fileWriter.flush();
		fileWriter.close();
	}

	/**
	 * Maps groups 1 to 3 onto the matching config class; any other value falls through the switch
	 * to the exception.
	 */
	private Set<CompetitorConfig> getDriversPositionsForGroupAndRace(Integer group, int racenumber) {
		switch (group){
			case 1: return RaceCompetitorsConfigGroup1.getDriversPositionsForRace(racenumber);
			case 2: return RaceCompetitorsConfigGroup2.getDriversPositionsForRace(racenumber);
			case 3: return RaceCompetitorsConfigGroup3.getDriversPositionsForRace(racenumber);
		}
		throw new IllegalArgumentException("Group does not exist: "+group);
	}

	/**
	 * One row per loaded driver: name, an ok or remove icon for each track, then a score counting
	 * finished tracks; finishing only Holland and Koza gives 2. Every track must be in the map
	 * with a result for each driver, as runPractice fills it.
	 */
	private void writePracticeResults(Map<String, RaceResults> raceResultsPerTrack) throws IOException {
		// Six slots: driver name, four track icons and the score.
		String htmlRowTemplate = "<tr><td>%1$s</td><td>%2$s</td><td>%3$s</td><td>%4$s</td><td>%5$s</td><td>%6$s</td></tr>";
		String okHtml = "<span class=\"glyphicon glyphicon-ok\" aria-hidden=\"true\">";
		String notOkHtml = "<span class=\"glyphicon glyphicon-remove\" aria-hidden=\"true\">";

		StringBuilder resultTable = new StringBuilder();
		
		for (Driver driver : getDrivers()) {
			List<String> rowValuesForTemplate = new ArrayList<>();
			rowValuesForTemplate.add(driver.getDriverName());
			
			int score = 0;
			for (String track : TRACKS) {
				RaceResults raceResultsTrack = raceResultsPerTrack.get(track);
				rowValuesForTemplate.add(raceResultsTrack.get(driver).isFinished() ? okHtml : notOkHtml);
				if (raceResultsTrack.get(driver).isFinished()) {
					score++;
				}
			}
			rowValuesForTemplate.add(String.valueOf(score));
			
			resultTable.append(String.format(htmlRowTemplate, rowValuesForTemplate.toArray()));
		}

		String resultsHtmlDir = TorcsConfiguration.getInstance().getProperty("results_html_dir");
		File resultsFile = new File(resultsHtmlDir + File.separator + "step1results.html");
		if (resultsFile.exists()) {
			resultsFile.renameTo(new File(resultsHtmlDir + File.separator + "step1resultsprevious.html"));
		}
		resultsFile.createNewFile();
		FileWriter fileWriter = new FileWriter(resultsFile);
		fileWriter.write(resultTable.toString());
		fileWriter.flush();
		fileWriter.close();
	}

	/**
	 * Adds the track, position and time of every driver in one race to that driver's competition result.
	 */
	private void accumulateCompetitionResult(String track, Map<Driver, CompetitionResult> competitionResults,
			RaceResults raceResults) {
		for (Map.Entry<Driver, RaceResult> driverRaceResultEntry : raceResults.entrySet()) {
			// The first race listing a driver creates its entry; later races append to the same
			// three lists, which stay aligned by index because each race adds to all three
			// together.
			CompetitionResult competitionResult = competitionResults.get(driverRaceResultEntry.getKey());
			if (competitionResult == null) {
				competitionResult = new CompetitionResult();
				competitionResults.put(driverRaceResultEntry.getKey(), competitionResult);
			}
			competitionResult.getTracks().add(track);
			competitionResult.getPositions().add(driverRaceResultEntry.getValue().getPosition());
			competitionResult.getTimes().add(driverRaceResultEntry.getValue().getTime());
		}
	}
	
	/**
	 * Each driver races alone in qualifying mode for five laps per track, so no result depends on
	 * other drivers; only that driver's result is copied from each single-car race into the
	 * per-track RaceResults.
	 */
	private void runPractice() throws IOException {
		loadDrivers();
		Map<String, RaceResults> raceResultsPerTrack = new HashMap<>();
		for (String practiceTrack : TRACKS) {
			RaceResults results = new RaceResults();
			for (Driver driver : getDrivers()) {
				Race race=new Race();
				race.setTrack("ecprac2", practiceTrack);
				race.setTermination(Race.Termination.LAPS, 5);
				race.setStage(Controller.Stage.QUALIFICATIONS);
				race.addCompetitor(driver);
				
				
				RaceResults driverResults = race.run();
				results.put(driver, driverResults.get(driver));
			}
			raceResultsPerTrack.put(practiceTrack, results);
		}
		
		System.out.println("### Writing results ###");
		writePracticeResults(raceResultsPerTrack);
		System.out.println("### FINISHED PRACTICE ###");
	}
	
	
	/**
	 * First argument is path to racing configuration (torcs.properties)
	 * Second argument is the stage: 1 stands for practice, 2 for competition, 3 is not implemented yet.
	 */
	private static void checkArgs(String[] args){
		// Checks argument count, that the properties file exists and that the stage is 1 to 3;
		// initializing TorcsConfiguration here is a side effect everything else relies on.
		if (args.length!=2){
			throw new IllegalArgumentException("Invalid number of program arguments.\n" +
					" Please specify torcs.properties file path as first argument and stage number as second!\n(Stage number: 1,2 or 3)");
		}else{
			// first agument torcs props
			String torcsPropsFilePath = args[0];
			File torcsFile = new File(torcsPropsFilePath);
			if (!torcsFile.exists()){
				throw new IllegalStateException("File does not exist: "+torcsFile.getAbsolutePath());
			}else{
				TorcsConfiguration.getInstance().initialize(torcsFile);
				
			}
			// second argument : stage
			try {
				int stageNumber = Integer.parseInt(args[1]);
				if (stageNumber < 1 || stageNumber > 3){
					throw new IllegalArgumentException("Second argument invalid, should be stage number, e.g. 1,2 or 3.");
				}
			} catch (NumberFormatException nfe){
				throw new IllegalArgumentException("Second argument invalid, should be stage number, e.g. 1,2 or 3.");
			}
		}
	}

	/**
	 * @return the drivers
	 */
	public List<Driver> getDrivers() {
		// Returns the live list, not a copy, so callers see and can change the loaded drivers.
		return drivers;
	}	
}
