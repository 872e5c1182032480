/*
 * Runs a file-backed session that spans several invocations ("laps"), each chosen by a
 * command-line flag in interact(). The initial lap claims a new session number under a lock
 * directory, creates that session's directory and writes every entity's basic info and blocks to
 * an info file there. Later laps rebuild the session path from the -session and -lap options and
 * can read back the info file and the per-lap selection files. Simulation loads the entities,
 * turns scores into normalized preferences and reads the inertia that getChoices uses to weight
 * the selected blocks against moving to the next page.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Interaction {
	
	
	
	/**
	 * Extended Euclid: m and k are reduced in turn, and a and b carry the coefficients of k. For
	 * example, inverse(3, 7) gives q = 2 and m = 1 with a = -2, so it returns 5, and 3*5 = 15 ≡ 1
	 * mod 7.
	 */
	private static int inverse(int k, int n) {
		if (k == 1) return 1;
		int m = n, a = 0, b = 1, q;
		boolean f = true;
		for (;;) {
			if (f) {
				q = m / k;
				m -= q * k; a -= q * b;
				if (m == 1) return a + n;
				f = false;
			} else {
				q = k / m;
				k -= q * m; b -= q * a;
				if (k == 1) return b;
				f = true;
			}
		}
	}
	// This function, for given positive k <= n ,
	// solves equation kx = 1 mod n
	// (the multiplicative inverse of k mod n , := x).
	
	
	
	private static final String sessionsPath = "sessions" + File.separator;
	private static final String lockDir = sessionsPath + "lock";
	private static final String idLog = sessionsPath + "log.txt";
	private static final String infoFile = "info.txt";
	private static final String blockStart = "BLOCKS START ";
	private static final int blockStartLen = blockStart.length();
	private static final String blockEnd = "BLOCKS END";
	private static final String entityPrefix = "ENTITY: ";
	private static final int entityPrefixLen = entityPrefix.length();
	protected static final String nextPage = "NEXT PAGE";
	private static final String selectionFileSuffix = "-selection.txt";
	/**
	 * The lock is the lock directory itself, since mkdir succeeds for only one caller, and this
	 * loop spins until it is free. The counter starts at 1 when no log exists, so the first id is
	 * 2. It maps to inverse(2, Integer.MAX_VALUE) = 1073741824, because 2*1073741824 = MAX_VALUE +
	 * 1.
	 */
	private static int obtainSession() throws IOException {
		File lock = new File(lockDir);
		while (! lock.mkdir()) {}
		// obtain the lock
		try {
			int id = 1;
			File idLogFile = new File(idLog);
			if (idLogFile.exists()) {
				try (BufferedReader in = new BufferedReader(new FileReader(idLog))) {
					id = Integer.parseInt(in.readLine());
				}
			}
			id ++;
			int sessionId = inverse(id, Integer.MAX_VALUE);
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(idLog)));
			out.println(id); out.close();
			return sessionId;
		} finally {
			// release the lock, even when the log can't be read or written
			lock.delete();
		}
	}
	/**
	 * The session directory sits two levels deep, keyed by the low digits. For id 1073741824 the
	 * path is sessions/824/741/1073741824/.
	 */
	private static String obtainSessionPath(int sessionId) {
		int subDir = sessionId % 1000;
		int subsubDir = (sessionId / 1000) % 1000;
		return sessionsPath + Integer.toString(subDir) + File.separator
						+ Integer.toString(subsubDir) + File.separator
						+ Integer.toString(sessionId) + File.separator;
	}
	private void getRawInfo() throws IOException
	{ app.getRawInfo(); nEntities = app.nEntities; entityBlocks = app.entityBlocksRaw; }
	protected int nEntities;
	// nEntities >= 0
	protected List<List<String>> entityBlocks;
	// entityBlocks.size() == nEntities >= 0 &&
	// ( forall i : entityBlocks.get(i).size() >= 0 ) &&
	// ( forall i : forall j : entityBlocks.get(i).get(j).length() >= 0 )
	private void printRawInfo() throws IOException {
		PrintWriter out = new PrintWriter(
		new BufferedWriter(new FileWriter(sessionPath + infoFile)));
		out.println(nEntities);
		boolean shuffle = blanket.getBooleanOption("-shuffle");
		List<Integer> order = null;
		if (shuffle) {
			order = new ArrayList<Integer>(nEntities);
			for (int i = 0; i < nEntities; i++) order.add(i);
			Collections.shuffle(order);
		}
		for (int j = 0; j < nEntities; j++) {
			int i = shuffle ? order.get(j) : j;
			for (String info : app.basicInfo.get(i)) out.println(info);
			List<String> cats = entityBlocks.get(i);
			out.println(blockStart + cats.size());
			for (String cat : cats) out.println(cat);
			out.println(blockEnd);
		}
		out.close();
	}
	protected void recallRawInfo() throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(sessionPath + infoFile));
		nEntities = Integer.parseInt(in.readLine());
		entityBlocks = new ArrayList<List<String>>(Collections.nCopies(nEntities, (List<String>) null));
		List<String> t = null;
		int entity = 0;
		boolean inBlocks = false;
		// Lines outside a BLOCKS START / BLOCKS END pair (the basic info) are skipped, so
		// entityBlocks keeps only the blocks, each at the index of its entity block (with -shuffle
		// the file holds the entities in another order).
		for (String line; (line = in.readLine()) != null;) {
			if (line.startsWith(blockStart)) {
				inBlocks = true;
				// The count after the marker only sizes the list; the lines up to BLOCKS END are
				// what fill it.
				t = new ArrayList<String>(Integer.parseInt(line.substring(blockStartLen)));
				continue;
			}
			if (line.equals(blockEnd)) {
				entityBlocks.set(entity, t);
				inBlocks = false;
				continue;
			}
			if (inBlocks) t.add(line);
			// An "ENTITY: i" line is both kept as a block and used as the index. Every block list
			// is stored under the last such index seen, which is 0 until one appears.
			if (inBlocks && isEntityBlock(line)) entity = detachEntityPrefix(line);
		}
		in.close();
	}

	protected static String attachEntityPrefix(int i) { return entityPrefix + Integer.toString(i); }
	protected static boolean isEntityBlock(String s) { return s.startsWith(entityPrefix); }
	protected static int detachEntityPrefix(String s)
	{ return Integer.valueOf(s.substring(entityPrefixLen)); }
	// forall i : attachEntityPrefix(i).length() >= entityPrefixLen



	private void getRawPrefs() {
		double prefPower = blanket.getDoubleOption("-pref-power", 0);
		prefs = new ArrayList<Double>(nEntities);
		if (app.scores == null) {
			for (int i = 1; i <= nEntities; i++) {
				prefs.add(Math.pow(i, -prefPower));
			}
		} else for (int i = 0; i < nEntities; i++) {
			Double x = app.scores.get(i);
			x = x == null ? 0 : Math.exp(prefPower * x);
			prefs.add(x);
		}
	}
	protected List<Double> prefs;
	// prefs.size() <= nEntities >= 0
	// forall entity : prefs.get(entity) >= 0
	protected void getPrefs() {
		getRawPrefs();
		if (nEntities == 0) return;
		double prefTotal = 0;
		for (double x : prefs) prefTotal += x;
		if (prefTotal == 0) {
			for (int i = 0; i < nEntities; i++) prefs.set(i, 1.0);
			prefTotal = nEntities;
		}
		double firstBoost = blanket.getDoubleOption("-first-boost", 0);
		if (firstBoost > 0) {
			double boost = prefTotal * firstBoost;
			prefs.set(0, prefs.get(0) + boost);
			prefTotal += boost;
		}
		for (int i = 0; i < nEntities; i++) prefs.set(i, prefs.get(i) / prefTotal);
	}



	/**
	 * Each lap writes its own file, named by the lap, so recallSelection can read an earlier lap
	 * by name. The first line is the count.
	 */
	protected void printSelection(List<String> selection) throws IOException {
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(
		sessionPath + lap + selectionFileSuffix)));
		out.println(selection.size());
		for (String block : selection) out.println(block);
		out.close();
	}
	protected List<String> recallSelection(String prevLap) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(
		sessionPath + prevLap + selectionFileSuffix));
		String line = in.readLine();
		List<String> selection = new ArrayList<String>(Integer.parseInt(line));
		while ((line=in.readLine()) != null) selection.add(line);
		in.close();
		return selection;
	}
	private double inertia;
	protected void setInertia() {
		inertia = blanket.getDoubleOption("-inertia", 0.5);
		// inertia >= 0
	}
	/**
	 * The binarySearch filter expects allBlocks to be sorted. With 2 surviving blocks and inertia
	 * 0.5, x = 2.5, so the next page gets 0.2 and each block gets 0.4. With inertia 0 the next
	 * page is left out.
	 */
	protected Map<String, Double> getChoices(
		List<String> selection, String entityBlock, List<String> allBlocks
	) {
		Map<String, Double> choices = new HashMap<String, Double>(2);
		if (selection.contains(entityBlock)) { choices.put(entityBlock, 1.0); return choices; }
		List<String> blocks = new ArrayList<String>(selection.size());
		for (String block : selection) if (Collections.binarySearch(allBlocks, block) >= 0) blocks.add(block);
		int nBlocks = blocks.size();
		if (nBlocks == 0) { choices.put(nextPage, 1.0); return choices; }
		choices = new HashMap<String, Double>((nBlocks + 1) * 2);
		double x = nBlocks + inertia;
		if (inertia > 0) choices.put(nextPage, inertia / x);
		x = 1.0 / x; for (String block : blocks) choices.put(block, x);
		return choices;
	}
	
	
	
	/**
	 * The session number is printed so that later calls can pass it back as -session. sessionPath
	 * must be set before printRawInfo writes into it.
	 */
	protected void initialLap() throws IOException {
		int sessionId = obtainSession(); System.out.println(sessionId);
		sessionPath = obtainSessionPath(sessionId);
		(new File(sessionPath)).mkdirs();
		getRawInfo();
		printRawInfo();
		lap = "0";
	}
	protected void subsequentLaps() throws IOException {
		int sessionId = blanket.getIntOption("-session", -1);
		lap = blanket.getOption("-lap");
		// sessionPath stays unset unless both options are present.
		if (sessionId >= 0 && lap != null) {
			sessionPath = obtainSessionPath(sessionId);
		}
	}
	protected static <E, T> void prettyPrint(E e, T title) {
		if (title != null) System.out.println(title);
		System.out.println(e); System.out.println();
	}
	protected static <E> void prettyPrint(E e) { prettyPrint(e, null); }
	protected static <E, T> void prettyPrint(List<E> list, T title) {
		if (title != null) System.out.println(title);
		for (E e : list) System.out.println(e); System.out.println();
	}
	protected static <E> void prettyPrint(List<E> list) { prettyPrint(list, null); }
	/**
	 * This reads prefs, so getPrefs (through simulate) has to run first. Entities whose preference
	 * is 0 are skipped.
	 */
	protected void prettyPrintEntityBlocks() {
		prettyPrint("ENTITY - BLOCKS");
		for (int i = 0; i < nEntities; i++)
		if (prefs.get(i) != 0) prettyPrint(entityBlocks.get(i), i);
	}
	protected void simulate() throws IOException {
		// getRawInfo runs first because getPrefs reads nEntities.
		getRawInfo();
		getPrefs();
		setInertia();
	}
	protected void interact() throws IOException {
		// Only the first flag that is set is acted on.
		if (blanket.getBooleanOption("-initial-lap")) initialLap();
		else if (blanket.getBooleanOption("-simulate")) simulate();
		else if (blanket.getBooleanOption("-subsequent-laps")) subsequentLaps();
	}
	/**
	 * This path ends with a separator, so file names are appended to it directly.
	 */
	protected String sessionPath;
	protected String lap;	
	protected Blanket blanket;
	protected App app;
	public Interaction(Blanket blanket, App app) {
		this.blanket = blanket;
		this.app = app;
	}

}
