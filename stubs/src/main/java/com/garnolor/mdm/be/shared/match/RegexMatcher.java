// Replacement for the mdm-be-shared library type com.garnolor.mdm.be.shared.match.RegexMatcher.
package com.garnolor.mdm.be.shared.match;

import com.garnolor.mdm.shared.IMatcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * IMatcher over java.util.regex.
 */
public class RegexMatcher implements IMatcher {

    private Matcher matcher;

    /**
     * @throws PatternSyntaxException when the expression is invalid
     */
    @Override
    public void init(String input, String regex) {
        matcher = Pattern.compile(regex).matcher(input);
    }

    @Override
    public boolean nextMatch() {
        return matcher.find();
    }

    @Override
    public String group(int group) {
        return matcher.group(group);
    }

    @Override
    public int start() {
        return matcher.start();
    }

    @Override
    public int end() {
        return matcher.end();
    }
}
