package jp.maru.mrd;

/**
 * Hears what an IconLoader loads for the icon under key. The calls come from the loader's threads.
 */
public interface IconHandler<T> {
    public void iconLoaderDidReceiveContent(IconLoader<T> loader, T key, IconContent content);

    public void iconLoaderClearContent(IconLoader<T> loader, T key);

    public void iconLoaderDidFailToLoad(IconLoader<T> loader, T key);
}
