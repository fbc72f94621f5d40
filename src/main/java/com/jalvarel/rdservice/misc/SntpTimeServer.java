package com.jalvarel.rdservice.misc;

import com.instacart.library.truetime.TrueTime;
import com.jalvarel.rdservice.logs.Log4jHelper;
import com.jalvarel.rdservice.settings.IAppSettings;

import java.util.Date;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class SntpTimeServer implements ITimeServer {
    private boolean initialized;
    private Logger logger;

    private IAppSettings appSettings;

    @Inject
    public SntpTimeServer(IAppSettings appSettings) {
        this.logger = Log4jHelper.getLogger(SntpTimeServer.class);

        this.appSettings = appSettings;
    }

    private boolean initialize() {
        boolean success = true;
        if (!initialized) {
            try {
                TrueTime.build()
                        .withNtpHost(appSettings.getNtpHost())
                        .withConnectionTimeout(appSettings.getNtpTimeout())
                        .initialize();
                initialized = true;
            } catch (Throwable throwable) {
                logger.debug(throwable.getMessage(), throwable);
                success = false;
            }
        } else {
            success = initialized;
        }

        return success;
    }

    @Override
    public Date getTime() {
        Date date;
        if (!this.initialized && !this.initialize()) {
            date = new Date();
        } else {
            try {
                date = TrueTime.now();
            } catch (Throwable throwable) {
                logger.debug(throwable.getMessage(), throwable);
                date = new Date();
            }
        }

        return date;
    }
}
