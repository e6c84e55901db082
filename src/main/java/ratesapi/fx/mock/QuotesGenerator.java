/*
 * Contract for a mock quote generator's lifecycle and quote destination.
 */
package ratesapi.fx.mock;

interface QuotesGenerator
{
    void start();

    void unsubscribe();
    void terminate();

    boolean isTerminated();

    void setListener(MockQuotesListener listener);
}
