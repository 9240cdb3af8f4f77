/*
 * Integration tests that drive TalvatixUserManager against an in-memory LDAP directory, started
 * once and reset to its seeded snapshot before each test. Each test gets a fresh manager over a
 * newly connected LDAP data store, along with the "Sample User" read through it. Results are
 * checked both through the manager and by reading raw entries straight from the directory. The
 * last test runs the demo's main twice and captures its standard output, to show that the first
 * run enrols and the second run only finds what already exists.
 */
package com.talvatix.usermanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvatix.usermanagement.dal.TalvatixDataStoreException;
import com.talvatix.usermanagement.dal.ldap.TalvatixUserLdapDataStore;
import com.talvatix.usermanagement.dal.ldap.TalvatixUserLdapDataStoreOptions;
import com.talvatix.usermanagement.stubs.InMemoryLdapDirectory;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerSnapshot;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TalvatixUserManagerTest {

  /**
   * DN of the seeded user; terminal and action entries are looked up as its children.
   */
  private static final String USER_DN = "cn=Sample User,ou=people,dc=dev,dc=example";

  private static InMemoryDirectoryServer directory;
  /**
   * Taken right after startup, before any test writes, so restoring it brings back the imported
   * entries only.
   */
  private static InMemoryDirectoryServerSnapshot seeded;

  private TalvatixUserManager manager;
  private TalvatixUser user;

  @BeforeAll
  static void startDirectory() throws Exception {
    // Port 389 has to match the port given to the data store in connectedStore.
    directory = InMemoryLdapDirectory.start(389);
    seeded = directory.createSnapshot();
  }

  @AfterAll
  static void stopDirectory() {
    directory.shutDown(true);
  }

  @BeforeEach
  void connect() throws Exception {
    // Restoring first undoes every write made by earlier tests, so test order doesn't matter.
    directory.restoreSnapshot(seeded);
    manager = new TalvatixUserManager(connectedStore("<LDAP_PASSWORD>"));
    user = manager.getTalvatixUserByName("Sample User");
  }

  private static TalvatixUserLdapDataStore connectedStore(String password)
      throws TalvatixDataStoreException {
    // Binds as the admin DN that the in-memory directory accepts; only the password varies, so one
    // test can force a bind failure.
    TalvatixUserLdapDataStore store = new TalvatixUserLdapDataStore(new LDAPConnectionOptions(),
        new TalvatixUserLdapDataStoreOptions(new String[] {"localhost"}, new int[] {389}, 1,
            "cn=ldap-admin,dc=dev,dc=example", password, "dc=dev,dc=example",
            "ou=people,dc=dev,dc=example", "cn"));
    // Connecting binds at once, so a wrong password throws here rather than on the first lookup.
    store.connect();
    return store;
  }

  @Test
  void connectBindsAsAdminAndWrapsABindFailure() {
    assertEquals("Sample User", user.getName());
    TalvatixDataStoreException e =
        assertThrows(TalvatixDataStoreException.class, () -> connectedStore("wrong"));
    // The store wraps the SDK's LDAPException, and the cast relies on the inner exception being
    // that type.
    assertEquals(ResultCode.INVALID_CREDENTIALS,
        ((LDAPException) e.getInnerException()).getResultCode());
  }

  @Test
  void lookUpReadsTalvatixAttributesOnlyFromProtectedEntities() throws Exception {
    // The seeded entry lacks the protected object class, so both values read as null and the user
    // is unpaired.
    assertNull(user.getPairingId());
    assertNull(user.getRequireTalvatixLogin());
    assertFalse(user.isPaired());

    // The object class and both attributes go in as one modify request, with "-" separating the
    // changes.
    directory.modify("dn: " + USER_DN, "changetype: modify", "add: objectClass",
        "objectClass: talvatixProtectedEntity", "-", "add: talvatixPairingId",
        "talvatixPairingId: 777", "-", "add: talvatixAuthenticateLogon",
        "talvatixAuthenticateLogon: TRUE");
    assertEquals(new TalvatixUser("Sample User", "777", true),
        manager.getTalvatixUserByName("Sample User"));

    // An unknown name throws instead of returning null.
    assertThrows(NoSuchElementException.class, () -> manager.getTalvatixUserByName("Nobody"));
  }

  @Test
  void saveWritesPairingAndLoginFlagAndRemovesAClearedPairing() throws Exception {
    user.setPairingId("12345");
    user.setRequireTalvatixLogin(true);
    manager.save(user);
    // Reads the raw entry to check the stored form, where the boolean is kept as the string
    // "TRUE".
    Entry entry = directory.getEntry(USER_DN);
    assertTrue(entry.hasObjectClass("talvatixProtectedEntity"));
    assertEquals("TRUE", entry.getAttributeValue("talvatixAuthenticateLogon"));
    assertEquals(user, manager.getTalvatixUserByName("Sample User"));

    // Clearing the pairing must delete the attribute, which the next assertion checks on the raw
    // entry.
    user.setPairingId(null);
    manager.save(user);
    assertFalse(directory.getEntry(USER_DN).hasAttribute("talvatixPairingId"));
    assertEquals(user, manager.getTalvatixUserByName("Sample User"));

    user.setRequireTalvatixLogin(false);
    manager.save(user);
    assertEquals(user, manager.getTalvatixUserByName("Sample User"));
  }

  @Test
  void authenticationPreferencesAreAddedThenModified() throws Exception {
    // With no entry yet for "login", this lookup returns null, unlike the user lookup, which
    // throws.
    assertNull(manager.getUserAuthenticationPreferences(user, "login"));

    TalvatixUserAuthenticationPreferences prefs =
        new TalvatixUserAuthenticationPreferences(user, "login", true, false, true);
    manager.save(prefs);
    assertEquals(prefs, manager.getUserAuthenticationPreferences(user, "login"));

    // Saving the same action again hits an existing entry, so the save must modify it instead of
    // adding it.
    prefs = new TalvatixUserAuthenticationPreferences(user, "login", false, true, false);
    manager.save(prefs);
    assertEquals(prefs, manager.getUserAuthenticationPreferences(user, "login"));
  }

  @Test
  void terminalIsNewUntilSavedThenRenamed() throws Exception {
    TalvatixUserTerminal terminal = manager.getOrCreateTalvatixUserTerminal(user, "t1");
    assertNull(terminal.getFriendlyName());
    // getOrCreate hands back an unsaved terminal, so no entry exists until save.
    assertNull(directory.getEntry("cn=t1,cn=TalvatixUserTerminals," + USER_DN));

    terminal.setFriendlyName("Laptop");
    manager.save(terminal);
    assertEquals("Laptop", manager.getOrCreateTalvatixUserTerminal(user, "t1").getFriendlyName());

    terminal.setFriendlyName("Desktop");
    manager.save(terminal);
    assertEquals("Desktop", manager.getOrCreateTalvatixUserTerminal(user, "t1").getFriendlyName());
  }

  @Test
  void demoEnrolsSampleUserOnceAndFindsItAllOnTheSecondRun() throws Exception {
    // The trailing empty string makes the joined text end with a line separator, matching the
    // demo's last println.
    assertEquals(String.join(System.lineSeparator(), "TalvatixUserManagerDemo",
        "TalvatixUser(name=Sample User, pairingId=null, requireTalvatixLogin=FALSE)",
        "adding authentication prefs for 'custom action'", ""), runDemo());
    // The second run sees the pairing, terminal and preferences left by the first, since the
    // snapshot is only restored before each test.
    assertEquals(String.join(System.lineSeparator(), "TalvatixUserManagerDemo",
        "TalvatixUser(name=Sample User, pairingId=12345, requireTalvatixLogin=FALSE)",
        "terminal with terminalNameExtra=asdfasdf has already been created for this user",
        "authentication prefs for action 'custom action' has already been added for this user",
        ""), runDemo());

    assertEquals("12345", directory.getEntry(USER_DN).getAttributeValue("talvatixPairingId"));
    assertEquals("My Computer", directory.getEntry("cn=asdfasdf,cn=TalvatixUserTerminals,"
        + USER_DN).getAttributeValue("talvatixTerminalFriendlyName"));
    Entry prefs = directory.getEntry("cn=custom action,cn=TalvatixActions," + USER_DN);
    assertEquals("TRUE", prefs.getAttributeValue("talvatixRequireAuthentication"));
    assertEquals("FALSE", prefs.getAttributeValue("talvatixAllowAutomation"));
    assertEquals("TRUE", prefs.getAttributeValue("talvatixChallengeRequired"));
  }

  private static String runDemo() throws Exception {
    // Kept so finally can restore the real stdout even if main throws; otherwise later output
    // would land in the buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Autoflush pushes each println into the buffer before it is read.
    System.setOut(new PrintStream(printed, true));
    try {
      TalvatixUserManagerDemo.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Decoded with the platform default charset, the same one the PrintStream used to encode it.
    return printed.toString();
  }
}
