/*
 * Describes one chat participant: an id, a name, an image, a ParticipantType, a last-seen
 * timestamp and an online flag. It is Serializable and can be built empty, with all six values, or
 * with only the first four. getName returns a capitalized form of the stored name rather than the
 * name as stored.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.common.utils.StringUtils;

import java.io.Serializable;

public class Participant implements Serializable{
    private String participantId;
    private String name;
    private String image;
    private ParticipantType participantType;
    /**
     * Primitive, so it reads 0 until set, including after the four-argument constructor.
     */
    private long lastSeenTimestamp;
    /**
     * Defaults to false when no value is passed in.
     */
    private boolean online;


    public void setImage(String image) {
        this.image = image;
    }

    public void setLastSeenTimestamp(final long lastSeenTimestamp) {
        this.lastSeenTimestamp = lastSeenTimestamp;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setOnline(final boolean online) {
        this.online = online;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setParticipantType(ParticipantType participantType) {
        this.participantType = participantType;
    }

    public Participant() {
    }

    public Participant(
            String participantId,
            String name,
            String image,
            ParticipantType participantType,
            long lastSeenTimestamp,
            boolean online) {
        this.participantId = participantId;
        this.name = name;
        this.image = image;
        this.participantType = participantType;
        this.lastSeenTimestamp = lastSeenTimestamp;
        this.online = online;
    }

    public String getParticipantId() {
        return this.participantId;
    }


    public String getImage() {
        return this.image;
    }


    public ParticipantType getParticipantType() {
        return this.participantType;
    }

    public long getLastSeenTimestamp() {
        return this.lastSeenTimestamp;
    }

    public boolean isOnline() {
        return this.online;
    }

    /**
     * Leaves lastSeenTimestamp at 0 and online at false; use the six-argument constructor or the
     * setters to supply them.
     */
    public Participant(
            final String participantId,
            final String name,
            final String image,
            final ParticipantType participantType) {
        this.participantId = participantId;
        this.name = name;
        this.image = image;
        this.participantType = participantType;
    }

    /**
     * Passes the stored name through StringUtils.capitalizeWord on every call, so getName need not
     * return the exact string given to setName.
     */
    public String getName() {
        return StringUtils.capitalizeWord(name);
    }

}
