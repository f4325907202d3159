package com.cysaro.gamecabinet.game.checkers;

import com.cysaro.gamecabinet.ScoringEvent;
import com.cysaro.gamecabinet.game.Game;
import com.cysaro.gamecabinet.game.GameEvent;
import com.cysaro.gamecabinet.game.Move;
import com.cysaro.gamecabinet.game.Player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Board state is kept on the 32 dark squares only, 4 per row, indices 0-31. Public locations are
 * these indices plus one, "1" to "32". owners holds 0 for empty, -1/-2 for a player 1 piece/king,
 * and 1/2 for a player 2 piece/king, so the sign gives the side and the absolute value gives the
 * level.
 */
public class American extends Game {
  private boolean[]       playable;       // Used to determine which pieces on the board are playable
  private int[]           owners;         // Used to determine which pieces belong to which player, or, which are kings
  private int             turn;           // turn == -1 - then player 1 is moving, turn == 1,  then player 2 is moving right now
  private boolean         gameOver;
  private List<String>    winners;
  private HashMap<String, ScoringEvent> scoringEvents;


    
  public American() {
    scoringEvents = new HashMap<>();
    scoringEvents.put("piece", new ScoringEvent(10, "Per Piece Remaining"));
    scoringEvents.put("king", new ScoringEvent(20, "Per King Remaining"));
    playable    = new boolean[64];
    owners      = new int[playable.length/2];
    turn        = -1; // Turn -1 = Player 1, Turn 1 = Player 2
    gameOver    = false;
    winners     = new ArrayList<String>();
    
    // Now, fill in the playable and owners array
    int width = (int)Math.sqrt(playable.length);
    // Row starts alternate between 1 and 0, so rows 0, 2, ... mark odd columns and rows 1, 3, ...
    // mark even ones. Each playable square i maps to owners index i/2. For example i=1,3,5,7 map
    // to 0-3 and i=8 maps to 4.
    for (int i=0, adjust=1; i < playable.length; i+=2) {
      if ( i%width < 2) {
        // Shift the start of each row to alternate the playable squares
        i+=adjust;
        adjust*=-1;
      }
      // This is still in 2x2 tiled
      playable[i] = true;
      
      // Now deal with owners, which is only on playable spaces, and is 32 spaces wide
      int ownspot = i/2;
      // Only deal with arrays within the owners range
      if (ownspot < owners.length) {
        // Indices 0-11 are rows 0-2 and 20-31 are rows 5-7; rows 3-4 start empty.
        if (ownspot < 12)  owners[ownspot] = -1;  // Player 1 first three rows
        if (ownspot >= 20) owners[ownspot] = 1;   // Player 2 last three rows
      }
    }
  }
  
  public American(American copy, boolean copyListeners) {
    super(copy, copyListeners);
    playable    = new boolean[64];
    owners      = new int[playable.length/2];
    
    turn        = copy.turn;
    winners     = new ArrayList<String>();
    for (String winner: copy.winners) winners.add(winner);
    
    for (int i=0; i < copy.playable.length; i++) playable[i] = copy.playable[i];
    for (int i=0; i < copy.owners.length; i++)   owners[i] = copy.owners[i];
    
    scoringEvents = new HashMap<>();
    for (String scoreName: copy.scoringEvents.keySet()) {
      scoringEvents.put(scoreName, copy.scoringEvents.get(scoreName)); // The scoring events are constant, no need to create a new object each time
    }
  }
  
  @Override
  public Game deepCopy(boolean copyListeners) {
    return new American(this, copyListeners);
  }
  
  @Override
  public String getOwner(String location) {
    String rtn = "";
    // Returns "" for an empty string, an out-of-range index or an empty square. Kings count for
    // their side as well.
    if (location.length() == 0) return rtn;
    
    int loc = Integer.parseInt(location)-1;
    if (loc >= 0 && loc < owners.length) {
      if (owners[loc] <= -1) rtn = "1";
      else if (owners[loc] >= 1) rtn = "2";
    }
    return rtn;
  }

  @Override
  public boolean isPlayable(String location) {
    // Unlike the other lookups, this indexes the 64-square grid, not the 32 dark squares.
    int spot = Integer.parseInt(location);
    if (spot < 1 || spot > playable.length) return false;
    return playable[spot-1];  // Subtract 1 so that it is 0 based
  }

