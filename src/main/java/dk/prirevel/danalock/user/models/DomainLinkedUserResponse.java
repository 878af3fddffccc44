/*
 * Plain data holder that Gson fills from a user record returned by the server. Each field marked
 * with @Expose is read or written when Gson is configured to honour only exposed fields.
 */
package dk.prirevel.danalock.user.models;

import com.google.gson.annotations.Expose;

public class DomainLinkedUserResponse {
    @Expose
    public String user;
    @Expose
    public String firstname;
    @Expose
    public String lastname;
    @Expose
    public String mail;
    @Expose
    public String phone;
    @Expose
    public String language;
    @Expose
    public String role;
    @Expose
    public boolean readonly;
    @Expose
    public long created;
    @Expose
    public String address;
    @Expose
    public int connections;
    @Expose
    public int groups;
}
