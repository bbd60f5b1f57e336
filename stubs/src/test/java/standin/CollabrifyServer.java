// Stand-in for the Collabrify server (sessions, events, base files) and for the push channel
// service that the app reaches through com.axosoft.util.ChannelAPI. A com.sun.net.httpserver
// server on 127.0.0.1 with its state in memory. POST /collabrify takes a delimited
// CollabrifyRequest_PB and the request it names and answers a delimited CollabrifyResponse_PB,
// followed on success by the response. Each participant's channel token is the URL
// <baseURL>/collabrify/channel/<participant id>; a GET there waits up to a few seconds for pushes
// and answers them one a line (Base64 of a CollabrifyNotification_PB).
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.umich.imlc.collabrify.CollabrifyProtocolBuffer.*;
import edu.umich.imlc.protocolbuffer.IMLCProtocolBuffer.Exception_PB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CollabrifyServer {

	private static final long POLL_MILLIS = 5000;

	static {
		// Answers go out at once instead of waiting on the client's delayed acknowledgement.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CollabrifyServer");
		t.setDaemon(true);
		return t;
	});
	private final Map<Long, Session> sessions = new LinkedHashMap<>();
	private final Map<Long, Channel> channels = new HashMap<>();
	private long nextSessionId = 100;
	private long nextParticipantId = 1;

	private static class Session {
		long id;
		String name;
		List<String> tags;
		String password;
		int limit;
		Participant_PB owner;
		final Map<Long, Participant_PB> participants = new LinkedHashMap<>();
		final List<CollabrifyEvent_PB> events = new ArrayList<>();
		ByteArrayOutputStream base;
		boolean baseComplete, ended, joinsPrevented;
	}

	private static class Channel {
		final Session session;
		final ArrayDeque<String> messages = new ArrayDeque<>();
		boolean connected;

		Channel(Session session) {
			this.session = session;
		}
	}

	/** A request the server refuses, with the type the client sees. */
	private static class Refusal extends Exception {
		final CollabrifyExceptionType_PB type;

		Refusal(CollabrifyExceptionType_PB type, String message) {
			super(message);
			this.type = type;
		}
	}

	private CollabrifyServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/collabrify", this::request);
		server.createContext("/collabrify/channel/", this::poll);
		server.setExecutor(threads);
	}

	public static CollabrifyServer start() throws IOException {
		CollabrifyServer s = new CollabrifyServer();
		s.server.start();
		return s;
	}

	/** The value for the collabrify.baseURL setting. */
	public String baseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		threads.shutdownNow();
	}

	/** Whether the channel of the participant with this gmail in the session has had its first poll. */
	public synchronized boolean channelOpened(long sessionId, String gmail) {
		for (Participant_PB p : sessions.get(sessionId).participants.values()) {
			if (p.getParticipantGmail().equals(gmail) && channels.get(p.getParticipantId()).connected) {
				return true;
			}
		}
		return false;
	}

	private void request(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = exchange.getRequestBody()) {
			CollabrifyRequest_PB header = CollabrifyRequest_PB.parseDelimitedFrom(in);
			MessageLite response;
			try {
				synchronized (this) {
					response = handle(header.getRequestType(), in);
				}
				CollabrifyResponse_PB.newBuilder().setSuccessFlag(true).setTimestamp(System.currentTimeMillis())
						.build().writeDelimitedTo(out);
				response.writeDelimitedTo(out);
			} catch (Refusal | RuntimeException e) {
				CollabrifyResponse_PB.newBuilder().setSuccessFlag(false).setTimestamp(System.currentTimeMillis())
						.setExceptionType(e instanceof Refusal ? ((Refusal) e).type : CollabrifyExceptionType_PB.GENERAL_ERROR)
						.setException(Exception_PB.newBuilder()
								.setExceptionClassName(IllegalStateException.class.getName())
										.setMessage(e instanceof Refusal ? e.getMessage() : e.toString()))
						.build().writeDelimitedTo(out);
			}
		}
		exchange.sendResponseHeaders(200, out.size());
		try (OutputStream body = exchange.getResponseBody()) {
			out.writeTo(body);
		}
	}

	private MessageLite handle(CollabrifyRequestType_PB type, InputStream in) throws IOException, Refusal {
		switch (type) {
		case WARMUP:
			Request_Warmup_PB.parseDelimitedFrom(in);
			return Response_Warmup_PB.getDefaultInstance();
		case CREATE_SESSION:
		case CREATE_SESSION_WITH_BASE: {
			Request_CreateSession_PB r = Request_CreateSession_PB.parseDelimitedFrom(in);
			Session s = new Session();
			s.id = nextSessionId++;
			s.name = r.hasSessionName() ? r.getSessionName() : "Session " + s.id;
			s.tags = r.getSessionTagList();
			s.password = r.getSessionPassword();
			s.limit = r.getParticipantLimit();
			if (type == CollabrifyRequestType_PB.CREATE_SESSION_WITH_BASE) {
				s.base = new ByteArrayOutputStream();
				r.getBaseFileChunk().writeTo(s.base);
			}
			sessions.put(s.id, s);
			s.owner = addParticipant(s, r.getOwnerDisplayName(), r.getOwnerGmail());
			return Response_CreateSession_PB.newBuilder().setSession(describe(s)).setParticipant(s.owner).build();
		}
		case ADD_TO_BASE_FILE: {
			Request_AddToBaseFile_PB r = Request_AddToBaseFile_PB.parseDelimitedFrom(in);
			Session s = session(r.getSessionId(), r.getSessionPassword());
			if (r.getBaseFileChunk().isEmpty()) {
				s.baseComplete = true;
			} else {
				r.getBaseFileChunk().writeTo(s.base);
			}
			return Response_AddToBaseFile_PB.newBuilder().setBaseFileSize(s.base.size()).build();
		}
		case GET_FROM_BASE_FILE: {
			Request_GetFromBaseFile_PB r = Request_GetFromBaseFile_PB.parseDelimitedFrom(in);
			Session s = session(r.getSessionId(), r.getSessionPassword());
			byte[] base = s.base.toByteArray();
			int start = Math.min(r.getStartPosition(), base.length);
			int n = Math.min(r.getLength(), base.length - start);
			return Response_GetFromBaseFile_PB.newBuilder().setBaseFileChunk(ByteString.copyFrom(base, start, n))
					.setReturnedStartPosition(start).setReturnedLength(n).setMoreDataFlag(n > 0 && start + n < base.length)
					.build();
		}
		case ADD_PARTICIPANT: {
			Request_AddParticipant_PB r = Request_AddParticipant_PB.parseDelimitedFrom(in);
			Session s = session(r.getSessionId(), r.getSessionPassword());
			if (s.joinsPrevented) {
				throw new Refusal(CollabrifyExceptionType_PB.FURTHER_JOINS_PREVENTED, "further joins prevented");
			}
			if (s.limit > 0 && s.participants.size() >= s.limit) {
				throw new Refusal(CollabrifyExceptionType_PB.SESSION_FULL, "session full");
			}
			List<Long> others = new ArrayList<>(s.participants.keySet());
			Participant_PB p = addParticipant(s, r.getParticipantDisplayName(), r.getParticipantGmail());
			push(others, CollabrifyNotificationType_PB.ADD_PARTICIPANT_NOTIFICATION, Notification_AddParticipant_PB
					.newBuilder().setParticipantId(p.getParticipantId())
					.setParticipantDisplayName(p.getParticipantDisplayName()).setParticipantGmail(p.getParticipantGmail())
					.build());
			return Response_AddParticipant_PB.newBuilder().setSession(describe(s)).setParticipant(p).build();
		}
		case REMOVE_PARTICIPANT: {
			Request_RemoveParticipant_PB r = Request_RemoveParticipant_PB.parseDelimitedFrom(in);
			Session s = known(r.getSessionId());
			if (s.participants.remove(r.getParticipantId()) != null) {
				push(s.participants.keySet(), CollabrifyNotificationType_PB.REMOVE_PARTICIPANT_NOTIFICATION,
						Notification_RemoveParticipant_PB.newBuilder().setParticipantId(r.getParticipantId()).build());
			}
			return Response_RemoveParticipant_PB.getDefaultInstance();
		}
		case END_SESSION: {
			Request_EndSession_PB r = Request_EndSession_PB.parseDelimitedFrom(in);
			Session s = owned(session(r.getSessionId(), r.getSessionPassword()), r.getParticipantId());
			s.ended = true;
			push(s.participants.keySet(), CollabrifyNotificationType_PB.END_SESSION_NOTIFICATION,
					Notification_EndSession_PB.newBuilder().setSessionId(s.id).build());
			return Response_EndSession_PB.getDefaultInstance();
		}
		case ADD_EVENT: {
			Request_AddEvent_PB r = Request_AddEvent_PB.parseDelimitedFrom(in);
			Session s = session(r.getSessionId(), r.getSessionPassword());
			long orderId = s.events.size();
			s.events.add(CollabrifyEvent_PB.newBuilder().setOrderId(orderId).setAuthorParticipantId(r.getParticipantId())
					.setTimestamp(System.currentTimeMillis()).setEventType(r.getEventType()).setPayload(r.getPayload())
					.build());
			push(s.participants.keySet(), CollabrifyNotificationType_PB.ADD_EVENT_NOTIFICATION,
					Notification_AddEvent_PB.newBuilder().setOrderId(orderId).build());
			return Response_AddEvent_PB.newBuilder().setCurrentOrderId(orderId).setNewEventOrderId(orderId)
					.setSubmissionRegistrationId(r.getSubmissionRegistrationId()).build();
		}
		case GET_EVENT: {
			Request_GetEvent_PB r = Request_GetEvent_PB.parseDelimitedFrom(in);
			Session s = known(r.getSessionId());
			long current = s.events.size() - 1;
			long orderId = r.getGetLatest() ? current : r.getOrderId();
			if (!r.getGetLatest() && orderId < 0) {
				throw new Refusal(CollabrifyExceptionType_PB.INVALID_ORDER_ID, "invalid order id " + orderId);
			}
			if (orderId < 0 || orderId > current) {
				throw new Refusal(CollabrifyExceptionType_PB.NO_EVENT_WITH_ORDER_ID, "no event " + orderId);
			}
			return Response_GetEvent_PB.newBuilder().setEvent(s.events.get((int) orderId)).setCurrentOrderId(current)
					.build();
		}
		case GET_PARTICIPANT: {
			Request_GetParticipant_PB r = Request_GetParticipant_PB.parseDelimitedFrom(in);
			Session s = known(r.getSessionId());
			Response_GetParticipant_PB.Builder b = Response_GetParticipant_PB.newBuilder();
			for (long id : r.getRequestedParticipantIdList()) {
				if (s.participants.containsKey(id)) {
					b.addParticipant(s.participants.get(id));
				}
			}
			return b.build();
		}
		case GET_SESSION: {
			Request_GetSession_PB r = Request_GetSession_PB.parseDelimitedFrom(in);
			return Response_GetSession_PB.newBuilder().setSession(describe(session(r.getSessionId(), r.getSessionPassword())))
					.build();
		}
		case LIST_SESSIONS: {
			Request_ListSessions_PB r = Request_ListSessions_PB.parseDelimitedFrom(in);
			Response_ListSessions_PB.Builder b = Response_ListSessions_PB.newBuilder();
			for (Session s : sessions.values()) {
				if (!s.ended && (r.getUseSubsetQuery() ? s.tags.containsAll(r.getSessionTagList())
						: s.tags.equals(r.getSessionTagList()))) {
					b.addSession(describe(s));
				}
			}
			return b.build();
		}
		case PREVENT_FURTHER_JOINS: {
			Request_PreventFurtherJoins_PB r = Request_PreventFurtherJoins_PB.parseDelimitedFrom(in);
			Session s = owned(session(r.getSessionId(), r.getSessionPassword()), r.getParticipantId());
			s.joinsPrevented = true;
			push(s.participants.keySet(), CollabrifyNotificationType_PB.PREVENT_FURTHER_JOINS_NOTIFICATION, null);
			return Response_PreventFurtherJoins_PB.getDefaultInstance();
		}
		default:
			throw new Refusal(CollabrifyExceptionType_PB.GENERAL_ERROR, "unknown request " + type);
		}
	}

	private Session known(long id) throws Refusal {
		Session s = sessions.get(id);
		if (s == null) {
			throw new Refusal(CollabrifyExceptionType_PB.SESSION_NOT_FOUND, "no session " + id);
		}
		return s;
	}

	/** The session, if it has not ended and the password is its own. */
	private Session session(long id, String password) throws Refusal {
		Session s = known(id);
		if (s.ended) {
			throw new Refusal(CollabrifyExceptionType_PB.SESSION_ENDED, "session ended");
		}
		if (!s.password.equals(password)) {
			throw new Refusal(CollabrifyExceptionType_PB.INVALID_SESSION_PASSWORD, "wrong password");
		}
		return s;
	}

	private static Session owned(Session s, long participantId) throws Refusal {
		if (s.owner.getParticipantId() != participantId) {
			throw new Refusal(CollabrifyExceptionType_PB.NOT_SESSION_OWNER, "not the owner");
		}
		return s;
	}

	private Participant_PB addParticipant(Session s, String displayName, String gmail) {
		long id = nextParticipantId++;
		Participant_PB p = Participant_PB.newBuilder().setParticipantId(id).setParticipantDisplayName(displayName)
				.setParticipantGmail(gmail).setJoinTime(System.currentTimeMillis())
				.setNotificationId(baseURL() + "/collabrify/channel/" + id).build();
		s.participants.put(id, p);
		channels.put(id, new Channel(s));
		return p;
	}

	private Session_PB describe(Session s) {
		Session_PB.Builder b = Session_PB.newBuilder().setSessionId(s.id).setSessionName(s.name).addAllSessionTag(s.tags)
				.setPasswordProtected(!s.password.isEmpty()).setOwner(s.owner)
				.addAllParticipant(s.participants.values()).setCurrentOrderId(s.events.size() - 1);
		if (s.base != null) {
			b.setBaseFileKey("base" + s.id).setBaseFileSize(s.base.size()).setBaseFileComplete(s.baseComplete);
		}
		return b.build();
	}

	private void push(Iterable<Long> participantIds, CollabrifyNotificationType_PB type, MessageLite payload) {
		CollabrifyNotification_PB.Builder b = CollabrifyNotification_PB.newBuilder().setNotificationMessageType(type);
		if (payload != null) {
			b.setPayload(payload.toByteString());
		}
		String message = Base64.getEncoder().encodeToString(b.build().toByteArray());
		for (long id : participantIds) {
			channels.get(id).messages.add(message);
		}
		notifyAll();
	}

	/** A long poll of a channel: the first one of a channel starts with ON_CHANNEL_CONNECTED. */
	private void poll(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		StringBuilder answer = new StringBuilder();
		Channel c;
		synchronized (this) {
			c = channels.get(Long.valueOf(path.substring(path.lastIndexOf('/') + 1)));
			if (c != null) {
				if (!c.connected) {
					c.connected = true;
					CollabrifyNotification_PB connected = CollabrifyNotification_PB.newBuilder()
							.setNotificationMessageType(CollabrifyNotificationType_PB.ON_CHANNEL_CONNECTED_NOTIFICATION)
							.setPayload(Notification_OnChannelConnected_PB.newBuilder()
									.addAllParticipantId(c.session.participants.keySet()).build().toByteString())
							.build();
					c.messages.addFirst(Base64.getEncoder().encodeToString(connected.toByteArray()));
				}
				long until = System.currentTimeMillis() + POLL_MILLIS;
				try {
					while (c.messages.isEmpty() && System.currentTimeMillis() < until) {
						wait(until - System.currentTimeMillis());
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (String m = c.messages.poll(); m != null; m = c.messages.poll()) {
					answer.append(m).append('\n');
				}
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(c == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