  @Override
  public boolean makeMove(List<Move> moves) {
    if (!isValidMove(moves)) return false;
    // Now make the move, first identify start and end location of the "jump" 
    // the move list can be 2 - n in length, so loop through each of the moves, until the last move is executed
    int location = Integer.parseInt(moves.get(0).location())-1;
    for (int i=1; i < moves.size(); i++) {
      int moveLocation = Integer.parseInt(moves.get(i).location())-1;

      // Clear the spot jumped if this is a jump move
      if (Math.abs(moveLocation - location) > 5) {
        // The calcuations below are a little confusing, but the result is to clear a spot in the owners array
        int jumpLocation = (moveLocation+location + ((location%8 < 4 ) ? 1:0))/2;
        // The jumped square is the midpoint, rounded toward the lower row on even rows. For
        // example, from 1 to 10: (10+1+1)/2 = 6.
        owners[jumpLocation] = 0;
      }
      
      // Perform the Move
      owners[moveLocation] = owners[location];   // Move piece to new location
      owners[location]     = 0;                 // Remove piece from old location

      // If the move puts the piece in the end zone, then make the piece it's own king 
      if ((moveLocation/4 == 0 || moveLocation/4 == 7) && Math.abs(owners[moveLocation]) == 1) {
        // Reaching row 0 or row 7 makes a plain piece (1) a king (2), and its move ends there. A
        // king already crowned goes on with the rest of its chain.
        owners[moveLocation] = 2 * (int)Math.signum(owners[moveLocation]);
        break;  // Crowning ends the move
      }
      
      // set up the location for the next move instruction, which are subsequent jumps by the same player
      location = moveLocation;
    }
    // Update the turn
    turn *= -1;
    
    return true;
  }

  @Override
  public boolean isValidMove(List<Move> moves, boolean allowPartial) {
    // It is minimally invalid if the moves list is not at least 2 moves
    boolean rtn = true;
    // Unless allowPartial is set, a list needs a start and at least one destination.
    if (moves == null || (!allowPartial && moves.size() <= 1) ) {
      System.err.println("Complete move list must have at least two elements");
      return false;
    }
    
    // Trivial: Check if first move is inside location range and if owner at location is correct
    int location = Integer.parseInt(moves.get(0).location())-1;
    if (location < 0 || location >= owners.length) {
      System.err.println("Going off Board");
      return false;
    }
    // Math.signum compares sides, so a king is accepted the same as a plain piece.
    if (Math.signum(owners[location]) != Math.signum(turn)) { // Turn == -1 is player 1, turn is 1, it is player 2
      System.err.println("Wrong Turn");
      return false;
    }
    
    // Get a list of valid moves
    List<List<Move>> validMoves = getValidMoves();
    
    // For the tree of valid moves, prune off the bad branches until only the move list is present
    for (int i=0; i < moves.size(); i++) {
      Move m = moves.get(i);
      String loc = m.location();
      
      // Traverse the List of Valid Moves
      for (int vm = 0; vm < validMoves.size(); vm++) {
        if (validMoves.get(vm).size() <= i ||
            !(validMoves.get(vm).get(i).location().equals(loc)) ) {
          validMoves.remove(vm);
          vm--;
        }
      }
      
      // If no valid Move is remaining, then the move is invalid
      if (validMoves.size() == 0) return false;
      
    }
    
    // Now it should be a finite list of at least the move list
    for (List<Move> vm: validMoves) {
      // A complete list must not match a longer chain that is still possible. A chain cannot stop
      // early.
      if (allowPartial) continue;
      if (vm.size() != moves.size()) return false;
    }
    
    // If there are still moves remaining, then it is valid
    
    return rtn;
  }

