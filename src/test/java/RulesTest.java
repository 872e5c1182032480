/*
 * Unit tests of the smaller rules: Sample's weighted draws and removal, Blanket's option parsing,
 * how Interaction.getChoices shares a simulated user's choice among the blocks shown, and the
 * -first-boost share that Interaction.getPrefs adds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class RulesTest {

	@Test
	public void sampleDrawsOnlyWeightedItemsAndPopTakesOneOut() {

		Sample sample = new Sample(Arrays.asList(0.0, 0.5, 0.0, 0.25, 0.25));
		Set<Integer> drawn = new HashSet<Integer>();
		// Zero weights must never be drawn, so 1000 draws are expected to hit exactly indices 1, 3
		// and 4.
		for (int i = 0; i < 1000; i++) {
			drawn.add(sample.sample());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3, 4)), drawn);

		Set<Integer> popped = new HashSet<Integer>();
		// pop removes what it returns, so three pops empty the sample, and a pop on an empty
		// sample gives -1.
		for (int i = 0; i < 3; i++) {
			popped.add(sample.pop());
		}
		assertEquals(drawn, popped);
		assertTrue(sample.isEmpty());
		assertEquals(-1, sample.pop());

		// scaled weights whose sum is past what an int holds
		Sample heavy = new Sample(Arrays.asList(1.0, 2.0, 1.0));
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)),
				new HashSet<Integer>(Arrays.asList(heavy.pop(), heavy.pop(), heavy.pop())));
	}

	@Test
	public void optionsTakeTheFollowingValue() throws IOException {

		Blanket blanket = new Blanket(new String[] { "-rows", "5", "-sim-entity-bias", "0.1,0.5",
				"-sim-block-trials", "3,7", "-query" });
		assertEquals(5, blanket.getIntOption("-rows", 1));
		assertEquals(1, blanket.getIntOption("-sim-rounds", 1));
		assertTrue(blanket.getBooleanOption("-query"));
		// a flag in last place has no value
		assertNull(blanket.getOption("-query"));
		assertEquals("none", blanket.getOption("-query", "none"));
		assertEquals(Arrays.asList(0.1, 0.5), blanket.getDoubleOptions("-sim-entity-bias", null));
		// Comma-separated values come back as typed lists in the order given.
		assertEquals(Arrays.asList(3, 7), blanket.getIntOptions("-sim-block-trials", null));
	}

	@Test
	public void choicesShareOutTheGoalsVisibleBlocks() throws IOException {

		Interaction inter = new Interaction(new Blanket(new String[] { "-inertia", "0.5" }), null);
		inter.setInertia();
		List<String> goalBlocks = Arrays.asList("A", "B", "ENTITY: 3", "X");

		Map<String, Double> expected = new HashMap<String, Double>();
		expected.put("A", 0.4);
		expected.put("B", 0.4);
		expected.put(Interaction.nextPage, 0.2);
		// Of the page A, C, B, only A and B are goal blocks; with inertia 0.5 they get 0.4 each
		// and nextPage gets the remaining 0.2.
		Map<String, Double> choices = inter.getChoices(Arrays.asList("A", "C", "B"), "ENTITY: 3", goalBlocks);
		assertEquals(expected.keySet(), choices.keySet());
		for (String block : expected.keySet()) {
			assertEquals(expected.get(block), choices.get(block), 1e-12);
		}

		// With no goal block shown, the whole choice goes to nextPage; when the goal entity itself
		// is shown, it takes all of it even though A is shown beside it.
		assertEquals(Map.of(Interaction.nextPage, 1.0),
				inter.getChoices(Arrays.asList("C", "ENTITY: 1"), "ENTITY: 3", goalBlocks));
		assertEquals(Map.of("ENTITY: 3", 1.0),
				inter.getChoices(Arrays.asList("A", "ENTITY: 3"), "ENTITY: 3", goalBlocks));
	}

	@Test
	public void firstBoostAddsAShareOfTheTotalToTheFirstEntity() throws IOException {

		Blanket blanket = new Blanket(new String[] { "-first-boost", "1" });
		Interaction inter = new Interaction(blanket, new App(blanket));
		// With 3 entities and a boost of 1, entity 0 gets its own 1 plus 1 × total 3, giving
		// weights 4, 1, 1, which are divided by 6.
		inter.nEntities = 3;
		inter.getPrefs();
		assertEquals(Arrays.asList(4.0 / 6, 1.0 / 6, 1.0 / 6), inter.prefs);
	}
}
