/*
 * Builds the lobby screen: a connection panel on top, a table of server games in the middle and
 * buttons to create or enter a game below. Through the SocketManager singleton it joins the lobby
 * and games rooms and listens for game creation and status events. Each event either appends a new
 * GameData row or refreshes the existing one, found by id in a map that holds the same objects as
 * the table's list. Creating a game either asks the server to make one or opens a local Arena
 * window. Entering a game opens an Arena for the selected row, and a list of open ids stops the
 * same game being opened twice.
 */
package com.cysaro.gamecabinet;

import com.cysaro.gamecabinet.game.Arena;
import com.cysaro.gamecabinet.game.Game;
import com.cysaro.gamecabinet.game.checkers.American;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Pair;

import org.json.JSONException;

/*
 * Lobby.java:
 *
 *     Lobby handles scheduling games and prompting the player to join/start games as
 *     well as showing the connection to the game server.
 *
 *     Lobby extends from BorderPane and registers itself as an observer
 *     of game creation and status updates.
 *
 */
public class Lobby extends BorderPane
{
    private ServerConnection connection;
    /**
     * Keyed by game id and holding the same GameData objects as games, so updating an entry found
     * here also updates the table row bound to it.
     */
    private HashMap<String, GameData> rooms; // cheat way to find games
    /**
     * Backing list of the games table; LobbyGameUpdater appends to it and PlayGame reads it by the
     * selected index.
     */
    private ObservableList<GameData> games;
    private TableView<GameData> tv;
    private ObservableList<String> availableGames;
    /**
     * Maps a game name to its variant names, here Checkers to [American].
     */
    private HashMap<String, ObservableList<String>> variants;
    /**
     * Keyed as "Game/Variant"; CreateGame builds the same key from its two pickers to read the
     * scoring events, so the keys must match.
     */
    private HashMap<String, Game> defaultGameStates;
    /**
     * Ids of the games this client has open in an Arena window from PlayGame; an id is added on
     * entry and removed when its window closes.
     */
    private List<String> inGames = new ArrayList<String>();

    public Lobby()
    {
        games = FXCollections.observableArrayList();
        rooms = new HashMap<String, GameData>();
        availableGames = FXCollections.observableArrayList();
        variants = new HashMap<String, ObservableList<String>>();
        defaultGameStates = new HashMap<String, Game>();

        // Build the list of available games. Yes, checkers is the only option now.
        availableGames.add("Checkers");

        ObservableList<String> v = FXCollections.observableArrayList();
        v.add("American");
        variants.put("Checkers", v);

        // load in the default game states, these are used to populate the scoring events.
        defaultGameStates.put("Checkers/American", new American());

        // The connection panel sits at the top of the lobby; its Connect button drives
        // SocketManager.
        connection = new ServerConnection();
        setTop(connection);

        tv = createGamesView();
        tv.setItems(games);
        setCenter(tv);

        HBox buttons = new HBox();
        Button play = new Button("Enter Game");
        play.setOnAction(new PlayGame());
        Button create = new Button("New Game...");
        create.setOnAction(new CreateGame());
        buttons.getChildren().addAll(create, play);
        setBottom(buttons);

        // The updater's room is set to "games", the same room entered just below, and it is
        // registered for GAME_CREATE and GAME_STATUS only.
        SocketManager sManager = SocketManager.getInstance();
        LobbyGameUpdater lgu = new LobbyGameUpdater();
        lgu.setRoom("games");
        sManager.enterRoom("lobby");
        sManager.enterRoom("games");
        sManager.onGameDataEvent(new CabinetEvent[]{CabinetEvent.GAME_CREATE, CabinetEvent.GAME_STATUS}, lgu);
    }

