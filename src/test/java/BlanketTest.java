/*
 * Runs initial laps through Runs and checks session bookkeeping: with no source option info.txt
 * holds only the entity count 0, two laps get different ids, and a lap whose id log cannot be
 * parsed must leave no sessions/lock behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BlanketTest {

	@Test
	public void initialLapWithoutSourceWritesAnEmptySession() throws IOException {

		int first = Runs.initialLap();
		assertEquals(Arrays.asList("0"), Runs.sessionFile(first, "info.txt"));
		assertNotEquals(first, Runs.initialLap());
	}

	@Test
	public void aSessionThatCannotReadTheIdLogReleasesTheLock() throws IOException {

		Runs.initialLap();
		File log = new File("sessions", "log.txt");
		List<String> counter = Files.readAllLines(log.toPath());
		// An empty log.txt makes parsing the counter throw; the saved lines are written back in
		// finally.
		Files.write(log.toPath(), new byte[0]);
		try {
			Runs.initialLap();
			fail();
		} catch (NumberFormatException e) {
			assertFalse(new File("sessions", "lock").exists());
		} finally {
			Files.write(log.toPath(), counter);
			// a lock left behind would hang every later run
			new File("sessions", "lock").delete();
		}
	}
}
