// Replacement for the mdm-shared library type com.garnolor.mdm.shared.IMatcher.
package com.garnolor.mdm.shared;

/**
 * Finds the successive matches of a pattern in an input text.
 */
public interface IMatcher {

    /**
     * Starts matching the regular expression against the input.
     */
    void init(String input, String regex);

    /**
     * Moves to the next match; false when there is none.
     */
    boolean nextMatch();

    /**
     * Text of a group of the current match; group 0 is the whole match.
     */
    String group(int group);

    /**
     * Index of the first character of the current match.
     */
    int start();

    /**
     * Index after the last character of the current match.
     */
    int end();
}
