/*
 * Gson-mapped response listing bridge devices; only fields marked with Expose are read or written,
 * and callers get the list through an accessor that never returns null.
 */
package dk.prirevel.danalock.wiz.accessories.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.keys.JsonConverter;

import java.util.ArrayList;
import java.util.List;

public class BridgeResponse extends JsonConverter.EKeyResponse {

    @Expose
    List<BridgeII> devices;

    public List<BridgeII> getBridges() {
        // A response without a devices array yields a new empty list, so callers can iterate
        // without a null check.
        return devices == null ? new ArrayList<BridgeII>() : devices;
    }

    public class BridgeII {

        @Expose
        String alias;

        @Expose
        String fingerprint;

        @Expose
        String mac;

        @Expose
        String username;

        public String getMac() {
            return mac;
        }

        public String getAlias() {
            return alias;
        }
    }
}
