/*
 * Loads a topic tree from the raw XML resource into a map keyed by each topic's code string, then
 * answers lookups against it. The constructor parses the resource and walks it with searchXml.
 * That method records every element and recurses into its children, prefixing each child's name
 * with its ancestors' names. getTopicInfo and getNameByCode look topics up by code, and getList
 * selects a code's children by numeric range. The map is static, so every instance reads the one
 * map most recently filled by a constructor.
 */
package com.qualazo.iteacherphone.manager;

import android.content.Context;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.TopicInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VideoTopicManager {

	private static TreeMap<String, TopicInfo> map;
	private Element mRootElement;
	private static VideoTopicManager instance;

	private Context ctx;

	public static VideoTopicManager getInstance(Context context) {

		if (instance == null)
			instance = new VideoTopicManager(context);

		return instance;
	}

	@SuppressWarnings("static-access")
	public VideoTopicManager(Context context) {
		super();
		this.ctx = context;

		// Replaces the shared static map, so constructing a second instance discards the topics
		// loaded by the first.
		this.map = new TreeMap<String, TopicInfo>();

		InputStream inputStream = this.ctx.getResources().openRawResource(R.raw.topics);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Document doc;
		try {

			DocumentBuilder builder = factory.newDocumentBuilder();

			doc = builder.parse(inputStream);
			
			this.mRootElement = doc.getDocumentElement();  
			
			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		searchXml(null, this.mRootElement); 
	}

	// 主要方法，查找的XML文件的解析在这儿体现  
	private void searchXml(String name, Element element) {
		// 将根节点下所有子节点存储到NodeList中  
		NodeList items = element.getChildNodes();
		// 循环对各个子节点进行操作  
		for (int i = 0; i < items.getLength(); i++) {
			// 获得具体节点  
			Node item = items.item(i);
			// 不是文本节点  
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				// Each element needs a numeric "code" attribute and a "name" attribute; "catalog"
				// is optional. A non-numeric code makes Integer.parseInt throw.
				TopicInfo topicInfo = new TopicInfo();
				//读取属性  
				String sCode = item.getAttributes().getNamedItem("code").getNodeValue();
				Node catalogNode = item.getAttributes().getNamedItem("catalog");
				if(catalogNode != null){
					String catalogCode = item.getAttributes().getNamedItem("catalog").getNodeValue();
					topicInfo.setCatalogCode(catalogCode);
				}
				
				topicInfo.setCode(Integer.parseInt(sCode));				
				String sName = item.getAttributes().getNamedItem("name").getNodeValue();
				if(name != null && !name.equals("")){
					// Builds the full path name. Under parent "A", a child named "B" becomes
					// "A•B", and that child's own children become "A•B•C".
					sName = name + "•" + sName;
				}
				 
				topicInfo.setName(sName);
				
				map.put(sCode, topicInfo);
				

				 //仍然有子节点，继续递归解析  
				 if(item.getChildNodes().getLength()>0){
					 searchXml(sName, (Element)item);
				 }
			}
		}

	}

	public TopicInfo getTopicInfo(int code) {
		if(code == 0)
			return null;
		// Returns null for code 0 and for any code not in the map.
		return this.map.get(String.valueOf(code));
	}

	public String getNameByCode(int code) {
		String name = "未分类";
		if(code == 0)
			return name;
		TopicInfo topicInfo = map.get(String.valueOf(code));
		// Code 0 yields the fixed default label, but an unknown nonzero code yields null.
		return topicInfo == null ? null : topicInfo.getName();
	}

	public List<TopicInfo> getList(int parentCode) {
		List<TopicInfo> list = new ArrayList<TopicInfo>();

		for (Map.Entry<String, TopicInfo> entry : map.entrySet()) {
			TopicInfo item = entry.getValue();
			if(item != null){
				if(parentCode == 0){
					// Children are found by digit range: parent 0 lists codes 1 to 9, parent 3
					// lists 30 to 39, and parent 31 lists 310 to 319. The TreeMap orders keys as
					// strings, and codes of equal length sort the same as numbers, so each result
					// list comes out in numeric order.
					if(item.getCode() > 0 && item.getCode() < 10 )
						list.add(item);
				}else{
					if(item.getCode() >= parentCode * 10 && item.getCode() < (parentCode+1) * 10 )
						list.add(item);
				}
			}
		}
		
		return list;
	}

}
