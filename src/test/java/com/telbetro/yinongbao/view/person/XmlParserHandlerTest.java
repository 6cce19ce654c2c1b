/*
 * Parses the bundled province_data.xml asset with XmlParserHandler through the standard SAX parser
 * and checks the tree it builds. Every province needs a name and cities, every city needs
 * districts, and every district needs a six-digit zip code. Fixed entries at the start of the file
 * then show that districts are attached to the city that encloses them and that provinces keep
 * file order.
 */
package com.telbetro.yinongbao.view.person;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XmlParserHandlerTest {

	@Test
	public void parsesShippedProvinceData() throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("province_data.xml");
		XmlParserHandler handler = new XmlParserHandler();
		// The SAX parser pushes every element event into the handler, which fills the list read by
		// getDataList().
		SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		in.close();
		List<ProvinceModel> list = handler.getDataList();
		assertTrue(list.size() > 1);
		for (ProvinceModel p : list) {
			assertFalse(p.getName().isEmpty());
			assertFalse(p.getName(), p.getCityList().isEmpty());
			for (CityModel c : p.getCityList()) {
				assertFalse(c.getName(), c.getDistrictList().isEmpty());
				for (DistrictModel d : c.getDistrictList())
					assertTrue(d.getName(), d.getZipcode().matches("\\d{6}"));
			}
		}
		// 各区归在所属的市下
		ProvinceModel zj = list.get(0);
		assertEquals("浙江省", zj.getName());
		assertEquals("杭州市", zj.getCityList().get(0).getName());
		// Three districts under the first city, with the second one checked by name and zip code,
		// show districts are grouped under their own city.
		assertEquals(3, zj.getCityList().get(0).getDistrictList().size());
		assertEquals("西湖区", zj.getCityList().get(0).getDistrictList().get(1).getName());
		assertEquals("310013", zj.getCityList().get(0).getDistrictList().get(1).getZipcode());
		// The first district of the second city being a different district shows the district list
		// starts over for each new city.
		assertEquals("海曙区", zj.getCityList().get(1).getDistrictList().get(0).getName());
		assertEquals("江苏省", list.get(1).getName());
		assertEquals("南京市", list.get(1).getCityList().get(0).getName());
	}
}
