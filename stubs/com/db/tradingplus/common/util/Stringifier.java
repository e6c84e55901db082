/* Stand-in for the trading platform's toString helper: builds "Owner[name=value, ...]". */
package com.db.tradingplus.common.util;

import java.util.Arrays;

public final class Stringifier {

    private final StringBuffer text = new StringBuffer();
    private boolean empty = true;

    public Stringifier(Object owner) {
        String name = owner.getClass().getName();
        text.append(name.substring(name.lastIndexOf('.') + 1)).append('[');
    }

    public Stringifier add(String name, Object value) {
        String shown;
        if (value != null && value.getClass().isArray()) {
            // deepToString of a one-element wrapper renders any array, primitive or not.
            shown = Arrays.deepToString(new Object[] {value});
            shown = shown.substring(1, shown.length() - 1);
        } else {
            shown = String.valueOf(value);
        }
        if (!empty) text.append(", ");
        text.append(name).append('=').append(shown);
        empty = false;
        return this;
    }

    public Stringifier add(String name, boolean value) {
        return add(name, String.valueOf(value));
    }

    public Stringifier add(String name, double value) {
        return add(name, String.valueOf(value));
    }

    public Stringifier add(String name, long value) {
        return add(name, String.valueOf(value));
    }

    public String toString() {
        return text.toString() + ']';
    }
}
