/*
 * Tests the American checkers rules on boards built from JSON states, together with Game's seat
 * and listener bookkeeping. In these states, a negative owner is seat 1 and a positive one is seat
 * 2, magnitude 2 marks a king, and turn -1 means seat 1 is to move. Moves are square-number paths
 * made by path, and listen records which events reach a listener.
 */
package com.cysaro.gamecabinet.game.checkers;

import static org.junit.jupiter.api.Assertions.*;

import com.cysaro.gamecabinet.CabinetEvent;
import com.cysaro.gamecabinet.ClientEventHandler;
import com.cysaro.gamecabinet.ScoringEvent;
import com.cysaro.gamecabinet.game.GameEvent;
import com.cysaro.gamecabinet.game.Move;
import com.cysaro.gamecabinet.game.Player;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The American rules, and the seats and listeners of Game beneath them. */
class AmericanTest {

	/** A board with only the given pieces: square, owner, square, owner, ... */
	private static American board(int turn, int... squareOwner) {
		// Starts with 32 empty squares, then each pair sets one square, for example 10, -1 puts a
		// seat 1 man on square 10.
		JSONArray owners = new JSONArray(new int[32]);
		for (int i = 0; i < squareOwner.length; i += 2)
			owners.put(squareOwner[i] - 1, squareOwner[i + 1]);
		American game = new American();
		game.update(new JSONObject().put("turn", turn).put("owners", owners).put("playable", new JSONArray())
				.put("scoring", new JSONObject()).put("players", new JSONObject()));
		return game;
	}

	private static List<Move> path(String... squares) {
		List<Move> moves = new ArrayList<>();
		for (String square : squares) {
			Move m = new Move();
			m.setLocation(square);
			moves.add(m);
		}
		return moves;
	}

	private static List<String> paths(List<List<Move>> moves) {
		return moves.stream().map(p -> p.stream().map(Move::location).collect(Collectors.joining(" "))).collect(Collectors.toList());
	}

	private static Player seat(String spot) {
		Player p = new Player();
		p.playerSpotProperty().set(spot);
		return p;
	}

	/**
	 * Each entry is the event name and the player's spot, such as "game:playerJoin 1".
	 */
	private static List<String> listen(American game) {
		List<String> heard = new ArrayList<>();
		ClientEventHandler<GameEvent> listener = new ClientEventHandler<GameEvent>() {
			@Override
			public void handle(CabinetEvent event, GameEvent data) {
				heard.add(event + " " + data.getPlayer().playerSpotProperty().get());
			}
		};
		for (CabinetEvent event : new CabinetEvent[] { CabinetEvent.PLAYER_JOINED, CabinetEvent.PLAYER_LEFT, CabinetEvent.GAME_EVENT })
			game.addGameEventListener(event, listener);
		return heard;
	}

	@Test
	void jumpsAreForcedAndAChainMustBeCompleted() {
		// The man on 10 can jump 14 to 17 and then 22 to 26, so that chain is the only move
		// offered.
		American game = board(-1, 1, -1, 10, -1, 14, 1, 22, 1);
		assertEquals(List.of("10 17 26"), paths(game.getValidMoves()));
		assertFalse(game.isValidMove(path("1", "5")));
		assertFalse(game.isValidMove(path("10", "17")));
		// The two-argument form with true accepts the unfinished prefix, but makeMove refuses it.
		assertTrue(game.isValidMove(path("10", "17"), true));
		assertFalse(game.makeMove(path("10", "17")));

		assertTrue(game.makeMove(path("10", "17", "26")));
		assertEquals("", game.getOwner("14"));
		assertEquals("", game.getOwner("22"));
		assertEquals("1", game.getOwner("26"));
		assertEquals("2", game.whoseTurn());
	}

	@Test
	void reachingAnEndRowKingsThePieceAndEndsTheMove() {
		American man = board(-1, 23, -1, 27, 1);
		// 23 jumps 27 and lands on 32, which crowns it to level 2.
		assertTrue(man.makeMove(path("23", "32")));
		assertEquals(2, man.getLevel("32"));

		// A king's chain goes on through the end row; it stays a king worth its score.
		American king = board(-1, 22, -2, 26, 1, 27, 1);
		// The king on 22 jumps 26 to 31, then 27 to 24, removing both pieces.
		assertTrue(king.makeMove(path("22", "31", "24")));
		assertEquals(2, king.getLevel("24"));
		assertEquals("", king.getOwner("27"));
		assertEquals(20, king.getScore(seat("1")));
		assertEquals("2", king.whoseTurn());
	}

