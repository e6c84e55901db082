/* Stand-in for the trading platform's tokenized filter values: opaque here (the project only passes it on). */
package com.db.tradingplus.common.util;

public class TokenizedString {
}
