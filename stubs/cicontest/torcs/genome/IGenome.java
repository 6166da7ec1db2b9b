package cicontest.torcs.genome;

import java.io.Serializable;

/**
 * Stand-in for cicontest's IGenome: a driver's genome.
 */
public interface IGenome extends Serializable {
}
