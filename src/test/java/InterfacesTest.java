/*
 * Drives whole sessions of the interfaces chosen by -navigation, -duplex and -simplex. Each test
 * runs an initial lap through Runs, then subsequent laps that pass the session id, the lap number
 * and a selected value. After each lap it reads the files that lap wrote (prefs, selection, hist,
 * entities, tags) and checks them against the entity blocks listed in info.txt. The last three
 * tests run -simulate and check only the shape of the tab-separated figures printed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class InterfacesTest {

	/**
	 * The -times laps crawl over HTTP, so the server Runs.useStandIn starts must be the JVM's
	 * proxy before any of them runs.
	 */
	@BeforeClass
	public static void startStandIn() throws IOException {

		Runs.useStandIn();
	}

	/**
	 * Builds a subsequent-lap command line: the caller's options, then -subsequent-laps with the
	 * session id, the lap and the selected value, and runs it in this JVM.
	 */
	private static void lap(int id, int lap, int selected, String... options) throws IOException {

		List<String> args = new ArrayList<String>(Arrays.asList(options));
		args.addAll(Arrays.asList("-subsequent-laps", "-session", Integer.toString(id),
				"-lap", Integer.toString(lap), "-selected", Integer.toString(selected)));
		Runs.blanket(args.toArray(new String[0]));
	}

	/**
	 * Skips the file's first line and asserts the rest sum to 1 within 1e-9, so a lap that loses
	 * or duplicates weight fails here; the list is indexed by entity number.
	 */
	private static List<Double> prefs(int id, int lap) throws IOException {

		List<Double> prefs = new ArrayList<Double>();
		List<String> lines = Runs.sessionFile(id, lap + "-prefs.txt");
		for (String line : lines.subList(1, lines.size())) {
			prefs.add(Double.valueOf(line));
		}
		assertEquals(1.0, prefs.stream().mapToDouble(Double::doubleValue).sum(), 1e-9);
		return prefs;
	}

	private static List<String> selection(int id, int lap) throws IOException {

		// The first line must equal the count of blocks after it, for example "2" followed by
		// "ENTITY: 6" and one tag.
		List<String> lines = Runs.sessionFile(id, lap + "-selection.txt");
		assertEquals(lines.size() - 1, Integer.parseInt(lines.get(0)));
		return lines.subList(1, lines.size());
	}

	/* The entities (with their count first) that carry the tag, as the entities file lists them. */
	private static List<String> carrying(int id, String tag) throws IOException {

		List<String> res = new ArrayList<String>();
		Map<Integer, List<String>> blocks = Runs.entityBlocks(id);
		// Entities are scanned by ascending number, so the list comes out in the order the
		// entities file is compared in.
		for (int i = 0; i < blocks.size(); i++) {
			if (blocks.get(i).contains(tag)) {
				res.add(Integer.toString(i));
			}
		}
		// The count goes in front last; matches at entities 2 and 5 give "2", "2", "5".
		res.add(0, Integer.toString(res.size()));
		return res;
	}

	@Test
	public void navigationNarrowsPrefsAndGrowsHistory() throws IOException {

		// with bias 0 and room for 8 blocks, a page without a tag is all but impossible
		String[] options = { "-times", "-navigation", "-entity-bias", "0", "-entity-cap", "8", "-tag-cap", "8" };
		int id = Runs.initialLap(options);
		Map<Integer, List<String>> blocks = Runs.entityBlocks(id);
		// Before any feedback, each of the 12 entities starts with the same preference, 1/12.
		assertEquals(Collections.nCopies(12, 1.0 / 12), prefs(id, 0));

		// click the first tag of the page: only entities carrying it keep a preference
		List<String> page = selection(id, 0);
		int k = 0;
		while (Interaction.isEntityBlock(page.get(k))) {
			k++;
		}
		String tag = page.get(k);
		lap(id, 1, k, options);
		assertTrue(Runs.sessionFile(id, "1-hist.txt").contains(tag));
		List<Double> prefs = prefs(id, 1);
		for (int i = 0; i < 12; i++) {
			assertTrue(prefs.get(i) == 0 || blocks.get(i).contains(tag));
		}
		// the next page is drawn from those entities only
		page = selection(id, 1);
		assertFalse(page.isEmpty());
		// Every shown block, entity or tag, must belong to at least one entity whose preference is
		// still above zero.
		for (String block : page) {
			boolean live = false;
			for (int i = 0; i < 12; i++) {
				live |= prefs.get(i) > 0 && blocks.get(i).contains(block);
			}
			assertTrue(block, live);
		}

		// a K past the page is "next page": the whole page goes to the history, and entities
		// shown and passed over drop out
		lap(id, 2, 99, options);
		assertTrue(Runs.sessionFile(id, "2-hist.txt").containsAll(page));
		prefs = prefs(id, 2);
		for (String block : page) {
			if (Interaction.isEntityBlock(block)) {
				// detachEntityPrefix turns "ENTITY: n" into n, the entity's index in prefs.
				assertEquals(0.0, prefs.get(Interaction.detachEntityPrefix(block)), 0);
			}
		}
		assertFalse(selection(id, 2).isEmpty());
	}

	@Test
	public void duplexScrollsAndFiltersByTag() throws IOException {

		// -shuffle writes info.txt in random order; the tag click must still find the right entities
		int id = Runs.initialLap("-times", "-duplex", "-shuffle");
		List<String> tags = Runs.sessionFile(id, "0-tags.txt");
		// subList(1, 5) skips the count line of 0-tags.txt, so the first page is entity 0 followed
		// by the first four tags.
		List<String> page = new ArrayList<String>(Arrays.asList("ENTITY: 0"));
		page.addAll(tags.subList(1, 5));
		assertEquals(page, selection(id, 0));

		lap(id, 1, 103, "-duplex");
		// After lap 1 only the entity slot changes, to entity 1; the four tags stay.
		page.set(0, "ENTITY: 1");
		assertEquals(page, selection(id, 1));

		lap(id, 2, 1, "-duplex");
		// Selected value 1 is the second block of the page, tags.get(2), because block 0 is the
		// entity; 2-entities.txt must list exactly the entities carrying it, and the page then
		// opens on the first of them.
		List<String> entities = carrying(id, tags.get(2));
		assertEquals(entities, Runs.sessionFile(id, "2-entities.txt"));
		assertEquals("ENTITY: " + entities.get(1), selection(id, 2).get(0));
	}

	@Test
	public void duplexScrollsWrapAround() throws IOException {

		String[] caps = { "-times", "-rows", "7", "-duplex", "-entity-cap", "3", "-tag-cap", "1" };
		int id = Runs.initialLap(caps);
		List<String> tags = Runs.sessionFile(id, "0-tags.txt");
		lap(id, 1, 101, caps);
		// With 7 entities, lap 1 lands on entity 6, the last one, and lap 2 shows entities 0, 1
		// and 2, so the entity list wraps from its end back to its start; lap 3 brings the last
		// tag of 0-tags.txt into the fourth slot.
		assertEquals(Arrays.asList("ENTITY: 6", tags.get(1)), selection(id, 1));
		lap(id, 2, 103, caps);
		assertEquals(Arrays.asList("ENTITY: 0", "ENTITY: 1", "ENTITY: 2", tags.get(1)), selection(id, 2));
		lap(id, 3, 107, caps);
		assertEquals(tags.get(tags.size() - 1), selection(id, 3).get(3));

		// with nothing to show, scrolling up stays at the start
		String[] emptyCaps = { "-duplex", "-entity-cap", "1", "-tag-cap", "1" };
		// With no source option the session has 0 entities, so after two laps the page must stay
		// empty.
		int empty = Runs.initialLap(emptyCaps);
		lap(empty, 1, 101, emptyCaps);
		lap(empty, 2, 107, emptyCaps);
		assertEquals(Collections.emptyList(), selection(empty, 2));
	}

	@Test
	public void simplexSwitchesScrollsAndClicksTags() throws IOException {

		int id = Runs.initialLap("-times", "-simplex");
		List<String> tags = Runs.sessionFile(id, "0-tags.txt");
		// Simplex shows entities or tags, not both: one entity first, then tags in pages of four
		// (tags 1 to 4, then 5 to 8 of 0-tags.txt), then entity 0 again.
		assertEquals(Arrays.asList("ENTITY: 0"), selection(id, 0));
		lap(id, 1, 105, "-simplex");
		assertEquals(tags.subList(1, 5), selection(id, 1));
		lap(id, 2, 109, "-simplex");
		assertEquals(tags.subList(5, 9), selection(id, 2));
		lap(id, 3, 111, "-simplex");
		assertEquals(Arrays.asList("ENTITY: 0"), selection(id, 3));

		// the tag page stays where it was scrolled to
		lap(id, 4, 0, "-simplex");
		// Lap 4 selects 0 while entity 0 is shown, yet the click must land on tags.get(5), the
		// first tag of the page reached in lap 2.
		List<String> entities = carrying(id, tags.get(5));
		assertEquals(entities, Runs.sessionFile(id, "4-entities.txt"));
		assertEquals(Arrays.asList("ENTITY: " + entities.get(1)), selection(id, 4));
	}

	private static String[] simulate(String... args) throws IOException {

		// Fails with NumberFormatException unless every tab-separated field of every printed line
		// parses as a double.
		String[] lines = Runs.blanket(args).split("\n");
		for (String line : lines) {
			for (String figure : line.split("\t")) {
				Double.parseDouble(figure);
			}
		}
		return lines;
	}

	@Test
	public void navigationSimulationPrintsALinePerCombination() throws IOException {

		String[] lines = simulate("-times", "-navigation", "-simulate", "-sim-rounds", "3",
				"-sim-selection-trials", "1,10");
		// -sim-selection-trials 1,10 gives two combinations, hence two lines, each starting with
		// its trial count, then 5 and 0.5; each line has 5 fields.
		assertEquals(2, lines.length);
		assertTrue(lines[0].startsWith("1\t5\t0.5\t"));
		assertTrue(lines[1].startsWith("10\t5\t0.5\t"));
		assertEquals(5, lines[1].split("\t").length);
	}

	@Test
	public void duplexSimulationPrintsMeanAndDeviation() throws IOException {

		String[] lines = simulate("-times", "-duplex", "-simulate", "-sim-rounds", "3", "-inertia", "0");
		// A single line of two figures, which the test name calls the mean and the deviation.
		assertEquals(1, lines.length);
		assertEquals(2, lines[0].split("\t").length);
	}

	@Test
	public void simplexSimulationPrintsMeanAndDeviation() throws IOException {

		String[] lines = simulate("-times", "-simplex", "-simulate", "-sim-rounds", "3");
		assertEquals(1, lines.length);
		assertEquals(2, lines[0].split("\t").length);
	}
}
