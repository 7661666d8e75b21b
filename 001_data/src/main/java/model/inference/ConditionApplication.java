/*
 * Outcomes of applying a condition: success, failure, or not applicable.
 */
package model.inference;

public enum ConditionApplication {
	SUCCESS,FAILURE,UNAPPLICABLE;

}
