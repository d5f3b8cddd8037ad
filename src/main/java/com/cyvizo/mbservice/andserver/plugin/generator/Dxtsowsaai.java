/*
 * Declares one empty final class with no fields or methods.
 */
package com.cyvizo.mbservice.andserver.plugin.generator;

/**
 * It cannot be subclassed and has only the default constructor.
 */
public final class Dxtsowsaai {
}
