package com.branelor;

import java.util.HashMap;
import java.util.Map;

/** One configured page: its parameters by name. */
public class PageInfo {

    /**
     * A later put under the same name replaces the earlier value, and the names have no order.
     */
    private final Map<String, String> parameters = new HashMap<>();

    public Map<String, String> getParameters() {
        return parameters;
    }
}
