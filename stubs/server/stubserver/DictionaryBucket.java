package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Replacement for the S3 bucket "dictionary-databases" that unnamed.DictionaryDownloader downloads
 * from (path-style addressing, anonymous access). At start it zips, in memory, the sample databases
 * of stubs/server/bucket (built by make-samples.sh from the SQL files there), one .db stored at the
 * root of each zip, under the keys the app asks for. GET /dictionary-databases/&lt;key&gt; answers the zip
 * with its MD5 as ETag, as S3 does; "Range: bytes=N-" gives the rest from N (a resumed transfer);
 * PUT stores an object; a missing key gets S3's NoSuchKey error. Output is sent in 4 KB chunks,
 * each after chunkDelayMillis (system property bucket.chunkDelayMillis, default 0), so that a
 * transfer can be watched or cancelled while it runs.
 */
public final class DictionaryBucket implements HttpHandler {
    public static final String BUCKET = "dictionary-databases";
    private static final String[][] SAMPLES = {
            {"cedit_v2.0/cfdict.zip", "cfdict.db"},
            {"cedit_v2.0/handedict.zip", "handedict.db"},
            {"cedit_v2.0/chdict.zip", "chdict.db"},
            {"cedit_v2.0/cccanto.zip", "cccanto.db"},
            {"version_3.6.3/tatoeba_zh.zip", "tatoeba_zh.db"}};
    private static final int CHUNK = 4096;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    public static volatile int chunkDelayMillis = Integer.getInteger("bucket.chunkDelayMillis", 0);

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public DictionaryBucket(File sampleDir) throws IOException {
        for (String[] sample : SAMPLES) {
            byte[] db = Files.readAllBytes(new File(sampleDir, sample[1]).toPath());
            ZipEntry entry = new ZipEntry(sample[1]);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(db.length);
            CRC32 crc = new CRC32();
            crc.update(db);
            entry.setCrc(crc.getValue());
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(entry);
                out.write(db);
                out.closeEntry();
            }
            objects.put(sample[0], zip.toByteArray());
        }
    }

    /**
     * Serves the bucket on the given server, with the samples of stubs/server/bucket (or of the
     * directory named by the system property bucket.dir).
     */
    public static DictionaryBucket register(HttpServer server) throws IOException {
        DictionaryBucket bucket = new DictionaryBucket(new File(System.getProperty("bucket.dir", "stubs/server/bucket")));
        server.createContext("/" + BUCKET + "/", bucket);
        return bucket;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String key = exchange.getRequestURI().getPath().substring(BUCKET.length() + 2);
            String method = exchange.getRequestMethod();
            if (method.equals("PUT")) {
                // No request signature is checked, as S3 does for signed requests, and the
                // Content-Type sent with the upload is not kept.
                objects.put(key, readAll(exchange.getRequestBody()));
                exchange.getResponseHeaders().set("ETag", etag(objects.get(key)));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            // DELETE, which S3 accepts on an object, gets 405 here like every method other than
            // PUT, GET and HEAD.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
                return;
            }
            byte[] body = objects.get(key);
            if (body == null) {
                sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
                return;
            }
            int start = 0, end = body.length - 1, status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                // Only bytes=N- and bytes=N-M match; a suffix range such as bytes=-500, which S3
                // serves as the last 500 bytes, fails the pattern and gets the whole object with
                // status 200.
                Matcher m = RANGE.matcher(range.trim());
                if (m.matches()) {
                    start = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty())
                        end = Math.min(end, Integer.parseInt(m.group(2)));
                    if (start > end) {
                        exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                        sendError(exchange, 416, "InvalidRange", "The requested range is not satisfiable", key);
                        return;
                    }
                    status = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                }
            }
            // Content-Type is always application/zip, also for objects stored by PUT, whereas S3
            // returns the type given at upload; the Last-Modified and x-amz-request-id headers
            // that S3 sends are absent.
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("ETag", etag(body));
            int length = end - start + 1;
            if (method.equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", Integer.toString(length));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, length);
            OutputStream out = exchange.getResponseBody();
            for (int offset = start; offset <= end; offset += CHUNK) {
                if (chunkDelayMillis > 0)
                    TimeUnit.MILLISECONDS.sleep(chunkDelayMillis);
                out.write(body, offset, Math.min(CHUNK, end + 1 - offset));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away (a cancelled transfer): nothing more to send.
        } finally {
            exchange.close();
        }
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message, String key) throws IOException {
        // Unlike S3's error document, this one carries no RequestId or HostId element.
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        exchange.getResponseBody().write(xml);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String etag(byte[] body) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
            return "\"" + String.format("%032x", new BigInteger(1, md5)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
