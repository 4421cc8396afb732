/*
 * Abstract Component base exposing one shared FALLBACK DefaultFactory, built with argument 2.
 */
package app.defaults;

import app.base.DefaultFactory;
import app.core.Component;

public abstract class DefaultHolder implements Component {
    public static final DefaultFactory FALLBACK = new DefaultFactory(2);
}
