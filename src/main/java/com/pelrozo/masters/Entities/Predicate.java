/*
 * One-method boolean test on a single object, which is handed to ViewUtil.filter.
 */
package com.pelrozo.masters.Entities;

public interface Predicate<T> {

    boolean apply(T object);
}
