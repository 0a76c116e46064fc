package com.obravan;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving org.apache.http to the test classpath (HttpClient, as the phone has it whole):
 * android-all holds a few classes of that package, its SSLSocketFactory among them, that do not fit HttpClient's
 * other classes and break its HTTPS connections.
 */
public class LandlordTestRunner extends RobolectricTestRunner {

    public LandlordTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
