package app.functional;

import app.lambda.FunctionType;

public interface TernaryFn extends FunctionType {
    /**
     * All three arguments and the result are Object, so callers handle casting.
     */
    Object invoke(Object first, Object second, Object third);
}
