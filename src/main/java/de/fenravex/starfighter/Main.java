/*
 * Builds the window and drives the game from the keyboard. The root Group stacks, in order, a
 * tiled background, the intro text, the standings bar, the ship and the game-over text, and
 * overlays are shown or hidden by animating scaleY between 0 and 1. Space while no round runs
 * resets score, lives and level, then starts the game after two 200 ms transitions. The lives
 * property reaching zero stops the round and shows game over. Speed constants are per nanosecond
 * to match AnimationTimer timestamps, and images load through a path-keyed cache.
 */
package de.fenravex.starfighter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.DoubleFunction;

import de.fenravex.starfighter.Collidable.Ship;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.media.AudioClip;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Main extends Application {

	/**
	 * Pixels per ns per unit of ship velocity: 2e-8 × 1e9 gives 20 px per second at velocity 1 and
	 * 200 px per second at the cap of 10.
	 */
	public static final double SHIP_VELOCITY = 0.00000002;

	public static final double SHIP_ACCELERATION = 0.00000002;

	/**
	 * 0.0000004 px per ns is 400 px per second.
	 */
	public static final double BULLET_VELOCITY = 0.0000004;

	public static final double ASTEROID_VELOCITY = 0.00000001;

	/**
	 * Upper bound of the random asteroid spawn gap in ns, which is 0.5 s.
	 */
	public static final double ASTEROID_DIVERSITY = 500000000;

	/**
	 * Loaded while the class initializes, from the sound folder beside this class on the
	 * classpath.
	 */
	public static final AudioClip EXPLOSION_SOUND = new AudioClip(resource("sound/explosion.mp3").toExternalForm());

	public static final AudioClip FIRE_SOUND = new AudioClip(resource("sound/fire.mp3").toExternalForm());

	public static Random RANDOM = new Random();

	/**
	 * Keyed by the path under images/, so each file is decoded once.
	 */
	private static final Map<String, Image> images = new HashMap<>();

	@Override
	public void start(Stage primaryStage) {
		Group root = new Group();
		Scene scene = new Scene(root, 1280, 640);

		// sky
		StackPane background = new StackPane();
		// -1 is BackgroundSize.AUTO, so the image keeps its own size and repeats across the pane,
		// which is bound to the scene size below.
		background.setBackground(//
				new Background(//
						new BackgroundImage(//
								image("background.jpg"), //
								BackgroundRepeat.REPEAT, //
								BackgroundRepeat.REPEAT, //
								BackgroundPosition.DEFAULT, //
								new BackgroundSize(-1, -1, false, false, false, false))));
		root.getChildren().add(background);

		background.minWidthProperty().bind(scene.widthProperty());
		background.minHeightProperty().bind(scene.heightProperty());

		// intro text
		Node intro = intro(scene);
		root.getChildren().add(intro);

		// ship
		Game game = new Game(new Ship(), 1, 5);

		// points, lifes, level
		Node standings = standings(game);
		standings.setScaleY(0.0);
		root.getChildren().add(standings);

		game.ship.setScaleY(0.0);
		// The ship sits 400 px above the bottom edge and follows changes to the scene height.
		game.ship.setLayoutY(scene.getHeight() - 400);
		scene.heightProperty().addListener((observable, oldValue, newValue) -> {
			game.ship.setLayoutY(newValue.intValue() - 400);
		});
		root.getChildren().add(game.ship);

		// game over message
		Node gameOver = gameOver(scene);
		gameOver.setScaleY(0.0);
		root.getChildren().add(gameOver);

		// The listener runs on every change, but only zero or below ends the round: stop first,
		// then shrink the ship over 200 ms, then grow the game-over text over the next 200 ms.
		game.lifes.addListener((observable, oldValue, newValue) -> {
			if (newValue.intValue() <= 0) {
				game.stop();

				new Timeline(//
						new KeyFrame(Duration.millis(200), finished -> {
							new Timeline(//
									new KeyFrame(Duration.millis(200), //
											new KeyValue(gameOver.scaleYProperty(), 1))).play();
						}, //
								new KeyValue(game.ship.scaleYProperty(), 0))//
				).play();
			}
		});

		// While a round runs only the arrows act; otherwise only Space does anything.
		scene.setOnKeyPressed(keyEvent -> {
			if (game.isRunning()) {
				if (keyEvent.getCode() == KeyCode.RIGHT) {
					// ±2 feeds Game's velocity step, and DOWN sets a flag that Game consumes on
					// the next frame.
					game.ship.acceleration = 2;
				} else if (keyEvent.getCode() == KeyCode.LEFT) {
					game.ship.acceleration = -2;
				} else if (keyEvent.getCode() == KeyCode.DOWN) {
					game.ship.fire = true;
				}
			} else {
				if (keyEvent.getCode() == KeyCode.SPACE) {
					// Centers the ship before it reappears.
					game.ship.setLayoutX((scene.getWidth() - game.ship.view.getImage().getWidth()) / 2.0);
					game.points.set(0);
					// Setting 5 notifies the lives listener, which ignores values above zero.
					game.lifes.set(5);
					game.level.set(1);

					// Intro and game-over shrink over 200 ms, then standings and ship grow over
					// 200 ms, and only then does the round start.
					new Timeline(//
							new KeyFrame(Duration.millis(200), event -> {
								new Timeline(//
										new KeyFrame(Duration.millis(200), gameReady -> {
											game.start();
										}, //
												new KeyValue(standings.scaleYProperty(), 1),//
												new KeyValue(game.ship.scaleYProperty(), 1))).play();
							}, //
									new KeyValue(intro.scaleYProperty(), 0),//
									new KeyValue(gameOver.scaleYProperty(), 0))//
					).play();
				}
			}
		});

		scene.setOnKeyReleased(keyEvent -> {
			if (game.isRunning()) {
				// Releasing either arrow zeroes acceleration, even if the other arrow is still
				// held.
				if ((keyEvent.getCode() == KeyCode.RIGHT) || (keyEvent.getCode() == KeyCode.LEFT)) {
					game.ship.acceleration = 0;
				}
			}
		});

		primaryStage.setTitle("Starfighter");
		primaryStage.getIcons().add(image("ship.png"));
		primaryStage.setScene(scene);
		primaryStage.show();
	}

	private Node intro(Scene scene) {
		StackPane intro = new StackPane();
		intro.minWidthProperty().bind(scene.widthProperty());
		intro.minHeightProperty().bind(scene.heightProperty());
		intro.setAlignment(Pos.CENTER);

		Text title = TextUtils.text("Starfighter", 72);
		title.setTranslateY(-120);
		intro.getChildren().add(title);

		Text copyright = TextUtils.text("(c) 2017 by Nordlicht Games", 16);
		copyright.setTranslateY(-70);
		intro.getChildren().add(copyright);

		int yOff = 0;

		for (Text manual : new Text[] {//
				TextUtils.text("Lenke Dein Raumschiff durch einen Asteroidenschauer", 36), //
				TextUtils.text("Benutze die Pfeiltasten rechts und links zum manövrieren", 36), //
				TextUtils.text("und die Pfeiltaste nach unten zum abschießen der Asteroiden.", 36), //
				TextUtils.text("", 24), //
				TextUtils.text("Drücke Leertaste zum Start", 36)}) {

			// Lines step 36 px down from the center: 0, 36, 72, 108 and 144.
			manual.setTranslateY(yOff);
			yOff += 36;
			intro.getChildren().add(manual);
		}

		return intro;
	}

	private Node standings(Game game) {
		Group standings = new Group();

		Region points = TextUtils.textRow("Punkte", game.points);
		points.setPrefWidth(300);
		points.setLayoutX(10);
		points.setLayoutY(50);
		standings.getChildren().add(points);

		Region lifes = TextUtils.textRow("Leben", game.lifes);
		lifes.setPrefWidth(250);
		lifes.setLayoutX(350);
		lifes.setLayoutY(50);
		standings.getChildren().add(lifes);

		Region level = TextUtils.textRow("Level", game.level);
		level.setPrefWidth(250);
		level.setLayoutX(650);
		level.setLayoutY(50);
		standings.getChildren().add(level);

		StringProperty elapsedTime = new SimpleStringProperty("0:00");
		game.elapsedTimeInSeconds.addListener((observable, oldValue, newValue) -> {
			// Splits whole seconds into minutes and padded seconds, so 75 gives 1:15 and 65 gives
			// 1:05.
			long seconds = newValue.intValue() % 60;
			long minutes = newValue.intValue() / 60;
			elapsedTime.set(minutes + (seconds < 10 ? ":0" : ":") + seconds);

			// Every 30 s (second values 0 and 30, skipping time 0) level and lives rise by one, so
			// at 30 s the level becomes 2 and asteroids speed up.
			if (newValue.intValue() > 0) {
				if ((seconds == 0) || (seconds == 30)) {
					game.level.set(game.level.get() + 1);
					game.lifes.set(game.lifes.get() + 1);
				}
			}
		});

		Region time = TextUtils.textRow("Zeit", elapsedTime);
		time.setPrefWidth(280);
		time.setLayoutX(950);
		time.setLayoutY(50);
		standings.getChildren().add(time);

		return standings;
	}

	private Node gameOver(Scene scene) {
		StackPane gameOver = new StackPane();
		gameOver.minWidthProperty().bind(scene.widthProperty());
		gameOver.minHeightProperty().bind(scene.heightProperty());
		gameOver.setAlignment(Pos.CENTER);

		Text title = TextUtils.text("Game Over", 72);
		title.setTranslateY(-100);
		gameOver.getChildren().add(title);

		Text manual = TextUtils.text("Drücke Leertaste zum Start", 36);
		manual.setTranslateY(0);
		gameOver.getChildren().add(manual);

		return gameOver;
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Wraps a function as the curve; it may return values outside 0 to 1, as the ship bump's sine
	 * does.
	 */
	public static Interpolator interpolator(DoubleFunction<Double> interpolation) {
		return new Interpolator() {

			@Override
			public final double curve(double fract) {
				return interpolation.apply(fract);
			}

		};
	}

	/**
	 * A cache hit returns the shared Image, and a miss reads images/ plus the path from the
	 * classpath and stores the result.
	 */
	public static Image image(String path) {
		Image image = images.get(path);
		if (image != null) {
			return image;
		}

		try (InputStream stream = resourceStream("images/" + path)) {
			image = new Image(stream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		images.put(path, image);
		return image;
	}

	private static InputStream resourceStream(String path) {
		return Main.class.getResourceAsStream(path);
	}

	private static URL resource(String path) {
		return Main.class.getResource(path);
	}

	/** Simple text utilities */
	public static class TextUtils {

		private static final InnerShadow textInnerShadow = new InnerShadow();

		static {
			// The shadow is offset down and right inside the glyphs, and all text nodes share it.
			textInnerShadow.setOffsetX(4.0);
			textInnerShadow.setOffsetY(4.0);
			textInnerShadow.setColor(Color.web("#7c2e1d"));
		}

		public static Text text(String text, double size) {
			Text node = new Text(text);
			// The font is loaded again from a new stream, closed once read, for each text node
			// created.
			try (InputStream font = resourceStream("fonts/forcemajeure.ttf")) {
				node.setFont(Font.loadFont(font, size));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			node.setFill(Color.web("#ffffcc"));
			node.setEffect(textInnerShadow);
			return node;
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		public static Region textRow(String text, ObservableValue prop) {
			// The label sits on the left and the value on the right of an AnchorPane, each 20 px
			// from its edge.
			Text left = text(text, 48);
			AnchorPane.setLeftAnchor(left, 20.0);

			Text right = text(String.valueOf(prop.getValue()), 48);
			prop.addListener(new ChangeListener<Object>() {

				@Override
				public void changed(ObservableValue observable, Object oldValue, Object newValue) {
					synchronized (this) {
						// Each change squashes the value to height 0 over 150 ms with ease in and
						// out.
						ScaleTransition scale = new ScaleTransition(Duration.millis(150), right);
						scale.setFromX(1.0);
						scale.setToX(1.0);
						scale.setFromY(1.0);
						scale.setToY(0.0);
						scale.setInterpolator(Interpolator.EASE_BOTH);

						scale.setOnFinished(finished -> {
							// The text is read from the observable when the squash ends, so rapid
							// changes show the latest value.
							right.setText(String.valueOf(observable.getValue()));
							// Replaying with the curve 1 minus ease turns the same from-1 to-0
							// transition into a grow from 0 back to 1: at fract 0 the scale is 0,
							// and at fract 1 it is 1.
							scale.setInterpolator(interpolator(fract -> 1.0 - Interpolator.EASE_BOTH.interpolate(0.0, 1.0, fract)));
							// Clearing the handler makes the second play end without repeating.
							scale.setOnFinished(null);
							scale.play();
						});

						scale.play();
					}
				}
			});
			AnchorPane.setRightAnchor(right, 20.0);

			return new AnchorPane(left, right);
		}

	}

}
