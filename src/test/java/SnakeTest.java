/*
 * Drives the Snake MIDlet from JUnit by launching it in MicroEmulator before each test and waiting
 * for its menu. The helpers poll shared fields with waitFor instead of using fixed sleeps. step,
 * eat and leave first wait until the game thread is sleeping between moves, and only then change
 * the head, food, key or score. Their changes therefore land before the next move is computed. The
 * tests then check positions, score, length, delay, player states and which screen is current.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Snake in headless MicroEmulator and plays it through its own screens, commands, keys and thread. */
public class SnakeTest {
	Snake snake;

	@Before
	public void start() {
		// Loading the MIDlet through the system class loader lets the cast below use the same
		// Snake class this test is compiled against; a separate loader would make that cast throw
		// ClassCastException.
		Headless.main(new String[]{"--appclassloader","system","Snake"});
		snake=(Snake)MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current()==snake.menu);
	}

	/**
	 * Polls every 2 ms and fails the test once 10 seconds pass; an interrupt is rethrown
	 * unchecked.
	 */
	static void waitFor(BooleanSupplier ok) {
		long end=System.currentTimeMillis()+10000;
		while(!ok.getAsBoolean()){
			assertTrue("timed out",System.currentTimeMillis()<end);
			try{Thread.sleep(2);}catch(InterruptedException e){throw new RuntimeException(e);}
		}
	}

	Displayable current() {
		return Display.getDisplay(snake).getCurrent();
	}

	Snake.Point play() {
		snake.menu.commandAction(snake.menu.forward,snake.menu);
		waitFor(() -> current()==snake.point);
		return snake.point;
	}

	/** Waits for the game thread's next move and gives how far the head went. */
	static int[] step(Snake.Point p) {
		sleeping(p);
		// The position is taken while the thread sleeps, so the next change seen is exactly one
		// move.
		int x=p.x,y=p.y;
		waitFor(() -> p.x!=x || p.y!=y);
		return new int[]{p.x-x,p.y-y};
	}

	/** Waits until the game thread sleeps between two moves, when the test may set up the game. */
	static void sleeping(Snake.Point p) {
		waitFor(() -> p.thread.getState()==Thread.State.TIMED_WAITING);
	}

	/** Puts the head next to the food, heading up, and waits until it is eaten and new food lies. */
	void eat(Snake.Point p) {
		sleeping(p);
		int score=snake.score;
		p.keyPressed(-1);
		p.x=170; p.y=150; p.xf=170; p.yf=140;
		waitFor(() -> snake.score==score+1);
		waitFor(() -> p.xf!=170); // random food never lies in column 170
	}

	/** Puts the head at x,y heading by the key, and waits for the game-over screen. */
	Snake.Game leave(Snake.Point p, int x, int y, int key) {
		sleeping(p);
		p.keyPressed(key);
		p.x=x; p.y=y;
		waitFor(() -> current()==snake.game);
		return snake.game;
	}

	static List<String> labels(Displayable d) throws Exception {
		// getCommands is not public, so reflection reads the command list to compare labels in
		// order.
		Method m=Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		List<String> l=new ArrayList<>();
		for(Object c:(List<?>)m.invoke(d)) l.add(((Command)c).getLabel());
		return l;
	}

	static List<String> strings(Snake.Game g) {
		List<String> l=new ArrayList<>();
		// This stub Graphics records each drawString text in call order and ignores colours and
		// rectangles.
		g.paint(new Graphics(){
			public void setColor(int rgb){}
			public void fillRect(int x,int y,int w,int h){}
			public void drawString(String s,int x,int y,int a){l.add(s);}
		});
		return l;
	}

	static void playing(Player plr) {
		waitFor(() -> plr.getState()==Player.STARTED);
	}

	@Test
	public void startShowsTheMenu() throws Exception {
		assertEquals(Arrays.asList("выход","вперед","звук"),labels(snake.menu));
		snake.menu.paint(Image.createImage(176,220).getGraphics());
		playing(snake.menu.plr);
	}

	@Test
	public void forwardStartsAGameWhoseHeadStepsUp() {
		Snake.Point p=play();
		playing(p.plr);
		assertEquals(Player.CLOSED,snake.menu.plr.getState());
		assertEquals(50,p.x);
		assertArrayEquals(new int[]{0,-10},step(p));
		assertArrayEquals(new int[]{0,-10},step(p));
		// The food must lie on the 10-pixel grid, with x at most 160 and y at most 200.
		assertTrue(p.xf%10==0 && p.yf%10==0 && p.xf<=160 && p.yf<=200);
	}

	@Test
	public void arrowKeysTurnTheSnake() {
		Snake.Point p=play();
		// Each row holds a key code and the expected dx and dy. The order left, up, right, down
		// never asks for a direct reversal.
		int[][] moves={{-3,-10,0},{-1,0,-10},{-4,10,0},{-2,0,10}};
		for(int[] m:moves){
			sleeping(p);
			p.keyPressed(m[0]);
			assertArrayEquals(new int[]{m[1],m[2]},step(p));
			long t=System.currentTimeMillis();
			step(p);
			// The second move must come at least delay minus a 10 ms margin after the first.
			assertTrue(System.currentTimeMillis()-t>=p.delay-10);
		}
	}

	@Test
	public void eatingGrowsTheSnakeAndSpeedsItUp() {
		Snake.Point p=play();
		eat(p);
		assertEquals(1,snake.length);
		assertEquals(198,p.delay);
		// Starting from delay 51, one more meal is expected to give delay 50, score 98 and length
		// 97.
		snake.score=97;
		p.delay=51;
		eat(p);
		assertEquals(98,snake.score);
		assertEquals(97,snake.length);
		assertEquals(50,p.delay);
	}

	@Test
	public void leavingTheFieldEndsTheGame() {
		// head set at x,y heading by the key; where it stops past the edge
		int[][] edges={{50,0,-1,50,-10},{50,210,-2,50,220},{0,50,-3,-10,50},{170,50,-4,180,50}};
		play();
		for(int[] e:edges){
			Snake.Point p=snake.point;
			Throwable[] thrown={null};
			p.thread.setUncaughtExceptionHandler((t,x) -> thrown[0]=x);
			// Using y as the score gives each game-over screen a different score line.
			snake.score=e[1];
			Snake.Game g=leave(p,e[0],e[1],e[2]);
			assertEquals(Arrays.asList("Твоя Змийка сдохла","Счет: "+snake.score),strings(g));
			playing(g.plr);
			assertEquals(Player.CLOSED,p.plr.getState());
			waitFor(() -> !p.thread.isAlive());
			assertNull(thrown[0]);
			// The head is expected to stop one 10-pixel step past the edge.
			assertArrayEquals(new int[]{e[3],e[4]},new int[]{p.x,p.y});
			// Again replaces snake.point, and the next loop pass reads the new one.
			g.commandAction(g.again,g);
			waitFor(() -> current()==snake.point);
		}
	}

	@Test
	public void againStartsAFreshGame() {
		Snake.Point p=play();
		eat(p);
		Snake.Game g=leave(p,50,0,-1);
		g.commandAction(g.again,g);
		waitFor(() -> current()==snake.point);
		assertEquals(Player.CLOSED,g.plr.getState());
		assertNotSame(p,snake.point);
		assertEquals(0,snake.score);
		assertEquals(0,snake.length);
		assertArrayEquals(new int[]{0,-10},step(snake.point));
	}

	@Test
	public void soundSwitchesOffAndOn() {
		Snake.Menu m=snake.menu;
		playing(m.plr);
		m.commandAction(m.soundToggle,m);
		assertEquals(0,snake.sound);
		assertNotEquals(Player.STARTED,m.plr.getState());
		m.commandAction(m.soundToggle,m);
		assertEquals(1,snake.sound);
		playing(m.plr);
		m.commandAction(m.soundToggle,m);
		// With sound switched off before the game starts, the game's player stays null.
		assertNull(play().plr);
	}

	@Test
	public void exitEndsTheMidlet() {
		Snake first=snake;
		first.menu.commandAction(first.menu.exit,first.menu);
		waitFor(() -> MIDletBridge.getCurrentMIDlet()!=first);
		// Starting again launches a fresh MIDlet, so the game-over screen's exit command can be
		// tested as well.
		start();
		Snake.Game g=leave(play(),50,0,-1);
		g.commandAction(g.exit,g);
		waitFor(() -> MIDletBridge.getCurrentMIDlet()!=snake);
	}
}
