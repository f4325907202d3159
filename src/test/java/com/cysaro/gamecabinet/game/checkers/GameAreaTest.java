/*
 * Shows a Lobby in its own stage without connecting to a server. Before each test it opens a fresh
 * local game titled "Practice" through the "New Game..." dialog, and after each test it hides that
 * game's window. Tests drive the board through Fx's seat and click and read it back with board.
 * One test compiles plugin classes with the running JDK's javac and loads them through PlayerGUI's
 * nested PluginClassLoader by reflection.
 */
package com.cysaro.gamecabinet.game.checkers;

import static com.cysaro.gamecabinet.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cysaro.gamecabinet.Fx;
import com.cysaro.gamecabinet.Lobby;
import com.cysaro.gamecabinet.game.Arena;
import com.cysaro.gamecabinet.game.Game;
import com.cysaro.gamecabinet.game.Move;
import com.cysaro.gamecabinet.game.Player;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A local game, opened from the lobby's "New Game..." dialog as a user opens it. */
class GameAreaTest {

	private static Lobby lobby;
	private Arena arena;

	/** A plugin as a user would write one: it plays the first move it is offered. */
	public static class FirstMoveAI extends Player {
		@Override
		public void makeMove(Game game, List<Move> moves) {
			// Fills the list it is handed with the first valid path.
			moves.addAll(game.getValidMoves().get(0));
		}
	}

	@BeforeAll
	static void showLobby() throws Exception {
		start();
		run(() -> {
			lobby = new Lobby();
			Stage stage = new Stage();
			stage.setScene(new Scene(lobby, 500, 500));
			stage.show();
		});
	}

	@BeforeEach
	void openLocalGame() throws Exception {
		run(() -> button(lobby, "New Game...").fire());
		DialogPane pane = fx(Fx::dialog);
		run(() -> {
			all(pane, TextField.class).get(0).setText("Practice");
			dialogButton(pane, "Local").fire();
		});
		// Local game windows carry the title "Checkers".
		arena = fx(() -> (Arena) stage("Checkers").getScene().getRoot());
	}

	@AfterEach
	void closeGame() throws Exception {
		run(() -> arena.getScene().getWindow().hide());
	}

	@Test
	void localGameOpensWithTheNewBoard() throws Exception {
		assertEquals("rrrrrrrrrrrr........wwwwwwwwwwww", fx(() -> board(arena)));
	}

	@Test
	void joinSeatsANamedPlayerAndHidesThePanel() throws Exception {
		// A name made only of spaces seats nobody, and the panel stays visible.
		PlayerGUI panel = fx(() -> seat(arena, "1", "   "));
		assertEquals(0, fx(() -> area(arena).getGame().numPlayers()));
		assertTrue(fx(panel::isVisible));

		run(() -> seat(arena, "1", "Alice"));
		assertFalse(fx(panel::isVisible));
		assertEquals("Alice", fx(() -> area(arena).getGame().getPlayer("1").nameProperty().get()));
	}

	@Test
	void clicksBuildThePathAndMovePassesTheTurn() throws Exception {
		run(() -> {
			seat(arena, "1", "Alice");
			seat(arena, "2", "Bob");
		});
		Button move = fx(() -> button(arena, "Move"));
		run(() -> {
			click(arena, "9");
			// 20 is no step from 9, so the click is refused and Move stays disabled.
			click(arena, "20"); // no step from 9: refused
		});
		assertTrue(fx(move::isDisable));
		run(() -> click(arena, "14"));
		assertFalse(fx(move::isDisable));
		// Clicking the path's first square again cuts it back to 9 alone, which is too short to
		// move.
		run(() -> click(arena, "9")); // cuts the path at 9
		assertTrue(fx(move::isDisable));

		run(() -> {
			click(arena, "9");
			click(arena, "14");
			move.fire();
		});
		assertEquals("rrrrrrrr.rrr.r......wwwwwwwwwwww", fx(() -> board(arena)));
		assertEquals("2", fx(() -> area(arena).getGame().whoseTurn()));
	}

	@Test
	void aiPlayerMovesByItselfOnItsTurn() throws Exception {
		run(() -> {
			panel(arena, "1").getPlayer().setAI(new FirstMoveAI());
			seat(arena, "1", "Bot");
			seat(arena, "2", "Bob");
		});
		// By the time both seats are filled, the AI has played the first path offered, 9 to 13,
		// and the turn has passed.
		assertEquals("rrrrrrrr.rrrr.......wwwwwwwwwwww", fx(() -> board(arena)));
		assertEquals("2", fx(() -> area(arena).getGame().whoseTurn()));
	}

	@Test
	void installAITakesAPlainClassFile(@TempDir Path dir) throws Exception {
		// one in a package, one in the unnamed package
		Path bot = Files.writeString(dir.resolve("Bot.java"), "package ai; public class Bot extends " + Player.class.getName() + " { }");
		Path plain = Files.writeString(dir.resolve("Plain.java"), "public class Plain extends " + Player.class.getName() + " { }");
		// Uses javac from the running JDK and compiles against the test classpath so that Player
		// resolves.
		String javac = Path.of(System.getProperty("java.home"), "bin", "javac").toString();
		assertEquals(0, new ProcessBuilder(javac, "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), bot.toString(), plain.toString())
				.inheritIO().start().waitFor());
		// The loader class is nested and may not be public, so it is reached by reflection.
		Class<?> type = Class.forName(PlayerGUI.class.getName() + "$PluginClassLoader");
		Method load = type.getMethod("loadAIPlugin", File.class);
		load.setAccessible(true);
		for (String name : new String[] { "ai.Bot", "Plain" }) {
			// The class file's path follows its package, which gives ai/Bot.class and Plain.class.
			File file = dir.resolve(name.replace('.', '/') + ".class").toFile();
			// as the "Install AI..." button builds its loader
			Object loader = type.getConstructor(PlayerGUI.class, URL[].class).newInstance(fx(() -> panel(arena, "1")), new URL[] { file.toURI().toURL() });
			// loadAIPlugin returns an instance whose class has the expected binary name, both with
			// and without a package.
			assertEquals(name, load.invoke(loader, file).getClass().getName());
		}
	}
}
