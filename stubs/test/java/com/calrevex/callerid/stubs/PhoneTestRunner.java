/*
 * Stand-in for the phone's call control under Robolectric (a device that can't be had here).
 * Android 15 under Robolectric has its own ITelephony without endCall(), loaded before the class
 * path; this runner lets the interface from stubs/main load instead, and adds ShadowCallControl,
 * so that InterceptCall.blockNumber runs unchanged.
 */
package com.calrevex.callerid.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class PhoneTestRunner extends RobolectricTestRunner {

    public PhoneTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.android.internal.telephony.ITelephony")
                .build();
    }

    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[]{ShadowCallControl.class};
    }
}
