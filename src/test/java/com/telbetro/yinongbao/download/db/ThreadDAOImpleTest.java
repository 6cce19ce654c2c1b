/*
 * Round-trips download records through ThreadDAOImple on Robolectric's database: two inserts,
 * updates to length, start and finished state, lookup by URL, listing order, and delete.
 */
package com.telbetro.yinongbao.download.db;

import static org.junit.Assert.*;

import com.telbetro.yinongbao.download.entitis.ThreadInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThreadDAOImpleTest {

	@Test
	public void downloadRecordsLifecycle() {
		// The second URL and its title contain an apostrophe, to check that quotes are stored and
		// matched intact.
		String a = "http://127.0.0.1:8360/files/v1.mp4", b = "http://127.0.0.1:8360/files/v'2.mp4";
		ThreadDAO dao = new ThreadDAOImple(RuntimeEnvironment.getApplication());
		// Each Robolectric test gets a fresh database, so the table starts empty.
		assertTrue(dao.getAllThreads().isEmpty());
		dao.insertThread(new ThreadInfo("12", a, "i1.png", "水稻病害", 0, 0, 0));
		dao.insertThread(new ThreadInfo("15", b, "i2.png", "小麦's 锈病", 0, 0, 0));

		// Per the assertions, the one-argument update sets the length and the two-argument update
		// sets start and finished. So a ends with length 5,000,000, start 1,250,000 and finished
		// 0.
		dao.updateThread(a, 5000000d);
		dao.updateThread(a, 1250000d, 0);
		dao.updateThread(b, 800d, 1);

		List<ThreadInfo> qa = dao.queryThreads(a);
		assertEquals(1, qa.size());
		ThreadInfo t = qa.get(0);
		assertEquals("12", t.getId());
		assertEquals("i1.png", t.getImg());
		assertEquals("水稻病害", t.getTitle());
		assertEquals(5000000d, t.getLength(), 0);
		assertEquals(1250000d, t.getStart(), 0);
		assertEquals(0, t.getFinished());
		ThreadInfo tb = dao.queryThreads(b).get(0);
		assertEquals("小麦's 锈病", tb.getTitle());
		// b never had its length updated, so it keeps the 0 it was inserted with.
		assertEquals(0d, tb.getLength(), 0);
		assertEquals(800d, tb.getStart(), 0);
		assertEquals(1, tb.getFinished());

		List<ThreadInfo> all = dao.getAllThreads();
		// getAllThreads returns the records in insertion order.
		assertEquals(a, all.get(0).getUrl());
		assertEquals(b, all.get(1).getUrl());

		dao.deleteThread(b);
		assertTrue(dao.queryThreads(b).isEmpty());
		assertEquals(1, dao.getAllThreads().size());
		// An unknown URL gives an empty list, not null.
		assertTrue(dao.queryThreads("http://127.0.0.1:8360/files/none.mp4").isEmpty());
	}
}
