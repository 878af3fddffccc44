/*
 * Adds a refresh number and a list of PLCIR keys to the key response type it extends.
 */
package dk.prirevel.danalock.keys.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.keys.JsonConverter;

import java.util.ArrayList;
import java.util.List;

public class KeysResponse extends JsonConverter.EKeyResponse {

    @Expose
    private long refresh;

    /**
     * Starts empty, so getPLCIRS returns a list, not null, until something assigns another value.
     */
    @Expose
    private List<PLCIR> PLCIRS = new ArrayList<>();
    public long getRefresh() {
        return refresh;
    }

    public void setRefresh(long refresh) {
        this.refresh = refresh;
    }

    public List<PLCIR> getPLCIRS(){
        return PLCIRS;
    }

    public void setPLCIRS(List<PLCIR> PLCIRS) {
        this.PLCIRS = PLCIRS;
    }
}
