/*
 * Runs the whole program end to end: it starts the JavaFX toolkit, launches the Node game server
 * on a free port, opens Main's lobby window and connects a second Socket.IO client, the peer, to
 * the same server. The tests share static state and depend on their order, so later tests create
 * remote games over the connection that test 3 makes. The peer's messages go through peerSends,
 * which blocks until the server acks. Whatever the peer hears on game:event and game:playerLeave
 * lands in peerHeard as one-line strings that the tests poll. Every UI read and action goes onto
 * the FX thread through Fx's fx, run and waitFor.
 */
package com.cysaro.gamecabinet;

import static com.cysaro.gamecabinet.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cysaro.gamecabinet.game.Arena;
import com.cysaro.gamecabinet.game.Game;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program as Main starts it, against the server stand-in, with a second client (peer) in the
 * test. The tests run in order: the first ones connect the lobby that the later ones use.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CabinetTest {

	/**
	 * Destroyed in stopServer after the peer disconnects.
	 */
	private static Process server;
	/**
	 * Chosen before the server starts and used both for the server's PORT and for every address
	 * the clients dial.
	 */
	private static int port;
	private static Stage main;
	private static Lobby lobby;
	private static Socket peer;
	/**
	 * Each entry has the form "channel spot location squares...", for example "game:event 1
	 * network 9 14". An entry that one test does not poll stays queued for the next test.
	 */
	private static BlockingQueue<String> peerHeard = new LinkedBlockingQueue<>();

	@BeforeAll
	static void startProgramAndServer() throws Exception {
		// Must come first, because fx posts its work with Platform.runLater and needs a running
		// toolkit.
		start();
		port = freePort();
		server = server(port);
		// The Stage is created and Main started on the FX thread, where JavaFX requires windows to
		// be built.
		main = fx(() -> {
			Stage stage = new Stage();
			new Main().start(stage);
			return stage;
		});
		// Relies on Main setting a Lobby as the scene root.
		lobby = (Lobby) main.getScene().getRoot();

		peer = IO.socket("http://127.0.0.1:" + port);
		// Both channels share one formatter, and a message with no moves gives just the channel,
		// the spot and the location.
		for (String channel : new String[] { "game:event", "game:playerLeave" })
			peer.on(channel, args -> {
				JSONObject message = (JSONObject) args[0];
				JSONObject player = message.getJSONObject("player");
				String moves = "";
				// Appends each move's location in order, so moves 9 then 14 become " 9 14".
				for (int i = 0; i < message.getJSONArray("moves").length(); i++)
					moves += " " + message.getJSONArray("moves").getJSONObject(i).getString("location");
				peerHeard.add(channel + " " + player.getString("playerSpot") + " " + player.getString("location") + moves);
			});
		// Connects asynchronously, and nothing here waits for the connection to finish.
		peer.connect();
	}

	@AfterAll
	static void stopServer() {
		peer.disconnect();
		server.destroy();
	}

	/** Sends a message from the peer as the client would, and waits for the server's ack. */
	private static void peerSends(String channel, String gameid, String event, String spot, String name, String... squares)
			throws Exception {
		// Each square becomes a move with an empty action, in the order given.
		JSONArray moves = new JSONArray();
		for (String square : squares)
			moves.put(new JSONObject().put("location", square).put("action", ""));
		// The peer labels its player "local", yet test 6 expects the program to show that seat as
		// "network".
		JSONObject player = new JSONObject().put("name", name).put("playerSpot", spot).put("location", "local");
		CountDownLatch acked = new CountDownLatch(1);
		peer.emit(channel, new JSONObject().put("gameid", gameid).put("event", event).put("moves", moves).put("player", player),
				(Ack) args -> acked.countDown());
		// Fails the test if the server's ack callback has not counted down within 10 seconds.
		assertTrue(acked.await(10, TimeUnit.SECONDS));
	}

	@SuppressWarnings("unchecked")
	private static TableView<GameData> table() {
		// Takes the first TableView in the lobby's scene order, and the cast is unchecked because
		// all returns raw TableView instances.
		return all(lobby, TableView.class).get(0);
	}

	private static GameData row(String name) throws Exception {
		// Rows arrive asynchronously from the server, so the test waits for one first, which makes
		// the get() below safe to call.
		waitFor(() -> table().getItems().stream().anyMatch(g -> name.equals(g.name())));
		return fx(() -> table().getItems().stream().filter(g -> name.equals(g.name())).findFirst().get());
	}

	private static DialogPane newGameDialog() throws Exception {
		run(() -> button(lobby, "New Game...").fire());
		// Fetches the pane after the button press, once the dialog window exists.
		return fx(Fx::dialog);
	}

	private static GameData createRemote(String name) throws Exception {
		DialogPane pane = newGameDialog();
		run(() -> {
			all(pane, TextField.class).get(0).setText(name);
			dialogButton(pane, "Remote").fire();
		});
		return row(name);
	}

	private static Arena enter(GameData game) throws Exception {
		run(() -> {
			table().getSelectionModel().select(game);
			button(lobby, "Enter Game").fire();
		});
		// Looks the window up by the exact title "checkers", while the local games in GameAreaTest
		// open under "Checkers".
		return fx(() -> (Arena) stage("checkers").getScene().getRoot());
	}

	private static Game rules(Arena arena) {
		return area(arena).getGame();
	}

	@Test
	@Order(1)
	void startShowsTheLobbyWindow() throws Exception {
		assertEquals("Game Cabinet", main.getTitle());
		assertTrue(fx(main::isShowing));
		assertNotNull(fx(() -> button(lobby, "Enter Game")));
	}

	@Test
	@Order(2)
	void newGameDialogShowsScoringAndWaitsForATitle() throws Exception {
		DialogPane pane = newGameDialog();
		Map<String, String> scoring = fx(() -> {
			Map<String, String> rows = new HashMap<>();
			for (HBox box : all(pane, HBox.class)) {
				// Scoring rows are the HBoxes that hold exactly two Labels, keyed by description
				// with the value as text.
				if (box.getChildren().size() == 2 && box.getChildren().stream().allMatch(n -> n instanceof Label))
					rows.put(((Label) box.getChildren().get(0)).getText(), ((Label) box.getChildren().get(1)).getText());
			}
			return rows;
		});
		assertEquals("10", scoring.get("Per Piece Remaining:"));
		assertEquals("20", scoring.get("Per King Remaining:"));

		Button local = fx(() -> dialogButton(pane, "Local"));
		Button remote = fx(() -> dialogButton(pane, "Remote"));
		// Both buttons stay disabled while the title field is empty.
		assertTrue(local.isDisable() && remote.isDisable());
		run(() -> all(pane, TextField.class).get(0).setText("Title"));
		assertFalse(fx(local::isDisable));
		assertTrue(fx(remote::isDisable)); // not connected yet
		run(() -> dialogButton(pane, "Cancel").fire());
	}

	@Test
	@Order(3)
	void connectReachesTheServerAfterAMalformedAddress() throws Exception {
		// The top of the lobby holds the address field and the Connect button.
		Node panel = lobby.getTop();
		TextField address = fx(() -> all(panel, TextField.class).get(0));
		run(() -> {
			// The space in the host makes the address malformed, and the manager must not end up
			// connected.
			address.setText("http://bad host:1");
			button(panel, "Connect").fire();
		});
		assertFalse(SocketManager.getInstance().isConnected());

		run(() -> {
			// No scheme is given, so the manager has to add one itself, as SocketManagerTest
			// checks.
			address.setText("127.0.0.1:" + port);
			button(panel, "Connect").fire();
		});
		// The connection completes asynchronously, so this polls instead of asserting at once.
		waitFor(() -> SocketManager.getInstance().isConnected());
	}

	@Test
	@Order(4)
	void remoteGameArrivesAsARowThatStatusUpdatesInPlace() throws Exception {
		GameData game = createRemote("Match");
		assertEquals("0 / 2", fx(() -> game.ratioProperty().get()));
		// The peer joins seat 2 without entering the room, and the lobby row still updates.
		peerSends("game:playerJoin", game.id(), "game:playerJoin", "2", "Dave");
		waitFor(() -> "1 / 2".equals(game.ratioProperty().get()));
		// assertSame shows the status update changed the existing GameData in place rather than
		// adding a new row.
		assertSame(game, row("Match"));
	}

	@Test
	@Order(5)
	void enterGameJoinsItsRoomOnlyOnce() throws Exception {
		GameData game = createRemote("Room");
		enter(game);
		waitFor(() -> game.numObservers() == 1);

		// The game is still selected, so a second press must raise the "Already in game" dialog
		// instead of joining the room again.
		run(() -> button(lobby, "Enter Game").fire());
		waitFor(() -> dialog() != null && "Already in game".equals(dialog().getHeaderText()));
		run(() -> dialog().getScene().getWindow().hide());
	}

	@Test
	@Order(6)
	void seatsAndMovesTravelBetweenClients() throws Exception {
		GameData game = createRemote("Network");
		Arena arena = enter(game);
		// Joins the game's room, which the peerHeard polls further down rely on.
		peer.emit("room:enter", game.id());
		peerSends("game:playerJoin", game.id(), "game:playerJoin", "2", "Dave");
		waitFor(() -> rules(arena).getPlayer("2") != null && "network".equals(rules(arena).getPlayer("2").locationProperty().get()));

		run(() -> {
			// Seat 1 is taken locally, and the path 9 to 14 is sent as one game:event that the
			// peer hears with location "network".
			seat(arena, "1", "Alice");
			click(arena, "9");
			click(arena, "14");
			button(arena, "Move").fire();
		});
		assertEquals("game:event 1 network 9 14", peerHeard.poll(10, TimeUnit.SECONDS));

		// Seat 2 answers 22 to 18. On the board, square 9 is now empty, 14 is red, 22 is empty and
		// 18 is white.
		peerSends("game:event", game.id(), "move", "2", "Dave", "22", "18");
		waitFor(() -> board(arena).equals("rrrrrrrr.rrr.r...w..w.wwwwwwwwww"));
		assertEquals("1", fx(() -> rules(arena).whoseTurn()));

		peerSends("game:playerLeave", game.id(), "game:playerLeave", "2", "Dave");
		// After the leave, seat 2 is empty and its join panel is visible again.
		waitFor(() -> rules(arena).getPlayer("2") == null && panel(arena, "2").isVisible());

		Stage window = (Stage) arena.getScene().getWindow();
		// Simulates the user closing the window; the program then reports seat 1 leaving, with no
		// moves.
		run(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
		assertEquals("game:playerLeave 1 network", peerHeard.poll(10, TimeUnit.SECONDS));
	}

	@Test
	@Order(7)
	void statusSyncsBoardTurnAndPlayersOnEntering() throws Exception {
		// Not acked, so row waits until the server's broadcast adds the game.
		peer.emit("game:create", new JSONObject().put("name", "Synced").put("game", "checkers").put("variant", "american"));
		GameData game = row("Synced");
		peerSends("game:playerJoin", game.id(), "game:playerJoin", "1", "Carol");
		peerSends("game:playerJoin", game.id(), "game:playerJoin", "2", "Dave");
		// The board, the seats and the turn all change before the program enters, so only the
		// status sent on entering can carry them.
		peerSends("game:event", game.id(), "move", "1", "Carol", "9", "14");

		Arena arena = enter(game);
		// 9 to 14 has been played, so the turn has passed to seat 2.
		waitFor(() -> board(arena).equals("rrrrrrrr.rrr.r......wwwwwwwwwwww"));
		assertEquals("2", fx(() -> rules(arena).whoseTurn()));
		assertEquals("Carol", fx(() -> rules(arena).getPlayer("1").nameProperty().get()));
		assertEquals("network", fx(() -> rules(arena).getPlayer("2").locationProperty().get()));
	}
}
