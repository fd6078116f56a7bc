/*
 * Sends reliable-messaging work on a thread pool, fed by one daemon dispatcher thread that asks
 * the scheduler for messages while the sender is running. The state and the count of in-flight
 * jobs are guarded by the Context class monitor, which every sender instance shares. start() lets
 * the dispatcher fetch. stop() waits first for the dispatcher to acknowledge, then for pool jobs
 * to drain. destroy() drives the state to FINISHED, which ends the dispatcher, before the pool
 * itself is torn down.
 */
package com.ixretia.wasp.wsrm.provider;

import com.idoox.debug.Category;
import com.idoox.util.ThreadPool;

import org.idoox.wasp.Context;

public class WSRMMessageSender
        extends ThreadPool implements IUnhandledMessageNotifier {
    /**
     * The numeric order matters: finish() tests state < STOPPED and the dispatcher loops while its
     * read state is < FINISHED.
     */
    protected static final int INIT = 0;
    protected static final int RUNNING = 1;
    protected static final int STOPPING = 2;
    protected static final int SENDER_STOPPED = 3;
    protected static final int STOPPED = 4;
    protected static final int FINISHED = 5;

    private int state;
    private int jobs;

    private IWSRMMessageScheduler scheduler;
    private final MessageDispatcher dispatcher;

    private static final Category dbg = Category.getCategory("com.ixretia.wasp.wsrm.provider.WSRMMessageSender");

    /**
     * Upper bound in milliseconds on each dispatcher wait, so a missed notify delays it by at most
     * this long.
     */
    private static final int DEFAULT_WAIT_TIME = 500;

    protected WSRMMessageSender(String name, int minThreads, int maxThreads, IWSRMMessageScheduler scheduler) {
        super(name, minThreads, maxThreads, true);
        state = INIT;
        this.scheduler = scheduler;
        // The dispatcher starts at once but idles while the state is INIT, so nothing is fetched
        // before start().
        dispatcher = new MessageDispatcher(this, name);
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    /**
     * jobs counts messages handed to the pool and not yet done; the dispatcher counts each one
     * before it hands it on. notifyAll lets stop() see the count reach zero.
     */
    protected void handle(Object object) {
        IWSRMMessage message = (IWSRMMessage) object;
        try {
            message.doItsJob();
        } finally {
            synchronized (Context.class) {
                jobs--;
                Context.class.notifyAll();
            }
        }
    }

    protected void start() {
        synchronized (Context.class) {
            state = RUNNING;
            Context.class.notify();
        }
    }

    /**
     * The first wait ends only when the dispatcher, seeing STOPPING, sets SENDER_STOPPED, so it
     * cannot start another job after this point. The second wait ends when handle() has brought
     * jobs back to zero.
     */
    protected void stop() {
        synchronized (Context.class) {
            state = STOPPING;
            Context.class.notifyAll();
            try {
                while (state != SENDER_STOPPED) {
                    Context.class.wait();
                }
                while (jobs > 0) {
                    dbg.debug("stopping, jobs count:" + jobs);
                    Context.class.wait();

                }

            } catch (InterruptedException e) {
                dbg.warn("Thred interrupted while waiting on stop");
                // The interrupt flag is restored, and the state still becomes STOPPED even though
                // jobs may remain.
                Thread.currentThread().interrupt();
            }
            state = STOPPED;
        }
    }

    /**
     * Wakes a waiting thread early, so the dispatcher can poll the scheduler without sitting out
     * its 500 ms timeout.
     */
    public void notifySender() {
        synchronized (Context.class) {
            Context.class.notify();
        }
    }

    /**
     * Repeated calls are harmless: once FINISHED it returns at once, and stop() always leaves
     * STOPPED, so the loop runs at most once.
     */
    private void finish() {
        synchronized (Context.class) {
            if (state == FINISHED) return;

            while (state < STOPPED) {
                stop();
            }
            state = FINISHED;
            // Wakes the dispatcher so it leaves its idle loop and returns at the FINISHED check.
            Context.class.notifyAll();
        }
    }

    /**
     * Any Throwable from stopping or from pool teardown is only logged at debug level, so
     * destroy() never throws.
     */
    public void destroy() {
        try {
            finish();
            super.destroy();
        } catch (Throwable e) {
            // could be stopping already stopping
            dbg.debug("Something goes wrong while destroying", e);
        }
    }

    private static final class MessageDispatcher extends Thread {

        private final WSRMMessageSender sender;

        public MessageDispatcher(WSRMMessageSender sender, String name) {
            super(name);
            this.sender = sender;
        }

        public void run() {

            try {
                int s;
                synchronized (Context.class) {
                    s = sender.state;
                } // synchronized

                while (s < FINISHED) {
                    synchronized (Context.class) {
                        // The sender is only in RUNNING or FINISHED when this loop exits.
                        while (sender.state == INIT ||
                                sender.state == STOPPING ||
                                sender.state == SENDER_STOPPED ||
                                sender.state == STOPPED) {
                            if (sender.state == STOPPING) {
                                sender.state = SENDER_STOPPED;
                                Context.class.notifyAll();
                            }
                            Context.class.wait(DEFAULT_WAIT_TIME);
                        }
                        if (sender.state == FINISHED) return;
                    } // synchronized

                    // The scheduler is asked outside the monitor, so producers never run while the
                    // shared lock is held.
                    IWSRMMessage message = sender.scheduler.next();

                    if (message != null) {
                        synchronized (Context.class) {
                            // The count goes up before the job is handed on, so the decrement in
                            // handle() can never run first.
                            sender.jobs++;
                        }
                        sender.job(message);
                    } else {
                        synchronized (Context.class) {
                            Context.class.wait(DEFAULT_WAIT_TIME);
                        }
                    }

                    synchronized (Context.class) {
                        s = sender.state;
                    } // synchronized
                }
            } catch (InterruptedException e) {
                dbg.warn("Message sender interrupted", e);
            } // catch

        }
    }

}
