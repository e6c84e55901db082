/* Stand-in for the Reflex sub-ladder config: the ordered rungs of one ladder variant. */
package com.db.reflex.messages.config;

public class SubLadder {

    private final LadderRung[] rungs;

    public SubLadder(LadderRung[] rungs) {
        this.rungs = rungs;
    }

    public LadderRung[] getRungs() {
        return rungs;
    }

    public int getRungCount() {
        return rungs.length;
    }

    public LadderRung getRung(int index) {
        return rungs[index];
    }
}
