// Stand-in for the embedded store's transaction settings (null takes the defaults).
package com.sleepycat.je;

public class TransactionConfig {
}
