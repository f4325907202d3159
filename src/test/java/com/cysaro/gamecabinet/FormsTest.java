/*
 * Checks that GameEvent, GameData and ScoringEvent survive a round trip through their JSON forms
 * and that a missing required key throws JSONException. It also checks that CabinetEvent names and
 * handler rooms match regardless of case. No server or window is involved.
 */
package com.cysaro.gamecabinet;

import static org.junit.jupiter.api.Assertions.*;

import com.cysaro.gamecabinet.game.GameEvent;
import com.cysaro.gamecabinet.game.Move;
import com.cysaro.gamecabinet.game.Player;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The JSON forms that travel to and from the server, and the names of events and rooms. */
class FormsTest {

	@Test
	void gameEventReadsBackWhatItWrites() {
		Player alice = new Player();
		alice.nameProperty().set("Alice");
		alice.playerSpotProperty().set("1");
		Move step = new Move();
		step.setLocation("14");
		step.setAction("jump");
		GameEvent sent = new GameEvent(CabinetEvent.PLAYER_JOINED, alice, List.of(step));
		sent.setID("g1");

		// Rebuilding from toJSON must keep the event, the game id, each move's location and
		// action, and the player, which is compared through toString.
		GameEvent read = new GameEvent(sent.toJSON());
		assertEquals(CabinetEvent.PLAYER_JOINED, read.getEventID());
		assertEquals("g1", read.getID());
		assertEquals("14 jump", read.getMoves().get(0).location() + " " + read.getMoves().get(0).action());
		assertEquals(alice.toString(), read.getPlayer().toString());

		JSONObject noPlayer = sent.toJSON();
		noPlayer.remove("player");
		// A GameEvent without player, a Move without action and a Player with only a name each
		// throw.
		assertThrows(JSONException.class, () -> new GameEvent(noPlayer));
		assertThrows(JSONException.class, () -> new Move(new JSONObject().put("location", "1")));
		assertThrows(JSONException.class, () -> new Player(new JSONObject().put("name", "x")));
	}

	@Test
	void gameDataKeepsItsStateAndOptionalFields() {
		JSONObject row = new JSONObject().put("name", "Match").put("game", "checkers").put("id", "g1").put("observers", 3)
				.put("numplayers", new JSONArray(List.of(1, 2))).put("gamestate", new JSONObject().put("turn", 1));
		GameData data = new GameData(row);
		assertEquals("1 / 2", data.ratioProperty().get());

		// parse on an existing object updates it in place, so the new name and the gamestate both
		// come through the toJSON round trip.
		data.parse(new JSONObject(data.toJSON().toString()).put("name", "Renamed"));
		assertEquals("Renamed", data.name());
		assertEquals(1, data.gameState().getInt("turn"));

		row.remove("game");
		// A parse without "game" keeps the earlier value, but "id" is required when constructing.
		data.parse(row);
		assertEquals("checkers", data.game());
		row.remove("id");
		assertThrows(JSONException.class, () -> new GameData(row));
	}

	@Test
	void scoringEventWithAMissingKeyStaysUnchanged() {
		ScoringEvent read = new ScoringEvent(new ScoringEvent(10, "Per Piece Remaining").toJSON());
		assertEquals(10, read.score().get());
		assertEquals("Per Piece Remaining", read.description().get());
		// A missing description throws, even when the score is present.
		assertThrows(JSONException.class, () -> new ScoringEvent(new JSONObject().put("score", 5)));
	}

	@Test
	void eventNamesAndRoomsAreMatchedWithoutCase() {
		assertEquals(CabinetEvent.ROOM_ENTER, CabinetEvent.toEvent("ROOM:ENTER"));
		// "move" is not a known event name, so it maps to INVALID_EVENT rather than throwing.
		assertEquals(CabinetEvent.INVALID_EVENT, CabinetEvent.toEvent("move"));

		ClientEventHandler<GameData> handler = new ClientEventHandler<GameData>() {
			@Override
			public void handle(CabinetEvent event, GameData data) { }
		};
		// " Games " is trimmed and lowercased to "games"; null returns false and leaves that room
		// in place.
		assertTrue(handler.setRoom(" Games "));
		assertFalse(handler.setRoom(null));
		assertEquals("games", handler.getRoom());
	}
}
