package com.ralrevan.core;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.ralrevan.models.Event;
import com.ralrevan.models.UserProfile;
import com.ralrevan.models.User;
import com.ralrevan.views.TwoStepAuthentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds per-session user data, listener registries, fragment maps and callbacks in memory; the
 * static helpers below read and write app preferences instead.
 */
public class SessionState
{
    String userId = "";
    String userName = "";
    User account;
    String email = "";
    UserProfile myProfile;
    UserProfile viewedProfile;
    UploadHelper.UploadTask.UploadListener uploadCallback;
    TwoStepAuthentication.VerificationCallback verificationCallback;
    /**
     * Listeners are keyed group, then subgroup, then listener name, and each name maps to a list
     * so several handlers can share one name.
     */
    HashMap<String, HashMap<String, HashMap<String, ArrayList<EventHandler>>>> listeners = new HashMap<String, HashMap<String, HashMap<String, ArrayList<EventHandler>>>>();
    /**
     * Insertion-ordered, so iterating the fragments follows the order in which they were added.
     */
    LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<String, Fragment>();
    LinkedHashMap<String, Fragment> cachedFragments = new LinkedHashMap<String, Fragment>();
    Event meetup;
    int pageIndex = 0;
    String currentTab = "";
    ArrayList<User> accounts = new ArrayList<User>();
    ArrayList<Event> settingsList = new ArrayList<Event>();
    String registrationId = "";
    String countryCode = "";
    /**
     * Unlike the single verificationCallback field, this list collects every added callback until
     * clearVerificationCallbacks is called.
     */
    ArrayList<TwoStepAuthentication.VerificationCallback> verificationCallbacks = new ArrayList<TwoStepAuthentication.VerificationCallback>();

    /**
     * Empty constructor
     */
    public SessionState ()
    {
    }

    //--------------------
    // Starts the preferences methods
    //--------------------
    public static void setStringPreference (Context context, String key, String value)
    {
        // A null context or an empty key makes the write a no-op. apply() stores asynchronously,
        // so a read straight after sees the value in memory but it may not be on disk yet.
        if (context != null && AppUtils.isNotEmpty(key))
        {
            AppUtils.getPreferences(context).edit().putString(key, value).apply();
        }
    }

    public static void setIntPreference (Context context, String key, int value)
    {
        if (context != null && AppUtils.isNotEmpty(key))
        {
            AppUtils.getPreferences(context).edit().putInt(key, value).apply();
        }
    }

    public static void setLongPreference (Context context, String key, long value)
    {
        if (context != null && AppUtils.isNotEmpty(key))
        {
            AppUtils.getPreferences(context).edit().putLong(key, value).apply();
        }
    }

    public static void setFloatPreference (Context context, String key, float value)
    {
        if (context != null && AppUtils.isNotEmpty(key))
        {
            AppUtils.getPreferences(context).edit().putFloat(key, value).apply();
        }
    }

    public static void setBooleanPreference (Context context, String key, boolean value)
    {
        if (context != null && AppUtils.isNotEmpty(key))
        {
            AppUtils.getPreferences(context).edit().putBoolean(key, value).apply();
        }
    }

    /**
     * With a null context or an empty key this returns "", not defValue; defValue applies only
     * when the stored key is absent.
     */
    public static String getStringPreference (Context context, String key, String defValue)
    {
        String value = "";
        if (context != null && AppUtils.isNotEmpty(key))
        {
            value = AppUtils.getPreferences(context).getString(key, defValue);
        }

        return value;
    }

    /**
     * With a null context or an empty key this returns 0, not defValue.
     */
    public static int getIntPreference (Context context, String key, int defValue)
    {
        int value = 0;
        if (context != null && AppUtils.isNotEmpty(key))
        {
            value = AppUtils.getPreferences(context).getInt(key, defValue);
        }

        return value;
    }

    /**
     * With a null context or an empty key this returns 0, not defValue.
     */
    public static long getLongPreference (Context context, String key, long defValue)
    {
        long value = 0;
        if (context != null && AppUtils.isNotEmpty(key))
        {
            value = AppUtils.getPreferences(context).getLong(key, defValue);
        }

        return value;
    }

