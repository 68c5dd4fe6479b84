// Stand-in for the AWS SDK's LambdaFunction annotation: marks an interface method that
// LambdaInvokerFactory's proxy sends to a function (the SDK is not served here).
package com.amazonaws.mobileconnectors.lambdainvoker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LambdaFunction {
    /** The function's name; empty means the method's name. */
    String functionName() default "";
}
