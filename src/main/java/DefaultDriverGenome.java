/*
 * Empty genome type that only satisfies IGenome with a fixed serialization id.
 */
import cicontest.torcs.genome.IGenome;

public class DefaultDriverGenome implements IGenome {
	private static final long serialVersionUID = 6534186543165341653L;

}
