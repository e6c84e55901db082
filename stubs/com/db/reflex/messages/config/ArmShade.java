/* Stand-in for the Reflex ARM shade message: the shade of a pair's price in pips (the odd pip). */
package com.db.reflex.messages.config;

public class ArmShade {

    private final int oddPip;

    public ArmShade(int oddPip) {
        this.oddPip = oddPip;
    }

    public int getOddPip() {
        return oddPip;
    }

    public String toString() {
        return "ArmShade[oddPip=" + oddPip + "]";
    }
}
