/*
 * Holds the program's entry point, whose main method currently performs no work.
 */
package org.priritra;

public class Main {
	
	public static void main(String[] args) throws Exception {
	}

}
