/*
 * Keeps the one client connection to the game server and routes its messages to UI handlers by
 * room. A caller sets the address with uri(), records rooms with enterRoom(), registers handlers
 * for those rooms, then calls connect(). connect() attaches the socket listeners and announces
 * every recorded room again. Each incoming payload names its target rooms under a "rooms" key; it
 * is parsed once and handed to the handlers of every listed room on the JavaFX thread. The
 * outgoing calls enterRoom, exitRoom, fireGameEvent and createGame emit only once a socket exists.
 */
package com.cysaro.gamecabinet;

import com.cysaro.gamecabinet.game.GameEvent;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.ConnectException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;

import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

	/**
	 * Appended by uri() when the address does not already end in a colon followed by digits.
	 */
	public static final int DEFAULT_PORT = 3000;
	
	/**
	 * Created on the first getInstance() call; every caller shares it, and with it the socket and
	 * both handler maps.
	 */
	private static SocketManager sManager;
	
	/**
	 * Null until uri() is called; methods that emit check it, so calls made earlier only update
	 * local state or do nothing.
	 */
	private Socket socket;
	
	private HashMap<String, String> rooms;
	
	//Handlers per room, then per event
	private HashMap<String, HashMap<CabinetEvent, List<ClientEventHandler<GameData>>>> gameDataHandlers = new HashMap<>();
	/**
	 * A room gets its key in both maps from enterRoom and loses it in exitRoom; the registration
	 * methods below depend on that key being present.
	 */
	private HashMap<String, HashMap<CabinetEvent, List<ClientEventHandler<GameEvent>>>> gameEventHandlers = new HashMap<>();
	
	/**
	 * Looks up the room by exact key, then the event's list; a room or event with no handlers is a
	 * silent no-op. Each handler's own room is compared again ignoring case, so a handler whose
	 * room was changed after it registered is skipped. Platform.runLater queues each handler on
	 * the JavaFX thread, so handlers run after this call returns.
	 */
	private void fireEvents(CabinetEvent evt, String room, GameData data) {
		HashMap<CabinetEvent, List<ClientEventHandler<GameData>>> events = gameDataHandlers.get(room);
		if (events == null) return;
		List<ClientEventHandler<GameData>> list = events.get(evt);
		if (list == null) return;
		for (ClientEventHandler<GameData> handler : list)
			if (handler.getRoom().equalsIgnoreCase(room))
				Platform.runLater(() -> handler.handle(evt, data));
	}
	
	/**
	 * Same dispatch as the GameData overload, but reads the separate GameEvent handler map.
	 */
	private void fireEvents(CabinetEvent evt, String room, GameEvent data) {
		HashMap<CabinetEvent, List<ClientEventHandler<GameEvent>>> events = gameEventHandlers.get(room);
		if (events == null) return;
		List<ClientEventHandler<GameEvent>> list = events.get(evt);
		if (list == null) return;
		for (ClientEventHandler<GameEvent> handler : list)
			if (handler.getRoom().equalsIgnoreCase(room))
				Platform.runLater(() -> handler.handle(evt, data));
	}
	
	private SocketManager() {
		rooms = new HashMap<>();
	}
	
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SocketManager getInstance() {
		if (sManager == null)
			sManager = new SocketManager();
		return sManager;
	}
	
	/**
	 * Wraps the single event in an array so both forms share one registration path.
	 */
	public void onGameDataEvent(CabinetEvent event, ClientEventHandler<GameData> handler) {
		onGameDataEvent(new CabinetEvent[] { event }, handler);
	}
	
	//Only registers for rooms that have been entered
	public void onGameDataEvent(CabinetEvent[] events, ClientEventHandler<GameData> handler) {
		// The handler is filed under the room it reports at this moment, so setRoom must be called
		// before registering. A room that has not been entered drops the whole request silently.
		HashMap<CabinetEvent, List<ClientEventHandler<GameData>>> roomEvents = gameDataHandlers.get(handler.getRoom());
		if (roomEvents == null) return;
		for (CabinetEvent event : events) {
			List<ClientEventHandler<GameData>> list = roomEvents.get(event);
			// Lists are created per event on demand. contains() uses the handler's equals, so
			// registering the same handler twice for one event keeps a single entry.
			if (list == null) {
				list = new ArrayList<ClientEventHandler<GameData>>();
				roomEvents.put(event, list);
			}
			if (!list.contains(handler))
				list.add(handler);
		}
	}
	
	public void onGameEvent(CabinetEvent event, ClientEventHandler<GameEvent> handler) {
		onGameEvent(new CabinetEvent[] { event }, handler);
	}
	
	//Only registers for rooms that have been entered
	public void onGameEvent(CabinetEvent[] events, ClientEventHandler<GameEvent> handler) {
		// Mirrors onGameDataEvent for GameEvent handlers, with the same room precondition and
		// duplicate check.
		HashMap<CabinetEvent, List<ClientEventHandler<GameEvent>>> roomEvents = gameEventHandlers.get(handler.getRoom());
		if (roomEvents == null) return;
		for (CabinetEvent event : events) {
			List<ClientEventHandler<GameEvent>> list = roomEvents.get(event);
			if (list == null) {
				list = new ArrayList<ClientEventHandler<GameEvent>>();
				roomEvents.put(event, list);
			}
			if (!list.contains(handler))
				list.add(handler);
		}
	}
	
	public void uri(String URI) throws URISyntaxException {
		if (socket != null)
			socket.close();
		
		if (!URI.startsWith("http://"))
			URI = "http://" + URI;
		
		if (!URI.matches(".+:\\d+"))
			URI += ":" + DEFAULT_PORT;
		
		IO.Options opts = new IO.Options();
		// Automatic reconnection is off, so a dropped link stays down until connect() is called
		// again.
		opts.reconnection = false;
		socket = IO.socket(URI, opts);
	}
	
	/**
	 * False before uri() has run, and until the socket reports a live connection.
	 */
	public boolean isConnected() {
		return socket != null && socket.connected();
	}
	
	//Join a room
	public void enterRoom(String room) {
		// The maps are only created when missing, so entering a room again keeps its existing
		// handlers; connect() relies on this when it announces rooms again.
		if (!gameDataHandlers.containsKey(room))
			gameDataHandlers.put(room, new HashMap<>());
		if (!gameEventHandlers.containsKey(room))
			gameEventHandlers.put(room, new HashMap<>());
		// Without a socket the room is only recorded, and connect() sends its ROOM_ENTER later.
		if (socket != null)
			socket.emit(CabinetEvent.ROOM_ENTER.toString(), room);
	}
	
	//Leave a room
	public void exitRoom(String room) {
		// Needs both a socket and a known room. When both hold, the server is told and every
		// handler for that room is discarded, so entering the room again needs fresh
		// registrations. With no socket nothing changes.
		if (socket != null && gameDataHandlers.containsKey(room)) {
			socket.emit(CabinetEvent.ROOM_EXIT.toString(), room);
			gameDataHandlers.remove(room);
			gameEventHandlers.remove(room);
		}
	}
	
	/**
	 * The socket event name comes from data.getEventID() and the payload from data.toJSON(); the
	 * acknowledgement callback does nothing. If serialization fails, the error is logged and
	 * nothing is sent.
	 */
	public void fireGameEvent(CabinetEvent event, GameEvent data) {
		if (socket != null) {
			JSONObject send;
			try {
				send = data.toJSON();
				socket.emit(data.getEventID().toString(), send, new Ack() {
					@Override
					public void call(Object... args) {
					}
				});
			} catch (JSONException e) {
				System.err.println("fireGameEvent: Invalid JSON");
			}
		}
	}
	
	//Create a new game on the system
	public void createGame(String name, String game, String variant) {
		// Builds a {name, game, variant} object and emits it as GAME_CREATE. Without a socket, or
		// if building the object fails, nothing is sent and no error is reported.
		if (socket == null) return;
		try {
			JSONObject data = new JSONObject();
			data.put("name", name);
			data.put("game", game);
			data.put("variant", variant);
			socket.emit(CabinetEvent.GAME_CREATE.toString(), data);
		} catch (JSONException e) { }
	}
	
	/**
	 * Throws if uri() has not run. Each listener below casts args[0] to JSONObject, parses it,
	 * then fans it out to every key of its "rooms" object.
	 */
	public void connect() throws ConnectException, IllegalStateException {
		if (socket == null)
			throw new IllegalStateException("No URI setup");
		
		socket.on(CabinetEvent.GAME_CREATE.toString(), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				// The GameData is built before "rooms" is read, so one parsed object goes to every
				// listed room. A missing or malformed field lands in the catch, and no handler
				// runs.
				JSONObject gameData = (JSONObject)args[0];
				try {
					GameData game = new GameData(gameData);
					JSONObject rooms = gameData.getJSONObject("rooms");
					Iterator<String> it = rooms.keys();
					while (it.hasNext()) {
						String room = it.next();
						fireEvents(CabinetEvent.GAME_CREATE, room, game);
					}
				} catch (JSONException e) {
					System.err.println("game:create -- Invalid JSON");
					System.err.println("Got: " + gameData.toString());
				}
			}
		});
		
		// Status updates take the same path as creation but are dispatched as GAME_STATUS to the
		// GameData handlers.
		socket.on(CabinetEvent.GAME_STATUS.toString(), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject gameData = (JSONObject)args[0];
				try {
					GameData game = new GameData(gameData);
					JSONObject rooms = gameData.getJSONObject("rooms");
					Iterator<String> it = rooms.keys();
					while (it.hasNext()) {
						String room = it.next();
						fireEvents(CabinetEvent.GAME_STATUS, room, game);
					}
				} catch (JSONException e) {
					System.err.println("game:status -- Invalid JSON");
					System.err.println("Got: " + gameData.toString());
				}
			}
		});
		
		
		// Game events use the GameEvent map. A payload listing rooms "a" and "b" reaches handlers
		// in both rooms with the same GameEvent instance.
		socket.on(CabinetEvent.GAME_EVENT.toString(), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject gameEvent = (JSONObject)args[0];
				try {
					GameEvent game = new GameEvent(gameEvent);
					JSONObject rooms = gameEvent.getJSONObject("rooms");
					Iterator<String> it = rooms.keys();
					while (it.hasNext()) {
						String room = it.next();
						fireEvents(CabinetEvent.GAME_EVENT, room, game);
					}
				} catch (JSONException e) {
					System.err.println("game:event -- Invalid JSON");
					System.err.println("Got: " + gameEvent.toString());
				}
			}
		});
		
		// Join and leave notices are parsed as GameEvents too, and go through the GameEvent
		// handler map under their own event keys.
		socket.on(CabinetEvent.PLAYER_JOINED.toString(), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject gameData = (JSONObject)args[0];
				try {
					GameEvent ge = new GameEvent(gameData);
					JSONObject rooms = gameData.getJSONObject("rooms");
					Iterator<String> it = rooms.keys();
					while (it.hasNext()) {
						String room = it.next();
						fireEvents(CabinetEvent.PLAYER_JOINED, room, ge);
					}
				} catch (JSONException e) {
					System.err.println("game:playerJoin -- Invalid JSON");
					System.err.println("Got: " + gameData.toString());
				}
			}
		});
		
		socket.on(CabinetEvent.PLAYER_LEFT.toString(), new Emitter.Listener() {
			@Override
			public void call(Object... args) {
				JSONObject gameData = (JSONObject)args[0];
				try {
					GameEvent ge = new GameEvent(gameData);
					JSONObject rooms = gameData.getJSONObject("rooms");
					Iterator<String> it = rooms.keys();
					while (it.hasNext()) {
						String room = it.next();
						fireEvents(CabinetEvent.PLAYER_LEFT, room, ge);
					}
				} catch (JSONException e) {
					System.err.println("game:playerLeave -- Invalid JSON");
					System.err.println("Got: " + gameData.toString());
				}
			}
		});
		
		
		socket.connect();
		
		//Once connected, re-enter all known rooms
		for (String room : gameDataHandlers.keySet()) {
			// Reuses enterRoom: the room already has its map entries, so only the ROOM_ENTER emit
			// takes effect.
			enterRoom(room);
		}
	}
	
	/**
	 * Keeps the socket object and the recorded rooms, so a later connect() announces those rooms
	 * again.
	 */
	public void disconnect() {
		if (socket != null)
			socket.disconnect();
	}
	
}