    /**
     * Cells read GameData through PropertyValueFactory, which looks for a method such as
     * ratioProperty() for "ratio", so each entry in methods must match a property method on
     * GameData.
     */
    private TableView<GameData> createGamesView()
    {
        TableView<GameData> tv = new TableView<>();

        // setup columns:
        String[] labels = new String[]{"Name", "Game", "Players", "Observers"};
        String[] methods = new String[]{"name", "game", "ratio", "observers"};
        int[] weights = new int[]{2, 6, 6, 6};
        for (int i = 0; i < labels.length; i++)
        {
            TableColumn<GameData, String> col = new TableColumn<>(labels[i]);
            col.setMinWidth(50);
            // Preferred width is the table width divided by the column's weight, but never below
            // 50: in a 600-pixel table Name gets 300 and each other column 100.
            col.prefWidthProperty().bind(tv.widthProperty().divide(weights[i]));
            col.setCellValueFactory(new PropertyValueFactory<>(methods[i]));
            tv.getColumns().add(col);

            // every column except Name is center aligned.
            if (i != 0) col.setStyle("-fx-alignment:center;");
        }

        return tv;
    }

    /**
     * Opens a non-modal dialog asking for a title, game and variant, and lists the scoring events
     * for the first game and variant. The list is built once, from the selection at the moment the
     * dialog opens.
     */
    private class CreateGame implements EventHandler<ActionEvent>
    {
        @Override
        public void handle(ActionEvent event)
        {
            SocketManager sManager = SocketManager.getInstance();
            Dialog<Pair<String, String>> dialog = new Dialog<>();
            // The ButtonData values only place the buttons in the bar; the result converter tells
            // them apart by identity.
            ButtonType localGame = new ButtonType("Local", ButtonBar.ButtonData.OTHER);
            ButtonType serverGame = new ButtonType("Remote", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialog.getDialogPane().getButtonTypes().addAll(cancel, localGame, serverGame);

            HBox gameContent = new HBox();
            VBox gameEntry = new VBox();
            Label gameName = new Label("Game Title:");
            TextField gameEdit = new TextField();
            Label gameLabel = new Label("Game:");
            ChoiceBox<String> gamePicker = new ChoiceBox<>(availableGames);
            gamePicker.getSelectionModel().selectFirst();
            Label variantLabel = new Label("Variant: ");
            // The list is always the Checkers variants, whatever game is picked.
            ChoiceBox<String> variantPicker = new ChoiceBox<>(variants.get("Checkers")); // TODO: when multiple games come in, this probably needs to change
            variantPicker.getSelectionModel().selectFirst();

            gameEntry.getChildren().addAll(gameName, gameEdit, gameLabel, gamePicker, variantLabel, variantPicker);
            VBox scoring = new VBox();
            scoring.setPadding(new Insets(5, 5, 5,5));
            Label scoreLabel = new Label("Scoring");
            scoreLabel.setPadding(new Insets(5, 5, 5, 5));
            scoreLabel.setFont(Font.font(scoreLabel.getFont().getName(), FontWeight.BOLD, 14));
            scoreLabel.setAlignment(Pos.CENTER);
            scoring.getChildren().add(scoreLabel);

            // Builds "Checkers" + "/" + "American" = "Checkers/American", the key used in
            // defaultGameStates.
            String gs = gamePicker.getSelectionModel().getSelectedItem() + "/";
            gs += variantPicker.getSelectionModel().getSelectedItem();
            Collection<ScoringEvent> events = defaultGameStates.get(gs).getScoringEvents();

            for(ScoringEvent se : events)
            {
                HBox scoringEvent = new HBox();
                Label ev = new Label(se.description().getValueSafe() + ":");
                Label evScore = new Label(se.score().intValue() + "");
                scoringEvent.getChildren().addAll(ev, evScore);
                scoring.getChildren().add(scoringEvent);
            }
            gameContent.getChildren().addAll(gameEntry, scoring);
            dialog.getDialogPane().setContent(gameContent);

            // lookupButton finds the nodes the pane created for the button types added above, so
            // it has to run after addAll.
            Node lg = dialog.getDialogPane().lookupButton(localGame);
            lg.setDisable(true);
            Node sg = dialog.getDialogPane().lookupButton(serverGame);
            sg.setDisable(true);

            // enable the buttons once the title is edited; remote also needs a connection.
            gameEdit.textProperty().addListener((observable, oldValue, newValue) ->
            {
                // Any edit enables Local, even one that empties the field; Remote is enabled only
                // if a connection exists when the text changes, and nothing disables either button
                // again.
                lg.setDisable(false);
                if (sManager.isConnected())
                    sg.setDisable(false);
            });

            // Runs for whichever button closes the dialog. Cancel falls through both branches, and
            // the converter always returns null, so the dialog's result is never used.
            dialog.setResultConverter(dialogButton ->
            {
                // for now the only type is checkers american with an id of checkers
                // eventually this will have to be based off of what's currently selected
                // in the game dropdown box.

                final String name = gameEdit.textProperty().getValueSafe().trim();

                if (dialogButton == serverGame)
                {
                    // Nothing is added to the table here; rows come only from LobbyGameUpdater.
                    sManager.createGame(name, "checkers", "american");
                }
                else if (dialogButton == localGame)
                {
                    // A local game gets the id "local" and is added neither to inGames nor to the
                    // table, so several local windows can be open at once.
                    GameData gd = new GameData();
                    gd.gameProperty().set("Checkers");
                    gd.nameProperty().set(name);
                    gd.idProperty().set("local");
                    Stage gameStage = new Stage();
                    gameStage.setTitle(gd.game());

                    Scene sc = new Scene(new Arena(gd), 500, 500);
                    gameStage.setScene(sc);
                    gameStage.show();

                    gameStage.setOnCloseRequest(new EventHandler<WindowEvent>()
                    {
                        @Override
                        public void handle(WindowEvent event)
                        {
                            // Closing the window leaves the room named by the game's id, here
                            // "local".
                            SocketManager.getInstance().exitRoom(gd.id());
                        }
                    });
                }

                return null;
            });

            dialog.show();
        }
    }

