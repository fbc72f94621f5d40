/*
 * Builds the process-wide Guice injector when Android creates the application, then reads the log
 * settings through it and starts the background RD service. The order matters: Injector.initialize
 * must run first, because the settings lookup and the platform service that gives the log folder
 * both come from the injector. Configuring log4j before starting RDServiceService means the
 * service already logs with the chosen level and appenders when it starts. Each interface bound
 * here maps to one implementation that the whole process shares.
 */
package com.jalvarel.rdservice;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.jalvarel.rdservice.ioc.Injector;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.misc.ITimeServer;
import com.jalvarel.rdservice.misc.SntpTimeServer;
import com.jalvarel.rdservice.services.AndroidPlatformService;
import com.jalvarel.rdservice.services.CertificateValidation;
import com.jalvarel.rdservice.services.IPidOptionsParser;
import com.jalvarel.rdservice.services.IPlatformService;
import com.jalvarel.rdservice.services.IRDService;
import com.jalvarel.rdservice.services.ISafetyNetService;
import com.jalvarel.rdservice.services.PidOptionsParser;
import com.jalvarel.rdservice.services.RDService;
import com.jalvarel.rdservice.services.SafetyNetService;
import com.jalvarel.rdservice.settings.AppSettings;
import com.jalvarel.rdservice.settings.IAppSettings;
import com.jalvarel.rdservice.ui.RDServiceService;
import com.jalvarel.rdservice.ui.helpers.ServiceHelper;

import javax.net.ssl.X509TrustManager;

/**
 * Start of the app: wires the services (one instance each), sets up logging from the settings and
 * starts the RD service.
 */
public class RDServiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // The anonymous module holds the bindings and also supplies the SafetyNet service through
        // its @Provides method, so that service needs no bind() line.
        Injector.initialize(new AbstractModule() {
            @Override
            protected void configure() {
                // Binding Application to this instance lets injected classes ask for the
                // application context.
                bind(Application.class).toInstance(RDServiceApplication.this);
                // Singleton scope means Injector.getInstance and every @Inject field get the same
                // object for each interface.
                bind(IPlatformService.class).to(AndroidPlatformService.class).in(Singleton.class);
                bind(IAppSettings.class).to(AppSettings.class).in(Singleton.class);
                bind(ITimeServer.class).to(SntpTimeServer.class).in(Singleton.class);
                bind(IPidOptionsParser.class).to(PidOptionsParser.class).in(Singleton.class);
                bind(X509TrustManager.class).to(CertificateValidation.class).in(Singleton.class);
                bind(IRDService.class).to(RDService.class).in(Singleton.class);
            }

            /**
             * No API key is handed in: the encrypted key is not part of this source.
             */
            @Provides
            @Singleton
            ISafetyNetService provideSafetyNetService() {
                // Built by hand because its constructor takes the context and a byte array, which
                // Guice cannot supply by type.
                return new SafetyNetService(RDServiceApplication.this, new byte[0]);
            }
        });

        IAppSettings appSettings = Injector.getInstance(IAppSettings.class);
        // The public data folder from the platform service is where rdservice.log is written when
        // logging to file is on.
        Log4jHelper.configure(appSettings.getLogLevel(), appSettings.getLogToFile(), Injector.getInstance(IPlatformService.class).getPublicDataFolder());

        ServiceHelper.startService(this, RDServiceService.class);
    }
}
