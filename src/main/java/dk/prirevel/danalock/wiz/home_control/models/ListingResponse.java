/*
 * Gson model of one rental listing; every field, including counts, times and coordinates, is kept
 * as a raw string, and only id, name and apt have getters, with toString rendering id and name for
 * display.
 */
package dk.prirevel.danalock.wiz.home_control.models;

import com.google.gson.annotations.Expose;

public class ListingResponse {

    @Expose
    private String id;

    @Expose
    private String userId;

    @Expose
    private String name;

    @Expose
    private String street;

    @Expose
    private String apt;

    @Expose
    private String zipcode;

    @Expose
    private String city;

    @Expose
    private String state;

    @Expose
    private String country;

    @Expose
    private String countryCode;

    @Expose
    private String propertyTypeCategory;

    @Expose
    private String bedrooms;

    @Expose
    private String personCapacity;

    @Expose
    private String beds;

    @Expose
    private String bathrooms;

    @Expose
    private String pictureUrl;

    @Expose
    private String checkInTime;

    @Expose
    private String checkOutTime;

    @Expose
    private String lat;

    @Expose
    private String lng;

    @Expose
    private String timeZoneName;

    public String getApt() {
        return apt;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    /**
     * Builds an HTML fragment with the id in bold, then the name: id "42" and name "Loft" give
     * "<b>42</b> Loft"; a null name appends "null".
     */
    @Override
    public String toString() {
        StringBuilder listing=new StringBuilder();
        listing.append("<b>"+getId()+"</b> ");
        listing.append(getName());
        return listing.toString();
    }
}
