/*
 * Stand-in for the phone number parser: thrown when a number can't be parsed.
 */
package com.google.b.a;

public class g extends Exception {
    public g(String message) {
        super(message);
    }
}
