/*
 * Builds a catalog tree from the raw XML resource catalog, under a synthetic root with code
 * "000000" named "全部", and indexes every element by its code attribute in a TreeMap. Lookups map
 * null or "000000" to the root or to the unclassified label. getName2ByCode prefixes the parent's
 * name for entries below the top level.
 */
package com.qualazo.iteacherphone.manager;

import android.content.Context;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.CatalogInfo;

import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CatalogManager {
	/**
	 * Static, so each construction replaces the map shared by all instances.
	 */
	private static TreeMap<String, CatalogInfo> map;
	private Context ctx;
	private CatalogInfo root;
	private Element mRootElement;
	
	private static CatalogManager instance;

	public static CatalogManager getInstance(Context c){
		if(instance==null){
			instance=new CatalogManager(c);
		}
		return instance;
	}
	
	public CatalogManager(Context c) {
		ctx = c;
		
		//创建root
		root = new CatalogInfo();
		root.setCode("000000");
		root.setName("全部");
		root.setParent(null);

		//解析XML
		map = new TreeMap<String, CatalogInfo>();
		InputStream is = ctx.getResources().openRawResource(R.raw.catalog);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(is);
			mRootElement = doc.getDocumentElement();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		searchXml(mRootElement, root);
	}
	
	/**
	 * Depth-first walk: each element child becomes a CatalogInfo linked to its parent, stored by
	 * code and added to the parent's children. Each element must carry code and name attributes.
	 * Recursion happens whenever the element has any child nodes, text included.
	 */
	private void searchXml(Element element, CatalogInfo parent) {
		NodeList items = element.getChildNodes();
		for (int i=0; i < items.getLength(); i++) {
			Node item = items.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				CatalogInfo ci = new CatalogInfo(parent);
				String sCode = item.getAttributes().getNamedItem("code").getNodeValue();
				ci.setCode(sCode);
				String sName = item.getAttributes().getNamedItem("name").getNodeValue();
				ci.setName(sName);
				map.put(sCode, ci);
				parent.addChild(ci);
                if (item.getChildNodes().getLength() > 0){
                	searchXml((Element)item, ci);
                }
			}
		}
	}
	
	public String getNameByCode(String code) {
		String s;
		if (code==null || code.equals("000000")) {
			s = "未分类";
		} else {
			CatalogInfo ci = map.get(code);
			if (ci == null) {
				s = null;
			} else {
				s = ci.getName();
			}
		}
		return s;
	}
	
	public String getName2ByCode(final String code) {
		String s;
		if (code==null || code.equals("000000")) {
			s = "未分类";
		} else {
			CatalogInfo ci = map.get(code);
			if (ci == null) {
				s = "未知分类";
			} else {
				s = ci.getName();
				// Example: a code whose own name is B, under a parent entry named A, yields "A•B";
				// a top-level entry, whose parent is the root, returns just its name. Unknown
				// codes give "未知分类" here, whereas getNameByCode returns null.
				if (ci.getParent() != null && !"000000".equals(ci.getParent().getCode())) {
					s = ci.getParent().getName() + "•" + s;
				}
			}
		}
		return s;
	}
	
	public CatalogInfo getCatalog(String code) {
		// Unlike the name lookups, an empty string also maps to the root here.
		if (code==null || code.equals("") || code.equals("000000")) {
			return root;
		} else {
			return map.get(code);
		}
	}
}
