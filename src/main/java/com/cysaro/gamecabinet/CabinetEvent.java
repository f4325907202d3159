/*
 * Lists the events a cabinet subscriber can observe, each paired with its wire text. toEvent
 * matches text case-insensitively against every constant's toString and falls back to
 * INVALID_EVENT when none matches.
 */
package com.cysaro.gamecabinet;

 /*
  * CabinetEvent.java:
  *
  *    An enumeration of events that may be observed by subscribers to the cabinet.
  */
 public enum CabinetEvent
 {
     ROOM_ENTER("room:enter"), ROOM_EXIT("room:exit"),
     PLAYER_JOINED("game:playerJoin"), PLAYER_LEFT("game:playerLeave"),
     GAME_CREATE("game:create"), GAME_STATUS("game:status"), GAME_EVENT("game:event"),
     INVALID_EVENT("cabinet:invalid");

     private String textRep;
     private CabinetEvent(String rep) { textRep = rep; }

     @Override
     public String toString() { return textRep; }

     public static CabinetEvent toEvent(String event)
     {
         for(CabinetEvent evt : CabinetEvent.values())
         {
             // Case-insensitive, so "GAME:CREATE" still yields GAME_CREATE.
             if (event.equalsIgnoreCase(evt.toString()))
                 return evt;
         }

         return INVALID_EVENT;
     }
 }
