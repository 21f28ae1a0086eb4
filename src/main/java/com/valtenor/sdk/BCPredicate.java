package com.valtenor.sdk;

/**
 * A test on one item, used to filter lists.
 */
public interface BCPredicate<T> {
    boolean apply(T t);
}
