/*
 * Tests drive the AdderFun MIDlet under headless MicroEmulator, starting from a fresh launch in
 * start for every test. Commands and key presses go through the emulator's display access, and
 * game state is read and written through reflection on private fields of the current
 * AdderFunCanvas, held in the canvas field set by newGame. Drawing is checked on pixels of the
 * canvas's mainImage. Helpers that read the canvas require newGame first, and step and feed
 * require stop first so that the test thread is the only one moving the snakes.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the MIDlet headless in MicroEmulator and drives it through its commands and keys. The game
 * tests stop the Timer after its first step (default Size 3: player's head at (33,15) moving right,
 * computer snake at (33,30)) and step the game as the Timer's task does.
 */
public class AdderFunTest {

    /**
     * ARGB values as getRGB returns them, with the alpha byte fully set.
     */
    private static final int WHITE = 0xffffffff, BLACK = 0xff000000, GREEN = 0xff00ff00;
    private MIDlet midlet;
    private Display display;
    private AdderFunCanvas canvas;

    /**
     * Lets polling lambdas throw, such as the reflective reads in at.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    @Before
    public void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "AdderFun"});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Startup runs asynchronously, so setup returns only once the settings Form is current.
        waitFor(() -> display.getCurrent() instanceof Form);
    }

    /**
     * Polls every 50 ms and fails after 100 false checks, roughly five seconds.
     */
    private static void waitFor(Check check) throws Exception {
        for (int i = 0; !check.ok(); i++) {
            if (i == 100) fail("timed out");
            Thread.sleep(50);
        }
    }

    private Vector<?> commands() throws Exception {
        // Reads the current screen's command list by reflection with access checks lifted.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector<?>) commands.invoke(display.getCurrent());
    }

