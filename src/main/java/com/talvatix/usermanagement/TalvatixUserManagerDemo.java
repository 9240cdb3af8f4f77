package com.talvatix.usermanagement;

import com.talvatix.usermanagement.dal.ldap.TalvatixUserLdapDataStore;
import com.talvatix.usermanagement.dal.ldap.TalvatixUserLdapDataStoreOptions;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;

public class TalvatixUserManagerDemo {
  public static void main(String[] args) throws Exception {
    System.out.println("TalvatixUserManagerDemo");
    LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();

    String[] hosts = new String[] {"localhost"};
    int[] ports = new int[] {389};
    // Hosts and ports are parallel arrays, matched by index, here one entry each.
    TalvatixUserLdapDataStoreOptions talvatixLdapOptions =
        new TalvatixUserLdapDataStoreOptions(hosts, ports, 1,
                                            "cn=ldap-admin,dc=dev,dc=example", "<LDAP_PASSWORD>",
                                            "dc=dev,dc=example",
                                            "ou=people,dc=dev,dc=example", "cn");

    TalvatixUserLdapDataStore ds =
        new TalvatixUserLdapDataStore(connectionOptions, talvatixLdapOptions);

    // Opens the connection used by every manager call below.
    ds.connect();

    TalvatixUserManager userManager = new TalvatixUserManager(ds);

    TalvatixUser user = userManager.getTalvatixUserByName("Sample User");

    System.out.println(user.toString());

    // here's an example of enrolling a user:
    user.setPairingId("12345");
    // With a non-blank pairing id, isPaired() now returns true. Login is still not required.
    user.setRequireTalvatixLogin(false);
    userManager.save(user);

    // get the stored terminal for this user, or a new one if none is stored:
    TalvatixUserTerminal terminal = userManager.getOrCreateTalvatixUserTerminal(user, "asdfasdf");

    // A stored terminal already has a friendly name; a new one does not.
    if (terminal.getFriendlyName() != null) {
      System.out.println("terminal with terminalNameExtra=asdfasdf has already been created for "
                         + "this user");
    } else {
      // New terminal: give it a name and store it.
      terminal.setFriendlyName("My Computer");
      // Only a terminal without a friendly name reaches this save, so a stored one with a name is
      // never overwritten.
      userManager.save(terminal);
    }

    // Here we just check to see if there is a record on file for how to handle a certain action.
    TalvatixUserAuthenticationPreferences authPrefs =
        userManager.getUserAuthenticationPreferences(user, "custom action");

    if (authPrefs != null) {
      System.out.println("authentication prefs for action 'custom action' has already been added "
                         + "for this user");
    } else {
      System.out.println("adding authentication prefs for 'custom action'");
      // Starts from the two-argument defaults, then overrides all three. allowAutomation changes
      // from true to false and challengeRequired from false to true.
      authPrefs = new TalvatixUserAuthenticationPreferences(user, "custom action");
      authPrefs.setAuthenticateWithTalvatix(true);
      authPrefs.setAllowAutomation(false);
      authPrefs.setChallengeRequired(true);
      userManager.save(authPrefs);
    }
  }
}
