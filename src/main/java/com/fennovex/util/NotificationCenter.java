package com.fennovex.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * NotificationCenter lets objects register to be notified of specific
 * notifications; the NotificationCenter posts notifications to the
 * observers registered for that notification.<br><br>
 * It allows a decoupling of logic and GUI.<br>
 * <b>Note</b>: If other classes use the NotificationCenter class to receive notifications
 * they should <b>always</b> remove themselves as observers,
 * or the NotificationCenter is going to maintain strong references to them, and they
 * will not get garbage-collected - you'll end up with memory leaks!<br>
 * <br><br>
 * The notification center keeps a set (hashtable) of
 * observers for different notifications,
 * hashed by notification name.
 * When a notification is posted to the
 * notification center, it gets the list of the observers and calls
 * the respective observation methods through reflection.<br>
 * Every class that wishes to register to some event(s) should
 * provide, for every given event "x", a public method like this:<br>
 * <br>
 * void x(com.fennovex.util.Notification)<br>
 * <br>
 * to make the class instance an <i>observer</i> of the event,
 * and it should register itself and the event to this notification
 * center.
 *
 * To stop observing, the methods
 *
 * void removeObserver(java.lang.Object)
 * and
 * void removeObserver(java.lang.Object, java.lang.String, java.lang.Object)
 *
 * of this class can be used.
 *
 * The shared instance is obtained as follows
 * <br><br>
 NotificationCenter.defaultCenter().addObserver( ...)
 * <br>
 * @see com.fennovex.util.Notification
 */
public class NotificationCenter {
    /*
     * Singleton stuff
     */
    private static NotificationCenter _defaultCenter = null;

    /**
     * The registered observers of the notification center are kept
     * in a Vector of ObserverItems, hashed by the notification name.
     * @see NotificationCenter.ObserverItem
     */
    protected Hashtable _observers = null;
    /**
     * default constructor - creates the internal hashtable
     */
    public NotificationCenter() {
        // Keys are notification names. Values are Vectors of ObserverItem in registration order,
        // which is also the order of notification.
        _observers = new Hashtable();
    }


    /**
     * gets the default notification center, a lazily created shared instance
     */
    public static NotificationCenter defaultCenter() {
        // The shared instance is created on first use. Every later call returns that same object.
        if (_defaultCenter==null) _defaultCenter = new NotificationCenter();
        return _defaultCenter;
    }

    /**
     * registers an object as an observer for a certain notification. The object should
     * provide a public method like this:<br>
     * <b>void x(com.fennovex.util.Notification)</b><br>
     * to get notified of the notification posting<br>
     * Strong references to the observer and to anObject are kept until
     * the observer is removed.<br>
     * If anObject is null, the observer will receive all posted notifications with the given name.
      * Note that you should remove an observer from the NotificationCenter before it
      * is discarded!<br><br>
      * For example:<br>
      * <br>
             NotificationCenter.defaultCenter().addObserver(this, "doTest",       "testNotif", null);<br>
             NotificationCenter.defaultCenter().addObserver(this, "doTest", "anotherOnenotif", null);<br>

      * @exception java.lang.IllegalArgumentException if the observer, method or notificationName are null or empty
      * @exception java.lang.NoSuchMethodException if the observer has no such public method
     */
    public void addObserver(Object anObserver, String aMethod,
                            String notificationName, Object anObject)
        throws IllegalArgumentException, NoSuchMethodException, SecurityException {

        // setup the signature for the method to notify
        Class[] callParams = { Notification.class };
        // create the method and a proper ObserverItem object which
        // will be registered with the notification center
        if (anObserver != null && aMethod != null && !aMethod.equals("") &&
            notificationName != null && !notificationName.equals("")) {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is exactly Notification. If lookup fails, NoSuchMethodException leaves the table
            // unchanged.
            java.lang.reflect.Method notifiedMethod =
                anObserver.getClass().getMethod(aMethod, callParams);

            // if everything valid so far, we create the observer item
            // now look in the hash table we have built
            ObserverItem newObserver = new ObserverItem(anObserver, notifiedMethod,  anObject);

            Vector notifiedObservers = null; // the current observers for the given name

            // The assignment inside the test fetches the current vector. A missing name means this
            // is the first observer registered for it.
            if ((notifiedObservers = (Vector)_observers.get(notificationName)) == null) {
                // now we add a vector of observers for this name in the hashtable
                notifiedObservers = new Vector(1);
                // Registering the same observer, method and object twice adds two items, so each
                // posting calls the method twice. One removal with matching criteria drops both.
                notifiedObservers.addElement(newObserver);
                _observers.put(notificationName, notifiedObservers);
            } else
                notifiedObservers.addElement(newObserver);

        } else {
            // Reached for a null observer, or a null or empty method or notification name. Nothing
            // is registered.
            throw new IllegalArgumentException("Invalid setup for a Notification observer");
        }
    }
    /**
     * Removes the items matching the given observer and object from
     * the given observers vector; null matches any.
     */
    private void removeFromObserversVector(Vector notificationObservers,
                                           Object anObserver, Object anObject) {
        // search and remove the matching observers
        if (anObserver != null || anObject != null) {
            // enumerate a copy, since elements are removed from the vector
            Enumeration en = ((Vector) notificationObservers.clone()).elements();
            while (en.hasMoreElements()) {
                ObserverItem item = (ObserverItem) en.nextElement();
                // Matching is by reference, not equals(). A null criterion acts as a wildcard, so
                // observer-only removal drops every item of that observer whatever object it was
                // registered with.
                if ((anObserver == null || item.observer() == anObserver) &&
                    (anObject == null || item.object()==anObject)) {
                    notificationObservers.removeElement(item);
                }
            }
        } else
            notificationObservers.removeAllElements();
        // if there are not ObserverItems anymore to notify,
        // remove the vector from the hash table
        if (notificationObservers.size() < 1)
            _observers.values().removeIf(observers -> observers == notificationObservers);
    }

