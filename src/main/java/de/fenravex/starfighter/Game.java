/*
 * Runs one round of play: an AnimationTimer calls handle every frame with a nanosecond timestamp,
 * and all motion is scaled by the nanoseconds since the previous frame. Each frame eases and moves
 * the ship, fires a pending bullet, advances bullets and asteroids, spawns asteroids at random
 * gaps and resolves bullet, asteroid and ship hits. New nodes join the Group holding the ship, so
 * the ship must sit in a Group within a scene before start. Score, lives, level and elapsed time
 * are properties for the UI.
 */
package de.fenravex.starfighter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.IntStream;

import de.fenravex.starfighter.Collidable.Asteroid;
import de.fenravex.starfighter.Collidable.Bullet;
import de.fenravex.starfighter.Collidable.Ship;
import javafx.animation.Animation;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class Game {

	public final Ship ship;

	private final int pointsForAsteroid;

	private final int pointsForLive;

	public final IntegerProperty points = new SimpleIntegerProperty(0);

	public final IntegerProperty lifes = new SimpleIntegerProperty(0);

	public final IntegerProperty level = new SimpleIntegerProperty(1);

	private AnimationTimer animation;

	/**
	 * Set by start, and elapsedTimeInSeconds counts from here.
	 */
	private long startTime = -1;

	public final IntegerProperty elapsedTimeInSeconds = new SimpleIntegerProperty(0);

	private final double shipWidth;

	private long lastFrame;

	/**
	 * Timestamp after which the next asteroid spawns; 0 makes the first frame spawn one.
	 */
	private long nextAsteroid = 0;

	private List<Bullet> bullets = new ArrayList<>();

	private List<Asteroid> asteroids = new ArrayList<>();

	private Timeline bump;

	public Game(Ship ship, int pointsForAsteroid, int pointsForLive) {
		this.ship = ship;
		this.shipWidth = ship.view.getImage().getWidth();
		this.pointsForAsteroid = pointsForAsteroid;
		this.pointsForLive = pointsForLive;
	}

	/**
	 * A restart first stops the running round, which clears its bullets and asteroids.
	 */
	public synchronized void start() {
		if (isRunning()) {
			stop();
		}

		this.startTime = System.nanoTime();
		this.lastFrame = System.nanoTime();

		this.animation = new AnimationTimer() {

			@Override
			public void handle(long now) {
				Game.this.handle(now);
			}

		};

		this.animation.start();
	}

	public synchronized boolean isRunning() {
		return this.animation != null;
	}

	public synchronized void stop() {
		if (isRunning()) {
			this.animation.stop();
			this.animation = null;

			// Each tracked node leaves its parent Group before the lists are cleared; explosions
			// are not tracked and end on their own timeline.
			for (List<? extends Node> nodes : Arrays.asList(this.bullets, this.asteroids)) {
				for (Node node : nodes) {
					((Group) node.getParent()).getChildren().remove(node);
				}
				nodes.clear();
			}

			this.ship.velocity = 0.0;
			this.ship.acceleration = 0;
			this.ship.fire = false;
		}
	}

	private void handle(long now) {
		// Truncates to whole seconds, so the property changes once per second.
		this.elapsedTimeInSeconds.set((int) ((now - this.startTime) / 1e9));
		long time = now - this.lastFrame;

		// With no input, velocity decays toward zero by time × SHIP_ACCELERATION and is clamped so
		// it never crosses zero.
		if (this.ship.acceleration == 0) {
			if (this.ship.velocity < 0.0) {
				this.ship.velocity = Math.min(this.ship.velocity + (time * Main.SHIP_ACCELERATION), 0.0);
			} else if (this.ship.velocity > 0.0) {
				this.ship.velocity = Math.max(this.ship.velocity - (time * Main.SHIP_ACCELERATION), 0.0);
			}
		} else {
			// A held arrow gives acceleration ±2, so a 60 Hz frame adds 2 × 16,700,000 ns × 2e-8 ≈
			// 0.67, and velocity reaches the ±10 cap in about 15 frames.
			this.ship.velocity = Math.max(Math.min(this.ship.velocity + (this.ship.acceleration * time * Main.SHIP_ACCELERATION), 10.0), -10.0);
		}

		if (this.ship.velocity != 0.0) {
			double diff = this.ship.velocity * time * Main.SHIP_VELOCITY;
			// At velocity 10 a 60 Hz frame moves 10 × 16,700,000 × 2e-8 ≈ 3.3 px, and X is clamped
			// so at most half the ship passes either edge.
			this.ship.setLayoutX(Math.max(-shipWidth / 2.0, Math.min(this.ship.getLayoutX() + diff, this.ship.getScene().getWidth() - (shipWidth / 2.0))));
		}

		// The flag is consumed here, so one DOWN press event gives one bullet.
		if (this.ship.fire) {
			Main.FIRE_SOUND.play();

			this.ship.fire = false;
			Bullet bullet = new Bullet();
			this.bullets.add(bullet);

			// Bullets start below the ship's image and travel down the screen (Y grows), about 6.7
			// px per 60 Hz frame.
			bullet.setLayoutY(this.ship.getLayoutY() + 110);
			bullet.setLayoutX(this.ship.getLayoutX() + 42);

			((Group) this.ship.getParent()).getChildren().add(bullet);
		}

		Iterator<Bullet> it = this.bullets.iterator();
		while (it.hasNext()) {
			Bullet bullet = it.next();
			bullet.setLayoutY(bullet.getLayoutY() + (time * Main.BULLET_VELOCITY));

			// A bullet is dropped once it passes the scene's bottom edge.
			if (bullet.getLayoutY() > this.ship.getScene().getHeight()) {
				((Group) bullet.getParent()).getChildren().remove(bullet);
				it.remove();
			}
		}

		if (this.nextAsteroid < now) {
			// Speed is in px per ns: at level 1 the base is 10 × 1e-8, scaled by a random 0.5 to
			// 1.5; level 2 raises the base to 13.
			Asteroid asteroid = new Asteroid((7 + (3 * this.level.get())) * (0.5 + Main.RANDOM.nextDouble()) * Main.ASTEROID_VELOCITY);
			this.asteroids.add(asteroid);

			// Asteroids enter at the bottom edge and rise as Y shrinks.
			asteroid.setLayoutY(this.ship.getScene().getHeight());
			// X is random within the scene width, and the asteroid goes in at child index 1, which
			// in Main's root is just above the background, so it draws behind the text and the
			// ship.
			asteroid.setLayoutX(Main.RANDOM.nextInt((int) this.ship.getScene().getWidth()));

			((Group) this.ship.getParent()).getChildren().add(1, asteroid);

			// The next spawn comes within 0 to 0.5 s (ASTEROID_DIVERSITY ns).
			this.nextAsteroid = now + (long) (Main.RANDOM.nextDouble() * Main.ASTEROID_DIVERSITY);
		}

		// An index loop is used because asteroids are removed by index during the loop, and the
		// index is stepped back after each removal.
		for (int asteroidIndex = 0; asteroidIndex < this.asteroids.size(); asteroidIndex++) {
			Asteroid asteroid = this.asteroids.get(asteroidIndex);

			asteroid.setLayoutY(asteroid.getLayoutY() - (time * asteroid.velocity));
			asteroid.setLayoutX(asteroid.getLayoutX() + (time * asteroid.velocity * asteroid.deviation));
			// Rotation adds a fixed amount per frame and is not scaled by time.
			asteroid.setRotate(asteroid.getRotate() + asteroid.rotate);

			// An asteroid more than 60 px above the top is dropped without scoring.
			boolean remove = asteroid.getLayoutY() < -60;

			if (!remove) {
				for (int i = 0; i < this.bullets.size(); i++) {
					Bullet bullet = this.bullets.get(i);

					if (asteroid.collidesWith(bullet.collisionShape)) {
						remove = true;

						((Group) bullet.getParent()).getChildren().remove(bullet);
						// i-- keeps the next bullet from being skipped, so every bullet
						// overlapping this asteroid scores and is removed.
						this.bullets.remove(i--);
						this.points.set(this.points.get() + this.pointsForAsteroid);
					}
				}

				// Only later asteroids are checked, so each pair is tested once: the other
				// asteroid bounces by flipping its drift, and this one explodes.
				for (int otherIndex = asteroidIndex + 1; otherIndex < this.asteroids.size(); otherIndex++) {
					if (asteroid.collidesWith(this.asteroids.get(otherIndex).collisionShape)) {
						this.asteroids.get(otherIndex).deviation *= -1.0;
						remove = true;
						break;
					}
				}

				if (asteroid.collidesWith(this.ship.collisionShape)) {
					remove = true;
					// Deferring the change also defers Main's lifes listener, whose stop call
					// clears both lists, until this loop has finished.
					Platform.runLater(() -> {
						this.points.set(this.points.get() - this.pointsForLive);
						this.lifes.set(this.lifes.get() - 1);
					});

					// A sine curve over 400 ms bumps the ship and returns it to its start Y,
					// because sin is 0 at both ends. A hit during a bump starts no second one,
					// which would take the displaced Y as its start and end there.
					if ((this.bump == null) || (this.bump.getStatus() != Animation.Status.RUNNING)) {
						this.bump = new Timeline(//
								new KeyFrame(Duration.millis(400), //
										new KeyValue(this.ship.layoutYProperty(), this.ship.getLayoutY() - 20.0, Main.interpolator(x -> Math.sin(x * Math.PI * 2.0))))//
						);
						this.bump.play();
					}
				}
			}

			if (remove) {
				// The explosion takes the asteroid's position before the asteroid leaves the
				// Group.
				new Explosion().animate(asteroid);
				((Group) asteroid.getParent()).getChildren().remove(asteroid);
				this.asteroids.remove(asteroidIndex--);
			}
		}

		// The next frame's time step is measured from here.
		this.lastFrame = now;
	}

	private static class Explosion extends ImageView {

		/**
		 * Sixteen frames, explosion01.png to explosion16.png, are loaded once for the class.
		 */
		private static final List<Image> explosionImages;

		public final IntegerProperty progressProperty = new SimpleIntegerProperty(0);

		static {
			List<Image> collector = new ArrayList<>();
			IntStream.iterate(1, num -> num + 1).limit(16).forEach(num -> collector.add(Main.image("explosion/explosion" + (num < 10 ? "0" : "") + num + ".png")));
			explosionImages = Collections.unmodifiableList(collector);
		}

		public Explosion() {
			this.setImage(explosionImages.get(0));
			this.progressProperty.addListener((observable, oldValue, newValue) -> {
				// The modulo keeps any progress value inside the list.
				this.setImage(explosionImages.get(newValue.intValue() % explosionImages.size()));
			});
		}

		public void animate(Node replace) {
			this.progressProperty.set(0);
			this.setVisible(true);

			this.setLayoutX(replace.getLayoutX());
			this.setLayoutY(replace.getLayoutY());

			((Group) replace.getParent()).getChildren().add(this);

			Main.EXPLOSION_SOUND.play();

			// Progress runs linearly from 0 to 15 over one second, about 60 ms per image, and at
			// the end the explosion removes itself from its Group.
			new Timeline(//
					new KeyFrame(Duration.millis(1000), event -> ((Group) this.getParent()).getChildren().remove(this), //
							new KeyValue(this.progressProperty, 15))//
			).play();
		}

	}

}
