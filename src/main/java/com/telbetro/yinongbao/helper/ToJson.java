/*
 * Turns JSON response strings into the app's model objects and lists, or, for a login response,
 * into values stored through SPreferences. Each method parses its input with org.json and copies
 * named fields into a new model through its setters. A missing required key or malformed input
 * ends the method with null, which drops the whole list rather than one bad record. Nested arrays
 * (image URLs, recent answers, test items, products) are read in their own try blocks, so when one
 * is absent the record keeps an empty or partly filled list instead of failing. toHospitalJson and
 * toMyHospitalJson pass each record's "mptype" value through toHospitalTypeJson.
 */
package com.telbetro.yinongbao.helper;

import android.content.Context;
import android.util.Log;

import com.telbetro.yinongbao.helper.hospital.HospitalType;
import com.telbetro.yinongbao.unit.business.BusinessUnit;
import com.telbetro.yinongbao.unit.exper.BlogUnit;
import com.telbetro.yinongbao.unit.exper.ExperUnit;
import com.telbetro.yinongbao.unit.exper.FengCaiCommentUnit;
import com.telbetro.yinongbao.unit.exper.FengCaiUnit;
import com.telbetro.yinongbao.unit.exper.ReleaseTypeUnit;
import com.telbetro.yinongbao.unit.header.CityListUtil;
import com.telbetro.yinongbao.unit.header.MenuTypes;
import com.telbetro.yinongbao.unit.hospital.Hospital;
import com.telbetro.yinongbao.unit.knowledge.KnowledgeUnit;
import com.telbetro.yinongbao.unit.knowledge.Recentanswer;
import com.telbetro.yinongbao.unit.message.MessageUnit;
import com.telbetro.yinongbao.unit.person.edit.UserInfoUnit;
import com.telbetro.yinongbao.unit.person.listpage.ListPageProductUnit;
import com.telbetro.yinongbao.unit.person.listpage.MyTestingUnit;
import com.telbetro.yinongbao.unit.person.listpage.MyZuoZhenUnit;
import com.telbetro.yinongbao.unit.person.listpage.TestingItemUnit;
import com.telbetro.yinongbao.unit.person.listpage.TestingUnit;
import com.telbetro.yinongbao.unit.person.listpage.ZuoZhenUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has no fields, so its methods share no state and can be called in any order on any
 * instance; only toLoginJson has an effect beyond its return value.
 */
public class ToJson {

