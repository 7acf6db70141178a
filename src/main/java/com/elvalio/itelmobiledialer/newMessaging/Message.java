package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message (or one part of a long one, or a group control message) in
 * MessageProcessor's queue, kept in MSG_QUEUE.txt between starts.
 */
public class Message implements Serializable, Cloneable {

    /** MessageProcessor.run() switches on the ordinals of these. */
    public enum MessageType {
        IM_SEND,
        IM_GROUP_SUBSCRIBE_RECV,
        IM_RECEIVE,
        IM_100_TRYING,
        IM_200_OK_RECV,
        IM_404_NOT_FOUND,
        IM_ACK_RECV,
        IM_ACK_SEND,
        IM_GROUP_UPDATE_RECV
    }

    public enum MessageStatus {
        IM_SEND_TRYING,
        IM_GROUP_CREATE,
        IM_GROUP_QUERY,
        IM_GROUP_LEAVE,
        IM_GROUP_UPDATE_ADD,
        IM_GROUP_UPDATE_REMOVE,
        IM_GROUP_UPDATE_SUBJECT_CHANGE
    }

    public String callID;
    public boolean isSuccessful;
    public String msgContent = "";
    public MessageType msgType;
    public MessageStatus msgStatus;
    public boolean multiPart;
    public String multiPartNumber = "";
    public String fromUser = "";
    public String fromTag = "";
    public String toTag = "";
    public String user = "";
    public String branch = "";
    public String groupId = "";
    public String groupName = "";
    public String groupMembers = "";
    public int sequenceNumber;
    public long timeStamp;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getCallID() {
        return callID;
    }

    public void setFromUser(String fromUser) {
        this.fromUser = fromUser;
    }

    public String getFromUser() {
        return fromUser;
    }

    public void setFromTag(String fromTag) {
        this.fromTag = fromTag;
    }

    public void setToTag(String toTag) {
        this.toTag = toTag;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgType(MessageType msgType) {
        this.msgType = msgType;
    }

    public void setMsgStatus(MessageStatus msgStatus) {
        this.msgStatus = msgStatus;
    }

    public MessageStatus getMsgStatus() {
        return msgStatus;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupMembers(String groupMembers) {
        this.groupMembers = groupMembers;
    }

    public String getGroupMembers() {
        return groupMembers;
    }
}
