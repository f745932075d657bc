/*
 * An immutable record of one gift package, shown in the gift list. All four strings are set once
 * in the constructor and are only read afterwards.
 */
package com.raldator.sdk.app.model;

/**
 * One gift package of the user centre's gift list.
 */
public class Package {
    private String id;
    private String name;
    private String info;
    private String icon;

    public Package(String id, String name, String info, String icon) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getIcon() {
        return icon;
    }
}