    /**
     * Fires every command with that label and does nothing when none matches, so a missing label
     * shows up only in later assertions.
     */
    private void command(String label) throws Exception {
        for (Object command : commands())
            if (((Command) command).getLabel().equals(label))
                MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command) command, display.getCurrent());
    }

    private void newGame() throws Exception {
        command("New");
        // Command handling is asynchronous, so the canvas is read only once it has become current.
        waitFor(() -> display.getCurrent() instanceof AdderFunCanvas);
        canvas = (AdderFunCanvas) display.getCurrent();
    }

    private void stop() throws Exception {
        // Head x above 30 proves the Timer has already stepped once; the 200 ms pause lets a task
        // already running finish before the head is checked.
        waitFor(() -> at("xPos", 0) > 30);
        canvas.snakeTimer.cancel();
        Thread.sleep(200);
        assertHead(33, 15);
    }

    private void stoppedGame() throws Exception {
        newGame();
        stop();
    }

    private void press(int gameAction) throws Exception {
        // Queues an empty task behind the key event and blocks until it runs, so the key has been
        // handled when press returns.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
        FutureTask<Object> handled = new FutureTask<Object>(() -> { }, null);
        display.callSerially(handled);
        handled.get();
    }

    private void step(int steps) {
        // Each step is one run of a fresh task on the test thread, replacing one Timer tick.
        for (int i = 0; i < steps; i++) new AdderFunCanvas.BadSnakeTask(canvas).run();
    }

    private Object field(String name) throws Exception {
        Field field = AdderFunCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /**
     * Index 0 is the player; these tests read index 1 for the computer snake.
     */
    private int at(String array, int i) throws Exception {
        return ((int[]) field(array))[i];
    }

    /** Puts a target of that code just right of the head and steps onto it. */
    private void feed(int code) throws Exception {
        ((int[]) field("xTPos"))[0] = at("xPos", 0) + 3;
        ((int[]) field("yTPos"))[0] = at("yPos", 0);
        ((int[]) field("iCurrentTarget"))[0] = code;
        // A step moves the head 3 pixels, so it lands exactly on the target.
        step(1);
    }

    private void assertHead(int x, int y) throws Exception {
        // Joining both coordinates puts the whole position in the failure message.
        assertEquals(x + "," + y, at("xPos", 0) + "," + at("yPos", 0));
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads a single pixel, so a scan length of 1 is enough.
        canvas.mainImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** Compares the status band below the play area with the text drawn alone in the same font. */
    private void assertStatus(String text) {
        // Rebuilds a 176 by 176 screen: white, a 2-pixel black line at y 149 ending the play area,
        // and the text just below it.
        Image expected = Image.createImage(176, 176);
        Graphics g = expected.getGraphics();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 176);
        g.setColor(0, 0, 0);
        g.fillRect(0, 149, 176, 2);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(text, 1, 149, Graphics.TOP | Graphics.LEFT);
        // Rows 149 to 175 give 27 rows of 176 pixels.
        int[] want = new int[176 * 27], got = new int[176 * 27];
        expected.getRGB(want, 0, 176, 0, 149, 176, 27);
        canvas.mainImage.getRGB(got, 0, 176, 0, 149, 176, 27);
        assertArrayEquals(text, want, got);
    }

    /**
     * A cancelled java.util.Timer rejects schedule with IllegalStateException, while a live one
     * accepts the no-op task and reaches fail.
     */
    private void assertTimerStopped(AdderFunCanvas game) {
        try {
            game.snakeTimer.schedule(new TimerTask() { public void run() { } }, 0);
            fail("the timer still runs");
        } catch (IllegalStateException stopped) {
        }
    }

    @Test
    public void startShowsTheSettingsForm() throws Exception {
        Form form = (Form) display.getCurrent();
        assertEquals("Adder Fun", form.getTitle());
        String shown = "";
        // Joins label=value for each field, then each command label, into one comparable string.
        for (int i = 0; i < form.size(); i++)
            shown += ((TextField) form.get(i)).getLabel() + "=" + ((TextField) form.get(i)).getString() + " ";
        for (Object command : commands())
            shown += ((Command) command).getLabel() + " ";
        assertEquals("Speed: 0-9=4 Level: 0-1=0 Size: 2-5=3 Exit New ", shown);
    }

    @Test
    public void newStartsAFreshGameThatTheTimerSteps() throws Exception {
        // A null screen field means no game was started.
        Field screen = AdderFun.class.getDeclaredField("screen");
        screen.setAccessible(true);
        TextField size = (TextField) ((Form) display.getCurrent()).get(2);
        // An empty Size and 0, which is outside 2-5, must both leave the form up.
        for (String value : new String[] {"", "0"}) {
            size.setString(value);
            command("New");
            assertNull("Size '" + value + "' keeps the form up", screen.get(midlet));
        }
        size.setString("3");
        newGame();
        assertEquals("speed 4 steps every 460 ms", 460, field("iSpeed"));
        stop();
        assertStatus("L:0  S:0  Liv:3");
    }

    @Test
    public void arrowsTurnButNotBackNorTwiceBeforeAStep() throws Exception {
        stoppedGame();
        press(Canvas.UP);
        press(Canvas.LEFT);
        step(1);
        assertHead(33, 12);
        press(Canvas.DOWN);
        step(1);
        assertHead(33, 9);
        press(Canvas.LEFT);
        step(1);
        assertHead(30, 9);
    }

    @Test
    public void eatingTheFirstTargetScoresGrowsAndPlacesANewOne() throws Exception {
        stoppedGame();
        // Four steps right reach (45,15), then five steps down reach (45,30), where the first
        // target is eaten.
        step(4);
        press(Canvas.DOWN);
        step(5);
        assertEquals(3, at("numRElem", 0));
        assertStatus("L:0  S:25  Liv:3");
        int x = at("xTPos", 0), y = at("yTPos", 0);
        assertTrue(x + "," + y, x > 0 && x < 173 && y > 0 && y < 146 && x % 3 == 0 && y % 3 == 0);
    }

    @Test
    public void targetEffects() throws Exception {
        stoppedGame();
        // Each feed also steps once, so the effects add up before the final score check.
        feed(4);
        assertEquals("R removes a snake", 1, field("numSnakes"));
        feed(4);
        assertEquals("one snake stays", 1, field("numSnakes"));
        feed(3);
        assertEquals("S adds a snake", 2, field("numSnakes"));
        feed(3);
        assertEquals("2 snakes at most", 2, field("numSnakes"));
        feed(5);
        assertEquals("M shortens", 2, at("numRElem", 0));
        feed(0);
        assertStatus("L:0  S:30  Liv:3");
    }

    @Test
    public void theWallCostsALifeUntilFireAndZeroLivesEndTheGame() throws Exception {
        stoppedGame();
        // Five steps up from y 15 reach the wall at y 0; FIRE resumes while lives remain, and the
        // third crash ends the game.
        for (int lives = 2; lives >= 0; lives--) {
            press(Canvas.UP);
            step(5);
            assertTimerStopped(canvas);
            assertStatus("L:0  S:0  Liv:" + lives);
            assertEquals("Press FIRE", lives > 0, field("bContinue"));
            press(Canvas.FIRE);
            if (lives > 0) stop();
        }
        assertTimerStopped(canvas);
        assertEquals("GAME OVER", true, field("gameOverOK"));
    }

    @Test
    public void ownBodyComputerSnakeAndTheBestEndALife() throws Exception {
        stoppedGame();
        // Three growth feeds make the body long enough for up, left and down to run the head into
        // it.
        feed(1);
        feed(1);
        feed(1);
        press(Canvas.UP);
        step(1);
        press(Canvas.LEFT);
        step(1);
        press(Canvas.DOWN);
        step(1);
        assertEquals("own body", 2, field("lives"));
        press(Canvas.FIRE);
        stop();
        step(14);
        press(Canvas.DOWN);
        step(5);
        assertEquals("computer snake", 1, field("lives"));
        press(Canvas.FIRE);
        stop();
        ((int[]) field("numRElem"))[0] = 98;
        feed(1);
        step(1);
        assertTimerStopped(canvas);
        assertEquals("THE BEST", true, field("theBestOK"));
    }

    @Test
    public void fireShootsOnlyAfterAnFTargetOncePerPress() throws Exception {
        stoppedGame();
        // Code 2 only enables shooting; without FIRE nothing is drawn 8 pixels ahead.
        feed(2);
        assertNotEquals("no shot before FIRE", BLACK, pixel(at("xPos", 0) + 8, at("yPos", 0)));
        press(Canvas.FIRE);
        step(1);
        assertEquals("shot to the right", BLACK, pixel(at("xPos", 0) + 8, at("yPos", 0)));
        press(Canvas.DOWN);
        step(1);
        // The first press was used up, so turning down without a new FIRE draws no shot.
        assertNotEquals("one shot a press", BLACK, pixel(at("xPos", 0), at("yPos", 0) + 8));
        press(Canvas.FIRE);
        step(1);
        assertEquals("shot downwards", BLACK, pixel(at("xPos", 0), at("yPos", 0) + 8));
    }

    @Test
    public void computerSnakeMovesInGreenAtItsOwnLengthAndTurnsBack() throws Exception {
        stoppedGame();
        // Two growth feeds and 14 steps bring the computer snake to x 81, and the next step moves
        // it 3 pixels left to 78.
        feed(1);
        feed(1);
        step(14);
        assertEquals(81, at("xPos", 1));
        step(1);
        assertEquals(78, at("xPos", 1));
        assertEquals(GREEN, pixel(79, 31));
        assertEquals("wall corner not drawn over", BLACK, pixel(1, 1));
    }

    @Test
    public void levelOnePutsARowOfTenObstacles() throws Exception {
        // Level 7 is outside 0-1 and leaves the row empty like level 0; level 1 blackens cells b 1
        // to 9 at y 31 but not b 10.
        for (String level : new String[] {"0", "7", "1"}) {
            ((TextField) ((Form) display.getCurrent()).get(1)).setString(level);
            stoppedGame();
            for (int b = 1; b < 11; b++)
                assertEquals("level " + level + " cell " + b, level.equals("1") && b < 10 ? BLACK : WHITE, pixel(b * 3 + 1, 31));
            command("Return");
            waitFor(() -> display.getCurrent() instanceof Form);
        }
        // Down to (33,18), left to (27,18), then down into the obstacle at x 27 costs a life.
        stoppedGame();
        press(Canvas.DOWN);
        step(1);
        press(Canvas.LEFT);
        step(2);
        press(Canvas.DOWN);
        step(4);
        assertStatus("L:1  S:0  Liv:2");
    }

    @Test
    public void returnStopsTheGameAndNewStartsOver() throws Exception {
        // The game is paused waiting for FIRE after a crash, and Return must still cancel that
        // canvas's Timer.
        stoppedGame();
        feed(1);
        press(Canvas.UP);
        step(5);
        press(Canvas.FIRE);
        AdderFunCanvas old = canvas;
        command("Return");
        waitFor(() -> display.getCurrent() instanceof Form);
        assertTimerStopped(old);
        stoppedGame();
        assertStatus("L:0  S:0  Liv:3");
    }

    @Test
    public void exitEndsTheMidletFromTheFormAndFromTheGame() throws Exception {
        command("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        start();
        newGame();
        command("Exit");
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
