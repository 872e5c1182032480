/*
 * Runs a plain browsing interface on top of Baseline, where each lap shows either a page of
 * entities or a page of tags. The selected code scrolls the current list, switches between the two
 * lists, or filters the entities by a chosen tag. The pin state is recalled at the start of each
 * lap and printed at the end together with the new selection. simulate drives the same moves with
 * a random user and prints the mean and standard deviation of laps needed to reach a goal entity.
 */
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Simplex extends Baseline{
	private static final int entityTagSwitch=105;
	private static final int tagEntitySwitch=111;
	protected void initialLap() throws IOException{
		super.initialLap();
		launchEntities();
		printEntities();
		getTags();
		printTags();
		launchPin();
		printPin();
		List<String> selection=getEntitiesSelection();
		printSelection(selection);
	}
	protected void subsequentLaps() throws IOException{
		super.subsequentLaps();
		int selected=blanket.getIntOption("-selected", -1);
		if(sessionPath==null || selected<0) return;
		recallPin();
		List<String> selection=null;
		// 101/103 scroll the entities, 107/109 scroll the tags
		if(selected==entityScrollUp || selected==entityScrollDown || selected==tagEntitySwitch){
			recallEntities();
			if(selected==entityScrollDown) scrollDownEntities();
			else if(selected==entityScrollUp) scrollUpEntities();
			selection=getEntitiesSelection();
		}else if(selected==tagScrollUp || selected==tagScrollDown || selected==entityTagSwitch){
			recallTags();
			if(selected==tagScrollDown) scrollDownTags();
			else if(selected==tagScrollUp) scrollUpTags();
			selection=getTagsSelection();
		}else{
			recallEntities();
			recallTags();
			// Any other code is an offset into the tag page being shown; an offset past the last
			// tag just redisplays the entities.
			int ind=tagsStart+selected;
			if(ind<countTags){
				String selectedTag=tags.get(ind);
				// Filtering needs the raw data; the tags and pin are then rebuilt from the
				// filtered entities and saved for the next lap.
				recallRawInfo();
				filterEntities(selectedTag);
				printEntities();
				getTags();
				printTags();
				launchPin();
			}
			selection=getEntitiesSelection();
		}
		printPin();
		printSelection(selection);
	}
	protected void simulate() throws IOException{
		super.simulate();
		if(nEntities==0) return;
		int simRounds=blanket.getIntOption("-sim-rounds", 1);
		// Probabilities that the simulated user keeps scrolling the current list rather than
		// switching to the other one.
		double entityInertia=blanket.getDoubleOption("-entity-inertia", 0.9);
		double tagInertia=blanket.getDoubleOption("-tag-inertia", 0.6);
		launchEntities();
		// Starting lists are kept so each round can restore them and their counts.
		List<Integer> initialEntities=entities;
		getTags();
		List<String> initialTags=tags;
		launchPin();
		List<String> selection=getEntitiesSelection();
		List<String> initialSelection=selection;
		Sample sam=new Sample(prefs);
		Random dice=new Random();
		double sumLaps=0.0;
		double sumSquares=0.0;
		boolean print=blanket.getBooleanOption("-sim-print");
		if(print){
			Interaction.prettyPrint(nEntities, "TOTAL # OF ENTITIES");
			prettyPrintEntityBlocks();
		}
		for(int round=0;round<simRounds;round++){
			int goal=sam.sample();
			if(print) Interaction.prettyPrint(Integer.toString(goal), "GOAL");
			String entityBlock=Interaction.attachEntityPrefix(goal);
			boolean isShowingEntities=true;
			for(int lap=0;true;lap++){
				if(print){
					Interaction.prettyPrint(Integer.toString(lap), "LAP");
					prettyPrint();
					Interaction.prettyPrint(selection, "SELECTION");
				}
				Map<String, Double> choices=getChoices(selection, entityBlock, entityBlocks.get(goal));
				if(choices.containsKey(entityBlock)){
					if(print) Interaction.prettyPrint(entityBlock, "SELECTED");
					sumLaps+=lap;
					sumSquares+=lap*lap;
					entities=initialEntities;
					countEntities=entities.size();
					tags=initialTags;
					countTags=tags.size();
					launchPin();
					selection=initialSelection;
					break;
				}
				String choice=null;
				// Without a nextPage key the user picks among the offered blocks by probability,
				// filters by that choice and returns to the entity list.
				if(!choices.containsKey(nextPage)){
					List<String> choiceTags=new ArrayList<String>(choices.keySet());
					Sample choiceSam=new Sample(choices.values());
					choice=choiceTags.get(choiceSam.sample());
					filterEntities(choice);
					getTags();
					launchPin();
					selection=getEntitiesSelection();	
					isShowingEntities=true;				
				}else if(isShowingEntities){
					if(dice.nextDouble()<entityInertia){
						choice="ENTITIES SCROLL DOWN";
						scrollDownEntities();
						selection=getEntitiesSelection();	
					}else{
						choice="ENTITIES TAGS SWITCH";
						selection=getTagsSelection();
						isShowingEntities=false;	
					}
				}else{
					if(dice.nextDouble()<tagInertia){
						choice="TAGS SCROLL DOWN";
						scrollDownTags();
						selection=getTagsSelection();
					}else{
						choice="TAGS ENTITIES SWITCH";
						selection=getEntitiesSelection();
						isShowingEntities=true;
					}
				}
				if(print) Interaction.prettyPrint(choice, "SELECTED");
				
			}
		}
		sumLaps/=simRounds;
		// Population standard deviation of laps per round, from the mean of squares minus the
		// squared mean.
		sumSquares=Math.sqrt(sumSquares/simRounds-sumLaps*sumLaps);
		System.out.println(Double.toString(sumLaps)+"\t"+Double.toString(sumSquares));
	}
	public Simplex(Blanket blanket, App app){
		super(blanket, app);
	}
}
