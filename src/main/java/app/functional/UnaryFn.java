package app.functional;

import app.lambda.FunctionType;

public interface UnaryFn extends FunctionType {
    /**
     * Takes and returns Object, so callers must cast results themselves.
     */
    Object invoke(Object value);
}
