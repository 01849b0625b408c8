// A stand-in for the RA/CA service that the library's RA/CA clients (CertServerImpl, RaCertManagerImpl,
// CaCertManager, RaAdminManager) talk to over ica://host:port; it is not the real server. It keeps its records
// in memory, signs with its own CA made at start and serves its current CRL over HTTP.
package stub;

import com.obrenor.serviceframe.DataPacket;
import com.obrenor.serviceframe.NVRepository;
import com.obrenor.serviceframe.NameValuePair;
import com.obrenor.util.CertUtils;
import com.obrenor.util.CipherUtils;
import com.obrenor.util.DateUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

public class RaCaStub {
	private static final long DAY = 24L * 3600 * 1000;
	private static final String GBK = "GBK";
	private static final String ACCOUNT_ID = "1", ADMIN_ID = "1";
	/** CRL reason codes by name (RevokeReasonEnum's names, compared without case and blanks) */
	private static final List<String> REASONS = Arrays.asList("unspecified", "keycompromise", "cacompromise",
			"affiliationchanged", "superseded", "cessationofoperation", "certificatehold");

	private final String organization, orgUnit, accountHash;
	private final SecureRandom random = new SecureRandom();
	private final List<Properties> records = new ArrayList<Properties>();
	private final List<Socket> sockets = new ArrayList<Socket>();
	private int lastId = 0, crlNumber = 0;
	private KeyPair caKeys;
	private X509Name caName;
	private X509Certificate caCert, adminCert;
	private ServerSocket server;
	private HttpServer http;
	private String crlUrl;

	/** Refusal of a request: the reply carries this status and no pairs. */
	private static class Refused extends Exception {
		final int code;

		Refused(int code) {
			this.code = code;
		}
	}

	private RaCaStub(String organization, String orgUnit) {
		this.organization = organization;
		this.orgUnit = orgUnit;
		this.accountHash = CipherUtils.md5(organization + orgUnit).toUpperCase();
	}

	public static RaCaStub start(int port, int httpPort, String organization, String orgUnit) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		RaCaStub stub = new RaCaStub(organization, orgUnit);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		stub.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		stub.http.createContext("/ca.crl", exchange -> {
			byte[] der;
			try {
				der = stub.crl().getEncoded();
			} catch (Exception e) {
				throw new IOException(e);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
			exchange.sendResponseHeaders(200, der.length);
			exchange.getResponseBody().write(der);
			exchange.close();
		});
		stub.http.start();
		stub.crlUrl = "http://127.0.0.1:" + stub.http.getAddress().getPort() + "/ca.crl";

		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		stub.caKeys = kpg.generateKeyPair();
		stub.caName = name(X509Name.CN, "Stub RA CA", X509Name.OU, orgUnit, X509Name.O, organization, X509Name.C,
				"CN");
		stub.caCert = stub.sign(stub.caName, stub.caKeys.getPublic(), 3650);
		stub.adminCert = stub.sign(name(X509Name.CN, "RA Admin", X509Name.OU, orgUnit, X509Name.O, organization,
				X509Name.C, "CN"), kpg.generateKeyPair().getPublic(), 3650);

		stub.server = new ServerSocket(port, 50, loopback);
		Thread acceptor = new Thread(stub::accept, "ra-ca-stub");
		acceptor.start();
		return stub;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public String getCrlUrl() {
		return crlUrl;
	}

	public X509Certificate getCaCertificate() {
		return caCert;
	}

	public X509Certificate getAdminCertificate() {
		return adminCert;
	}

	public String getAccountHash() {
		return accountHash;
	}

	public void close() throws IOException {
		server.close();
		http.stop(0);
		synchronized (sockets) {
			for (Socket s : sockets) {
				s.close();
			}
		}
	}

	/** {@code <port> [httpPort] [O] [OU]} */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5501;
		RaCaStub stub = start(port, args.length > 1 ? Integer.parseInt(args[1]) : port + 1,
				args.length > 2 ? args[2] : "exampleorg", args.length > 3 ? args[3] : "RA");
		System.out.println("RA/CA stand-in on 127.0.0.1:" + stub.getPort());
		System.out.println("CRL URL: " + stub.getCrlUrl());
		System.out.println("account hash: " + stub.getAccountHash());
		System.out.println("admin certificate serial: " + icaSerial(stub.getAdminCertificate()));
	}

