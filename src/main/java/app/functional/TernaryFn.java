/*
 * Kotlin Function type taking three objects and returning an object.
 */
package app.functional;

import kotlin.Function;

public interface TernaryFn extends Function {
    Object invoke(Object first, Object second, Object third);
}