    /** Removes the given observer from all notifications it is registered for */
    public void removeObserver(Object anObserver) {
        // Each name's vector is filtered for this observer. Names whose vector becomes empty are
        // removed from the table.
        Enumeration en = _observers.elements();
        while (en.hasMoreElements()) {
            Vector notificationObservers = (Vector)en.nextElement();
            removeFromObserversVector(notificationObservers, anObserver, null);
        }
    }

    /**
     * Removes the given observer from notifications
     */
    public void removeObserver(Object anObserver, String notificationName, Object anObject) {
        // remove from _observers the ObserverItems with anObserver and
        // anObject that match the search criteria
        if (notificationName == null) {
          // A null name applies the observer and object criteria across every registered
          // notification.
          Enumeration en = _observers.elements();
          while (en.hasMoreElements()) {
              Vector notificationObservers = (Vector)en.nextElement();
                removeFromObserversVector(notificationObservers, anObserver, anObject);
          }
        } else {
            Vector notificationObservers;
            // An unknown name is ignored silently.
            if ((notificationObservers = (Vector)_observers.get(notificationName)) != null) {
                removeFromObserversVector(notificationObservers, anObserver, anObject);
            }
        }
    }

    /**
     * sends the notification to all the observers registered for its name.
     */
    public void postNotification(Notification notification)
        throws java.lang.reflect.InvocationTargetException, IllegalAccessException  {
        Vector notifiedObservers = (Vector)_observers.get(notification.name());
        Object[] callParams = { notification };
        // if noone is notified of this, return
        Logger.debug("Posting notification <" + notification.name() + ">"
                     + " with object " + notification.object());
        if (notifiedObservers != null ) {
            // The enumeration walks a copy, as the removal path does, so an observer that removes
            // itself while handling the posting does not make the next one be skipped.
            Enumeration en = ((Vector) notifiedObservers.clone()).elements();
            while (en.hasMoreElements()) {
                ObserverItem item = (ObserverItem)en.nextElement();
                // An item registered with a null object receives every posting of this name.
                // Otherwise the posted object must be the very same instance. A posting with a
                // null object reaches only items registered with null.
                if (item.object() == notification.object() || item.object() == null) {
                    // An exception thrown by the observer method arrives here wrapped in
                    // InvocationTargetException and propagates at once. Observers later in the
                    // vector are then not called for this posting.
                    item.method().invoke(item.observer(), callParams);
                }
            }
        }
    }
    /**
     * helper method for creation
     */
    public void postNotification(String notificationName, Object aObject) {
        try {
            // Every exception from the posting, including failures inside observer methods, is
            // caught here and only logged. Callers of this overload never see it.
            postNotification(new Notification(notificationName, aObject));
        } catch (Exception exc) {
            Logger.error("Wrong notification posting!");
            Logger.println(exc);
        }
    }

    /**
     * helper method for creation
     */
    public void postNotification(String notificationName, Object aObject, Hashtable userInfo) {
        try {
            // Same as the two-argument form, with userInfo carried in the Notification.
            postNotification(new Notification(notificationName, aObject, userInfo));
        } catch (Exception exc) {
            Logger.error("Wrong notification posting!");
            Logger.println(exc);
        }
    }

     /**
     * Aux class that holds the reference for an observer
     */
    class ObserverItem {
        protected Object _observer = null;
        protected Method _method = null;
        protected Object _object = null;

        /**
         * The observer and method are required. The object may be null, which means "any object"
         * when posting.
         */
        public ObserverItem(Object anObserver, Method aMethod, Object anObject)
            throws IllegalArgumentException  {
            if (anObserver != null && aMethod != null) {
                _observer = anObserver; _method = aMethod; _object = anObject;
            } else {
                throw new IllegalArgumentException("Invalid setup for a Notification observer");
            }
        }

        public Object observer() { return _observer; }
        public Method method() { return _method; }
        public Object object() { return _object; }
    }
    //------------------------------------------------------------------------------
}
