/*
 * Lifecycle contract: Main starts an implementation, then stops it at JVM exit.
 */
package com.belnovik.kernel;

public interface Bootable {

  void startup();

  void shutdown();
}