	// ---- the wire ----

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				synchronized (sockets) {
					sockets.add(socket);
				}
				Thread t = new Thread(() -> converse(socket), "ra-ca-stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** Answers requests on one connection until the client closes it. */
	private void converse(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			DataPacket request;
			while ((request = read(in)) != null) {
				answer(request).serialize(out);
				out.flush();
			}
		} catch (IOException e) {
			// the client went away
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			synchronized (sockets) {
				sockets.remove(socket);
			}
		}
	}

	/** Reads one packet: version 3 says so; otherwise version 2 if it parses exactly, else version 1. */
	private static DataPacket read(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		try {
			in.readFully(head);
		} catch (EOFException e) {
			return null;
		}
		int length = (head[0] & 0x7f) << 24 | (head[1] & 0xff) << 16 | (head[2] & 0xff) << 8 | head[3] & 0xff;
		byte[] packet = Arrays.copyOf(head, 4 + length);
		in.readFully(packet, 4, length);
		if ((head[0] & 0x80) == 0) {
			try {
				ByteArrayInputStream v2 = new ByteArrayInputStream(packet);
				DataPacket p = DataPacket.getInstance(v2, true);
				if (v2.available() == 0) {
					return p;
				}
			} catch (IOException e) {
				// not version 2
			}
		}
		return DataPacket.getInstance(new ByteArrayInputStream(packet), false);
	}

	private DataPacket answer(DataPacket request) throws Exception {
		Properties q = new Properties();
		NVRepository nv = request.getNVRepository();
		for (int i = 0; i < nv.size(); i++) {
			q.setProperty(nv.elementAt(i).getName(), new String(nv.elementAt(i).getValue(), GBK));
		}
		DataPacket reply = new DataPacket(request.getVersion());
		try {
			reply.setStatus(serve(q, reply));
		} catch (Refused r) {
			reply = new DataPacket(request.getVersion());
			reply.setStatus(r.code);
		}
		return reply;
	}

	private static void put(DataPacket reply, String name, String value) throws IOException {
		if (value != null) {
			reply.getNVRepository().add(new NameValuePair(name, value.getBytes(GBK)));
		}
	}

	// ---- the operations ----

