/*
 * Stand-in for the Umeng update SDK's update record, which can't be had: the fields the app reads.
 */
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
    public String path;
    public String new_md5;
}
