/*
 * Declares one task method, execute, taking no arguments and returning nothing.
 */
package com.talvevia.kia.ao2014.object;

public interface RetriableTask {
	public void execute();
}
