package com.jalvarel.rdservice.services;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.jalvarel.rdservice.misc.FileUtils;
import com.jalvarel.rdservice.misc.StringUtils;

import java.util.UUID;

import javax.inject.Inject;

public class AndroidPlatformService implements IPlatformService {
    private Application application;

    @Inject
    public AndroidPlatformService(Application application) {
        this.application = application;

    }

    @SuppressLint("HardwareIds")
    @Override
    public String getId() {
        //Android Id
        String androidIdStr = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidIdStr == null || androidIdStr.isEmpty()) {
            throw new RuntimeException("Unknown Android ID");
        }

        //Another crude uniqueness calculation...
        String build = "77" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;

        UUID uniqueId = new UUID(androidIdStr.hashCode(), build.hashCode());

        return uniqueId.toString();
    }

    @Override
    public String getName() {
        return "Android";
    }

    @Override
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPrivateDataFolder() {
        return application.getFilesDir().getAbsolutePath();
    }

    @Override
    public String getPublicDataFolder() {
        String publicFolder = FileUtils.getPublicFolder(application.getApplicationContext());
        if (StringUtils.isNullOrEmpty(publicFolder)) {
            publicFolder = getPrivateDataFolder();
        }

        return publicFolder;
    }

    @Override
    public String getTempFolder() {
        return application.getCacheDir().getAbsolutePath();
    }
}
