/*
 * Message carries one chat message through Android Parcels; the private constructor mirrors
 * writeToParcel field for field, and the two must change together. Nullable values (the id and the
 * Boolean flags) go through writeValue and readValue, which keep a null. The date goes through a
 * long with a sentinel value. Identity rests on the server id, so equals and hashCode change
 * meaning when that id is set or changed.
 */
package com.m123.chat.android.library.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One chat message of a Dialog. A null id marks a message the server has not numbered (a local
 * promotion tile). Type 10 is a system message.
 */
public class Message implements Parcelable {

    /**
     * equals and hashCode depend on this id, so changing it while the message sits in a HashSet or
     * HashMap key leaves it unreachable there.
     */
    private Long id = null;
    private Date date = null;
    private int indexInDialog;
    /**
     * The Boolean fields default to false, but their setters accept null, which the parcel keeps
     * through writeValue.
     */
    private Boolean isRead = false;
    private String senderPersistentIdentification = null;
    private String recipientPersistentIdentification = null;
    private String text = null;
    /**
     * Parceled as an int and narrowed back with a cast; every short value survives the round trip.
     */
    private short priority;
    private Boolean propertyMessageStateRead = false;
    private Boolean propertyMessageSendAuto = false;
    private List<Content> contents = new ArrayList<>();
    private int type;

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message() {
    }

    private Message(Parcel in) {
        // Reads back a Long, or the null that writeValue recorded.
        id = (Long) in.readValue(Long.class.getClassLoader());
        long time = in.readLong();
        // Any stored time of -1 reads back as null, so a date whose getTime() is -1 is not kept.
        date = time == -1 ? null : new Date(time);
        indexInDialog = in.readInt();
        isRead = (Boolean) in.readValue(Boolean.class.getClassLoader());
        senderPersistentIdentification = in.readString();
        recipientPersistentIdentification = in.readString();
        text = in.readString();
        // The narrowing cast restores the short written with writeInt.
        priority = (short) in.readInt();
        propertyMessageStateRead = (Boolean) in.readValue(Boolean.class.getClassLoader());
        propertyMessageSendAuto = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Fills the list made by the field initializer, one Content per element, built by
        // Content.CREATOR.
        in.readTypedList(contents, Content.CREATOR);
        // Read last because writeToParcel writes it last.
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // writeValue keeps a null id, which readValue returns as null.
        out.writeValue(id);
        // -1 marks a missing date
        out.writeLong(date == null ? -1 : date.getTime());
        out.writeInt(indexInDialog);
        out.writeValue(isRead);
        out.writeString(senderPersistentIdentification);
        out.writeString(recipientPersistentIdentification);
        out.writeString(text);
        out.writeInt(priority);
        out.writeValue(propertyMessageStateRead);
        out.writeValue(propertyMessageSendAuto);
        out.writeTypedList(contents);
        out.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getIndexInDialog() {
        return indexInDialog;
    }

    public void setIndexInDialog(int indexInDialog) {
        this.indexInDialog = indexInDialog;
    }

    public Boolean getIsRead() {
        return isRead;
    }

    public void setIsRead(Boolean isRead) {
        this.isRead = isRead;
    }

    public String getSenderPersistentIdentification() {
        return senderPersistentIdentification;
    }

    public void setSenderPersistentIdentification(String senderPersistentIdentification) {
        this.senderPersistentIdentification = senderPersistentIdentification;
    }

    public void setRecipientPersistentIdentification(String recipientPersistentIdentification) {
        this.recipientPersistentIdentification = recipientPersistentIdentification;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public short getPriority() {
        return priority;
    }

    public void setPriority(short priority) {
        this.priority = priority;
    }

    public Boolean getPropertyMessageStateRead() {
        return propertyMessageStateRead;
    }

    public void setPropertyMessageStateRead(Boolean propertyMessageStateRead) {
        this.propertyMessageStateRead = propertyMessageStateRead;
    }

    public Boolean getPropertyMessageSendAuto() {
        return propertyMessageSendAuto;
    }

    public void setPropertyMessageSendAuto(Boolean propertyMessageSendAuto) {
        this.propertyMessageSendAuto = propertyMessageSendAuto;
    }

    public List<Content> getContents() {
        return contents;
    }

    public void setContents(List<Content> contents) {
        this.contents = contents;
    }

    public int getType() {
        return type;
    }

    /** The same message when the server numbered both alike; an unnumbered one is only itself. */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) is false. For example, two messages with
        // id 42 are equal even if their texts differ.
        return o == this || o instanceof Message && id != null && id.equals(((Message) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the id's hash when present, matching equals by id; otherwise it uses the identity
        // hash, matching the identity-only equality of unnumbered messages.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
