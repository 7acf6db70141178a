/*
 * Sends presence subscriptions for the numbers in DialerService.contacts and keeps
 * DialerService.subscribedNumbers in step with them. At start, run waits for the contacts and
 * compares them with the numbers already subscribed. It queues batches of new numbers and a *
 * request as type 0, and dropped numbers as type 1. It then resends every queued entry about every
 * three seconds, with its key as request id, until removeSubscription takes it out. While the
 * queue is empty it records all contacts as subscribed and calls onAllSubscribed.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class SubscriptionThread extends Thread {
    /**
     * Queued request; type 1 is used for numbers dropped from the contacts, type 0 for everything
     * else.
     */
    private final class SubscriptionEntry {
        public SubscriptionEntry(int type, String body) {
            this.type = type;
            this.body = body;
        }

        int type;
        String body;
    }

    /**
     * Source of map keys. Each queued entry takes the next value, starting at 1, so the sorted map
     * sends entries in the order they were queued. The key also serves as request id.
     */
    private int subscriptionCounter;
    /**
     * Touched by addSubscription and removeSubscription from other threads as well as by the loop,
     * hence the synchronized wrapper.
     */
    private SortedMap<Integer, SubscriptionEntry> subscriptions = Collections
            .synchronizedSortedMap(new TreeMap<Integer, SubscriptionEntry>());
    private volatile boolean running = false;
    private SIPProvider provider = null;

    public SubscriptionThread(SIPProvider provider) {
        this.provider = provider;
    }

    /**
     * Interrupting wakes the loop from its sleep, so the new entry goes out on the next pass
     * without waiting the full three seconds.
     */
    final void addSubscription(int type, String body) {
        subscriptions.put(++subscriptionCounter, new SubscriptionEntry(type, body));
        if (running) {
            this.interrupt();
        }
    }

    // Groups the numbers into subscription bodies shorter than 375 characters.
    private void queueBatches(Set<String> targets) {
        // Each number becomes its names, each quoted and separated by commas, then the number in
        // angle brackets and a semicolon, as in "Ann","A. Smith"<123>;.
        StringBuilder tmpNums = new StringBuilder();
        for (String next : targets) {
            List<String> allEntries = DialerService.contacts.get(next);
            StringBuilder curName = new StringBuilder();
            try {
                for (String name : allEntries) {
                    if (curName.length() != 0) {
                        curName.append(",");
                    }
                    curName.append("\"").append(name).append("\"");
                }
                curName.append("<").append(next).append(">");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If adding the piece would reach 375 characters, the batch so far is queued and a new
            // one begins with this piece; for example, 360 characters plus a 20-character piece
            // start a new batch. When the very first piece is that long, an empty body is queued,
            // which run skips.
            if ((tmpNums.length() + curName.length()) < 375) {
                tmpNums.append(curName).append(";");
            } else {
                subscriptions.put(++subscriptionCounter,
                        new SubscriptionEntry(0, tmpNums.toString()));
                tmpNums.setLength(0);
                tmpNums.append(curName).append(";");
            }
        }
        if (tmpNums.length() != 0) {
            subscriptions.put(++subscriptionCounter,
                    new SubscriptionEntry(0, tmpNums.toString()));
        }
    }

    @Override
    public final void run() {
        running = true;
        // Polls every 100 ms; the timed wait rechecks even if nothing notifies on contactsLock.
        while (DialerService.contacts == null) {
            try {

                synchronized (DialerService.contactsLock) {
                    DialerService.contactsLock.wait(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // On first use, all contacts count as subscribed and are queued in batches; a lone * entry
        // is queued when that yields nothing.
        if (DialerService.subscribedNumbers == null || DialerService.subscribedNumbers.size() == 0) {
            DialerService.subscribedNumbers = new ArrayList<String>(DialerService.contacts.keySet());
            queueBatches(DialerService.contacts.keySet());
            if (subscriptions.size() == 0) {
                subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, "*"));
            }
        } else {
            // Otherwise a * entry goes first, followed by batches for numbers new to the contacts
            // and type 1 entries for numbers no longer present. Records of those dropped numbers
            // are also removed from the data helper.
            subscriptions.put(++subscriptionCounter, new SubscriptionEntry(0, "*"));
            List<String> added = new ArrayList<String>(DialerService.contacts.keySet());
            List<String> removed = (new ArrayList<String>(DialerService.subscribedNumbers));
            // added becomes contacts minus the subscribed numbers; removed later becomes the
            // subscribed numbers minus contacts.
            added.removeAll(DialerService.subscribedNumbers);
            if (added.size() != 0) {
                queueBatches(new HashSet<String>(added));
            }
            DialerService.subscribedNumbers.addAll(added);

            removed.removeAll(DialerService.contacts.keySet());
            DialerService.subscribedNumbers.removeAll(removed);
            if (removed.size() != 0) {
                for (int i = 0; i < removed.size(); i++) {
                    subscriptions.put(++subscriptionCounter,
                            new SubscriptionEntry(1, removed.get(i)));
                    if (provider.dataHelper.containsNumber(removed.get(i))) {
                        provider.dataHelper.removeNumber(removed.get(i));
                    }
                }
            }
        }
        synchronized (this) {
            while (this.running) {
                try {
                    // While not registered, each pass starts one second later; sending goes ahead
                    // either way.
                    if (!SIPProvider.registered) {
                        Thread.sleep(1000);
                    }
                    // The pass works on a copy, so entries removed or added during sending take
                    // effect on the next pass.
                    TreeMap<Integer, SubscriptionEntry> tmp = new TreeMap<Integer, SubscriptionEntry>(subscriptions);
                    // Runs on every pass while the queue stays empty, so onAllSubscribed is called
                    // again about every three seconds.
                    if (tmp.size() == 0) {
                        DialerService.subscribedNumbers.clear();
                        DialerService.subscribedNumbers.addAll(DialerService.contacts.keySet());
                        provider.onAllSubscribed();
                    }
                    for (Map.Entry<Integer, SubscriptionEntry> entry : tmp.entrySet()) {
                        if (!this.running) {
                            break;
                        }
                        int reqId = entry.getKey();
                        SubscriptionEntry s = entry.getValue();
                        if (s.body.length() == 0) {
                            continue;
                        }

                        // Entries stay queued and are resent on each pass until removeSubscription
                        // is called with this id.
                        provider.sendSubscribe(s.body, s.type, reqId);
                        logging.Logger.log("alex testing sending subscription" + s.body + " and type " + s.type);

                        Thread.sleep(30);
                        logging.Logger.logf("alex: sending sub  %s", reqId);

                    }
                    Thread.sleep(3000);
                } catch (Exception e) {
                    // An interrupt from addSubscription or shutdown lands here and ends the sleep;
                    // the loop then checks running and starts a new pass.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts only while the thread is running: it clears the flag, interrupts any sleep and waits
     * for the thread to end.
     */
    public final void shutdown() {
        if (this.running) {
            this.running = false;
            this.interrupt();
            try {
                this.join();
                logging.Logger.debug(this.getName() + " exited successully.");
            } catch (InterruptedException e) {
                logging.Logger.error(e.getMessage());
            }
        }
    }

    /**
     * Takes the entry with this request id out of the queue, so it is no longer resent.
     */
    final void removeSubscription(int reqId) {
        subscriptions.remove(reqId);
        logging.Logger.logf("alex: removing sub  %s", reqId);
    }
}
