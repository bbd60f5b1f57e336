// Stand-in for the MyDesk cloud server: a com.sun.net.httpserver server on 127.0.0.1 (ephemeral port)
// that holds users, files by (user, file ID), their content and sequence numbers in memory.
// It answers NetworkOps at the nine MyDeskUrls paths, the user named by the X-MyDesk-User header,
// a failure being a status, the exception's simple name in the X-MyDesk-Exception header and its
// message as the body; and HttpRequest_BasicMyDeskPostRequest at the servlet path, framed by
// MyDeskRequest_PB / MyDeskResponse_PB.
package standin;

import com.google.protobuf.MessageLite;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileMetaData_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfoList_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.FileShortInfo_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskExceptionType_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskFileRequest_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskRequestType_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskRequest_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.MyDeskResponse_PB;
import edu.umich.imlc.mydesk.MyDeskProtocolBuffer.ServletUrlExtension_MyDesk_PB;
import edu.umich.imlc.protocolbuffer.IMLCProtocolBuffer.Exception_PB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MyDeskServer {
	private static final String USER_HEADER = "X-MyDesk-User";
	private static final String EXCEPTION_HEADER = "X-MyDesk-Exception";
	private static final String EXCEPTIONS_PACKAGE = "edu.umich.imlc.mydesk.cloud.client.exceptions.";
	private static final String SERVLET_PATH = ServletUrlExtension_MyDesk_PB.getDefaultInstance().getUrlForAllRequests();

	private final HttpServer server;
	/** Registered users: email -> first and last name. */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	/** Files by user email, then by file ID. */
	private final Map<String, Map<String, StoredFile>> files = new HashMap<String, Map<String, StoredFile>>();

	private static class StoredFile {
		FileMetaData_PB meta;
		byte[] content;
	}

	/** What an operation answers: a message (or none), then raw bytes. */
	private static class Answer {
		final MessageLite message;
		final byte[] trailing;

		Answer(MessageLite message, byte[] trailing) {
			this.message = message;
			this.trailing = trailing;
		}
	}

	/** A failure reported to the client: its type, HTTP status and client exception name. */
	@SuppressWarnings("serial")
	private static class Failure extends Exception {
		final MyDeskExceptionType_PB type;
		final int status;
		final String name;

		Failure(MyDeskExceptionType_PB type, String message) {
			super(message);
			this.type = type;
			switch (type) {
			case USER_NOT_LOGGED_IN: status = 401; name = "UserNotLoggedIn"; break;
			case USER_HAS_NO_MYDESK_ACCOUNT: status = 403; name = "UserHasNoMyDeskAccount"; break;
			case NULL_OR_EMPTY_ID: status = 400; name = "NullOrEmptyID"; break;
			case NULL_OR_EMPTY_FIELD: status = 400; name = "NullOrEmptyField"; break;
			case FILE_NOT_FOUND: status = 404; name = "FileNotFound"; break;
			case FILE_ALREADY_EXIST: status = 409; name = "FileAlreadyExist"; break;
			case SEQUENCE_MISMATCH: status = 409; name = "SequenceMismatch"; break;
			default: status = 500; name = "SystemException"; break;
			}
		}
	}

	private MyDeskServer(HttpServer server) {
		this.server = server;
		server.createContext("/", this::handle);
	}

	public static MyDeskServer start() throws IOException {
		MyDeskServer s = new MyDeskServer(HttpServer.create(
				new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0));
		s.server.start();
		return s;
	}

	/** The value for the mydesk.baseURL setting. */
	public String baseURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String user = exchange.getRequestHeaders().getFirst(USER_HEADER);
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (path.equals(SERVLET_PATH)) {
				MyDeskRequest_PB request = MyDeskRequest_PB.parseDelimitedFrom(in);
				MyDeskResponse_PB.Builder response = MyDeskResponse_PB.newBuilder().setSuccessFlag(true);
				Answer answer = null;
				try {
					answer = answer(operationOf(request.getRequestType()), user, in);
				} catch (Failure f) {
					response.setSuccessFlag(false).setExceptionType(f.type).setException(Exception_PB.newBuilder()
							.setExceptionClassName(EXCEPTIONS_PACKAGE + f.name).setMessage(f.getMessage()));
				}
				response.build().writeDelimitedTo(body);
				if (answer != null) {
					// A success always carries a response object: an empty one when the operation has none.
					if (answer.message != null) {
						answer.message.writeDelimitedTo(body);
					} else {
						body.write(0);
					}
					body.write(answer.trailing);
				}
				send(exchange, 200, body.toByteArray());
				return;
			}
			try {
				Answer answer = answer(path.substring(1), user, in);
				if (answer.message != null && path.equals("/download")) {
					answer.message.writeDelimitedTo(body);
				} else if (answer.message != null) {
					answer.message.writeTo(body);
				}
				body.write(answer.trailing);
				send(exchange, 200, body.toByteArray());
			} catch (Failure f) {
				exchange.getResponseHeaders().set(EXCEPTION_HEADER, f.name);
				send(exchange, f.status, f.getMessage().getBytes("UTF-8"));
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	/** The NetworkOps path of the servlet's request type; null for one it does not serve. */
	private static String operationOf(MyDeskRequestType_PB type) {
		switch (type) {
		case GET_TIME: return "time";
		case CREATE_FILE: return "create";
		case STORE_FILE: return "upload";
		case OVERWRITE_FILE: return "overwrite";
		case GET_FILE: return "download";
		case GET_FILE_META_DATA: return "filemeta";
		case LIST_META_DATA: return "listmeta";
		case DELETE_FILE: return "delete";
		default: return null;
		}
	}

	private Answer answer(String operation, String user, InputStream in) throws Failure {
		try {
			return run(operation, user, in);
		} catch (IOException e) {
			throw new Failure(MyDeskExceptionType_PB.SYSTEM_EXCEPTION, String.valueOf(e));
		} catch (RuntimeException e) {
			throw new Failure(MyDeskExceptionType_PB.SYSTEM_EXCEPTION, String.valueOf(e));
		}
	}

	private Answer run(String operation, String user, InputStream in) throws Failure, IOException {
		if (operation == null) {
			throw new Failure(MyDeskExceptionType_PB.SYSTEM_EXCEPTION, "Unknown request");
		} else if (operation.equals("time")) {
			return new Answer(null, Long.toString(System.currentTimeMillis()).getBytes("UTF-8"));
		} else if (operation.equals("newuser")) {
			return newUser(new String(in.readAllBytes(), "US-ASCII"));
		}
		Map<String, StoredFile> userFiles = filesOf(user);
		if (operation.equals("listmeta")) {
			FileShortInfoList_PB.Builder list = FileShortInfoList_PB.newBuilder();
			for (StoredFile file : userFiles.values()) {
				list.addFile(FileShortInfo_PB.newBuilder().setFileID(file.meta.getFileID())
						.setFileName(file.meta.getFileName()).setFileType(file.meta.getFileType())
						.setSequenceNumber(file.meta.getSequenceNumber()).setTimestamp(file.meta.getTimestamp()));
			}
			return new Answer(list.build(), new byte[0]);
		}
		MyDeskFileRequest_PB request = MyDeskFileRequest_PB.parseDelimitedFrom(in);
		if (request == null || request.getFileID().isEmpty()) {
			throw new Failure(MyDeskExceptionType_PB.NULL_OR_EMPTY_ID, "No file ID");
		}
		String id = request.getFileID();
		StoredFile file = userFiles.get(id);
		if (file == null && !operation.equals("create") && !operation.equals("upload")) {
			throw new Failure(MyDeskExceptionType_PB.FILE_NOT_FOUND, "No file " + id);
		}
		switch (operation) {
		case "create":
			if (file != null) {
				throw new Failure(MyDeskExceptionType_PB.FILE_ALREADY_EXIST, "File " + id + " exists");
			}
			return store(userFiles, request, null, in);
		case "upload":
			return store(userFiles, request, file, in);
		case "overwrite":
			if (request.getSequenceNumber() != file.meta.getSequenceNumber()) {
				throw new Failure(MyDeskExceptionType_PB.SEQUENCE_MISMATCH, "File " + id + " is at sequence number "
						+ file.meta.getSequenceNumber() + ", not " + request.getSequenceNumber());
			}
			return store(userFiles, request, file, in);
		case "download":
			return new Answer(file.meta, file.content);
		case "filemeta":
			return new Answer(file.meta, new byte[0]);
		case "delete":
			userFiles.remove(id);
			return new Answer(null, new byte[0]);
		default:
			throw new Failure(MyDeskExceptionType_PB.SYSTEM_EXCEPTION, "Unknown request " + operation);
		}
	}

	/** Registers the user of a form user_first_name=...&user_last_name=...&user_email=... */
	private Answer newUser(String form) throws Failure, IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		String first = fields.get("user_first_name"), last = fields.get("user_last_name"), email = fields.get("user_email");
		if (first == null || first.isEmpty() || last == null || last.isEmpty() || email == null || email.isEmpty()) {
			throw new Failure(MyDeskExceptionType_PB.NULL_OR_EMPTY_FIELD, "A new user needs a first name, last name and email");
		}
		users.put(email, new String[] { first, last });
		return new Answer(null, new byte[0]);
	}

	private Map<String, StoredFile> filesOf(String user) throws Failure {
		if (user == null || user.isEmpty()) {
			throw new Failure(MyDeskExceptionType_PB.USER_NOT_LOGGED_IN, "No user");
		} else if (!users.containsKey(user)) {
			throw new Failure(MyDeskExceptionType_PB.USER_HAS_NO_MYDESK_ACCOUNT, user + " has no MyDesk account");
		}
		Map<String, StoredFile> userFiles = files.get(user);
		if (userFiles == null) {
			userFiles = new HashMap<String, StoredFile>();
			files.put(user, userFiles);
		}
		return userFiles;
	}

	/** Stores the content that follows the request, one sequence number past the old file's. */
	private Answer store(Map<String, StoredFile> userFiles, MyDeskFileRequest_PB request, StoredFile old, InputStream in)
			throws Failure, IOException {
		if (request.getFileName().isEmpty() || request.getFileType().isEmpty()) {
			throw new Failure(MyDeskExceptionType_PB.NULL_OR_EMPTY_FIELD, "A file needs a name and a type");
		}
		StoredFile file = new StoredFile();
		file.content = in.readAllBytes();
		file.meta = FileMetaData_PB.newBuilder().setFileID(request.getFileID()).setFileName(request.getFileName())
				.setFileType(request.getFileType()).setSequenceNumber(old == null ? 1 : old.meta.getSequenceNumber() + 1)
				.setTimestamp(System.currentTimeMillis()).build();
		userFiles.put(request.getFileID(), file);
		return new Answer(file.meta, new byte[0]);
	}
}
