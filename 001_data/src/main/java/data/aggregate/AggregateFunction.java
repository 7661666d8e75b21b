package data.aggregate;

import data.aggregate.selection.PipeSelectionFilters;
import data.aggregate.sensitivity.Sensitivity;
import data.catalog.Catalog;
import data.condition.FilterFeature;
import data.feature.SingleValueFeature;
import data.kind.Kind;
import data.value.Value;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collector;

import org.jdom2.Element;

/**
 * SQL aggregate function
 * 
 */
public abstract class AggregateFunction<T> implements Collector<Value,T,Value>{
	/**
	 * The name of the function
	 */
	protected String name;

	/**
	 * The type of filter that can be applied
	 */
	protected Sensitivity sensitivity;
	
	/**
	 * The expected type of the input
	 */
	protected Kind funcTypeIn;
	
	/**
	 * The expected type of the output
	 */
	protected Kind funcTypeOut;
	
	
	/**
	 * True if the function has a feature as parameter
	 */
	protected boolean needsFeature;
	
	/**
	 * The values currently applied to the function
	 */
	protected ArrayList<Value> valuesApplied=new ArrayList<Value>();
	
	/**
	 * The value currently computed by the function
	 */
	protected Value resApplied=new Value(0.0);


	/**
	 * Applies the method on the given values
	 * @param s the array of values
	 * @return the value after application of the aggregate function
	 */
	public Value apply(ArrayList<Value> s) {
		// When the sensitivity rejects the input set, the function is not computed and the output
		// kind's replacement value is returned.
		if(sensitivity.canBeApplied(s)) return applyFunction(s);
		else return this.funcTypeOut.replacementValue();
	}

	/**
	 * Applies the method on the given values
	 * @param s the array of values
	 * @return the value after application of the aggregate function
	 */
	public abstract Value applyFunction(ArrayList<Value> s);
	
	/**
	 * Returns the value computed by the function
	 * @return the value
	 */
	public Value getResult() {
		// The same rule applies to the running result: the state of valuesApplied decides between
		// resApplied and the replacement value.
		if(sensitivity.canBeApplied(valuesApplied)){
			return resApplied;
		}else{
			return this.funcTypeOut.replacementValue();
		}
	}
	
	
	/**
	 * Function's name
	 */
	public String toString(){
		return this.name;
	}
	
	/**
	 * Name of the function
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Compares two aggregate functions
	 * @param af the aggregate function
	 * @return true if af has the same name that this object 
	 */
	public boolean equals(AggregateFunction<?> af){
		// Equality depends only on the name, which is also what hashCode uses.
		return af.getName().equals(this.name);
	}
	
	/**
	 * Only UNORDERED is reported and IDENTITY_FINISH is not, so the finisher always runs to turn
	 * the container into a Value.
	 */
	public Set<Characteristics> characteristics(){
		return EnumSet.of(Characteristics.UNORDERED);
		
	}
	
	/**
	 * Generates the aggregate function corresponding to the given name
	 * @param name the function name
	 * @return the aggregate function 
	 */
	public static AggregateFunction<?> aggregateFunctionByName(String name){
		// Returns null for an unknown name. "ratio" is built with no feature and no value.
		AggregateFunction<?> af=null;
		if(name.equals("count")) af=new Count();
		else if(name.equals("max")) af=new Max();
		else if(name.equals("min")) af=new Min();
		else if(name.equals("mean")) af=new Mean();
		else if(name.equals("sum")) af=new Sum();
		else if(name.equals("std")) af=new StandardDeviation();
		else if(name.equals("mode")) af=new Mode();
		else if(name.equals("median")) af=new Median();
		else if(name.equals("quartile1")) af=new Quartile1();
		else if(name.equals("quartile3")) af=new Quartile3();
		else if(name.equals("decile1")) af=new Decile1();
		else if(name.equals("decile9")) af=new Decile9();
		else if(name.equals("interquartile")) af=new InterquartileRange();
		else if(name.equals("proportion")) af=new Proportion();
		else if(name.equals("ratio")) af=new Ratio(null,null);
		
		return af;
	}
	
	/**
	 * True if the function is sensitive or not
	 * @return true if the function is sensitive
	 */
	public boolean isSensitive(){
		return this.sensitivity.isSensitive();
	}
	
	/**
	 * The protection required to answer a query using this function
	 * @param objSel The filter to apply to answer the query
	 * @return The minimum protection to apply
	 */
	public FilterFeature baseProtection(PipeSelectionFilters objSel){
		return this.sensitivity.getProtection(objSel);
	}
	
	/**
	 * The expected type of the input values
	 * @return the kind 
	 */
	public int getKindIn(){
		return this.funcTypeIn.getKind();
	}
	
	/**
	 * The expected type of the output value
	 * @return the kind 
	 */
	public int getKindOut(){
		return this.funcTypeOut.getKind();
	}
	
	public boolean isNeedsFeature(){
		return this.needsFeature;
	}
	
	/**
	 * Hashcode
	 */
	public int hashCode(){
		// Derived from the name, which keeps it consistent with equals.
		return this.name.hashCode();
	}
	
	
	/**
	 * Reads the "name" attribute. An unknown name yields null.
	 */
	public static AggregateFunction<?> fromXML(Element funElem, Catalog cat) {
		AggregateFunction<?> af=null;
		String nameFun=funElem.getAttributeValue("name");
		if(nameFun.equals("count")) af=new Count();
		else if(nameFun.equals("max")) af=new Max();
		else if(nameFun.equals("min")) af=new Min();
		else if(nameFun.equals("mean")) af=new Mean();
		else if(nameFun.equals("sum")) af=new Sum();
		else if(nameFun.equals("std")) af=new StandardDeviation();
		else if(nameFun.equals("mode")) af=new Mode();
		else if(nameFun.equals("median")) af=new Median();
		else if(nameFun.equals("quartile1")) af=new Quartile1();
		else if(nameFun.equals("quartile3")) af=new Quartile3();
		else if(nameFun.equals("decile1")) af=new Decile1();
		else if(nameFun.equals("decile9")) af=new Decile9();
		else if(nameFun.equals("interquartile")) af=new InterquartileRange();
		else if(nameFun.equals("proportion")) af=new Proportion();
		else if(nameFun.startsWith("ratio")){
			// A ratio name is expected as "ratio_<feature>_<value>". For example, "ratio_age_30"
			// gives feature "age" and value "30". Fewer than three parts throws
			// ArrayIndexOutOfBoundsException.
			String[] split=nameFun.split("_");
			af=new Ratio((SingleValueFeature)cat.getFeatureByName(split[1]),new Value(split[2]));
		}
		return af;
	}

}