    /**
     * With a null context or an empty key this returns 0, not defValue.
     */
    public static float getFloatPreference (Context context, String key, float defValue)
    {
        float value = 0;
        if (context != null && AppUtils.isNotEmpty(key))
        {
            value = AppUtils.getPreferences(context).getFloat(key, defValue);
        }

        return value;
    }

    /**
     * With a null context or an empty key this returns false, not defValue.
     */
    public static boolean getBooleanPreference (Context context, String key, boolean defValue)
    {
        boolean value = false;
        if (context != null && AppUtils.isNotEmpty(key))
        {
            value = AppUtils.getPreferences(context).getBoolean(key, defValue);
        }

        return value;
    }
    //-----
    // Ends the preferences methods
    //-----

    /**
     * Sets the user id
     * @param userId User id
     */
    public void setUserId (String userId)
    {
        this.userId = userId;
    }

    /**
     * Retrieves the user id
     */
    public String getUserId ()
    {
        return this.userId;
    }

    /**
     * Sets the user name
     * @param userName User's name
     */
    public void setUserName (String userName)
    {
        this.userName = userName;
    }

    /**
     * Retrieves the user name
     */
    public String getUserName ()
    {
        return this.userName;
    }

    /**
     * Sets the user
     * @param user
     */
    public void setAccount (User user)
    {
        this.account = user;
    }

    /**
     * Retrieves the user
     */
    public User getAccount (Context context)
    {
        // Loads the stored user once and caches it, so later calls skip the lookup until
        // setAccount replaces it.
        if (this.account == null)
        {
            this.account = AppUtils.getUser(context);
        }

        return this.account;
    }

    /**
     * Retrieves the user Id, either from account, UID, or stored user
     * @return User's Id
     */
    public String resolveUserId (Context context)
    {
        String userId = "";

        if (this.account != null)
        {
            userId = this.account.getId();
        }

        if (!AppUtils.isNotEmpty(userId))
        {
            userId = AppUtils.getUserUid(context);
        }

        if (!AppUtils.isNotEmpty(userId))
        {
            this.account = AppUtils.getUser(context);
            userId = this.account.getId();
        }

        AppUtils.saveUserUid(context, userId);

        return userId;
    }

    /**
     * Sets the user subscription info
     * @param context Context
     * @param isSubscribed Whether or not the user is subscribed
     */
    public void setSubscribed (Context context, boolean isSubscribed)
    {
        // Stored as a preference rather than a field, so the flag survives the session object.
        setBooleanPreference(context, "user_is_subscribed", isSubscribed);
    }

    /**
     * Checks to see if the service is available
     * @param context Context
     * @return Always true
     */
    public boolean isAvailable (Context context)
    {
        return true;
    }

    /**
     * Sets the user email
     * @param email User's email
     */
    public void setEmail (String email)
    {
        this.email = email;
    }

    /**
     * Retrieves the user email
     */
    public String getEmail ()
    {
        return this.email;
    }

    /**
     * Sets the user registration ID
     * @param registrationId User's registration id
     */
    public void setRegistrationId (String registrationId)
    {
        this.registrationId = registrationId;
    }

    /**
     * Retrieves the user registration id
     * @return The user's registration id
     */
    public String getRegistrationId ()
    {
        return this.registrationId;
    }

    /**
     * Sets the country code
     * @param code User's country code
     */
    public void setCountryCode (String code)
    {
        this.countryCode = code;
    }

    /**
     * Retrieves the user country code
     */
    public String getCountryCode ()
    {
        return this.countryCode;
    }

