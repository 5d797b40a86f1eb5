// Stand-in for the Leanplum SDK's annotation Parser: the @Variable fields keep their defaults.
package com.leanplum.annotations;

public class Parser {

	public static void parseVariablesForClasses(Class<?>... classes) {
	}
}
