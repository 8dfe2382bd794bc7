/*
 * Turns one choice into the text shown beside its number in a menu.
 */
package com.ibm.cloudoe.cmdLine;

public interface ChoicePrinter<T> {
    public String getChoice(T choice);
}
