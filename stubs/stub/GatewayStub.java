// Stand-in for the login gateway that com.obrenor.ca.util.HttpsClient asks: NOT the real gateway.
// HTTPS on 127.0.0.1; confirms (200, empty body) when the posted signature is Base64(SHA-1(toSign + secret)),
// the secret given at start, and refuses with 403 and a short reason otherwise.
package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class GatewayStub {
	private static HttpsServer server;
	// made at the first start and kept for later starts in this JVM: a JVM trusts the truststore it read first
	private static KeyPair keys;
	private static X509Certificate cert;

	/** Starts the stand-in on 127.0.0.1:port; writes its certificate to truststoreFile when that is not null. */
	public static synchronized void start(int port, String secret, String truststoreFile, String truststorePassword)
			throws Exception {
		close();
		if (cert == null) {
			Security.addProvider(new BouncyCastleProvider());
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			keys = kpg.generateKeyPair();
			X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
			X500Principal dn = new X500Principal("CN=127.0.0.1, O=Login gateway stand-in");
			gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
			gen.setIssuerDN(dn);
			gen.setSubjectDN(dn);
			gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
			gen.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86400000L));
			gen.setPublicKey(keys.getPublic());
			gen.setSignatureAlgorithm("SHA256WithRSA");
			gen.addExtension(X509Extensions.SubjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
			cert = gen.generate(keys.getPrivate(), "BC");
		}
		char[] pwd = "gateway".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("gateway", keys.getPrivate(), pwd, new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pwd);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		if (truststoreFile != null) {
			KeyStore ts = KeyStore.getInstance("PKCS12");
			ts.load(null, null);
			ts.setCertificateEntry("gateway", cert);
			try (OutputStream out = new FileOutputStream(truststoreFile)) {
				ts.store(out, truststorePassword.toCharArray());
			}
		}
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String toSign = form.get("toSign"), signature = form.get("signature");
			byte[] reason = null;
			if (toSign == null || signature == null) {
				reason = "toSign and signature are required".getBytes("UTF-8");
			} else if (!digest(toSign, secret).equals(signature)) {
				reason = "signature is not the gateway digest of toSign".getBytes("UTF-8");
			}
			if (reason == null) {
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(403, reason.length);
				exchange.getResponseBody().write(reason);
			}
			exchange.close();
		});
		server.start();
	}

	/** The gateway digest: Base64(SHA-1(toSign + secret)). */
	public static String digest(String toSign, String secret) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest((toSign + secret).getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(d);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized void close() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** java stub.GatewayStub port secret truststoreFile truststorePassword */
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: GatewayStub port secret truststoreFile truststorePassword");
			System.exit(2);
		}
		start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("login gateway stand-in on https://127.0.0.1:" + args[0] + "/, truststore " + args[2]);
	}
}
