package data.condition;

import data.catalog.Catalog;
import data.feature.Feature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.parameter.NumericShiftFunction;
import data.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Predicate;

import model.inference.ConditionApplication;

import org.jdom2.Element;

import util.GlobalRandom;

/**
 * Class that represents a condition on the value taken by an instance,
 * composed with a feature, an interval (defined by 2 values: upper bound and
 * lower bound)
 *
 */
public class FilterInterval extends FilterFeature {

	/**
	 * Lower bound of the interval
	 */
    protected Value valueLow;

    /**
	 * Upper bound of the interval
	 */
    protected Value valueHigh;

    /**
     * Kind of the condition (0 = infinite lower bound, 1 = infinite upper bound,
     * 2 = both bounds chosen among the values)
     *
     */
    protected int kind = 2;


    /***********************************************************************************************/
	/**************************************** CONSTRUCTORS *****************************************/
    /***********************************************************************************************/

	/**
	 * Create the condition with a specific feature, low bound value and high bound value
	 * If val1 is larger than val2, they are inverted
	 * @param feat feature used in condition
	 * @param val1 first value used for interval
	 * @param val2 second value used for interval
	 */
    public FilterInterval(final SingleValueFeature feat, final Value val1, final Value val2) {
        // Bounds are reordered so valueLow is never above valueHigh. Equal values give [v; v[,
        // which no value satisfies.
        super();
        this.feature = feat;
        if(val1.compareTo(val2)>0) {
        	this.valueLow = val2;
        	this.valueHigh = val1;
        }
        else {
        	this.valueLow = val1;
        	this.valueHigh = val2;
        }
    }
    
    /**
     * Create the condition with a specific feature, a shift, low bound value and high bound value
	 * If val1 is larger than val2, they are inverted
     * @param feat feature used in condition
     * @param sh can be used later to shift instances' value (with a negative or positive numeric value)
     * @param val1 first value used for interval
	 * @param val2 second value used for interval
     */
    public FilterInterval(final SingleValueFeature feat, final NumericShiftFunction sh, final Value val1, final Value val2) {
        // Same ordering rule as the constructor without a shift. The given shift goes to the
        // superclass instead of the default one.
        super(sh);
        this.feature = feat;
        if(val1.compareTo(val2)>0) {
        	this.valueLow = val2;
        	this.valueHigh = val1;
        }
        else {
        	this.valueLow = val1;
        	this.valueHigh = val2;
        }
    }
    
    /**
	 * Create a condition from XML description
	 * @param condEl XML element representing the condition
	 * @param cat catalog associated with the problem (might be used in creating feature of condition)
	 */
	public FilterInterval(final Element condEl, final Catalog cat) {
		// The bounds are parsed as doubles, so a non-numeric attribute throws, and a missing child
		// element fails on the null from getChild. The kind is not read, so the condition keeps
		// kind 2 even when a bound is infinite.
		this(Feature.fromXML(condEl.getChild("feature"), cat),
				new Value(new Double(condEl.getChild("rhs").getChild("interval").getAttributeValue("val1"))),
				new Value(new Double(condEl.getChild("rhs").getChild("interval").getAttributeValue("val2"))));
	}

    
    /************************************************************************************************/
	/*************************************** GETTERS - SETTERS **************************************/
    /************************************************************************************************/

    /**
     * Set value of the lower bound of the interval
     * @param val value
     */
    public void setValueLow(final Value val) {
        this.valueLow = val;
    }

    /**
     * Set value of the upper bound of the interval
     * @param val value
     */
    public void setValueHigh(final Value val) {
        this.valueHigh = val;
    }


    /**
     * The feature and the shift are cloned, but the bound values are shared with this condition.
     * The kind is copied.
     */
    @Override
	public FilterInterval cloneCondition() {
        final FilterInterval res = new FilterInterval(this.feature.clone(), this.shift.clone(), this.valueLow, this.valueHigh);
        res.kind = this.kind;
        return res;
    }

    /**
     *
     * @return String representing the condition
     */
    @Override
    public String toString() {
        // The notation [low; high[ matches the test in filter and apply: the lower bound is
        // included and the upper one excluded.
        return this.feature.toString() + " in [" + this.valueLow.toString() + "; " + this.valueHigh.toString() + "[";
    }

    /**
     * Return lower bound of interval used in condition
     * @return lower bound of interval used in condition
     */
    public Value getValueLow() {
        return this.valueLow;
    }

