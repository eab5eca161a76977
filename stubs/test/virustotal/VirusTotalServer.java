// Stand-in for VirusTotal's v2 file API (the real service can't be reached here): a small working
// server on 127.0.0.1 that stores uploads and scans their bytes with a few signature engines.
package virustotal;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VirusTotalServer extends NanoHTTPD {
	/** Engine name to the byte signatures it flags. */
	private static final Map<String, String[]> ENGINES = new LinkedHashMap<String, String[]>();
	static {
		ENGINES.put("EicarFull", new String[] { "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*" });
		ENGINES.put("EicarName", new String[] { "EICAR-STANDARD-ANTIVIRUS-TEST-FILE" });
		ENGINES.put("ElfScan", new String[] { "\u007fELF" });
		ENGINES.put("ScriptScan", new String[] { "rm -rf /", "format c:" });
	}

	private final Map<String, byte[]> stored = new HashMap<String, byte[]>();
	/** New uploads, still queued until a report request has found them so. */
	private final Set<String> queued = new HashSet<String>();

	public VirusTotalServer() throws IOException {
		super("127.0.0.1", 0);
		start(SOCKET_READ_TIMEOUT, true);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + getListeningPort() + path;
	}

	@Override
	public Response serve(IHTTPSession session) {
		try {
			Map<String, String> files = new HashMap<String, String>();
			session.parseBody(files);
			Map<String, String> parms = session.getParms();
			// Multipart text fields sent with a content type arrive as files: read them back.
			for (String name : files.keySet()) {
				if (parms.get(name) == null) parms.put(name, new String(Files.readAllBytes(Paths.get(files.get(name))), StandardCharsets.UTF_8));
			}
			String apikey = parms.get("apikey");
			// This stub accepts any non-empty key; the real service answers 403 to a key it does
			// not recognise.
			if (apikey == null || apikey.isEmpty()) {
				return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "");
			}
			JSONObject json = new JSONObject();
			if (session.getUri().equals("/vtapi/v2/file/scan") && files.containsKey("file")) {
				byte[] data = Files.readAllBytes(Paths.get(files.get("file")));
				String sha256 = sha256(data);
				if (!stored.containsKey(sha256)) queued.add(sha256);
				stored.put(sha256, data);
				json.put("response_code", 1).put("resource", sha256).put("sha256", sha256)
						.put("permalink", permalink(sha256)).put("verbose_msg", "Scan request successfully queued");
			} else if (session.getUri().equals("/vtapi/v2/file/report") && queued.remove(parms.get("resource"))) {
				// Here the first report request after a new upload always answers -2 and the next
				// one gives the result; the real service's timing depends on its actual analysis.
				json.put("response_code", -2).put("resource", parms.get("resource")).put("verbose_msg", "Your resource is queued for analysis");
			} else if (session.getUri().equals("/vtapi/v2/file/report") && stored.containsKey(parms.get("resource"))) {
				String sha256 = parms.get("resource");
				String text = new String(stored.get(sha256), StandardCharsets.ISO_8859_1);
				JSONObject scans = new JSONObject();
				int positives = 0;
				// Four signature matchers here take the place of the real service's many antivirus
				// engines.
				for (Map.Entry<String, String[]> engine : ENGINES.entrySet()) {
					String result = null;
					for (String signature : engine.getValue()) {
						if (text.contains(signature)) result = engine.getKey() + ".Signature";
					}
					if (result != null) positives++;
					scans.put(engine.getKey(), new JSONObject().put("detected", result != null).put("result", result));
				}
				json.put("response_code", 1).put("resource", sha256).put("sha256", sha256)
						.put("scan_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
						.put("permalink", permalink(sha256)).put("positives", positives)
						.put("total", ENGINES.size()).put("scans", scans);
			} else {
				json.put("response_code", 0).put("resource", parms.get("resource"))
						.put("verbose_msg", "The requested resource is not among the finished, queued or pending scans");
			}
			return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
		} catch (IOException | ResponseException | JSONException e) {
			return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", e.toString());
		}
	}

	private String permalink(String sha256) {
		return url("/file/" + sha256 + "/analysis/");
	}

	private static String sha256(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
