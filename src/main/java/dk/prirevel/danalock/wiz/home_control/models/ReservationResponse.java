/*
 * Gson model of one reservation whose getters hand back the raw strings, with dates and status
 * left unparsed for callers to interpret.
 */
package dk.prirevel.danalock.wiz.home_control.models;

import com.google.gson.annotations.Expose;

public class ReservationResponse {
    @Expose
    private String confirmation_code;

    @Expose
    private String start_date;

    @Expose
    private String end_date;

    @Expose
    private String status_type;

    @Expose
    private String guest_email;

    @Expose
    private String listing_name;

    @Expose
    private String listing_id;

    @Expose
    private String reservation_id;

    public String getResevationId() {
        return reservation_id;
    }

    public String getGuestEmail() {
        return guest_email;
    }

    /**
     * Returns the listing's name, not the guest's.
     */
    public String getName() { return listing_name; }

    public String getStartDate() { return start_date; }

    public String getEndDate() { return end_date; }

    public String getStatus() { return status_type; }

    /**
     * Joins reservation id, confirmation code and guest email with ", ": values "7", "AB1" and "g"
     * give "7, AB1, g"; any null becomes "null".
     */
    @Override
    public String toString() {
        StringBuilder reservation=new StringBuilder();
        reservation.append(getResevationId());
        reservation.append(", ");
        reservation.append(this.confirmation_code);
        reservation.append(", ");
        reservation.append(getGuestEmail());

        return reservation.toString();
    }
}