    /**
     * Return upper bound of interval used in condition
     * @return upper bound of interval used in condition
     */
    public Value getValueHigh() {
        return this.valueHigh;
    }

    /*************************************************************************************************/
    /******************************************* MUTATION ***********************************/
    /*************************************************************************************************/

    /**
     * Move the upper bound value for a given number of value in the set of possible values
     * @param possibleValues array of possible values
     * @param depth number of values that the bound should be moved (0 = no change)
     * @return boolean indicating if move was a success
     */
    private boolean moveRightUpperBound(final ArrayList<Value> possibleValues, final int depth) {
		// Refused with false when kind is 1, since the upper bound is then fixed at positive
		// infinity. possibleValues must be sorted ascending for the search.
		boolean res = false;
		
		if(this.kind != 1) {
			// We find the index on the upper bound element 
			int iFirst = 0;
	     	int iLast = possibleValues.size()-1;
	     	int iMiddle = 0, comp = 0, indexCurrent = 0, candidateIndex = 0;
	     	boolean found = false;
	
	        while( (iFirst < iLast) && !found) {
				iMiddle = (iFirst + iLast) / 2;
				comp = (possibleValues.get(iMiddle)).compareTo(this.valueHigh);
				found = (comp == 0);
				if (comp < 0) {
				   iFirst = iMiddle + 1;
				} 
				else {
				   iLast = iMiddle - 1;
				}
			}
            indexCurrent = found ? iMiddle : (iFirst + iLast) / 2;
			    
	        // The target is clamped to the last index, so the result is false when the bound
	        // cannot go further right or depth is 0.
	        candidateIndex = Math.min(indexCurrent+depth, possibleValues.size()-1);
			res = indexCurrent != candidateIndex;
			this.valueHigh = possibleValues.get(candidateIndex);

		}

		return res;
	}
    
    /**
     * Move the upper bound value for a given number of value in the set of possible values
     * @param possibleValues array of possible values
     * @param depth number of values that the bound should be moved (0 = no change)
     * @return boolean indicating if move was a success
     */
    private boolean moveLeftUpperBound(final ArrayList<Value> possibleValues, final int depth) {
		boolean res = false;
		
		// For kind 1 the upper bound stays at positive infinity and the move is refused with
		// false.
		if(this.kind != 1) {

	    	// We find the index on the upper bound element 
	    	int iFirst = 0;
	    	int iLast = possibleValues.size()-1;
	    	int iMiddle = 0, comp = 0, indexCurrent = 0, candidateIndex = 0;
	    	boolean found = false;

	        while( (iFirst < iLast) && !found ) {
		        iMiddle = (iFirst + iLast) / 2;
		        comp = (possibleValues.get(iMiddle)).compareTo(this.valueHigh);
		        found = (comp == 0);
		        if (comp<0) {
		        	iFirst = iMiddle+1;
		        } 
		        else {
		           iLast = iMiddle - 1;
		        }
			}
	        indexCurrent = found ? iMiddle : (iFirst + iLast) / 2;

	        // Clamped to index 0, so no move is reported when the bound is already leftmost or
	        // depth is 0.
	        candidateIndex = Math.max(indexCurrent-depth, 0);
			res = indexCurrent != candidateIndex;
			this.valueHigh = possibleValues.get(candidateIndex);
		}

		return res;
	}
    
    /**
     * Move the lower bound value for a given number of value in the set of possible values
     * @param possibleValues array of possible values
     * @param depth number of values that the bound should be moved (0 = no change)
     * @return boolean indicating if move was a success
     */
	private boolean moveRightLowerBound(final ArrayList<Value> possibleValues, final int depth) {
		boolean res = false;
		
		// For kind 0 the lower bound is fixed at negative infinity and cannot move.
		if(this.kind != 0) {
			// We find the index on the lower bound element 
			int iFirst = 0;
	     	int iLast = possibleValues.size()-1;
	     	int iMiddle = 0, comp = 0, indexCurrent = 0, candidateIndex = 0;
	     	boolean found = false;
	
	        while( (iFirst < iLast) && !found) {
				iMiddle = (iFirst + iLast) / 2;
				comp = (possibleValues.get(iMiddle)).compareTo(this.valueLow);
				found = (comp == 0);
				if (comp < 0) {
				   iFirst = iMiddle + 1;
				} 
				else {
				   iLast = iMiddle - 1;
				}
			}
            indexCurrent = found ? iMiddle : (iFirst + iLast) / 2;
			    
	        // Clamped to the last index; the result is false when nothing changes.
	        candidateIndex = Math.min(indexCurrent+depth, possibleValues.size()-1);
			res = indexCurrent != candidateIndex;
			this.valueLow = possibleValues.get(candidateIndex);
		}

		return res;
	}
    
