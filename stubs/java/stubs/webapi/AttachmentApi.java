// Part of the web API replacement (see WebApiServer): attachments of messages. POST /attachment-chunk
// (multipart: "r" the logins or numbers allowed to fetch it, "user;to"; an optional "thumbnail" file)
// opens an attachment and answers its id; the file then goes up to /attachment-chunk/<id> by the
// resumable upload protocol the app's uploader speaks (POST ?uploadType=resumable answered with the
// upload URL in Location; PUTs with a Content-Range, answered 308 with the Range kept until the
// last byte, then 200). PUT /attachment/<id> (multipart "r") from the uploader or a receiver lets
// more receivers fetch it. GET /attachment/<id> and /attachment/<id>/thumbnail give the file and its
// thumbnail to the uploader and the receivers (Basic auth): 403 to others, 404 before the upload is complete.
// Written for this project from the app's requests and the replies it parses.
package stubs.webapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.webapi.WebApiServer.Account;
import stubs.webapi.WebApiServer.HttpError;
import stubs.webapi.WebApiServer.Request;

public class AttachmentApi {

	/** An uploaded (or uploading) attachment. */
	public static class Attachment {
		public final String owner;
		public final Set<String> receivers = new HashSet<String>();
		public byte[] thumbnail;
		public final ByteArrayOutputStream data = new ByteArrayOutputStream();
		public String contentType = "";
		long length = -1;
		String session;
		public boolean complete;

		Attachment(String owner) {
			this.owner = owner;
		}
	}

	public final Map<String, Attachment> attachments = new HashMap<String, Attachment>();
	private final WebApiServer mServer;

	AttachmentApi(WebApiServer server) {
		mServer = server;
	}

	/** /attachment-chunk[/<id>] */
	byte[] upload(Request r) {
		String id = r.path.replaceFirst("^/attachment-chunk/?", "");
		if (id.isEmpty()) {
			Account account = mServer.basicAuth(r);
			Attachment attachment = new Attachment(account.login);
			addReceivers(attachment, r);
			if (new String(r.raw, StandardCharsets.ISO_8859_1).contains("name=\"thumbnail\"")) {
				attachment.thumbnail = ProfileApi.filePart(r, "thumbnail");
			}
			id = UUID.randomUUID().toString().replace("-", "");
			attachments.put(id, attachment);
			return id.getBytes(StandardCharsets.UTF_8);
		}
		Attachment attachment = attachments.get(id);
		if (attachment == null || attachment.complete) {
			throw new HttpError(404);
		}
		if ("POST".equals(r.method)) {
			if (!attachment.owner.equals(mServer.basicAuth(r).login) || !"resumable".equals(r.param("uploadType"))) {
				throw new HttpError(400);
			}
			attachment.contentType = header(r, "x-upload-content-type");
			String length = header(r, "x-upload-content-length");
			attachment.length = length.isEmpty() ? -1 : Long.parseLong(length);
			attachment.session = UUID.randomUUID().toString();
			r.replyHeaders.put("Location", mServer.url() + "/attachment-chunk/" + id + "?upload_id=" + attachment.session);
			return new byte[0];
		}
		if (!"PUT".equals(r.method) || !r.param("upload_id").equals(attachment.session)) {
			throw new HttpError(400);
		}
		// Content-Range: bytes <first>-<last>/<total or *>, or bytes */<total> for an empty last chunk
		String range = header(r, "content-range").replaceFirst("^bytes ", "");
		String[] parts = range.split("/");
		if (!parts[0].equals("*")) {
			long first = Long.parseLong(parts[0].substring(0, parts[0].indexOf('-')));
			if (first != attachment.data.size()) {
				throw new HttpError(400);
			}
			attachment.data.write(r.raw, 0, r.raw.length);
		}
		long total = parts.length > 1 && !parts[1].equals("*") ? Long.parseLong(parts[1]) : attachment.length;
		if (total >= 0 && attachment.data.size() >= total) {
			attachment.complete = true;
			return new byte[0];
		}
		r.replyHeaders.put("Range", "bytes=0-" + (attachment.data.size() - 1));
		throw new HttpError(308);
	}

	/** /attachment/<id>[/thumbnail] */
	byte[] attachment(Request r) {
		Account account = mServer.basicAuth(r);
		String[] path = r.path.replaceFirst("^/attachment/", "").split("/");
		Attachment attachment = attachments.get(path[0]);
		if (attachment == null) {
			throw new HttpError(404);
		}
		if (!attachment.owner.equals(account.login) && !attachment.receivers.contains(account.login)
				&& !attachment.receivers.contains(account.number) && !attachment.receivers.contains("+" + account.number)) {
			throw new HttpError(403);
		}
		if ("PUT".equals(r.method)) {
			addReceivers(attachment, r);
			return "200".getBytes(StandardCharsets.UTF_8);
		}
		if (path.length > 1 && "thumbnail".equals(path[1])) {
			if (attachment.thumbnail == null) {
				throw new HttpError(404);
			}
			return attachment.thumbnail;
		}
		if (!attachment.complete) {
			throw new HttpError(404);
		}
		return attachment.data.toByteArray();
	}

	private static void addReceivers(Attachment attachment, Request r) {
		attachment.receivers.addAll(Arrays.asList(new String(ProfileApi.filePart(r, "r"), StandardCharsets.UTF_8).split(";")));
	}

	private static String header(Request r, String name) {
		String value = r.headers.get(name);
		return value == null ? "" : value;
	}
}
