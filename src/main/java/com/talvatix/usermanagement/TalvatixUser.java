package com.talvatix.usermanagement;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TalvatixUser {

    private final String name;

    private String pairingId;

    private Boolean requireTalvatixLogin;

    public boolean isPaired() {
        // A null, empty or whitespace-only pairing id counts as unpaired, so "  " gives false and
        // " 1 " gives true.
        return pairingId != null && pairingId.trim().length() > 0;
    }

    public String toString() {
        // A null requireTalvatixLogin prints as FALSE, the same as an explicit false.
        return String.format("TalvatixUser(name=%s, pairingId=%s, requireTalvatixLogin=%s)",
                name, pairingId, Boolean.TRUE.equals(requireTalvatixLogin) ? "TRUE" : "FALSE");
    }

    /**
     * Only name is set here; pairingId and requireTalvatixLogin stay null until set.
     */
    @ConstructorProperties({"name"})
    public TalvatixUser(String name) {
        this.name = name;
    }

    @ConstructorProperties({"name", "pairingId", "requireTalvatixLogin"})
    public TalvatixUser(String name, String pairingId, Boolean requireTalvatixLogin) {
        this.name = name;
        this.pairingId = pairingId;
        this.requireTalvatixLogin = requireTalvatixLogin;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TalvatixUser)) {
            return false;
        }
        TalvatixUser other = (TalvatixUser) o;
        return other.canEqual(this)
                && Objects.equals(getName(), other.getName())
                && Objects.equals(getPairingId(), other.getPairingId())
                && Objects.equals(getRequireTalvatixLogin(), other.getRequireTalvatixLogin());
    }

    // Lets subclasses keep equality symmetric with their own type.
    public boolean canEqual(Object other) {
        return other instanceof TalvatixUser;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares. Setting pairingId or requireTalvatixLogin
        // changes the hash, so don't mutate a user held in a hash-based collection.
        final int PRIME = 31;
        int result = 1;
        result = result * PRIME + Objects.hashCode(getName());
        result = result * PRIME + Objects.hashCode(getPairingId());
        result = result * PRIME + Objects.hashCode(getRequireTalvatixLogin());
        return result;
    }
}
