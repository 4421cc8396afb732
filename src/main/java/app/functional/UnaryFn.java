/*
 * Kotlin Function type taking one object and returning one; install's protector uses it.
 */
package app.functional;

import kotlin.Function;

public interface UnaryFn extends Function {
    Object invoke(Object value);
}
