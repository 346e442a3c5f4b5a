package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stub of the podcast's feed host, on 127.0.0.1: it serves stubs/feed.xml with its own address
 * put in (with slow/ after it when the feed was asked for there), and makes the audio files that the feed names (audio/<name>-<seconds>.wav, an 8 kHz
 * tone). /html/... answers a web page instead of a feed, /slow/... answers like the path without
 * it but slowly, and anything else is 404.
 */
public final class FeedServer {
	private static final Pattern AUDIO = Pattern.compile("/audio/[\\w.]+-(\\d+)\\.wav");
	private static final int SAMPLE_RATE = 8000;

	private final HttpServer server;

	private FeedServer(HttpServer server) {
		this.server = server;
	}

	public static FeedServer start() throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final FeedServer feedServer = new FeedServer(server);
		server.createContext("/", feedServer::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return feedServer;
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		final boolean slow = path.startsWith("/slow/");
		if (slow) {
			path = path.substring("/slow".length());
		}
		final Matcher audio = AUDIO.matcher(path);
		if (path.equals("/feed.xml")) {
			final String feed = new String(Files.readAllBytes(Paths.get("stubs", "feed.xml")), StandardCharsets.UTF_8);
			send(exchange, 200, "application/rss+xml; charset=utf-8",
					feed.replace("${base}", baseUrl() + (slow ? "slow/" : "")).getBytes(StandardCharsets.UTF_8), slow);
		} else if (audio.matches()) {
			send(exchange, 200, "audio/wav", wav(Integer.parseInt(audio.group(1))), slow);
		} else if (path.startsWith("/html/")) {
			send(exchange, 200, "text/html", "<html><body><p>Not a feed</p></body></html>".getBytes(StandardCharsets.UTF_8), slow);
		} else {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), slow);
		}
	}

	/** A slow answer waits a second and then sends 64 KiB every 100 ms. */
	private static void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean slow) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			pause(slow ? 1000 : 0);
			for (int offset = 0; offset < body.length; offset += 65536) {
				out.write(body, offset, Math.min(65536, body.length - offset));
				out.flush();
				pause(slow ? 100 : 0);
			}
		} catch (IOException e) {
			// The client went away, as a cancelled download does.
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A WAV file of 8-bit mono PCM: a 440 Hz tone that lasts the given seconds. */
	static byte[] wav(int seconds) {
		final int dataSize = seconds * SAMPLE_RATE;
		final byte[] wav = new byte[44 + dataSize];
		final java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
				.putShort((short) 1).putShort((short) 8)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		for (int i = 0; i < dataSize; i++) {
			wav[44 + i] = (byte) (128 + 40 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
		}
		return wav;
	}
}