	private synchronized int serve(Properties q, DataPacket reply) throws Exception {
		String hash = q.getProperty("ACCOUNT_HASH");
		if (hash != null && !hash.equalsIgnoreCase(accountHash)) {
			throw new Refused(0xA003);
		}
		String op = q.getProperty("OPERATION", "");
		Properties rec;
		switch (op) {
		case "EEEnroll":
			require(q, "ACCOUNT_HASH", "USER_NAME", "USER_EMAIL", "CERT_REQ_CHALLENGE");
			newRecord(q);
			return 0xA115;
		case "AdminApprove":
		case "AdminReject":
			admin(q);
			rec = inState(find("CERT_ID", q.getProperty("CERT_ID")), "PENDING");
			if (op.equals("AdminApprove")) {
				set(rec, "CERT_STATUS", "PICKUP", "CERT_PIN", String.valueOf(10000000 + random.nextInt(90000000)),
						"CERT_APPROVE_DATE", now(), "CERT_REQ_OVERRIDE_VALIDITY",
						q.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
			} else {
				set(rec, "CERT_STATUS", "REJECT", "CERT_REJECT_DATE", now());
			}
			return 0;
		case "EEPickup":
			rec = find("CERT_PIN", q.getProperty("CERT_PIN"));
			if (rec == null || !"PICKUP".equals(rec.getProperty("CERT_STATUS"))) {
				throw new Refused(0xA007);
			}
			if (!"ENROLL".equals(q.getProperty("KEYMODE"))) { // ENROLL: the key is the user's, the PIN is enough
				challenge(rec, q);
			}
			issue(rec, q.getProperty("CERT_REQ_BUF", rec.getProperty("CERT_REQ_BUF")));
			return record(reply, rec);
		case "AdminEnrollUser":
		case "IssueCert":
			if (op.equals("AdminEnrollUser")) {
				admin(q);
			}
			require(q, "ACCOUNT_HASH", "USER_NAME", "USER_EMAIL", "CERT_REQ_BUF");
			rec = newRecord(q);
			issue(rec, q.getProperty("CERT_REQ_BUF"));
			return record(reply, rec);
		case "Query":
			return query(q, reply);
		case "EERenewal":
		case "RenewalCert":
			return renew(q, reply, op.equals("EERenewal"));
		case "EERevoke":
		case "RevokeCert":
		case "AdminRevoke":
			if (op.equals("AdminRevoke")) {
				admin(q);
			}
			rec = inState(bySerial(q.getProperty("CERT_SERIALNUMBER")), "VALID", "SUSPEND");
			if (op.equals("EERevoke")) {
				challenge(rec, q);
			}
			set(rec, "CERT_STATUS", "REVOKE", "CERT_REVOKE_DATE", now(), "CERT_REVOKE_REASON",
					q.getProperty("CERT_REVOKE_REASON", "unspecified"));
			for (String name : new String[] { "CERT_REVOKE_DATE", "CERT_SERIALNUMBER", "CERT_REVOKE_REASON" }) {
				put(reply, name, rec.getProperty(name));
			}
			return 0;
		case "AdminSuspend":
			admin(q);
			set(inState(bySerial(q.getProperty("CERT_SERIALNUMBER")), "VALID"), "CERT_STATUS", "SUSPEND",
					"CERT_SUSPEND_DATE", now());
			return 0;
		case "AdminResume":
			admin(q);
			rec = inState(bySerial(q.getProperty("CERT_SERIALNUMBER")), "SUSPEND");
			rec.remove("CERT_SUSPEND_DATE");
			rec.setProperty("CERT_STATUS", "VALID");
			return 0;
		case "EEDownloadCA":
			put(reply, "CA_CERT_BUF", base64(caCert.getEncoded()));
			put(reply, "CA_CERT_BUF_P7", base64(path(caCert)));
			put(reply, "CA_NAME", "Stub RA CA");
			put(reply, "CA_ORGANIZATION", organization);
			put(reply, "CA_ORGUNIT", orgUnit);
			put(reply, "CA_SERIALNUMBER", icaSerial(caCert));
			put(reply, "CA_NOT_BEFORE", DateUtils.getLongDateString(caCert.getNotBefore()));
			put(reply, "CA_NOT_AFTER", DateUtils.getLongDateString(caCert.getNotAfter()));
			put(reply, "CA_ISSUER_DN", CertUtils.getX509NameString(caCert.getIssuerX500Principal()));
			put(reply, "CA_ISSUER_HASH_MD5", md5(caCert.getIssuerX500Principal().getEncoded()));
			put(reply, "CA_SUBJECT_HASH_MD5", md5(caCert.getSubjectX500Principal().getEncoded()));
			put(reply, "CA_SUBJECT_HASH_SHA1", CipherUtils.sha1(caCert.getSubjectX500Principal().getEncoded())
					.toUpperCase());
			return 0;
		case "EEDownloadCRL":
			X509CRL crl = crl();
			put(reply, "CRL_BUF", base64(crl.getEncoded()));
			put(reply, "CA_NAME", "Stub RA CA");
			put(reply, "CA_SERIALNUMBER", icaSerial(caCert));
			put(reply, "CRL_LASTUPDATE", DateUtils.getLongDateString(crl.getThisUpdate()));
			put(reply, "CRL_NEXTUPDATE", DateUtils.getLongDateString(crl.getNextUpdate()));
			put(reply, "CRL_VERSION", String.valueOf(crlNumber));
			int end = 0;
			for (Properties r : revoked()) {
				end = Math.max(end, Integer.parseInt(r.getProperty("CERT_ID")));
			}
			put(reply, "REVOKE_ID_END", String.valueOf(end));
			return 0;
		case "OnSiteAdminLogin":
			admin(q);
			if (!"RA".equals(q.getProperty("ADMIN_TYPE"))) {
				throw new Refused(0xA004);
			}
			String[] pairs = { "ADMIN_ID", ADMIN_ID, "ADMIN_CERT_SERIALNUMBER", icaSerial(adminCert), "ADMIN_STATUS",
					"VALID", "ADMIN_NAME", "RA Admin", "ACCOUNT_ID", ACCOUNT_ID, "ACCOUNT_HASH", accountHash,
					"ACCOUNT_ORGANIZATION", organization, "ACCOUNT_ORGUNIT", orgUnit, "ACCOUNT_STATUS", "VALID" };
			for (int i = 0; i < pairs.length; i += 2) {
				put(reply, pairs[i], pairs[i + 1]);
			}
			return 0;
		default:
			throw new Refused(0xA001);
		}
	}

	private int query(Properties q, DataPacket reply) throws Exception {
		String template = q.getProperty("SQL_TEMPLATE_FILENAME", "");
		if (q.getProperty("ADMIN_ID") != null && !ADMIN_ID.equals(q.getProperty("ADMIN_ID"))) {
			throw new Refused(0xA004);
		}
		Properties rec;
		switch (template) {
		case "caCheckCertAccount":
			rec = find("CERT_SERIALNUMBER", serial(q.getProperty("CERT_SERIALNUMBER")));
			if (rec != null) {
				put(reply, "USER_ID", rec.getProperty("USER_ID"));
			}
			return 0;
		case "ra_UserCertDetail":
			rec = null;
			for (Properties r : records) {
				if (rec == null && matches(r, q, "CERT_SERIALNUMBER", "USER_ID", "CERT_ID", "ACCOUNT_ID")) {
					rec = r;
				}
			}
			if (rec != null) {
				record(reply, rec);
			}
			put(reply, "SQL_RECORDS_COUNT", rec == null ? "0" : "1");
			return 0;
		case "UserCertQueryAll":
		case "UserCertQueryAllStates":
			return list(q, reply, template.equals("UserCertQueryAll"));
		case "SavePKCS12toField10":
			rec = bySerial(q.getProperty("CERT_SERIALNUMBER"));
			set(rec, "USER_ADDTIONAL_FIELD10", q.getProperty("USER_ADDTIONAL_FIELD10"));
			return 0;
		default:
			throw new Refused(0xA00B);
		}
	}

	/** A paged list: each record opens with NEXT_RESULT_TAG and closes with TOTAL_TAG. */
	private int list(Properties q, DataPacket reply, boolean validOnly) throws Exception {
		require(q, "NEXT_RESULT_TAG", "TOTAL_TAG");
		String tag = q.getProperty("NEXT_RESULT_TAG"), totalTag = q.getProperty("TOTAL_TAG");
		Date from = DateUtils.parseDateLongFormat(q.getProperty("CERT_NOTBEFORE"));
		Date to = DateUtils.parseDateLongFormat(q.getProperty("CERT_NOTAFTER"));
		List<String> fields = new ArrayList<String>();
		for (String name : q.stringPropertyNames()) {
			if (name.startsWith("USER_") || Arrays.asList("ACCOUNT_ID", "CERT_ID", "CERT_SERIALNUMBER",
					"CERT_STATUS").contains(name)) {
				fields.add(name);
			}
		}
		List<Properties> found = new ArrayList<Properties>();
		for (Properties r : records) {
			Date requested = DateUtils.parseDateLongFormat(r.getProperty("CERT_REQ_DATE"));
			if (matches(r, q, fields.toArray(new String[0])) && (!validOnly || "VALID".equals(r.getProperty(
					"CERT_STATUS"))) && (from == null || !requested.before(from)) && (to == null || !requested
							.after(to))) {
				found.add(r);
			}
		}
		int index = Math.min(found.size(), Integer.parseInt(q.getProperty("SQL_RECORDS_INDEX", "0")));
		int wanted = Integer.parseInt(q.getProperty("SQL_WANTTOGET_RECORDS", String.valueOf(found.size())));
		List<Properties> page = found.subList(index, Math.min(found.size(), index + wanted));
		for (Properties r : page) {
			put(reply, tag, r.getProperty(tag, ""));
			Properties rest = (Properties) r.clone();
			rest.remove(tag);
			rest.remove(totalTag);
			record(reply, rest);
			put(reply, totalTag, String.valueOf(found.size()));
		}
		put(reply, "SQL_RECORDS_COUNT", String.valueOf(page.size()));
		put(reply, "SQL_RECORDS_INDEX", String.valueOf(index));
		return 0;
	}

	/** EERenewal (signed by the original certificate; APPROVE issues at once) and the CA's RenewalCert. */
	private int renew(Properties q, DataPacket reply, boolean byUser) throws Exception {
		require(q, "ORIG_CERT_SERIALNUMBER", "ORIG_CERT", "CERT_REQ_BUF");
		Properties orig = inState(bySerial(q.getProperty("ORIG_CERT_SERIALNUMBER")), "VALID");
		byte[] origCert = Base64.decode(orig.getProperty("CERT_SIGN_BUF"));
		if (!Arrays.equals(origCert, Base64.decode(q.getProperty("ORIG_CERT")))) {
			throw new Refused(0xA00A);
		}
		if (byUser) {
			require(q, "PKCSINFORMATION");
			boolean verified = false;
			try {
				X509Certificate cert = CertUtils.getX509CertificateFromBase64(orig.getProperty("CERT_SIGN_BUF"));
				CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(("LOGONDATA:" + q
						.getProperty("CERT_REQ_BUF")).getBytes()), Base64.decode(q.getProperty("PKCSINFORMATION")));
				for (Object signer : signed.getSignerInfos().getSigners()) {
					verified |= ((SignerInformation) signer).verify(new JcaSimpleSignerInfoVerifierBuilder()
							.setProvider("BC").build(cert.getPublicKey()));
				}
			} catch (Exception e) {
				verified = false;
			}
			if (!verified) {
				throw new Refused(0xA00A);
			}
		}
		Properties rec = new Properties();
		for (String name : orig.stringPropertyNames()) {
			if (name.startsWith("USER_") || name.equals("ACCOUNT_ID") || name.equals("ACCOUNT_HASH")) {
				rec.setProperty(name, orig.getProperty(name));
			}
		}
		set(rec, "CERT_ID", String.valueOf(++lastId), "CERT_STATUS", "PENDING", "CERT_REQ_DATE", now(),
				"CERT_RENEWAL_DATE", now(), "CERT_RENEWAL_PREV_ID", orig.getProperty("CERT_ID"),
				"CERT_REQ_CHALLENGE", q.getProperty("CERT_REQ_CHALLENGE", orig.getProperty("CERT_REQ_CHALLENGE")),
				"CERT_REQ_BUF", q.getProperty("CERT_REQ_BUF"), "CERT_REQ_OVERRIDE_VALIDITY",
				q.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		rec.remove("USER_ADDTIONAL_FIELD10");
		records.add(rec);
		orig.setProperty("CERT_RENEWAL_NEXT_ID", rec.getProperty("CERT_ID"));
		if (byUser && !"APPROVE".equals(q.getProperty("RENEWMODE"))) {
			return 0xA115;
		}
		issue(rec, q.getProperty("CERT_REQ_BUF"));
		return record(reply, rec);
	}

	// ---- records ----

	/** A new PENDING record of the account with the USER_* fields as sent. */
	private Properties newRecord(Properties q) {
		Properties rec = new Properties();
		for (String name : q.stringPropertyNames()) {
			if (name.startsWith("USER_")) {
				rec.setProperty(name, q.getProperty(name));
			}
		}
		set(rec, "USER_ID", String.valueOf(++lastId), "CERT_ID", String.valueOf(lastId), "ACCOUNT_ID", ACCOUNT_ID,
				"ACCOUNT_HASH", accountHash, "CERT_STATUS", "PENDING", "CERT_REQ_DATE", now(), "CERT_REQ_CHALLENGE",
				q.getProperty("CERT_REQ_CHALLENGE"), "CERT_REQ_BUF", q.getProperty("CERT_REQ_BUF"),
				"CERT_REQ_OVERRIDE_VALIDITY", q.getProperty("CERT_REQ_OVERRIDE_VALIDITY"), "CERT_REQ_COMMENT",
				q.getProperty("CERT_REQ_COMMENT"));
		records.add(rec);
		return rec;
	}

	/** Sets name/value pairs, leaving out null values. */
	private static void set(Properties rec, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) {
				rec.setProperty(pairs[i], pairs[i + 1]);
			}
		}
	}

	/** Sends the record's fields (never its challenge) and the NAME, EMAIL, STATUS copies. */
	private static int record(DataPacket reply, Properties rec) throws IOException {
		for (String name : new TreeSet<String>(rec.stringPropertyNames())) {
			if (!name.equals("CERT_REQ_CHALLENGE")) {
				put(reply, name, rec.getProperty(name));
			}
		}
		put(reply, "NAME", rec.getProperty("USER_NAME"));
		put(reply, "EMAIL", rec.getProperty("USER_EMAIL"));
		put(reply, "STATUS", rec.getProperty("CERT_STATUS"));
		return 0;
	}

	private Properties find(String name, String value) {
		for (Properties r : records) {
			if (value != null && value.equals(r.getProperty(name))) {
				return r;
			}
		}
		return null;
	}

	private Properties bySerial(String serial) throws Refused {
		Properties rec = find("CERT_SERIALNUMBER", serial(serial));
		if (rec == null) {
			throw new Refused(0xA005);
		}
		return rec;
	}

	/** Unknown record → A005; a state not in the list → A006. */
	private static Properties inState(Properties rec, String... states) throws Refused {
		if (rec == null) {
			throw new Refused(0xA005);
		}
		if (!Arrays.asList(states).contains(rec.getProperty("CERT_STATUS"))) {
			throw new Refused(0xA006);
		}
		return rec;
	}

	private static boolean matches(Properties rec, Properties q, String... names) {
		for (String name : names) {
			String wanted = name.equals("CERT_SERIALNUMBER") ? serial(q.getProperty(name)) : q.getProperty(name);
			if (wanted != null && !wanted.equals(rec.getProperty(name))) {
				return false;
			}
		}
		return true;
	}

	private List<Properties> revoked() {
		List<Properties> list = new ArrayList<Properties>();
		for (Properties r : records) {
			if ("REVOKE".equals(r.getProperty("CERT_STATUS")) || "SUSPEND".equals(r.getProperty("CERT_STATUS"))) {
				list.add(r);
			}
		}
		return list;
	}

	private static void require(Properties q, String... names) throws Refused {
		for (String name : names) {
			if (q.getProperty(name) == null || q.getProperty(name).length() == 0) {
				throw new Refused(0xA002);
			}
		}
	}

	private void admin(Properties q) throws Refused {
		String sn = q.getProperty("ICA_ADMIN_CERT_SERIALNUMBER");
		if (sn == null || !serial(sn).equals(icaSerial(adminCert))) {
			throw new Refused(0xA004);
		}
	}

	private static void challenge(Properties rec, Properties q) throws Refused {
		if (!rec.getProperty("CERT_REQ_CHALLENGE", "").equals(q.getProperty("CERT_REQ_CHALLENGE"))) {
			throw new Refused(0xA008);
		}
	}

	// ---- the CA ----

	/** Signs the PKCS#10 (Base64 DER) for the record's user fields; the record becomes VALID. */
	private void issue(Properties rec, String csrBase64) throws Exception {
		PublicKey key;
		try {
			PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrBase64));
			if (!csr.verify("BC")) {
				throw new Refused(0xA009);
			}
			key = csr.getPublicKey("BC");
		} catch (Refused r) {
			throw r;
		} catch (Exception e) {
			throw new Refused(0xA009);
		}
		int days = 365;
		try {
			days = Integer.parseInt(rec.getProperty("CERT_REQ_OVERRIDE_VALIDITY"));
		} catch (NumberFormatException e) {
			// 365
		}
		X509Certificate cert = sign(name(X509Name.CN, rec.getProperty("USER_NAME"), X509Name.E, rec.getProperty(
				"USER_EMAIL"), X509Name.OU, rec.getProperty("USER_SURNAME"), X509Name.OU, rec.getProperty(
						"USER_ORGUNIT"), X509Name.O, rec.getProperty("USER_ORGANIZATION"), X509Name.L, rec
								.getProperty("USER_LOCALITY"), X509Name.ST, rec.getProperty("USER_STATE"), X509Name.C,
				rec.getProperty("USER_COUNTRY")), key, days);
		set(rec, "CERT_STATUS", "VALID", "CERT_SERIALNUMBER", icaSerial(cert), "CERT_SIGN_BUF", base64(cert
				.getEncoded()), "CERT_SIGN_BUF_P7", base64(path(cert, caCert)), "CERT_NOTBEFORE", DateUtils
						.getLongDateString(cert.getNotBefore()), "CERT_NOTAFTER", DateUtils.getLongDateString(cert
								.getNotAfter()), "CERT_SIGN_DATE", now(), "CERT_ISSUER_DN", CertUtils
										.getX509NameString(cert.getIssuerX500Principal()), "CERT_SUBJECT_DN",
				CertUtils.getX509NameString(cert.getSubjectX500Principal()), "CERT_ISSUER_HASH_MD5", md5(cert
						.getIssuerX500Principal().getEncoded()), "CERT_SUBJECT_HASH_MD5", md5(cert
								.getSubjectX500Principal().getEncoded()), "CERT_ISSUER_HASH_SHA1", CipherUtils
										.sha1(cert.getIssuerX500Principal().getEncoded()).toUpperCase(),
				"CERT_SUBJECT_HASH_SHA1", CipherUtils.sha1(cert.getSubjectX500Principal().getEncoded())
						.toUpperCase());
	}

	/** The CA's own certificate while it has none yet, then certificates it issues (CRL URL, account hash). */
	private X509Certificate sign(X509Name subject, PublicKey key, int days) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(new BigInteger(63, random).add(BigInteger.ONE));
		gen.setIssuerDN(caName);
		gen.setSubjectDN(subject);
		long now = System.currentTimeMillis();
		gen.setNotBefore(new Date(now));
		gen.setNotAfter(new Date(now + days * DAY));
		gen.setPublicKey(key);
		gen.setSignatureAlgorithm("SHA256WithRSA");
		if (caCert == null) {
			gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else {
			GeneralNames uri = new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier,
					new DERIA5String(crlUrl)));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(
					new DistributionPoint[] { new DistributionPoint(new DistributionPointName(uri), null, null) }));
			gen.addExtension("1.2.156.112535.1.2.1", false, accountHash.getBytes());
		}
		return gen.generate(caKeys.getPrivate(), "BC");
	}

	/** A fresh CRL of the REVOKE and SUSPEND records (suspended ones on hold). */
	private synchronized X509CRL crl() throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		Date now = new Date();
		gen.setIssuerDN(caName);
		gen.setThisUpdate(now);
		gen.setNextUpdate(new Date(now.getTime() + DAY));
		gen.setSignatureAlgorithm("SHA256WithRSA");
		for (Properties r : revoked()) {
			boolean hold = "SUSPEND".equals(r.getProperty("CERT_STATUS"));
			int reason = hold ? CRLReason.certificateHold : Math.max(0, REASONS.indexOf(r.getProperty(
					"CERT_REVOKE_REASON").replace(" ", "").toLowerCase()));
			gen.addCRLEntry(new BigInteger(r.getProperty("CERT_SERIALNUMBER"), 16), DateUtils.parseDateLongFormat(r
					.getProperty(hold ? "CERT_SUSPEND_DATE" : "CERT_REVOKE_DATE")), reason);
		}
		gen.addExtension(X509Extensions.CRLNumber, false, new CRLNumber(BigInteger.valueOf(++crlNumber)));
		return gen.generate(caKeys.getPrivate(), "BC");
	}

	// ---- small helpers ----

	private static X509Name name(Object... oidsAndValues) {
		Vector oids = new Vector(), values = new Vector();
		for (int i = 0; i < oidsAndValues.length; i += 2) {
			if (oidsAndValues[i + 1] != null) {
				oids.add(oidsAndValues[i]);
				values.add(oidsAndValues[i + 1]);
			}
		}
		return new X509Name(oids, values);
	}

	private static byte[] path(X509Certificate... certs) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7");
	}

	private static String serial(String hex) {
		return CertUtils.getICAValidSerialNumber(hex);
	}

	private static String icaSerial(X509Certificate cert) {
		return serial(cert.getSerialNumber().toString(16));
	}

	private static String base64(byte[] der) {
		return new String(Base64.encode(der));
	}

	private static String md5(byte[] data) {
		return CipherUtils.md5(data).toUpperCase();
	}

	private static String now() {
		return DateUtils.getLongDateString(new Date());
	}
}