    /**
     * Move the lower bound value for a given number of value in the set of possible values
     * @param possibleValues array of possible values
     * @param depth number of values that the bound should be moved (0 = no change)
     * @return boolean indicating if move was a success
     */
    private boolean moveLeftLowerBound(final ArrayList<Value> possibleValues, final int depth) {
		boolean res = false;
		
		// For kind 0 the lower bound is fixed at negative infinity, so false is returned.
		if(this.kind != 0) {
	    	// We find the index on the lower bound element 
	    	int iFirst = 0;
	    	int iLast = possibleValues.size()-1;
	    	int iMiddle = 0, comp = 0, indexCurrent = 0, candidateIndex = 0;
	    	boolean found = false;

	        while( (iFirst < iLast) && !found ) {
		        iMiddle = (iFirst + iLast) / 2;
		        comp = (possibleValues.get(iMiddle)).compareTo(this.valueLow);
		        found = (comp == 0);
		        if (comp<0) {
		        	iFirst = iMiddle+1;
		        } 
		        else {
		           iLast = iMiddle-1;
		        }
			}
	        indexCurrent = found ? iMiddle : iLast;
			    
	        // Clamped to index 0; the result is false when nothing changes.
	        candidateIndex = Math.max(indexCurrent-depth, 0);
			res = indexCurrent != candidateIndex;
			this.valueLow = possibleValues.get(candidateIndex);
		}

		return res;
	}
    
    @Override
	public HashMap<NumericShiftFunction, double[]> getShifts(final ArrayList<Value> vals, final Catalog cat) {
		// Superclass shifts are added first, so this shift replaces any entry the superclass put
		// under the same key.
		final HashMap<NumericShiftFunction, double[]> res = new HashMap<NumericShiftFunction, double[]>();
		res.putAll(super.getShifts(vals, cat));
		// The shift is bound to this condition's feature before its range is stored.
		this.shift.setFeature(this.feature);
		// With no values there is no range, so only the superclass shifts are returned.
		if(!vals.isEmpty()) {
			res.put(this.shift, this.feature.range(vals, cat));
		}
		return res;
	}

    /**
     * Randomly choose the kind of the interval and its bounds among the given values
     * @param arrayValues possible values for the bounds
     * @return false if no value is available
     */
    public boolean initialize(final ArrayList<Value> arrayValues) {

        // Returns false and leaves the condition unchanged when arrayValues is empty.
        boolean res = true;

        if(arrayValues.isEmpty()) res = false;
        else {
            // Case 0 gives kind 0 and case 1 gives kind 1, each with probability 1/4. Cases 2 and
            // 3 both give kind 2, with probability 1/2.
            final int caseChosen = GlobalRandom.instance().nextInt(4);

            if(caseChosen==0) {
                this.kind = 0;
                this.valueLow = new Value(Double.NEGATIVE_INFINITY);
                int n = arrayValues.size();
                final int chosen1 = GlobalRandom.instance().nextInt(n);
                this.valueHigh = arrayValues.get(chosen1);
            }
            else if(caseChosen==1) {
                this.kind = 1;
                this.valueHigh = new Value(Double.POSITIVE_INFINITY);
                int n = arrayValues.size();
                final int chosen1 = GlobalRandom.instance().nextInt(n);
                this.valueLow = arrayValues.get(chosen1);
            }
            else {
                this.kind = 2;
                // This branch modifies the caller's list: infinities are added at both ends and
                // the first drawn value is removed.
                arrayValues.add(new Value(Double.POSITIVE_INFINITY));
                arrayValues.add(0, new Value(Double.NEGATIVE_INFINITY));
                final int chosen1 = GlobalRandom.instance().nextInt(arrayValues.size());
                final Value v1 = arrayValues.get(chosen1);
                arrayValues.remove(chosen1);
                // Once one bound is infinite, the infinities are removed so the second bound is
                // finite; a kind 2 interval has at most one infinite bound. Example: [1, 2, 3] is
                // padded to [-inf, 1, 2, 3, +inf], and drawing -inf leaves [1, 2, 3] for the
                // second bound.
                if( v1.getNumericValue().isInfinite() &&  arrayValues.size()>1) {
                    arrayValues.remove(new Value(Double.NEGATIVE_INFINITY));
                    arrayValues.remove(new Value(Double.POSITIVE_INFINITY));
                }
                final int chosen2 = GlobalRandom.instance().nextInt(arrayValues.size());
                final Value v2 = arrayValues.get(chosen2);
                // Ordering the two draws keeps valueLow at most valueHigh. A duplicate in the list
                // can yield equal bounds, an interval that matches nothing.
                if(v1.compareTo(v2) < 0) {
                    this.valueLow = v1;
                    this.valueHigh = v2;
                }
                else {
                    this.valueHigh = v1;
                    this.valueLow = v2;
                }

            }
        }
        return res;
    }

