/*
 * Checks that clearUser empties the seven account keys while settings, the stored city and the
 * first-run value survive.
 */
package com.telbetro.yinongbao.helper;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SPreferencesTest {

	@Test
	public void clearUserDropsAccountKeepsSettings() {
		SPreferences sp = new SPreferences(RuntimeEnvironment.getApplication());
		// Fills every account key so the clear has something to remove.
		for (String k : new String[]{"memberId", "token", "username", "avatar", "identity", "realname", "qrcode"})
			sp.updateSp(k, "v");
		sp.updateSp("agree", "ok");
		sp.updateSp("size", "18");
		sp.updateSp("datetime", "1");
		// The long goes through its own overload and is read back with getSp().getLong.
		sp.updateSp("mPosition", 1234L);
		sp.putCity("杭州市", "浙江省", "西湖区");
		sp.putIsFirst("45");

		sp.clearUser();

		for (String k : new String[]{"memberId", "token", "username", "avatar", "identity", "realname", "qrcode"})
			assertEquals(k, "", sp.getStringValues(k));
		assertEquals("ok", sp.getStringValues("agree"));
		assertEquals("18", sp.getStringValues("size"));
		assertEquals("1", sp.getStringValues("datetime"));
		// The long survived, so clearUser didn't wipe the whole preferences file.
		assertEquals(1234L, sp.getSp().getLong("mPosition", 0));
		assertEquals("杭州市", sp.getCity().get("city"));
		assertEquals("浙江省", sp.getCity().get("province"));
		assertEquals("西湖区", sp.getCity().get("town"));
		assertEquals("45", sp.getIsFirst());
	}
}
