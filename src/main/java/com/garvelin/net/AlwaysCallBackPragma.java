package com.garvelin.net;

/**
 * It declares no methods, so an implementer gains only the type, which can be tested with
 * instanceof.
 */
public interface AlwaysCallBackPragma {
	//More or less a marker interface
}