    /**
     * Move one or both bounds, after adding infinite values around the possible values
     * @param possibleValues sorted possible values
     * @param mk kind of move (1 to 8)
     * @param maxLevel number of values that the bounds should be moved
     * @return boolean indicating if move was a success
     */
    public boolean applyMove(final ArrayList<Value> possibleValues, final int mk, final int maxLevel) {

        // The caller's list is padded with both infinities on every call, so repeated calls on one
        // list keep adding them. possibleValues must be sorted ascending.
        possibleValues.add(new Value(Double.POSITIVE_INFINITY));
        possibleValues.add(0, new Value(Double.NEGATIVE_INFINITY));

        boolean res = true;

        // Codes 1 and 2 move the lower bound left and right, 3 and 4 the upper bound left and
        // right, and 5 to 8 move both. In 5 to 8 the second move runs only if the first one
        // succeeded, because of &&. Any other mk changes nothing and returns true.
        if(mk==1) res = moveLeftLowerBound(possibleValues, maxLevel);
        else if( mk == 2 ) res = moveRightLowerBound(possibleValues, maxLevel);
        else if( mk == 3 ) res = moveLeftUpperBound(possibleValues, maxLevel);
        else if( mk == 4 ) res = moveRightUpperBound(possibleValues, maxLevel);
        else if( mk == 5 ) res = moveRightLowerBound(possibleValues, maxLevel) &&
                moveRightUpperBound(possibleValues, maxLevel);
        else if( mk == 6 ) res = moveLeftLowerBound(possibleValues, maxLevel) &&
                moveLeftUpperBound(possibleValues, maxLevel);
        else if( mk == 7 ) res = moveRightLowerBound(possibleValues, maxLevel) &&
                moveLeftUpperBound(possibleValues, maxLevel);
        else if( mk == 8 ) res = moveLeftLowerBound(possibleValues, maxLevel) &&
                moveRightUpperBound(possibleValues, maxLevel);


        return res;
    }

    /**
     * Randomly choose the kind of the interval and its bounds among the given values
     * @param arrayValues possible values for the bounds
     * @param rt random generator
     * @return false if no value is available
     */
    public boolean initialize(final ArrayList<Value> arrayValues, final Random rt) {

        // Same as initialize(ArrayList), but draws from rt instead of GlobalRandom, and modifies
        // arrayValues in the same way for kind 2.
        boolean res = true;

        if(arrayValues.isEmpty()) res = false;
        else {
            final int caseChosen = rt.nextInt(4);

            if(caseChosen==0) {
                this.kind = 0;
                this.valueLow = new Value(Double.NEGATIVE_INFINITY);
                final int n = arrayValues.size();
                final int chosen1 = rt.nextInt(n);
                this.valueHigh = arrayValues.get(chosen1);
            }
            else if(caseChosen==1) {
                this.kind = 1;
                this.valueHigh = new Value(Double.POSITIVE_INFINITY);
                final int n = arrayValues.size();
                final int chosen1 = rt.nextInt(n);
                this.valueLow = arrayValues.get(chosen1);
            }
            else {
                this.kind = 2;
                arrayValues.add(new Value(Double.POSITIVE_INFINITY));
                arrayValues.add(0, new Value(Double.NEGATIVE_INFINITY));
                final int chosen1 = rt.nextInt(arrayValues.size());
                final Value v1 = arrayValues.get(chosen1);
                arrayValues.remove(chosen1);
                if( v1.getNumericValue().isInfinite() && arrayValues.size()>1) {
                    arrayValues.remove(new Value(Double.NEGATIVE_INFINITY));
                    arrayValues.remove(new Value(Double.POSITIVE_INFINITY));
                }
                final int chosen2 = rt.nextInt(arrayValues.size());
                final Value v2 = arrayValues.get(chosen2);
                if(v1.compareTo(v2) < 0) {
                    this.valueLow = v1;
                    this.valueHigh = v2;
                }
                else {
                    this.valueHigh = v1;
                    this.valueLow = v2;
                }

            }
        }
        return res;
    }

