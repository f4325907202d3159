/*
 * Carries one game action between the rules and the server: the acting player, an event name and
 * its moves. Local code builds it from parts, network messages build it from JSON through parse,
 * and toJSON writes the same keys back.
 */
package com.cysaro.gamecabinet.game;

import com.cysaro.gamecabinet.CabinetEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameEvent {

	private Player p;
	private String event;
	private List<Move> moves;
	private CabinetEvent eventID;
	private String gameID;
	
	public GameEvent(String event, Player p, List<Move> moves) {
		this.eventID = CabinetEvent.GAME_EVENT;
		this.event = event;
		this.p = p;
		this.moves = moves;
		this.gameID = "";
	}
	
	/**
	 * The String constructor always marks GAME_EVENT; this one keeps the given event type instead.
	 */
	public GameEvent(CabinetEvent event, Player p, List<Move> moves) {
		this(event.toString(), p, moves);
		this.eventID = event;
	}
	
	/**
	 * Defaults are set first so parse can clear and fill them; a missing key throws out of the
	 * constructor.
	 */
	public GameEvent(JSONObject obj) throws JSONException {
		this.eventID = CabinetEvent.INVALID_EVENT;
		this.event = "";
		this.moves = new ArrayList<Move>();
		this.gameID = "";
		this.p = new Player();
		parse(obj);
	}
	
	public CabinetEvent getEventID() { return eventID; }
	
	/**
	 * Null is ignored, keeping the previous id, which starts empty.
	 */
	public void setID(String gid) { if (gid != null) gameID = gid; }
	
	public String getID() { return gameID; }
	
	/**
	 * Each call returns a new Player copy, so changes to it do not reach the stored player.
	 */
	public Player getPlayer() { return new Player(p); }
	
	public List<Move> getMoves() { return moves; }
	
	public String getEvent() { return event; }
	
	public GameEvent parse(JSONObject obj) throws JSONException {
		this.gameID = obj.getString("gameid");
		this.eventID = CabinetEvent.toEvent(obj.getString("event"));
		// Moves are cleared before the array is read, so a failure after this point leaves a
		// partial move list.
		this.moves.clear();
		JSONArray moves = obj.getJSONArray("moves");
		
		for (int i = 0; i < moves.length(); i++) {
			JSONObject move = moves.getJSONObject(i);
			Move m = new Move(move);
			this.moves.add(m);
		}
		
		event = obj.getString("event");
		p = new Player(obj.getJSONObject("player"));
		
		return this;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject rtn = new JSONObject();
		rtn.put("event", event);
		rtn.put("gameid", gameID);
		JSONArray arr = new JSONArray();
		for (Move m : moves)
			arr.put(m.toJSON());
		rtn.put("moves", arr);
		rtn.put("player", getPlayer().toJSON());
		
		return rtn;
	}
	
	/**
	 * Falls back to "{}" when serialization fails.
	 */
	@Override
	public String toString() {
		String rtn = "{}";
		try {
			rtn = toJSON().toString();
		} catch (JSONException e) { }
		return rtn;
	}
	
}
