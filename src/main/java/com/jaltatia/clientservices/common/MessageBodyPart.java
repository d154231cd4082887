package com.jaltatia.clientservices.common;

/**
 * One body part of a signalling message: its data and the character encoding it names, if any.
 */
public class MessageBodyPart {

    /**
     * May be null when the part names no encoding; stored as given.
     */
    private final String mEncoding;
    /**
     * The array is not copied, so changes through getData are seen by every holder.
     */
    private final byte[] mData;

    public MessageBodyPart(String encoding, byte[] data) {
        mEncoding = encoding;
        mData = data;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public byte[] getData() {
        return mData;
    }
}
