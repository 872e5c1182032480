/*
 * Runs one initial lap per source option against responses served through the proxy that
 * Runs.useStandIn sets, then compares info.txt. The file holds a count line, then for each entity
 * its info lines and its blocks between "BLOCKS START n" and "BLOCKS END", sorted, with the
 * entity's own "ENTITY: i" block among them.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SourcesTest {

	@BeforeClass
	public static void startStandIn() throws IOException {

		Runs.useStandIn();
	}

	@Test
	public void wikipediaMergesCategoriesAcrossContinuations() throws IOException {

		int id = Runs.initialLap("-wikipedia", "-query", "wool", "-rows", "2");
		// Each article's categories come from several continuation responses and are merged into
		// one sorted block list; Textiles appears under both entities.
		assertEquals(Arrays.asList("2",
				"Blanket", "https://en.wikipedia.org/wiki/Blanket",
				"A blanket is a piece of soft cloth, often of wool, large enough to cover the body.",
				"BLOCKS START 4", "Bedding", "ENTITY: 0", "Home furnishings", "Textiles", "BLOCKS END",
				"Wool", "https://en.wikipedia.org/wiki/Wool",
				"Wool is the textile fibre obtained from sheep and other mammals.",
				"BLOCKS START 3", "Animal fibers", "ENTITY: 1", "Textiles", "BLOCKS END"),
				Runs.sessionFile(id, "info.txt"));
	}

	@Test
	public void walmartLabelsProperties() throws IOException {

		int id = Runs.initialLap("-walmart", "-query", "fleece");
		// Properties are labelled, as in "Material: Fleece", and two values of one property become
		// two separate blocks.
		assertEquals(Arrays.asList("1",
				"501", "Fleece Throw Blanket", "http://shop.example/ip/501",
				"http://shop.example/img/501.jpg", "12.97",
				"BLOCKS START 5", "Category: Home/Bedding/Blankets & Throws", "Color: Gray",
				"ENTITY: 0", "Material: Fleece", "Material: Polyester", "BLOCKS END"),
				Runs.sessionFile(id, "info.txt"));
	}

	@Test
	public void timesReadsPagesUpToRows() throws IOException {

		int id = Runs.initialLap("-times", "-rows", "7");
		List<String> info = Runs.sessionFile(id, "info.txt");
		assertEquals("7", info.get(0));
		// the third story's keywords are "Bedding; Home;Winter; Bedding"; the seventh is on page 2
		int third = info.indexOf("A Guide to Winter Bedding");
		// Keywords are trimmed and the repeated Bedding is kept once, so four sorted blocks follow
		// the header.
		assertEquals(Arrays.asList("BLOCKS START 4", "Bedding", "ENTITY: 2", "Home", "Winter", "BLOCKS END"),
				info.subList(third + 4, third + 10));
		int seventh = info.indexOf("Farmers Face Dry Summer");
		assertEquals(Arrays.asList("Agriculture", "Drought", "ENTITY: 6", "Weather", "BLOCKS END"),
				info.subList(seventh + 5, info.size()));
	}
}
