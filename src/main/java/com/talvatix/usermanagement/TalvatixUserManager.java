package com.talvatix.usermanagement;

import com.talvatix.usermanagement.dal.TalvatixDataStoreException;
import com.talvatix.usermanagement.dal.TalvatixUserDataStore;

import java.beans.ConstructorProperties;

/**
 * Provides functionality to query and manage {@link TalvatixUser} objects against a backend identity
 * store by providing a {@link TalvatixUserDataStore} implementation.
 */
public class TalvatixUserManager {

  /**
   * Every operation delegates to this store, and its TalvatixDataStoreException propagates
   * unchanged.
   */
  private final TalvatixUserDataStore dal;

  /**
   * Retrieves an account by user name.
   *
   * @throws TalvatixDataStoreException
   */
  public TalvatixUser getTalvatixUserByName(String name) throws TalvatixDataStoreException {
    return dal.getUserByName(name);
  }

  /**
   * Save the account to the backend identity DataSource.
   *
   * @throws TalvatixDataStoreException
   */
  public void save(TalvatixUser user) throws TalvatixDataStoreException {
    dal.saveUser(user);
  }

  /**
   * Retrieve account-specific settings for a given action.
   *
   * @throws TalvatixDataStoreException
   */
  public TalvatixUserAuthenticationPreferences getUserAuthenticationPreferences(TalvatixUser user,
                                                                               String actionName)
      throws TalvatixDataStoreException {
    // Returns whatever the store returns. The demo treats null as no preferences stored for this
    // user and action.
    return dal.getUserAuthenticationPreferences(user, actionName);
  }

  /**
   * Save the account authentication preferences to the backing store identified by the DAL.
   *
   * @throws TalvatixDataStoreException
   */
  public void save(TalvatixUserAuthenticationPreferences authenticationPreferences)
      throws TalvatixDataStoreException {
    dal.saveUserAuthenticationPreferences(authenticationPreferences);
  }

  /**
   * Retrieve the terminal stored for a given account and terminal name extra. If none is stored,
   * a new unsaved terminal without a friendly name is returned.
   *
   * @throws TalvatixDataStoreException
   */
  public TalvatixUserTerminal
  getOrCreateTalvatixUserTerminal(TalvatixUser user, String terminalNameExtra)
      throws TalvatixDataStoreException {
    // A stored terminal is returned as found, even when its friendly name is null. Only a null
    // result builds a new one, and it is not saved until save(TalvatixUserTerminal) is called.
    TalvatixUserTerminal result = dal.findUserTerminal(user, terminalNameExtra);
    if (result != null) {
      return result;
    }
    return new TalvatixUserTerminal(user, terminalNameExtra);
  }

  /**
   * Save the user terminal to the backing store identified by the DAL.
   *
   * @throws TalvatixDataStoreException
   */
  public void save(TalvatixUserTerminal userTerminal) throws TalvatixDataStoreException {
    dal.saveUserTerminal(userTerminal);
  }

  /**
   * Create a new instance which will use the provided DAL implementation.
   */
  @ConstructorProperties({"dal"})
  public TalvatixUserManager(TalvatixUserDataStore dal) {
    // The store is not null-checked here. A null store fails with NullPointerException at the
    // first call, not at construction.
    this.dal = dal;
  }
}
