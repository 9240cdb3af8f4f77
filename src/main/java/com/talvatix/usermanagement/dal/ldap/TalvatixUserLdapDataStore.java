/*
 * Maps the user-management store operations onto an LDAP directory through a pooled UnboundID
 * client. Each public operation borrows one pooled connection, finds the user entry, reads or
 * writes attributes on it or on entries under its configuration groups, and returns the connection
 * in a finally block. LDAPException is wrapped in TalvatixDataStoreException, while lookups that
 * find the wrong number of entries surface as unchecked exceptions. Writes add whatever entries
 * are missing rather than failing, and even the lookups for preferences and terminals add a
 * missing group before searching it.
 */
package com.talvatix.usermanagement.dal.ldap;

import com.talvatix.usermanagement.TalvatixUser;
import com.talvatix.usermanagement.TalvatixUserAuthenticationPreferences;
import com.talvatix.usermanagement.TalvatixUserTerminal;
import com.talvatix.usermanagement.dal.TalvatixDataStoreException;
import com.talvatix.usermanagement.dal.TalvatixUserDataStore;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RoundRobinServerSet;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * LDAP-backed store. Users are found by one attribute directly under the user base DN. Talvatix
 * data lives on the user entry and in its child groups cn=TalvatixActions and
 * cn=TalvatixUserTerminals, which are created on first use. connect() must be called before any
 * other method, since every method draws from the pool it builds.
 */
