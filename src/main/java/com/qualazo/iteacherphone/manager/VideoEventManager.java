/*
 * Fans out video events to every registered listener through one Handler. Callers post an event
 * with newVideo, videoPropertyUpdate, deleteVideo, notifyVideoFileModified or notifyVideoFavorite.
 * Each of these packs its arguments into a Bundle under an event code. The Handler built by
 * createHandler unpacks that Bundle and calls the matching listener method on each entry of
 * mListenerList. createHandler must run before any posting method, because mHandler is only set
 * there. The listener list and the handler both live on the single instance returned by
 * getManager.
 */
package com.qualazo.iteacherphone.manager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.interfaces.OnVideoEventListener;

import java.util.ArrayList;
import java.util.List;

public class VideoEventManager {
	
	/**
	 * Created lazily in getManager and cleared by destroy.
	 */
	private static VideoEventManager mManager = null;
	/**
	 * Listeners are notified in registration order; registerListener keeps duplicates out.
	 */
	private List<OnVideoEventListener> mListenerList = new ArrayList<OnVideoEventListener>();
	
	
	/**
	 * Event codes stored under the "code" key. The Handler picks its branch by comparing against
	 * these, so a code with no branch is ignored.
	 */
	private static final int CODE_NEW_VIDEO = 0;
	private static final int CODE_VIDEO_PROPERTY_CHANGED = 1;
	private static final int CODE_VIDEO_DELETED = 2;
	private static final int CODE_VIDEO_FAVORITED = 3;
	private static final int CODE_VIDEO_FILE_MODIFIED = 4;
	
	/**
	 * Set once by createHandler. A Handler built with no Looper argument binds to the Looper of
	 * the thread that calls createHandler, so listeners run on that thread whichever thread posts
	 * the event.
	 */
	private Handler mHandler;
	   
    private VideoEventManager(){    	    	
    }
    
    public static VideoEventManager getManager(){
        if(mManager==null){
        	mManager = new VideoEventManager();
        }
        return mManager;
    }
	
	/**
	 * Registering the same listener twice has no effect, so it is notified once per event.
	 */
	public void registerListener(OnVideoEventListener l){
		if(mListenerList.contains(l)==false){
			mListenerList.add(l);
		}		
	}
	
	/**
	 * Removing a listener that was never registered does nothing.
	 */
	public void removeListener(OnVideoEventListener l){
		if(mListenerList.contains(l)==true){
			mListenerList.remove(l);
		}
	}
	
	/**
	 * Drops only the static reference. The next getManager call builds a fresh instance with no
	 * listeners and no handler, so createHandler must be called again on it.
	 */
	public void destroy(){
		mManager = null;
	}	
	
	/**
	 * Calling this again once mHandler exists keeps the first handler and the thread it is bound
	 * to.
	 */
	@SuppressLint("HandlerLeak")
	public void createHandler(){
		if(mHandler==null){
			mHandler = new Handler(){
				@Override  
		        public void handleMessage(Message msg) { 
					Bundle bundle = msg.getData();					
					// Each branch reads back exactly the keys written by the matching posting
					// method below, so a key renamed on one side must be renamed on the other.
					int code = bundle.getInt("code");
					
					
					if(code==CODE_NEW_VIDEO){
						int vid = bundle.getInt("vid");
						String catalogCode = bundle.getString("catalogCode");
						boolean editQuery = bundle.getBoolean("editQuery");
						long customFolderId = bundle.getLong("folderId");
						
						for(OnVideoEventListener l : mListenerList) {  
				        	l.onNewVideo(vid, catalogCode, customFolderId, editQuery);
				        }  
						
					}else if(code==CODE_VIDEO_PROPERTY_CHANGED){
						
						int vid = bundle.getInt("vid");
						String oldCatalogCode = bundle.getString("oldCatalogCode");
						String newCatalogCode = bundle.getString("newCatalogCode");
						long oldCustomFolderId = bundle.getLong("oldFolderId");
						long newCustomFolderId = bundle.getLong("newFolderId");
						String title = bundle.getString("title");
						String description = bundle.getString("description");
						
						for(OnVideoEventListener l : mListenerList) {  
				        	l.onVideoPropertyChanged(vid, oldCatalogCode, newCatalogCode, oldCustomFolderId, newCustomFolderId, title, description);
				        }  						
						
					}else if(code==CODE_VIDEO_DELETED){
						// A deletion carries the video id under "id" rather than "vid", matching
						// deleteVideo.
						int vid = bundle.getInt("id");
						String catalogCode = bundle.getString("catalogCode");
						long customFolderId = bundle.getLong("folderId");

						for(OnVideoEventListener l : mListenerList) {  
				        	l.onVideoDeleted(vid, catalogCode, customFolderId);
				        }  
						
					}else if(code==CODE_VIDEO_FAVORITED){
						long sdbId = bundle.getLong("sdbId");
						String catalogCode = bundle.getString("catalogCode");
						boolean bRemove = bundle.getBoolean("remove");
						
						for(OnVideoEventListener l : mListenerList) {  
				        	l.onVideoFavorite(sdbId, catalogCode, bRemove);
				        }  
						
					}else if(code==CODE_VIDEO_FILE_MODIFIED){
						
						// msg.getData() returns the same Bundle already held in bundle, so this
						// reads the same "id" value.
						int vid = msg.getData().getInt("id");
						long duration = bundle.getLong("duration");
						long filesize = bundle.getLong("filesize");
						
						for(OnVideoEventListener l : mListenerList) {  
				        	l.onVideoFileModified(vid, duration, filesize);
				        }  
						
					}
					
				}
			};
		}
	}
	