	/**
	 * Copies fifteen fields of a login response into preferences, mostly under the same key names,
	 * though "uid" is stored as "memberId" and "userName" as "username".
	 */
	public void toLoginJson(String str, Context context) {
		SPreferences sp = new SPreferences(context);
		try {
			JSONObject json = new JSONObject(str);
			// Keys are written one at a time in this order. If a later key such as "token" is
			// missing, getString throws after every key above it has already been stored, while
			// the keys below it keep their earlier values. The exception is swallowed and the
			// method returns nothing, so the caller cannot tell that the update was partial.
			sp.updateSp("memberId", json.getString("uid"));
			sp.updateSp("username", json.getString("userName"));
			sp.updateSp("avatar", json.getString("avatar"));
			sp.updateSp("grouptitle", json.getString("grouptitle"));
			sp.updateSp("credits", json.getString("credits"));
			sp.updateSp("newpm", json.getString("newpm"));
			sp.updateSp("follower", json.getString("follower"));
			sp.updateSp("realname", json.getString("realname"));
			sp.updateSp("identity", json.getString("identity"));
			sp.updateSp("gender", json.getString("gender"));
			sp.updateSp("resideprovince", json.getString("resideprovince"));
			sp.updateSp("residecity", json.getString("residecity"));
			sp.updateSp("bio", json.getString("bio"));
			sp.updateSp("self_status", json.getString("self_status"));
			sp.updateSp("token", json.getString("token"));
		} catch (Exception e) {

		}
	}
	/**
	 * Returns null when the response cannot be read as an array, or when any record lacks one of
	 * its twelve required keys; records with only optional parts missing are still returned.
	 */
	public List<KnowledgeUnit> toKnowledgeJson(String str) {
		List<KnowledgeUnit> list = new ArrayList<KnowledgeUnit>();
		JSONArray array;
		// the array is either wrapped in a "list" field or is the whole response
		try {
			// Reading "list" with getString and parsing it again accepts both a real nested array
			// and a string holding array text. A response that is itself a top-level array makes
			// the JSONObject constructor throw, which sends control to the fallback below.
			JSONObject json=new JSONObject(str);
			array = new JSONArray(json.getString("list"));
		} catch (Exception e) {
			try {
				array = new JSONArray(str);
			} catch (Exception e1) {
				// Both shapes failed to parse, so there is no array to walk; the same log tag and
				// text are used as for a failure inside the loop.
				Log.i("json", "==>ERROR3");
				return null;
			}
		}
		try {
			for (int i = 0; i < array.length(); i++) {
				KnowledgeUnit knowledgeUnit=new KnowledgeUnit();
				// Each of these getString calls is required: one missing key in any record throws
				// out of the loop to the outer catch, which discards every record already built.
				knowledgeUnit.setTid(array.getJSONObject(i).getString("tid"));
				knowledgeUnit.setFid(array.getJSONObject(i).getString("fid"));
				knowledgeUnit.setAuthor(array.getJSONObject(i).getString("author"));
				knowledgeUnit.setAuthorid(array.getJSONObject(i).getString("authorid"));
				knowledgeUnit.setTitle(array.getJSONObject(i).getString("title"));
				knowledgeUnit.setName(array.getJSONObject(i).getString("name"));
				knowledgeUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				knowledgeUnit.setViews(array.getJSONObject(i).getString("views"));
				knowledgeUnit.setAvatar(array.getJSONObject(i).getString("avatar"));
				knowledgeUnit.setReplies(array.getJSONObject(i).getString("replies"));
				knowledgeUnit.setArea(array.getJSONObject(i).getString("area"));
				knowledgeUnit.setGroupname(array.getJSONObject(i).getString("groupname"));
				// "type" and "digest" share one try. With {"type":"a"} and no "digest", type stays
				// "a" and both setters in the catch then run, so type is overwritten with "" and
				// digest becomes "". Only a record with both keys keeps its type.
				try {knowledgeUnit.setType(array.getJSONObject(i).getString("type"));
				knowledgeUnit.setDigest(array.getJSONObject(i).getString("digest"));} catch (Exception e) {knowledgeUnit.setType("");knowledgeUnit.setDigest("");}
		
				List<String> urls = new ArrayList<String>();
				try {
					// The value is read as a string and parsed again, so an array or a string
					// holding array text both work. If parsing stops partway, the URLs added
					// before the failure are kept.
					JSONArray imgurls = new JSONArray(array.getJSONObject(i).getString("pic_urls"));
					for (int j = 0; j < imgurls.length(); j++) {
						urls.add(imgurls.getString(j));
					}
				} catch (Exception e) {
				}
				knowledgeUnit.setUrls(urls);
				List<String> urls_tiny = new ArrayList<String>();
				try {
					// Reduced-size image URLs are read the same way, and independently of the
					// full-size list, so the two lists may differ in length.
					JSONArray imgurls = new JSONArray(array.getJSONObject(i).getString("pic_urls_tiny"));
					for (int j = 0; j < imgurls.length(); j++) {
						urls_tiny.add(imgurls.getString(j));
					}
				} catch (Exception e) {
				}
				knowledgeUnit.setUrls_tiny(urls_tiny);
				// Every answer needs all four keys. A failure at answer j keeps answers 0 to j-1
				// and skips the rest, while the enclosing record is still added.
				List<Recentanswer> answerlList = new ArrayList<Recentanswer>();
				try {
					JSONArray answers = new JSONArray(array.getJSONObject(i).getString("recentanswer"));
					for (int j = 0; j < answers.length(); j++) {
						Recentanswer ra=new Recentanswer();
						JSONObject json1=answers.getJSONObject(j);
						ra.setAuthorid(json1.getString("authorid"));
						ra.setMessage(json1.getString("message"));
						ra.setName(json1.getString("name"));
						ra.setPid(json1.getString("pid"));
						answerlList.add(ra);
					}
				} catch (Exception e) {
				}
				knowledgeUnit.setAnswerlList(answerlList);
				list.add(knowledgeUnit);
			}
			
		} catch (Exception e) {
			// Reached when a required key of some record is missing, so null is returned even if
			// earlier records parsed.
			Log.i("json", "==>ERROR3");
			return null;
		}
		return list;
	}
	/**
	 * Builds two parallel lists: entry i of the province list matches entry i of the city list.
	 * Every map holds a single "title" key. For example,
	 * [{"name":"A","city":[{"name":"a1"},{"name":"a2"}]}] gives provinces [{title=A}] and cities
	 * [[{title=a1},{title=a2}]].
	 */
	public CityListUtil toCityJson(String str){
		CityListUtil at = new CityListUtil();
		List<HashMap<String, String>> listProvince = new ArrayList<HashMap<String, String>>();
		List<LinkedList<HashMap<String, String>>> listCity = new ArrayList<LinkedList<HashMap<String, String>>>();
		try {
			JSONArray array = new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, String> oneP = new HashMap<String, String>();
				oneP.put("title", array.getJSONObject(i).getString("name"));
				listProvince.add(oneP);
				// A province without a "city" key, or a city without "name", throws. The method
				// then returns null, and neither list is set on the result.
				JSONArray carray = new JSONArray(array.getJSONObject(i).getString("city"));
				LinkedList<HashMap<String, String>> oneC = new LinkedList<HashMap<String,String>>();
				for (int j = 0; j < carray.length(); j++) {
					HashMap<String, String> cMap = new HashMap<String, String>();
					cMap.put("title", carray.getJSONObject(j).getString("name"));
					oneC.add(cMap);
				}
				listCity.add(oneC);
			}
			at.setListCity(listCity);
			at.setListProvince(listProvince);
			return at;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Used directly and also for the nested "mptype" value of hospital records. Input rejected by
	 * Regular.stringIsNotEmpty gives an empty list, while input that does not parse, or an entry
	 * missing "icon" or "name", gives null.
	 */
	public List<HospitalType> toHospitalTypeJson(String str){
		List<HospitalType> listType = new ArrayList<HospitalType>();
		if (!Regular.stringIsNotEmpty(str)) {
			return listType;
		}
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				HospitalType hospitalType =new HospitalType();
				JSONObject json=array.getJSONObject(i);
				// The server's "icon" key fills the type's logo field.
				hospitalType.setLogo(json.getString("icon"));
				hospitalType.setName(json.getString("name"));
				listType.add(hospitalType);
			}
			return listType;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Maps "val" to the category id and "name" to its display name. Any entry missing either key
	 * makes the whole result null.
	 */
	public List<MenuTypes> toOrdertagJson(String str){
		List<MenuTypes> modList = new ArrayList<MenuTypes>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				MenuTypes menuType=new MenuTypes ();
				JSONObject json=array.getJSONObject(i);
				menuType.setCatid(json.getString("val"));
				menuType.setCatname(json.getString("name"));
				modList.add(menuType);
			}
			return modList;
		} catch (Exception e) {
			return null;
		}
		
	}
	
	/**
	 * All eight keys are required for every expert, and one missing key returns null for the whole
	 * response.
	 */
	public List<ExperUnit> toExpertJson(String str){
		List<ExperUnit> listExper = new ArrayList<ExperUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				ExperUnit experUnit=new ExperUnit();
				experUnit.setId(array.getJSONObject(i).getString("id"));
				experUnit.setName(array.getJSONObject(i).getString("name"));
				experUnit.setPosition(array.getJSONObject(i).getString("position"));
				experUnit.setCompany(array.getJSONObject(i).getString("company"));
				experUnit.setIntroduce(array.getJSONObject(i).getString("introduce"));
				experUnit.setAvatar(array.getJSONObject(i).getString("avatar"));
				experUnit.setMobilestatus(array.getJSONObject(i).getString("mobilestatus"));
				experUnit.setIcon(array.getJSONObject(i).getString("icon"));
				listExper.add(experUnit);
			}
			return listExper;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Four keys plus "mptype" are required per hospital; "isrecom" is optional.
	 */
	public List<Hospital> toHospitalJson(String str){
		List<Hospital> listHospital = new ArrayList<Hospital>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				Hospital hospital=new Hospital();
				hospital.setIntroduce(array.getJSONObject(i).getString("introduce"));
				hospital.setLogo(array.getJSONObject(i).getString("logo"));
				hospital.setMid(array.getJSONObject(i).getString("mid"));
				hospital.setName(array.getJSONObject(i).getString("name"));
				// toHospitalTypeJson catches its own failures, so a malformed "mptype" value
				// leaves this hospital with null types rather than failing the list. A missing
				// "mptype" key, however, throws here and returns null for the whole list.
				hospital.setHospitalTypes(toHospitalTypeJson(array.getJSONObject(i).getString("mptype")));
				// When "isrecom" is absent the field is set to "" rather than left unset.
				try {hospital.setIsrecom(array.getJSONObject(i).getString("isrecom"));} catch (Exception e) {hospital.setIsrecom("");}
				listHospital.add(hospital);
			}
			return listHospital;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Needs "cid", "introduce", "logo" and "name" in every record, or the result is null.
	 */
	public List<BusinessUnit> toBusinessJson(String str){
		List<BusinessUnit> businesUnits = new ArrayList<BusinessUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				BusinessUnit businessUnit=new BusinessUnit();
				businessUnit.setCid(array.getJSONObject(i).getString("cid"));
				businessUnit.setIntroduce(array.getJSONObject(i).getString("introduce"));
				businessUnit.setLogo(array.getJSONObject(i).getString("logo"));
				businessUnit.setName(array.getJSONObject(i).getString("name"));
				businesUnits.add(businessUnit);
			}
			return businesUnits;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Every message needs all seven keys, including "thumb" and "modelid".
	 */
	public List<MessageUnit> toMessageJson(String str){
		List<MessageUnit> listMessage = new ArrayList<MessageUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				MessageUnit messageUnit=new MessageUnit();
				messageUnit.setId(array.getJSONObject(i).getString("id"));
				messageUnit.setModule(array.getJSONObject(i).getString("module"));
				messageUnit.setTitle(array.getJSONObject(i).getString("title"));
				messageUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				messageUnit.setThumb(array.getJSONObject(i).getString("thumb"));
				messageUnit.setDescription(array.getJSONObject(i).getString("description"));
				messageUnit.setModelId(array.getJSONObject(i).getString("modelid"));
				listMessage.add(messageUnit);
			}
			return listMessage;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * A narrower variant of toMessageJson for another message list. It never reads "modelid", and
	 * "thumb" is optional.
	 */
	public List<MessageUnit> toHosiMessageJson(String str){
		List<MessageUnit> listMessage = new ArrayList<MessageUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				MessageUnit messageUnit=new MessageUnit();
				messageUnit.setId(array.getJSONObject(i).getString("id"));
				messageUnit.setTitle(array.getJSONObject(i).getString("title"));
				messageUnit.setDescription(array.getJSONObject(i).getString("description"));
				messageUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				messageUnit.setModule(array.getJSONObject(i).getString("module"));
				// Without "thumb" the setter is not called, so the field keeps whatever default
				// MessageUnit gives it rather than "".
				try {messageUnit.setThumb(array.getJSONObject(i).getString("thumb"));} catch (Exception e) {}
				listMessage.add(messageUnit);
			}
			return listMessage;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * Parses a single profile object, not an array. All fifteen keys must be present, or null is
	 * returned and the partly filled unit is discarded.
	 */
	public UserInfoUnit toUserInfoJson(String str){
		UserInfoUnit userInfoUnit=new UserInfoUnit();
		try {
			JSONObject json=new JSONObject(str);
			userInfoUnit.setAvatar(json.getString("avatar"));
			userInfoUnit.setCompany(json.getString("company"));
			userInfoUnit.setUserName(json.getString("userName"));
			userInfoUnit.setRealname(json.getString("realname"));
			userInfoUnit.setQrcode(json.getString("qrcode"));
			userInfoUnit.setGender(json.getString("gender"));
			userInfoUnit.setResideprovince(json.getString("resideprovince"));
			userInfoUnit.setResidecity(json.getString("residecity"));
			userInfoUnit.setResidedist(json.getString("residedist"));
			userInfoUnit.setBio(json.getString("bio"));
			userInfoUnit.setGrouptitle(json.getString("grouptitle"));
			userInfoUnit.setSkills(json.getString("skills"));
			userInfoUnit.setPosition(json.getString("position"));
			userInfoUnit.setIdentity(json.getString("identity"));
			userInfoUnit.setImportuser(json.getString("importuser"));
			return userInfoUnit;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * Reads four keys per blog entry and returns null if any entry lacks one.
	 */
	public List<BlogUnit> toBlogJson(String str){
		List<BlogUnit> listBlog = new ArrayList<BlogUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				BlogUnit blogUnit=new BlogUnit();
				blogUnit.setId(array.getJSONObject(i).getString("id"));
				blogUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				blogUnit.setTitle(array.getJSONObject(i).getString("title"));
				blogUnit.setReplynum(array.getJSONObject(i).getString("replynum"));
				listBlog.add(blogUnit);
			}
			return listBlog;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * List form of a post, with twelve required keys per entry. Image arrays are read from
	 * "pic_urls" and "pic_urls_tiny", each into a list of its own.
	 */
	public List<FengCaiUnit> toFengCaiListJson(String str){
		List<FengCaiUnit> listFengcai = new ArrayList<FengCaiUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				FengCaiUnit fengCaiUnit=new FengCaiUnit();
				fengCaiUnit.setRealname(array.getJSONObject(i).getString("realname"));
				fengCaiUnit.setTid(array.getJSONObject(i).getString("tid"));
				fengCaiUnit.setFid(array.getJSONObject(i).getString("fid"));
				fengCaiUnit.setAuthor(array.getJSONObject(i).getString("author"));
				fengCaiUnit.setAuthorid(array.getJSONObject(i).getString("authorid"));
				fengCaiUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				fengCaiUnit.setViews(array.getJSONObject(i).getString("views"));
				fengCaiUnit.setReplies(array.getJSONObject(i).getString("replies"));
				fengCaiUnit.setAttachment(array.getJSONObject(i).getString("attachment"));
				fengCaiUnit.setAvatar(array.getJSONObject(i).getString("avatar"));
				fengCaiUnit.setName(array.getJSONObject(i).getString("name"));
				fengCaiUnit.setContent(array.getJSONObject(i).getString("content"));
				List<String> urls = new ArrayList<String>();
				try {
					JSONArray imgurls = new JSONArray(array.getJSONObject(i).getString("pic_urls"));
					for (int j = 0; j < imgurls.length(); j++) {
						urls.add(imgurls.getString(j));
					}
				} catch (Exception e) {
				}
				fengCaiUnit.setPic_urls(urls);
				List<String> urls_tiny = new ArrayList<String>();
				try {
					JSONArray imgurls = new JSONArray(array.getJSONObject(i).getString("pic_urls_tiny"));
					for (int j = 0; j < imgurls.length(); j++) {
						urls_tiny.add(imgurls.getString(j));
					}
				} catch (Exception e) {
				}
				fengCaiUnit.setPic_urls_tiny(urls_tiny);
				listFengcai.add(fengCaiUnit);
			}
			return listFengcai;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * Detail form of a post, read from a single object. Image arrays come from the keys "urls" and
	 * "urls_tiny" rather than the list form's "pic_urls" names, yet they fill the same pic_urls
	 * fields.
	 */
	public FengCaiUnit toFengCaiJson(String str){
		FengCaiUnit fengCaiUnit=new FengCaiUnit();
		try {
			JSONObject json=new JSONObject(str);
			fengCaiUnit.setAvatar(json.getString("avatar"));
			fengCaiUnit.setRealname(json.getString("realname"));
			fengCaiUnit.setTid(json.getString("tid"));
			fengCaiUnit.setFid(json.getString("fid"));
			fengCaiUnit.setAuthor(json.getString("author"));
			fengCaiUnit.setAuthorid(json.getString("authorid"));
			fengCaiUnit.setAddtime(json.getString("addtime"));
			fengCaiUnit.setReplies(json.getString("replies"));
			fengCaiUnit.setAvatar(json.getString("avatar"));
			fengCaiUnit.setName(json.getString("name"));
			fengCaiUnit.setId(json.getString("id"));
			fengCaiUnit.setPid(json.getString("pid"));
			fengCaiUnit.setContent(json.getString("content"));
			fengCaiUnit.setIszan(json.getString("iszan"));
			fengCaiUnit.setDigzan(json.getString("digzan"));
			fengCaiUnit.setComments_count(json.getString("comments_count"));
			fengCaiUnit.setIsfollower(json.getString("isfollower"));
			List<String> urls = new ArrayList<String>();
			try {
				// As in the list parsers, the value is read as a string and parsed again. A
				// missing key leaves an empty list, and the post is still returned.
				JSONArray imgurls = new JSONArray(json.getString("urls"));
				for (int j = 0; j < imgurls.length(); j++) {
					urls.add(imgurls.getString(j));
				}
			} catch (Exception e) {
			}
			fengCaiUnit.setPic_urls(urls);
			List<String> urls_tiny = new ArrayList<String>();
			try {
				JSONArray imgurls = new JSONArray(json.getString("urls_tiny"));
				for (int j = 0; j < imgurls.length(); j++) {
					urls_tiny.add(imgurls.getString(j));
				}
			} catch (Exception e) {
			}
			fengCaiUnit.setPic_urls_tiny(urls_tiny);
			return fengCaiUnit;
		} catch (Exception e) {
					return null;
		}
	}
	 /**
	  * Reads a "fid" and "name" pair for each entry; one incomplete entry makes the result null.
	  */
	 public List<ReleaseTypeUnit> toReleaseTypeJson(String str){
		List<ReleaseTypeUnit> listType = new ArrayList<ReleaseTypeUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				ReleaseTypeUnit myZuoZhenUnit=new ReleaseTypeUnit();
				myZuoZhenUnit.setFid(array.getJSONObject(i).getString("fid"));
				myZuoZhenUnit.setName(array.getJSONObject(i).getString("name"));
				listType.add(myZuoZhenUnit);
			}
			return listType;
		} catch (Exception e) {
					return null;
		}
 }
	/**
	 * Reuses Hospital for a second response shape: "zuowu" fills the introduce field, "title"
	 * fills the name, and "isrecom" is not read, so that field is left unset.
	 */
	public List<Hospital> toMyHospitalJson(String str){
		List<Hospital> listHospital = new ArrayList<Hospital>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				Hospital hospital=new Hospital();
				hospital.setIntroduce(array.getJSONObject(i).getString("zuowu"));
				hospital.setLogo(array.getJSONObject(i).getString("logo"));
				hospital.setMid(array.getJSONObject(i).getString("mid"));
				hospital.setName(array.getJSONObject(i).getString("title"));
				hospital.setHospitalTypes(toHospitalTypeJson(array.getJSONObject(i).getString("mptype")));
				listHospital.add(hospital);
			}
			return listHospital;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Reads four required keys per test record into MyTestingUnit.
	 */
	public List<MyTestingUnit> toTestingJson(String str){
		List<MyTestingUnit> listTesting = new ArrayList<MyTestingUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				MyTestingUnit myTestingUnit=new MyTestingUnit();
				myTestingUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				myTestingUnit.setId(array.getJSONObject(i).getString("id"));
				myTestingUnit.setTitle(array.getJSONObject(i).getString("title"));
				myTestingUnit.setName(array.getJSONObject(i).getString("name"));
				listTesting.add(myTestingUnit);
			}
			return listTesting;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * Reads six required keys per record, including "type", "content" and "company".
	 */
	public List<MyZuoZhenUnit> toZuoZhenJson(String str){
		List<MyZuoZhenUnit> listZhen = new ArrayList<MyZuoZhenUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				MyZuoZhenUnit myZuoZhenUnit=new MyZuoZhenUnit();
				myZuoZhenUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				myZuoZhenUnit.setId(array.getJSONObject(i).getString("id"));
				myZuoZhenUnit.setTitle(array.getJSONObject(i).getString("title"));
				myZuoZhenUnit.setType(array.getJSONObject(i).getString("type"));
				myZuoZhenUnit.setContent(array.getJSONObject(i).getString("content"));
				myZuoZhenUnit.setCompany(array.getJSONObject(i).getString("company"));
				listZhen.add(myZuoZhenUnit);
			}
			return listZhen;
		} catch (Exception e) {
					return null;
		}
	}
	/**
	 * Each comment entry needs all eight keys, or the whole list is null.
	 */
	public List<FengCaiCommentUnit> toFengCaiCommentJson(String str){
		List<FengCaiCommentUnit> listFengCaiComment = new ArrayList<FengCaiCommentUnit>();
		try {
			JSONArray array=new JSONArray(str);
			for (int i = 0; i < array.length(); i++) {
				FengCaiCommentUnit fengCaiCommentUnit=new FengCaiCommentUnit();
				fengCaiCommentUnit.setAddtime(array.getJSONObject(i).getString("addtime"));
				fengCaiCommentUnit.setId(array.getJSONObject(i).getString("id"));
				fengCaiCommentUnit.setPid(array.getJSONObject(i).getString("pid"));
				fengCaiCommentUnit.setContent(array.getJSONObject(i).getString("content"));
				fengCaiCommentUnit.setAuthor(array.getJSONObject(i).getString("author"));
				fengCaiCommentUnit.setAuthorid(array.getJSONObject(i).getString("authorid"));
				fengCaiCommentUnit.setAvatar(array.getJSONObject(i).getString("avatar"));
				fengCaiCommentUnit.setName(array.getJSONObject(i).getString("name"));
				listFengCaiComment.add(fengCaiCommentUnit);
			}
			return listFengCaiComment;
		} catch (Exception e) {
					return null;
		}
 }
	/**
	 * Parses one test report. Its twelve top-level keys are required, while "item" and "products"
	 * are optional and default to empty lists.
	 */
	public TestingUnit toTestingDetailJson(String str) {
		TestingUnit unit = new TestingUnit();
		try {
			JSONObject jsonObject = new JSONObject(str);
			unit.setId(jsonObject.getString("id"));
			unit.setTitle(jsonObject.getString("title"));
			unit.setCetu_number(jsonObject.getString("cetu_number"));
			unit.setTeststatus(jsonObject.getString("teststatus"));
			unit.setUid(jsonObject.getString("uid"));
			unit.setAddtime(jsonObject.getString("addtime"));
			unit.setCompany(jsonObject.getString("company"));
			unit.setAddress(jsonObject.getString("address"));
			unit.setHl_result(jsonObject.getString("hl_result"));
			unit.setChufang_result(jsonObject.getString("chufang_result"));
			unit.setChufang_expert(jsonObject.getString("chufang_expert"));
			unit.setUsername(jsonObject.getString("username"));
			List<TestingItemUnit> testingItemUnits = new ArrayList<TestingItemUnit>();
					try {
						JSONArray array = new JSONArray(jsonObject.getString("item"));
						for (int i = 0; i < array.length(); i++) {
							TestingItemUnit itemUnit = new TestingItemUnit();
					         itemUnit.setHl(array.getJSONObject(i).getString("hl"));
					         itemUnit.setName(array.getJSONObject(i).getString("name"));
					         itemUnit.setStandard(array.getJSONObject(i).getString("standard"));
					         itemUnit.setUnit(array.getJSONObject(i).getString("unit"));
					         // Items whose "hl" value fails Regular.stringIsNotEmpty are dropped,
					         // so the item list can be shorter than the array. An item missing any
					         // of its four keys ends the loop, keeping the items added before it.
					         if (Regular.stringIsNotEmpty(itemUnit.getHl())) {
					        	 testingItemUnits.add(itemUnit);
							}
						}
					} catch (Exception e) {}
			unit.setItem(testingItemUnits);
			List<ListPageProductUnit> listPageProductUnits = new ArrayList<ListPageProductUnit>();
			try {
				// Each product needs all seven keys. A missing key stops the loop but keeps the
				// products already added, and the report is still returned.
				JSONArray products=new JSONArray(jsonObject.getString("products"));
				for (int i = 0; i < products.length(); i++) {
					ListPageProductUnit listPageProductUnit=new ListPageProductUnit();
					listPageProductUnit.setId(products.getJSONObject(i).getString("id"));
					listPageProductUnit.setName(products.getJSONObject(i).getString("name"));
					listPageProductUnit.setPrice(products.getJSONObject(i).getString("price"));
					listPageProductUnit.setSpec(products.getJSONObject(i).getString("spec"));
					listPageProductUnit.setQuantity(products.getJSONObject(i).getString("quantity"));
					listPageProductUnit.setPic(products.getJSONObject(i).getString("pic"));
					listPageProductUnit.setThumb_pic(products.getJSONObject(i).getString("thumb_pic"));
				   listPageProductUnits.add(listPageProductUnit);
				}
			} catch (Exception e) {
			
			}
			unit.setProducts(listPageProductUnits);
			return unit;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Parses one consultation record. Ten top-level keys are required, while the image arrays and
	 * "products" are optional.
	 */
	public ZuoZhenUnit toZuoZhenDetailJson(String str){
		ZuoZhenUnit zuoZhenUnit=new ZuoZhenUnit();
		try {
					JSONObject jsonObject = new JSONObject(str);
					zuoZhenUnit.setId(jsonObject.getString("id"));
					zuoZhenUnit.setTitle(jsonObject.getString("title"));
					zuoZhenUnit.setUid(jsonObject.getString("uid"));
					zuoZhenUnit.setAddtime(jsonObject.getString("addtime"));
					zuoZhenUnit.setCompany(jsonObject.getString("company"));
					zuoZhenUnit.setChufang_expert(jsonObject.getString("chufang_expert"));
					zuoZhenUnit.setUsername(jsonObject.getString("username"));
					zuoZhenUnit.setType(jsonObject.getString("type"));
					zuoZhenUnit.setContent(jsonObject.getString("content"));
					zuoZhenUnit.setResult(jsonObject.getString("result"));
					List<String> urls = new ArrayList<String>();
							try {
								// getJSONArray needs a real JSON array here. Unlike the
								// parse-from-string approach used elsewhere, a string holding
								// array text throws and leaves the list empty.
								JSONArray imgurls = jsonObject.getJSONArray("pic_urls");
								for (int j = 0; j < imgurls.length(); j++) {
									urls.add(imgurls.getString(j));
								}
							} catch (Exception e) {
							}
					zuoZhenUnit.setPic_urls(urls);
							List<String> urls_tiny = new ArrayList<String>();
									try {
										// Handled the same way as "pic_urls", with a separate try,
										// so one list can be empty while the other is filled.
										JSONArray imgurls = jsonObject.getJSONArray("pic_urls_tiny");
										for (int j = 0; j < imgurls.length(); j++) {
											urls_tiny.add(imgurls.getString(j));
										}
									} catch (Exception e) {
									}
					zuoZhenUnit.setPic_urls_tiny(urls_tiny);
					List<ListPageProductUnit> listPageProductUnits = new ArrayList<ListPageProductUnit>();
					try {
						// "products" is read by parsing its string form again, as in
						// toTestingDetailJson, so it accepts either an array or array text.
						JSONArray products=new JSONArray(jsonObject.getString("products"));
						for (int i = 0; i < products.length(); i++) {
							ListPageProductUnit listPageProductUnit=new ListPageProductUnit();
							listPageProductUnit.setId(products.getJSONObject(i).getString("id"));
							listPageProductUnit.setName(products.getJSONObject(i).getString("name"));
							listPageProductUnit.setPrice(products.getJSONObject(i).getString("price"));
							listPageProductUnit.setSpec(products.getJSONObject(i).getString("spec"));
							listPageProductUnit.setQuantity(products.getJSONObject(i).getString("quantity"));
							listPageProductUnit.setPic(products.getJSONObject(i).getString("pic"));
							listPageProductUnit.setThumb_pic(products.getJSONObject(i).getString("thumb_pic"));
						   listPageProductUnits.add(listPageProductUnit);
						}
					} catch (Exception e) {
					
					}
					zuoZhenUnit.setProducts(listPageProductUnits);
					return zuoZhenUnit;
				} catch (Exception e) {
					return null;
				}
	}
}
