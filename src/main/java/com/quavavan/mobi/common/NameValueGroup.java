package com.quavavan.mobi.common;

/**
 * One form field (name and value) for a RestApi POST. The name is always a RestApi.PARAMETERS
 * constant; the value may be null.
 */
public class NameValueGroup {

    private String name,
            value;

    public NameValueGroup(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
