// Stand-in for the conversion server, which can't be had: it serves a document's pages from a
// folder of ready page images instead of converting the document, framed as DocumentRequest
// reads them and encrypted with the Encryption3Des stand-in.
// Start: java -cp target/classes minksvc.DocumentServer PORT DOCS_DIR
package minksvc;

import com.minkutil.encryption.Encryption3Des;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DocumentServer {
	final File mDocs;
	final HttpServer mServer;

	/** Binds 127.0.0.1:port (0 picks a free one) and starts serving the folders of docs. */
	public DocumentServer(int port, File docs) throws IOException {
		mDocs = docs;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/MinkTotal/minkSvc", this::handle);
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String what = query.getOrDefault("what", "");
		System.out.println("what=" + what + " userid=" + query.get("userid") + " deviceid=" + query.get("deviceid"));

		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (!"documentview".equals(query.get("command"))) {
			frame(body, 'E', "unknown command".getBytes(StandardCharsets.UTF_8));
		} else {
			documentView(body, what.split(","));
		}
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
	}

	// what is "type,docURL,password,docType,start-end[,serverID]"
	void documentView(ByteArrayOutputStream body, String[] what) throws IOException {
		File[] pages = what.length < 5 ? null : new File(mDocs, what[1]).listFiles(
				(dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g)"));
		if (pages == null || pages.length == 0) {
			frame(body, 'E', ("no document " + (what.length > 1 ? what[1] : "")).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Arrays.sort(pages);
		String[] range = what[4].split("-");
		int start = Integer.parseInt(range[0].trim());
		int end = Math.min(Integer.parseInt(range[1].trim()), pages.length);

		frame(body, 'R', UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII));
		frame(body, 'S', Integer.toString(pages.length).getBytes(StandardCharsets.US_ASCII));
		for (int page = start; page <= end; page++) {
			frame(body, 'P', Encryption3Des.encrypt(Files.readAllBytes(pages[page - 1].toPath())));
		}
		frame(body, 'C', new byte[0]);
	}

	static void frame(ByteArrayOutputStream body, char type, byte[] payload) throws IOException {
		body.write(String.format("%c%10d", type, payload.length).getBytes(StandardCharsets.US_ASCII));
		body.write(payload);
	}

	public static void main(String[] args) throws IOException {
		DocumentServer server = new DocumentServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("conversion server stand-in on 127.0.0.1:" + server.getPort() + ", documents in " + args[1]);
	}
}