    /**
     * Opens an Arena window for the selected table row. With no selection the index is -1 and
     * nothing happens.
     */
    private class PlayGame implements EventHandler<ActionEvent>
    {
        @Override
        public void handle(ActionEvent event)
        {
            int selectedGame = tv.getSelectionModel().getSelectedIndex();

            if (selectedGame >= 0)
            {
                GameData gd = games.get(selectedGame);
                // Refuses a second window for a game id this client already has open.
                if (inGames.contains(gd.id()))
                {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Nope");
                    alert.setHeaderText("Already in game");
                    alert.setContentText("You may only join the game once.");
                    alert.show();
                    return;
                }

                // Recorded before the window opens; the close handler removes it so the game can
                // be entered again.
                inGames.add(gd.id());
                Stage gameStage = new Stage();
                gameStage.setTitle(gd.game());

                Scene sc = new Scene(new Arena(gd), 500, 500);
                gameStage.setScene(sc);
                gameStage.show();
                gameStage.setOnCloseRequest(new EventHandler<WindowEvent>()
                {
                    @Override
                    public void handle(WindowEvent event)
                    {
                        inGames.remove(gd.id());
                        SocketManager.getInstance().exitRoom(gd.id());
                    }
                });
            }
        }
    }

    /**
     * Merges server game events into the table. An unknown id adds the received object as a new
     * row, and a known id copies the received fields into the existing row so its bound cells
     * refresh in place.
     */
    private class LobbyGameUpdater extends ClientEventHandler<GameData>
    {
        @Override
        public void handle(CabinetEvent event, GameData data)
        {
            if (event == CabinetEvent.GAME_CREATE || event == CabinetEvent.GAME_STATUS)
            {
                GameData source = rooms.get(data.id());
                if (source == null)
                {
                    // The received object itself becomes both the row and the map entry, so later
                    // updates change it directly.
                    games.add(data);
                    rooms.put(data.id(), data);
                }
                else
                {
                    try
                    {
                        // Copies fields by way of JSON. toJSON omits gamestate, so the existing
                        // row keeps its previous game state. If parse throws, fields set before
                        // the failure stay updated and the error is only printed.
                        source.parse(data.toJSON());
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
