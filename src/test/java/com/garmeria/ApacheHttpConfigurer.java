package com.garmeria;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric plugin for every test (named in META-INF/services/org.robolectric.config.AndroidConfigurer):
 * the sandbox takes org.apache.http whole from httpclient, as the app has it. Otherwise it prefers
 * android-all's few legacy classes of that package (SSLSocketFactory, ...), and DefaultHttpClient
 * fails on every HTTPS connection. The stub server (stubs.server) is left to the test JVM's own
 * class loader too, so tests in sandboxes of different configs (graphics modes) share one running
 * server and its data; so is Gson, so that tests read the server's JSON objects as their own.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {

    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
        builder.doNotAcquirePackage("stubs.server.");
        builder.doNotAcquirePackage("com.google.gson.");
    }
}
