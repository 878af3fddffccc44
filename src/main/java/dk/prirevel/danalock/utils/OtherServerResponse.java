/*
 * Gson model for a server entry with a display name, an API URL and a homepage. The fields are
 * filled only by Gson and have no setters.
 */
package dk.prirevel.danalock.utils;

import com.google.gson.annotations.Expose;

public class OtherServerResponse {
    @Expose
    private String displayname;
    @Expose
    private String url;
    @Expose
    private String homepage;



    public String getDisplayName() {
        return displayname;
    }

    public String getUrl() {
        return url;
    }

    public String getHomePage() {
        return homepage;
    }

}
