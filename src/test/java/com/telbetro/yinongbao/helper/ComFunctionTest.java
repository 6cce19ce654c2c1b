/*
 * Runs a local HttpServer that records each request's path, Content-Type and body, and answers a
 * fixed JSON body, with status 500 for paths ending in "bad". The tests check the form post from
 * comFunction.getDataFromServer and the multipart upload from httpUtil.uploads. The three lists
 * are filled on the server thread and read by the test after each call returns.
 */
package com.telbetro.yinongbao.helper;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.telbetro.yinongbao.unit.HttpPostUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComFunctionTest {
	private HttpServer server;
	private final List<String> paths = new ArrayList<String>();
	private final List<String> types = new ArrayList<String>();
	private final List<byte[]> bodies = new ArrayList<byte[]>();
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Retries the bind every 200 ms, about 60 s at most, because an earlier test's server may
		// still hold the port. After that the BindException is rethrown.
		for (int i = 0; server == null; i++) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8360), 0);
			} catch (BindException e) {
				if (i > 300) throw e;
				Thread.sleep(200);
			}
		}
		server.createContext("/", ex -> {
			paths.add(ex.getRequestURI().getPath());
			types.add(ex.getRequestHeaders().getFirst("Content-Type"));
			bodies.add(read(ex.getRequestBody()));
			byte[] b = "{\"code\":\"200\",\"message\":\"成功\"}".getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("bad") ? 500 : 200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
	}

	@After
	public void stop() {
		if (server != null) server.stop(0);
	}

	/**
	 * Copies the stream in 4 KB chunks until read returns -1.
	 */
	private static byte[] read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1; ) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	/**
	 * Splits on & and =. The -1 limit keeps an empty value, so "token=" maps to "". This works
	 * only because & and = inside values arrive encoded.
	 */
	private static Map<String, String> form(byte[] body) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : new String(body, "UTF-8").split("&")) {
			String[] p = kv.split("=", -1);
			m.put(URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8"));
		}
		return m;
	}

	@Test
	public void formPostReachesPathWithFieldsAndReturnsBody() throws Exception {
		// The content value holds a space, &, = and +, to check the form encoding. The null token
		// is expected to arrive as an empty field.
		String res = comFunction.getDataFromServer("User/member_login", Arrays.asList(
				new HttpPostUnit("mobile", "13800000001"), new HttpPostUnit("content", "水稻 叶黄&a=b+c"),
				new HttpPostUnit("token", null)), ctx);
		assertEquals("{\"code\":\"200\",\"message\":\"成功\"}", res);
		// The base URL from the app's resources points at this server's root, so the relative path
		// is appended to it.
		assertEquals("/User/member_login", paths.get(0));
		assertTrue(types.get(0).startsWith("application/x-www-form-urlencoded"));
		Map<String, String> f = form(bodies.get(0));
		assertEquals("13800000001", f.get("mobile"));
		assertEquals("水稻 叶黄&a=b+c", f.get("content"));
		assertEquals("", f.get("token"));
		assertEquals(3, f.size());

		// A 500 reply gives null. After the server stops, the refused connection gives null as
		// well.
		assertNull(comFunction.getDataFromServer("User/bad", null, ctx));
		server.stop(0);
		server = null;
		assertNull(comFunction.getDataFromServer("User/member_login", null, ctx));
	}

	@Test
	public void uploadCarriesFieldsAndFileParts() throws Exception {
		File img = new File(ctx.getCacheDir(), "叶片.jpg");
		FileOutputStream out = new FileOutputStream(img);
		// Bytes 0..255 repeating cover every byte value, so any text conversion of the file would
		// change them.
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		out.write(data);
		out.close();
		List<HashMap<String, String>> maps = new ArrayList<HashMap<String, String>>();
		for (String[] kv : new String[][]{{"content", "病害求助：叶子发黄"}, {"userId", "7"}}) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("key", kv[0]);
			m.put("value", kv[1]);
			maps.add(m);
		}
		String res = httpUtil.uploads(maps, Arrays.asList(img.getPath(), img.getPath()),
				ctx.getString(com.telbetro.yinongbao.R.string.app_web_url) + "User/member_index_guestbook?", ctx);
		assertNotNull(res);
		assertEquals("/User/member_index_guestbook", paths.get(0));
		// The boundary is taken from the Content-Type header.
		String boundary = types.get(0).replaceFirst("^multipart/form-data; boundary=", "");
		// ISO-8859-1 maps each byte to one char, so the binary file survives splitting and the
		// getBytes round trip.
		String body = new String(bodies.get(0), "ISO-8859-1");
		String[] parts = body.split("--" + boundary);
		// The last piece after the final boundary must be the closing "--" plus CRLF.
		assertEquals("--\r\n", parts[parts.length - 1]);
		Map<String, String> fields = new HashMap<String, String>();
		int files = 0;
		for (int i = 1; i < parts.length - 1; i++) {
			// Headers end at the first blank line. The value drops the CRLF that precedes the next
			// boundary.
			int sep = parts[i].indexOf("\r\n\r\n");
			// Header bytes are decoded again as UTF-8 so the Chinese file name can be compared.
			String head = new String(parts[i].substring(0, sep).getBytes("ISO-8859-1"), "UTF-8");
			String value = parts[i].substring(sep + 4, parts[i].length() - 2);
			if (head.contains("name=\"file\"")) {
				files++;
				assertTrue(head.contains("filename=\"叶片.jpg\""));
				assertArrayEquals(data, value.getBytes("ISO-8859-1"));
			} else {
				// (?s) lets . span the header's lines when pulling out the field name.
				String name = head.replaceFirst("(?s).*name=\"([^\"]*)\".*", "$1");
				fields.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
			}
		}
		// The same path was passed twice, so two parts named "file" are expected.
		assertEquals(2, files);
		assertEquals("病害求助：叶子发黄", fields.get("content"));
		assertEquals("7", fields.get("userId"));
	}
}
