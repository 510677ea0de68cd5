/*
 * Factories for Promises: one settled at once, one filled by a task on an executor, or one that
 * joins three promises.
 */
package net.nend.android.internal.promise;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class Promises {

    private Promises() {
    }

    /** The promise of what task returns on executor, or of what it throws. */
    public static <T> Promise<T> async(ExecutorService executor, final Callable<T> task) {
        // No executor is set, so steps chained with then run on the thread that settles the
        // promise, which here is the executor's thread.
        final Promise<T> promise = new Promise<T>(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    promise.resolve(task.call());
                } catch (Exception e) {
                    promise.reject(e);
                }
            }
        });
        return promise;
    }

    public static <T> Promise<T> resolve(T value) {
        Promise<T> promise = new Promise<T>(null);
        promise.resolve(value);
        return promise;
    }

    public static <T> Promise<T> reject(Throwable error) {
        Promise<T> promise = new Promise<T>(null);
        promise.reject(error);
        return promise;
    }

    /** The three values together, once all three promises have them; the first error else. */
    public static <A, B, C> Promise<Triple<A, B, C>> all(
            Promise<A> first, final Promise<B> second, final Promise<C> third) {
        // Nested then calls wait for first, then second, then third, in that order. The first
        // rejection met in that order passes straight to the result, so if an earlier promise
        // fails, a later promise's error is never seen.
        return first.then(new Function<A, Promise<Triple<A, B, C>>>() {
            @Override
            public Promise<Triple<A, B, C>> apply(final A a) {
                return second.then(new Function<B, Promise<Triple<A, B, C>>>() {
                    @Override
                    public Promise<Triple<A, B, C>> apply(final B b) {
                        return third.then(new Function<C, Promise<Triple<A, B, C>>>() {
                            @Override
                            public Promise<Triple<A, B, C>> apply(C c) {
                                // Resolved at once, so the result settles as soon as third has its
                                // value.
                                return resolve(new Triple<A, B, C>(a, b, c));
                            }
                        });
                    }
                });
            }
        });
    }
}
