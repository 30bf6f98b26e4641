package de.fenravex.starfighter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.fenravex.starfighter.Collidable.Asteroid;
import de.fenravex.starfighter.Collidable.Bullet;
import de.fenravex.starfighter.Collidable.Ship;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Plays the game as Main builds it: real key events on the scene, results read off the scene
 * graph, on the real clock.
 */
class GameTest {

	private Stage stage;

	private Group root;

	@BeforeAll
	static void startJavaFx() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// The callback runs once the toolkit is up, so no test posts to the FX thread before that.
		Platform.startup(started::countDown);
		started.await();
		// Hiding the last stage after a test would otherwise shut the FX platform down, and every
		// later runLater would never run.
		Platform.setImplicitExit(false);
	}

	@AfterEach
	void close() throws Exception {
		// Null when a test never opened the window.
		if (this.stage != null) {
			run(this.stage::hide);
		}
	}

	/** Job 1 */
	@Test
	void startOpensTheWindowOnTheIntro() throws Exception {
		open(0, 0);
		assertEquals("Starfighter", fx(this.stage::getTitle));
		assertEquals(1280.0, fx(this.stage.getScene()::getWidth));
		assertEquals(640.0, fx(this.stage.getScene()::getHeight));
		assertEquals(1, fx(() -> this.stage.getIcons().size()));
		assertFalse(fx(() -> ((Region) this.root.getChildren().get(0)).getBackground().getImages().isEmpty()));
		for (String line : new String[] { "Starfighter", "(c) 2017 by Nordlicht Games", //
				"Lenke Dein Raumschiff durch einen Asteroidenschauer", //
				"Benutze die Pfeiltasten rechts und links zum manövrieren", //
				"und die Pfeiltaste nach unten zum abschießen der Asteroiden.", //
				"Drücke Leertaste zum Start" }) {
			// The game shows a part with scale Y 1 and hides it with 0.
			assertEquals(1.0, fx(() -> text(line).getParent().getScaleY()), line);
		}
		assertEquals(0.0, fx(() -> text("Game Over").getParent().getScaleY()));
		assertEquals(0.0, fx(() -> ship().getScaleY()));
	}

	/** Job 2, and the keys that do nothing before it */
	@Test
	void spaceStartsARoundAndNoOtherKeyActsBefore() throws Exception {
		open(0, 0);
		key(KeyEvent.KEY_PRESSED, KeyCode.RIGHT);
		key(KeyEvent.KEY_PRESSED, KeyCode.DOWN);
		Thread.sleep(300);
		assertEquals(1.0, fx(() -> text("Starfighter").getParent().getScaleY()));

		startRound();
		assertEquals(590.0, fx(() -> ship().getLayoutX()));
		await(() -> standing("Punkte").equals("0") && standing("Leben").equals("5") && standing("Level").equals("1"), 2000);
		// The standings panel is the label's grandparent.
		await(() -> text("Starfighter").getParent().getScaleY() == 0.0 && text("Punkte").getParent().getParent().getScaleY() == 1.0, 1000);
		assertEquals(1.0, fx(() -> ship().getScaleY()));
		Thread.sleep(300);
		assertEquals(0, fx(() -> count(Bullet.class)));
		assertEquals(0.0, fx(() -> ship().velocity));
	}

	/** Job 3, and Space while a round runs */
	@Test
	void arrowsSteerWithinTheSpeedCapAndTheWindow() throws Exception {
		// In a window 200 high the ship sits above it, out of the asteroids' way.
		open(400, 200);
		startRound();
		// The ship starts at width / 2 - 50: 150 here, 590 at 1280.
		assertEquals(150.0, fx(() -> ship().getLayoutX()));
		key(KeyEvent.KEY_PRESSED, KeyCode.RIGHT);
		Thread.sleep(500);
		assertEquals(10.0, fx(() -> ship().velocity));
		// With width 400 the ship stops at 350, width - 50; to the left it stops at -50.
		await(() -> ship().getLayoutX() == 350.0, 3000);
		key(KeyEvent.KEY_RELEASED, KeyCode.RIGHT);
		await(() -> ship().velocity == 0.0, 2000);
		assertEquals(350.0, fx(() -> ship().getLayoutX()));

		key(KeyEvent.KEY_PRESSED, KeyCode.SPACE);
		Thread.sleep(600);
		assertEquals(350.0, fx(() -> ship().getLayoutX()));

		key(KeyEvent.KEY_PRESSED, KeyCode.LEFT);
		await(() -> ship().getLayoutX() == -50.0, 4000);
		assertEquals(-10.0, fx(() -> ship().velocity));
	}

	/** Job 4 */
	@Test
	void downFiresABulletFromTheGun() throws Exception {
		open(0, 0);
		startRound();
		key(KeyEvent.KEY_PRESSED, KeyCode.DOWN);
		// Played into a null device, the fire sound can end within milliseconds, so it is looked
		// for off the FX thread and without pause.
		long end = System.currentTimeMillis() + 1000;
		while (!Main.FIRE_SOUND.isPlaying()) {
			assertTrue(System.currentTimeMillis() < end, "no fire sound");
		}
		await(() -> count(Bullet.class) == 1, 1000);
		Bullet bullet = fx(() -> nodes(Bullet.class).findFirst().get());
		assertEquals(fx(() -> ship().getLayoutX() + 42), fx(bullet::getLayoutX));
		assertTrue(fx(bullet::getLayoutY) >= fx(() -> ship().getLayoutY() + 110));
		// Keeps firing until a bullet is removed below 640, past the bottom of the default window.
		fireUntil(y -> y > 640);
	}

	/** Job 5 */
	@Test
	void asteroidsRiseDriftSpinAndLeaveAtTheTop() throws Exception {
		open(1280, 200);
		List<Double> leftAt = watchRemoved(Asteroid.class);
		startRound();
		Asteroid asteroid = fx(() -> nodes(Asteroid.class).findFirst().get());
		double x = fx(asteroid::getLayoutX);
		Thread.sleep(300);
		assertTrue(fx(asteroid::getLayoutY) < 200);
		assertNotEquals(x, fx(asteroid::getLayoutX));
		assertNotEquals(0.0, fx(asteroid::getRotate));
		// Leaving at the top removes an asteroid between -80 and -60.
		await(() -> leftAt.stream().anyMatch(y -> (y < -60) && (y > -80)), 8000);
		assertTrue(fx(() -> nodes(Asteroid.class).map(Node::getLayoutX).distinct().count()) > 1);
	}

	/** Job 6 */
	@Test
	void aBulletBurstsAnAsteroidForAPoint() throws Exception {
		// Narrow and short: the ship fires down from above the window through the asteroids.
		open(150, 200);
		List<Double> asteroidsLeftAt = watchRemoved(Asteroid.class);
		startRound();
		// A bullet removed above Y 200, the window's bottom, must have hit something.
		fireUntil(y -> y < 200);
		assertTrue(fx(() -> nodes(ImageView.class).count()) > 0);
		// An asteroid removed below -60 burst inside the window, as one leaving at the top goes at
		// about -70.
		assertTrue(asteroidsLeftAt.stream().anyMatch(y -> y > -60));
		await(() -> standing("Punkte").equals("1"), 1000);
	}

	/** Job 7 */
	@Test
	void anAsteroidHittingTheShipCostsALifeAndFivePoints() throws Exception {
		// In a narrow window every asteroid meets the ship.
		open(150, 640);
		List<Double> shipAt = new ArrayList<>();
		startRound();
		run(() -> ship().layoutYProperty().addListener((observable, oldValue, newValue) -> shipAt.add(newValue.doubleValue())));
		// Two hits can fall between two looks, so each life lost must have cost five points.
		await(() -> !standing("Leben").equals("5"), 10000);
		// Each lost life must have cost five points: with 3 lives, (3 - 5) * 5 = -10, so Punkte
		// must read -10.
		assertEquals(0, fx(() -> ((Integer.parseInt(standing("Leben")) - 5) * 5) - Integer.parseInt(standing("Punkte"))));
		// A hit must have pushed the ship above 225, and it must settle back at 240.
		await(() -> shipAt.stream().anyMatch(y -> y < 225.0) && (Math.abs(ship().getLayoutY() - 240.0) < 0.01), 1000);
	}

	/** Job 8 */
	@Test
	void everyThirtySecondsLevelAndLifeRise() throws Exception {
		open(1280, 200);
		startRound();
		await(() -> standing("Zeit").equals("0:05"), 7000);
		Text level = fx(() -> (Text) text("Level").getParent().getChildrenUnmodifiable().get(1));
		List<Double> levelScale = new ArrayList<>();
		// Listening only from 0:05 on, only scale changes after that count.
		run(() -> level.scaleYProperty().addListener((observable, oldValue, newValue) -> levelScale.add(newValue.doubleValue())));
		await(() -> standing("Zeit").equals("0:29"), 25000);
		// At 0:29 the level must not have risen early.
		assertEquals("1", fx(() -> standing("Level")));
		await(() -> standing("Zeit").equals("0:30"), 2000);
		await(() -> standing("Level").equals("2") && standing("Leben").equals("6") && (level.getScaleY() == 1.0), 1000);
		// The new level must have shrunk below half height on its way in.
		assertTrue(levelScale.stream().anyMatch(scale -> scale < 0.5));
	}

	/** Job 9, and a new round that does not rise at 0:00 */
	@Test
	void theLastLifeEndsTheRoundAndSpaceStartsAnother() throws Exception {
		open(150, 640);
		startRound();
		// Bullets fly only in the last life, as they keep asteroids off the ship.
		for (int wait = 0; !fx(() -> text("Game Over").getParent().getScaleY() == 1.0); wait++) {
			// Gives up after 120 looks, about a minute.
			assertTrue(wait < 120);
			if (fx(() -> standing("Leben")).equals("1")) {
				key(KeyEvent.KEY_PRESSED, KeyCode.DOWN);
			}
			Thread.sleep(500);
		}
		assertTrue(fx(() -> Integer.parseInt(standing("Leben"))) <= 0);
		// The end of a round clears every bullet and asteroid.
		assertEquals(0, fx(() -> count(Bullet.class) + count(Asteroid.class)));
		assertEquals(0.0, fx(() -> ship().getScaleY()));

		startRound();
		await(() -> standing("Leben").equals("5") && standing("Punkte").equals("0") && (text("Game Over").getParent().getScaleY() == 0.0), 2000);
		// A clock back at 0:00 must not count as a thirty-second mark.
		Thread.sleep(1000);
		assertEquals("1", fx(() -> standing("Level")));
		assertEquals("5", fx(() -> standing("Leben")));
	}

	/** The exact shapes decide a hit, not their boxes. */
	@Test
	void collidesWithNeedsTheShapesToMeet() throws Exception {
		Asteroid asteroid = fx(() -> new Asteroid(0));
		Asteroid other = fx(() -> new Asteroid(0));
		// Laying them out in a scene places their collision shapes.
		run(() -> new Scene(new Group(asteroid, other)).getRoot().layout());
		// Where the other one stands, and 1 where the two collide: overlapping, boxes only, apart.
		for (double[] at : new double[][] { { 40, 0, 1 }, { 50, 50, 0 }, { 100, 0, 0 } }) {
			run(() -> other.relocate(at[0], at[1]));
			assertEquals(at[2] == 1, fx(() -> asteroid.collidesWith(other.collisionShape)), at[0] + ", " + at[1]);
		}
	}

	private void startRound() throws Exception {
		key(KeyEvent.KEY_PRESSED, KeyCode.SPACE);
		// The first frame of a round lets the first asteroid rise.
		await(() -> count(Asteroid.class) > 0, 2000);
	}

	private void open(double width, double height) throws Exception {
		run(() -> {
			this.stage = new Stage();
			new Main().start(this.stage);
			// A width of 0 keeps the window size Main sets, 1280 by 640.
			if (width > 0) {
				this.stage.setWidth(width);
				this.stage.setHeight(height);
			}
			this.root = (Group) this.stage.getScene().getRoot();
		});
		// The new size reaches the scene later, so the test waits for it.
		await(() -> (width == 0) || (this.stage.getScene().getWidth() == width), 2000);
	}

	private void key(EventType<KeyEvent> type, KeyCode code) throws Exception {
		// Delivered straight to the scene's handlers, as a key with no character and no modifiers.
		run(() -> Event.fireEvent(this.stage.getScene(), new KeyEvent(type, "", "", code, false, false, false, false)));
	}

	/**
	 * Fires one bullet at a time, each once none is in flight, until one leaves the scene at a
	 * layout Y that passes the test.
	 */
	private void fireUntil(Predicate<Double> leftAt) throws Exception {
		List<Double> ys = watchRemoved(Bullet.class);
		// The first shot skips the test, as the list is still empty; after that only the last
		// removal, the bullet just fired, decides.
		for (int shot = 0; (shot == 0) || !leftAt.test(fx(() -> ys.get(ys.size() - 1))); shot++) {
			assertTrue(shot < 10);
			// Firing only once no bullet is in flight means exactly one removal follows, the one
			// counted as fired.
			await(() -> count(Bullet.class) == 0, 2000);
			int fired = fx(ys::size) + 1;
			key(KeyEvent.KEY_PRESSED, KeyCode.DOWN);
			await(() -> ys.size() == fired, 2000);
		}
	}

	/** Collects the layout Y of each node of the type as it leaves the scene. */
	private List<Double> watchRemoved(Class<? extends Node> type) throws Exception {
		List<Double> ys = new ArrayList<>();
		// Records the layout Y each node has at the moment it leaves.
		run(() -> this.root.getChildren().addListener((ListChangeListener<Node>) change -> {
			while (change.next()) {
				change.getRemoved().stream().filter(type::isInstance).forEach(node -> ys.add(node.getLayoutY()));
			}
		}));
		return ys;
	}

	/**
	 * Only direct children of the root are searched; throws when there is no ship.
	 */
	private Ship ship() {
		return nodes(Ship.class).findFirst().get();
	}

	private <T extends Node> Stream<T> nodes(Class<T> type) {
		return this.root.getChildren().stream().filter(type::isInstance).map(type::cast);
	}

	private long count(Class<? extends Node> type) {
		return nodes(type).count();
	}

	private Text text(String content) {
		// Throws when no Text in the tree shows exactly this content.
		return all(this.root).filter(node -> (node instanceof Text) && ((Text) node).getText().equals(content)).map(Text.class::cast).findFirst().get();
	}

	/** The value shown beside a label of the standings. */
	private String standing(String label) {
		// The value is always the second child beside its label.
		return ((Text) text(label).getParent().getChildrenUnmodifiable().get(1)).getText();
	}

	private static Stream<Node> all(Parent parent) {
		return Stream.concat(Stream.of(parent), parent.getChildrenUnmodifiable().stream().flatMap(node -> (node instanceof Parent) ? all((Parent) node) : Stream.of(node)));
	}

	/**
	 * Runs the call on the FX thread and blocks for its result, so all scene graph reads and
	 * writes happen there; a throw inside comes back wrapped, and a stuck FX thread fails after
	 * five seconds.
	 */
	private static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		Platform.runLater(task);
		return task.get(5, TimeUnit.SECONDS);
	}

	private static void run(Runnable action) throws Exception {
		fx(Executors.callable(action));
	}

	/**
	 * Polls on the FX thread every 20 ms; the condition is always tried once before the deadline
	 * is checked, so a condition already true passes even with a deadline of zero.
	 */
	private static void await(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!fx(condition)) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}

}
