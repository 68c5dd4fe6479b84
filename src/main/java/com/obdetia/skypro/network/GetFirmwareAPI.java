package com.obdetia.skypro.network;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

/**
 * Proxy interface; the invoked Lambda function takes its name from the method.
 */
public interface GetFirmwareAPI {

    /*
     * @LambdaFunction indicates that this method maps to a Lambda function.
     */
    @LambdaFunction
    ResponseClass getFirmwareInfo(RequestClass request);

}
