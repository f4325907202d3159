/*
 * Holds one step of a move as a location and an action, both strings that start empty. It converts
 * to and from a JSON object with those two keys.
 */
package com.cysaro.gamecabinet.game;

import org.json.JSONException;
import org.json.JSONObject;

public class Move {

	private String location = ""; //where to move
	private String action = ""; //what type of move
	
	public Move() { }
	
	public Move(JSONObject obj) throws JSONException { this(); parse(obj); }
	
	public String location() { return location; }
	
	public String action() { return action; }
	
	/**
	 * A null argument is rejected: the old value stays and false is returned.
	 */
	public boolean setLocation(String loc) { if (loc != null) { location = loc; return true; } return false; }
	
	public boolean setAction(String act) { if (act != null) { action = act; return true; } return false; }
	
	/**
	 * Both keys are required. A missing action throws after location has already been overwritten.
	 */
	public Move parse(JSONObject obj) throws JSONException {
		location = obj.getString("location");
		action = obj.getString("action");
		return this;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("location", location);
		obj.put("action", action);
		return obj;
	}
	
	/**
	 * Returns an empty string if serialization fails.
	 */
	@Override
	public String toString() {
		String rtn = "";
		try {
			rtn = toJSON().toString();
		} catch (JSONException e) { }
		return rtn;
	}
	
}