	/**
	 * Posts the event instead of calling listeners directly. Listeners see it later on the
	 * handler's thread, in the order events were posted.
	 */
	public void newVideo(int vid, String catalogCode, long customFolderId, boolean editQuery){
		
		Message msg = new Message();
		msg.getData().putInt("code", CODE_NEW_VIDEO);
		msg.getData().putInt("vid", vid);
		msg.getData().putString("catalogCode", catalogCode);
		msg.getData().putLong("folderId", customFolderId);
		msg.getData().putBoolean("editQuery", editQuery);
		
		mHandler.sendMessage(msg);
	}
	
	
	/**
	 * Sends the old and new catalog code and the old and new folder id side by side, plus title
	 * and description, in one event.
	 */
	public void videoPropertyUpdate(int vid, String oldCatalogCode, String newCatalogCode, long oldCustomFolderId,
    		long newCustomFolderId, String title, String description){
		
		Message msg = new Message();
		msg.getData().putInt("code", CODE_VIDEO_PROPERTY_CHANGED);
		msg.getData().putInt("vid", vid);		
		msg.getData().putString("oldCatalogCode", oldCatalogCode);
		msg.getData().putString("newCatalogCode", newCatalogCode);
		msg.getData().putLong("oldFolderId", oldCustomFolderId);
		msg.getData().putLong("newFolderId", newCustomFolderId);
		msg.getData().putString("title", title);
		msg.getData().putString("description", description);
		
		mHandler.sendMessage(msg);
		
	}	

	public void deleteVideo(int vid, String catalogCode, long customFolderId){
		Message msg = new Message();
		msg.getData().putInt("code", CODE_VIDEO_DELETED);
		msg.getData().putInt("id", vid);
		msg.getData().putString("catalogCode", catalogCode);
		msg.getData().putLong("folderId", customFolderId);
		mHandler.sendMessage(msg);
		
	}
	
	public void notifyVideoFileModified(int id, long duration, long filesize){
		Message msg = new Message();
		msg.getData().putInt("code", CODE_VIDEO_FILE_MODIFIED);
		msg.getData().putInt("id", id);
		msg.getData().putLong("duration", duration);
		msg.getData().putLong("filesize", filesize);
		mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Favorite events identify the video by sdbId, a long, unlike the int id of the other events;
	 * bRemove is delivered under the "remove" key.
	 */
	public void notifyVideoFavorite(long sdbId, String catalogCode, boolean bRemove){
		Message msg = new Message();
		msg.getData().putInt("code", CODE_VIDEO_FAVORITED);
		msg.getData().putLong("sdbId", sdbId);
		msg.getData().putString("catalogCode", catalogCode);
		msg.getData().putBoolean("remove", bRemove);
		mHandler.sendMessage(msg);
		
	}
	
}
