/* Stand-in for the trading platform's thread pool (registry "DefaultThreadPool"): opaque here (the project only passes it to the call wrapper). */
package com.db.tradingplus.common.threadpool;

public class ThreadPool {
}
