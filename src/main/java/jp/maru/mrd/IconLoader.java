/*
 * Extends SpotLoader so that ad contents go to IconHandlers registered under keys the app chooses
 * rather than to Spots. Each key holds an IconEntry that owns a slot index taken from SpotLoader's
 * static pool. Registering the first key starts a refresh, and removing a key or collecting the
 * loader gives its slot back. When SpotLoader reports content for a slot, contentLoaded finds the
 * entry whose next-phase index matches, switches its phase, stores the content and tells that
 * entry's handler outside the loader's lock. Exceptions thrown by handlers are swallowed.
 */
package jp.maru.mrd;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The loader of icon ads: a SpotLoader whose contents go to IconHandlers under keys of the app's
 * choice instead of Spots. Create it on the UI thread, with the activity as its context.
 */
public class IconLoader<T> extends SpotLoader {

    /**
     * Opens the URLs of icon taps and of the opt-out page.
     */
    public static interface URLOpener extends SpotLoader.URLOpener {
    }

    /**
     * Insertion order is kept, so getHandlerIndices lists slots in the order the keys were first
     * put.
     */
    private final LinkedHashMap<T, IconEntry<T>> _icons = new LinkedHashMap<T, IconEntry<T>>();

    public IconLoader(Context context, String mediaCode, String version) {
        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        super(mediaCode, (Activity) context);
    }

    public synchronized void putIconHandler(T key, IconHandler<T> handler) {
        IconEntry<T> entry = _icons.get(key);
        // A key already present only gets its handler replaced; it keeps its slot and its content.
        if (entry != null) {
            entry.iconHandler = handler;
            return;
        }
        // Slots come from a static pool in SpotLoader, and a negative index means none is free.
        int idx = SpotLoader._findAndHoldFreeIndex();
        if (idx < 0) {
            throw new RuntimeException("IconLoader(s) have too many handler. please remove at first.");
        }
        _icons.put(key, new IconEntry<T>(key, handler, idx));
        // Only the first key starts a refresh; later keys do not call it.
        if (_icons.size() == 1) {
            this.refresh();
        }
    }

    public synchronized void removeIconHandler(T key) {
        IconEntry<T> entry = _icons.remove(key);
        if (entry != null) {
            SpotLoader._releaseIndex(entry.getIndex());
        }
    }

    /**
     * A tap on the icon under key: opens its ad as a tap on a Spot does.
     */
    public void startTouch(T key) {
        this.processTouch(null, null, key);
    }

    @Override
    public URLOpener getURLOpener() {
        // Wraps the parent's opener so that the returned object has this class's URLOpener type,
        // forwarding each URL unchanged.
        final SpotLoader.URLOpener opener = super.getURLOpener();
        return new URLOpener() {
            @Override
            public void openURL(String url) {
                opener.openURL(url);
            }
        };
    }

    @Override
    protected synchronized _HandlerWithIndex handlerForKey(Object key) {
        // Null when the key is not registered; entries are _HandlerWithIndex, so the parent can
        // use them as they are.
        return _icons.get(key);
    }

    @Override
    protected synchronized int[] getHandlerIndices() {
        int[] results = new int[_icons.size()];
        int i = 0;
        // Each entry reports the index of its next phase, the same index contentLoaded later
        // matches against.
        for (IconEntry<T> entry : _icons.values()) {
            results[i++] = entry.getIndexNextPhase();
        }
        return results;
    }

    @Override
    protected void contentLoaded(int index, SpotContent content) {
        IconEntry<T> loaded = null;
        // The match and the entry update happen under the lock, while the handler is called only
        // after the lock is released.
        synchronized (this) {
            for (IconEntry<T> entry : _icons.values()) {
                if (entry.getIndexNextPhase() == index) {
                    entry.switchPhase();
                    entry.setContent(content);
                    // The landing URL and dialog image of the previous content are dropped so they
                    // are not shown with the new content.
                    entry._lpURL = null;
                    entry._dialogImageContent = null;
                    loaded = entry;
                    break;
                }
            }
        }
        // An index that matches no entry, such as one whose key was removed meanwhile, is dropped
        // silently.
        if (loaded == null) {
            return;
        }
        try {
            // Null content is reported as a failure for this key alone.
            if (content != null) {
                loaded.iconHandler.iconLoaderDidReceiveContent(this, loaded.key, content);
            } else {
                loaded.iconHandler.iconLoaderDidFailToLoad(this, loaded.key);
            }
        } catch (Exception e) {
            //exceptions thrown by the handler are ignored
        }
    }

    @Override
    protected void clearContentAll(boolean isFailed) {
        super.clearContentAll(isFailed);
        ArrayList<IconEntry<T>> entries;
        // Handlers are called on a copy of the entries taken under the lock, so a handler can put
        // or remove keys without disturbing the loop.
        synchronized (this) {
            entries = new ArrayList<IconEntry<T>>(_icons.values());
        }
        for (IconEntry<T> entry : entries) {
            try {
                if (isFailed) {
                    entry.iconHandler.iconLoaderDidFailToLoad(this, entry.key);
                } else {
                    entry.iconHandler.iconLoaderClearContent(this, entry.key);
                }
            } catch (Exception e) {
                //exceptions thrown by the handler are ignored
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Gives each slot back to the static pool when the loader is collected, so other loaders
        // can take those indices.
        for (IconEntry<T> entry : _icons.values()) {
            SpotLoader._releaseIndex(entry.getIndex());
        }
        super.finalize();
    }

    private static class IconEntry<T> extends _HandlerWithIndex {
        final T key;
        IconHandler<T> iconHandler;

        IconEntry(T key, IconHandler<T> iconHandler, int index) {
            // No handler object goes to the parent; iconHandler holds it instead.
            super(null, index);
            this.key = key;
            this.iconHandler = iconHandler;
        }
    }
}
