package net.nend.android.internal.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * A value that comes later, or the error that kept it from coming. The steps chained with then run
 * on the executor that on gave, or else on the thread that settles the promise before them.
 */
public class Promise<T> {

    /** Hears how a promise settled: with its value, or with its error. */
    public interface Callback<T> {
        void onDone(T value, Throwable error);
    }

    private final List<Runnable> waiting = new ArrayList<Runnable>();
    private final Executor executor;
    private boolean settled;
    private boolean failed;
    private T value;
    private Throwable error;

    Promise(Executor executor) {
        this.executor = executor;
    }

    void resolve(T value) {
        settle(false, value, null);
    }

    void reject(Throwable error) {
        settle(true, null, error);
    }

    private void settle(boolean failed, T value, Throwable error) {
        List<Runnable> toRun;
        synchronized (this) {
            if (settled) {
                return;
            }
            this.settled = true;
            this.failed = failed;
            this.value = value;
            this.error = error;
            toRun = new ArrayList<Runnable>(waiting);
            waiting.clear();
        }
        for (Runnable runnable : toRun) {
            dispatch(runnable);
        }
    }

    private void whenSettled(Runnable runnable) {
        synchronized (this) {
            if (!settled) {
                waiting.add(runnable);
                return;
            }
        }
        dispatch(runnable);
    }

    private void dispatch(Runnable runnable) {
        if (executor == null) {
            runnable.run();
        } else {
            executor.execute(runnable);
        }
    }

    private void settleFrom(Promise<? extends T> other) {
        if (other.failed) {
            reject(other.error);
        } else {
            resolve(other.value);
        }
    }

    /**
     * The promise of what function makes of this one's value; an error, this one's or one that
     * function throws, passes on.
     */
    public <R> Promise<R> then(final Function<? super T, ? extends Promise<? extends R>> function) {
        final Promise<R> next = new Promise<R>(executor);
        whenSettled(new Runnable() {
            @Override
            public void run() {
                if (failed) {
                    next.reject(error);
                    return;
                }
                final Promise<? extends R> result;
                try {
                    result = function.apply(value);
                } catch (RuntimeException e) {
                    next.reject(e);
                    return;
                }
                result.whenSettled(new Runnable() {
                    @Override
                    public void run() {
                        next.settleFrom(result);
                    }
                });
            }
        });
        return next;
    }

    /**
     * The same promise, whose later steps run on executor.
     */
    public Promise<T> on(Executor executor) {
        final Promise<T> next = new Promise<T>(executor);
        whenSettled(new Runnable() {
            @Override
            public void run() {
                next.settleFrom(Promise.this);
            }
        });
        return next;
    }

    public void done(final Callback<? super T> callback) {
        whenSettled(new Runnable() {
            @Override
            public void run() {
                callback.onDone(value, error);
            }
        });
    }
}
