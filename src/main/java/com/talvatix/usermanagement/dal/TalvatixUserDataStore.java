package com.talvatix.usermanagement.dal;

import com.talvatix.usermanagement.TalvatixUser;
import com.talvatix.usermanagement.TalvatixUserAuthenticationPreferences;
import com.talvatix.usermanagement.TalvatixUserTerminal;

/**
 * The TalvatixUserDataStore is a general interface to model how the TalvatixUser management layer
 * interfaces with the backing user authentication data. It can be used to define barebones
 * TalvatixUsers in a test environments, but in production it will most likely be implemented in terms
 * of an LDAP/AD database.
 * All Talvatix operations (such as pairing and enabling "Require Talvatix Authentication")
 * should be allowed without modifying (or even knowing about) the underlying user authentication
 * storage.
 */
public interface TalvatixUserDataStore {
	
	/**
	 * Finds and hydrates a TalvatixUser.
	 * @param username the username to find a TalvatixUser for.
	 * @return A hydrated TalvatixUser
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	TalvatixUser getUserByName(String username) throws TalvatixDataStoreException;
	
	/**
	 * Saves certain useful TalvatixUser attributes to the underlying store.
	 * IMPORTANT: Implementers should be sure to preserve user login attributes (user name & password)
	 * when calling this method. These attributes should already exist on the underlying store.
	 * @param user a TalvatixUser to persist
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	void saveUser(TalvatixUser user) throws TalvatixDataStoreException;
	
	/**
	 * Gets stored user preferences from the DB for the user and action name specified.
	 * For example, one might want the authentication preferences for the Login action, which
	 * will have an action name of "Login"
	 * @param user the user to get authentication preferences for
	 * @param actionName the name of the action we want authentication preferences for
	 * @return the a TalvatixUserAuthenticationPreferences object for specified user & action combination
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	TalvatixUserAuthenticationPreferences getUserAuthenticationPreferences(TalvatixUser user, String actionName) throws TalvatixDataStoreException;
	
	/** Saves stored user preferences from the DB for the user and action name specified. 
	 * @param authenticationPreferences the authenticationPreferences to save to the DB
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	void saveUserAuthenticationPreferences(TalvatixUserAuthenticationPreferences authenticationPreferences)
	  throws TalvatixDataStoreException;
	
	/**
	 * Finds a user's terminal object based on the extra string they passed to the usernameTerminal
	 * parameters
	 * @param user the user who owns the terminal
	 * @param terminalNameExtra the name passed to usernameTerminal the first time the user logged in from this terminal
	 * @return The terminal object if it exists in the store, null otherwise
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	TalvatixUserTerminal findUserTerminal(TalvatixUser user, String terminalNameExtra) throws TalvatixDataStoreException;
	
	/**
	 * Saves a TalvatixUserTerminal to the underlying store
	 * @param userTerminal the TalvatixUserTerminal to save to the underlying store
	 * @throws TalvatixDataStoreException if there was an error in interfacing with the underlying data store
	 */
	void saveUserTerminal(TalvatixUserTerminal userTerminal) throws TalvatixDataStoreException;
}
