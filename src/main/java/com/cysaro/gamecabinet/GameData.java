/*
 * Holds one server game room as JavaFX properties so table cells and views can bind to it. parse
 * copies the fields of a JSONObject into the existing properties, so anything bound to this object
 * updates in place, and toJSON writes them back out. The ratio property is bound to the two player
 * counts and recomputes whenever either one changes. The game state is kept as a raw JSONObject
 * and is replaced only when the input carries one.
 */
package com.cysaro.gamecabinet;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * GameData.java:
 *
 *     GameData is a simple wrapper class for a JSONObject to obtain properties
 *     to represent a room in the server that contains a game.
 *
 *     The JSONObject is expected to provide all of the fields declared in this
 *     class.
 *
 */
public class GameData
{
    private StringProperty name;
    private StringProperty game;
    private StringProperty uuid;
    private IntegerProperty numPlayers;
    private IntegerProperty maxPlayers;
    private IntegerProperty observers;
    private ReadOnlyStringWrapper fractionString;
    private JSONObject gameState;

    public GameData()
    {
        name = new SimpleStringProperty();
        game = new SimpleStringProperty();
        uuid = new SimpleStringProperty();
        observers = new SimpleIntegerProperty();
        numPlayers = new SimpleIntegerProperty();
        maxPlayers = new SimpleIntegerProperty();
        fractionString = new ReadOnlyStringWrapper();
        // Because the wrapper is bound, it cannot be set directly; with 3 players of 4 it reads "3
        // / 4".
        fractionString.bind(Bindings.concat(numPlayers, " / ", maxPlayers));

        gameState = new JSONObject();
    }

    /**
     * Throws JSONException when a key that parse requires is missing or has the wrong type.
     */
    public GameData(JSONObject data) throws JSONException
    {
        this();
        parse(data);
    }

    public StringProperty nameProperty() { return name; }
    public StringProperty gameProperty() { return game; }
    public StringProperty idProperty() { return uuid; }
    public IntegerProperty numPlayersProperty() { return numPlayers; }
    public IntegerProperty maxPlayersProperty() { return maxPlayers; }
    public ReadOnlyStringWrapper ratioProperty() { return fractionString; }
    public IntegerProperty observersProperty() { return observers; }

    public String name() { return name.get(); }
    public String game() { return game.get(); }
    public String id() { return uuid.get(); }
    public int numPlayers() { return numPlayers.get(); }
    public int maxPlayers() { return maxPlayers.get(); }
    public int numObservers() { return observers.get(); }

    public JSONObject gameState() { return gameState; }


    /**
     * Requires name, id, observers and a numplayers array of [current, max]; game is optional and
     * keeps its previous value when absent. Fields are set in order, so a failure partway leaves
     * the earlier ones already updated. Returns this so a call can be chained.
     */
    public GameData parse(JSONObject data) throws JSONException
    {
        name.set(data.getString("name"));
        if (data.has("game"))
            game.set(data.getString("game"));
        uuid.set(data.getString("id"));
        observers.set(data.getInt("observers"));
        JSONArray arr = data.getJSONArray("numplayers");
        numPlayers.set(arr.getInt(0));
        maxPlayers.set(arr.getInt(1));

        // A missing or non-object gamestate is ignored and the previous game state is kept.
        try
        {
            gameState = data.getJSONObject("gamestate");
        }
        catch(JSONException je) {}

        return this;
    }

    /**
     * gamestate is not written, so passing this output to parse leaves the target's game state
     * unchanged.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject rtn = new JSONObject();

        rtn.put("name", name.get());
        rtn.put("game", game.get());
        rtn.put("id", uuid.get());
        rtn.put("observers", observers.get());
        JSONArray arr = new JSONArray();
        arr.put(numPlayers.get());
        arr.put(maxPlayers.get());
        rtn.put("numplayers", arr);

        // TODO: handle game state.

        return rtn;
    }

    @Override
    public String toString()
    {
        // Falls back to "{}" when serialisation throws.
        String rtn = "{}";
        try
        {
            rtn = toJSON().toString();
        }
        catch(JSONException je) {}
        return rtn;
    }
}
