package com.branelor.modules.cameracover;

import com.branelor.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Where saved covers live, and what Glide loads for a cover. */
final class CoverFiles {

    /** The saved covers, in the app's own storage. */
    static final String COVERS_DIRECTORY = new File(App.getAppContext().getFilesDir(), "covers").getPath();

    private CoverFiles() {
    }

    /** A new .jpg path in dir that no file has yet. */
    static String createImagePath(String dir) {
        // Names have one-second resolution. A second save within the same second gets _1, and the
        // next one _2.
        String name = "cover_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File file = new File(dir, name + ".jpg");
        // This only checks for a free name and creates no file.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "_" + i + ".jpg");
        }
        return file.getPath();
    }

    /** A cover named in the page's config is an asset; an absolute path stays as it is. */
    static String resolveCoverPath(String cover) {
        return cover.startsWith("/") ? cover : "file:///android_asset/" + cover;
    }
}
