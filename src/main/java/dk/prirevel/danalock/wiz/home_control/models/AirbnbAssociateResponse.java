/*
 * Gson model of a lock-association reply: a lock string and a nested airbnb object carrying
 * listing_id.
 */
package dk.prirevel.danalock.wiz.home_control.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.keys.JsonConverter;

public class AirbnbAssociateResponse extends JsonConverter.EKeyResponse {
    @Expose
    private String lock;

    @Expose
    private AirBnb airbnb;

    private class AirBnb {

        @Expose
        private String listing_id;
    }

    public String getId() {
        // Throws NullPointerException if the reply carried no airbnb object.
        return airbnb.listing_id;
    }
}
