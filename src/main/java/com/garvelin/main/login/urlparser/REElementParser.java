/*
 * A tree node that accepts any segment fully matching a regular expression. Before normal parsing
 * continues, it stores that segment under a fixed parameter name, replacing any query parameter of
 * the same name.
 */
package com.garvelin.main.login.urlparser;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class REElementParser extends ElementParser {

    private String parameterName;
    private Pattern pattern;

    public REElementParser(String parameterName, String pattern) {
        this.parameterName = parameterName;
        this.pattern = Pattern.compile(pattern);
    }

    @Override
    public DeepLinkResult parse(ParseState state, String element, List<String> remainder) {
        state.parameters.put(parameterName, element);
        return super.parse(state, element, remainder);
    }
    
    @Override
    public boolean canReceive(String element) {
        final Matcher m = pattern.matcher(element);
        // matches requires the whole segment to fit the pattern, so [\w-]+ accepts abc-1 but
        // rejects abc.1.
        return m.matches();
    }
    
    @Override
    public String toString() {
        return super.toString() + " "+ parameterName + "=\"" + pattern + "\"";
    }
}
