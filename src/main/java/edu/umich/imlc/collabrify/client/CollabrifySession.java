package edu.umich.imlc.collabrify.client;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Participant_PB;
import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.Session_PB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A session as this client knows it: what the server sent, kept up to date by the pushes.
 */
public class CollabrifySession {

	private final long id;
	private final String name;
	private final List<String> tags;
	private final boolean passwordProtected;
	private final boolean hasBaseFile;
	private final CollabrifyParticipant owner;
	/**
	 * Keyed by participant id and kept in the order of insertion. Every access holds this object's
	 * lock.
	 */
	private final Map<Long, CollabrifyParticipant> participants = new LinkedHashMap<Long, CollabrifyParticipant>();
	private long currentOrderId;
	/**
	 * Volatile instead of locked: it is only ever set to true and never cleared, and it is read
	 * across threads.
	 */
	private volatile boolean ended = false;

	public CollabrifySession(Session_PB session) {
		id = session.getSessionId();
		name = session.getSessionName();
		// A copy, so the tags do not depend on the server message once it is built.
		tags = new ArrayList<String>(session.getSessionTagList());
		passwordProtected = session.getPasswordProtected();
		// The session has a base file exactly when the server gave it a base file key.
		hasBaseFile = session.hasBaseFileKey();
		owner = new CollabrifyParticipant(session.getOwner());
		currentOrderId = session.getCurrentOrderId();
		updateParticipantInfo(session.getParticipantList());
	}

	public long id() {
		return id;
	}

	public String name() {
		return name;
	}

	/** The tags in the order the server holds them. */
	public List<String> sessionTags() {
		return tags;
	}

	public boolean isPasswordProtected() {
		return passwordProtected;
	}

	public boolean hasBaseFile() {
		return hasBaseFile;
	}

	public CollabrifyParticipant owner() {
		return owner;
	}

	/** The order id of the last event known to exist, -1 if none. */
	public synchronized long currentOrderId() {
		return currentOrderId;
	}

	/** Raises the current order id; a lower one is ignored. */
	public synchronized void updateCurrentOrderId(long orderId) {
		// Only ever moves up, so a late response cannot move it back. For example, at 7 an update
		// to 5 is ignored and an update to 9 is kept.
		if (orderId > currentOrderId) {
			currentOrderId = orderId;
		}
	}

	public boolean sessionEnded() {
		return ended;
	}

	public void endSession() {
		ended = true;
	}

	public synchronized int participantCount() {
		return participants.size();
	}

	/** A copy of the participants. */
	public synchronized Collection<CollabrifyParticipant> participants() {
		// Copied under the lock so that callers can iterate over it while pushes change the map.
		return new ArrayList<CollabrifyParticipant>(participants.values());
	}

	public synchronized void addParticipant(CollabrifyParticipant p) {
		participants.put(p.getId(), p);
	}

	/** Removes the participant; returns it, or null if it was not known. */
	public synchronized CollabrifyParticipant removeParticipant(long participantId) {
		return participants.remove(participantId);
	}

	/** Adds or updates the participants the server described. */
	public synchronized void updateParticipantInfo(List<Participant_PB> participantList) {
		for (Participant_PB p : participantList) {
			addParticipant(new CollabrifyParticipant(p));
		}
	}

	/**
	 * Makes the participants those the server counts: drops the ones not in ids and returns the
	 * ids not known here, whose details are still to be fetched.
	 */
	public synchronized List<Long> onChannelConnectSynchronization(Set<Long> ids) {
		// keySet is a view of the map, so retainAll removes the entries themselves. For example,
		// with 1, 2 and 3 known and ids of 2, 3 and 4, participant 1 is dropped and [4] is
		// returned. Empty ids clear every participant.
		participants.keySet().retainAll(ids);
		List<Long> unknown = new ArrayList<Long>();
		for (Long participantId : ids) {
			if (!participants.containsKey(participantId)) {
				unknown.add(participantId);
			}
		}
		return unknown;
	}
}
