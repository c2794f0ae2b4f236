package com.fennovex.util;

import java.util.Vector;

/**
 * A RunnablePool is a simple implementation of a thread pool.<br>
 * The threads of the pool pick up object implementing a Runnable interface
 * from a shared blocking queue.<br>
 * The use of it is simply.<br>
 * Given a vector of object implementing the Runnable interface
 * <pre>
 *  RunnablePool poolObject = new RunnablePool( numberOfThreads );
 *  for( int ii = 0; ii < runnableObjects.size(); ii++ )
 *    poolObject.execute( (Runnable)runnableObjects.elementAt(ii) );
 * </pre>
 * Note: whenever the pool of threads is no more used it is a <b>must</b>
 * to explicitly shutdown it!!<br>
 * To shutdown the pool the <code>shutdown</code> method is be invoked
 * to interrupt all the pooled threads:<br>
 * <pre>
 * poolObject.shutdown();
 * </pre>
 *
 **/

public class RunnablePool {

  /**
   * Vector acting as a shared FIFO queue... all
   * methods on it are synchronized.<br>
   **/

  protected Vector threadArray = new Vector();
  /**
   * The Vector starts with room for 10 tasks and grows by 5 at a time. All access goes through its
   * monitor, which the workers also wait on.
   */
  protected Vector taskQueue = new Vector( 10, 5 );
  // Set by shutdown, for workers whose interrupt was swallowed by a task
  protected volatile boolean stopped = false;

  public RunnablePool( int numThreads ) {

    /** starting numThreads threads **/

    for( int ii=0; ii < numThreads; ii++ ) {
      // The thread starts before it is added to threadArray. With numThreads of 0 or less, no
      // workers exist and queued tasks never run.
      QueuedThread thread = new QueuedThread( this );
      thread.start();
      threadArray.addElement( thread );
    }
  }

  /**
   * Puts a runnable object into the taskQueue queue of the pool of thread.<br>
   * The first of the idle thread will pick it up.<br>
   * The <code>notifyAll</code> invocation wakes up all the
   * waiting threads.<br>
   **/

  public void execute( Runnable runnable ) {
    synchronized( taskQueue ) {
      taskQueue.addElement( runnable );
      // notifyAll wakes every idle worker for a single task. Only one gets it; the others find the
      // queue empty and wait again.
      taskQueue.notifyAll();
    }
  }

  public void shutdown() {
    stopped = true;
    for( int ii=0; ii < threadArray.size(); ii++ ) {
      Thread thread = (Thread)threadArray.elementAt( ii );
      // Interrupting only asks the worker to stop. A worker in the middle of running a task
      // finishes it first, and tasks still queued are never run.
      thread.interrupt();
    }
  }

 /**
  * A simple thread having the only task to seek for runnable objects
  * and pass around the Runnable interface invoking the run method on each.<br>
  * Threads are blocked on a monitor using the Java engine system - not
  * using the scheduler - avoiding the waste of useless resources.<br>
  **/

  protected static class QueuedThread extends Thread {
    final RunnablePool pool;

    public QueuedThread( RunnablePool pool ) {
      super();
      this.pool = pool;
      // Daemon workers do not keep the JVM alive if shutdown is never called.
      setDaemon( true );
    }

    public void run() {
      try {
        // The loop ends when the thread is interrupted or the pool is shut down. An interrupt
        // during wait() throws InterruptedException, which also exits.
        while( !isInterrupted() && !pool.stopped ) {
          /**
           * Waits to be awakened from a notify condiction
           * to run into the pool claiming for mastering....
           **/
          waitForRunnable();
          /** simply poping a runnable object from the vector **/
          Runnable r = popRunnable();
          if( r != null ) {
            /**
             * a crashing runnable must not impact the pool...
             * so preventing their malfunction to skip in the pool
             * engine
             **/
            try {
              // Runtime exceptions from a task are swallowed so the worker keeps running. Errors
              // are not caught and end that worker thread.
              r.run();
            }
            catch( Exception ignored ) { }
          }
        }
      }
      catch( InterruptedException idex ) {
        //  Does not matter... simply exits.
      }
    }

    private void waitForRunnable() throws InterruptedException {
      synchronized( pool.taskQueue ) {
        // Waits only when the queue is empty. A wakeup does not guarantee a task, because another
        // thread may take it first, so popRunnable may return null.
        if( pool.taskQueue.isEmpty() ) pool.taskQueue.wait();
      }
    }

    private Runnable popRunnable() {
      Runnable r = null;
      synchronized( pool.taskQueue ) {
        if( !pool.taskQueue.isEmpty() ) {
         // Removes from the head, so tasks are taken in FIFO order.
         r = (Runnable)pool.taskQueue.elementAt( 0 );
         pool.taskQueue.removeElementAt( 0 );
        }
      }
      return r;
    }
  }
}
