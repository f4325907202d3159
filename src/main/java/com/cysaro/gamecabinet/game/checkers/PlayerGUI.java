/*
 * Builds the panel for one seat, "1" or "2", around a Player it owns: the player's name label and
 * score on top, and a name field with Install AI and Join Game buttons in the center. Join Game
 * names the owned player and hands it to the area's rules with playerJoin. Install AI loads a
 * Player subclass from a .class or .jar file, attaches it with setAI and copies its name into the
 * field, so joining still takes a click. GameArea calls update to mirror rules state into the
 * owned player, and that work is queued on the JavaFX thread.
 */
package com.cysaro.gamecabinet.game.checkers;

import com.cysaro.gamecabinet.game.Player;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public class PlayerGUI extends BorderPane {

    /**
     * Shared by every jar load from this panel: each jar's URL is appended, so classes from
     * earlier jars stay reachable, with PlayerGUI's own loader as parent.
     */
    private final MyClassloader classLoader = new MyClassloader(new URL[]{}, getClass().getClassLoader());

    private GameArea area;
    /**
     * The same Player object for the panel's lifetime; update copies into it, which keeps the name
     * label binding and GameArea's name listener attached.
     */
    private Player p;
    private String playerPosition;
    private Label name, score;
    private TextField nameEntry;
    private VBox layout;


    public PlayerGUI(String position, GameArea game){
        super();
        area = game;
        playerPosition = position;
        p = new Player();
        p.playerSpotProperty().set(position);
        p.locationProperty().set(Player.LOCATION_LOCAL);
        VBox playerPanel = new VBox();
        name = new Label("Name:");
        name.setPadding(new Insets(5,5,0,5));
        name.textProperty().bind(p.nameProperty());
        Label scoreText = new Label("Score: ");
        // Read once here; later scores come from update.
        score = new Label(""+area.getGame().getScore(p));
        HBox scoringPanel = new HBox();
        scoringPanel.getChildren().addAll(scoreText,score);
        playerPanel.getChildren().addAll(name,scoringPanel);
        setTop(playerPanel);

        nameEntry = new TextField();
        HBox buttonWrap = new HBox();
        Button installAI = new Button("Install AI...");
        Button joinGame = new Button("Join Game");
        buttonWrap.getChildren().addAll(installAI,joinGame);

        installAI.setOnAction(new Loader());
        joinGame.setOnAction(new Joiner());

        layout = new VBox();
        layout.getChildren().addAll(nameEntry, buttonWrap);
        layout.setPadding(new Insets(0,5,0,5));
        layout.setAlignment(Pos.CENTER_LEFT);
        setCenter(layout);
    }

    public Player getPlayer(){
        return p;
    }

    public void update(Player p){
    	update(p,true);
    }

    public void update(Player p, boolean join) {
    	// Queued with Platform.runLater, so the change runs later on the JavaFX application
    	// thread, not inside the caller.
    	Platform.runLater(new Runnable(){

			@Override
			public void run() {
				// A null player empties the seat: a blank local player for this seat is copied in,
				// the join controls are put back and shown, and the score is read for the blank
				// player.
				if(p == null){
		            Player blank = new Player();
		            blank.playerSpotProperty().set(playerPosition);
		            blank.locationProperty().set(Player.LOCATION_LOCAL);
		            PlayerGUI.this.p.update(blank);
		            PlayerGUI.this.setCenter(layout);
		            layout.setVisible(true);
		            score.setText("" + area.getGame().getScore(blank));
		        } else {
		            PlayerGUI.this.p.update(p);
		            score.setText("" + area.getGame().getScore(p));
		        }
			}

    	});
    }

    private class Loader implements EventHandler<ActionEvent>{

         @Override
        public void handle(ActionEvent evt) {
            FileChooser fc = new FileChooser();
            fc.setTitle("Load AI...");
            // Null when the dialog is cancelled, which skips loading.
            File file = fc.showOpenDialog(getScene().getWindow());
            try {
            if(file != null){
                URL url = file.toURI().toURL();
                URL[] urls = new URL[]{url};
                // A fresh loader per file; the one-argument constructor makes the system class
                // loader its parent.
                PluginClassLoader cl = new PluginClassLoader(urls);
                Player ai = cl.loadAIPlugin(file);
                if (ai == null) return;
                // The AI's name fills the field so Join Game uses it.
                nameEntry.setText(ai.nameProperty().getValueSafe());
                p.setAI(ai);
            }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    private class PluginClassLoader extends URLClassLoader {
        public PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
        public PluginClassLoader(URL[] urls) {
            super(urls);
        }
        public Player loadAIPlugin(File file) throws ClassNotFoundException{
            // A bare .class file is defined from its bytes, which name its package, and is then
            // loaded by its simple name, so "Bot.class" gives "Bot". That name is searched under
            // the packages this loader knows.
            if(file.getName().endsWith(".class")){
                try {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    defineClass(null, bytes, 0, bytes.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return loadAIPlugin(file.getName().substring(0,file.getName().length()-6));
            }
            Class<?> aiClass = null;
            JarFile jarFile = null;
            try {
                // Jar branch: each .class entry's path becomes a binary name, "com/x/Bot.class"
                // giving "com.x.Bot", and is loaded and initialized through the shared
                // classLoader, not this one. If several classes extend Player, the last one
                // enumerated is kept.
                jarFile = new JarFile(file.getAbsolutePath());
                Enumeration<JarEntry> e = jarFile.entries();
                classLoader.addURL(file.toURI().toURL());

                while (e.hasMoreElements()) {
                    JarEntry je = e.nextElement();
                    if(je.isDirectory() || !je.getName().endsWith(".class")) continue;
                    String className = je.getName().substring(0, je.getName().length()-6);
                    className = className.replace('/', '.');
                    Class<?> c = Class.forName(className, true, classLoader);
                    if (Player.class.isAssignableFrom(c)) {
                        aiClass = c;
                    }
                }
            }catch (IOException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } finally {
                try {
                    if (jarFile != null) jarFile.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            Player aiObject = null;
            // When no Player class was found, aiClass is null and the resulting
            // NullPointerException is reported as ClassNotFoundException naming the file; a failed
            // instantiation instead prints and returns null, and Loader then stops.
            try {
                aiObject = (Player)aiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                throw new ClassNotFoundException("Invalid AI Plugin: "+file.getAbsolutePath());
            }

            return aiObject;
        }

        public Player loadAIPlugin(String className) throws ClassNotFoundException {
            // Tries className under each package this loader reports, an empty package name giving
            // the bare name. The first match that is a Player subtype is used; a non-Player match
            // is treated like a miss and the search goes on.
            Package[] ps = getPackages();
            Class<?> aiClass = null;
            for(Package p: ps){
                try{
                    aiClass = loadClass((p.getName().isEmpty() ? "" : p.getName()+".")+className);
                    if(Player.class.isAssignableFrom(aiClass)){
                        break;
                    } else {
                        aiClass = null;
                        throw new ClassNotFoundException(className);
                    }
                } catch (ClassNotFoundException e){
                    // try the next package
                }
            }
            if(aiClass == null){
                throw new ClassNotFoundException("Class not found: "+className);
            }
            Player aiObject = null;
            try {
                aiObject = (Player)aiClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return aiObject;
        }
        /**
         * Overridden to widen access from protected to public.
         */
        @Override
        public Package[] getPackages() {
            return super.getPackages();
        }
    }

    /**
     * Whitespace-only names are ignored. The name is set before playerJoin, so GameArea's name
     * listener hides this panel before the rules see the join; the untrimmed text is what gets
     * stored.
     */
    private class Joiner implements EventHandler<ActionEvent>{

        @Override
        public void handle(ActionEvent event) {
            if(!nameEntry.getText().trim().isEmpty()){
                p.nameProperty().set(nameEntry.getText());
                area.getGame().playerJoin(p);
                layout.setVisible(false);
            }
        }
    }

    /**
     * Exists to make URLClassLoader's protected addURL public, so jar URLs can be appended after
     * construction.
     */
    public class MyClassloader extends URLClassLoader {

        public MyClassloader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		@Override
        public void addURL(URL url) {
            super.addURL(url);
        }
    }

}
