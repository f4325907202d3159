/*
 * Builds a padded panel with a vertical column of Move, Offer Draw and Forfeit buttons for one
 * player. Clicking Move creates a "move" GameEvent for that player and hands it to the game area
 * given at construction.
 */
package com.cysaro.gamecabinet.game.checkers;

import com.cysaro.gamecabinet.game.GameEvent;
import com.cysaro.gamecabinet.game.Player;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

public class AmericanPlayerGUI extends BorderPane {

  private Player              player;
  private GameArea            gamearea;
  
  public AmericanPlayerGUI(GameArea area, Player p) {
    gamearea = area;
    player = p;
    VBox  buttons = new VBox();
    Button  move  = new Button("Move");
            move.setOnAction(new Mover());
    Button  draw    = new Button("Offer Draw");
    Button  forfeit = new Button("Forfeit");
    // Binding preferred width to the column's width makes Move and Forfeit stretch as the panel is
    // resized.
    move.prefWidthProperty().bind(buttons.widthProperty());
    forfeit.prefWidthProperty().bind(buttons.widthProperty());
    buttons.getChildren().addAll(move,draw,forfeit);
    this.setPadding(new Insets(10,10,10,10));
    this.setCenter(buttons);
  }
  
  /**
   * Requests the game area to handle a move event for this player
   */
  private class Mover implements EventHandler<ActionEvent> {
    /**
     * Each click builds a fresh "move" event for the stored player, passing null as its third
     * argument.
     */
    @Override
    public void handle(ActionEvent event) {
      // Create the event
      GameEvent e = new GameEvent("move", player,null);
      
      // Send the candidate moves to the parent
      gamearea.handleGameEvent(e);

    }
  }
}
