/*
 * Lists three hill-climbing variants: GREEDY, GLOBAL and RANDOM.
 */
package model.inference.hc;

public enum HillClimbingKind {GREEDY, GLOBAL, RANDOM}
