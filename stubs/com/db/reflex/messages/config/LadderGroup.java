/* Stand-in for the Reflex ladder group config: a named ladder and its active sub-ladder. */
package com.db.reflex.messages.config;

public class LadderGroup {

    private final String name;
    private final SubLadder activeSubLadder;

    public LadderGroup(String name, SubLadder activeSubLadder) {
        this.name = name;
        this.activeSubLadder = activeSubLadder;
    }

    public String getName() {
        return name;
    }

    public SubLadder getActiveSubLadder() {
        return activeSubLadder;
    }
}
