package com.jalvarel.rdservice.ioc;

import com.google.inject.Guice;
import com.google.inject.Module;

/**
 * Process-wide dependency injection. The application builds it once at start; activities and the
 * service then get their @Inject fields filled.
 */
public final class Injector
{
    private static com.google.inject.Injector injector;

    public static void initialize(Module... modules)
    {
        injector = Guice.createInjector(modules);
    }

    public static void inject(Object instance)
    {
        injector.injectMembers(instance);
    }

    public static <T> T getInstance(Class<T> type)
    {
        return injector.getInstance(type);
    }
}
