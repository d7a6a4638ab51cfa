// Stand-in for the Garrizo UI: a window that lists the arguments it was launched with and those
// that later launches send.
package org.garrizo.ui.application;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

public class GarrizoApplication extends Application {
    @Override
    public void start(Stage stage) {
        ListView<String> list = new ListView<>();
        list.getItems().add(String.join(" ", getParameters().getRaw()));
        ApplicationServer.setReceiver(args -> Platform.runLater(() -> list.getItems().add(String.join(" ", args))));
        stage.setTitle("Garrizo");
        stage.setScene(new Scene(list, 600, 300));
        stage.show();
    }
}
