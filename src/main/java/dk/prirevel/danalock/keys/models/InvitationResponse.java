/*
 * Adds three Gson-exposed strings, short, combined and URL, with plain accessors, to the key
 * response type it extends.
 */
package dk.prirevel.danalock.keys.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.keys.JsonConverter;

public class InvitationResponse extends JsonConverter.EKeyResponse {

    /**
     * By default Gson maps this field under the key "mShort"; the getter's name has no effect.
     */
    @Expose
    private String mShort;
    @Expose
    private String combined;
    @Expose
    private String URL;

    public String getShort() {
        return mShort;
    }

    public void setShort(String mShort) {
        this.mShort = mShort;
    }

    public String getCombined() {
        return combined;
    }

    public void setCombined(String mCombined) {
        this.combined = mCombined;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String mURL) {
        this.URL = mURL;
    }

}
