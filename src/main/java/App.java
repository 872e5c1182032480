import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A data source: the entities a session is built over. This base class is the empty source, with
 * 0 entities; Times, Walmart and Wikipedia fill it from the web APIs they crawl.
 */
public class App {

	protected Blanket blanket;

	// whether basicInfo is gathered; Interaction writes it to info.txt on the initial lap only
	protected boolean print;

	protected int nEntities;
	// one list of lines per entity (title, url, ...)
	protected List<List<String>> basicInfo;
	// one sorted block list per entity, its entity block among them
	protected List<List<String>> entityBlocksRaw;
	// one score per entity, or null to rank entities by their order
	protected List<Double> scores;

	/* protected methods */
	protected void getRawInfo() throws IOException {

		// The empty source has zero entities and two empty lists, so a session over it has nothing
		// to show.
		nEntities = 0;
		basicInfo = new ArrayList<List<String>>();
		entityBlocksRaw = new ArrayList<List<String>>();
	}

	/**
	 * Returns the body of a GET request as UTF-8 text; the JVM's proxy settings apply.
	 */
	protected String crawl(String url) throws IOException {

		// Try-with-resources closes the stream even if reading fails. readAllBytes holds the whole
		// body in memory.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/* public methods */
	public App(Blanket blanket) {

		this.blanket = blanket;
		// Only a run with -initial-lap gathers basicInfo.
		print = blanket.getBooleanOption("-initial-lap");
	}
}
