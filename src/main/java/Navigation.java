/*
 * Chooses, lap by lap, which blocks to show a user who is looking for one entity, keeping a
 * probability per entity and narrowing it with each choice. Each lap reads the previous lap's
 * preference and history files and adds the chosen block to the history. It then reweights
 * preferences by how likely each entity was to produce that choice and writes both files back.
 * Finally it prunes visited and non-discriminating blocks, tries several random card fillings and
 * prints the one with the lowest expected remaining entropy. prefs, the entity block lists,
 * history and blockEntities are shared state changed in that order, and simulate replays the loop
 * against sampled goals.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

public class Navigation extends Interaction{
	private static final String prefFileSuffix="-prefs.txt";
	private static final String histFileSuffix="-hist.txt";
	/**
	 * Total capacity of one card; each block costs cardWeight divided by its cap, so with caps 1
	 * and 4 an entity block costs 1,000,000,000 and a tag block 250,000,000.
	 */
	private static final int cardWeight=1000000000;

	private int entityWeight;
	private int tagWeight;
	private int minWeight;
	private int maxPick;
	
	private int selectionTrials;
	private int blockTrials;
	
	private double entityBias;
	
	/**
	 * Blocks already shown or chosen, kept sorted so prepareLists and getPrefs can binary-search
	 * it.
	 */
	private List<String> history;
	/**
	 * Maps each block still available to the indices of live entities carrying it; pick uses it to
	 * drop every entity that a chosen block already covers.
	 */
	private Map<String, List<Integer>> blockEntities;
	
	/**
	 * Writes the entity count and then one preference per line to this lap's file, which
	 * recallPrefs reads back on the next lap.
	 */
	private void printPrefs() throws IOException{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(sessionPath+lap+prefFileSuffix)));
		out.println(nEntities);
		for(int i=0;i<nEntities;i++) out.println(prefs.get(i));
		out.close();
	}
	private void recallPrefs(String prevLap) throws IOException{
		BufferedReader in=new BufferedReader(new FileReader(sessionPath+prevLap+prefFileSuffix));
		// Skips the count line; the list is then filled from every following line.
		in.readLine();
		prefs=new ArrayList<Double>(nEntities);
		String line;
		while((line=in.readLine())!=null) prefs.add(Double.valueOf(line));
		in.close();
	}
	private void printHistory() throws IOException{
		PrintWriter out=new PrintWriter(new BufferedWriter(new FileWriter(sessionPath+lap+histFileSuffix)));
		out.println(history.size());
		for(String block:history) out.println(block);
		out.close();
	}
	private void recallHistory(String prevLap, int reserve) throws IOException{
		// Lap 0 has no history file, so the history starts empty with room for the blocks about to
		// be added.
		if(prevLap.equals("0")){history=new ArrayList<String>(reserve); return;}
		BufferedReader in=new BufferedReader(new FileReader(sessionPath+prevLap+histFileSuffix));
		String line=in.readLine();
		history=new ArrayList<String>(Integer.parseInt(line)+reserve);
		while((line=in.readLine())!=null) history.add(line);
		in.close();
	}
	/**
	 * Choosing a real block adds it plus every entity block on the card; choosing nextPage, which
	 * subsequentLaps also substitutes for an entity block, adds the whole card. The sort keeps the
	 * binary-search invariant.
	 */
	private void augmentHistory(List<String> selection, String selectedBlock){
		if(!selectedBlock.equals(nextPage)){
			history.add(selectedBlock);
			for(String block:selection) if(Interaction.isEntityBlock(block)) history.add(block);
		}else history.addAll(selection);
		Collections.sort(history);
	}
	/**
	 * For each live entity, its preference becomes pref times the probability getChoices gives the
	 * chosen block under that entity. An entity whose own block is reachable from the card is
	 * zeroed, as is one that gives the choice no probability. Example: prefs 0.5 and 0.5 with
	 * choice probabilities 0.8 and 0.2 give 0.4 and 0.1, normalised to 0.8 and 0.2.
	 */
	private void getPrefs(List<String> selection, String selectedBlock){
		if(nEntities==0) return;
		double updatePrefTotal=0.0;
		for(int i=0;i<nEntities;i++){
			double pref=prefs.get(i);
			if(pref!=0.0){
				String entityBlock=Interaction.attachEntityPrefix(i);
				Map<String, Double> choices=getChoices(selection, entityBlock, entityBlocks.get(i));
				if(choices.containsKey(entityBlock)) prefs.set(i, 0.0);
				else{
					Double prob=choices.get(selectedBlock);
					if(prob!=null){
						prob*=pref;
						prefs.set(i, prob);
						updatePrefTotal+=prob;
					}else prefs.set(i, 0.0);
				}
			}
		}
		// When no entity keeps any weight, every entity whose own block is not in the history is
		// revived with weight 1.
		if(updatePrefTotal==0.0) for(int i=0;i<nEntities;i++){
			if(Collections.binarySearch(history, Interaction.attachEntityPrefix(i))<0){
				prefs.set(i, 1.0);
				updatePrefTotal+=1.0;
			}
		}
		// If even that leaves nothing, the history is wiped and all entities restart uniformly, so
		// the division below never sees a zero total.
		if(updatePrefTotal==0.0){
			history.clear();
			for(int i=0;i<nEntities;i++) prefs.set(i, 1.0);
			updatePrefTotal=nEntities;
		}
		// Normalises the nonzero entries so the preferences sum to 1; zeros are left as they are.
		ListIterator<Double> it=prefs.listIterator();
		while (it.hasNext()) {
			double x = it.next();
			if(x!=0.0)
				it.set(x/updatePrefTotal);
		}
	}
	/**
	 * Removes already visited blocks from every live entity's block list and indexes the rest by
	 * block; the entity lists must be sorted for the binary searches.
	 */
	private void prepareLists(){
		int total=0;
		for(List<String> t:entityBlocks) total+=t.size();
		blockEntities=new HashMap<String, List<Integer>>(total*2);
		int actualCount=0;
		for(int i=0;i<nEntities;i++) if(prefs.get(i)!=0.0){
			actualCount++;
			List<String> blocks=entityBlocks.get(i);
			// Walks backwards so that removing a visited block does not shift the positions still
			// to be visited.
			ListIterator<String> it=blocks.listIterator(blocks.size());
			while(it.hasPrevious()){
				String block=it.previous();
				if(Collections.binarySearch(history, block)>=0) it.remove();
				else{
					List<Integer> t=blockEntities.get(block);
					if(t==null){
						// An entity block belongs to one entity only, while a tag can belong to
						// any later entity, so nEntities-i bounds that list.
						t=new ArrayList<Integer>(Interaction.isEntityBlock(block)?1:nEntities-i);
						blockEntities.put(block, t);
					}
					t.add(i);						
				}
			}
		}
		for(Map.Entry<String, List<Integer>> e:blockEntities.entrySet()){
			String block=e.getKey();
			List<Integer> t=e.getValue();
			// A tag carried by every live entity cannot split them, so it is dropped from their
			// lists; its entry stays in blockEntities.
			if(!Interaction.isEntityBlock(block) && t.size()>=actualCount) for(int i:t){
				List<String> blocks=entityBlocks.get(i);
				blocks.remove(Collections.binarySearch(blocks, block));
			}
		}
	}
	/**
	 * Fills one card at random: entities are sampled by preference, a block of the sampled entity
	 * is chosen, and the block is kept if the card weight still allows it.
	 */
	private List<String> pick(){
		List<String> selection=new ArrayList<String>(maxPick);
		Sample sam=new Sample(prefs);
		int totalWeight=0;
		Random dice=new Random();
		// Stops once the sampler is drained or even the lightest block no longer fits; with the
		// default caps that allows at most maxPick = 4 blocks.
		while(!sam.isEmpty() && totalWeight+minWeight<=cardWeight){
			String block=null;
			int tries=blockTrials;
			// Each block gets blockTrials attempts; after a break tries is at least 0, while
			// running out leaves tries at -1 and the partial card is returned.
			while(tries-->0){
				int i=sam.sample();
				List<String> blocks=entityBlocks.get(i);
				// Entities whose lists were emptied by pruning are skipped but still use up an
				// attempt.
				if(blocks==null || blocks.isEmpty()) continue;
				String entityBlock=Interaction.attachEntityPrefix(i);
				// With probability entityBias the entity's own block is offered when still
				// available; otherwise a random remaining block of that entity is used.
				if(Collections.binarySearch(blocks, entityBlock)>=0 && dice.nextDouble()<entityBias) block=entityBlock;
				else block=blocks.get(dice.nextInt(blocks.size()));
				int totalW=totalWeight+(Interaction.isEntityBlock(block)?entityWeight:tagWeight);
				if(totalW<=cardWeight){ totalWeight=totalW; break;}
			}
			if(tries<0) return selection;
			// Every entity carrying the chosen block leaves the sampler, so an entity already
			// covered is not drawn again; pop ignores entities already removed.
			for(int i:blockEntities.get(block)) sam.pop(i);
			selection.add(block);
		}
		return selection;
	}
	/**
	 * For each block reachable from the candidate card, collects pref times choice probability for
	 * every live entity whose own block is not directly reachable; slot 0 keeps the running total
	 * that getEntropy reads.
	 */
	private Map<String, List<Double>> getProbs(List<String> selection){
		Map<String, List<Double>> probs=new HashMap<String, List<Double>>((selection.size()+1)*2);
		for(int i=0;i<nEntities;i++){
			double pref=prefs.get(i);
			if(pref!=0.0){
				String entityBlock=Interaction.attachEntityPrefix(i);
				Map<String, Double> choices=getChoices(selection, entityBlock, entityBlocks.get(i));
				if(!choices.containsKey(entityBlock)){
					for(Map.Entry<String, Double> choice:choices.entrySet()){
						String block=choice.getKey();
						double prob=pref*choice.getValue();
						List<Double> t=probs.get(block);
						if(t==null){
							t=new ArrayList<Double>(1+(block.equals(nextPage)?nEntities:blockEntities.get(block).size()));
							probs.put(block, t);
							t.add(0.0);
						}
						t.add(prob);
						t.set(0, t.get(0)+prob);
					}
				}
			}
		}
		return probs;
	}
	// first element of each list is the total of the remaining ones
	private static double getEntropy(Map<String, List<Double>> probs){
		double totalEntropy=0.0;
		for(List<Double> t:probs.values()){
			double blockEntropy=0.0;
			Iterator<Double> it=t.iterator();
			double prefTotal=it.next();
			while(it.hasNext()){
				double x=it.next()/prefTotal;
				blockEntropy-=x*Math.log(x);
			}
			totalEntropy+=prefTotal*blockEntropy;
		}
		return totalEntropy;
	}
	/**
	 * Draws selectionTrials candidate cards and keeps the first one with the lowest expected
	 * entropy; with selectionTrials below 1 it returns null.
	 */
	private List<String> optimize(){
		List<String> best=null;
		double minEntropy=0.0;
		int t=0;
		while(t++<selectionTrials){
			List<String> candidate=pick();
			Map<String, List<Double>> probs=getProbs(candidate);
			double entropy=getEntropy(probs);
			if(best==null || entropy<minEntropy){
				best=candidate;
				minEntropy=entropy;
			}
		}
		return best;
	}
	/**
	 * Turns the -entity-cap and -tag-cap options into per-block weights by integer division, so a
	 * cap of 3 gives 333,333,333; minWeight is the lighter block and maxPick the most blocks a
	 * card can hold.
	 */
	private void setCapacities(){
		int entityCap=blanket.getIntOption("-entity-cap", 1);
		int tagCap=blanket.getIntOption("-tag-cap", 4);
		entityWeight=cardWeight/entityCap;
		tagWeight=cardWeight/tagCap;
		minWeight=entityWeight<tagWeight?entityWeight:tagWeight;
		maxPick=cardWeight/minWeight;
	}
	protected void initialLap() throws IOException{
		super.initialLap();
		getPrefs();
		printPrefs();
		// No block has been chosen yet, so the empty history prunes nothing in prepareLists.
		history=Collections.emptyList();
		prepareLists();
		setCapacities();
		selectionTrials=blanket.getIntOption("-selection-trials", 10);
		blockTrials=blanket.getIntOption("-block-trials", 5);
		entityBias=blanket.getDoubleOption("-entity-bias", 0.5);
		setInertia();
		List<String> best=optimize();
		printSelection(best);
	}
	protected void subsequentLaps() throws IOException{
		super.subsequentLaps();
		int selected=blanket.getIntOption("-selected", -1);
		if(sessionPath==null || selected<0) return;
		recallRawInfo();
		// Files are keyed by lap number, so the previous lap's state is read from lap minus one.
		String prevLap=Integer.toString(Integer.parseInt(lap)-1);
		recallPrefs(prevLap);
		List<String> selection=recallSelection(prevLap);
		// An index past the card means the user asked for the next page; picking an entity block
		// is also handled as nextPage.
		String selectedBlock=selected>=selection.size()?nextPage:selection.get(selected);
		if(Interaction.isEntityBlock(selectedBlock)) selectedBlock=nextPage;
		setInertia();
		// History must be read and extended before getPrefs, whose fallbacks consult it, and both
		// are written before prepareLists prunes the entity lists for this lap.
		recallHistory(prevLap, selection.size());
		augmentHistory(selection, selectedBlock);
		getPrefs(selection, selectedBlock);
		printHistory();
		printPrefs();
		prepareLists();
		setCapacities();
		selectionTrials=blanket.getIntOption("-selection-trials", 10);
		blockTrials=blanket.getIntOption("-block-trials", 5);
		entityBias=blanket.getDoubleOption("-entity-bias", 0.5);
		List<String> best=optimize();
		printSelection(best);
	}
	protected void prettyPrint(){
		Interaction.prettyPrint(prefs, "PREFERENCE");
		Interaction.prettyPrint(history, "HISTORY");
		prettyPrintEntityBlocks();
		Interaction.prettyPrint("BLOCK - ENTITIES");
		for(Map.Entry<String, List<Integer>> e:blockEntities.entrySet()) Interaction.prettyPrint(e.getValue(), e.getKey());
	}
	/**
	 * For each combination of the -sim- option lists, runs simRounds searches for a goal entity
	 * sampled from the initial preferences. It then prints the parameters with the mean and
	 * standard deviation of laps needed.
	 */
	protected void simulate() throws IOException{
		super.simulate();
		if(nEntities==0) return;
		setCapacities();
		history=new ArrayList<String>(maxPick*nEntities);
		prepareLists();
		Sample sam=new Sample(prefs);
		// Copies of the starting state, restored after every round because prefs and the entity
		// lists are changed in place.
		List<Double> initialPrefs=new ArrayList<Double>(prefs);
		List<List<String>> initialEntityBlocks=new ArrayList<List<String>>(entityBlocks.size());
		for(List<String> t:entityBlocks) initialEntityBlocks.add(new ArrayList(t));
		// A reference is enough here because prepareLists always builds a new map rather than
		// changing this one.
		Map<String, List<Integer>> initialBlockEntities=blockEntities;
		int simRounds=blanket.getIntOption("-sim-rounds", 1);
		List<Integer> simSelectionTrials=blanket.getIntOptions("-sim-selection-trials", Arrays.asList(10));
		List<Integer> simBlockTrials=blanket.getIntOptions("-sim-block-trials", Arrays.asList(5));
		List<Double> simEntityBias=blanket.getDoubleOptions("-sim-entity-bias", Arrays.asList(0.5));
		boolean print=blanket.getBooleanOption("-sim-print");
		if(print) Interaction.prettyPrint(nEntities, "TOTAL # OF ENTITIES");
		for(Integer selectionTrials:simSelectionTrials){
			for(Integer blockTrials:simBlockTrials){
				for(Double entityBias:simEntityBias){
					this.selectionTrials=selectionTrials;
					this.blockTrials=blockTrials;
					this.entityBias=entityBias;
					double sumLaps=0.0;
					double sumSquares=0.0;
					for(int round=0;round<simRounds;round++){
						int goal=sam.sample();
						if(print) Interaction.prettyPrint(Integer.toString(goal), "GOAL");
						String entityBlock=Interaction.attachEntityPrefix(goal);
						int lap=0;
						while(true){
							List<String> best=optimize();
							if(print){
								Interaction.prettyPrint(Integer.toString(lap), "LAP");
								prettyPrint();
								Interaction.prettyPrint(best, "SELECTION");
							}
							// The round ends once the goal's own block is reachable from the card
							// shown.
							Map<String, Double> choices=getChoices(best, entityBlock, entityBlocks.get(goal));
							if(choices.containsKey(entityBlock)){
								if(print) Interaction.prettyPrint(entityBlock, "SELECTED");
								sumLaps+=lap;
								sumSquares+=lap*lap;
								history.clear();
								prefs.clear();
								prefs.addAll(initialPrefs);
								for(int i=0;i<nEntities;i++){
									List<String> blocks=entityBlocks.get(i);
									blocks.clear();
									blocks.addAll(initialEntityBlocks.get(i));
								}
								blockEntities=initialBlockEntities;
								break;
							}
							List<String> choiceBlocks=new ArrayList<String>(choices.keySet());
							// The simulated user picks among the offered blocks in proportion to
							// their probabilities.
							Sample choiceSam=new Sample(choices.values());
							String selectedBlock=choiceBlocks.get(choiceSam.sample());
							if(print) Interaction.prettyPrint(selectedBlock, "SELECTED");
							augmentHistory(best, selectedBlock);
							getPrefs(best, selectedBlock);
							prepareLists();
							lap++;
						}
					}
					sumLaps/=simRounds;
					// Population standard deviation from the mean of squares: laps 1 and 3 give
					// mean 2 and sqrt(5 - 4) = 1.
					sumSquares=Math.sqrt(sumSquares/simRounds-sumLaps*sumLaps);
					System.out.println(Integer.toString(selectionTrials)+"\t"+Integer.toString(blockTrials)+"\t"+Double.toString(entityBias)+"\t"+Double.toString(sumLaps)+"\t"+Double.toString(sumSquares));
				}
			}
		}
	}	
	public Navigation(Blanket blanket, App app){
		super(blanket, app);
	}
}
