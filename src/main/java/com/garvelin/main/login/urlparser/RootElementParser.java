/*
 * A tree node that accepts every segment and inherits the default handle.
 */
package com.garvelin.main.login.urlparser;

public class RootElementParser extends ElementParser {

    @Override
    public boolean canReceive(String element) {
        return true;
    }

    @Override
    public String toString() {
        return "root";
    }

}
