import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoundNumbersTest {
	@Test
	public void clampsToTheRange() {
		assertEquals(-3.5e19, BoundNumbers.bound(-3.5e19), 0);
		assertEquals(BoundNumbers.TOO_BIG, BoundNumbers.bound(2e20), 0);
		assertEquals(BoundNumbers.TOO_SMALL, BoundNumbers.bound(-2e20), 0);
		assertEquals(BoundNumbers.TOO_BIG, BoundNumbers.exp(1000), 0);
	}
}
