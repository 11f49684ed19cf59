/*
 * Builds a category tree in which each node holds a code, a name, a link back to its parent and an
 * ordered list of children. Callers link the tree by hand, because addChild does not set the
 * child's parent; the one-argument constructor is the way to set it.
 */
package com.qualazo.iteacherphone.model.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类树的节点（由 CatalogManager 从 R.raw.catalog 读出）。根节点的 code 为 "000000"，parent 为 null。
 */
public class CatalogInfo {
	private String code;
	private String name;
	private CatalogInfo parent;
	private List<CatalogInfo> children = new ArrayList<CatalogInfo>();

	public CatalogInfo() {
	}

	public CatalogInfo(CatalogInfo parent) {
		this.parent = parent;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CatalogInfo getParent() {
		return parent;
	}

	public void setParent(CatalogInfo parent) {
		this.parent = parent;
	}

	public List<CatalogInfo> getChildren() {
		return children;
	}

	public void addChild(CatalogInfo child) {
		children.add(child);
	}

	// 按 code 取直接子节点，没有则返回 null
	public CatalogInfo getChild(String code) {
		for (CatalogInfo child : children) {
			// The child's code is the receiver of equals, so a child whose code is null throws
			// NullPointerException. When codes repeat, the first match in insertion order wins.
			if (child.getCode().equals(code)) return child;
		}
		return null;
	}
}
