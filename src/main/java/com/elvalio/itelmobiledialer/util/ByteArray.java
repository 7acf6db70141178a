package com.elvalio.itelmobiledialer.util;

/**
 * A growable byte buffer for packets and SIP text: the content is arr[offset .. offset + length).
 */
public final class ByteArray {
    public byte[] arr;
    public int offset;
    public int length;

    public ByteArray() {
        this(256);
    }

    public ByteArray(int capacity) {
        arr = new byte[capacity];
    }

    public ByteArray(String text) {
        this(text.length());
        append(text);
    }

    public ByteArray(ByteArray other) {
        this(other.length);
        append(other);
    }

    private void ensureRoom(int extra) {
        if (offset + length + extra > arr.length) {
            byte[] bigger = new byte[Math.max(arr.length * 2, length + extra)];
            System.arraycopy(arr, offset, bigger, 0, length);
            arr = bigger;
            offset = 0;
        }
    }

    public void reset() {
        offset = 0;
        length = 0;
    }

    public int getLength() {
        return length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    public byte charAt(int index) {
        return arr[offset + index];
    }

    public ByteArray appendByte(int b) {
        ensureRoom(1);
        arr[offset + length++] = (byte) b;
        return this;
    }

    private ByteArray append(byte[] bytes, int start, int count) {
        ensureRoom(count);
        System.arraycopy(bytes, start, arr, offset + length, count);
        length += count;
        return this;
    }

    public ByteArray append(String text) {
        byte[] bytes = text.getBytes();
        return append(bytes, 0, bytes.length);
    }

    public ByteArray append(ByteArray other) {
        return append(other.arr, other.offset, other.length);
    }

    /** Appends the first count bytes of other. */
    public ByteArray append(ByteArray other, int count) {
        return append(other.arr, other.offset, Math.max(0, Math.min(count, other.length)));
    }

    public void prepend(ByteArray head) {
        byte[] joined = new byte[Math.max(arr.length, head.length + length)];
        System.arraycopy(head.arr, head.offset, joined, 0, head.length);
        System.arraycopy(arr, offset, joined, head.length, length);
        arr = joined;
        offset = 0;
        length += head.length;
    }

    public void copy(ByteArray other) {
        reset();
        append(other);
    }

    public void copy(byte[] bytes) {
        reset();
        append(bytes, 0, bytes.length);
    }

    /** Drops the first count bytes. */
    public void forward(int count) {
        count = Math.max(0, Math.min(count, length));
        offset += count;
        length -= count;
    }

    /** The index of text in the content, or -1. */
    public int iTelStrstr(String text) {
        byte[] key = text.getBytes();
        for (int i = 0; i + key.length <= length; i++) {
            int k = 0;
            while (k < key.length && arr[offset + i + k] == key[k]) {
                k++;
            }
            if (k == key.length) {
                return i;
            }
        }
        return -1;
    }

    private boolean appendUptoSlashR(int start, ByteArray out, int max) {
        int end = start;
        while (end < length && end - start < max && arr[offset + end] != '\r') {
            end++;
        }
        out.append(arr, offset + start, end - start);
        return true;
    }

    /** Appends to out what follows key, up to "\r" or max bytes; false when key is absent. */
    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        int index = iTelStrstr(key);
        return index >= 0 && appendUptoSlashR(index + key.getBytes().length, out, max);
    }

    /** Like getStrValueUptoSlashR, but out starts with key itself. */
    public boolean getStrUptoSlashR(String key, ByteArray out, int max) {
        int index = iTelStrstr(key);
        return index >= 0 && appendUptoSlashR(index, out, max);
    }

    public byte[] getBytes() {
        byte[] bytes = new byte[length];
        System.arraycopy(arr, offset, bytes, 0, length);
        return bytes;
    }

    public boolean equals(ByteArray other) {
        return other != null && java.util.Arrays.equals(getBytes(), other.getBytes());
    }

    @Override
    public String toString() {
        return new String(arr, offset, length);
    }
}
