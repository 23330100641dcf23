/*
 * Turns a JSON object's "predictions" array into a list of maps, one per entry, each keyed
 * "description", "_id" and "reference". JSON errors are printed and skipped rather than thrown.
 */
package com.ralrevan.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePredictionParser {
	/**
	 * A missing "predictions" array gives an empty list.
	 */
	public List<HashMap<String, String>> parsePredictions(JSONObject object) {
		JSONArray jsonArray = new JSONArray();
		
		//get results array object that holds predictions
		try {
			jsonArray = object.getJSONArray("predictions");
		} catch (JSONException e) {
			e.printStackTrace();
		} //catch
		
		//return
		return parsePredictionArray(jsonArray);
	} //parsePredictions(jsonobject)
	
	private List<HashMap<String, String>> parsePredictionArray(JSONArray array) {
		int count = array.length();
		List predictionsList = new ArrayList<HashMap<String, String>>();
		
		// An element whose get throws is left out, so the list can be shorter than the array.
		for(int x = 0; x < count; ++x) {
			try {
				predictionsList.add(parsePrediction((JSONObject)array.get(x)));
			} catch (JSONException e) {
				e.printStackTrace();
			} //catch
		} //for
		
		return predictionsList;
	} //private parsePredictionArray
	
	private HashMap<String, String> parsePrediction(JSONObject object) {
		HashMap<String, String> predictionMap = new HashMap<String, String>();
		String label = "";
		String id = "";
		String reference = "";
		
		try {
			label = object.getString("description");
			id = object.getString("id");
			reference = object.getString("reference");
			
			// All three values are read before any is stored. An entry missing any key therefore
			// yields an empty map, which is still added to the list.
			predictionMap.put("description", label);
			predictionMap.put("_id", id);
			predictionMap.put("reference", reference);
		} catch(JSONException e) {
			e.printStackTrace();
		} //catch(JSONException e)
		
		return predictionMap;
	} //private parsePrediction
} //PlacePredictionParser
