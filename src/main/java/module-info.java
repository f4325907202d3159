/*
 * module-info.java:
 *
 * Declares the modules the application uses and the packages it exports and opens.
 */
module com.cysaro.gamecabinetv1 
{

    requires javafx.controls;
    requires javafx.fxml;
    requires org.controlsfx.controls;
    requires org.json;
    requires socket.io.client;
    requires engine.io.client;

    exports com.cysaro.gamecabinet;
    // FXML needs reflective access; only com.cysaro is opened, not the exported package.
    opens com.cysaro to javafx.fxml;
}
