import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs Blanket as its command line does, from the project root, and reads the
 * session files it writes.
 */
class Runs {

	private static Process standIn;

	/* Starts stubs/web_apis.py once, on a free port, and makes it the JVM's HTTP proxy. */
	static synchronized void useStandIn() throws IOException {

		// One stub per JVM, shared by every test class. The method is synchronized so two classes
		// never start two.
		if (standIn != null) {
			return;
		}
		// Port "0" lets the stub pick a free port, and the stub prints it as its first line of
		// output.
		standIn = new ProcessBuilder("python3", "stubs/web_apis.py", "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// The shutdown hook stops the stub when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		String port = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		// From here on, crawl's http requests go through the stub.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", port);
	}

	/* Returns what the run printed. */
	static String blanket(String... args) throws IOException {

		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// This captures what main prints. The finally restores System.out even if main throws.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			Blanket.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}

	/* Runs an initial lap and returns the session id it printed. */
	static int initialLap(String... args) throws IOException {

		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-initial-lap";
		// An initial lap prints only its id, and trim drops the line break.
		return Integer.parseInt(blanket(all).trim());
	}

	static List<String> sessionFile(int id, String name) throws IOException {

		// The path runs sessions/<id % 1000>/<id / 1000 % 1000>/<id>/name. For example, 1234567
		// goes under sessions/567/234/1234567.
		return Files.readAllLines(Paths.get("sessions", Integer.toString(id % 1000),
				Integer.toString(id / 1000 % 1000), Integer.toString(id), name));
	}

	/* Each entity's blocks in info.txt, found by the entity block among them. */
	static Map<Integer, List<String>> entityBlocks(int id) throws IOException {

		Map<Integer, List<String>> res = new HashMap<Integer, List<String>>();
		List<String> blocks = null;
		for (String line : sessionFile(id, "info.txt")) {
			// startsWith is needed because the line carries the block count, as in "BLOCKS START
			// 4".
			if (line.startsWith("BLOCKS START")) {
				blocks = new ArrayList<String>();
			} else if (line.equals("BLOCKS END")) {
				for (String block : blocks) {
					if (Interaction.isEntityBlock(block)) {
						// Keying by the entity block, not by order, keeps this right when -shuffle
						// reorders info.txt.
						res.put(Interaction.detachEntityPrefix(block), blocks);
					}
				}
				blocks = null;
			} else if (blocks != null) {
				blocks.add(line);
			}
		}
		return res;
	}
}
