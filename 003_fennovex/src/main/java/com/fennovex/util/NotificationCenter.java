package com.fennovex.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Notification center class.<br>
 * It is structured as a static singleton to provide a static notification       <br>
 * post && dispatching mechanism.<br>
 **/

public class NotificationCenter {

  /**
   * default center
   */

  private static NotificationCenter _defaultCenter = null;
  /**
   * observers
   */

  protected Hashtable _observers = null;
  /**
   * inner class to rapresent an observer
   */

  class ObserverItem {
    protected Object _observer = null;
    protected Method _method = null;
    protected Object _object = null;


    /// constructor
    public ObserverItem (
      Object anObserver,
      Method aMethod,
      Object anObject
    )
    throws IllegalArgumentException {
      // Observer and method are mandatory because dispatch invokes the method on the observer. The
      // object may be null, which means it matches any sender.
      if( anObserver == null || aMethod == null )
        throw new IllegalArgumentException( "Invalid setup for a Notification observer" );

      _observer = anObserver;
      _method = aMethod;
      _object = anObject;
    }
    /// accessors
    public Object observer() { return _observer; }
    public Method method() { return _method; }
    public Object object() { return _object; }
  }


  /**
   * constructor for the default center
   */

  public NotificationCenter() {
    super();
    _observers = new Hashtable();
  }

  /**
   * Accessor method for the default center
   */

  public static NotificationCenter defaultCenter() {
    // Lazily creates the shared center on first call. The check and assignment are not
    // synchronized.
    if( _defaultCenter == null )
      _defaultCenter = new NotificationCenter();

    return _defaultCenter;
  }

  /**
   * Registers an observer to notification named <code>aNotificationName</code>
   * for object <code>anObject</code>.<br>
   *
   * The observer (<code>anObserver</code>) registers the method named <code>aMethod</code>
   * as the handler to be invoked upon notification posting.<br>
   *
   * By this way the observer <code>anObserver</code> can register a new
   * handler for the same couple <notification,object> simply changing
   * the value of the parameter <code>aMethod</code>.<br>
   */

  public void addObserver(
    Object anObserver,
    String aMethod,
    String notificationName,
    Object anObject
  )
  throws
    IllegalArgumentException,
    NoSuchMethodException,
    SecurityException
  {
    // The handler must be public and take exactly one Notification parameter. getMethod looks up
    // public methods only and matches the parameter types exactly, so a handler declared with a
    // supertype of Notification is not found.
    Class[] callParams = { Notification.class };


    // Observer, method name and notification name are required. A null object is allowed and means
    // "any sender".
    if( anObserver == null || aMethod == null || aMethod.equals("")
        || notificationName == null || notificationName.equals(""))
      throw new IllegalArgumentException( "Invalid setup for a Notification observer" );

    /**
     * The observer creates an ObserverItem object containing the method to be
     * invoked upon notification post.<br>
     */
    Method notifiedMethod = anObserver.getClass().getMethod(
      aMethod,
      callParams
    );
    /**
     * Creates as ObserverItem to represent the new observer
     */
    ObserverItem newObserver = new ObserverItem(
      anObserver,
      notifiedMethod,
      anObject
    );

    /**
     * If the vector of observers for notification <code>aNotificationName</code>
     * does not exists yet creates it.<br>
     */

    Vector notifiedObservers = null;

    // Observers are keyed by notification name, and each name maps to a Vector of ObserverItems in
    // registration order. Registering the same observer, method and object twice adds a second
    // item, so the handler then runs twice per post.
    if( (notifiedObservers = (Vector)_observers.get( notificationName )) == null ) {
      notifiedObservers = new Vector( 1 );
      notifiedObservers.addElement( newObserver );
      _observers.put( notificationName, notifiedObservers );
    }
    else
      notifiedObservers.addElement( newObserver );
  }


  /**
   * This private method remove all the ObserverItems in the passed
   * notificationObservers array for the passed receiver or object.<br>
   * If both receiver and object are null all the ObserverItems of
   * the passed vector are removed.<br>
   */

  private void removeFromObserversVector(
    Vector notificationObservers,
    Object anObserver,
    Object anObject
  ) {
    ObserverItem item = null;
    Enumeration en = null;

    /**
     * Removing all the elements from
     * the notification observers vector.<br>
     */
    if( anObserver == null && anObject == null )
      notificationObservers.removeAllElements();
    else {
      // enumerating a copy, since elements are removed from the original
      for( en = ((Vector)notificationObservers.clone()).elements(); en.hasMoreElements(); ) {
        item = (ObserverItem)en.nextElement();
        // A null observer or null object acts as a wildcard. Non-null ones must match by identity,
        // so removing with (obs, null) drops every item of obs whatever its object.
        if(
          (anObserver == null || item.observer() == anObserver )
          && (anObject == null || item.object() == anObject )
        ) notificationObservers.removeElement( item );
      }
    }

    /**
     * removing the notification observers
     * vector if it is empty
     */
    if( notificationObservers.size() < 1 )
      _observers.values().removeIf( observers -> observers == notificationObservers );
  }

