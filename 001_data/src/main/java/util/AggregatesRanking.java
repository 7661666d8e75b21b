package util;

import data.feature.AggregateFeature;
import data.feature.Feature;

import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;

import model.NodeSplit;

/**
 * Holds ordered pairs of aggregates and their associated BeamSplits. Implemented as a TreeMap of scores giving a List
 * of aggregates having this score. When a new couple (aggregate,BeamSplit) is added, it is possible to remove elements
 * considered sub-optimal (i.e with a lower score). One can also prune the set of possible aggregates (to avoid keeping
 * more aggregates than allowed in a beam), the excess of aggregates being removed at random
 *
 */
public class AggregatesRanking extends
		TreeMap<Double, ArrayList<Couple<AggregateFeature, NodeSplit>>> implements Cloneable {

	/**
	 * Ranking keys are scores and each value lists the aggregates at that score. Every aggregate
	 * appears at most once across all scores.
	 */
	private static final long serialVersionUID = 3334480469676555428L;
	private double threshold;
	private int beamSize;
	private boolean strict;

	/**
	 * Constructor with parameters
	 * 
	 * @param thresh
	 *            threshold used to keep or discard aggregates
	 * @param beam
	 *            maximal number of aggregates kepts, the excess of aggregate is discarded
	 * @param isStrict
	 *            true if only strictly better elements are kept
	 */
	public AggregatesRanking(double thresh, int beam, boolean isStrict) {
		super();
		threshold = thresh;
		beamSize = beam;
		strict = isStrict;
	}

	/**
	 * Constructor of a clone
	 * 
	 * @param source
	 *            ranking used to fill the clone
	 * @param thresh
	 *            threshold used to keep or discard aggregates
	 * @param beam
	 *            maximal number of aggregates kepts, the excess of aggregate is discarded
	 * @param isStrict
	 *            true if only strictly better elements are kept
	 */
	public AggregatesRanking(AggregatesRanking source, double thresh, int beam, boolean isStrict) {
		super(source);
		threshold = thresh;
		beamSize = beam;
		strict = isStrict;
	}

	/**
	 * Insert an AggregateFeature, its BeamSplit and its score in the ranking
	 * 
	 * @param toInsert
	 *            the new AggregateFeature and its BeamSplit
	 */
	public void insertInto(Couple<AggregateFeature, NodeSplit> toInsert) {
		// A first check is done. If the score is lower than the threshold, stop is true
		boolean stop = (!strict && toInsert.getRight().getScore() < threshold)
				|| (strict && toInsert.getRight().getScore() <= threshold);
		// A score rejected by the threshold is never added. Otherwise the element is added unless
		// an equal aggregate already sits at a higher or equal score.
		boolean mustAdd = !stop;
		// Scores are visited from best to worst, so the first equal aggregate met decides the
		// outcome. One at a higher or equal score blocks the insertion, and one at a lower score
		// is replaced.
		for (Double sc : descendingKeySet()) {
			// The clone is used not to try to reach a new list when a new element is added
			ArrayList<Couple<AggregateFeature, NodeSplit>> list = new ArrayList<Couple<AggregateFeature, NodeSplit>>(
					get(sc));
			// Once stop is set, lower scores are not inspected, so at most one equal aggregate is
			// removed per insertion.
			if (stop) {
				break;
			} else if (sc > toInsert.getRight().getScore()) {
				// If the iterated score is higher, the iterated list is
				// checked to see if
				// there is an "identical" aggregate

				for (Couple<AggregateFeature, NodeSplit> coup : list) {
					// if this has already been done and stop already
					// checked, no need to find new "identical" elements
					if (stop) {
						break;
					} else if (coup.getLeft().equals((Feature) toInsert.getLeft())) {
						stop = true;
						mustAdd = false;
					}
				}
			} else if (sc < toInsert.getRight().getScore()) {
				// If this score is inferior to the one of the element to
				// add, all
				// "identical" elements are removed from the Ranking and stop is true
				for (Couple<AggregateFeature, NodeSplit> coup : list) {
					if (stop) {
						break;
					} else if (coup.getLeft().equals((Feature) toInsert.getLeft())) {
						get(sc).remove(coup);
						stop = true;
					}

				}
			} else {
				// If the score is identical, it is first checked for an
				// "identical" element before adding the element
				for (Couple<AggregateFeature, NodeSplit> coup : list) {
					if (stop) {
						break;
					} else if (coup.getLeft().equals((Feature) toInsert.getLeft())) {
						stop = true;
						mustAdd = false;
					}
				}
			}
		}
		// If an element has been removed, check that there are still other elements with the current score
		// if not, delete the score from the ranking
		TreeSet<Double> keys = new TreeSet<Double>(keySet());
		// A copy of the keys is iterated because removing from the map while iterating its own key
		// set throws ConcurrentModificationException.
		for (Double sc : keys) {
			if (get(sc).isEmpty()) {
				remove(sc);
			}
		}

		if (mustAdd) {
			if (!containsKey(toInsert.getRight().getScore())) {
				put(toInsert.getRight().getScore(), new ArrayList<Couple<AggregateFeature, NodeSplit>>());
			}
			get(toInsert.getRight().getScore()).add(toInsert);
		}
	}

	/**
	 * Merges a ranking in the current one
	 * 
	 * @param other
	 *            ranking to merges
	 */
	public void merge(TreeMap<Double, ArrayList<Couple<AggregateFeature, NodeSplit>>> other) {
		// Each element goes through insertInto, so the threshold and duplicate rules of this
		// ranking apply to the merged elements.
		for (Double sc : other.descendingKeySet()) {
			for (Couple<AggregateFeature, NodeSplit> coup : other.get(sc)) {
				insertInto(coup);
			}
		}
	}

	/**
	 * Keeps only the first beamSize aggregates of the ranking; when the last score bin kept exceeds the beam, its
	 * excess elements are discarded at random
	 */
	public void pruneBeam() {
		int count = 0;
		// The snapshot is iterated because remove(score) changes this map's keys. Its score lists
		// are the same objects, so bin sizes are read through get.
		AggregatesRanking snapshot = this.clone();
		for (Double score : snapshot.descendingKeySet()) {
			// Example with beamSize 5 and bins of 3, 4 and 2 elements from the best score down.
			// The first bin is kept whole (count 3), the second loses 3+4-5=2 random elements, and
			// the third bin is dropped.
			if (count >= beamSize) {
				remove(score);
			} else {
				int sizeBin = get(score).size();
				if (count + sizeBin > beamSize) {
					// If the size of the score bin is larger than the number
					// allowed at this point,
					// select randomly elements to remove
					Random rand = new Random();

					for (int i = 0; i < (count + sizeBin) - beamSize; i++) {
						// The size is re-read on each pass because every removal shrinks the list.
						// This uses its own unseeded Random, so a GlobalRandom seed does not make
						// the survivors reproducible.
						int toRemove = rand.nextInt(get(score).size());
						get(score).remove(toRemove);
					}
				}
				// The untrimmed bin size is added, so after a trimmed bin count is at least
				// beamSize and every lower score is removed.
				count += sizeBin;
			}
		}
	}

	@Override
	public AggregatesRanking clone() {
		// The clone keeps the same threshold, beam size and strictness, but it shares the score
		// lists with this ranking.
		return new AggregatesRanking(this, this.threshold, this.beamSize, this.strict);
	}

	/**
	 * Merges with modification the ranking for the next level
	 * 
	 * @param bestAggregatesNextLevel
	 *            ranking whose splits' features are inserted into the current one
	 */
	public void mergeUpper(AggregatesRanking bestAggregatesNextLevel) {
		for (Double sc : bestAggregatesNextLevel.descendingKeySet()) {
			for (Couple<AggregateFeature, NodeSplit> coup : bestAggregatesNextLevel.get(sc)) {
				Couple<AggregateFeature, NodeSplit> newCoup = new Couple<>(
						(AggregateFeature) (coup.getRight().getSplitCondition().getFeature()), coup.getRight());
				insertInto(newCoup);
			}
		}
	}

}