    /**
     * Build the neighbour conditions obtained by moving one bound by the given depth
     * @param possibleValues possible values for the bounds
     * @param depth number of values that the bound should be moved
     * @return list of neighbour conditions
     */
    public ArrayList<FilterInterval> localMoves(final TreeSet<Value> possibleValues, final int depth) {

        // At most four neighbours: the lower bound moved left or right, and the upper bound moved
        // left or right.
        final ArrayList<FilterInterval> res = new ArrayList<>(4);

        if( this.kind == 2 ) {
            // Only kind 2 adds the infinities, into the caller's set, so a finite bound can move
            // out to an infinite one. The set ignores duplicates.
            possibleValues.add(new Value(Double.NEGATIVE_INFINITY));
            possibleValues.add(new Value(Double.POSITIVE_INFINITY));
        }

        final ArrayList<Value> arrayValues = new ArrayList<>(possibleValues);

        Value closestLL = null;
        Value closestLR = null;
        Value closestUL = null;
        Value closestUR = null;
        int indexCurrentLL = 0, indexCurrentLR = 0, indexCurrentUL = 0, indexCurrentUR = 0;
        int candidateIndexLL = 0, candidateIndexLR = 0, candidateIndexUL = 0, candidateIndexUR = 0;
        Value candidateElemLR = null, candidateElemUL = null;

        if( this.kind != 0 ) {
            // ceiling and floor both equal the bound when it is in the set. Otherwise they are its
            // neighbours above and below, so left moves start from above and right moves from
            // below. Example: values {1, 3, 5}, valueLow 2, depth 1: ceiling 3 moves left to 1,
            // and floor 1 moves right to 3.
            closestLL = possibleValues.ceiling(this.valueLow);
            closestLR = possibleValues.floor(this.valueLow);

            indexCurrentLL = arrayValues.indexOf(closestLL);
            candidateIndexLL = Math.max(indexCurrentLL-depth, 0);

            if(indexCurrentLL != candidateIndexLL) {
                // Each neighbour is a clone, so this condition is left unchanged.
                final FilterInterval fiLL = this.cloneCondition();
                fiLL.setValueLow(arrayValues.get(candidateIndexLL));
                res.add(fiLL);
            }

            indexCurrentLR = arrayValues.indexOf(closestLR);
            candidateIndexLR = Math.min(indexCurrentLR+depth, arrayValues.size()-1);
            candidateElemLR = arrayValues.get(candidateIndexLR);
            // A lower bound moved right is kept only if it stays below valueHigh, so the neighbour
            // interval is not empty.
            if(indexCurrentLR != candidateIndexLR && candidateElemLR.compareTo(this.valueHigh) < 0) {
                final FilterInterval fiLR = this.cloneCondition();
                fiLR.setValueLow(candidateElemLR);
                res.add(fiLR);
            }
        }

        if( this.kind != 1 ) {
            closestUL = possibleValues.ceiling(this.valueHigh);
            closestUR = possibleValues.floor(this.valueHigh);

            indexCurrentUL = arrayValues.indexOf(closestUL);
            candidateIndexUL = Math.max(indexCurrentUL-depth, 0);
            candidateElemUL = arrayValues.get(candidateIndexUL);
            // Likewise, an upper bound moved left must stay above valueLow.
            if(indexCurrentUL != candidateIndexUL && candidateElemUL.compareTo(this.valueLow) > 0) {
                final FilterInterval fiUL = this.cloneCondition();
                fiUL.setValueHigh(candidateElemUL);
                res.add(fiUL);
            }

            indexCurrentUR = arrayValues.indexOf(closestUR);
            candidateIndexUR = Math.min(indexCurrentUR+depth, arrayValues.size()-1);
            if(indexCurrentUR != candidateIndexUR) {
                final FilterInterval fiUR = this.cloneCondition();
                fiUR.setValueHigh(arrayValues.get(candidateIndexUR));
                res.add(fiUR);
            }
        }

        return res;
    }

