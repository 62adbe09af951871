/*
 * The severity levels a Problem carries; its toString prints them as in "ERROR: ...".
 */
package at.draverel.toolkit.problem;

public enum ProblemSeverity {
	ERROR, WARNING, INFO
}
