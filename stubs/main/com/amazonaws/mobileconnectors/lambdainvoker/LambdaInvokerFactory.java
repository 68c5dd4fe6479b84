// Stand-in for the AWS SDK's LambdaInvokerFactory (the SDK is not served here): build(iface) gives
// a proxy whose @LambdaFunction methods POST their argument as JSON to <endpoint>/<function name>
// and parse the JSON answer into the return type. The endpoint is the system property
// "lambda.endpoint" (default http://localhost:8089), where the firmware server stand-in listens.
package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class LambdaInvokerFactory {
    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final Regions region;
    private final CognitoCachingCredentialsProvider credentialsProvider;
    private final Gson gson = new Gson();

    /**
     * Unlike the AWS SDK's factory, which sends each call to the AWS Lambda service in the chosen
     * region and signs it with the Cognito credentials, this one only keeps the context, region
     * and credentials provider, and no later code reads them.
     */
    private LambdaInvokerFactory(Builder builder) {
        context = builder.context;
        region = builder.region;
        credentialsProvider = builder.credentialsProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    public <T> T build(Class<T> functionInterface) {
        Object proxy = Proxy.newProxyInstance(functionInterface.getClassLoader(),
                new Class<?>[] {functionInterface}, (self, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return self == args[0];
                            case "hashCode": return System.identityHashCode(self);
                            default: return functionInterface.getName() + " invoker";
                        }
                    }
                    return invoke(method, args);
                });
        return functionInterface.cast(proxy);
    }

    private Object invoke(Method method, Object[] args) {
        LambdaFunction function = method.getAnnotation(LambdaFunction.class);
        if (function == null) {
            throw new UnsupportedOperationException(method.getName() + " is not annotated with @LambdaFunction");
        }
        if (args == null || args.length != 1) {
            throw new IllegalArgumentException(method.getName() + " must take exactly one argument");
        }
        String name = function.functionName().isEmpty() ? method.getName() : function.functionName();
        // The call goes by plain HTTP to the endpoint in this system property, not to AWS Lambda,
        // and carries no credentials.
        String endpoint = System.getProperty("lambda.endpoint", "http://localhost:8089");
        if (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);

        String answer;
        try {
            answer = post(new URL(endpoint + "/" + name), gson.toJson(args[0]));
        } catch (IOException e) {
            throw new LambdaFunctionException("calling " + name + " failed: " + e.getMessage(), e);
        }
        if (method.getReturnType() == void.class) return null;
        try {
            Object result = gson.fromJson(answer, method.getGenericReturnType());
            if (result == null) throw new LambdaFunctionException(name + " answered nothing");
            return result;
        } catch (JsonParseException e) {
            throw new LambdaFunctionException(name + " answered no valid JSON: " + e.getMessage(), e);
        }
    }

    private static String post(URL url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                InputStream error = connection.getErrorStream();
                String detail = error == null ? "" : ": " + read(error);
                throw new LambdaFunctionException("HTTP " + status + " from " + url + detail);
            }
            try (InputStream in = connection.getInputStream()) {
                return read(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public static class Builder {
        private Context context;
        private Regions region;
        private CognitoCachingCredentialsProvider credentialsProvider;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder region(Regions region) {
            this.region = region;
            return this;
        }

        public Builder credentialsProvider(CognitoCachingCredentialsProvider credentialsProvider) {
            this.credentialsProvider = credentialsProvider;
            return this;
        }

        public LambdaInvokerFactory build() {
            return new LambdaInvokerFactory(this);
        }
    }
}