  /**
   * This method is invoked to remove all the registered notifications
   * of the object passed as parameter.<br>
   */

  public void removeObserver(
    Object anObserver
  ) {
    Vector notificationObservers = null;
    Enumeration en;

    // Each name's vector is filtered in place for this observer, matching any object.
    for(
      en = _observers.elements();
      en.hasMoreElements();
    ) {
      notificationObservers = (Vector)en.nextElement();
      removeFromObserversVector(
        notificationObservers,
        anObserver,
        null
      );
    }
  }

  /**
   * This method is used so the receiver <code>anObserver</code>
   * can remove the observer set up in the object <code>item</code>.<br>
   *
   * @param anObserver the object that wants to remove its registration
   * @param notificationName the name of the notification
   * @param anObject the object whose notification issues are no more wanted
   */

  public void removeObserver(
    Object anObserver,
    String notificationName,
    Object anObject
  ) {
    Vector notificationObservers = null;

    // A null name applies the observer/object filter to every notification name.
    if( notificationName == null ) {
      Enumeration en;
        for(
          en = _observers.elements();
          en.hasMoreElements();
        ) {
          notificationObservers = (Vector)en.nextElement();
          removeFromObserversVector(
            notificationObservers,
            anObserver,
            anObject
          );
        }
      return;
    }

    notificationObservers = (Vector)_observers.get( notificationName );

    /**
     * If the notification observers vector does not exists
     * (there are no observer for that notification)
     * then there is nothing to do... so simply return.
     */

    if( notificationObservers == null ) return;

    /**
     * removing all ObserverItem from the observers vector
     * for the same couple <notification,object>
     */
    removeFromObserversVector(
      notificationObservers,
      anObserver,
      anObject
    );
  }

  /**
   * This method immediately sends the message
   * to the registered observers, as a synchronous notification.
   *<p>
   * The ObserverItem object holds the reference to the
   * receiver of the notification and the method
   * to be called to dispatch the notification.<br>
   *<p>
   * The iteration on the observers retrieves each ObserverItem, gets from it the receiver
   * and the dispatching method, and invokes that method on the receiver.<br>
   */

  public void postNotification(
    Notification notification
  )
  throws InvocationTargetException, IllegalAccessException
  {
    ObserverItem item = null;
    Enumeration en;
    Vector notifiedObservers =
      (Vector)_observers.get( notification.name() );
    // Every handler receives the same argument array, holding the one Notification instance.
    Object[] callParams = {notification};

    Logger.debug(
      "Posting notification <" + notification.name() + "> with object " + notification.object()
    );

    // A post with no registered observers only logs.
    if( notifiedObservers == null ) {
      return;
    }
    // Handlers run synchronously on the posting thread, in registration order. An exception from a
    // handler comes back wrapped in InvocationTargetException and stops dispatch to the remaining
    // observers.
    // A copy is walked, so a handler that removes itself does not make the next one be skipped.
    for( en = ((Vector)notifiedObservers.clone()).elements(); en.hasMoreElements(); ) {
      item = (ObserverItem)en.nextElement();
      // An item registered with a null object receives every notification of this name. Otherwise
      // the sender must be the same instance, compared with == and not equals().
      if( item.object() == null || item.object() == notification.object() ) {
        /** dispatching for the Notification **/
        item.method().invoke( item.observer(), callParams );
      }
    }
  }

  /**
   * This method creates a notification object and
   * invokes the postNotification on it.<br>
   */

  public void postNotification(
    String notificationName,
    Object notificationSender
  ) {
    // Any failure during dispatch is logged and swallowed, so callers of this form never see
    // handler exceptions.
    try {
      postNotification(
        new Notification( notificationName, notificationSender )
      );
    }
    catch( Exception exc ) {
      Logger.error("Wrong notification posting!");
      Logger.println( exc );
    }
  }


  /**
   * This method creates a notification object and
   * invokes the postNotification on it.<br>
   */

  public void postNotification(
    String notificationName,
    Object notificationSender,
    Hashtable userInfo
  ) {
    // Same as the two-argument form, but the Notification also carries userInfo. Failures are
    // logged, not thrown.
    try {
      postNotification(
        new Notification( notificationName, notificationSender, userInfo )
      );
    }
    catch( Exception exc ) {
      Logger.error("Wrong notification posting!");
      Logger.println( exc );
    }
  }
}
