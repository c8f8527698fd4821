// Stand-in for the BelroRel server's SOAP web services and for the licence activation server, which can't be had here.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers the web services that the installers call (URL/services/System getInfo, URL/services/Auth
 * login, loginApiKey and logout, URL/services/Folder findByPath) from a data file, and refuses every
 * licence activation with status 501. The activation server is reached through the JVM's proxy
 * settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * 
 * Start: java -cp stubs/target/stubs.jar stubs.StandInServer PORT DATAFILE
 */
public class StandInServer implements HttpHandler {

	private static final String NS = "http://ws.belrorel.com";

	/** The service that serves each operation */
	private static final Map<String, String> SERVICES = Map.of("getInfo", "System", "login", "Auth", "loginApiKey",
			"Auth", "logout", "Auth", "findByPath", "Folder");

	private final Properties data;

	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private StandInServer(Properties data) {
		this.data = data;
	}

	/**
	 * Starts the server on localhost, answering from the data file (see stubs/data.properties)
	 */
	public static HttpServer start(int port, File dataFile) throws IOException {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(dataFile)) {
			data.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new StandInServer(data));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer = new byte[0];
		int status = 200;
		if (path.endsWith("/activate")) {
			status = 501;
			System.out.println("Activation refused");
		} else {
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			SoapObject response;
			try {
				envelope.parse(exchange.getRequestBody());
				String operation = envelope.bodyIn.getName();
				if (!path.endsWith("/services/" + SERVICES.get(operation)))
					throw new IllegalArgumentException("No operation " + operation + " at " + path);
				response = new SoapObject(NS, operation + "Response");
				Object value = answer(envelope.bodyIn);
				if (value != null)
					response.addProperty("return", value);
			} catch (Exception e) {
				status = 500;
				response = new SoapObject(SoapEnvelope.ENV, "Fault").addProperty("faultcode", "Server")
						.addProperty("faultstring", e.getMessage());
			}
			System.out.println(path + " " + (envelope.bodyIn == null ? "" : envelope.bodyIn.getName()) + ": " + status);
			envelope.setOutputSoapObject(response);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			envelope.write(out);
			answer = out.toByteArray();
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private Object answer(SoapObject request) {
		switch (request.getName()) {
		case "getInfo":
			SoapObject info = new SoapObject(NS, "info");
			for (String feature : list("features"))
				info.addProperty("features", feature);
			return info;
		case "login":
			String password = data.getProperty("user." + request.getProperty("username"));
			if (password == null || !password.equals(request.getProperty("password")))
				throw new IllegalArgumentException("Invalid credentials");
			return newSession();
		case "loginApiKey":
			if (!list("apikeys").contains(request.getProperty("apiKey")))
				throw new IllegalArgumentException("Invalid API key");
			return newSession();
		case "logout":
			sessions.remove(request.getProperty("sid"));
			return null;
		default:
			if (!sessions.contains(request.getProperty("sid")))
				throw new IllegalArgumentException("Invalid session");
			String path = (String) request.getProperty("path");
			String folder = data.getProperty("folder." + path);
			if (folder == null)
				throw new IllegalArgumentException("Folder not found: " + path);
			String[] fields = folder.split(",");
			return new SoapObject(NS, "folder").addProperty("id", fields[0]).addProperty("parentId", fields[1])
					.addProperty("name", path.substring(path.lastIndexOf('/') + 1)).addProperty("type", fields[2]);
		}
	}

	private List<String> list(String key) {
		return Arrays.asList(data.getProperty(key, "").split(","));
	}

	private String newSession() {
		String sid = UUID.randomUUID().toString();
		sessions.add(sid);
		return sid;
	}
}
