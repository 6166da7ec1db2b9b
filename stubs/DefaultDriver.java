import cicontest.torcs.controller.GenomeDriver;

/**
 * Stand-in for a contestant's driver: a GenomeDriver with a DefaultDriverGenome that keeps a steady throttle.
 * The build packs it into drivers_dir/driver1.jar.
 */
public class DefaultDriver extends GenomeDriver {
	private DefaultDriverGenome genome;

	@Override
	public void loadBestGenome() {
		genome = new DefaultDriverGenome();
	}

	@Override
	public String getDriverName() {
		return "DefaultDriver";
	}

	@Override
	public double control(double speed) {
		return 0.8;
	}
}
