/*
 * Keeps a queue of outgoing and incoming instant messages, saved to the private file
 * MSG_QUEUE.txt, and a worker thread that resends each message until it is marked successful.
 * sendText and sendGroupMessage build new Message objects, and handleIncoming parses a raw
 * SIP-style packet into one. All three pass their message to enqueue, which replaces any entry
 * with the same call ID, trims successful entries when the queue is full, rewrites the file and
 * interrupts the worker. run() works on a snapshot of the queue and hands each unsuccessful
 * message to the SIPProvider. It then sleeps either briefly or until it is interrupted. Nothing is
 * sent until startProcessor has started the thread, and stopProcessor joins it before the last
 * save.
 */
package com.elvalio.itelmobiledialer.newMessaging;

import android.content.Context;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import logging.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MessageProcessor extends Thread {

    /**
     * Soft limit shared by every instance because it is static. The constructor and enqueue raise
     * it or reset it to the current size, so it can drift above 100.
     */
    private static int maxQueueSize = 100;
    /**
     * Scratch buffers for header parsing. They are used only inside handleIncoming's synchronized
     * block and are reset before each field is read.
     */
    ByteArray valueBuffer = new ByteArray(1400);
    ByteArray workBuffer = new ByteArray(2000);
    /**
     * Set by startProcessor or run and cleared by stopProcessor. It is volatile so the worker's
     * loop sees the change.
     */
    private volatile boolean running = false;
    private Context context;
    /**
     * Incremented once per outgoing message and never saved, so it starts from 0 again with each
     * new processor.
     */
    private int sequenceNumber;
    private List<Message> messageQueue;
    /**
     * Shadow count of messageQueue that enqueue keeps in step with its adds and removes.
     */
    private int queueSize;
    private ByteArray tempBuffer = new ByteArray();
    private MultiPartBuffer multiPartBuffer;
    private SIPProvider sipProvider;

    public MessageProcessor(Context context, SIPProvider sipProvider) {
        this.context = context;
        multiPartBuffer = new MultiPartBuffer();
        this.sipProvider = sipProvider;

        try {
            // Loads the list saved by enqueue or stopProcessor. Any failure, such as a missing
            // file on first use, leaves messageQueue null, and the code below then falls back to
            // an empty list.
            ObjectInputStream inputStream = new ObjectInputStream(this.context.openFileInput("MSG_QUEUE.txt"));
            messageQueue = (List<Message>) inputStream.readObject();
            inputStream.close();
        } catch (Exception ignore) {
        }

        if (null == messageQueue) {
            messageQueue = Collections.synchronizedList(new ArrayList<Message>());
        }

        queueSize = messageQueue.size();

        // A restored queue larger than the limit raises the limit so that the loaded entries are
        // not counted as overflow.
        if (queueSize > maxQueueSize) {
            maxQueueSize = queueSize;
        }
    }

    /**
     * Entries are keyed by call ID. Re-enqueueing a message whose call ID is already queued
     * removes the old entry and appends the new one, which moves it to the end of the queue.
     */
    private void enqueue(Message msg) {
        int idx = -1;
        String callid = msg.callID;

        for (int i = 0; i < messageQueue.size(); i++) {
            if (messageQueue.get(i).callID.equals(callid)) {
                idx = i;
                break;
            }
        }

        if (idx != -1) {
            messageQueue.remove(idx);
            queueSize--;
        }

        // When the queue is full, successful entries are dropped from the front until fewer than
        // 100 remain. The limit is then reset to what is left. Example: with 100 entries and none
        // successful, nothing is removed and the limit stays 100. The add below makes 101 entries
        // and raises the limit to 101.
        if (queueSize >= maxQueueSize) {
            for (int i = 0; i < messageQueue.size(); i++) {
                Message message = messageQueue.get(i);

                if (message.isSuccessful) {
                    messageQueue.remove(i);
                    queueSize--;

                    if (queueSize < 100) {
                        break;
                    }
                }
            }

            maxQueueSize = queueSize;
        }

        queueSize++;
        messageQueue.add(msg);

        if (queueSize > maxQueueSize)
            maxQueueSize = queueSize;

        // The whole list is rewritten on every enqueue, so the file always mirrors the queue after
        // each change. Write errors are swallowed.
        try {
            ObjectOutputStream outputStream = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
            outputStream.writeObject(messageQueue);
            outputStream.close();
        } catch (Exception ignored) {
        }

        // Wakes the worker from either of its sleeps so it makes a pass that includes the new
        // entry.
        interrupt();

        Logger.log("bal sal queue size " + maxQueueSize + " crnt size " + queueSize + " exists " + idx);
    }

    /**
     * Splits the text into 425-character parts, each with its own call ID and sequence number.
     * Example: 1000 characters gives 3 parts of 425, 425 and 150 characters, labelled "1/3", "2/3"
     * and "3/3". A text of 425 characters or fewer gives one part with multiPart left unset.
     */
    public void sendText(String username, String message, boolean isGroup) {
        final String user = new String(username);
        final String text = new String(message);

        final int messageSize = 425;
        // Ceiling division sizes the list for the number of parts. Example: (1000 + 424) / 425 =
        // 3.
        ArrayList<String> listOfPartMessages = new ArrayList<String>((text.length() + messageSize - 1) / messageSize);
        for (int b = 0; b < text.length(); b = b + messageSize)
            listOfPartMessages.add(text.substring(b, Math.min(text.length(), b + messageSize)));
        if (listOfPartMessages.isEmpty()) return; // an empty text has no part to send

        ArrayList<Message> messages = new ArrayList<Message>();

        // Every part shares this one timestamp. On the receiving side, handleIncoming groups
        // fragments in MultiPartBuffer by the parsed timestamp.
        long timestamp = System.currentTimeMillis();
        int i = 0;

        for (String msgContent : listOfPartMessages) {
            Message newMessage = new Message();
            // The part index goes between the millisecond clock and the username, so parts created
            // in the same millisecond still get distinct call IDs.
            newMessage.setCallID(Long.toString(System.currentTimeMillis()) + i + sipProvider.getUsername());
            newMessage.setFromUser(sipProvider.getUsername());
            ByteArray ba = new ByteArray();
            ba.append("111");
            sipProvider.appendRandomDigits(ba);
            newMessage.setFromTag(ba.toString());
            newMessage.setMsgContent(msgContent);
            newMessage.setMsgStatus(Message.MessageStatus.IM_SEND_TRYING);
            newMessage.setMsgType(Message.MessageType.IM_SEND);
            newMessage.setSequenceNumber(++sequenceNumber);
            newMessage.setTimeStamp(timestamp);
            newMessage.setToTag(sipProvider.getToTag());
            newMessage.setUser(user);
            if (isGroup) newMessage.setGroupId(user);
            ByteArray ba2 = new ByteArray();
            ba2.append("z9hG4bK21584");
            sipProvider.appendRandomDigits(ba2);
            newMessage.setBranch(ba2.toString());
            if (listOfPartMessages.size() > 1) {
                newMessage.multiPart = true;
                newMessage.multiPartNumber = "" + (i + 1) + "/" + listOfPartMessages.size();
            }
            messages.add(newMessage);
            i++;
        }
        // Rejoining the parts rebuilds the full text for a single broadcast copy that is cloned
        // from the first part.
        StringBuilder sb = new StringBuilder();
        for (Message message2 : messages) {
            sb.append(message2.msgContent);
        }

        // stored before the parts are queued, so that an answer at once finds the message
        Message msg = (Message) messages.get(0).clone();
        msg.msgContent = sb.toString();
        sipProvider.broadcastSentIM(msg, message);

        // Each part goes through enqueue separately, so the queue file is rewritten once per part.
        for (Message message2 : messages) {
            enqueue(message2);
        }

        startProcessor();
    }

    /**
     * Builds one group control message whose content goes into the group-members field. A null
     * status or type leaves Message's own default in place.
     */
    public void sendGroupMessage(String user, String groupName, String groupId, String messageContent, Message.MessageStatus messageStatus, Message.MessageType messageType) {
        int sequenceNumber = ++this.sequenceNumber;

        Message message = new Message();
        message.setCallID(Long.toString(System.currentTimeMillis()) + sipProvider.getUsername());
        message.setFromUser(sipProvider.getUsername());
        ByteArray byteArray = new ByteArray();
        byteArray.append("111");
        sipProvider.appendRandomDigits(byteArray);
        message.setFromTag(byteArray.toString());
        if (messageStatus != null) {
            message.setMsgStatus(messageStatus);
        }
        if (messageType != null) {
            message.setMsgType(messageType);
        }
        message.setSequenceNumber(sequenceNumber);
        message.setTimeStamp(System.currentTimeMillis());
        message.setToTag(sipProvider.getToTag());
        message.setUser(user);
        message.setGroupId(groupId);
        message.setGroupName(groupName);
        message.setGroupMembers(messageContent);
        ByteArray byteArray2 = new ByteArray();
        byteArray2.append("z9hG4bK21584");
        sipProvider.appendRandomDigits(byteArray2);
        message.setBranch(byteArray2.toString());
        enqueue(message);
        startProcessor();
    }

    /**
     * The join waits for the worker's current pass to end before the final save, so the saved list
     * is not written while run() is still changing messages. Because this is synchronized on the
     * same lock as handleIncoming, incoming packets wait for the stop to finish.
     */
    public synchronized void stopProcessor() {
        if (running) {
            running = false;
            interrupt();
            try {
                join();
            } catch (InterruptedException ignore) {
            }

            try {
                ObjectOutputStream outputStream = new ObjectOutputStream(context.openFileOutput("MSG_QUEUE.txt", Context.MODE_PRIVATE));
                outputStream.writeObject(messageQueue);
                outputStream.close();
            } catch (Exception ignored) {
            }

            Logger.log("dorian here stopMessageProcessor");
        }
    }

    @Override
    public void run() {
        // Set here as well as in startProcessor, so the loop's first check sees true even before
        // startProcessor's own assignment is visible.
        running = true;

        while (running) {
            // A copy is iterated so that enqueue calls from other threads during the pass do not
            // disturb the loop. Messages reached through the copy are still the queued objects, so
            // flag changes made here show up in the queue.
            List<Message> list = new ArrayList<Message>(messageQueue);
            Logger.log("dorian pro p");
            boolean shouldSleep = true;

            // Walks from the newest entry to the oldest.
            for (int i = list.size() - 1; i >= 0; i--) {
                // While the provider is not registered, each message waits one second before it is
                // handled. An interrupt during that wait means a new message or a stop, so the
                // loop forces a short sleep after the pass.
                if (!SIPProvider.registered) {
                    try {
                        sleep(1000);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        shouldSleep = false; // woken for a new message (or a stop): another pass, not the long sleep
                    }
                }
                Message msg = list.get(i);
                // Only pending messages are sent. Sending anything at all switches the end-of-pass
                // sleep to the 160 ms poll.
                if (!msg.isSuccessful) {
                    Logger.log("dorian pro processesing " + msg.msgType + " for " + msg.msgContent + " caller id " + msg.callID);
                    sipProvider.sendMessage(msg);
                    shouldSleep = false;
                    // cases are MessageType ordinals
                    switch (msg.msgType.ordinal()) {
                        case 2: {
                            sipProvider.sendMessage(msg);
                            Logger.log("dorian noob sending ok for " + msg.msgContent + " caller id " + msg.callID);
                            break;
                        }
                        case 10: {
                            Logger.log("dorian noob sending ok for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        }
                        case 12: {
                            sipProvider.sendMessage(msg);
                            if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE)
                                sipProvider.onGroupSubjectChanged(msg);
                            if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                                sipProvider.onGroupMembersAdded(msg);
                            } else if (!msg.isSuccessful && msg.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                                sipProvider.onGroupMembersRemoved(msg);

                                Logger.log("dorian noob was here  %s", msg.callID);
                            }
                            Logger.log("dorian noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        }
                        case 1: {
                            Logger.log("dorian noob sending " + msg.getMsgContent() + " caller id " + msg.callID);
                            break;
                        }
                        case 7: {
                            Logger.log("dorian noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            msg.isSuccessful = true;
                            break;
                        }
                        case 9: {
                            Logger.log("dorian noob sending " + msg.getMsgContent() + " caller id " + msg.callID);
                            break;
                        }
                        case 11: {
                            Logger.log("dorian noob sending ack for " + msg.msgContent + " caller id " + msg.callID);
                            break;
                        }
                    }
                }
            }
            // With no pending message, the worker sleeps until enqueue or stopProcessor interrupts
            // it. The interrupt is caught and the loop checks running again.
            try {
                if (shouldSleep) {
                    sleep(Integer.MAX_VALUE);
                } else {
                    sleep(160);
                }
            } catch (InterruptedException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    /**
     * Returns the queued message with this call ID if there is one, changing only its group ID
     * when a non-empty one is given. Otherwise it builds a new message from the parsed fields. The
     * groupMembers argument becomes the group name and memberList becomes the member list. groupID
     * and groupMembers must not be null.
     */
    private Message findOrCreateMessage(String fromUser, String user, String fromTag, String toTag, String branch, String callid, String text, long timestamp, int sequenceNumber, Message.MessageType messageType, Message.MessageStatus messageStatus, String groupID, String groupMembers, String memberList) {
        Message msg = null;
        List<Message> list = new ArrayList<Message>(messageQueue);
        for (Message message : list) {
            if (message.callID.equals(callid)) {
                msg = message;
                if (groupID.length() != 0) {
                    msg.setGroupId(groupID);
                }
                return msg;
            }
        }
        msg = new Message();
        msg.setCallID(callid);
        msg.setFromUser(fromUser);
        msg.setFromTag(fromTag);
        msg.setMsgContent(text);
        msg.setSequenceNumber(sequenceNumber);
        msg.setTimeStamp(timestamp);
        msg.setToTag(toTag);
        msg.setMsgType(messageType);
        msg.setBranch(branch);
        msg.setUser(user);
        if (groupID.length() != 0) {
            msg.setGroupId(groupID);
        }
        if (groupMembers.length() != 0) {
            msg.setGroupName(groupMembers);
        }
        msg.setGroupMembers(memberList);
        if (messageStatus != null) {
            msg.setMsgStatus(messageStatus);
        }
        return msg;
    }

    /**
     * Parses one packet's headers into local values, finds or creates the matching queued message
     * and updates it according to messageType. Each header is read by prefix with
     * getStrValueUptoSlashR into a freshly reset buffer.
     */
    public void handleIncoming(ByteArray msgIn, int sequenceNumber, Message.MessageType messageType, Message.MessageStatus messageStatus) {
        synchronized (this) {
            int indexMessageEnd;// callID from packet
            valueBuffer.reset();
            workBuffer.reset();
            msgIn.getStrValueUptoSlashR("Call-ID: ", valueBuffer, 150);
            String Callid = valueBuffer.toString();

            // fromtag from packet
            valueBuffer.reset();
            workBuffer.reset();
            msgIn.getStrValueUptoSlashR("From:", valueBuffer, 500);
            valueBuffer.getStrValueUptoSlashR("tag=", workBuffer, 74);
            String from_tag = workBuffer.toString();

            // totag from packet
            valueBuffer.reset();
            workBuffer.reset();
            msgIn.getStrValueUptoSlashR("To:", valueBuffer, 500);
            valueBuffer.getStrValueUptoSlashR("tag=", workBuffer, 74);
            // A packet without a To tag gets a generated one, made of a fixed prefix and two runs
            // of random digits from the provider.
            if (workBuffer.isEmpty()) {
                workBuffer.append("555");
                sipProvider.appendRandomDigits(workBuffer);
                sipProvider.appendRandomDigits(workBuffer);
            }
            String to_tag = workBuffer.toString();

            // branch
            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("branch=", valueBuffer, 99);
            String branch = valueBuffer.toString();

            // timestamp
            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("Timestamp: ", valueBuffer, 150);
            long timestamp;
            // A missing or unparseable Timestamp header falls back to the local clock. This value
            // is also the key for multipart fragments.
            if (!valueBuffer.isEmpty()) {
                try {
                    timestamp = Long.parseLong(valueBuffer.toString().trim());
                } catch (NumberFormatException e) {
                    timestamp = System.currentTimeMillis();
                }
            } else {
                timestamp = System.currentTimeMillis();
            }

            int contentLength;
            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("Content-Length: ", valueBuffer, 150);
            String contentLengthStr = valueBuffer.toString();
            Logger.log("Content Length:  %s", contentLengthStr);
            String text;
            workBuffer.reset();
            workBuffer.copy(msgIn);
            try {
                contentLength = Integer.parseInt(contentLengthStr.trim());
                if (contentLength > 0) {
                    // Skips to the body, which starts at the offset of "Content-Length: " plus its
                    // 16 characters, plus the digits, plus 4 for the blank-line CRLFs. Example:
                    // "Content-Length: 12\r\n\r\n" leads to offset + 16 + 2 + 4, which is the
                    // first body byte. This relies on Content-Length being the last header.
                    workBuffer.forward(workBuffer.iTelStrstr("Content-Length: ") + 16 + contentLengthStr.length() + 4);
                    valueBuffer.reset();
                    // Clamps the copy to the bytes actually present, in case the declared length
                    // exceeds the packet.
                    valueBuffer.append(workBuffer, Math.min(contentLength, workBuffer.getBytes().length));
                    Logger.log("Message Content: temp:  %s", workBuffer);

                    try {
                        // Decodes the body as UTF-8. If that fails, it falls back to the platform
                        // charset.
                        text = new String(valueBuffer.getBytes(), "UTF-8");
                    } catch (Exception e) {
                        text = new String(valueBuffer.getBytes());
                    }


                    Logger.log("Message Content:  %s", text);
                } else {
                    text = "";
                }
            } catch (Exception e) {
                workBuffer.reset();
                msgIn.getStrValueUptoSlashR("\r\n\r\n", workBuffer, 1000);
                try {
                    text = new String(workBuffer.getBytes(), "UTF-8");
                } catch (Exception exe) {
                    text = new String(workBuffer.getBytes());
                }

                Logger.log("Message Content2:  %s", text);
            }
            valueBuffer.reset();
            workBuffer.reset();
            // The user part is everything after "sip:" and before the first "@".
            msgIn.getStrValueUptoSlashR("To: <sip:", valueBuffer, 150);
            indexMessageEnd = valueBuffer.iTelStrstr("@");
            workBuffer.append(valueBuffer, (indexMessageEnd)).toString();
            String toUser = workBuffer.toString();

            // fromuser
            valueBuffer.reset();
            workBuffer.reset();
            msgIn.getStrValueUptoSlashR("From: <sip:", valueBuffer, 150);
            indexMessageEnd = valueBuffer.iTelStrstr("@");
            workBuffer.append(valueBuffer, (indexMessageEnd)).toString();
            String FromUser = workBuffer.toString();
            // group id
            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("X-GroupID: ", valueBuffer, 150);
            String groupID = valueBuffer.toString();

            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("Subject: ", valueBuffer, 150);
            String groupMembers = valueBuffer.toString();

            valueBuffer.reset();
            msgIn.getStrValueUptoSlashR("X-Members: ", valueBuffer, 1000);
            String ivrLink = valueBuffer.toString();
            boolean duplicate = false;
            // A call ID that is already queued marks the packet as a repeat or as a reply to one
            // of our own messages. Several cases below act only on that distinction.
            List<Message> list = new ArrayList<Message>(messageQueue);
            for (Message message2 : list) {
                if (message2.callID.equals(Callid)) {
                    duplicate = true;
                }
            }

            msgIn.toString();

            // When duplicate is true, this returns the queued object itself, so every field change
            // below takes effect in the queue that run() reads.
            Message message = findOrCreateMessage(FromUser, toUser, from_tag, to_tag, branch, Callid, text, timestamp, sequenceNumber, messageType, messageStatus, groupID, groupMembers, ivrLink);
            switch (messageType) {
                case IM_RECEIVE: {
                    if (!duplicate) {
                        // The multipart header has the form "part/total", for example "2/3".
                        // Fragments are stored under the timestamp, and the content becomes the
                        // text of all parts held so far in part order. The entry is discarded once
                        // total fragments are held. For a header that does not split into two
                        // values, both numbers stay 0.
                        if (msgIn.iTelStrstr("X-iTelMultiPartIM: ") != -1) {
                            tempBuffer.reset();
                            new ByteArray(msgIn).getStrValueUptoSlashR("X-iTelMultiPartIM: ", tempBuffer, 1000);
                            String[] session_seq = tempBuffer.toString().split("/");
                            int sessionNo = 0, seqNo = 0;
                            if (session_seq.length == 2) {
                                sessionNo = Integer.parseInt(session_seq[0]);
                                seqNo = Integer.parseInt(session_seq[1]);
                            }
                            // Every later part reports the call ID stored with the first fragment
                            // held for this timestamp. This keeps one conversation entry for the
                            // whole multipart text.
                            Callid = multiPartBuffer.getUser(Callid, timestamp);
                            multiPartBuffer.addFragment(timestamp, sessionNo, text, Callid);
                            message.msgContent = multiPartBuffer.assemble(timestamp);
                            multiPartBuffer.removeIfComplete(timestamp, seqNo);
                        }
                        Logger.log("from tobias " + timestamp + " " + Callid);
                        sipProvider.broadcastNewIM(message, Callid);
                    }
                    // Received messages are queued as pending so that run() sends something back
                    // for them on its next pass.
                    message.isSuccessful = false;
                    enqueue(message);
                    Logger.log("dorian noob got message" + message.msgContent + " caller id " + message.callID);
                    break;
                }
                case IM_100_TRYING: {
                    // Acts only on a provisional reply to one of our own queued IM_SEND messages.
                    // Status 100 is reported once, and then the message is marked successful so
                    // run() stops resending it.
                    if (!duplicate) {
                        return;
                    } else if (duplicate && message.msgType != Message.MessageType.IM_SEND) {
                        return;
                    }
                    if (message.msgType != Message.MessageType.IM_100_TRYING) {
                        sipProvider.updateMessageStatus(message.callID.toString(), (short) 100, message.getGroupId().length() != 0);
                    }
                    message.msgType = Message.MessageType.IM_100_TRYING;
                    message.isSuccessful = true;
                    Logger.log("dorian noob got " + messageType + " for " + message.msgContent + " caller id " + message.callID);
                    break;
                }
                // Group invitations and leave notices are queued as pending so run() sends a
                // reply. The group-created callback fires only for a new call ID and uses "Group"
                // when no name was sent.
                case IM_GROUP_SUBSCRIBE_RECV: {
                    message.isSuccessful = false;
                    enqueue(message);
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_LEAVE) {
                        sipProvider.onGroupLeft(message);
                        break;
                    } else if (!duplicate) {
                        String groupName = message.getGroupName();
                        if (message.getGroupName().length() == 0) {
                            groupName = "Group";
                        }
                        sipProvider.onGroupCreated(message.getFromUser(), message.getCallID(), message.getGroupId(), groupName, message.getGroupMembers(), 0);
                    }
                    break;
                }

                case IM_200_OK_RECV: {
                    // For group operations, isSuccessful guards the callback, so a repeated 200 OK
                    // fires it only once.
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (!message.isSuccessful) {
                            sipProvider.onGroupCreated(message.getFromUser(), message.getCallID(), message.getGroupId(), message.getGroupName(), message.getGroupMembers(), 1);
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                        if (!message.isSuccessful) {
                            sipProvider.onGroupSubjectChanged(message);
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                        if (!message.isSuccessful) {
                            sipProvider.onGroupMembersAdded(message);
                            message.isSuccessful = true;
                        }
                        break;
                    }
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                        if (!message.isSuccessful) {
                            sipProvider.onGroupMembersRemoved(message);
                            message.isSuccessful = true;
                        }
                        break;
                    }
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                        int isCreator;
                        valueBuffer.reset();
                        // The returned value still starts with the 16-character "X-GroupCreator: "
                        // prefix. Skipping it leaves the creator's username, which is compared
                        // with our own.
                        if (msgIn.getStrUptoSlashR("X-GroupCreator: ", valueBuffer, 150)) {
                            valueBuffer.forward(16);
                            if (valueBuffer.toString().equals(sipProvider.getUsername())) {
                                isCreator = 1;
                            } else {
                                isCreator = 0;
                            }
                        } else {
                            isCreator = 0;
                        }
                        message.getCallID();
                        sipProvider.onGroupInfoReceived(isCreator, message.getGroupId(), groupMembers, ivrLink);
                        message.isSuccessful = true;
                        break;
                    }
                    // In this case the check below always gives 200. The status is reported only
                    // the first time, while the message is not yet IM_ACK_SEND. The message is
                    // then turned into a pending ack for run() to send.
                    if (message.msgType != Message.MessageType.IM_ACK_SEND) {
                        short responseCode;
                        if (messageType == Message.MessageType.IM_200_OK_RECV) {
                            responseCode = (short) 200;
                        } else {
                            responseCode = (short) 404;
                        }
                        sipProvider.updateMessageStatus(message.callID.toString(), responseCode, message.getGroupId().length() != 0);
                    }
                    message.msgType = Message.MessageType.IM_ACK_SEND;
                    message.isSuccessful = false;
                    enqueue(message);
                    Logger.log("dorian noob got " + messageType + " for " + message.msgContent + " caller id " + message.callID);
                    break;
                }
                case IM_404_NOT_FOUND: {
                    // Failed group operations are only marked successful, which stops their
                    // resends, and no group callback fires.
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_CREATE) {
                        if (!message.isSuccessful) {
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE) {
                        if (!message.isSuccessful) {
                            message.isSuccessful = true;
                        }
                        break;
                    } else if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_ADD) {
                        if (!message.isSuccessful) {
                            message.isSuccessful = true;
                        }
                        break;
                    }
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_UPDATE_REMOVE) {
                        if (!message.isSuccessful) {
                            message.isSuccessful = true;
                        }
                        break;
                    }
                    if (message.getMsgStatus() == Message.MessageStatus.IM_GROUP_QUERY) {
                        if (!message.isSuccessful) {
                            message.isSuccessful = true;
                        }
                        break;
                    }
                    // In this case the check below always gives 404. As with 200 OK, the status is
                    // reported once and an ack is queued.
                    if (message.msgType != Message.MessageType.IM_ACK_SEND) {
                        short responseCode;
                        if (messageType == Message.MessageType.IM_200_OK_RECV) {
                            responseCode = (short) 200;
                        } else {
                            responseCode = (short) 404;
                        }
                        sipProvider.updateMessageStatus(message.callID.toString(), responseCode, message.getGroupId().length() != 0);
                    }
                    message.msgType = Message.MessageType.IM_ACK_SEND;
                    message.isSuccessful = false;
                    enqueue(message);
                    Logger.log("dorian noob got " + messageType + " for " + message.msgContent + " caller id " + message.callID);
                    break;
                }

                case IM_ACK_RECV: {
                    // For an unknown call ID, the freshly created message is never queued, so the
                    // early return drops it.
                    message.isSuccessful = true;
                    if (!duplicate) {
                        return;
                    }
                    Logger.log("dorian noob got ack for " + message.msgContent + " caller id " + message.callID);
                    break;
                }
                // Group updates are queued as pending so run() handles them by their type's
                // ordinal.
                case IM_GROUP_UPDATE_RECV: {
                    message.isSuccessful = false;
                    enqueue(message);
                    msgIn.toString();
                    break;
                }
            }
            // Makes sure the worker is running so anything queued above gets sent.
            startProcessor();
        }
    }

    /**
     * Starts the thread only if it is neither flagged as running nor alive.
     */
    public synchronized void startProcessor() {
        if (!running && !isAlive()) {
            running = true;
            start();
            Logger.log("dorian here startMessageProcessor");
        }
    }
}