  @Override
  public List<List<Move>> getValidMoves() {
    List<List<Move>> validMoves = new ArrayList<List<Move>>();
    
    // Examine all owner pieces for available jumps
    // Append all available jump moves to the list, if there are any
    for (int i=0; i < owners.length; i++) {
      List<List<Move>> moves = jumpsAvailable(i);
      for (List<Move> m : moves) {
        validMoves.add(m);
      }
    }
    // Jumps are mandatory: simple moves are listed only when no piece of the side to move can
    // capture.
    if (validMoves.size() > 0) return validMoves;
    
    // No jumps available, so just find basic moves
    for (int location = 0; location < owners.length; location++) {
      if (Math.signum(owners[location]) != Math.signum(turn)) continue; // skip empty spaces and wrong colors
      
      // Possible Moves for this piece:        Reverse Move:   For Black (turn == -1), Use Forward Move   For Red (turn == 1), Use Reverse move
      int[] diags = new int[]{ 7,9,-7,-9};    // 9  7            
      int king = 2;                           //  X              
      // Simple moves reuse the jump offsets: the midpoint toward a square two rows away is the
      // adjacent diagonal, which becomes the destination. Player 1 (turn -1) moves toward higher
      // indices.
      if (getLevel(""+(location+1)) > 1) king = 4;  // For kings, try all moves  // -7 -9            
      for (int i=0; i < king; i++) {
        // Calculate the Move Location
        int moveLocation = location - diags[i]*turn;           // Based on the color(turn), use the premade offsets to figure out a move location
        
        // Now, as far as the 1-D array goes, check if this piece already to the edge of the board
        int jumpLocation = (moveLocation+location + ((location%8 < 4 ) ? 1:0))/2;
        
        // If doesn't step off board, then move is valid 
        if (!doesWrap(location, jumpLocation) && owners[jumpLocation] == 0) {
          Move m1 = new Move(); 
            m1.setLocation((location+1)+"");
          Move m2 = new Move(); 
            m2.setLocation((jumpLocation+1)+""); 
          ArrayList<Move> m = new ArrayList<Move>();
          m.add(m1);
          m.add(m2);
          validMoves.add(m);
        }
      }
    }

    return validMoves;
  }

  /**
   * Performs the recursive check of all the moves to determine if a piece can jump
   * @param spot
   * @return
   */
  private List<List<Move>> jumpsAvailable(int spot) {
    List<List<Move>> validJumps = new ArrayList<List<Move>>();
    
    // Returns an empty list for empty squares and for the side not on move.
    if (Math.signum(owners[spot]) != Math.signum(turn)) return validJumps;  // No jumps for players that aren't whos turn it is
    
    // Possible Moves for this piece:        Reverse Move:   For Black (turn == -1), Use Forward Move   For Red (turn == 1), Use Reverse move
    int[] diags = new int[]{ 7,9,-7,-9};    // 9  7            
    int king = 2;                           //  X              
    if (getLevel(""+(spot+1)) > 1) king = 4;  // For kings, try all moves  // -7 -9            
    
    for (int i=0; i < king; i++) {
      // For jumps, first, this piece has to be next to a piece that is a different owner (look diagonals)
      //       4 5
      //      3 X 6
      //       2 1
      int moveLocation = spot - diags[i]*turn;       // Based on the color(turn), use the premade offsets to figure out a move location
      
      //Now, as far as the 1-D array goes, check if this piece already to the edge of the board
      if (doesWrap(spot, moveLocation)) continue;
      // The midpoint is the square being captured; it must hold the opposite sign, and the landing
      // square must be empty.
      int jumpLocation = (moveLocation+spot + ((spot%8 < 4 ) ? 1:0))/2;
      // If contains an opponent, then check on the other side to see if the move is valid
      if (Math.signum(owners[jumpLocation]) == -Math.signum(owners[spot]) &&
          // Finally, if the new position is empty, then a jump to there is possible
          moveLocation >= 0 && owners[moveLocation] == 0) {
        
        // Now fake the jump with the board, and see if there is a subsequent jump..        
        int jumped = owners[jumpLocation];
        // The jump is applied to owners only while recursing and is undone afterwards, so the
        // board is unchanged on return. The captured piece is cleared for the recursion, so it
        // can't be captured twice and the depth is bounded.
        owners[jumpLocation]  = 0;
        owners[moveLocation]  = owners[spot];
        owners[spot]          = 0;
        
        List<List<Move>> chain = jumpsAvailable(moveLocation);
        
        // Now undo the jump
        owners[spot]          = owners[moveLocation];
        owners[jumpLocation]  = jumped;
        owners[moveLocation]  = 0;
        
        // If not subsequent moves are possible, then the moveLocation is a valid move person
        if (chain.size() == 0) {
          ArrayList<Move> c = new ArrayList<Move>();
          Move m1 = new Move();
            m1.setLocation((spot+1)+"");
          Move m2 = new Move();
            m2.setLocation((moveLocation+1)+"");
          c.add(m1);
          c.add(m2);
          validJumps.add(c);
        } else {
          for (List<Move> c : chain) {
            Move m = new Move();
              m.setLocation((spot+1)+"");
            c.add(0, m);
            validJumps.add(c);
          }
        }
      } // End of Opponent Jump Check
    } // End of Jump Test Loop
    return validJumps;
  }
  
