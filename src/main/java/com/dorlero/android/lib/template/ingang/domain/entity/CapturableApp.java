package com.dorlero.android.lib.template.ingang.domain.entity;

/**
 * An app that can record the screen, by package name, with the name shown to the user.
 */
public class CapturableApp {

    private String packageName;

    private String appName;

    public CapturableApp(String packageName, String appName) {
        this.packageName = packageName;
        this.appName = appName;
    }

    public CapturableApp() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