    /**
     * Adds an event listener
     * @param groupName Listener group
     * @param subgroupName Listener subgroup
     * @param listenerName Listener name
     * @param listener Event listener
     */
    public void addListener (String groupName, String subgroupName, String listenerName, EventHandler listener)
    {
        // All three names must be non-empty; otherwise the handler is silently dropped.
        if (AppUtils.isNotEmpty(groupName) && AppUtils.isNotEmpty(subgroupName) && AppUtils.isNotEmpty(listenerName))
        {
            // Each getter returns a fresh empty container when the level is missing. The puts
            // below attach those new containers to the tree; leaving them out would lose the
            // handler whenever any level did not exist yet.
            HashMap<String, HashMap<String, ArrayList<EventHandler>>> group = getGroupListeners(groupName);
            HashMap<String, ArrayList<EventHandler>> subgroup = getSubgroupListeners(groupName, subgroupName);
            ArrayList<EventHandler> listeners = getListenerList(groupName, subgroupName, listenerName);

            // Duplicates are kept: adding the same handler twice under one name stores it twice.
            listeners.add(listener);
            subgroup.put(listenerName, listeners);
            group.put(subgroupName, subgroup);
            this.listeners.put(groupName, group);
        }
    }

    /**
     * Removes an event listener
     * @param groupName Listener group
     * @param subgroupName Listener subgroup
     * @param listenerName Listener name
     */
    public void removeListener (String groupName, String subgroupName, String listenerName)
    {
        if (AppUtils.isNotEmpty(groupName) && AppUtils.isNotEmpty(subgroupName) && AppUtils.isNotEmpty(listenerName))
        {
            HashMap<String, HashMap<String, ArrayList<EventHandler>>> group = getGroupListeners(groupName);

            if (group.containsKey(subgroupName))
            {
                HashMap<String, ArrayList<EventHandler>> subgroup = group.get(subgroupName);
                subgroup.remove(listenerName);
            }
        }
    }

    /**
     * Retrieves the listeners from the session
     */
    public HashMap<String, HashMap<String, HashMap<String, ArrayList<EventHandler>>>> getListeners ()
    {
        return this.listeners;
    }

    /**
     * Retrieves a group of listeners
     * @param groupName Listener group
     */
    public HashMap<String, HashMap<String, ArrayList<EventHandler>>> getGroupListeners (String groupName)
    {
        HashMap<String, HashMap<String, ArrayList<EventHandler>>> group = new HashMap<String, HashMap<String, ArrayList<EventHandler>>>();

        if (getListeners().containsKey(groupName))
        {
            group = getListeners().get(groupName);
        }

        return group;
    }

    /**
     * Retrieves a subgroup of listeners
     * @param groupName Listener group
     * @param subgroupName Listener subgroup
     */
    public HashMap<String, ArrayList<EventHandler>> getSubgroupListeners (String groupName, String subgroupName)
    {
        HashMap<String, ArrayList<EventHandler>> subgroup = new HashMap<String, ArrayList<EventHandler>>();
        HashMap<String, HashMap<String, ArrayList<EventHandler>>> group = getGroupListeners(groupName);

        if (group.containsKey(subgroupName))
        {
            subgroup = group.get(subgroupName);
        }

        return subgroup;
    }

    /**
     * Retrieves the list of listeners with the given name
     * @param groupName Listener group
     * @param subgroupName Listener subgroup
     * @param listenerName Listener name
     */
    public ArrayList<EventHandler> getListenerList (String groupName, String subgroupName, String listenerName)
    {
        ArrayList<EventHandler> listeners = new ArrayList<EventHandler>();
        HashMap<String, ArrayList<EventHandler>> subgroup = getSubgroupListeners(groupName, subgroupName);

        if (subgroup.containsKey(listenerName))
        {
            listeners = subgroup.get(listenerName);
        }

        return listeners;
    }

    /**
     * Sets the page index
     * @param index Current index
     */
    public void setPageIndex (int index)
    {
        this.pageIndex = index;
    }

    /**
     * Retrieves the saved page index
     */
    public int getPageIndex ()
    {
        return this.pageIndex;
    }

    /**
     * Sets the name of the current viewing tab
     * @param tabName Current tab
     */
    public void setCurrentTab (String tabName)
    {
        this.currentTab = tabName;
    }

    /**
     * Retrieves the name of the current viewing tab
     */
    public String getCurrentTab ()
    {
        return this.currentTab;
    }

    /**
     * Sets the fragments
     */
    public void setFragments (LinkedHashMap<String, Fragment> collection)
    {
        this.fragments = collection;
    }

