package com.cysaro.gamecabinet.game;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one seat's name, seat number (playerSpot) and whether it is local or on the network, as
 * JavaFX properties so views can bind to them. An optional aiPlayer makes moves on this player's
 * behalf.
 */
public class Player {
  // Player Data
  private StringProperty      name        =
            new SimpleStringProperty();
  private StringProperty      playerSpot  =
            new SimpleStringProperty();
  public static final String  LOCATION_LOCAL   = "local";
  public static final String  LOCATION_NETWORK = "network";
  private StringProperty      location    = new SimpleStringProperty(LOCATION_LOCAL);
  
  // Prob Not neccessary if you have your own AI Player engine, such as: Computer Player extends Player
  private Player              aiPlayer;
  
  public Player() {
  }
  
  /**
   * All three keys must be present; a missing key makes parse throw.
   */
  public Player(JSONObject obj) throws JSONException {
    this();
    parse(obj);
  }
  
  /**
   * Copy Constructor.  It is a shallow copy.  The Strings are copied, whereas the AI player reference is shared
   * 
   * @param copyMe
   */
  public Player(Player copyMe) {
    this();
    
    name.set(copyMe.name.get());
    playerSpot.set(copyMe.playerSpot.get());
    location.set(copyMe.location.get());
    aiPlayer = copyMe.aiPlayer;    
  }
  
  /**
   * Copies only the three strings, so this player keeps its own aiPlayer and stays human or
   * computer.
   */
  public void update(Player p) {
    name.set(p.name.get());
    playerSpot.set(p.playerSpot.get());
    location.set(p.location.get());
    // aiPlayer is not included in update.
  }
  
  public StringProperty nameProperty() {
    return name;
  }
  
  public StringProperty playerSpotProperty() {
    return playerSpot;
  }
  
  public StringProperty locationProperty() {
    return location;
  }
  
  ////////////////////////////////////////////////////////////////////////////
  // The following functions are only used for the AI Player
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the AI player that makes moves on this player's behalf
   */
  public boolean setAI(Player ai) {
    // Passing null clears the AI and makes the player human again.
    aiPlayer = ai;
    return true;
  }

  /**
   * Determines if this Player is a Human or the computer... If the ai property has not been set, then assume player is human
   */
  public boolean isHuman() {
    return aiPlayer == null;
  }
  
  /**
   * Calls the AI Player to make a move for this player in their behalf
   */
  public void makeMove(Game gamestate, List<Move> moves) throws UnsupportedOperationException {
    // Callers must check isHuman() first; a human player cannot be asked to move.
    if (aiPlayer == null)
      throw new UnsupportedOperationException("Human Player");
    aiPlayer.makeMove(gamestate, moves);
  }
  ///////////////////////////////////////////////////////////////////////////// 
  
  ///////////////////////////////////////////////////////////////////////////// 
  // Serialization Code
  /////////////////////////////////////////////////////////////////////////////

    
  /** Reads this player's fields from the given JSON object
   * @throws JSONException */
  public Player parse(JSONObject obj) throws JSONException {
    name.set(obj.getString("name"));
    playerSpot.set(obj.getString("playerSpot"));
    location.set(obj.getString("location"));
    
    return this;
  }
  
  /**
   * @return a JSON Representation of this object
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject obj = new JSONObject();
    // getValueSafe writes "" for unset values, so all three keys are always present and the output
    // can be read back by parse.
    obj.put("name",name.getValueSafe());
    obj.put("playerSpot",playerSpot.getValueSafe());
    obj.put("location", location.getValueSafe());
    return obj;    
  }
  
  @Override
  public String toString() {
    String rtn = "{}";
    // Falls back to "{}" if the JSON cannot be built.
    try {
      rtn = this.toJSON().toString();
    } catch (JSONException e) {
    }        
    return rtn;
  }
  ///////////////////////////////////////////////////////////////////////////// 
}
