/*
 * Base activity for province, city and district pickers. initProvinceDatas() parses a raw XML
 * resource into a province array and two lookup maps that chain province code to its cities and
 * city code to its districts. The current-selection fields are left for subclasses to fill in.
 */
package com.qualazo.iteacherphone.components;

import android.support.v7.app.AppCompatActivity;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.CityInfo;
import com.qualazo.iteacherphone.model.bean.DistrictInfo;
import com.qualazo.iteacherphone.model.bean.ProvinceInfo;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 省市区三级选择的基类：initProvinceDatas() 从 res/raw/province_data.xml 读入省、市、区县
 */
public class ProvinceActivity extends AppCompatActivity {
	/** 所有的省 */
	protected ProvinceInfo[] mProvinceDatas;
	/** 省编码 - 该省的市 */
	protected Map<String, CityInfo[]> mCitisDatasMap = new HashMap<String, CityInfo[]>();
	/** 市编码 - 该市的区县 */
	protected Map<String, DistrictInfo[]> mDistrictDatasMap = new HashMap<String, DistrictInfo[]>();

	/**
	 * These hold the user's current choice. Nothing in this class sets them.
	 */
	protected String mCurrentProvinceName, mCurrentProvinceCode;
	protected String mCurrentCityName, mCurrentCityCode;
	protected String mCurrentDistrictName, mCurrentDistrictCode;

	protected void initProvinceDatas() {
		try {
			InputStream is = getResources().openRawResource(R.raw.province_data);
			// The whole resource is parsed into a DOM before the stream is closed.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
			is.close();
			// getElementsByTagName matches descendants at any depth, in document order.
			NodeList provinces = root.getElementsByTagName("province");
			mProvinceDatas = new ProvinceInfo[provinces.getLength()];
			for (int i = 0; i < provinces.getLength(); i++) {
				Element p = (Element) provinces.item(i);
				mProvinceDatas[i] = new ProvinceInfo(p.getAttribute("code"), p.getAttribute("name"));
				NodeList cities = p.getElementsByTagName("city");
				CityInfo[] cityInfos = new CityInfo[cities.getLength()];
				for (int j = 0; j < cities.getLength(); j++) {
					Element c = (Element) cities.item(j);
					cityInfos[j] = new CityInfo(c.getAttribute("code"), c.getAttribute("name"));
					NodeList districts = c.getElementsByTagName("district");
					DistrictInfo[] districtInfos = new DistrictInfo[districts.getLength()];
					for (int k = 0; k < districts.getLength(); k++) {
						Element d = (Element) districts.item(k);
						districtInfos[k] = new DistrictInfo(d.getAttribute("code"), d.getAttribute("name"));
					}
					// Entries are keyed by code, so a repeated code replaces the earlier entry.
					mDistrictDatasMap.put(cityInfos[j].getCode(), districtInfos);
				}
				mCitisDatasMap.put(mProvinceDatas[i].getCode(), cityInfos);
			}
		} catch (Exception e) {
			// When parsing fails, the stack trace is printed and the fields keep whatever was
			// filled in before the failure.
			e.printStackTrace();
		}
	}
}