  /**
   * Checks to make sure two endpoints in the 1-D array make sense... if this were a 2-D array, the algorithm is easier
   * @param from
   * @param to
   * @return
   */
  private boolean doesWrap(int from, int to) {
    // Returns true when the two indices cannot be diagonal neighbours on the board because they
    // cross a row edge, or when either one is off the 32-entry array.
    boolean rtn = false;
    
    // First, if the column moved 3 spots left or 3 spots right, then that is a wrap      
    if (Math.abs (to%4 - from %4) == 3) rtn = true;
    
    // Next, if the row moved down 3, then that is a wrap
    if (Math.abs (to/8 - from/8) == 3) rtn = true;
    
    // Finally, test for out of bounds, 0- n
    if (from < 0 || to < 0) rtn = true;
    if (from >= owners.length || to >= owners.length) rtn = true;
        
    return rtn;
  }

  @Override
  public int getLevel(String location) {
    int spot = Integer.parseInt(location)-1;
    if (spot >=0 && spot < owners.length)
      return Math.abs(owners[spot]);
    else
      return 0;
  }

  @Override
  public String whoseTurn() {
    String rtn = "1";
    if (turn == 1) rtn = "2";
    return rtn;
  }
  
  @Override
  public boolean isGameOver() {
    List<List<Move>> moves = getValidMoves();
    if (moves.size() == 0) {
      winners.clear();
      
      // When the side to move has no moves, the other side wins. turn is flipped only to read that
      // side's name, then restored.
      turn  = turn * -1;
      String winner = whoseTurn();
      turn  = turn * -1;     
      winners.add(winner);
    }
    return moves.size() == 0;
  }

  @Override
  public List<String> getWinners() {
    return winners;
  }

  @Override
  public int[] requiredPlayers() {
    return new int[]{2,2};
  }

  @Override
  public List<String> getPlayablePositions() {
    List<String> locs = new ArrayList<String>();
    locs.add("1");
    locs.add("2");
    return locs;
  }
  
  @Override
  public List<String> getLocations() {
    List<String> positions = new ArrayList<String>();
    for (int i=1; i < 33; i++) positions.add(i+"");
    return positions;
  }

  @Override
  public void gameEvent(GameEvent event) {
    if (event.getEvent().equals("move")) {
        // The move is applied here before the base class handles the event. An invalid move is
        // rejected and leaves the board unchanged.
        makeMove(event.getMoves());
    }
    
    super.gameEvent(event);
  }

  @Override
  public void update(JSONObject gameState) {
    try {
      turn      = gameState.getInt("turn");
      
      JSONArray owners = gameState.getJSONArray("owners");
      // Copies the shorter length. Missing entries keep their old values and extra entries are
      // ignored.
      int ownerCount = Math.min(owners.length(), this.owners.length);
      for (int i=0; i < ownerCount; i++) this.owners[i] = owners.getInt(i);
      
      JSONArray playable = gameState.getJSONArray("playable");
      int playableCount = Math.min(playable.length(), this.playable.length);
      for (int i=0; i < playableCount; i++) {
        int play = playable.getInt(i);
        if (play == 0) this.playable[i] = false;
        else this.playable[i]           = true;
      }
      
      JSONObject scoring = gameState.getJSONObject("scoring");
      Iterator<String> scoreIDs = scoring.keys();
      while (scoreIDs.hasNext()) {
        String scoreID    = scoreIDs.next();
        JSONObject scoringEvent = scoring.getJSONObject(scoreID);
        int score               = scoringEvent.getInt("score");
        String desc             = scoringEvent.getString("description");
        
        ScoringEvent se = new ScoringEvent(score, desc);
        // Scoring entries are added or replaced, never removed.
        scoringEvents.put(scoreID, se);
      }
      
      super.update(gameState);  // Updates the move list and any other properties of the game state
    } catch (JSONException e) {
      System.err.println("Game Sync Failed");
    }
  }
  
  @Override
  public Collection<ScoringEvent> getScoringEvents() {
    return scoringEvents.values();
  }
  
  @Override
  public int getScore(Player p) {
    int score = 0;
    // Seat "2" plays side 1 and every other seat plays side -1. With the default scoring, 3 pieces
    // and 1 king score 3*10 + 20 = 50.
    int side  = p.playerSpotProperty().getValueSafe().equals("2")?1:-1;
    // Logic is easy for checkers.. just count the pieces and weight each by its scoring event
    for (int owner : owners) {
      // If the piece is on this player's side
      if (Math.signum(owner) == Math.signum(side)) {
        if (owner == side) score += scoringEvents.get("piece").score().intValue();     // For reg pieces
        else if (owner == side*2) score += scoringEvents.get("king").score().intValue();  // For king pieces
      }
    }
    
    return score;
  }

}
