package li.rudin.webdoc.core.callback;

/**
 * Told of every file the transformer writes.
 */
public interface TransformerCallback {

    /**
     * Called after each write, with absolute source and target paths.
     */
    void callback(String source, String target);
}
