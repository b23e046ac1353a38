/*
 * A value object that is set once in the constructor and only read through getters. It is
 * Serializable, so it can be carried in an Intent or Bundle extra.
 */
package com.ixririx.imerchant.Model;

import java.io.Serializable;

/**
 * One suggested app: its display label, its Play Store package name and the bundled drawable shown
 * as its icon.
 */
public class UsefulApp implements Serializable {

    private String name;
    private String packageName;
    private int iconUrl;

    /**
     * No checks are made, so a null name or packageName is kept as given.
     */
    public UsefulApp(String name, String packageName, int iconUrl) {
        this.name = name;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Despite the name this is a drawable resource id, not a URL.
     */
    public int getIconUrl() {
        return iconUrl;
    }
}
