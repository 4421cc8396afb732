package app.functional;

import app.lambda.FunctionType;

public interface BinaryFn extends FunctionType {
    /**
     * Both arguments and the result are Object, so callers handle casting.
     */
    Object invoke(Object first, Object second);
}
