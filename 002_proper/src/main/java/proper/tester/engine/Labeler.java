/*
 * Holds one shared set of labeling settings: a column, match and no-match labels, table and column
 * condition strings, a limit, and a per-depth cardinality array. Callers reach it through
 * getInstance and plain accessors; only the indexed cardinality accessors check bounds, against
 * the separately set depth.
 */
package proper.tester.engine;

import proper.tester.database.Column;

public class Labeler {
	private static Labeler instance = new Labeler();
	
	private Column labeledColumn;
	private String matchLabel;
	private String noMatchLabel;
	private String tableCondition;
	private String columnCondition;
	private int limitCondition;
	/**
	 * Indexed by depth level; the indexed accessors compare against the depth field, not the array
	 * length, so setDepth and setCardinality must be kept in agreement.
	 */
	private int []cardinality;
	private int depth;
	
	private Labeler() {
		
	}
	
	public static Labeler getInstance(){
		if(instance == null)
			instance = new Labeler();
		return instance;
	}
	
	public Column getLabeledColumn() {
		return labeledColumn;
	}
	public void setLabeledColumn(Column labeledColumn) {
		this.labeledColumn = labeledColumn;
	}
	public String getMatchLabel() {
		return matchLabel;
	}
	public void setMatchLabel(String matchLabel) {
		this.matchLabel = matchLabel;
	}
	public String getNoMatchLabel() {
		return noMatchLabel;
	}
	public void setNoMatchLabel(String noMatchLabel) {
		this.noMatchLabel = noMatchLabel;
	}
	public String getTableCondition() {
		return tableCondition;
	}
	public void setTableCondition(String tableCondition) {
		this.tableCondition = tableCondition;
	}
	public String getColumnCondition() {
		return columnCondition;
	}
	public void setColumnCondition(String columnCondition) {
		this.columnCondition = columnCondition;
	}
	public int getLimitCondition() {
		return limitCondition;
	}
	public void setLimitCondition(int limitCondition) {
		this.limitCondition = limitCondition;
	}
	public int[] getCardinality() {
		return cardinality;
	}
	public int getCardinalityAt(int depth){
		// With depth 3, getCardinalityAt(3) skips the array read and returns -1.
		int result = -1;
		if(depth<this.depth)
			result = cardinality[depth];
		return result;
	}
	public void setCardinality(int[] cardinality) {
		this.cardinality = cardinality;
	}
	public void setCardinalityAt(int depth, int value){
		// A write at an index of depth or beyond is dropped without notice.
		if(depth<this.depth)
			this.cardinality[depth] = value;
	}
	
	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}	
}
