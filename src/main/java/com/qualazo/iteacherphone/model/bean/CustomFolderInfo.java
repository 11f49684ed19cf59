/*
 * Holds one folder's id, name, catalog code, item count and two flags, hasNew and hasUploading,
 * and can copy itself with clone.
 */
package com.qualazo.iteacherphone.model.bean;

public class CustomFolderInfo implements Cloneable {
	private long folderId;
	private String folderName;
	private String catalogCode;
	private int count;
	private boolean hasNew;
	private boolean hasUploading;
	
	
	public long getFolderId() {
		return folderId;
	}
	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}
	public String getFolderName() {
		return folderName;
	}
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	public String getCatalogCode() {
		return catalogCode;
	}
	public void setCatalogCode(String catalogCode) {
		this.catalogCode = catalogCode;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	
	public boolean getHasNew() {
		return hasNew;
	}
	public void setHasNew(boolean hasNew) {
		this.hasNew = hasNew;
	}
	
	public boolean getHasUploading(){
		return hasUploading;
	}
	public void setHasUploading(boolean hasUploading){
		this.hasUploading = hasUploading;
	}
	
	/**
	 * Makes a shallow field-by-field copy through Object.clone; the Strings are shared, which is
	 * harmless because they are immutable. The exception cannot arise because the class implements
	 * Cloneable, so it is only rethrown unchecked.
	 */
	@Override
	public CustomFolderInfo clone(){
		try{
			CustomFolderInfo clone = (CustomFolderInfo) super.clone();
			return clone;
		}catch(CloneNotSupportedException e){
			throw new RuntimeException(e);
		}		
	}
	
}
