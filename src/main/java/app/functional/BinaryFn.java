/*
 * Kotlin Function type taking two objects and returning an object.
 */
package app.functional;

import kotlin.Function;

public interface BinaryFn extends Function {
    Object invoke(Object first, Object second);
}
