// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: Cognito is a sign-in service and
// the firmware server stand-in asks for no credentials, so this only holds its arguments.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final Context context;
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.context = context;
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
