/*
 * Shows a checkers board and links its rule object to the network and to local play. When the
 * GameData names a game, Arena joins that game's room (its id) and feeds incoming join, leave,
 * move and status messages into the rules. The rules then notify LocalEvent. LocalEvent sends only
 * local players' events to the server, announces a finished game, and lets a local computer player
 * take its turn.
 */
package com.cysaro.gamecabinet.game;

import com.cysaro.gamecabinet.CabinetEvent;
import com.cysaro.gamecabinet.ClientEventHandler;
import com.cysaro.gamecabinet.GameData;
import com.cysaro.gamecabinet.SocketManager;
import com.cysaro.gamecabinet.game.checkers.GameArea;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

import org.json.JSONObject;

public class Arena extends BorderPane {

	/**
	 * Taken from the GameArea, so the board display and the rules share one object.
	 */
	private Game rules;
	private GameArea game;
	/**
	 * Null when constructed with null. sManager is set only for a non-null gd, and LocalEvent
	 * reads gd only after checking sManager.
	 */
	private GameData gd;
	
	//Manages the socket connection for networked games
	private SocketManager sManager;
	
	public Arena(GameData gd) {
		game = new GameArea(gd);
		rules = game.getGame();
		
		if (gd != null) {
			this.gd = gd;
			if (!gd.game().isEmpty()) {
				//Add listeners to the network
				sManager = SocketManager.getInstance();
				// The room must be entered before the handlers register, because SocketManager
				// ignores registrations for rooms it has not entered. setRoom comes before
				// registration for the same reason.
				sManager.enterRoom(gd.id());
		
				ClientEventHandler<GameEvent> handler = new NetworkPlayerHandler();
				handler.setRoom(gd.id());
				sManager.onGameEvent(CabinetEvent.PLAYER_JOINED, handler);
				sManager.onGameEvent(CabinetEvent.PLAYER_LEFT, handler);
				sManager.onGameEvent(CabinetEvent.GAME_EVENT, handler);
				
				ClientEventHandler<GameData> dataHandler = new NetworkDataHandler();
				dataHandler.setRoom(gd.id());
				sManager.onGameDataEvent(CabinetEvent.GAME_STATUS, dataHandler);
			}
		}
		
		// Registered whether or not the game is networked, so game-over checks and computer turns
		// also run offline.
		ClientEventHandler<GameEvent> localEvents = new LocalEvent();
		rules.addGameEventListener(CabinetEvent.PLAYER_JOINED, localEvents);
		rules.addGameEventListener(CabinetEvent.PLAYER_LEFT, localEvents);
		rules.addGameEventListener(CabinetEvent.GAME_EVENT, localEvents);
		
		
		setCenter(game);
		
	}
	
	//handles Network Data
	private class NetworkDataHandler extends ClientEventHandler<GameData> {
		@Override
		public void handle(CabinetEvent event, GameData data) {
			
			// Only GAME_STATUS is acted on: the server state is merged into the rules, and then
			// the board redraws.
			if (event == CabinetEvent.GAME_STATUS) {
				//Handle game updates
				JSONObject gs = data.gameState();
				rules.update(gs);
				game.update();
			}
			
		}
	}
	
	//Handles Network Player Data
	private class NetworkPlayerHandler extends ClientEventHandler<GameEvent> {
		@Override
		public void handle(CabinetEvent event, GameEvent data) {
			// Uses the spot carried in the message as the requested spot. The join goes through
			// the normal rules, so a full game or a taken spot rejects it.
			if (event == CabinetEvent.PLAYER_JOINED) {
				String playerSpot = data.getPlayer().playerSpotProperty().get();
				rules.playerJoin(data.getPlayer(), playerSpot);
			} else if (event == CabinetEvent.PLAYER_LEFT) {
				rules.playerLeave(data.getPlayer());
			} else if (event == CabinetEvent.GAME_EVENT) {
				rules.gameEvent(data);
			}
		}
	}
	
	//the following handle what happens locally
	private class LocalEvent extends ClientEventHandler<GameEvent> {
		@Override
		public void handle(CabinetEvent event, GameEvent data) {
				
			//It is only necessary to fire events down if the player making them is local
			if (sManager != null && data.getPlayer().locationProperty().getValueSafe().equals(Player.LOCATION_LOCAL)) {
				data.setID(gd.id());
				sManager.fireGameEvent(event, data);
			}
			
			//Check if the game ended
			if (rules.isGameOver()) {
				Alert gameOver = new Alert(Alert.AlertType.INFORMATION);
				gameOver.setTitle("Checkers -- Game Over");
				gameOver.setHeaderText("The game is over.");
				
				//Get the winner
				String winner = "";
				// Names are joined with commas and the trailing one is cut. Winners named Red and
				// Black give "Red,Black"; no winners leaves the text "The winner is ".
				List<String> winners = rules.getWinners();
				for (String w : winners)
					winner += rules.getPlayer(w).nameProperty().getValueSafe() + ",";
				
				//Remove last character
				if (!winner.isEmpty())
					winner = winner.substring(0, winner.length() - 1);
				
				gameOver.setContentText("The winner is " + winner);
				gameOver.showAndWait();
				
				// Returning here means no computer move is tried once the game has ended.
				return;
			}
			
			//Let a local computer player move when it is its turn
			int[] reqPlayers = rules.requiredPlayers();
			int numPlayers = rules.numPlayers();
			// requiredPlayers() returns {min, max}. With {2, 2}, the computer moves only once two
			// players have joined.
			if (numPlayers >= reqPlayers[0] && numPlayers <= reqPlayers[1]) {
				Player p = rules.getPlayer(rules.whoseTurn());
				if (!p.isHuman() && p.locationProperty().getValueSafe().equals(Player.LOCATION_LOCAL)) {
					List<Move> moves = new ArrayList<>();
					// The player plans on a copy requested with copyListeners false, so its
					// planning does not reach these handlers.
					Game gamestate = rules.deepCopy();
					p.makeMove(gamestate, moves);
					
					GameEvent ge = new GameEvent("move", p, moves);
					// Game.gameEvent hands this move to its GAME_EVENT listeners, this one
					// included, so the next turn is checked the same way.
					rules.gameEvent(ge);
				}
			}
			 
			
		}
	}
	
	
}
