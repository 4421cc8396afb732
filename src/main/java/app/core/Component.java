package app.core;

/**
 * Marks a part of the app that holds shared defaults.
 */
public interface Component {
}