    /**
     * Move one bound to a random value, the kind of move depending on the kind of the interval
     * @param possibleValues possible values for the bounds
     * @param move kind of move
     * @param rt random generator
     */
    public void applyRandomMove(final TreeSet<Value> possibleValues, final int move, final Random rt) {

        int chosen=0;

        // For kind 2: move 1 sends the lower bound left, 2 right, 3 the upper bound left, 4 right.
        // Kind 1 moves only the lower bound and kind 0 only the upper bound, odd to the left and
        // even to the right. A kind 2 move outside 1 to 4 changes nothing.
        if((this.kind==1 && move%2==1) || (this.kind==2 && move==1)) {
            // Candidates lie strictly below valueLow, and kind 2 also offers negative infinity.
            // For kind 1 with no value below valueLow, the bound is left as is.
            final ArrayList<Value> possValsArray = new ArrayList<>(possibleValues.headSet(this.valueLow, false));
            if(this.kind==2) possValsArray.add( new Value(Double.NEGATIVE_INFINITY));
            if(!possValsArray.isEmpty()) {
                chosen = rt.nextInt(possValsArray.size());
                this.valueLow = possValsArray.get(chosen);
            }
        }
        else if((this.kind==1 && move%2==0) || (this.kind==2 && move==2)) {
            // Only values strictly between the bounds, so the interval stays non-empty. With none,
            // the bound is left as is.
            final ArrayList<Value> possValsArray = new ArrayList<>(possibleValues.subSet(this.valueLow, false,
                    this.valueHigh, false));
            if(!possValsArray.isEmpty()) {
                chosen = rt.nextInt(possValsArray.size());
                this.valueLow = possValsArray.get(chosen);
            }

        }
        else if((this.kind==0 && move%2==1) || (this.kind==2 && move==3)) {
            final ArrayList<Value> possValsArray = new ArrayList<>(possibleValues.subSet(this.valueLow, false,
                    this.valueHigh, false));
            if(!possValsArray.isEmpty()) {
                chosen = rt.nextInt(possValsArray.size());
                this.valueHigh = possValsArray.get(chosen);
            }

        }
        else if((this.kind==0 && move%2==0) || (this.kind==2 && move==4)) {
            // Candidates lie strictly above valueHigh, plus positive infinity for kind 2. For kind
            // 0 with no value above valueHigh, the bound is left as is.
            final ArrayList<Value> possValsArray = new ArrayList<>(possibleValues.tailSet(this.valueHigh, false));
            if(this.kind==2) possValsArray.add( new Value(Double.POSITIVE_INFINITY));
            if(!possValsArray.isEmpty()) {
                chosen = rt.nextInt(possValsArray.size());
                this.valueHigh = possValsArray.get(chosen);
            }
        }
    }
    
    /*************************************************************************************************/
	/***************************************** APPLICATION *******************************************/
    /*************************************************************************************************/


    @Override
	public Predicate<Value> filter(final Catalog cat) {
        // The bounds are read when the predicate runs, so later bound changes affect predicates
        // already handed out. Half-open test: [2; 5[ accepts 2 and rejects 5.
        return v -> {
    		final Value res = FilterInterval.this.feature.result(v, cat);
    		if(res.compareTo(FilterInterval.this.valueLow) >= 0 && res.compareTo(FilterInterval.this.valueHigh) < 0 ) {
        		return true;
    		}
    		else return false;
    	};
	}

    @Override
    public ConditionApplication apply(final Instance id, final Catalog cat) {
        // A result with no string value is UNAPPLICABLE; this check must come before the
        // comparisons.
        final Value mainRes = this.feature.result(id.getId(), cat);
        if(mainRes.getStringValue() == null) {
        	return ConditionApplication.UNAPPLICABLE;
        }
        else if(mainRes.compareTo(this.valueLow) >= 0 && mainRes.compareTo(this.valueHigh) < 0) {
            return ConditionApplication.SUCCESS;
        }
        else return ConditionApplication.FAILURE;
    }

    /**************************************************************************************************/
    /************************************* EXPORT **************************************/
    /*************************************************************************************************/


	@Override
	public Element toXMLElement() {
		// Mirrors the layout read by the XML constructor; the kind and the shift are not written.
		final Element el = new Element("condition");
		el.setAttribute("type", "interval");
		final Element featEl = new Element("feature");
		featEl.addContent(this.feature.toXMLElement());
		el.addContent(featEl);
		final Element rhs = new Element("rhs");
		final Element valEl = new Element("interval");
		valEl.setAttribute("val1", this.valueLow.getStringValue());
		valEl.setAttribute("val2", this.valueHigh.getStringValue());
		rhs.addContent(valEl);
		el.addContent(rhs);
		return el;
	}
}
