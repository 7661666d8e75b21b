/*
 * Chooses a split for a tree node by pooling candidates from a guided random hill climb over the
 * aggregate bases and from direct splits on simple features. Each feature split comes from
 * SplitFinder, picked by opts.mode, and passes through updateBestSplits, which drops splits
 * rejected by any cancel criterion and keeps only those tied at the top score. chooseBestSplit
 * then narrows the pool to the highest score at or above the measure's minimum, then to the lowest
 * condition complexity, and breaks any remaining tie with the supplied random generator.
 */
package model.inference;

import data.Type;
import data.catalog.Catalog;
import data.feature.SimpleFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeMap;

import model.ModelOptions;
import model.NodeSplit;
import model.criterion.cancel.CancelCriterion;
import model.inference.hc.AggregateBase;
import model.inference.hc.GuidedHillClimbingRandom;

import util.GlobalRandom;

public class GuidedInference extends Inference {
	/**
	 * The constructor replaces this with its generator, which drives the feature shuffle and the
	 * final tie-break.
	 */
	Random rt=GlobalRandom.instance();
	private ArrayList<SimpleFeature> mfToUse;
	private ArrayList<AggregateBase> aggsToUse;
	
	public GuidedInference(ModelOptions opts,Random gr,ArrayList<SimpleFeature> sfToUse,
			ArrayList<AggregateBase> aggBaseToUse) {
		super(opts);
		rt=gr;
		mfToUse=new ArrayList<SimpleFeature>(sfToUse);
		aggsToUse=new ArrayList<AggregateBase>(aggBaseToUse);
	}

	public NodeSplit infer(Instances insts,Catalog cat) {
		ArrayList<NodeSplit> bestNodeSplits=new ArrayList<NodeSplit>();
		
		ArrayList<Value> ids=new ArrayList<Value>(insts.size());
		for(Instance inst:insts){
			ids.add(inst.getId());
		}
		
		GuidedHillClimbingRandom hc=new GuidedHillClimbingRandom(opts,rt,aggsToUse);
		// The hill-climbing result joins the pool without passing through updateBestSplits.
		NodeSplit ns=hc.run(insts, cat, cancels);
		if(ns!=null)
			bestNodeSplits.add(ns);
		
		//Splits on simple features; in a forest only a random sqrt-sized subset is tried
		ArrayList<SimpleFeature> sfsCopy=new ArrayList<SimpleFeature>(mfToUse);
		// Example: 10 features give nf=3; after shuffling, indices 9 down to 3 are removed,
		// leaving 3.
		if(opts.treesInForest>1 && !mfToUse.isEmpty()){
			int nf=(int)Math.floor(Math.sqrt(mfToUse.size()));
			Collections.shuffle(sfsCopy,rt);
			for(int i=mfToUse.size()-1;i>=nf;i--)
				sfsCopy.remove(i);
		}
		for(SimpleFeature sf:sfsCopy){
			Type typeOutput=sf.getTypeOut();
			// Kind 0 groups instances by each distinct feature value, a null result included, in a
			// hash map.
			if(typeOutput.getKind()==0){
				HashMap<Value,Instances> decomposition=new HashMap<Value,Instances>();
				for(Instance inst:insts){
					Value val=sf.result(inst.getId(), cat);
					if(!decomposition.containsKey(val))
						decomposition.put(val, new Instances());
					decomposition.get(val).add(inst);
				}
				NodeSplit bs=null;
				// An unrecognised mode leaves bs null, which updateBestSplits ignores.
				if(opts.mode.equals("classification"))
					bs=SplitFinder.inferNominalSplitOnNominalTarget(sf, decomposition, new Instances(), opts.complexity);
				else if(opts.mode.equals("regression"))
					bs=SplitFinder.inferNominalSplitOnNumericTarget(sf, decomposition, new Instances(), opts.complexity);
				updateBestSplits(bs, bestNodeSplits);
			} else if(typeOutput.getKind()==1){
				// Kind 1 sorts values in a TreeMap and sets instances with a null result apart in
				// noValue.
				TreeMap<Value,Instances> groups=new TreeMap<Value,Instances>();
				Instances noValue=new Instances();
				for(Instance inst:insts){
					Value val=sf.result(inst.getId(), cat);
					if(val==null)
						noValue.add(inst);
					else{
						if(!groups.containsKey(val))
							groups.put(val,new Instances());
						groups.get(val).add(inst);
					}
				}
				NodeSplit bs=null;
				if(opts.mode.equals("classification"))
					bs=SplitFinder.inferNumericSplitOnNominalTarget(sf, groups, noValue, opts.complexity);
				else if(opts.mode.equals("regression"))
					bs=SplitFinder.inferNumericSplitOnNumericTarget(sf, groups, noValue, opts.complexity);
				updateBestSplits(bs, bestNodeSplits);
			}
		}
		return chooseBestSplit(bestNodeSplits);
	}

	/**
	 * Returns true only when ns becomes the new sole best; an equal score adds ns unless a split
	 * with an equal condition is already kept, and the first entry must beat opts.m.getMin()
	 * strictly.
	 */
	private boolean updateBestSplits(NodeSplit ns, ArrayList<NodeSplit> bestNodeSplits) {
		boolean res=false;
		if(ns!=null){
			boolean cancelNow=false;
			for(CancelCriterion cancel:cancels){
				cancelNow=cancelNow || cancel.cancelCriterion(ns);
			}
			if(!cancelNow){
				double score=ns.getScore();
				if((bestNodeSplits.isEmpty() && score>opts.m.getMin()) ||
					(!bestNodeSplits.isEmpty() && score>=bestNodeSplits.get(0).getScore())){
					boolean toAdd=true;
					if(bestNodeSplits.isEmpty() || (!bestNodeSplits.isEmpty() && score>bestNodeSplits.get(0).getScore())){
						res=true;
						bestNodeSplits.clear();
					} else if(!bestNodeSplits.isEmpty()){
						for(NodeSplit cns:bestNodeSplits){
							if(!toAdd)
								break;
							toAdd=!cns.getSplitCondition().equals(ns.getSplitCondition());
						}
					}
					if(toAdd)
						bestNodeSplits.add(ns);
				}
			}
		}
		return res;
	}

	private NodeSplit chooseBestSplit(ArrayList<NodeSplit> bestNodeSplits) {
		ArrayList<NodeSplit> candidates=new ArrayList<NodeSplit>();
		// Splits scoring below the minimum are dropped here, which also filters the hill-climbing
		// result added unchecked.
		double bestScore=opts.m.getMin();
		for(NodeSplit ns:bestNodeSplits){
			if(ns.getScore()>=bestScore){
				if(ns.getScore()>bestScore){
					bestScore=ns.getScore();
					candidates.clear();
				}
				candidates.add(ns);
			}
		}
		ArrayList<NodeSplit> candidates2=new ArrayList<NodeSplit>();
		double bestComplexity=Double.MAX_VALUE;
		for(NodeSplit ns:candidates){
			double compl=ns.getSplitCondition().complexity();
			if(compl<=bestComplexity){
				if(compl<bestComplexity){
					bestComplexity=compl;
					candidates2.clear();
				}
				candidates2.add(ns);
			}
		}
		// Null when no split reaches the minimum score.
		if(candidates2.isEmpty())
			return null;
		else
			return candidates2.get(rt.nextInt(candidates2.size()));
	}
}
