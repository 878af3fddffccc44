/*
 * Gson-mapped schedule for a PIN, with a factory for the fallback used when a response has no
 * schedule.
 */
package dk.prirevel.danalock.wiz.accessories.models;

import com.google.gson.annotations.Expose;

public class ScheduleForPIN {

    @Expose
    public int duration;

    @Expose
    public int duration_type;

    @Expose
    public long fromdate;

    @Expose
    public int id_on_lock;

    @Expose
    private int pinschedule;

    @Expose
    public int week;


    public static ScheduleForPIN getDefault() {
        ScheduleForPIN p = new ScheduleForPIN();
        p.week = 0;
        p.fromdate = 0;
        p.duration_type = 0;
        p.id_on_lock = 0;
        // PINScheduleResponse treats 0xFFFF as permanent, so the default reads as an unrestricted
        // PIN.
        p.duration = 0xFFFF;
        return p;
    }
}
