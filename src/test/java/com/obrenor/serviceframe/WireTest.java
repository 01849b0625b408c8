/*
 * Exercises the serviceframe wire layer in memory and over a loopback socket. It covers DataPacket
 * round trips for versions 1 to 3 and refusal of version 4, and RaConnectionImpl and
 * IcaConnectionImpl talking to a one-shot server that records the request. It also checks the
 * failure to connect when nothing listens and result messages built from return codes.
 */
package com.obrenor.serviceframe;

import static org.junit.jupiter.api.Assertions.*;

import com.obrenor.ica.IcaConnectionImpl;
import com.obrenor.ica.IcaManager;
import com.obrenor.ica.IcaUnavailable;
import com.obrenor.ica.PipeInteger;
import com.obrenor.raapi.RaFactory;
import com.obrenor.raapi.exception.RaServiceUnavailable;
import com.obrenor.raapi.implement.RaConnectionImpl;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.EnrollResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The serviceframe wire, the ica:// URL options and the dictionary. */
class WireTest {

	/**
	 * Serialises into memory and parses the bytes back with the given forceV2 flag, so the caller
	 * can compare the parsed packet with the one it built.
	 */
	private static DataPacket roundTrip(DataPacket packet, boolean forceV2) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		packet.serialize(out);
		return DataPacket.getInstance(new ByteArrayInputStream(out.toByteArray()), forceV2);
	}

	@Test
	void packetsRoundTripInEachVersion() throws Exception {
		// 70000 is more than 65535, so this value cannot pass through a 16-bit length. The final
		// byte is set so that a truncated or zero-padded copy fails the array check.
		byte[] big = new byte[70000];
		big[69999] = 7;
		for (int version = 1; version <= 3; version++) {
			DataPacket packet = new DataPacket(version);
			packet.setStatus(0xA115);
			packet.getNVRepository().add(new NameValuePair("USER_NAME", "张三".getBytes("GBK")));
			packet.getNVRepository().add(new NameValuePair("EMPTY", ""));
			if (version > 1) {
				packet.getNVRepository().add(new NameValuePair("BIG", big));
			}
			// forceV2 is true only for the version 2 packet; versions 1 and 3 are parsed with it
			// false and must still report their own version.
			DataPacket back = roundTrip(packet, version == 2);
			assertEquals(version, back.getVersion());
			// Masking keeps the low 16 bits. 0xA115 held as a short is -24299, which widens to
			// 0xFFFFA115, and & 0xFFFF turns it back into 0xA115 before it is printed in hex.
			assertEquals("A115", Integer.toHexString(back.getStatus() & 0xFFFF).toUpperCase());
			// The name is looked up in lower case, so the search must ignore case; the bytes are
			// decoded with GBK, as they were encoded.
			assertEquals("张三", new String(back.getNVRepository().find("user_name").elementAt(0).getValue(), "GBK"));
			assertNull(DataPacket.getValue("EMPTY", back));
			if (version > 1) {
				assertArrayEquals(big, back.getNVRepository().find("BIG").elementAt(0).getValue());
			}
		}
	}

	@Test
	void unsupportedVersionIsRefused() {
		DataPacket packet = new DataPacket(4);
		packet.getNVRepository().add(new NameValuePair("A", "b"));
		assertThrows(java.io.IOException.class, () -> packet.serialize(new ByteArrayOutputStream()));
	}

	/** Answers one request on 127.0.0.1 with the given packet and hands back what it received. */
	private static CompletableFuture<DataPacket> serveOnce(ServerSocket server, boolean forceV2, DataPacket reply) {
		// Any failure is rethrown unchecked, so the future completes exceptionally and
		// received.get() in the test rethrows it.
		return CompletableFuture.supplyAsync(() -> {
			try (Socket socket = server.accept()) {
				DataPacket request = DataPacket.getInstance(socket.getInputStream(), forceV2);
				reply.serialize(socket.getOutputStream());
				return request;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	void raConnectionHonoursVersionAndEncodingOfTheUrl() throws Exception {
		// Port 0 picks a free port; a backlog of 1 is enough for the single connection each test
		// makes.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			DataPacket reply = new DataPacket(2);
			reply.getNVRepository().add(new NameValuePair("CERT_SUBJECT_DN", "CN=李四".getBytes("GBK")));
			// The request is read as version 2 because the URL below asks for version=2.
			CompletableFuture<DataPacket> received = serveOnce(server, true, reply);

			RaConnectionImpl conn = new RaConnectionImpl("ica://127.0.0.1:" + server.getLocalPort()
					+ "/?version=2&characterEncoding=GBK");
			Properties in = new Properties();
			in.setProperty("USER_NAME", "张三");
			Properties out = new Properties();
			assertEquals(0, conn.request(in, out));
			conn.close();

			DataPacket request = received.get();
			assertEquals(2, request.getVersion());
			assertEquals("张三", new String(request.getNVRepository().find("USER_NAME").elementAt(0).getValue(), "GBK"));
			// The reply's GBK bytes come back as the expected string only if the connection
			// decodes with the URL's encoding.
			assertEquals("CN=李四", out.getProperty("CERT_SUBJECT_DN"));
		}
	}

	@Test
	void icaConnectionReadsPagedRecordsInVersionOne() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			DataPacket reply = new DataPacket(1);
			// Each USER_ID, the tag named by NEXT_RESULT_TAG, starts a new record, giving two
			// records. USER_TOTAL, the TOTAL_TAG, sets total to 5, and SQL_RECORDS_COUNT lands in
			// sqlOut.
			String[][] pairs = { { "USER_ID", "1" }, { "USER_NAME", "甲" }, { "USER_TOTAL", "5" },
					{ "USER_ID", "2" }, { "USER_NAME", "乙" }, { "USER_TOTAL", "5" }, { "SQL_RECORDS_COUNT", "2" } };
			for (String[] pair : pairs) {
				reply.getNVRepository().add(new NameValuePair(pair[0], pair[1].getBytes("GBK")));
			}
			CompletableFuture<DataPacket> received = serveOnce(server, false, reply);

			IcaConnectionImpl conn = new IcaConnectionImpl("ica://127.0.0.1:" + server.getLocalPort()
					+ "/?version=1&characterEncoding=GBK&timeout=5");
			Map<String, String> in = new HashMap<>();
			in.put("NEXT_RESULT_TAG", "USER_ID");
			in.put("TOTAL_TAG", "USER_TOTAL");
			Vector<Properties> records = new Vector<>();
			PipeInteger total = new PipeInteger();
			Map<String, String> sqlOut = new HashMap<>();
			assertEquals(0, conn.request(in, records, total, sqlOut));
			conn.close();

			assertEquals(1, received.get().getVersion());
			assertEquals(2, records.size());
			assertEquals("乙", records.get(1).getProperty("USER_NAME"));
			assertEquals(5, total.getValue());
			assertEquals("2", sqlOut.get("SQL_RECORDS_COUNT"));
		}
	}

	@Test
	void noServiceMeansUnavailable() throws Exception {
		int port;
		// The port is bound and released at once, so a connection to it normally finds nothing
		// listening.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		String url = "ica://127.0.0.1:" + port + "/version=3";
		assertThrows(IcaUnavailable.class, () -> IcaManager.getConnection(new String[] { url }));
		UserInfo user = new UserInfo();
		user.setUserName("nobody");
		user.setUserEmail("nobody@mail.example");
		user.setCertReqChallenge("password");
		assertThrows(RaServiceUnavailable.class,
				() -> RaFactory.getRaCertManager("HASH", "127.0.0.1", port).enrollCert(user));
	}

	@Test
	void messagesComeFromTheDictionary() {
		EnrollResult result = new EnrollResult();
		result.setReturnCode("A002");
		result.setExtMessage("缺少必要参数:USER_EMAIL");
		assertFalse(result.isSuccess());
		assertEquals("信息码=[0xA002]，信息=[缺少必要参数][缺少必要参数:USER_EMAIL]", result.getMessage());
		// The short overload takes the same code as a number, and getHexCode prints it in
		// upper-case hex.
		result.setReturnCode((short) 0xA115);
		assertEquals("A115", result.getHexCode());
		assertEquals("证书申请已提交，等待审核", result.getBaseMessage());
	}
}
