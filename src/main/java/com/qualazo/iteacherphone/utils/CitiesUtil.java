/*
 * Loads a bundled JSON resource of provinces, each with a list of cities, and exposes it as a
 * province-name list in file order plus a map from province name to its City list. getInstance
 * builds one shared instance on first use. The constructor reads the whole resource into a string
 * and passes it to parseJSON, which fills both collections. The collections are static and
 * re-created by every constructor call, so calling the public constructor again replaces the data
 * the shared instance's getters return.
 */
package com.qualazo.iteacherphone.utils;

import android.content.Context;

import com.qualazo.iteacherphone.R;
import com.qualazo.iteacherphone.model.bean.City;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CitiesUtil {

    private static HashMap<String, List<City>> mCityMap;
    private static List<String> mProviceList;
    private Context ctx;
    private static CitiesUtil instance;

    /**
     * The Context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static CitiesUtil getInstance(Context context){
        if(instance == null)
            instance = new CitiesUtil(context);
        return instance;
    }

    public CitiesUtil(Context context){
        ctx = context;

        mProviceList = new ArrayList<String>();
        mCityMap = new HashMap<String, List<City>>();

        InputStream is = ctx.getResources().openRawResource(R.raw.cities);
        try {
            int size = is.available();
            // The buffer is sized from available() and filled by one read call before decoding as
            // UTF-8.
            byte[] buffer = new byte[size];
            is.read(buffer);
            String json = new String(buffer, "UTF-8");
            is.close();
            // Any read or decode error is printed and leaves both collections empty.
            parseJSON(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void parseJSON(String json){
        try {
            JSONArray proviceArray = new JSONArray(json);
            // Each province appends its name to the list, so a repeated name appears twice there,
            // while the map keeps only the last city list put under it.
            for(int i = 0; i < proviceArray.length(); i++){
                JSONObject province = proviceArray.getJSONObject(i);
                String provinceName = new String(province.getString("name"));
                mProviceList.add(provinceName);
                JSONArray cityArray = province.getJSONArray("cities");
                List<City> cityList = new ArrayList<City>();
                for(int j = 0; j < cityArray.length(); j++){
                    JSONObject cityObj = cityArray.getJSONObject(j);
                    City city = new City();
                    // getInt and getString throw on a missing key, which ends the whole parse;
                    // provinces finished before that stay in the list and map.
                    city.setCode(cityObj.getInt("code"));
                    city.setName(cityObj.getString("name"));
                    cityList.add(city);
                }
                mCityMap.put(provinceName, cityList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public List<String> getProvinceList(){
        return mProviceList;
    }


    public Map<String, List<City>> getCityMap(){
        return mCityMap;
    }

}
