/*
 * Extends the key response model with a user role. Gson fills the role because it is marked with
 * @Expose.
 */
package dk.prirevel.danalock.user.models;

import com.google.gson.annotations.Expose;

import dk.prirevel.danalock.keys.JsonConverter;

public class UserResponse extends JsonConverter.EKeyResponse {

    @Expose
    private String role;



    public void setRole(String role) {
        this.role = role;
    }


    public String getRole() {
        return role;
    }


}
