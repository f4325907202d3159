/*
 * Static helpers for the tests. start brings the JavaFX toolkit up once, and fx, run and waitFor
 * carry work onto the FX thread while blocking the test thread for the result. all, button,
 * dialog, dialogButton and stage search the scene graph and the open windows. board, click, panel
 * and seat read and drive a checkers Arena, while server and freePort launch the Node game server.
 * The scene-graph helpers touch live nodes, so callers invoke them inside fx or run.
 */
package com.cysaro.gamecabinet;

import static org.junit.jupiter.api.Assertions.fail;

import com.cysaro.gamecabinet.game.Arena;
import com.cysaro.gamecabinet.game.checkers.GameArea;
import com.cysaro.gamecabinet.game.checkers.PlayerGUI;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Test helpers: work on the JavaFX thread, finding and pressing the program's controls, and the
 * game server stand-in from stubs/server.
 */
public final class Fx {

	private Fx() { }

	public static void start() {
		try {
			// Platform.startup throws IllegalStateException once the toolkit is running, so a
			// second test class calling start is fine.
			Platform.startup(() -> { });
		} catch (IllegalStateException alreadyStarted) { }
		// Keeps the toolkit alive after every window is hidden, so later tests can still post
		// work.
		Platform.setImplicitExit(false);
	}

	public static <T> T fx(Callable<T> work) throws Exception {
		FutureTask<T> task = new FutureTask<>(work);
		Platform.runLater(task);
		// Blocks for up to 20 seconds; an exception from work comes back wrapped in
		// ExecutionException, and a timeout throws TimeoutException.
		return task.get(20, TimeUnit.SECONDS);
	}

	public static void run(Runnable work) throws Exception {
		fx(() -> { work.run(); return null; });
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// Evaluates the condition on the FX thread every 50 ms and fails after 15 seconds.
		while (!fx(condition)) {
			if (System.currentTimeMillis() > end)
				fail("condition not met in time");
			Thread.sleep(50);
		}
	}

	/**
	 * Searches depth first with the root before its children, so get(0) is the first match in
	 * scene order.
	 */
	public static <T> List<T> all(Node root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof Parent)
			for (Node child : ((Parent) root).getChildrenUnmodifiable())
				found.addAll(all(child, type));
		return found;
	}

	public static Button button(Node root, String text) {
		// Needs the text to match exactly, and throws NoSuchElementException when no button
		// matches.
		return all(root, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	/** The newest open window's dialog pane, if any. */
	public static DialogPane dialog() {
		DialogPane pane = null;
		// A later match replaces an earlier one, so the last DialogPane window in the list wins;
		// the result is null when there is none.
		for (Window w : Window.getWindows())
			if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				pane = (DialogPane) w.getScene().getRoot();
		return pane;
	}

	public static Button dialogButton(DialogPane pane, String text) {
		// Matches the ButtonType text exactly, then asks the pane for the Button it created for
		// that type.
		ButtonType type = pane.getButtonTypes().stream().filter(t -> t.getText().equals(text)).findFirst().orElseThrow();
		return (Button) pane.lookupButton(type);
	}

	/** The newest open window with this title. */
	public static Stage stage(String title) {
		Stage stage = null;
		for (Window w : Window.getWindows())
			if (w instanceof Stage && title.equals(((Stage) w).getTitle()))
				stage = (Stage) w;
		return stage;
	}

	public static GameArea area(Arena arena) {
		return (GameArea) arena.getCenter();
	}

	/** Squares 1 to 32 as shown: r red (player 1), w white (player 2), . empty. */
	public static String board(Arena arena) {
		// Squares without a numbered piece stay as the char zero, so the result equals a
		// 32-character r/w/. string only when every square has one.
		char[] squares = new char[32];
		for (Circle piece : all(arena, Circle.class)) {
			// Each piece's Circle sits in a BorderPane whose top Label names its square, and cells
			// with an empty label are skipped.
			String label = ((Label) ((BorderPane) piece.getParent()).getTop()).getText();
			if (!label.isEmpty())
				squares[Integer.parseInt(label) - 1] = Color.RED.equals(piece.getFill()) ? 'r' : Color.WHITE.equals(piece.getFill()) ? 'w' : '.';
		}
		return new String(squares);
	}

	public static void click(Arena arena, String square) {
		for (Label label : all(arena, Label.class))
			if (square.equals(label.getText()) && label.getParent() instanceof BorderPane)
				Event.fireEvent(label.getParent(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, true, false, false, null));
	}

	public static PlayerGUI panel(Arena arena, String spot) {
		return all(arena, PlayerGUI.class).stream()
				.filter(p -> spot.equals(p.getPlayer().playerSpotProperty().get())).findFirst().orElseThrow();
	}

	/** Types a name into the panel of the given seat and presses "Join Game". */
	public static PlayerGUI seat(Arena arena, String spot, String name) {
		PlayerGUI panel = panel(arena, spot);
		all(panel, TextField.class).get(0).setText(name);
		button(panel, "Join Game").fire();
		return panel;
	}

	/** Starts the game server stand-in on a free port and waits until it listens. */
	public static Process server(int port) throws Exception {
		// The server's output appears in the test log, and the port reaches it through the PORT
		// variable.
		ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/index.js").inheritIO();
		pb.environment().put("PORT", "" + port);
		Process server = pb.start();
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// A successful connect means the server is listening, and try-with-resources closes
			// the probe.
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return server;
			} catch (Exception notYet) {
				// Gives up after 15 seconds or as soon as the process has exited.
				if (System.currentTimeMillis() > end || !server.isAlive())
					fail("server stand-in did not start");
				Thread.sleep(100);
			}
		}
	}

	public static int freePort() throws Exception {
		// Port 0 lets the OS choose a free port, and the socket closes before the number is
		// returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
