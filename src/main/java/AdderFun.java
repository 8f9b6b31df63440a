/*
 * Shows a settings form with speed, level and size fields and switches between it and a game
 * canvas. New parses the fields, turns speed into a timer period, builds a fresh AdderFunCanvas
 * and shows it. Return stops that canvas's timer and shows the form again, and Exit ends the
 * MIDlet. One listener serves both screens and tells commands apart by object identity.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class AdderFun extends MIDlet implements CommandListener {

    private Command exitCommand = new Command("Exit", Command.EXIT, 2);
    private Command newGameCommand = new Command("New", Command.OK, 2);
    private Command returnCommand = new Command("Return", Command.OK, 2);
    private AdderFunCanvas screen;
    private Display display = Display.getDisplay(this);
    private Form form = new Form("Adder Fun");
    /**
     * Each field takes one numeric character, so parsed values are 0..9; of these, only size 0 is
     * refused below.
     */
    private TextField speed = new TextField("Speed: 0-9", "4", 1, TextField.NUMERIC);
    private TextField level = new TextField("Level: 0-1", "0", 1, TextField.NUMERIC);
    private TextField size = new TextField("Size: 2-5", "3", 1, TextField.NUMERIC);

    public AdderFun() {
        form.append(speed);
        form.append(level);
        form.append(size);
        form.addCommand(exitCommand);
        form.addCommand(newGameCommand);
        form.setCommandListener(this);
    }

    public void startApp() throws MIDletStateChangeException {
	display.setCurrent(form);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        } else if (command == newGameCommand) {
	    int iSpeed, iLevel, iSize;
	    try {
		iSpeed = Integer.parseInt(speed.getString());
		iLevel = Integer.parseInt(level.getString());
		iSize = Integer.parseInt(size.getString());
	    } catch (NumberFormatException e) {
		// An empty field keeps the form up until it is filled.
		return;
	    }
	    // Size 0 gives cells of no size that no target can be placed on, so it keeps the form up too.
	    if (iSize == 0) return;
	    // Timer period in milliseconds for the chosen speed
	    int iConvertedSpeed = 300;
	    // Lower periods mean faster snakes: speed 4 moves every 460 ms and speed 9 every 120 ms.
	    switch (iSpeed) {
		case 0: iConvertedSpeed = 640; break;
		case 1: iConvertedSpeed = 600; break;
		case 2: iConvertedSpeed = 560; break;
		case 3: iConvertedSpeed = 510; break;
		case 4: iConvertedSpeed = 460; break;
		case 5: iConvertedSpeed = 400; break;
		case 6: iConvertedSpeed = 340; break;
		case 7: iConvertedSpeed = 280; break;
		case 8: iConvertedSpeed = 190; break;
		case 9: iConvertedSpeed = 120; break;
	    }
            // Level is passed on unchecked, and the canvas treats any level but 1 like level 0.
            // Size becomes the cell size in pixels.
            screen = new AdderFunCanvas(iConvertedSpeed, iLevel, iSize);
            screen.addCommand(exitCommand);
            screen.addCommand(returnCommand);
            screen.setCommandListener(this);
            display.setCurrent(screen);
        } else if (command == returnCommand) {
            // Cancelling the timer stops the task that moves and redraws the snakes, which would
            // otherwise keep running behind the form.
            screen.snakeTimer.cancel();
            screen=null;
            display.setCurrent(form);
        }
    }
}
