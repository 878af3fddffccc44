/*
 * Model of one PIN code entry on a lock. Gson fills it from a response, or newInstance builds it
 * locally from plain values. Its schedule is then mapped to an icon that shows whether access is
 * permanent, temporary or recurring.
 */
package dk.prirevel.danalock.wiz.accessories.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.R;
import dk.prirevel.danalock.keys.JsonConverter;

import java.util.List;

public class PINScheduleResponse extends JsonConverter.EKeyResponse {

    @Expose
    private String accessories;

    @Expose
    private String alias;

    @Expose
    private String code;

    @Expose
    private String index;

    @Expose
    private String lock;

    @Expose
    private String pincode;


    @Expose
    private List<ScheduleForPIN> pinschedule;

    public int getAccesories() {
        // Throws NumberFormatException if accessories is null or not a decimal integer.
        return Integer.parseInt(accessories);
    }

    public String getAlias() {
        return alias;
    }

    public String getCode() {
        return code;
    }

    public ScheduleForPIN getPinschedule() {
        // Only the first schedule counts; a missing or empty list yields the permanent default
        // from ScheduleForPIN.
        return pinschedule != null && !pinschedule.isEmpty() ? pinschedule.get(0) : ScheduleForPIN.getDefault();
    }

    public String getIndex() {
        return index;
    }

    public static PINScheduleResponse newInstance(int index, String PIN, String alias, String mac, String accessories) {
        PINScheduleResponse r = new PINScheduleResponse();

        // Kept as a string to match the JSON field type; e.g. index 3 becomes "3".
        r.index = index + "";
        r.code = PIN;
        r.alias = alias;
        r.lock = mac;
        r.accessories = accessories;

        return r;
    }

    public int getRestrictionTypeDrawable() {
        ScheduleForPIN sche = getPinschedule();

        // A duration of 0xFFFF marks a permanent PIN, the value the default schedule also carries.
        // Otherwise a fromdate of at least 86400 (3600*24) with week at or below zero counts as
        // temporary; e.g. fromdate 100000 and week 0 give the temporary icon, while fromdate 0 or
        // any positive week gives recurrent.
        if(sche.duration == 0xFFFF) {
            return R.mipmap.create_guest_page1_permanent_icon;
        } else if(sche.fromdate >= 3600*24 && sche.week <= 0) { // A start date without weekly repetition is temporary
            return R.mipmap.create_guest_page1_temporary_icon;
        } else {
            return R.mipmap.create_guest_page1_recurrent_icon;
        }
    }

}
