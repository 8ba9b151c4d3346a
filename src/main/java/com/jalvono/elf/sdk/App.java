/*
 * Application subclass whose startup does nothing beyond the framework's default onCreate.
 */
package com.jalvono.elf.sdk;

import android.app.Application;

public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
