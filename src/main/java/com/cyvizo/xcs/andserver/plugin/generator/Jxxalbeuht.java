/*
 * Empty final class declaring no fields, constructors or methods of its own.
 */
package com.cyvizo.xcs.andserver.plugin.generator;

public final class Jxxalbeuht {
}
