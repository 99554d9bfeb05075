// Stand-in for Android's hidden com.android.internal.util.Predicate, which ACRA calls and
// android-all lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
