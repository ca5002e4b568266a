/*
 * Stand-in for the pharmacy servers that can't be had here: orders.example (sdiphone refill
 * requests, usiphone updates, pharmlistiphone store search), app.pharmacy-service.example
 * (pharmupdateiphone) and <nabp>.accounts.example (setupAcctiphone, loginiphone). It answers from
 * the data file (stubs/pharmacy-data.txt) and from what it is sent, and keeps what it queues and the
 * accounts made while it runs.
 *
 * Run: java stubs/PharmacyServer.java [data file]. It serves HTTPS on 127.0.0.1:443 with a key store
 * that keytool makes (target/stub/stub.p12, password stubpass) and writes target/stub/hosts naming
 * the app's hosts as 127.0.0.1; the app's JVM gets both (see pom.xml's argLine).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PharmacyServer {
	static final String DIR = "target/stub";
	static final char[] PASS = "stubpass".toCharArray();
	// chainKey and properties of each pharmacy by nabp, in data order
	static final Map<String, Map<String, String>> pharmacies = new LinkedHashMap<>();
	static final Map<String, String> chains = new HashMap<>();
	static final Map<String, double[]> zips = new HashMap<>();
	// "nabp rx" -> [patient name, date of birth, state]; state is ok, expired, norefills or queued <date>
	static final Map<String, String[]> rxs = new HashMap<>();
	// "nabp email" -> [password, profile line or "" until the pharmacy activates it]
	static final Map<String, String[]> accounts = new HashMap<>();

	public static void main(String[] args) throws Exception {
		load(Path.of(args.length > 0 ? args[0] : "stubs/pharmacy-data.txt"));
		new File(DIR).mkdirs();
		File store = new File(DIR, "stub.p12");
		if (!store.exists()) {
			Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=orders.example", "-ext",
					"SAN=dns:orders.example,dns:app.pharmacy-service.example,dns:*.accounts.example",
					"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stubpass", "-keypass", "stubpass").inheritIO().start();
			if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) { ks.load(in, PASS); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", PharmacyServer::handle);
		server.start();

		StringBuilder hosts = new StringBuilder("127.0.0.1 localhost orders.example app.pharmacy-service.example");
		for (String nabp : pharmacies.keySet()) hosts.append(' ').append(nabp).append(".accounts.example");
		Files.writeString(Path.of(DIR, "hosts"), hosts + "\n");
		System.out.println("PharmacyServer: serving on 127.0.0.1:443");
	}

	// data lines: pharmacy|chainKey|key=value|..., zip|code|latitude|longitude,
	// rx|nabp|number|patient|dob|state, account|nabp|email|password|profile fields...
	static void load(Path data) throws Exception {
		for (String line : Files.readAllLines(data)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "pharmacy":
				Map<String, String> p = new LinkedHashMap<>();
				for (int i = 2; i < f.length; i++) p.put(f[i].substring(0, f[i].indexOf('=')), f[i].substring(f[i].indexOf('=') + 1));
				pharmacies.put(p.get("nabp"), p);
				chains.put(p.get("nabp"), f[1]);
				break;
			case "zip":
				zips.put(f[1], new double[] { Double.parseDouble(f[2]), Double.parseDouble(f[3]) });
				break;
			case "rx":
				rxs.put(f[1] + " " + f[2], new String[] { f[3], f[4], f[5] });
				break;
			case "account":
				accounts.put(f[1] + " " + f[2].toLowerCase(), new String[] { f[3], String.join("|", Arrays.copyOfRange(f, 4, f.length)) });
				break;
			default:
				throw new IllegalArgumentException("Unknown data line: " + line);
			}
		}
	}

	static void handle(HttpExchange ex) {
		String answer;
		try {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).split(":")[0];
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (PharmacyServer.class) {
				switch (path) {
				case "/sdiphone": answer = refill(q.get("n"), String.valueOf(q.get("d"))); break;
				case "/usiphone": answer = json(String.valueOf(q.get("n")).split(",")); break;
				case "/pharmupdateiphone": answer = json(String.valueOf(q.get("nabp")).split(",")); break;
				case "/pharmlistiphone": answer = search(q.get("c"), q.get("z"), q.get("d")); break;
				case "/setupAcctiphone": answer = setupAccount(host.split("\\.")[0], body.split("%7C", -1)); break;
				case "/loginiphone": answer = login(host.split("\\.")[0], body.split("%7C", -1)); break;
				default: answer = null;
				}
			}
			System.out.println("PharmacyServer: " + host + path + " -> " + answer);
			byte[] out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ex.close();
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return q;
	}

	// typed "b|id|name|rx1^T|rx2|rx3|||#note|dob=DOB|method~" or scanned "B|id|rx^T|#note|dob=DOB|method~"
	static String refill(String nabp, String d) {
		if (!pharmacies.containsKey(nabp)) return "**NODATA~~";
		String[] f = d.replaceAll("~$", "").split("\\|", -1);
		boolean typed = f[0].equals("b");
		String name = typed ? f[2] : null;
		String dob = "";
		for (String field : f) if (field.startsWith("dob=")) dob = field.substring(4);
		String[] numbers = typed ? new String[] { f[3], f[4], f[5] } : new String[] { f[2] };
		boolean today = numbers[0].endsWith("^2");
		List<String> codes = new ArrayList<>();
		for (String number : numbers) codes.add(refillOne(nabp, number.replaceAll("\\^\\d$", "").trim(), name, dob, today));
		return String.join("|", codes);
	}

	static String refillOne(String nabp, String number, String name, String dob, boolean today) {
		String[] rx = rxs.get(nabp + " " + number);
		if (rx == null || !sameDate(rx[1], dob) || (name != null && !rx[0].equalsIgnoreCase(name.trim()))) return "0";
		String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
		switch (rx[2].split(" ")[0]) {
		case "expired": return "3";
		case "norefills": return "4";
		case "queued":
			if (!today) return "2" + rx[2].substring(7);
			// falls through: filled today instead
		default:
			rx[2] = "queued " + date;
			return "1";
		}
	}

	static boolean sameDate(String a, String b) {
		try {
			return Arrays.equals(Arrays.stream(a.split("\\D+")).mapToInt(Integer::parseInt).toArray(),
					Arrays.stream(b.trim().split("\\D+")).mapToInt(Integer::parseInt).toArray());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	static String json(String... nabps) {
		StringBuilder out = new StringBuilder();
		for (String nabp : nabps) {
			Map<String, String> p = pharmacies.get(nabp.trim());
			if (p == null) continue;
			out.append(out.length() == 0 ? "[" : ",").append('{');
			String sep = "";
			for (Map.Entry<String, String> e : p.entrySet()) {
				out.append(sep).append(quote(e.getKey())).append(':').append(quote(e.getValue()));
				sep = ",";
			}
			out.append('}');
		}
		return out.length() == 0 ? "no store found" : out.append(']').toString();
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// the chain's pharmacies within miles of the zip code's centre (great-circle distance)
	static String search(String chainKey, String zip, String miles) {
		double[] centre = zips.get(zip);
		if (centre == null || miles == null) return "no store found";
		double limit;
		try {
			limit = Double.parseDouble(miles);
		} catch (NumberFormatException e) {
			return "no store found";
		}
		List<String> found = new ArrayList<>();
		for (Map<String, String> p : pharmacies.values()) {
			double lat1 = Math.toRadians(centre[0]), lat2 = Math.toRadians(Double.parseDouble(p.get("latitude")));
			double dLon = Math.toRadians(Double.parseDouble(p.get("longitude")) - centre[1]);
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			if (chains.get(p.get("nabp")).equals(chainKey) && 2 * 3958.8 * Math.asin(Math.sqrt(a)) <= limit) found.add(p.get("nabp"));
		}
		return json(found.toArray(new String[0]));
	}

	// "id|email|password|M/D/YYYY|spouse|child|first|last", joined by the literal text %7C
	static String setupAccount(String nabp, String[] f) {
		if (!pharmacies.containsKey(nabp) || f.length < 8) return "There was a problem setting up your account.";
		String key = nabp + " " + f[1].toLowerCase();
		if (accounts.containsKey(key)) return "An account already exists for " + f[1] + ".";
		accounts.put(key, new String[] { f[2], "" });
		return "1";
	}

	// "id|email|password", joined by the literal text %7C
	static String login(String nabp, String[] f) {
		String[] account = f.length < 3 ? null : accounts.get(nabp + " " + f[1].toLowerCase());
		if (account == null || !account[0].equals(f[2])) return "The E-Mail or Password you entered is incorrect.";
		if (account[1].isEmpty()) return "Your account has not been activated yet. Please contact the pharmacy.";
		return account[1];
	}
}
