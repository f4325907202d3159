/*
 * Builds the checkers play screen in JavaFX: an 8x8 GridPane of Space cells painted from an
 * American rules object, a top bar with two seat toggles and a Move button, and two PlayerGUI
 * panels stacked over the board. Clicks on numbered cells build a path of Move locations in the
 * observable moves list, and each appended step is checked by rules.isValidMove. Move wraps that
 * path in a "move" GameEvent and passes it to rules.gameEvent. The rules object reports back
 * through the GAME_EVENT, PLAYER_JOINED and PLAYER_LEFT listeners registered at the start of the
 * constructor, which repaint cells and refresh panels. Those listeners read playerGUIs, which is
 * filled only at the constructor's end, so such events must not fire before construction
 * completes.
 */
package com.cysaro.gamecabinet.game.checkers;

import com.cysaro.gamecabinet.CabinetEvent;
import com.cysaro.gamecabinet.ClientEventHandler;
import com.cysaro.gamecabinet.GameData;
import com.cysaro.gamecabinet.game.GameEvent;
import com.cysaro.gamecabinet.game.Move;
import com.cysaro.gamecabinet.game.Player;

import java.util.ArrayList;
import java.util.HashMap;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Circle;

public class GameArea extends BorderPane {
    private American rules;
    private GameData gameData;
    private HashMap<String, PlayerGUI> playerGUIs;
    private HashMap<String, ToggleButton> toggles;

    /**
     * Indexed by an owner's first digit; index 0, transparent, draws an empty cell.
     */
    Paint[] paintColors = new Paint[]{
            Color.TRANSPARENT, Color.RED, Color.WHITE
    };

    private GridPane board;
    
    /**
     * The path being built this turn, in click order; the Move button needs at least two entries.
     */
    private ObservableList<Move> moves;

