/*
 * Immutable value holding a participant's id, display name, gmail and join time, built either from
 * plain values or from the server's Participant_PB message; CollabrifySession keys its participant
 * map by getId.
 */
package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Participant_PB;

/**
 * A participant of a session.
 */
public class CollabrifyParticipant {

	private final long id;
	private final String displayName;
	private final String gmail;
	private final long joinTime;

	public CollabrifyParticipant(long id, String displayName, String gmail, long joinTime) {
		this.id = id;
		this.displayName = displayName;
		this.gmail = gmail;
		this.joinTime = joinTime;
	}

	/**
	 * Package-private so only client code converts server messages; the fields map one to one onto
	 * the public constructor.
	 */
	CollabrifyParticipant(Participant_PB participant) {
		this(participant.getParticipantId(), participant.getParticipantDisplayName(),
				participant.getParticipantGmail(), participant.getJoinTime());
	}

	public long getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGmail() {
		return gmail;
	}

	/** When the participant joined, in ms. */
	public long getJoinTime() {
		return joinTime;
	}
}
