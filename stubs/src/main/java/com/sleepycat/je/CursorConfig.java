// Stand-in for the embedded store's cursor settings (null takes the defaults).
package com.sleepycat.je;

public class CursorConfig {
}