public class TalvatixUserLdapDataStore
	implements TalvatixUserDataStore
{

	/**
	 * Shared with the server set built in connect(), and given auto-reconnect and synchronous mode
	 * by connect(ServerSet).
	 */
	private final LDAPConnectionOptions ldapConnectionOptions;
	private final TalvatixUserLdapDataStoreOptions talvatixLdapOptions;

	/**
	 * Null until connect runs, so a public method called earlier fails when it asks the pool for a
	 * connection.
	 */
	private LDAPConnectionPool connectionPool;

	/**
	 * Mark placeholder methods
	 *
	 */
	public class NotImplementedException
		extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Initialize the LDAP and Connection Pool
	 * 
	 * @throws TalvatixDataStoreException
	 *             if an error occurs.
	 */
	public void connect(ServerSet serverSet)
		throws TalvatixDataStoreException
	{
		try
		{
			// These settings go on the options object held by this store; connect() has already
			// passed that same object to the round-robin server set before this method runs.
			ldapConnectionOptions.setAutoReconnect(true);
			ldapConnectionOptions.setUseSynchronousMode(true);

			// Every pooled connection is bound as the configured admin, so all reads and writes
			// below run with that account's directory rights.
			SimpleBindRequest bindRequest = new SimpleBindRequest(talvatixLdapOptions.getAdminDn(),
					talvatixLdapOptions.getAdminPassword());

			// Building the pool opens and binds the initial connections, so an unreachable server
			// or a bad admin password surfaces here as an LDAPException and is wrapped.
			connectionPool = new LDAPConnectionPool(serverSet, bindRequest, talvatixLdapOptions.getNumConnections());
			// When every pooled connection is checked out, getConnection opens an extra one
			// instead of failing, so the pool can grow past numConnections under load.
			connectionPool.setCreateIfNecessary(true);
		}
		catch (LDAPException lex)
		{
			throw new TalvatixDataStoreException(lex);
		}
	}

	/**
	 * Connects to the LDAP server(s)
	 * 
	 * @throws TalvatixDataStoreException
	 *             if any error occurs
	 */
	public void connect()
		throws TalvatixDataStoreException
	{
		// Hosts and ports are paired by index, so hosts[0] goes with ports[0], and the two arrays
		// must be the same length; new connections are spread across the servers in turn.
		RoundRobinServerSet serverSet = new RoundRobinServerSet(
				talvatixLdapOptions.getHosts(),
				talvatixLdapOptions.getPorts(),
				ldapConnectionOptions);
		connect(serverSet);
	}

	/**
	 * One-level search, so users must be direct children of the user base DN. Zero or several
	 * matches throw unchecked exceptions, which callers do not wrap in TalvatixDataStoreException.
	 */
	private Entry findUserInLDAP(LDAPInterface ldap, String username)
		throws LDAPException
	{
		// The username is passed as an assertion value, not parsed as filter text, so characters
		// such as '*' or ')' in it are matched literally.
		SearchResult searchResult = ldap.search(talvatixLdapOptions.getUserBaseDn(), SearchScope.ONE,
			Filter.createEqualityFilter(talvatixLdapOptions.getUsernameLdapAttribute(), username));
		if (searchResult.getEntryCount() == 0)
		{
			throw new NoSuchElementException(String.format("User with username=%s not found in directory", username));
		}
		else if (searchResult.getEntryCount() > 1)
		{
			throw new IllegalStateException(String.format("Multiple users with username=%s found in directory", username));
		}
		// Reached only when exactly one entry matched.
		return searchResult.getSearchEntries().get(0);
	}

	/**
	 * Adds one value to the entry's objectClass attribute on the server; the in-memory Entry
	 * passed in is not updated.
	 */
	private void addClassToEntry(LDAPInterface ldap, Entry obj, String clsName)
		throws LDAPException
	{
		ldap.modify(obj.getDN(),
		    new Modification(ModificationType.ADD, "objectClass", clsName));
	}

	private void ensureIsTalvatixProtectedEntity(LDAPInterface ldap, Entry obj)
		throws LDAPException
	{
		// Checked against the entry as read, so a class added by an earlier save is seen here and
		// not added a second time.
		if (!obj.hasObjectClass("talvatixProtectedEntity"))
		{
			addClassToEntry(ldap, obj, "talvatixProtectedEntity");
		}
	}
	
	/**
	 * Three-state read: an absent attribute, or a value the SDK cannot read as a boolean, gives
	 * null, so callers can tell unset from false; a stored "TRUE" gives true.
	 */
	private Boolean boolValueOrNull(Entry obj, String attributeName)
	{
		if(obj.hasAttribute(attributeName))
		{
			Boolean val = obj.getAttributeValueAsBoolean(attributeName);
			if ( val != null )
			{
				return val.booleanValue();
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Same read as boolValueOrNull, but absent or unreadable values collapse to false, so a
	 * preference entry missing one flag reads that flag as off.
	 */
	private boolean boolValueOrFalse(Entry obj, String attributeName)
	{
		if(obj.hasAttribute(attributeName))
		{
			Boolean val = obj.getAttributeValueAsBoolean(attributeName);
			if ( val != null )
			{
				return val.booleanValue();
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}		
	}
	
	/**
	 * Returns the single direct child whose cn equals the given name, null when there is none, and
	 * throws IllegalStateException when there are several.
	 */
	Entry getSingleChildByCN(LDAPInterface ldap, Entry obj, String cn)
		throws LDAPException
	{
		Entry result = null;
		SearchResult searchResult = ldap.search(obj.getDN(), SearchScope.ONE,
			Filter.createEqualityFilter("cn", cn));
		if (searchResult.getEntryCount() == 1)
		{
			result = searchResult.getSearchEntries().get(0);
		}
		else if (searchResult.getEntryCount() > 1)
		{
			throw new IllegalStateException(String.format("Multiple Entries entries with cn=%s found in directory", cn));
		}

		return result;
	}
	
	/**
	 * Get-or-create: for user uid=alice,ou=people the TalvatixActions group is
	 * cn=TalvatixActions,uid=alice,ou=people, added with class talvatixConfigurationGroup on first
	 * use.
	 */
	private Entry getConfigurationGroup(LDAPInterface ldap, Entry obj, String groupName)
		throws LDAPException
	{

		SearchResult searchResult = ldap.search(obj.getDN(), SearchScope.ONE,
			Filter.createEqualityFilter("cn", groupName));

		if (searchResult.getEntryCount() == 1)
		{
			return searchResult.getSearchEntries().get(0);
		}
		else if (searchResult.getEntryCount() > 1)
		{
			throw new IllegalStateException(String.format("Multiple configuration groups with cn=%s found in directory", groupName));
		}

		// entry doesn't exist
		Entry configGroupEntry = new Entry(new DN(new RDN("cn", groupName), obj.getParsedDN()));
		configGroupEntry.addAttribute("objectClass", "talvatixConfigurationGroup");
		ldap.add(configGroupEntry);
		// The returned entry is the locally built one, holding only its DN and objectClass;
		// callers use only its DN.
		return configGroupEntry;
	}

	@Override
	public TalvatixUser getUserByName(String username)
		throws TalvatixDataStoreException
	{
		// Stays null if getConnection throws, which lets the finally block skip releasing a
		// connection that was never taken.
		LDAPConnection connection = null;
		try
		{
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, username);
			TalvatixUser talvatixUser = new TalvatixUser(username);
			// Talvatix attributes are read only from entries that carry the talvatixProtectedEntity
			// class; other users keep the TalvatixUser defaults.
			if(ldapUser.hasObjectClass("talvatixProtectedEntity"))
			{
				String pairingId = ldapUser.getAttributeValue("talvatixPairingId");
				talvatixUser.setPairingId(pairingId);
				// May set null when the attribute is absent, leaving the logon requirement unset
				// rather than false.
				talvatixUser.setRequireTalvatixLogin(boolValueOrNull(ldapUser, "talvatixAuthenticateLogon"));
			}
			return talvatixUser;
		}
		catch (LDAPException lex)
		{
			throw new TalvatixDataStoreException(lex);
		}
		finally
		{
			if (connection != null)
			{
				// clean up the open connection no matter what.
				connectionPool.releaseConnection(connection);
			}
		}
	}

	@Override
	public void saveUser(TalvatixUser user)
		throws TalvatixDataStoreException
	{
		LDAPConnection connection = null;
		try {
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, user.getName());
			// The object class is added before any Talvatix attribute is written, so these writes
			// land on an entry of that class.
			ensureIsTalvatixProtectedEntity(connection, ldapUser);
			// The pairing ID goes in its own modify request so that a missing-attribute error on
			// its DELETE can be ignored without losing the logon flag write.
			List<Modification> changes = new ArrayList<Modification>();
			
			// Pairing ID
			if (null != user.getPairingId())
			{
				changes.add(new Modification(ModificationType.REPLACE,
					"talvatixPairingId", user.getPairingId()));
			}
			else
			{
				// A DELETE with no values removes every value of the attribute, so a null pairing
				// ID clears any stored one.
				changes.add(new Modification(ModificationType.DELETE,
					"talvatixPairingId"));
			}
			// Only a DELETE on an entry with no pairing ID (noSuchAttribute) is ignored, so the
			// logon flag below is still written; any other failure is thrown.
			try 
			{
				connection.modify(ldapUser.getDN(), changes);
			}
			catch (LDAPException ex)
			{
				if (!ResultCode.NO_SUCH_ATTRIBUTE.equals(ex.getResultCode()))
				{
					throw ex;
				}
			}

			// Require Talvatix Auth preference
			changes = new ArrayList<Modification>();
			// Written as the LDAP boolean strings TRUE or FALSE, which boolValueOrNull reads back
			// as true or false.
			changes.add(new Modification(ModificationType.REPLACE, "talvatixAuthenticateLogon",
				user.getRequireTalvatixLogin() ? "TRUE" : "FALSE"));
			connection.modify(ldapUser.getDN(), changes);
		}
		catch (LDAPException lex) {
			throw new TalvatixDataStoreException(lex);
		}
		finally {
			if (connection != null)
			{
				connectionPool.releaseConnection(connection);
			}
		}
	}

	@Override
	public TalvatixUserAuthenticationPreferences getUserAuthenticationPreferences(TalvatixUser user,
			String actionName)
		throws TalvatixDataStoreException
	{
		LDAPConnection connection = null;
		try
		{
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, user.getName());
			// Returns null when the user has no entry for this action, but a missing
			// TalvatixActions group is still created first.
			Entry configGroupEntry = getConfigurationGroup(connection, ldapUser, "TalvatixActions");
			// Actions are keyed by cn, so the action "Login" lives at cn=Login,cn=TalvatixActions
			// under the user entry.
			Entry authEntry = getSingleChildByCN(connection, configGroupEntry, actionName);
			
			if(authEntry == null)
			{
				return null;
			}
			
			// Flags absent from the stored entry come back false through boolValueOrFalse.
			TalvatixUserAuthenticationPreferences result = new TalvatixUserAuthenticationPreferences(user, actionName);
			
			result.setAuthenticateWithTalvatix(boolValueOrFalse(authEntry, "talvatixRequireAuthentication"));
			result.setAllowAutomation(boolValueOrFalse(authEntry, "talvatixAllowAutomation"));
			result.setChallengeRequired(boolValueOrFalse(authEntry, "talvatixChallengeRequired"));
			
			return result;
		}
		catch (LDAPException lex)
		{
			throw new TalvatixDataStoreException(lex);
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.releaseConnection(connection);
			}
		}
	}

	@Override
	public void saveUserAuthenticationPreferences(
			TalvatixUserAuthenticationPreferences authenticationPreferences)
		throws TalvatixDataStoreException
	{
		LDAPConnection connection = null;
		try {
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, authenticationPreferences.getUser().getName());
			Entry configGroupEntry = getConfigurationGroup(connection, ldapUser, "TalvatixActions");
			
			List<Modification> changes = new ArrayList<Modification>();
			// The same three REPLACE changes serve both branches below: they update an existing
			// entry or supply the attributes of a new one.
			changes.add(new Modification(ModificationType.REPLACE, "talvatixRequireAuthentication",
					authenticationPreferences.getAuthenticateWithTalvatix() ? "TRUE" : "FALSE"));
			changes.add(new Modification(ModificationType.REPLACE, "talvatixAllowAutomation",
					authenticationPreferences.getAllowAutomation() ? "TRUE" : "FALSE"));
			changes.add(new Modification(ModificationType.REPLACE, "talvatixChallengeRequired",
					authenticationPreferences.getChallengeRequired() ? "TRUE" : "FALSE"));
			
			Entry authEntry = getSingleChildByCN(connection, configGroupEntry, authenticationPreferences.getActionName());
			
			if (authEntry != null)
			{
				// exists, modify the entry
				connection.modify(authEntry.getDN(), changes);
			}
			else
			{
				// doesn't exist... we must add this new entry
				authEntry = new Entry(new DN(new RDN("cn", authenticationPreferences.getActionName()),
						configGroupEntry.getParsedDN()));
				authEntry.addAttribute("objectClass", "talvatixAuthenticationPreference");
				// Applying the REPLACE changes leniently to the in-memory entry gives it the three
				// flag attributes before the add, so a new preference entry is created in one
				// request with every flag set.
				authEntry = Entry.applyModifications(authEntry, true, changes);
				// The add fails with an LDAPException, wrapped below, if another caller created
				// the same action entry after the search above.
				connection.add(authEntry);
			}
		}
		catch (LDAPException lex) {
			throw new TalvatixDataStoreException(lex);
		}
		finally {
			if (connection != null)
			{
				connectionPool.releaseConnection(connection);
			}
		}
	}

	@Override
	public TalvatixUserTerminal findUserTerminal(TalvatixUser user, String terminalNameExtra)
			throws TalvatixDataStoreException {
		LDAPConnection connection = null;
		try
		{
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, user.getName());
			// Terminals are keyed by cn equal to terminalNameExtra under the user's
			// TalvatixUserTerminals group.
			Entry configGroupEntry = getConfigurationGroup(connection, ldapUser, "TalvatixUserTerminals");
			SearchResult searchResult = connection.search(configGroupEntry.getDN(), SearchScope.ONE,
					Filter.createEqualityFilter("cn", terminalNameExtra));
			if (searchResult.getEntryCount() == 1)
			{
				Entry ldapUserTerminal = searchResult.getSearchEntries().get(0);
				// The friendly name is null when the terminal entry has no
				// talvatixTerminalFriendlyName attribute.
				return new TalvatixUserTerminal(user, terminalNameExtra, ldapUserTerminal.getAttributeValue("talvatixTerminalFriendlyName"));
			}
			else if (searchResult.getEntryCount() > 1)
			{
				throw new IllegalStateException(String.format("Multiple TalvatixUserTerminal entries with cn=%s found in directory", terminalNameExtra));
			}
			// entry doesn't exist
			return null;
		}
		catch (LDAPException lex)
		{
			throw new TalvatixDataStoreException(lex);
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.releaseConnection(connection);
			}
		}
	}

	@Override
	public void saveUserTerminal(TalvatixUserTerminal userTerminal)
			throws TalvatixDataStoreException {
		LDAPConnection connection = null;
		try
		{
			connection = connectionPool.getConnection();
			Entry ldapUser = findUserInLDAP(connection, userTerminal.getUser().getName());
			Entry configGroupEntry = getConfigurationGroup(connection, ldapUser, "TalvatixUserTerminals");
			SearchResult searchResult = connection.search(configGroupEntry.getDN(), SearchScope.ONE,
					Filter.createEqualityFilter("cn", userTerminal.getTerminalNameExtra()));
			if (searchResult.getEntryCount() == 1)
			{
				Entry ldapUserTerminal = searchResult.getSearchEntries().get(0);
				// Only the friendly name is replaced; the terminal's cn, which is its key, stays
				// as it is.
				connection.modify(ldapUserTerminal.getDN(), new Modification(ModificationType.REPLACE, "talvatixTerminalFriendlyName", userTerminal.getFriendlyName()));
			}
			else if (searchResult.getEntryCount() > 1)
			{
				throw new IllegalStateException(String.format("Multiple TalvatixUserTerminal entries with cn=%s found in directory", userTerminal.getTerminalNameExtra()));
			}
			else
			{
				// doesn't exist... we must add this new entry
				Entry ldapUserTerminal = new Entry(new DN(new RDN("cn", userTerminal.getTerminalNameExtra()),
						configGroupEntry.getParsedDN()));
				ldapUserTerminal.addAttribute("objectClass", "talvatixUserTerminal");
				ldapUserTerminal.addAttribute("talvatixTerminalFriendlyName", userTerminal.getFriendlyName());
				// New terminal entries are named by terminalNameExtra, so a later findUserTerminal
				// with the same string finds this entry.
				connection.add(ldapUserTerminal);
			}

		}
		catch (LDAPException lex)
		{
			throw new TalvatixDataStoreException(lex);
		}
		finally
		{
			if (connection != null)
			{
				connectionPool.releaseConnection(connection);
			}
		}
	}

	/**
	 * Names the constructor parameters so bean-based configuration can match them to properties;
	 * no connection is opened until connect is called.
	 */
	@ConstructorProperties({ "ldapConnectionOptions", "talvatixLdapOptions" })
	public TalvatixUserLdapDataStore(LDAPConnectionOptions ldapConnectionOptions, TalvatixUserLdapDataStoreOptions talvatixLdapOptions)
	{
		this.ldapConnectionOptions = ldapConnectionOptions;
		this.talvatixLdapOptions = talvatixLdapOptions;
	}
}
