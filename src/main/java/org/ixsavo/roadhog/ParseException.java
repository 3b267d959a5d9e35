/*
 * Exception that carries only a message describing a parse failure.
 */
package org.ixsavo.roadhog;

public class ParseException extends java.lang.Exception {
    public ParseException(String s) {
        super(s);
    }
}
