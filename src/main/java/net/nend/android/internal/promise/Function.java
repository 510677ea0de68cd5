package net.nend.android.internal.promise;

/**
 * One step of a promise chain.
 */
public interface Function<T, R> {
    R apply(T t);
}
