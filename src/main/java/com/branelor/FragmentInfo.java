package com.branelor;

import android.os.Bundle;

/** A fragment to open: its class name and its arguments. */
public class FragmentInfo {

    private final String className;
    private final Bundle arguments;

    /**
     * Both are kept as given, and openFragment passes the arguments, even null, to setArguments.
     */
    public FragmentInfo(String className, Bundle arguments) {
        this.className = className;
        this.arguments = arguments;
    }

    public String getClassName() {
        return className;
    }

    public Bundle getArguments() {
        return arguments;
    }
}
