import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Duplex extends Baseline {

	/* methods */
	private List<String> getSelection() {

		List<String> entitiesSelection = getEntitiesSelection();
		List<String> tagsSelection = getTagsSelection();

		// concatenate
		List<String> res = new ArrayList<String>(entitiesSelection.size()
				+ tagsSelection.size());
		res.addAll(entitiesSelection);
		res.addAll(tagsSelection);

		return res;
	}

	/**
	 * The first lap writes the full entity list, its tags and a fresh pin, so the next lap can
	 * recall them.
	 */
	protected void initialLap() throws IOException {

		super.initialLap();

		// load entities
		launchEntities();
		printEntities();
		// load tags
		getTags();
		printTags();
		// load state
		launchPin();
		printPin();
		// render
		List<String> selection = getSelection();
		printSelection(selection);
	}

	protected void subsequentLaps() throws IOException {

		super.subsequentLaps();

		// load parameters from command-line parsing
		int selected = blanket.getIntOption("-selected", -1);

		// act on input
		if (sessionPath != null && selected >= 0) {

			// recall state
			recallPin();

			// recall entities
			recallEntities();

			// recall tags
			recallTags();

			if (selected == entityScrollDown) {
				// advance entities by one page
				scrollDownEntities();
			} else if (selected == entityScrollUp) {
				// move entities back by one page
				scrollUpEntities();
			} else if (selected == tagScrollDown) {
				// advance tags by one page
				scrollDownTags();
			} else if (selected == tagScrollUp) {
				// move tags back by one page
				scrollUpTags();
			} else {

				// tag click
				int ind;
				// An offset past the tag list is ignored, but the unchanged pin is still written
				// so the next lap can find state.
				if ((ind = tagsStart + selected) < countTags) {
					// filter selected tag
					String selectedTag = tags.get(ind);
					// recall raw data
					recallRawInfo();

					filterEntities(selectedTag);
					printEntities();
					getTags();
					printTags();
					// The new filtered files belong to this lap, so the pin now points here with
					// both pages reset.
					launchPin(); // reset
				}
			}

			printPin();

			// render
			List<String> selection = getSelection();
			printSelection(selection);
		}
	}

	@Override
	protected void simulate() throws IOException {

		super.simulate();
		if (nEntities == 0) {
			return;
		}

		// additional parameters from command-line options
		int simRounds = blanket.getIntOption("-sim-rounds", 1);
		double entityTendency = blanket.getDoubleOption("-entity-tendency", 0.8);

		// load initial state
		// entities
		launchEntities();
		// Kept by reference so each round restarts from the unfiltered state. filterEntities
		// builds a new list, so these values are never changed.
		List<Integer> initialEntities = entities;
		// tags
		getTags();
		List<String> initialTags = tags;
		// first pin
		launchPin();

		// initial selection
		List<String> selection = getSelection();
		List<String> initialSelection = selection;

		// goal sampler
		Sample sam = new Sample(prefs);
		// dice
		Random dice = new Random();
		double lapSum = 0;
		double lapSquareSum = 0;
		boolean print = blanket.getBooleanOption("-sim-print");
		if (print) {
			prettyPrint(nEntities, "TOTAL # OF ENTITIES");
			prettyPrintEntityBlocks();
		}

		// simulate
		for (int r = 0; r < simRounds;) {

			// launch goal
			int goal = sam.sample();
			if (print) {
				prettyPrint(Integer.toString(goal), "GOAL");
			}
			String entityBlock = Interaction.attachEntityPrefix(goal);
			// simulate goal acquisition
			int lap = 0;
			while (true) {
				// render state
				if (print) {
					prettyPrint(Integer.toString(lap), "LAP");
					prettyPrint();
					prettyPrint(selection, "SELECTION");
				}

				// get user choices
				Map<String, Double> choices = getChoices(selection,
						entityBlock, entityBlocks.get(goal));
				if (choices.containsKey(entityBlock)) {
					// completed
					if (print) {
						prettyPrint(entityBlock, "SELECTED");
					}
					// accumulate statistics
					lapSum += lap;
					lapSquareSum += lap * lap;
					// reset session
					entities = initialEntities;
					countEntities = entities.size();
					tags = initialTags;
					countTags = tags.size();
					launchPin();
					selection = initialSelection;
					r++;
					break;
				}

				// select next state
				String choice = null;
				// When the choices offer no next page, one of them is drawn at random, weighted by
				// its value, and treated as a tag.
				if (!choices.containsKey(nextPage)) {
					// tag
					List<String> choiceTags = new ArrayList<String>(
							choices.keySet());
					Sample choiceSam = new Sample(choices.values());
					choice = choiceTags
							.get(choiceSam.sample());
					// advance state
					filterEntities(choice);
					getTags();
					launchPin();
				} else {
					// change views
					if (dice.nextDouble() < entityTendency) {
						choice = "ENTITIES SCROLL DOWN";
						scrollDownEntities();
					} else {
						choice = "TAGS SCROLL DOWN";
						scrollDownTags();
					}
				}
				if (print) {
					prettyPrint(choice, "SELECTED");
				}
				selection = getSelection();
				lap++;
			}
		}

		// print statistics
		lapSum /= simRounds;
		lapSquareSum = Math.sqrt(lapSquareSum / simRounds - (lapSum * lapSum));
		System.out.println(Double.toString(lapSum) + "\t"
				+ Double.toString(lapSquareSum));
	}

	/* public methods */
	public Duplex(Blanket blanket, App app) {

		super(blanket, app);
	}
}
