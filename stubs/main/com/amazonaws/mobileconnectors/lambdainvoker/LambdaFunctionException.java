// Stand-in for the AWS SDK's LambdaFunctionException: a function call that failed (the SDK is not
// served here).
package com.amazonaws.mobileconnectors.lambdainvoker;

public class LambdaFunctionException extends RuntimeException {
    public LambdaFunctionException(String message) {
        super(message);
    }

    public LambdaFunctionException(String message, Throwable cause) {
        super(message, cause);
    }
}
