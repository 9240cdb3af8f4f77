/*
 * Stands in for a real LDAP directory: UnboundID's in-memory directory server with the shipped
 * Talvatix schema and the entries of stubs/talvatix-directory.ldif, on localhost.
 */
package com.talvatix.usermanagement.stubs;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.schema.Schema;

import java.net.InetAddress;

public class InMemoryLdapDirectory {

  /** Starts the directory the demo expects, listening on localhost at the given port. */
  public static InMemoryDirectoryServer start(int port) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=dev,dc=example");
    config.addAdditionalBindCredentials("cn=ldap-admin,dc=dev,dc=example", "<LDAP_PASSWORD>");
    config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), Schema.getSchema(
        InMemoryLdapDirectory.class.getResourceAsStream("/talvatix-schema.ldif"))));
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getByName("localhost"), port, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, "stubs/talvatix-directory.ldif");
    server.startListening();
    return server;
  }

  public static void main(String[] args) throws Exception {
    start(389);
    System.out.println("LDAP directory listening on localhost:389; stop it with Ctrl-C");
  }
}
