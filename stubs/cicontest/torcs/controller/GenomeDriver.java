package cicontest.torcs.controller;

/**
 * Stand-in for cicontest's GenomeDriver: a driver that restores its best genome before it races.
 */
public abstract class GenomeDriver extends Driver {
	public abstract void loadBestGenome();
}