    public GameArea(GameData gd){
    	super();
        rules = new American();
        moves = FXCollections.observableArrayList();
        gameData = gd;

        rules.addGameEventListener(CabinetEvent.GAME_EVENT,new ClientEventHandler<GameEvent>(){

            @Override
            public void handle(CabinetEvent id, GameEvent event) {
                update();
            }
        });
        rules.addGameEventListener(CabinetEvent.PLAYER_JOINED, new ClientEventHandler<GameEvent>(){

            @Override
            public void handle(CabinetEvent id, GameEvent event) {
            	// The panel is chosen by the joined player's seat string, "1" or "2"; getValueSafe
            	// turns a null seat into "", which has no panel entry.
            	playerGUIs.get(event.getPlayer().playerSpotProperty().getValueSafe()).update(event.getPlayer());
            }
        });
    	rules.addGameEventListener(CabinetEvent.PLAYER_LEFT, new ClientEventHandler<GameEvent>(){

    		@Override
    		public void handle(CabinetEvent id, GameEvent event) {
    			// Passing null makes that panel reset to a blank player and show its join controls
    			// again.
    			playerGUIs.get(event.getPlayer().playerSpotProperty().getValueSafe()).update(null);
    		}

    	});

        board = new GridPane();
        board.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID,null,new BorderWidths(1))));

        // Giving every row and column ALWAYS growth lets the board's cells stretch with the pane.
        for(int i = 0; i < 8; i ++){
            ColumnConstraints col = new ColumnConstraints();
            col.setHgrow(Priority.ALWAYS);
            board.getColumnConstraints().add(col);
            RowConstraints row = new RowConstraints();
            row.setVgrow(Priority.ALWAYS);
            board.getRowConstraints().add(row);
        }

        String[] gridColors = new String[]{"rgba(255,253,208, 0.9)","rgba(34,114,34,0.9)"};
        SpaceSelector selector = new SpaceSelector();
        int spaceLabel = 1;
        // Cells are visited row by row. Playability is asked by the raw 1-based cell index
        // i*8+j+1, but the label, which later serves as the cell's location for getOwner and Move,
        // is a running count of playable cells: if the first playable cell is index 2 (row 0,
        // column 1), its label is "1". Unplayable cells get an empty label and no click handler.
        for(int i =0; i < 8; i++){
            for(int j = 0; j < 8; j++){
                String label = ""+spaceLabel;
                if(!rules.isPlayable(""+(i*8+j+1))){
                    label = "";
                } else {
                    spaceLabel++;
                }
                Space s = new Space(label);
                // (i+j)%2 alternates the two fills like a chessboard, and the label text takes the
                // opposite fill so it stands out.
                s.setStyle(String.format("-fx-background-color:%s;-fx-padding:2px,3px;",gridColors[(i+j)%2]));
                s.space.setStyle(String.format("-fx-text-fill:%s;-fx-font-size:10;",gridColors[(i+j+1)%2]));
                String owner = rules.getOwner(label);
                if(!owner.isEmpty()){
                    // Owners are digit strings, and subtracting '0' gives the paint index:
                    // "1" paints RED and "2" paints WHITE. Only owners starting with 0, 1 or 2
                    // fall inside paintColors.
                    int color = owner.charAt(0) - '0';
                    s.piece.setFill(paintColors[color]);
                }
                if(!label.isEmpty()){
                    s.setOnMouseClicked(selector);
                }
                board.getChildren().add(s);
                // Column j, row i, matching the row-major loop.
                GridPane.setConstraints(s,j,i);
            }
        }

        toggles = new HashMap<String, ToggleButton>();

        HBox topBar = new HBox();
        topBar.prefWidthProperty().bind(maxWidthProperty());
        ToggleButton p1 = new ToggleButton("Player 1");
        p1.selectedProperty().set(true);
        toggles.put("1", p1);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        Button move = new Button("Move");
        move.setOnAction(event -> {
            if(moves.size() > 1) {
                //package moves
                PlayerGUI p = playerGUIs.get(rules.whoseTurn());
                // The event gets its own copy so that clearing moves just below does not empty the
                // list it carries.
                ArrayList<Move> ms = new ArrayList<>();
                for(Move m: moves){
                    ms.add(m);
                }
                GameEvent e = new GameEvent("move", p.getPlayer(), ms);
                // Clearing before rules.gameEvent empties the path and, through the binding below,
                // disables Move before any repaint the rules trigger.
                moves.clear();
                rules.gameEvent(e);
            }
        });
        // Keeps the button disabled under the same two-entry threshold the handler checks.
        move.disableProperty().bind(Bindings.size(moves).lessThan(2));
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        ToggleButton p2 = new ToggleButton("Player 2");
        p2.selectedProperty().set(true);
        toggles.put("2", p2);
        topBar.getChildren().addAll(p1,spacer,move,spacer2, p2);
        setTop(topBar);

        StackPane centerOverlay = new StackPane();
        centerOverlay.getChildren().add(board);
        setCenter(centerOverlay);

        playerGUIs = new HashMap<String, PlayerGUI>();
        PlayerGUI p1gui = new PlayerGUI("1", this);
        p1gui.setPadding(new Insets(10,10,10,10));
        // Each panel may take at most a quarter of this pane's height and half its width.
        p1gui.maxHeightProperty().bind(heightProperty().divide(4));
        p1gui.maxWidthProperty().bind(widthProperty().divide(2));
        p1gui.setStyle("-fx-background-color:rgba(254,0,0,0.8);");
        StackPane.setAlignment(p1gui,Pos.TOP_LEFT);

        // An empty or null name means the seat was vacated: the player leaves the rules and the
        // panel reappears for a new join; any other name hides the panel.
        p1gui.getPlayer().nameProperty().addListener((o,ov,nv) -> {
        	//player has been removed.
        	if(nv == null || nv.isEmpty()){
        		rules.playerLeave(p1gui.getPlayer());
        		togglePlayerGUI("1", true);
        	} else {
        		togglePlayerGUI("1", false);
        	}
        });

        // Bidirectional, so the toggle shows or hides the panel, and visibility changes made
        // elsewhere flip the toggle.
        p1.selectedProperty().bindBidirectional(p1gui.visibleProperty());

        PlayerGUI p2gui = new PlayerGUI("2", this);
        p2gui.setPadding(new Insets(10,10,10,10));
        p2gui.maxHeightProperty().bind(heightProperty().divide(4));
        p2gui.maxWidthProperty().bind(widthProperty().divide(2));
        p2gui.setStyle("-fx-background-color:rgba(254,254,254, 0.8);");
        StackPane.setAlignment(p2gui,Pos.TOP_RIGHT);

        p2gui.getPlayer().nameProperty().addListener((o,ov,nv) -> {
        	//player has been removed.
        	if(nv == null || nv.isEmpty()){
        		rules.playerLeave(p2gui.getPlayer());
        		togglePlayerGUI("2", true);
        	} else {
        		togglePlayerGUI("2", false);
        	}
        });

        p2.selectedProperty().bindBidirectional(p2gui.visibleProperty());

        playerGUIs.put("1", p1gui);
        playerGUIs.put("2", p2gui);
        p1gui.prefHeightProperty().bind(centerOverlay.heightProperty());
        // Added after the board so the panels draw on top of it at their corner alignments.
        centerOverlay.getChildren().addAll(p1gui, p2gui);
    }

    private void togglePlayerGUI(String position, boolean visible) {
        PlayerGUI pg = playerGUIs.get(position);
        pg.setVisible(visible);
    }

    public American getGame() {
        return rules;
    }

    /**
     * Repaints from rules state: for each cell, its selection is cleared and its piece fill is set
     * from the owner of its label, with no owner giving index 0; both panels are then refreshed
     * from rules.getPlayer. The cast relies on the board holding only Space children.
     */
    public void update(){
        //update all the grid spaces
        ObservableList<Node> spaces = board.getChildren();
        for(Node n: spaces){
            Space s = (Space)n;
            s.selected.set(false);
            String owner = rules.getOwner(s.space.getText());
            int paintColor = 0;
            if(!owner.isEmpty()) {
                paintColor = owner.charAt(0) - '0';
            }
            s.piece.setFill(paintColors[paintColor]);
        }
        //update the players
        playerGUIs.get("1").update(rules.getPlayer("1"));
        playerGUIs.get("2").update(rules.getPlayer("2"));
    }

    /**
     * Repaints on any event and reports it handled by returning true.
     */
    public boolean handleGameEvent(GameEvent ge) {
    	update();
        return true;
    }

    /**
     * One board cell: its label text is the space number used as a move location (empty on
     * unplayable cells), the circle shows the occupant's color, and selected marks it as part of
     * the path.
     */
    private class Space extends BorderPane{
        public Label space;
        public Circle piece;
        public BooleanProperty selected;
        private final Background selectedBackground = new Background(new BackgroundFill(Color.NAVY, CornerRadii.EMPTY, Insets.EMPTY));
        private Background oldBackground = null;

        public Space(String label){

            selected = new SimpleBooleanProperty();

            // The listener fires only on a change, so the prior background is saved once per
            // selection and restored on deselect.
            selected.addListener((o,ov,nv) -> {
                if(nv){
                    oldBackground = getBackground();
                    setBackground(selectedBackground);
                }else {
                    setBackground(oldBackground);
                    oldBackground = null;
                }

            });

            space = new Label(label);
            setTop(space);
            piece = new Circle();
            piece.setFill(Color.TRANSPARENT);
            // The radius tracks a third of the cell's smaller side, so the piece's diameter is two
            // thirds of it; in a 60x45 cell the radius is 15.
            piece.radiusProperty().bind(Bindings.min(widthProperty(),heightProperty()).divide(3));
            BorderPane.setAlignment(piece, Pos.CENTER);
            setCenter(piece);
        }
    }

    /**
     * Click handler shared by all numbered cells; it edits the moves path.
     */
    private class SpaceSelector implements EventHandler<MouseEvent>{

        @Override
        public void handle(MouseEvent event) {

        	Player currentTurn = rules.getPlayer(rules.whoseTurn());
        	// Clicks are ignored unless the player on turn has the local location.
        	if(!currentTurn.locationProperty().getValueSafe().contentEquals(Player.LOCATION_LOCAL)){
        		return; //not your turn so you can't move.
        	}

            Space s = (Space) event.getSource();
            Move m = new Move();
            m.setLocation(s.space.getText());
            //check if in the moves Observable
            int found = -1;
            for(int i = 0; i < moves.size();i++){
                Move mo = moves.get(i);
                if(mo.location().equals(m.location())){
                    found = i;
                    break;
                }
            }
            // Clicking a cell already in the path cuts the path from that point: with moves
            // "5","9","14", clicking 9 deselects 9 and 14 and leaves only "5". Each removal shifts
            // the rest down, so found stays the index to remove.
            if(found >= 0){
                while(found < moves.size()) {
                    String loc = moves.get(found).location();
                    ObservableList<Node> spaces = board.getChildren();
                    for (Node n : spaces) {
                        Space space = (Space) n;
                        if (space.space.getText().equals(loc)) {
                            space.selected.set(false);
                        }
                    }
                    moves.remove(found);
                }
            } else {
                // Otherwise the cell is appended tentatively and the whole path is validated with
                // isValidMove(moves, true); a rejected step is removed again and the cell stays
                // unselected.
                moves.add(m);
                if(rules.isValidMove(moves,true)) {
                    s.selected.set(true);
                } else {
                    moves.remove(moves.size() - 1);
                }
            }

        }
    }
}
