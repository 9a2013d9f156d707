package com.alvilin.core.model;

/**
 * The device's common request parameters, written as JSON by Gson: a package, b version code,
 * c model, d distributor, e os, f mobile, g device id, h device model, i resolution.
 */
public final class DeviceInfo {
    public String a;
    public String b;
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
