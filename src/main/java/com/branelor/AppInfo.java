/*
 * Reads the app's page settings from a properties file in assets and groups them by page id into
 * PageInfo maps. App calls load once at start and keeps the result in App.appInfo, and
 * MainActivity takes its first page from getPages.
 */
package com.branelor;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The app's configuration: its pages by id, read from a properties file in assets where each line
 * is page.PAGE_ID.NAME=VALUE.
 */
public class AppInfo {

    /**
     * Pages keep the order in which stringPropertyNames hands out their first keys, which is not
     * tied to the order of the lines in the file.
     */
    private final Map<String, PageInfo> pages = new LinkedHashMap<>();

    static AppInfo load(Context context, String assetName) {
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open(assetName)) {
            properties.load(in);
        } catch (IOException e) {
            // A missing or unreadable file becomes an unchecked exception, so start-up fails
            // instead of running with no pages.
            throw new IllegalStateException("Can't read assets/" + assetName, e);
        }
        AppInfo info = new AppInfo();
        for (String key : properties.stringPropertyNames()) {
            // The limit of 3 keeps later dots in the name: page.main.a.b gives page id main and
            // name a.b. Keys with fewer parts or another prefix are skipped.
            String[] parts = key.split("\\.", 3);
            if (parts.length == 3 && parts[0].equals("page")) {
                PageInfo page = info.pages.get(parts[1]);
                if (page == null) {
                    page = new PageInfo();
                    info.pages.put(parts[1], page);
                }
                page.getParameters().put(parts[2], properties.getProperty(key));
            }
        }
        return info;
    }

    public Map<String, PageInfo> getPages() {
        return pages;
    }
}
