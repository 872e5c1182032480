/*
 * Holds the command-line arguments as a flat token list in which a valued option is followed by
 * its value, and answers typed lookups with defaults. The constructor picks an App and an
 * Interaction from flags and runs the whole session through interact, so main only has to
 * construct it.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Blanket {

	// command-line input
	private List<String> opts;

	/* protected methods */
	protected boolean getBooleanOption(String opt) {

		// True if the token appears anywhere, including as another option's value.
		return opts.contains(opt);
	}

	protected String getOption(String opt) {

		int index = opts.indexOf(opt);
		// Takes the token after the first occurrence; an absent option, or one given as the last
		// token, yields null so callers fall back to their default, e.g. "-tag-cap 6" gives "6".
		return index == -1 || index == opts.size() - 1 ? null : opts.get(index + 1);
	}

	protected String getOption(String opt, String sub) {

		String param = getOption(opt);
		return param == null ? sub : param;
	}

	protected int getIntOption(String opt, int sub) {

		String param = getOption(opt);
		// A present but non-numeric value throws NumberFormatException instead of using the
		// default.
		return param == null ? sub : Integer.parseInt(param);
	}

	protected double getDoubleOption(String opt, double sub) {

		String param = getOption(opt);
		return param == null ? sub : Double.parseDouble(param);
	}

	protected List<Integer> getIntOptions(String opt, List<Integer> sub) {

		String paramsStr = getOption(opt);
		if (paramsStr == null) {
			return sub;
		}
		// Splits on commas without trimming, so "1,2,3" gives [1,2,3] but "1, 2" fails to parse.
		List<String> params = Arrays.asList(paramsStr.split(","));
		List<Integer> res = new ArrayList<Integer>(params.size());
		for (String param : params) {
			res.add(Integer.parseInt(param));
		}
		return res;
	}

	protected List<Double> getDoubleOptions(String opt, List<Double> sub) {

		String paramsStr = getOption(opt);
		if (paramsStr == null) {
			return sub;
		}
		List<String> params = Arrays.asList(paramsStr.split(","));
		List<Double> res = new ArrayList<Double>(params.size());
		for (String param : params) {
			res.add(Double.parseDouble(param));
		}
		return res;
	}

	/* public methods */
	public Blanket(String[] args) throws IOException {

		opts = Arrays.asList(args);

		// create applications
		App app = null;
		// The first matching flag wins, so the order of the checks sets precedence; with no flag,
		// the base App is used.
		if (getBooleanOption("-walmart")) {
			app = new Walmart(this);
		} else if (getBooleanOption("-wikipedia")) {
			app = new Wikipedia(this);
		} else if (getBooleanOption("-times")) {
			app = new Times(this);
		} else {
			app = new App(this);
		}
		
		// create interactions
		Interaction inter = null;
		if (getBooleanOption("-navigation")) {
			inter = new Navigation(this, app);
		} else if (getBooleanOption("-simplex")) {
			inter = new Simplex(this, app);
		} else if (getBooleanOption("-duplex")) {
			inter = new Duplex(this, app);
		} else {
			inter = new Interaction(this, app);
		}

		inter.interact();
	}

	public static void main(String[] args) throws IOException {

		new Blanket(args);
	}
}
