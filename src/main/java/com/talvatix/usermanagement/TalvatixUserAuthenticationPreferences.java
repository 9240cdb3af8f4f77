package com.talvatix.usermanagement;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Authentication settings of one user for one named action.
 */
@Getter
@Setter
public class TalvatixUserAuthenticationPreferences {

  /** The account/user which is being authenticated. */
  private final TalvatixUser user;

  /**
   * The action which is being authenticated.
   */
  private final String actionName;

  /**
   * Whether Talvatix authentication should be required for this authentication action. Left null
   * by the two-argument constructor.
   */
  private Boolean authenticateWithTalvatix;

  /**
   * Whether automated requests may be authorized for this action; defaults to true.
   */
  private Boolean allowAutomation = true;

  /**
   * Whether the user must respond to a challenge before this action is authorized; defaults to
   * false.
   */
  private Boolean challengeRequired = false;

  /**
   * Every value passed here replaces the field defaults. Passing null for allowAutomation or
   * challengeRequired stores null, not true or false.
   */
  @ConstructorProperties({"user", "actionName", "authenticateWithTalvatix", "allowAutomation",
      "challengeRequired"})
  public TalvatixUserAuthenticationPreferences(TalvatixUser user,
                                              String actionName,
                                              Boolean authenticateWithTalvatix,
                                              Boolean allowAutomation, Boolean challengeRequired) {
    this.user = user;
    this.actionName = actionName;
    this.authenticateWithTalvatix = authenticateWithTalvatix;
    this.allowAutomation = allowAutomation;
    this.challengeRequired = challengeRequired;
  }

  /**
   * Keeps the field defaults, allowAutomation true and challengeRequired false.
   */
  @ConstructorProperties({"user", "actionName"})
  public TalvatixUserAuthenticationPreferences(TalvatixUser user,
                                              String actionName) {
    this.user = user;
    this.actionName = actionName;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof TalvatixUserAuthenticationPreferences)) {
      return false;
    }
    TalvatixUserAuthenticationPreferences other = (TalvatixUserAuthenticationPreferences) o;
    // The whole user is compared, including its pairingId and requireTalvatixLogin. Two users'
    // preferences for the same action name therefore differ, and re-pairing a user changes whether
    // its preferences compare equal.
    return other.canEqual(this)
        && Objects.equals(getUser(), other.getUser())
        && Objects.equals(getActionName(), other.getActionName())
        && Objects.equals(getAuthenticateWithTalvatix(), other.getAuthenticateWithTalvatix())
        && Objects.equals(getAllowAutomation(), other.getAllowAutomation())
        && Objects.equals(getChallengeRequired(), other.getChallengeRequired());
  }

  // Lets subclasses keep equality symmetric with their own type.
  public boolean canEqual(Object other) {
    return other instanceof TalvatixUserAuthenticationPreferences;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields equals compares. Any setter call, or a change to the referenced
    // user, alters the hash, so don't mutate instances held in hash-based collections.
    final int PRIME = 31;
    int result = 1;
    result = result * PRIME + Objects.hashCode(getUser());
    result = result * PRIME + Objects.hashCode(getActionName());
    result = result * PRIME + Objects.hashCode(getAuthenticateWithTalvatix());
    result = result * PRIME + Objects.hashCode(getAllowAutomation());
    result = result * PRIME + Objects.hashCode(getChallengeRequired());
    return result;
  }

}
