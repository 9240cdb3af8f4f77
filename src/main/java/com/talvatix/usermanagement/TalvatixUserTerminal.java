/*
 * Describes one named terminal belonging to a user, with a friendly name that can be set later.
 * TalvatixUserManager.getOrCreateTalvatixUserTerminal returns a stored terminal or builds one
 * here, and equality and hashing cover the user, terminalNameExtra and friendlyName together.
 */
package com.talvatix.usermanagement;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TalvatixUserTerminal {

    private final TalvatixUser user;

    private final String terminalNameExtra;

    /**
     * The only mutable field; setting it changes equals and hashCode.
     */
    private String friendlyName;

    @ConstructorProperties({"user", "terminalNameExtra", "friendlyName"})
    public TalvatixUserTerminal(TalvatixUser user, String terminalNameExtra, String friendlyName) {
        this.user = user;
        this.terminalNameExtra = terminalNameExtra;
        this.friendlyName = friendlyName;
    }

    /**
     * Leaves friendlyName null, which the demo uses to recognise a terminal not yet stored.
     */
    @ConstructorProperties({"user", "terminalNameExtra"})
    public TalvatixUserTerminal(TalvatixUser user, String terminalNameExtra) {
        this.user = user;
        this.terminalNameExtra = terminalNameExtra;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TalvatixUserTerminal)) {
            return false;
        }
        TalvatixUserTerminal other = (TalvatixUserTerminal) o;
        // The whole user is compared, so setting the user's pairingId changes whether two
        // terminals compare equal.
        return other.canEqual(this)
                && Objects.equals(getUser(), other.getUser())
                && Objects.equals(getTerminalNameExtra(), other.getTerminalNameExtra())
                && Objects.equals(getFriendlyName(), other.getFriendlyName());
    }

    // Lets subclasses keep equality symmetric with their own type.
    public boolean canEqual(Object other) {
        return other instanceof TalvatixUserTerminal;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        // Covers the same three fields as equals, so don't mutate a terminal held in a hash-based
        // collection.
        result = result * PRIME + Objects.hashCode(getUser());
        result = result * PRIME + Objects.hashCode(getTerminalNameExtra());
        result = result * PRIME + Objects.hashCode(getFriendlyName());
        return result;
    }

}
