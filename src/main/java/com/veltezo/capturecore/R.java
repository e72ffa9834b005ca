package com.veltezo.capturecore;

/**
 * Placeholder R class for the library module.
 */
public final class R {
  private R() {}
}