	@Test
	void movesStopAtTheEdgeOfTheBoard() {
		assertEquals(List.of("5 9"), paths(board(-1, 5, -1).getValidMoves()));
		// jumping 12 would land off the board
		assertEquals(List.of("8 11"), paths(board(-1, 8, -1, 12, 1).getValidMoves()));
	}

	@Test
	void scoresCountEachSeatsPiecesAndKings() {
		American game = board(-1, 1, -1, 2, -1, 3, -1, 4, -2, 30, 1);
		// Seat 1 has three men at 10 and one king at 20, which makes 50; seat 2 has one man, which
		// makes 10.
		assertEquals(50, game.getScore(seat("1")));
		assertEquals(10, game.getScore(seat("2")));
	}

	@Test
	void theSideWithNoMoveLoses() {
		assertFalse(new American().isGameOver());
		// Seat 1's only man is on 29 with no square ahead of it, so seat 1 cannot move and seat 2
		// wins.
		American game = board(-1, 29, -1, 1, 1);
		assertTrue(game.isGameOver());
		assertEquals(List.of("2"), game.getWinners());
	}

	@Test
	void updateTakesWhatTheStateHoldsAndKeepsTheRest() {
		American game = new American();
		JSONObject ann = new JSONObject().put("name", "Ann").put("playerSpot", "1").put("location", "network");
		// Only squares 1 and 2 are overwritten, so 3 keeps its starting piece; turn 1 means seat 2
		// is to move.
		game.update(new JSONObject().put("turn", 1).put("owners", new JSONArray(List.of(0, 2))).put("playable", new JSONArray())
				.put("scoring", new JSONObject().put("king", new ScoringEvent(30, "Per King").toJSON()))
				.put("players", new JSONObject().put("1", ann)));
		assertEquals("", game.getOwner("1"));
		assertEquals(2, game.getLevel("2"));
		assertEquals("1", game.getOwner("3"));
		assertEquals("2", game.whoseTurn());
		// Seat 2 keeps its twelve starting men at 10 each and gains a king on square 2 at the
		// overridden 30, which makes 150.
		assertEquals(12 * 10 + 30, game.getScore(seat("2")));
		assertEquals("Ann", game.getPlayer("1").nameProperty().get());

		game.update(new JSONObject()); // no turn: nothing changes
		assertEquals("2", game.whoseTurn());
	}

	@Test
	void joinNeedsAFreeSpotAndRoom() {
		American game = new American();
		List<String> heard = listen(game);
		assertTrue(game.playerJoin(seat("1")));
		assertFalse(game.playerJoin(seat("1")));
		Player nowhere = seat("2");
		// A null spot is refused and leaves the player's spot null.
		assertFalse(game.playerJoin(nowhere, null));
		assertNull(nowhere.playerSpotProperty().get());
		assertTrue(game.playerJoin(seat("2")));
		// There are only two seats, so seat 3 fails.
		assertFalse(game.playerJoin(seat("3")));
		assertEquals(List.of("game:playerJoin 1", "game:playerJoin 2"), heard);
	}

	@Test
	void leaveFreesOnlyASeatedPlayersSpot() {
		American game = new American();
		List<String> heard = listen(game);
		game.playerJoin(seat("1"));
		// Leaving seat 2, which nobody holds, fires no event; the new Player for seat 1 frees it
		// because the match is by spot.
		game.playerLeave(seat("2"));
		game.playerLeave(seat("1"));
		assertEquals(0, game.numPlayers());
		assertEquals(List.of("game:playerJoin 1", "game:playerLeave 1"), heard);
	}

	@Test
	void aRemovedListenerHearsNoMore() {
		American game = new American();
		List<String> heard = new ArrayList<>();
		ClientEventHandler<GameEvent> listener = new ClientEventHandler<GameEvent>() {
			@Override
			public void handle(CabinetEvent event, GameEvent data) {
				heard.add(data.getEvent());
			}
		};
		game.addGameEventListener(CabinetEvent.GAME_EVENT, listener);
		game.removeGameEventListener(CabinetEvent.GAME_EVENT, listener);
		// The move is still applied; only the notification is gone.
		game.gameEvent("move", seat("1"), path("9", "14"));
		assertEquals("1", game.getOwner("14"));
		assertTrue(heard.isEmpty());
	}
}
