package app.base;

/**
 * The shared default a holder falls back to, told apart by its kind.
 */
public final class DefaultFactory {
    public final int kind;

    public DefaultFactory(int kind) {
        this.kind = kind;
    }
}
