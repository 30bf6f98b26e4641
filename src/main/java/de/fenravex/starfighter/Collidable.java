/*
 * Each game object stacks its image with a transparent shape in one pane, and hits are tested on
 * the shapes, not on the images. Ship, Bullet and Asteroid set the image, the shape's size and the
 * shape's offset inside the pane, plus the motion fields that Game reads each frame.
 */
package de.fenravex.starfighter;

import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

public class Collidable extends StackPane {

	public final ImageView view;

	public final Shape collisionShape;

	public Collidable(ImageView view, Shape collisionShape) {
		super(view, collisionShape);
		this.view = view;
		this.collisionShape = collisionShape;
	}

	public boolean collidesWith(Shape collisionShape) {
		// Scene-space bounding boxes are compared first as a cheap filter, and the exact shape
		// intersection is built only when the boxes overlap.
		if (this.collisionShape.localToScene(this.collisionShape.getBoundsInLocal()).intersects(collisionShape.localToScene(collisionShape.getBoundsInLocal()))) {
			// An empty intersection has bounds of width -1, so any other width means the outlines
			// really overlap.
			if (Shape.intersect(this.collisionShape, collisionShape).getBoundsInLocal().getWidth() != -1) {
				return true;
			}
		}
		return false;
	}

	public static class Ship extends Collidable {

		public int acceleration = 0;

		public double velocity = 0.0;

		public boolean fire = false;

		public Ship() {
			super(new ImageView(Main.image("ship.png")), new Circle(43, Color.TRANSPARENT));
			this.collisionShape.setLayoutX(6);
			this.collisionShape.setLayoutY(20);
		}

	}

	public static class Bullet extends Collidable {

		public Bullet() {
			super(new ImageView(Main.image("bullet.png")), new Rectangle(14, 38, Color.TRANSPARENT));
		}

	}

	public static class Asteroid extends Collidable {

		public final double velocity;

		/**
		 * Sideways drift factor in [-0.5, 0.5) that Game multiplies into the X step, and Game
		 * flips its sign when this asteroid bounces off another.
		 */
		public double deviation = Main.RANDOM.nextDouble() - 0.5;

		public final double rotate = Main.RANDOM.nextDouble() - 0.5;

		public Asteroid(double velocity) {
			super(new ImageView(Main.image("asteroid.png")), new Circle(30, Color.TRANSPARENT));
			this.velocity = velocity;
			this.collisionShape.setLayoutX(30);
			this.collisionShape.setLayoutY(30);
		}

	}

}
