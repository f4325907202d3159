/*
 * Shows a server address field, prefilled with a default, and a Connect button. Pressing Connect
 * passes the field's text to the SocketManager singleton as its URI and then connects. A malformed
 * URI or a failed connection is only printed as a stack trace; the panel itself shows no error.
 */
package com.cysaro.gamecabinet;

import java.net.ConnectException;
import java.net.URISyntaxException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

/*
 * ServerConnection.java:
 *
 * The ServerConnection panel takes a server address and attempts to establish a
 * connection with the server through the SocketManager.
 */
public class ServerConnection extends BorderPane
{
    private TextField ipaddr;
    private Button connectButton;
    private SocketManager sManager;

    // default server address shown in the text field.
    private final String connectionHost= "http://127.0.0.1";
    private final String connectionPort = "8001";

    public ServerConnection()
    {
        Label connection = new Label("Server IP Address:");
        // The default text joins the host and port with a colon; the user can edit it before
        // connecting.
        ipaddr = new TextField(connectionHost + ":" + connectionPort);
        connectButton = new Button("Connect");
        connectButton.setOnAction(new ConnectionAttempt());

        setTop(connection);
        setRight(connectButton);
        setCenter(ipaddr);
    }

    private class ConnectionAttempt implements EventHandler<ActionEvent>
    {
        @Override
        public void handle(ActionEvent event)
        {
            sManager = SocketManager.getInstance();

            try
            {
                // If uri throws, connect is skipped. The URI is set again before every attempt, so
                // an edited address takes effect on the next click.
                sManager.uri(ipaddr.getText());
                sManager.connect();
            }
            catch(URISyntaxException ue)
            {
                ue.printStackTrace();
            }
            catch (ConnectException ce)
            {
                ce.printStackTrace();
            }
        }
    }
}
