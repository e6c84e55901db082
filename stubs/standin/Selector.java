/* Part of the stand-in trading server: evaluates a message selector over header attributes, of the
   form A='x' OR (B='y' AND C='z'). */
package standin;

import java.util.Map;

class Selector {

    private final String text;

    private int pos;

    private Selector(String text) {
        this.text = text;
    }

    /** True when the headers satisfy the selector; a null or empty selector takes everything. */
    static boolean matches(String selector, Map headers) {
        if (selector == null || selector.trim().length() == 0) {
            return true;
        }
        Selector s = new Selector(selector);
        boolean result = s.or(headers);
        s.skipSpaces();
        if (s.pos != s.text.length()) {
            throw new IllegalArgumentException("Bad selector at " + s.pos + ": " + selector);
        }
        return result;
    }

    private boolean or(Map headers) {
        boolean result = and(headers);
        while (keyword("OR")) {
            result = and(headers) | result;
        }
        return result;
    }

    private boolean and(Map headers) {
        boolean result = term(headers);
        while (keyword("AND")) {
            result = term(headers) & result;
        }
        return result;
    }

    /**
     * This stub reads only name='text' terms, unlike JMS message selectors, which also accept NOT,
     * LIKE, IN, BETWEEN, numeric literals and the other comparison operators; here any of those
     * forms throws IllegalArgumentException.
     */
    private boolean term(Map headers) {
        skipSpaces();
        if (text.charAt(pos) == '(') {
            pos++;
            boolean result = or(headers);
            expect(')');
            return result;
        }
        int start = pos;
        while (pos < text.length() && Character.isJavaIdentifierPart(text.charAt(pos))) {
            pos++;
        }
        String name = text.substring(start, pos);
        expect('=');
        expect('\'');
        int end = text.indexOf('\'', pos);
        String value = text.substring(pos, end);
        pos = end + 1;
        Object actual = headers.get(name);
        return actual != null && actual.toString().equals(value);
    }

    private boolean keyword(String word) {
        skipSpaces();
        if (text.regionMatches(true, pos, word, 0, word.length())) {
            pos += word.length();
            return true;
        }
        return false;
    }

    private void expect(char c) {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) {
            throw new IllegalArgumentException("Expected " + c + " at " + pos + ": " + text);
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') {
            pos++;
        }
    }
}
