/*
 * Holds one course's knowledge map in memory: a list of subjects and a map of knowledge points
 * keyed by id. An edge from point a to point b is stored as a in b's dependence list and b in a's
 * extend list. loadMapData clears the state, bumps a serial and starts GetMapDataTask, which posts
 * the server reply to the handler. The handler parses it into subjectList and pointMap and reports
 * success or failure through KnowledgeMapEventManager. The add, remove and switch methods edit the
 * loaded graph, and the convert and build methods turn parts of it into JSON node and edge lists.
 */
package com.qualazo.iteacherphone.manager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.qualazo.iteacherphone.common.BaseApplication;
import com.qualazo.iteacherphone.model.bean.course.EdgeInfo;
import com.qualazo.iteacherphone.model.bean.course.KnowledgePointInfo;
import com.qualazo.iteacherphone.model.bean.course.SubjectInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class MapManager {
	/**
	 * Created by the first getInstance call, so the constructor's null check is true only for that
	 * creation.
	 */
	private static MapManager instance = null;
	/**
	 * Used as msg.what between GetMapDataTask and the handler, with the load serial in arg1.
	 */
	public static final int WHAT_GET_KNOWLEDGE_MAP_SUCCESSED = 1;
	public static final int WHAT_GET_KNOWLEDGE_MAP_FAILED = 2; 
	/**
	 * After a load, holds the id-0 default subject first, then the server's topics in order; each
	 * subject's point list holds the same objects as pointMap.
	 */
	private List<SubjectInfo> subjectList;
	/**
	 * Every knowledge point of the loaded course by id; the dependence and extend lists reference
	 * these same objects.
	 */
	private Map<Long, KnowledgePointInfo> pointMap;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * first calls getInstance; parsing and listener notification happen there.
	 */
	private Handler handler;
	/**
	 * Course of the last loadMapData; set back to 0 by clear and by a failed load.
	 */
	private long courseId;
	private String courseName;
	// Counts loadMapData calls. Messages from an earlier call carry a different value.
	private int loadSerial;
	
	private MapManager() {
		if (instance == null) {
			subjectList = new ArrayList<SubjectInfo>();
			pointMap = new HashMap<Long, KnowledgePointInfo>();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {				
					if (msg.what == WHAT_GET_KNOWLEDGE_MAP_SUCCESSED) {						
						// Results of an earlier loadMapData are dropped, so courseId, read when the
						// message is handled, names the course that was just parsed.
						if (msg.arg1 == loadSerial) {
							try {
								parseMapData((String) msg.obj);
								KnowledgeMapEventManager.getManager().notifyMapDataLoaded(courseId);
							} catch (Exception e) {
								// Rewriting what makes the failure branch below run for this same
								// message, so a parse error is reported as err 103.
								msg.what = WHAT_GET_KNOWLEDGE_MAP_FAILED;
								msg.getData().putInt("err", 103);
							}
						}
					}
					if (msg.what == WHAT_GET_KNOWLEDGE_MAP_FAILED && msg.arg1 == loadSerial) {
						String info = "未知错误";
						// getInt returns 0 when the key is absent, which keeps the default
						// message.
						int err = msg.getData().getInt("err");
						// 101: server returned a non-OK status, 103: the request failed
						if (err == 101) {
							info = "网络错误";
						} else if (err == 103) {
							info = "网络超时";
						}						
						KnowledgeMapEventManager.getManager().notifyLoadMapDataFailed(courseId, info);
						// No course is loaded, so the next loadMapData for this course tries again.
						courseId = 0;
					}
				}
			};		       
		}
	}
	
	/**
	 * The first call also creates the handler, so the calling thread decides where load results
	 * are handled.
	 */
	public static MapManager getInstance() {
		if (instance == null) {
			instance = new MapManager();
		}
		return instance;
	}
	
	public long getCourseId() {
		return courseId;
	}
	
	public String getCourseName() {
		return courseName;
	}
	
	/**
	 * loadMapData calls this before each fetch, because parseMapData only appends.
	 */
	public void clear() {
		subjectList.clear();
		pointMap.clear();
		courseId = 0;
		courseName = null;
	}
	
	public List<SubjectInfo> getSubjectList() {
		return subjectList;
	}
	
	/**
	 * Linear scan returning the first subject with the id, or null.
	 */
	public SubjectInfo findBySubjectId(long subjectId) {
		int i;
		SubjectInfo subject;
		
		for (i = 0; i < subjectList.size(); i++) {
			subject = subjectList.get(i);
			if (subject.getId() == subjectId) {
				return subject;
			}
		}
		return null;
	}

	/**
	 * Only appends to subjectList; points already in pointMap with this subject id are not added
	 * to its point list.
	 */
	public void addSubject(SubjectInfo subject) {
		subjectList.add(subject);
	}

	/**
	 * Removes the first subject with the id, then gives every point that had it subject id 0.
	 * Those points are not added to the default subject's point list. An unknown id changes
	 * nothing.
	 */
	public void removeSubject(long subjectId) {
		int i;
		boolean bFound = false;
		
		for (i = 0; i < subjectList.size(); i++) {
			if (subjectList.get(i).getId() == subjectId) {
				subjectList.remove(i);
				bFound = true;
				break;
			}
		}
		if (bFound == false) {
			return;
		}
		for (Map.Entry<Long, KnowledgePointInfo> entry: pointMap.entrySet()) {
			KnowledgePointInfo item = entry.getValue();
			if (item.getSubjectId() == subjectId) {
				item.setSubjectId(0);
			}				
		}
	}
	
	/**
	 * Builds a tree root named after the course with id -1 and one child per subject. The default
	 * subject (id 0) is listed only if some point in pointMap has subject id 0, while other
	 * subjects are listed even when empty. children is omitted when no subject qualifies.
	 */
	public JSONObject convertSubjectsToJSON() {
		JSONObject out = new JSONObject();
		
		try {					
			out.put("name", courseName);
			out.put("id", -1);
			JSONArray children = new JSONArray();
			for (int i = 0; i < subjectList.size(); i++) {
				SubjectInfo item = subjectList.get(i);
				if (item.getId() == 0) {
					List<KnowledgePointInfo> ll = getPointListBySubjectId(0);
					if (ll.size() > 0) {
						JSONObject obj = new JSONObject();
						obj.put("id", item.getId());
						obj.put("name", item.getName());
						children.put(obj);
					} else {
						continue;
					}
				} else {
					JSONObject obj = new JSONObject();
					obj.put("id", item.getId());
					obj.put("name", item.getName());
					children.put(obj);
				}
			}
			if (children.length() > 0) {
				out.put("children", children);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return out;
	}

	/**
	 * Indexes the point, then appends it to the extend list of each dependence already in pointMap
	 * and to the point list of every subject with its subject id. A dependence not yet in pointMap
	 * gets no extend entry, and adding an id again appends it to those lists again.
	 */
	public void addKnowledgePoint(KnowledgePointInfo kp) {
		int i;
				
		pointMap.put(kp.getId(), kp);		
		for (i = 0; i < kp.getDependenceList().size(); i++) {
			long id = kp.getDependenceList().get(i).getId();
			KnowledgePointInfo dkp = pointMap.get(id);
			if (dkp != null) {
				dkp.addExtendPoint(kp);
			}			
		}
		
		for (i = 0; i < subjectList.size(); i++) {
			if (kp.getSubjectId() == subjectList.get(i).getId()) {				
				subjectList.get(i).getKnowledgePointList().add(kp);
			}			
		}
	}
	
	/**
	 * An unknown id is a no-op. Every dependence and extend list drops its first entry with this id.
	 */
	public void removeKnowledgePoint(long kpId) {
		int i;
		KnowledgePointInfo kp = pointMap.get(kpId);
		
		if (kp != null) {
			pointMap.remove(kpId);
			// Walks all remaining points to cut both directions of every edge that touches the
			// removed point.
			for (Map.Entry<Long, KnowledgePointInfo> entry: pointMap.entrySet()) {					
				KnowledgePointInfo item = entry.getValue();
				for (i = 0; i < item.getDependenceList().size(); i++) {
					long id = item.getDependenceList().get(i).getId();
					if (id == kpId) {
						item.getDependenceList().remove(i);
						break;
					}
				}				
				for (i = 0; i < item.getExtendList().size(); i++) {
					if (item.getExtendList().get(i).getId() == kpId) {
						item.getExtendList().remove(i);
						break;
					}
				}
			}
		}
		
		if (kp == null) {
			return;
		}
		
		// Only the first subject whose id matches the point's subject id is searched.
		for (i = 0; i < subjectList.size(); i++) {
			if (kp.getSubjectId() == subjectList.get(i).getId()) {
				List<KnowledgePointInfo> list = subjectList.get(i).getKnowledgePointList();
				for (int j = 0; j < list.size(); j++) {
					if (list.get(j).getId() == kpId) {
						list.remove(j);
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Moves the point between subject lists without changing the point's own subject id field. It
	 * is removed from every subject with oldSubjectId and added to every subject with newSubjectId
	 * that does not list it yet. An unknown kpId does nothing.
	 */
	public void switchSubjectForPoint(long kpId, long oldSubjectId, long newSubjectId) {
		int i, j;
		List<KnowledgePointInfo> list;
		KnowledgePointInfo kp = pointMap.get(kpId);
		
		if (kp != null) {
			for (i = 0; i < subjectList.size(); i++) {
				if (oldSubjectId == subjectList.get(i).getId()) {
					list = subjectList.get(i).getKnowledgePointList();
					for (j = 0; j < list.size(); j++) {
						if (list.get(j).getId() == kpId) {
							list.remove(j);
							break;
						}
					}
				}
			}
			for (i = 0; i < subjectList.size(); i++) {
				if (newSubjectId == subjectList.get(i).getId()) {
					list = subjectList.get(i).getKnowledgePointList();
					boolean exists = false;
					for (j = 0; j < list.size(); j++) {
						if (list.get(j).getId() == kpId) {
							exists = true;
							break;
						}
					}
					if (!exists) {
						list.add(kp);
					}
				}
			}
		}
	}
	
	/**
	 * Returns a new list in HashMap order, holding the same point objects as pointMap.
	 */
	public List<KnowledgePointInfo> getAllPointList() {
		List<KnowledgePointInfo> list = new ArrayList<KnowledgePointInfo>();
		
		for (Map.Entry<Long, KnowledgePointInfo> entry: pointMap.entrySet()) {
			KnowledgePointInfo item = entry.getValue();
			list.add(item);
		}
		
		return list;
	}
	
	/**
	 * Points whose subject id equals subjectId, without relations; subject 0 also collects points
	 * moved there by removeSubject.
	 */
	public List<KnowledgePointInfo> getPointListBySubjectId(long subjectId) {
		List<KnowledgePointInfo> list = new ArrayList<KnowledgePointInfo>();		
		Map<Long, KnowledgePointInfo> map = getPointMapWithSubjectId(subjectId, false);
		
		for (Map.Entry<Long, KnowledgePointInfo> entry: map.entrySet()) {
			KnowledgePointInfo item = entry.getValue();
			list.add(item);
		}
		return list;
	}
	
	/**
	 * With hasRelation, each matching point's direct dependences and extends are added too, even
	 * from other subjects, and keys merge points reached twice. Example: subject 5 holds point 10,
	 * which depends on point 3 of subject 7. With hasRelation the keys are 10 and 3; without it,
	 * only 10.
	 */
	public Map<Long, KnowledgePointInfo> getPointMapWithSubjectId(long subjectId, boolean hasRelation) {
		HashMap<Long, KnowledgePointInfo> map = new HashMap<Long, KnowledgePointInfo>();
		
		for (Map.Entry<Long, KnowledgePointInfo> entry: pointMap.entrySet()) {
			Long key = entry.getKey();
			KnowledgePointInfo item = entry.getValue();
			
			if (item.getSubjectId() == subjectId) {
				map.put(key, item);
				if (hasRelation) {
					int i;
					for (i = 0; i < item.getDependenceList().size(); i++) {
						KnowledgePointInfo dependence = item.getDependenceList().get(i);
						map.put(dependence.getId(), dependence);
					}
					for (i = 0; i < item.getExtendList().size(); i++) {
						KnowledgePointInfo extend = item.getExtendList().get(i);
						map.put(extend.getId(), extend);
					}
				}
			}
		}
		
		return map;
	}
	
	public KnowledgePointInfo getPointById(long pointId) {
		KnowledgePointInfo item = pointMap.get(pointId);
		return item;
	}
	
	/**
	 * Builds the one-hop neighbourhood of a point: the point, its dependences and its extends as
	 * nodes, with edges from each dependence to the point and from the point to each extend.
	 * Returns null for an unknown id. A neighbour found in both lists is emitted twice in nodes.
	 */
	public JSONObject convertToJSONObject(long pointId) {
		JSONObject out = new JSONObject();		
		KnowledgePointInfo item = pointMap.get(pointId);
		
		if (item == null) {
			return null;
		}
		
		JSONArray nodeArray = new JSONArray();
		JSONArray edgeArray = new JSONArray();
		
		try {
			out.put("id", pointId);									
				JSONObject node = new JSONObject();
					node.put("id", item.getId());
					node.put("name", item.getName());									
				nodeArray.put(node);
			for (int i = 0; i < item.getDependenceList().size(); i++) {
				KnowledgePointInfo dependence = item.getDependenceList().get(i);
				JSONObject node1 = new JSONObject();
					node1.put("id", dependence.getId());
					node1.put("name", dependence.getName());															
				nodeArray.put(node1);
			}
			for (int i = 0; i < item.getExtendList().size(); i++) {
				KnowledgePointInfo extend = item.getExtendList().get(i);
				JSONObject node1 = new JSONObject();
					node1.put("id", extend.getId());
					node1.put("name", extend.getName());														
				nodeArray.put(node1);
			}
			if (nodeArray.length() > 0) {
				out.put("nodes", nodeArray);
			}
			for (int i = 0; i < item.getDependenceList().size(); i++) {
				KnowledgePointInfo dependence = item.getDependenceList().get(i);
				JSONObject edge = new JSONObject();
					edge.put("from", dependence.getId());
					edge.put("to", item.getId());
				edgeArray.put(edge);
			}
			for (int i = 0; i < item.getExtendList().size(); i++) {
				KnowledgePointInfo extend = item.getExtendList().get(i);				
				JSONObject edge = new JSONObject();
					edge.put("from", item.getId());
					edge.put("to", extend.getId());				
				edgeArray.put(edge);
			}				
			if (edgeArray.length() > 0) {
				out.put("edges", edgeArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
                    
        return out;
	}
	
	/**
	 * Merges the neighbourhoods of several points. Nodes are merged by id through map, but edges
	 * are appended for each listed point. If listed point 10 depends on listed point 3, the edge
	 * from 3 to 10 is emitted once from 10's dependence list and once from 3's extend list.
	 */
	public JSONObject buildByPointArray(long[] idArray) {
		Map<Long, KnowledgePointInfo> map = new HashMap<Long, KnowledgePointInfo>();
		JSONArray edgeArray = new JSONArray();
		JSONObject out = new JSONObject();
		int i, j;
		
		try {
			for (i = 0; i < idArray.length; i++) {
				Long key = idArray[i];
				KnowledgePointInfo item = pointMap.get(key);
				
				map.put(key, item);
				for (j = 0; j < item.getDependenceList().size(); j++) {
					KnowledgePointInfo dependence = item.getDependenceList().get(j);
					map.put(dependence.getId(), dependence);
					JSONObject edge = new JSONObject();
						edge.put("from", dependence.getId());
						edge.put("to", item.getId());
					edgeArray.put(edge);
				}
				for (j = 0; j < item.getExtendList().size(); j++) {
					KnowledgePointInfo extend = item.getExtendList().get(j);
					map.put(extend.getId(), extend);
					JSONObject edge = new JSONObject();
						edge.put("to", extend.getId());
						edge.put("from", item.getId());
					edgeArray.put(edge);
				}
			}
			
			JSONArray nodeArray = new JSONArray();
			for (Map.Entry<Long, KnowledgePointInfo> entry: map.entrySet()) {
				KnowledgePointInfo item = entry.getValue();
				JSONObject node = new JSONObject();
					node.put("id", item.getId());
					node.put("name", item.getName());
					node.put("subject", 0);
					// Nodes whose id is in idArray are marked subject 1; neighbours keep 0.
					for (i = 0; i < idArray.length; i++) {
						if (item.getId() == idArray[i]) {
							node.put("subject", 1);
							break;
						}
					}								
				nodeArray.put(node);
			}
			if (nodeArray.length() > 0) {
				out.put("nodes", nodeArray);
			}			
			if (edgeArray.length() > 0) {
				out.put("edges", edgeArray);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return out;
	}
	
	/**
	 * Renders a map such as the one getPointMapWithSubjectId(id, true) returns. Nodes of the given
	 * subject get subject 1 and all their dependence edges. Other nodes get subject 0 and only the
	 * dependence edges whose source is also in map. Extend lists are not read, so each edge comes
	 * from one side only.
	 */
	public static JSONObject convertMapToJSONObject(Map<Long, KnowledgePointInfo> map, SubjectInfo subject) {
		JSONObject out = new JSONObject();
        
        try {
        	out.put("subjectId", subject.getId());
            out.put("subjectName", subject.getName());
            
            JSONArray nodeArray = new JSONArray();
            JSONArray edgeArray = new JSONArray();
            for (Map.Entry<Long, KnowledgePointInfo> entry: map.entrySet()) {
            	KnowledgePointInfo item = entry.getValue();
            	JSONObject node = new JSONObject();
            		node.put("id", item.getId());
            		node.put("name", item.getName());
            	
            	if (item.getSubjectId() == subject.getId()) {
	            	node.put("subject", 1);
	            	for (int i = 0; i < item.getDependenceList().size(); i++) {
	            		KnowledgePointInfo dependence = item.getDependenceList().get(i);            		
	            		JSONObject edge = new JSONObject();
	            			edge.put("from", dependence.getId());
	            			edge.put("to", item.getId());
	            		edgeArray.put(edge);
	            	}
            	} else {
            		node.put("subject", 0);
            		for (int i = 0; i < item.getDependenceList().size(); i++) {
	            		KnowledgePointInfo dependence = item.getDependenceList().get(i);
	            		if (map.get(dependence.getId()) != null) {		            		
		            		JSONObject edge = new JSONObject();
		            			edge.put("from", dependence.getId());
		            			edge.put("to", item.getId());
		            		edgeArray.put(edge);
	            		}
	            	}
            	}
            	nodeArray.put(node);
            }
            if (nodeArray.length() > 0) {
                out.put("nodes", nodeArray);
            }
            if (edgeArray.length() > 0) {
                out.put("edges", edgeArray);
            }	
            
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        return out;
	}
	
	/**
	 * Appends to subjectList and pointMap, so loadMapData clears them first. A node missing name,
	 * catalog or topicid throws, which is reported as err 103.
	 */
	private void parseMapData(String jsonString) throws Exception {		
		List<EdgeInfo> edgeList = new ArrayList<EdgeInfo>();
		JSONObject json = new JSONObject(jsonString);
		
		// Subject 0 is created only when topics is present; without topics, points keep their
		// topicid but join no subject list.
		if (json.has("topics")) {
			JSONArray subjects = json.getJSONArray("topics");
			SubjectInfo subjectItem = new SubjectInfo();
			subjectItem.setId(0);
			subjectItem.setName("默认专题");
			subjectList.add(subjectItem);
			for (int i = 0; i < subjects.length(); i++) {
				JSONObject subject = subjects.getJSONObject(i);
				SubjectInfo subjectItem1 = new SubjectInfo();
				subjectItem1.setId(subject.getLong("id"));
				subjectItem1.setName(subject.getString("name"));
				subjectList.add(subjectItem1);				
			}
		}
		
		JSONArray nodes = json.getJSONArray("nodes");
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			
			KnowledgePointInfo point = new KnowledgePointInfo();
			point.setId(node.getLong("id"));
			point.setName(node.getString("name"));
			point.setCatalogCode(node.getString("catalog"));
			point.setSubjectId(node.getLong("topicid"));
			// A point joins the first subject with a matching id; a topicid with no such subject
			// leaves it only in pointMap.
			for (int j = 0; j < subjectList.size(); j++) {				
				if (point.getSubjectId() == subjectList.get(j).getId()) {
					subjectList.get(j).getKnowledgePointList().add(point);
					break;
				}
			}			
			// Edges are only collected here, because a base id may name a node that appears later
			// in nodes.
			if (node.has("base")) {
				JSONArray bases = node.getJSONArray("base");
				for (int j = 0; j < bases.length(); j++) {
					EdgeInfo edge = new EdgeInfo();
					edge.from = bases.getLong(j);
					edge.to = point.getId();
					edgeList.add(edge);
				}
			}								
			
			pointMap.put(point.getId(), point);			
		}		
		
		// Each collected edge is linked on both sides: the source goes into the target's
		// dependence list, and the target into the source's extend list.
		for (int i = 0; i < edgeList.size(); i++) {
			EdgeInfo edge = edgeList.get(i);
			KnowledgePointInfo point1 = pointMap.get(edge.from);
			KnowledgePointInfo point2 = pointMap.get(edge.to);
			List<KnowledgePointInfo> dependenceList = point2.getDependenceList();
			dependenceList.add(point1);
			List<KnowledgePointInfo> extendList = point1.getExtendList();
			extendList.add(point2);
		}
	}
	
	/**
	 * Fetches on a background thread; parsing happens on the handler thread. Results and errors
	 * reach the UI only through handler messages, so onPostExecute has nothing to do.
	 */
	class GetMapDataTask extends AsyncTask<Long, Void, Void> {
		/**
		 * Read when loadMapData builds the task, after its increment, so every message of this
		 * fetch carries that call's serial.
		 */
		private final int serial = loadSerial;

		@Override
		protected Void doInBackground(Long... courseIds) {
			Long courseId = courseIds[0];			
			BaseApplication myApp = BaseApplication.getInstance();
			
			DefaultHttpClient httpclient = null;
			try {								
		        HttpParams parms = new BasicHttpParams();
				parms.setParameter("charset", "UTF-8");
				// 5 seconds to connect and 30 seconds waiting for data; a timeout throws and is
				// reported as err 103.
				HttpConnectionParams.setConnectionTimeout(parms, 5000);            
				HttpConnectionParams.setSoTimeout(parms, 30000);            
			    httpclient = new DefaultHttpClient(parms);			    
			    
			    HttpPost httppost = new HttpPost("https://www.server.example/api/column/allKnowledges");
				httppost.setHeader("Cookie", "JSESSIONID=" + myApp.getSessionId());
			    List<NameValuePair> params = new ArrayList<NameValuePair>();						
				JSONObject json = new JSONObject();
					json.put("columnid", courseId);
				// The course id is sent as a JSON object inside one form field.
				params.add(new BasicNameValuePair("allKnowledges", json.toString()));
				httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					    		  
	            HttpResponse response = httpclient.execute(httppost);	            			            
	            if (response.getStatusLine().getStatusCode() == 200) {	            	   
	            	String strResult = EntityUtils.toString(response.getEntity()).trim();
	            	// Parsed on the handler thread, which owns subjectList and pointMap.
	            	handler.sendMessage(handler.obtainMessage(WHAT_GET_KNOWLEDGE_MAP_SUCCESSED, serial, 0, strResult));
	            } else {
	            	Message msg = new Message();
	            	msg.getData().putInt("err", 101);
	            	msg.what = WHAT_GET_KNOWLEDGE_MAP_FAILED;
	            	msg.arg1 = serial;
	            	handler.sendMessage(msg);
	            }
		    } catch (Exception e) {		    	
		    	Message msg = new Message();
		    	msg.getData().putInt("err", 103);
		    	msg.arg1 = serial;
		    	msg.what = WHAT_GET_KNOWLEDGE_MAP_FAILED;		    	
		    	handler.sendMessage(msg);
		    } finally {
		    	// Releases the connections whether the request succeeded or threw.
		    	if (httpclient != null) {
		    		httpclient.getConnectionManager().shutdown();
		    	}
		    }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
		}

   }
	
	/**
	 * The serial increment makes the handler ignore any reply still pending from an earlier call.
	 * courseName is copied, so a null name throws before the task starts, after clear has already
	 * run.
	 */
	public void loadMapData(long courseId, String courseName) {		
		clear();		
		this.courseId = courseId;
		this.courseName = new String(courseName);
		loadSerial++;
		GetMapDataTask getMapDataTask = new GetMapDataTask();
		getMapDataTask.execute(courseId);
	}
}
