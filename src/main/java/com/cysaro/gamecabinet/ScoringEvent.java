package com.cysaro.gamecabinet;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * ScoringEvent.java:
 *
 *     ScoringEvent pairs a score value with a description of what earns it.
 *
 *     The JSONObject contains an integer score and the description of the
 *     score event using keys "score", and "description", respectively.
 */
public class ScoringEvent
{
    private IntegerProperty score;
    private StringProperty description;

    public ScoringEvent()
    {
        score = new SimpleIntegerProperty();
        description = new SimpleStringProperty();
    }

    public ScoringEvent(int scoreValue, String descriptionText)
    {
        this();
        score.set(scoreValue);
        description.set(descriptionText);
    }

    public IntegerProperty score() { return score; }

    public StringProperty description() { return description; }

    /**
     * Both keys are read before anything is set, so a missing or mistyped key throws JSONException
     * and leaves the object unchanged.
     */
    public ScoringEvent(JSONObject obj) throws JSONException
    {
        this();

        int score = obj.getInt("score");
        String desc = obj.getString("description");
        this.score.set(score);
        description.set(desc);
    }

    /**
     * Uses the same keys the JSON constructor reads, so the output can be parsed back.
     */
    public JSONObject toJSON() throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("score", score.get());
        obj.put("description", description.get());

        return obj;
    }

    /**
     * Returns "{}" if serialization fails.
     */
    @Override
    public String toString()
    {
        String rtn = "{}";

        try
        {
            rtn = toJSON().toString();
        } catch (JSONException e) {}

        return rtn;
    }
}
