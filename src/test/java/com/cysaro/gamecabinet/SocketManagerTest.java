package com.cysaro.gamecabinet;

import static com.cysaro.gamecabinet.Fx.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

class SocketManagerTest {

	@Test
	void addressGetsHttpAndPort3000WhenLeftOut() throws Exception {
		try (ServerSocket listener = new ServerSocket(SocketManager.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after 10 seconds instead of hanging when nothing connects.
			listener.setSoTimeout(10000);
			SocketManager.getInstance().uri("127.0.0.1");
			SocketManager.getInstance().connect();
			try (java.net.Socket client = listener.accept()) {
				// Only the first request line is read, since it is enough to show the Socket.IO
				// path.
				String request = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
				assertTrue(request.startsWith("GET /socket.io/"), request);
			}
		}
	}

	@Test
	void eventsReachOnlyHandlersOfEnteredRoomsOnTheFxThread() throws Exception {
		start();
		int port = freePort();
		Process server = server(port);
		try {
			List<String> heard = new CopyOnWriteArrayList<>();
			SocketManager manager = SocketManager.getInstance();
			manager.onGameDataEvent(CabinetEvent.GAME_CREATE, recorder("early", heard)); // room not entered yet
			manager.enterRoom("games");
			manager.onGameDataEvent(CabinetEvent.GAME_CREATE, recorder("entered", heard));
			manager.uri("127.0.0.1:" + port);
			manager.connect();

			manager.createGame("First", "checkers", "american");
			waitFor(() -> !heard.isEmpty());
			// The exact list shows that the "early" handler heard nothing and that delivery ran on
			// the FX thread.
			assertEquals(List.of("entered First on FX thread"), heard);
		} finally {
			server.destroy();
		}
	}

	private static ClientEventHandler<GameData> recorder(String tag, List<String> heard) {
		ClientEventHandler<GameData> handler = new ClientEventHandler<GameData>() {
			@Override
			public void handle(CabinetEvent event, GameData data) {
				// Records the tag, the game's name and whether the call ran on the FX thread.
				heard.add(tag + " " + data.name() + (Platform.isFxApplicationThread() ? " on FX thread" : " elsewhere"));
			}
		};
		// Matches the room that the manager enters.
		handler.setRoom("games");
		return handler;
	}
}
