/*
 * Runs the ToJson parsers on fixed JSON. A knowledge list parses the same whether it is wrapped in
 * "list" or bare. One item missing a required key makes the whole result null. Empty arrays give
 * empty lists. Input that can't be parsed gives null.
 */
package com.telbetro.yinongbao.helper;

import static org.junit.Assert.*;

import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToJsonTest {
	private final ToJson tj = new ToJson();

	/**
	 * One knowledge item with two picture URLs, an empty tiny list and one answer.
	 */
	private static final String Q = "{\"tid\":\"3\",\"fid\":\"1\",\"author\":\"张大田\",\"authorid\":\"1\",\"title\":\"叶子发黄\","
			+ "\"name\":\"水稻\",\"addtime\":\"2024-05-01\",\"views\":\"9\",\"avatar\":\"a.png\",\"replies\":\"1\","
			+ "\"area\":\"杭州市\",\"groupname\":\"农户\",\"type\":\"1\",\"digest\":\"0\",\"pic_urls\":[\"p1.jpg\",\"p2.jpg\"],"
			+ "\"pic_urls_tiny\":[],\"recentanswer\":[{\"pid\":\"8\",\"authorid\":\"2\",\"name\":\"李专家\",\"message\":\"缺氮\"}]}";
	/**
	 * An expert object left unclosed, so each use appends its own ending. With ",icon...}" it is
	 * complete; with just "}" it lacks icon.
	 */
	private static final String E = "{\"id\":\"2\",\"name\":\"李专家\",\"position\":\"研究员\",\"company\":\"农科院\","
			+ "\"introduce\":\"水稻\",\"avatar\":\"a.png\",\"mobilestatus\":\"1\"";

	@Test
	public void parseFamilies() {
		// 列表包在 "list" 里，或直接是数组：结果相同；图片、回答为数组
		for (String s : new String[]{"{\"list\":[" + Q + "],\"count\":1}", "[" + Q + "]"}) {
			List<KnowledgeUnit> l = tj.toKnowledgeJson(s);
			assertEquals(1, l.size());
			KnowledgeUnit k = l.get(0);
			assertEquals("3", k.getTid());
			assertEquals("叶子发黄", k.getTitle());
			assertEquals("0", k.getDigest());
			assertEquals("p2.jpg", k.getUrls().get(1));
			assertTrue(k.getUrls_tiny().isEmpty());
			assertEquals("缺氮", k.getAnswerlList().get(0).getMessage());
		}

		// 某一项缺必填键：整个结果为 null
		assertEquals(1, tj.toExpertJson("[" + E + ",\"icon\":\"i.png\"}]").size());
		// The second copy lacks icon, so the whole list is null, not a one-item list.
		assertNull(tj.toExpertJson("[" + E + ",\"icon\":\"i.png\"}," + E + "}]"));
		// Renaming the title key removes a required key.
		assertNull(tj.toKnowledgeJson("{\"list\":[" + Q.replace("\"title\"", "\"t\"") + "]}"));

		// 空数组：空列表而不是 null；空 mptype 也是空列表
		assertTrue(tj.toKnowledgeJson("{\"list\":[]}").isEmpty());
		assertTrue(tj.toExpertJson("[]").isEmpty());
		List<Hospital> h = tj.toHospitalJson("[{\"mid\":\"2\",\"name\":\"玄武区植物医院\",\"logo\":\"l.png\","
				+ "\"introduce\":\"坐诊\",\"mptype\":[]},{\"mid\":\"1\",\"name\":\"西湖区植物医院\",\"logo\":\"l.png\","
				+ "\"introduce\":\"测土\",\"mptype\":[{\"name\":\"测土\",\"icon\":\"t.png\"}],\"isrecom\":\"1\"}]");
		assertTrue(h.get(0).getHospitalTypes().isEmpty());
		// Without isrecom the field reads "", and the empty mptype gives an empty list.
		assertEquals("", h.get(0).getIsrecom());
		// Each mptype entry's icon is read through getLogo.
		assertEquals("t.png", h.get(1).getHospitalTypes().get(0).getLogo());
		assertEquals("1", h.get(1).getIsrecom());

		// 无法解析的输入：null
		for (String bad : new String[]{"<html>502</html>", "{\"list\":", ""}) {
			assertNull(bad, tj.toKnowledgeJson(bad));
			assertNull(bad, tj.toExpertJson(bad));
			assertNull(bad, tj.toCityJson(bad));
		}
	}
}
