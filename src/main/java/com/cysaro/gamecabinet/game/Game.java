/*
 * Abstract base for turn-based game rules. Subclasses supply the board logic, while this class
 * keeps the seated players keyed by spot name and a list of listeners per event. playerJoin,
 * playerLeave and gameEvent call the registered GameEvent listeners synchronously on the caller's
 * thread. update merges a server snapshot of the players into the current ones, and the copy
 * constructor backs deepCopy with or without listeners.
 */
package com.cysaro.gamecabinet.game;

import com.cysaro.gamecabinet.CabinetEvent;
import com.cysaro.gamecabinet.ClientEventHandler;
import com.cysaro.gamecabinet.ScoringEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Game {

	/**
	 * Only PLAYER_JOINED, PLAYER_LEFT and GAME_EVENT get lists, so add and remove calls for any
	 * other event find no list.
	 */
	private HashMap<CabinetEvent, List<ClientEventHandler<Player>>> playerEventHandlers = new HashMap<>();
	private HashMap<CabinetEvent, List<ClientEventHandler<GameEvent>>> gameEventHandlers = new HashMap<>();
	
	/**
	 * Keyed by spot name; subclasses read it directly.
	 */
	protected HashMap<String, Player> players = new HashMap<>();
	//default constructor
	protected Game() { 
		// Filling the lists up front lets the add and remove methods use them without null checks.
		CabinetEvent[] gameEvents = { CabinetEvent.PLAYER_JOINED, CabinetEvent.PLAYER_LEFT,
			CabinetEvent.GAME_EVENT };
		for (CabinetEvent event : gameEvents) {
			playerEventHandlers.put(event, new ArrayList<>());
			gameEventHandlers.put(event, new ArrayList<>());
		}
	}

	//copy constructor
	protected Game(Game copy, boolean copyListeners) {
		// Player objects are shared with the source rather than copied, so a change to a player
		// shows in both games.
		for (String s : copy.players.keySet())
			players.put(s, copy.players.get(s));
		
		// The copy constructor does not run the default one, so with copyListeners false this game
		// has no listener lists at all. With true, each list is new, but the handler objects are
		// shared.
		if (copyListeners) {
			for (CabinetEvent ce : copy.playerEventHandlers.keySet()) {
				List<ClientEventHandler<Player>> handlers = new ArrayList<>();
				for (ClientEventHandler<Player> p : copy.playerEventHandlers.get(ce))
					handlers.add(p);
				playerEventHandlers.put(ce, handlers);
			}
			
			for (CabinetEvent ce : copy.gameEventHandlers.keySet()) {
				List<ClientEventHandler<GameEvent>> handlers = new ArrayList<>();
				for (ClientEventHandler<GameEvent> ge : copy.gameEventHandlers.get(ce))
					handlers.add(ge);
				gameEventHandlers.put(ce, handlers);
			}
		}
	}

	
	public void addPlayerEventListener(CabinetEvent event, ClientEventHandler<Player> handler) {
		List<ClientEventHandler<Player>> list = playerEventHandlers.get(event);
		// Adding the same handler twice for one event keeps a single entry.
		if (!list.contains(handler))
			list.add(handler);
	}
	
	public void removePlayerEventListener(CabinetEvent event, ClientEventHandler<Player> handler) {
		List<ClientEventHandler<Player>> list = playerEventHandlers.get(event);
		list.remove(handler);
	}
	
	public void addGameEventListener(CabinetEvent event, ClientEventHandler<GameEvent> handler) {
		List<ClientEventHandler<GameEvent>> list = gameEventHandlers.get(event);
		if (!list.contains(handler))
			list.add(handler);
	}
	
	public void removeGameEventListener(CabinetEvent event, ClientEventHandler<GameEvent> handler) {
		List<ClientEventHandler<GameEvent>> list = gameEventHandlers.get(event);
		list.remove(handler);
	}
	
	public boolean playerJoin(Player p) {
		return playerJoin(p, p.playerSpotProperty().get());
	}
	
	
	public boolean playerJoin(Player p, String requestedSpot) {
		boolean rtn = false;
		// requiredPlayers()[1] is the maximum. With a maximum of 2 and one player seated, a second
		// may join and a third is refused. A null or occupied spot also fails, returning false
		// with no event.
		if (numPlayers() < requiredPlayers()[1]) {
			if (requestedSpot == null) p.playerSpotProperty().set(requestedSpot);
			if (requestedSpot != null && !players.containsKey(requestedSpot)) {
				players.put(requestedSpot, p);
				p.playerSpotProperty().set(requestedSpot);
				rtn = true;
				
				// Join notices carry an empty move list.
				GameEvent ge = new GameEvent(CabinetEvent.PLAYER_JOINED, p, new ArrayList<>());
				
				List<ClientEventHandler<GameEvent>> list = gameEventHandlers.get(CabinetEvent.PLAYER_JOINED);
				for (ClientEventHandler<GameEvent> handler : list)
					handler.handle(CabinetEvent.PLAYER_JOINED, ge);
				

			}
		}
		return rtn;
	}
	
	public void playerLeave(Player p) {
		// Removes whoever holds p's current spot. Listeners are told only when that spot was
		// filled, and each gets its own GameEvent.
		Player removed = players.remove(p.playerSpotProperty().get());
		if (removed != null) {
			List<ClientEventHandler<GameEvent>> list = gameEventHandlers.get(CabinetEvent.PLAYER_LEFT);
			for (ClientEventHandler<GameEvent> handler : list) {
				GameEvent ge = new GameEvent(CabinetEvent.PLAYER_LEFT, p, new ArrayList<>());
				handler.handle(CabinetEvent.PLAYER_LEFT, ge);
			}
		}
	}
	
	public void gameEvent(String event, Player p, List<Move> moves) {
		GameEvent ge = new GameEvent(event, p, moves);
		gameEvent(ge);
	}
	
	/**
	 * Only notifies listeners; nothing here checks or applies the moves.
	 */
	public void gameEvent(GameEvent event) {
		List<ClientEventHandler<GameEvent>> list = gameEventHandlers.get(CabinetEvent.GAME_EVENT);
		for (ClientEventHandler<GameEvent> handler : list)
			handler.handle(CabinetEvent.GAME_EVENT, event);
	}
	
	public int numPlayers() {
		int cnt = 0;
		// Spots mapped to null are not counted.
		for (Player p : players.values())
			if (p != null) cnt++;
		return cnt;
	}
	
	/**
	 * Null for an empty or unknown spot.
	 */
	public Player getPlayer(String spot) {
		Player p = players.get(spot);
		if (p != null) p = new Player(p); //return a copy
		return p;
	}
	
	//min, max
	public abstract int[] requiredPlayers();

	public abstract boolean isPlayable(String spot);
	
	public abstract String getOwner(String s);
	
	public abstract String whoseTurn();

	public abstract int getLevel(String spot);

	public abstract boolean isValidMove(List<Move> moves, boolean partial);
	
	/**
	 * Checks a complete move sequence, not a partial one.
	 */
	public boolean isValidMove(List<Move> moves) { return isValidMove(moves, false); }
	
	public abstract List<List<Move>> getValidMoves();
	
	public abstract boolean makeMove(List<Move> moves);
	
	public abstract boolean isGameOver();
	
	public abstract List<String> getWinners();
	
	public abstract List<String> getPlayablePositions();
	
	public abstract List<String> getLocations();

	public abstract Game deepCopy(boolean copyListeners);
	
	/**
	 * Passes false, so the copy carries no listeners.
	 */
	public Game deepCopy() { return deepCopy(false); }
	
	public abstract Collection<ScoringEvent> getScoringEvents();
	
	public abstract int getScore(Player player);
	
	//Provides an update method to streamline client side updates
	public void update(JSONObject gameState) {
		// Reads only the "players" object. A known spot's Player is updated in place, which keeps
		// references held elsewhere valid; a new spot is added directly with no PLAYER_JOINED
		// notice. If parsing fails partway, spots already processed stay updated.
		try {
			JSONObject players = gameState.getJSONObject("players");
			Iterator<String> playerIt = players.keys();
			while (playerIt.hasNext()) {
				String playerSpot = playerIt.next();
				JSONObject player = players.getJSONObject(playerSpot);
				Player p = new Player(player);
				
				if (this.players.containsKey(playerSpot)) 
					this.players.get(playerSpot).update(p);
				else
					this.players.put(playerSpot, p);
				
			}
		} catch (JSONException e) {
			System.err.println("GAME: Sync Update Failed..");
		}
	}
	
}
