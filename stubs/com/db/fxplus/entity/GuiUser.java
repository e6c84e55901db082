/* Stand-in for the trading platform's GUI user profile: an opaque value handed from the user profile command to the rate manager. */
package com.db.fxplus.entity;

import java.io.Serializable;

public class GuiUser implements Serializable {

    private static final long serialVersionUID = 1L;
}
