package com.elvalio.itelmobiledialer.newMessaging;

import com.elvalio.itelmobiledialer.util.MultiValueMap;

import java.util.Collections;
import java.util.List;

public final class MultiPartBuffer {

    private MultiValueMap<Long, Fragment2> parts;

    public MultiPartBuffer() {
        parts = new MultiValueMap<Long, Fragment2>();
    }

    public final void removeIfComplete(Long timeStamp, int partCount) {
        List<Fragment2> fragments = parts.get(timeStamp);
        if (fragments.size() == partCount) parts.remove(timeStamp);
    }

    public final String getUser(String user, long timeStamp) {
        List<Fragment2> fragments = parts.get(timeStamp);
        if (fragments == null || fragments.size() == 0) return user;
        return fragments.get(0).user;
    }

    public final String assemble(Long timeStamp) {
        List<Fragment2> fragments = parts.get(timeStamp);
        Collections.sort(fragments);
        StringBuilder sb = new StringBuilder();
        for (Fragment2 fragment : fragments) {
            sb.append(fragment.content);
        }
        return sb.toString();
    }

    public final void addFragment(Long timeStamp, int sequenceNumber, String content, String user) {
        Fragment2 fragment = new Fragment2(sequenceNumber, content, user);
        parts.put(timeStamp, fragment);
    }

    private final class Fragment2 implements Comparable {
        int sequenceNumber;
        String content, user;

        Fragment2(int sequenceNumber, String content, String user) {
            this.sequenceNumber = sequenceNumber;
            this.content = content;
            this.user = user;
        }

        @Override
        public final int compareTo(Object o) {
            Fragment2 other = (Fragment2) o;
            return sequenceNumber - other.sequenceNumber;
        }
    }
}
