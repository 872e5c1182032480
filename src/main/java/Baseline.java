/*
 * Keeps a list of entity indices and the tags that occur among them, pages through both lists with
 * fixed page sizes, and saves each piece to per-lap files under sessionPath so that a later run
 * can resume. launchEntities, getTags and launchPin build fresh state, and filterEntities narrows
 * the entities to one tag, after which getTags must be called again to recompute the tags. The
 * print methods write files named after the current lap. recallPin reads the pin saved by the
 * previous lap, and the version it restores names the lap whose entities and tags files
 * recallEntities and recallTags then read, so recallPin must run first.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Baseline extends Interaction {

	// interaction parameters
	static final private String entitiesSuffix = "-entities.txt";
	static final private String tagsSuffix = "-tags.txt";
	static final private String pinFileSuffix = "-pin.txt";
	/**
	 * Selection codes that ask for a page scroll instead of a tag position; Duplex compares the
	 * -selected value against them before treating it as a tag offset.
	 */
	static final protected int entityScrollUp = 101;
	static final protected int entityScrollDown = 103;
	static final protected int tagScrollUp = 107;
	static final protected int tagScrollDown = 109;
	/**
	 * Page sizes, reread on every lap by setCapacities from -entity-cap (default 1) and -tag-cap
	 * (default 4); they must be positive because the scroll-up methods take a remainder by them.
	 */
	private int entityCap;
	private int tagCap;

	// entities
	protected int countEntities;
	/**
	 * Indices into entityBlocks, in ascending order after launchEntities; filterEntities keeps
	 * their relative order.
	 */
	protected List<Integer> entities;

	// tags
	protected int countTags;
	protected List<String> tags;

	// state
	private String version;
	private int entitiesStart;
	protected int tagsStart;

	/* methods */
	protected void launchEntities() {

		countEntities = nEntities;
		entities = new ArrayList<Integer>(countEntities);
		for (int i = 0; i < countEntities; i++) {
			entities.add(i);
		}
	}

	protected void filterEntities(String selectedTag) {

		List<Integer> res = new ArrayList<Integer>(countEntities);
		for (int i : entities) {
			// binarySearch requires each entityBlocks list to be sorted; an entity stays only if
			// its list holds the tag exactly, so with entities [0,1,2] and the tag only in entity
			// 1 the result is [1] with a count of 1.
			if (Collections.binarySearch(entityBlocks.get(i), selectedTag) >= 0) {
				res.add(i);
			}
		}
		entities = res;
		countEntities = entities.size();
	}

	/**
	 * Writes the count on the first line and then one index per line, which is the format
	 * recallEntities reads back.
	 */
	protected void printEntities() throws IOException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				sessionPath + lap + entitiesSuffix)));

		// print count
		out.println(countEntities);
		// then entities
		for (int i : entities) {
			out.println(i);
		}
		out.close();
	}

	protected void recallEntities() throws IOException {

		// read entities
		BufferedReader in = new BufferedReader(new FileReader(sessionPath
				+ version + entitiesSuffix));
		String line = in.readLine();
		// first read count
		countEntities = Integer.parseInt(line);
		// then entities
		entities = new ArrayList<Integer>(countEntities);
		while ((line = in.readLine()) != null) {
			entities.add(Integer.valueOf(line));
		}
		in.close();
	}

	/**
	 * Counts each non-entity block across the current entities and orders the tags by descending
	 * count; because the sort is stable, equal counts keep the map's iteration order.
	 */
	protected void getTags() {

		// compute tag counts
		int total = 0;
		for (int i : entities) {
			total += entityBlocks.get(i).size();
		}
		Map<String, Integer> counts = new HashMap<String, Integer>(total * 2);

		for (int i : entities) {
			for (String block : entityBlocks.get(i)) { // these blocks are
														// sorted by
														// tag
				if (Interaction.isEntityBlock(block)) {
					continue;
				}
				Integer count = counts.get(block);
				counts.put(block, count == null ? 1 : count + 1);
			}
		}
		// convert to array
		Set<Map.Entry<String, Integer>> entries = counts.entrySet();
		countTags = entries.size();
		// Shared empty placeholder, replaced by a real list only when the first tag is kept; if
		// every tag is pruned, it stays empty and countTags ends at 0.
		tags = Collections.emptyList();
		if (countTags == 0) {
			return;
		}
		// The typed array is built from an entry's runtime class, because a generic array cannot
		// be created directly.
		Map.Entry<String, Integer>[] sorted = entries
				.toArray((Map.Entry<String, Integer>[]) Array.newInstance(
						entries.iterator().next().getClass(), countTags));
		Arrays.sort(sorted,
				new Comparator<Map.Entry<String, Integer>>() {
					public int compare(Map.Entry<String, Integer> a,
							Map.Entry<String, Integer> b) {

						return b.getValue().compareTo(a.getValue());
					}
				});
		// prune tags that occur with every entity in the current list
		for (Map.Entry<String, Integer> entry : sorted) {
			// A tag carried by every current entity is dropped because filtering on it would leave
			// the list unchanged; for example, with 3 entities, a tag counted 3 times is removed
			// and countTags is decremented, so it stays equal to tags.size().
			if (entry.getValue() == countEntities) {
				countTags--;
			} else {
				if (tags.isEmpty()) {
					tags = new ArrayList<String>(countTags);
				}
				tags.add(entry.getKey());
			}
		}
	}

	protected void printTags() throws IOException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				sessionPath + lap + tagsSuffix)));

		// print count
		out.println(countTags);
		// then tags
		for (String tag : tags) {
			out.println(tag);
		}
		out.close();
	}

	protected void recallTags() throws IOException {

		// read tags
		BufferedReader in = new BufferedReader(new FileReader(sessionPath
				+ version + tagsSuffix));
		String line = in.readLine();
		// first read count
		countTags = Integer.parseInt(line);
		// then tags
		tags = new ArrayList<String>(countTags);
		while ((line = in.readLine()) != null) {
			tags.add(line);
		}
		in.close();
	}

	protected void launchPin() {

		version = lap;
		entitiesStart = 0;
		tagsStart = 0;
	}

	protected void printPin() throws IOException {

		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
				sessionPath + lap + pinFileSuffix)));
		// The pin is three lines: version, entitiesStart and tagsStart, in that order.
		out.println(version);
		out.println(entitiesStart);
		out.println(tagsStart);
		out.close();
	}

	protected void recallPin() throws IOException {

		// get previous lap
		String prevLap = Integer.toString(Integer.parseInt(lap) - 1);
		// read pin
		BufferedReader in = new BufferedReader(new FileReader(sessionPath
				+ prevLap + pinFileSuffix));
		version = in.readLine();
		entitiesStart = Integer.parseInt(in.readLine());
		tagsStart = Integer.parseInt(in.readLine());
		in.close();
	}

	protected void scrollDownEntities() {

		// Wraps around to the first page after the last one; with a cap of 4 and 10 entities, the
		// start goes 0, 4, 8, then 12 ≥ 10 resets it to 0.
		if ((entitiesStart += entityCap) >= countEntities) {
			entitiesStart = 0; // reset
		}
	}
	
	protected void scrollUpEntities() {

		if ((entitiesStart -= entityCap) < 0) {
			int last = Math.max(countEntities - 1, 0);
			// Jumps to the start of the last page; with a cap of 4 and 10 entities, last is 9 and
			// the start becomes 8, while an empty list gives 0.
			entitiesStart = last - last % entityCap; // last page
		}
	}

	protected List<String> getEntitiesSelection() {

		int end = entitiesStart + entityCap;
		if (countEntities < end) {
			end = countEntities;
		}
		// The end is clamped to the count; entitiesStart must not exceed countEntities, or subList
		// throws.
		List<Integer> range = entities.subList(entitiesStart, end);
		List<String> res = new ArrayList<String>(range.size());
		for (int i : range) {
			res.add(Interaction.attachEntityPrefix(i));
		}
		return res;
	}

	protected void scrollDownTags() {

		if ((tagsStart += tagCap) >= countTags) {
			tagsStart = 0; // reset
		}
	}

	protected void scrollUpTags() {

		if ((tagsStart -= tagCap) < 0) {
			int last = Math.max(countTags - 1, 0);
			tagsStart = last - last % tagCap; // last page
		}
	}

	protected List<String> getTagsSelection() {

		int end = tagsStart + tagCap;
		if (countTags < end) {
			end = countTags;
		}
		// Returns a subList view backed by tags rather than a copy.
		return tags.subList(tagsStart, end);
	}

	/* interaction methods */
	private void setCapacities() {

		// Called after each superclass lap or simulate step, so the caps follow the current
		// options.
		entityCap = blanket.getIntOption("-entity-cap", 1);
		tagCap = blanket.getIntOption("-tag-cap", 4);
	}

	protected void initialLap() throws IOException {

		super.initialLap();
		setCapacities();
	}

	protected void subsequentLaps() throws IOException {

		super.subsequentLaps();
		setCapacities();
	}

	/* simulation methods */
	protected void prettyPrint() {

		Interaction.prettyPrint(countEntities, "ENTITY COUNT");
		Interaction.prettyPrint(entities, "ENTITIES");
		Interaction.prettyPrint(entitiesStart, "ENTITY START");
		Interaction.prettyPrint(countTags, "TAG COUNT");
		Interaction.prettyPrint(tags, "TAGS");
		Interaction.prettyPrint(tagsStart, "TAG START");
	}

	@Override
	protected void simulate() throws IOException {

		super.simulate();
		setCapacities();
	}

	/* public methods */
	public Baseline(Blanket blanket, App app) {

		super(blanket, app);
	}
}