    /**
     * Retrieves the fragments
     */
    public LinkedHashMap<String, Fragment> getFragments ()
    {
        return this.fragments;
    }

    /**
     * Sets the signed-in user's own profile
     * @param data Profile
     */
    public void setMyProfile (UserProfile data)
    {
        this.myProfile = data;
    }

    /**
     * Retrieves the signed-in user's own profile
     */
    public UserProfile getMyProfile ()
    {
        return this.myProfile;
    }

    /**
     * Sets the profile being viewed
     * @param data Profile
     */
    public void setViewedProfile (UserProfile data)
    {
        this.viewedProfile = data;
    }

    /**
     * Retrieves the profile being viewed
     */
    public UserProfile getViewedProfile ()
    {
        return this.viewedProfile;
    }

    /**
     * Sets the cached fragments
     */
    public void setCachedFragments (LinkedHashMap<String, Fragment> collection)
    {
        this.cachedFragments = collection;
    }

    /**
     * Retrieves a list of cached fragments
     */
    public LinkedHashMap<String, Fragment> getCachedFragments ()
    {
        return this.cachedFragments;
    }

    /**
     * Sets the callback for uploads
     */
    public UploadHelper.UploadTask.UploadListener setUploadCallback (UploadHelper.UploadTask.UploadListener callback)
    {
        this.uploadCallback = callback;
        return getUploadCallback();
    }

    /**
     * Retrieves the upload callback
     */
    public UploadHelper.UploadTask.UploadListener getUploadCallback ()
    {
        return this.uploadCallback;
    }

    /**
     * Sets the callback for verification results
     */
    public TwoStepAuthentication.VerificationCallback setVerificationCallback (TwoStepAuthentication.VerificationCallback callback)
    {
        this.verificationCallback = callback;
        return getVerificationCallback();
    }

    /**
     * Retrieves the verification callback
     */
    public TwoStepAuthentication.VerificationCallback getVerificationCallback ()
    {
        return this.verificationCallback;
    }

    /**
     * Adds a callback for verification results
     */
    public void addVerificationCallback (TwoStepAuthentication.VerificationCallback callback)
    {
        this.verificationCallbacks.add(callback);
    }

    /**
     * Retrieves the verification callbacks
     */
    public ArrayList<TwoStepAuthentication.VerificationCallback> getVerificationCallbacks ()
    {
        return this.verificationCallbacks;
    }

    /**
     * Clears the saved verification callbacks
     */
    public void clearVerificationCallbacks ()
    {
        this.verificationCallbacks.clear();
    }

    /**
     * Adds a user unless one with the same username is already saved
     * @param user Account
     */
    public void addAccount (User user)
    {
        User compare = findAccountByName(user.getUsername());

        if (compare == null)
        {
            accounts.add(user);
        }
    }

    /**
     * Retrieves the saved accounts
     */
    public ArrayList<User> getAccounts ()
    {
        return this.accounts;
    }

    /**
     * Finds a user with the associated username
     * @param username Username to search for
     * @return Either null or matching user
     */
    public User findAccountByName (String username)
    {
        User foundUser = null;
        // Iterates over a shallow copy, so accounts added to the list during the search cannot
        // break the loop.
        ArrayList<User> accounts = (ArrayList)getAccounts().clone();

        try
        {
            for (User account : accounts)
            {
                if (account.getUsername().equals(username))
                {
                    foundUser = account;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return foundUser;
    }

    /**
     * Finds a user with the associated userId
     * @param userId User Id
     * @return Either null or matching user
     */
    public User findAccountById (Integer userId)
    {
        User foundUser = null;
        ArrayList<User> accounts = (ArrayList)getAccounts().clone();

        try
        {
            for (User account : accounts)
            {
                if (account.getId().equals(String.valueOf(userId)))
                {
                    foundUser = account;
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return foundUser;
    }

    /**
     * Sets the current meetup
     */
    public void setMeetup (Event data)
    {
        this.meetup = data;
    }

    /**
     * Retrieves the current meetup
     */
    public Event getMeetup ()
    {
        return this.meetup;
    }
}
