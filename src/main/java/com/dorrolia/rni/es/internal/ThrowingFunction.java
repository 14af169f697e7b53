/*
 * Single-argument function, usable as a lambda, whose apply may throw IOException.
 */
package com.dorrolia.rni.es.internal;

import java.io.IOException;

@FunctionalInterface
public interface ThrowingFunction<T, R> {
    R apply(T t) throws IOException;
}
