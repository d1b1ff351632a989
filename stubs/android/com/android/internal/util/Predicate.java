// Stand-in for the hidden platform interface com.android.internal.util.Predicate.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
