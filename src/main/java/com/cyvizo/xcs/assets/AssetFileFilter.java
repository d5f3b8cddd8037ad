/*
 * Predicate that returns true for each AssetFile it accepts.
 */
package com.cyvizo.xcs.assets;

public interface AssetFileFilter {
  boolean accept(AssetFile assets);
}
