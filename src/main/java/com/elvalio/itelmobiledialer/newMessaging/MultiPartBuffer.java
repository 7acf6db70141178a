/*
 * Collects the text fragments of multipart messages. Fragments are grouped in a MultiValueMap
 * under the sender's timestamp and carry their part number and call ID. getUser reports the call
 * ID recorded with the first fragment held, and assemble joins the stored fragments in part order.
 * removeIfComplete drops the group once the expected number of parts is stored.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public final class MultiPartBuffer {

    private MultiValueMap<Long, Fragment> parts;

    public MultiPartBuffer() {
        parts = new MultiValueMap<Long, Fragment>();
    }

    /**
     * partCount is the total from the "part/total" header. The group is removed only when exactly
     * that many fragments are held, so a repeated part can stop it from being removed.
     */
    public final void removeIfComplete(Long timeStamp, int partCount) {
        List<Fragment> fragments = parts.get(timeStamp);
        if (fragments.size() == partCount) parts.remove(timeStamp);
    }

    public final String getUser(String user, long timeStamp) {
        List<Fragment> fragments = parts.get(timeStamp);
        if (fragments == null || fragments.size() == 0) return user;
        return fragments.get(0).user;
    }

    public final String assemble(Long timeStamp) {
        List<Fragment> fragments = parts.get(timeStamp);
        // Sorts the stored list in place, so later assembles see the fragments already ordered.
        Collections.sort(fragments);
        StringBuilder sb = new StringBuilder();
        for (Fragment fragment : fragments) {
            sb.append(fragment.content);
        }
        return sb.toString();
    }

    public final void addFragment(Long timeStamp, int sequenceNumber, String content, String user) {
        Fragment fragment = new Fragment(sequenceNumber, content, user);
        parts.put(timeStamp, fragment);
    }

    private final class Fragment implements Comparable {
        int sequenceNumber;
        String content, user;

        Fragment(int sequenceNumber, String content, String user) {
            this.sequenceNumber = sequenceNumber;
            this.content = content;
            this.user = user;
        }

        @Override
        public final int compareTo(Object o) {
            Fragment other = (Fragment) o;
            // Subtracting part numbers gives ascending order. Part numbers here are small header
            // values.
            return sequenceNumber - other.sequenceNumber;
        }
    }
}
