package com.cysaro.gamecabinet;

/*
 * ClientEventHandler.java:
 *
 *     ClientEventHandler's define callbacks to be invoked by CabinetEvents. Each ClientEventHandler
 *     carries the name of a "room" on the server, stored trimmed and in lower case.
 *
 *     Note: the default room is "".
 */
public abstract class ClientEventHandler<T>
{
    private String room ="";

    protected ClientEventHandler() {}

    public String getRoom() { return room; }

    /**
     * Null is rejected and leaves the room unchanged; otherwise " Games " is stored as "games".
     * Returns whether the room was set.
     */
    public boolean setRoom(String room) {
        boolean rtn = false;
        if (room != null)
        {
            room = room.trim().toLowerCase();
            this.room = room;
            rtn = true;
        }
        return rtn;
    }

    public abstract void handle(CabinetEvent event, T data);
}
