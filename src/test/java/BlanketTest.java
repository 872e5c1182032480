import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class BlanketTest {

	@Test
	public void initialLapWithoutSourceWritesAnEmptySession() throws IOException {

		int first = Runs.initialLap();
		assertEquals(Arrays.asList("0"), Runs.sessionFile(first, "info.txt"));
		assertNotEquals(first, Runs.initialLap());
	}
}
