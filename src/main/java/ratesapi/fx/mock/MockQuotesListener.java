/*
 * Callback that receives a Quotes snapshot; a subscription hands it to its generator.
 */
package ratesapi.fx.mock;

import ratesapi.fx.Quotes;

public interface MockQuotesListener {

	void onQuotes(Quotes quotes);

}
