/* Stand-in for the Reflex ARM cache: ARM shade and odd pip per pair code, ARM position per ccy code. */
package com.db.reflex.cache;

import com.db.reflex.messages.config.ArmPosition;
import com.db.reflex.messages.config.ArmShade;

public interface ArmCache {

    ArmShade getArmShade(String ccyPairCode);

    ArmPosition getArmPosition(String ccyCode);

    /** Shade of the pair in pips. */
    int getOddPip(String ccyPairCode);
}
