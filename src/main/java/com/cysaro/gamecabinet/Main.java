package com.cysaro.gamecabinet;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class Main extends Application {

    public static void main(String[] args) {
        // launch blocks until the JavaFX application exits, and calls start on the JavaFX thread.
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) {
        primaryStage.setTitle("Game Cabinet");

        //Set the cleanup action when the program is exited.
        primaryStage.setOnCloseRequest(new Cleanup());

        //Start with the Lobby view
        primaryStage.setScene(new Scene(new Lobby(), 500, 500));

        primaryStage.show();
    }

    private class Cleanup implements EventHandler<WindowEvent> {
        //When the window is about to be closed, this disconnects the socket manager and exits.
        @Override
        public void handle(WindowEvent event) {
            //Close the connection and exit the JavaFX thread
            SocketManager sManager = SocketManager.getInstance();
            // Disconnecting comes before both exit calls, because System.exit ends the process and
            // nothing after it would run.
            sManager.disconnect();
            Platform.exit();

            //Then close the main thread
            System.exit(0);
        }
    }

}
