package com.fennovex.util;

import java.util.Hashtable;

/**
 * This class is the basis of a simple notification library.
 * The central notion is that "objects" "post" "notifications" to
 * the application notification center where any interested "listeners"
 * are notified.
 * <p> see NotificationCenter for a better discussion
 */
public class Notification {
    protected String _name = null;
    protected Object _object = null;
    protected Hashtable _userInfo = null;

    /**
     * Constructor for the Notification object, not legal!
     */
    public Notification() throws IllegalArgumentException {
        throw new IllegalArgumentException("Attempt to create a Notification without an identifier!");
    }

    /**
     * Constructor for the Notification object,
     * the minimum parameters needed are a unique identifier
     * and a possibly null sender.
     *
     * @param aName the String identifier for this notification
     * @param anObject the Object sending the notification
     */
    public Notification(String aName, Object anObject) throws IllegalArgumentException {
        // Only the name is checked; sender and user info may be null.
        if (aName == null) {
            throw new IllegalArgumentException("Attempt to create a Notification without an identifier!");
        }
        // The sender may be null

        _name = aName;
        _object = anObject;
    }

    /**
     * Constructor for the Notification object,
     * the minimum parameters needed are a unique identifier
     * and a possibly null sender.  A hashtable of user data
     * may be added for the Notification receiver
     *
     * @param aName the String identifier for this notification
     * @param anObject the Object sending the notification
     * @param userInfo the Hashtable of data that may be used
     */
    public Notification(String aName, Object anObject, Hashtable userInfo) throws IllegalArgumentException {
        if (aName == null) {
            throw new IllegalArgumentException("Attempt to create a Notification without an identifier!");
        }
        // The sender may be null

        _name = aName;
        _object = anObject;
        // The table is stored as passed, so later changes by the caller show through userInfo().
        _userInfo = userInfo;
    }

    /**
     * Return the unique ID name attached to this notification
     * @return String name unique to this notification
     */
    public String name() {
        return _name;
    }

    /**
     * Return the Object that posted this notification
     * @return Object that sent the notification is available
     */
    public Object object() {
        return _object;
    }

    /**
     * Return the userInfo that was sent with this notification
     * @return Hashtable userInfo sent with this notification is available
     * null if UserInfo not available
     */
    public Hashtable userInfo() {
        return _userInfo;
    }

}
