/*
 * Runs a snake game on a canvas. A Timer calls CalculateNext every iSpeed milliseconds, which
 * steers the computer snakes, moves each snake one cell of elemMove pixels and checks crashes and
 * eaten targets. It then redraws the whole board into an off-screen image that paint copies to the
 * screen. Key presses only change orient[0] or set the fire flag, so snakes move only on the timer
 * thread. After a crash drawElem cancels the timer, and while lives remain FIRE calls setAll to
 * rebuild the board with a new timer, keeping score and lives.
 */
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class AdderFunCanvas extends Canvas {

    static class BadSnakeTask extends TimerTask {

        private final AdderFunCanvas canvas;

        public BadSnakeTask(final AdderFunCanvas canvas) {
            this.canvas = canvas;
        }

        /**
         * Each run is one game tick on the Timer thread.
         */
        public void run() {
            canvas.CalculateNext(canvas.orient[0]);
        }
    }
        // Canvas elements
        private int iScreenWidth;
        private int iScreenHeight;
        private int iPlayWidth;
        private int iPlayHeight;
        // Area where snakes can live
        private int iHeightPercent = 85;
        // Borders
        private int borderLevel = 1;
        private int bordersElem;
        private int borders[][];
        // Snakes
        private int numSnakes = 2;
        private int maxSnakes = numSnakes;
        // Number of targets
        private int numTarget = 1;
        private int xPos[];
        private int yPos[];
        private int xPosOld[];
        private int yPosOld[];
        private int xTPos[];
        private int yTPos[];
	/**
	 * Cleared when the player eats a target, so the next drawElem places a new target instead of
	 * drawing the old one.
	 */
	private boolean targetOK = true;
	private boolean gameOverOK = false;
	private boolean fireOK = false;
	private boolean bContinue = false;
	private boolean theBestOK = false;
        private int elemMove;
        private int numRElem[];
        /**
         * Direction per snake: 1 left, 2 right, 3 up, 4 down, as applied in calculateElem.
         */
        private int orient[];
        private int iCurrentTarget[];
        private int iEatedTarget;
        private int score = 0;
        private int lives = 3;
        private int iSpeed;
	private int level;
        private int[][][] elemPositions;
        protected Timer snakeTimer;
        protected Timer snakeTimer2;
	private Random rand = new Random(System.currentTimeMillis());
	Image        mainImage;
	Graphics     mainGraphics;

    public AdderFunCanvas(int iSpeed, int level, int iSize) {
	    xTPos = new int[numTarget];
	    yTPos = new int[numTarget];
	    iCurrentTarget = new int[numTarget];
	    xPos = new int[numSnakes];
	    yPos = new int[numSnakes];
	    xPosOld = new int[numSnakes];
	    yPosOld = new int[numSnakes];
	    numRElem = new int[numSnakes];
	    orient = new int[numSnakes];
	    elemPositions = new int[numSnakes][100][2];
	    this.iSpeed = iSpeed;
	    // Cell size in pixels and the distance a head moves per tick. It must be set before
	    // setAll, which uses it for borders and start positions.
	    elemMove = iSize;
	    this.level = level;
	    setAll();
    }

    /**
     * Resets snakes, targets and borders for a new life, draws the first frame and starts a new
     * Timer with no delay; score, lives and numSnakes stay as they are. With elemMove 3, snake 0
     * starts at (30, 15), snake 1 at (30, 30) and the target at (45, 30), all heading right.
     */
    public void setAll() {
	    setLevel(level);
	    for (int i = 0; i < numSnakes; i++) {
		numRElem[i] = 2;
		orient[i] = 2;
		xPosOld[i] = -1;
		yPosOld[i] = -1;
		xPos[i] = elemMove * 5 * 2;
		yPos[i] = elemMove * 5 * (i + 1);
	    }
	    for (int i = 0; i < numTarget; i++) {
		xTPos[i] = elemMove * 15;
		yTPos[i] = elemMove * 10;
		iCurrentTarget[i] = 1;
	    }
	    iEatedTarget = 1;
	    theBestOK = false;

	    // Create graphic elements
	    iScreenWidth = getWidth();
	    iScreenHeight = getHeight();
	    // The top 85% of the screen is the play area and the status line goes below it, from y 176
	    // on a 208-pixel screen.
	    iPlayHeight = iScreenHeight * iHeightPercent / 100;
	    mainImage = Image.createImage(iScreenWidth, iScreenHeight);
	    mainGraphics = mainImage.getGraphics();

	    // Draw background
	    mainGraphics.setColor(255, 255, 255);
	    mainGraphics.fillRect(0,0, getWidth(), getHeight());
	    mainGraphics.setColor(0, 0, 0);

	    // Draw initial position of snakes
	    for (int i = 0; i < numSnakes; i++) {
		mainGraphics.fillRect(xPos[i], yPos[i], elemMove, elemMove);
		elemPositions[i][0][0] = xPos[i];
		elemPositions[i][0][1] = yPos[i];
		elemPositions[i][1][0] = xPos[i] + elemMove;
		elemPositions[i][1][1] = yPos[i];
	    }
	    // Draw targets
	    for (int i = 0; i < numTarget; i++) {
		mainGraphics.fillRect(xTPos[i], yTPos[i], elemMove, elemMove);
	    }
	    // Schedule timer
	    snakeTimer = new Timer();
	    snakeTimer.schedule(new BadSnakeTask(this), 0, iSpeed);
    }

	public void setLevel(int newLevel) {
		switch (newLevel) {
			case 0:
				bordersElem = 2;
				borders = new int[bordersElem][2];
				borders[1][1] = borders[1][0] = borders[0][1] = borders[0][0] = 0;
				break;
			case 1:
				// Level 1 adds a wall of ten cells in one row: with elemMove 3 they sit at y 30
				// and x 0, 3, ..., 27. Any other level keeps two entries at (0, 0), which the
				// bounds check already treats as a crash.
				bordersElem = 10;
				borders = new int[bordersElem][2];
				for (int b = 0; b < bordersElem; b++) {
					borders[b][0] = b * elemMove;
					borders[b][1] = elemMove * 10;
				}
				break;
			default:
				bordersElem = 2;
				borders = new int[bordersElem][2];
				borders[1][1] = borders[1][0] = borders[0][1] = borders[0][0] = 0;
				break;
		}

	}

    public void calculateScore() {
            score += 5;
    }

    public int chooseCurrentTarget() {
	int r = -1;
	// Draws until a non-negative int comes up, so the remainder is 0..5; 0 falls to the default
	// marker below.
	while (r < 0) {
	    r = rand.nextInt();
	}
	r = r % 6;
	return r;
    }

    public void setCurrentTarget(int iCurrentTarget, int x, int y) {
	String marker = "O";
	switch(iCurrentTarget) {
	    case 1: marker = "0"; break;
	    case 2: marker = "F"; break;
	    case 3: marker = "S"; break;
	    case 4: marker = "R"; break;
	    case 5: marker = "M"; break;
	    default: marker = "I";
	}
	Font fontTarget = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	mainGraphics.setFont(fontTarget);
	mainGraphics.drawString(marker, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bounds apply to every snake, so a computer snake leaving the play area also costs a life.
     * The body, other-snake and wall checks apply only to the player's head. Positions stay
     * multiples of elemMove, so a head stepping left from elemMove lands exactly on 0, which the
     * equality tests catch.
     */
    public boolean checkErrorPos(int snakeNum, int x, int y) {
	boolean bRetVal = false;
	int minX = (0),
	    maxX = (iScreenWidth - elemMove),
	    minY = (0),
	    maxY = (iPlayHeight);
	if (x == minX) bRetVal = true;
	if (x >= maxX) bRetVal = true;
	if (y == minY) bRetVal = true;
	if (y >= maxY) bRetVal = true;

        // If head of first snake
	if (snakeNum == 0) {
	    // Check collisions with itself
	    for (int j = 0; j < numRElem[0]-1; j++) {
		if ((x == elemPositions[0][j][0]) && (y == elemPositions[0][j][1]))
		    bRetVal = true;
	    }
	    // Check collisions with other snakes
	    for (int i = 1; i <= numSnakes-1; i++) {
		for (int j = 0; j < numRElem[i]; j++) {
		    if ((x == elemPositions[i][j][0]) && (y == elemPositions[i][j][1]))
			bRetVal = true;
		}
	    }
	    // Check collisions with bad objects
	    for (int i = 0; i < bordersElem; i++) {
		if ((x == borders[i][0]) && (y == borders[i][1]))
		    bRetVal = true;
	    }
	}
	return bRetVal;
    }

    /**
     * Accepts a cell only strictly inside the side and top bands and at least one cell above the
     * play area's lower edge.
     */
    public boolean checkTargetNewPos(int x, int y) {
	boolean bRetVal = true;
	int minX = (0),
	    maxX = (iScreenWidth - elemMove),
	    minY = (0),
	    maxY = (iPlayHeight - elemMove);
	if (x <= minX ) bRetVal = false;
	if (x >= maxX ) bRetVal = false;
	if (y <= minY ) bRetVal = false;
	if (y >= maxY ) bRetVal = false;
	return bRetVal;
    }

    /**
     * Turns the computer snakes back when they get close to the edges.
     */
    public void Ca(int snakeNum) {
	// Runs before each move, so a turn takes effect on the same tick. The limits are fixed pixel
	// values, and where two apply the later check wins, so near a corner the vertical turn is
	// kept.
	if (snakeNum != 0) {
	    if (xPos[snakeNum] <= 10) { orient[snakeNum] = 2; }
	    if (xPos[snakeNum] >= 80) { orient[snakeNum] = 1; }
	    if (yPos[snakeNum] <= 10) { orient[snakeNum] = 4; }
	    if (yPos[snakeNum] >= 70) { orient[snakeNum] = 3; }
	}
    }
	
	/**
	 * Actions taking as a result of eating a target
	 */
	public void ActionsOnEatedTarget() {
		// Called before calculateScore and the length increase, so every target also gives 5
		// points and one cell. A type 1 target gives 25 in all, and a type 5 target leaves the
		// player at length 2. Changing numSnakes changes how many snakes every loop moves, draws
		// and checks.
		switch (iEatedTarget) {
			case 1: score += 20; break;  //  Plus 20 points
			case 2:  // no actions, for FIRE
				break;
			case 3:  //  One more snake
				if (numSnakes < maxSnakes)
					numSnakes++;
				break;
			case 4:  //  One less snake
				if (numSnakes >= 2)
					numSnakes--;
				break;
			case 5:  //  Shorten the length of great snake
				numRElem[0] = 1;
				break;
		}
	}

    /**
     * Calculate behaviour of eaters
     */
    public void calculateElem(int snakeNum, int newOrientation) {
        int j = 0;
        xPosOld[snakeNum] = xPos[snakeNum];
        yPosOld[snakeNum] = yPos[snakeNum];
        switch (orient[snakeNum]) {
            // Move Head
            case 1: xPos[snakeNum] = xPos[snakeNum] - elemMove;
                    break;
            case 2: xPos[snakeNum] = xPos[snakeNum] + elemMove;
                    break;
            case 3: yPos[snakeNum] = yPos[snakeNum] - elemMove;
                    break;
            case 4: yPos[snakeNum] = yPos[snakeNum] + elemMove;
                    break;
        }
	if (checkErrorPos(snakeNum, xPos[snakeNum], yPos[snakeNum]))
            gameOverOK = true;
	// elemPositions holds 100 cells per snake, so length 99 ends the life with THE BEST.
	if (numRElem[0] >= 99) {
            theBestOK = true;
            gameOverOK = true;
        }

        if (snakeNum == 0) {
	    for (j = 0; j < numTarget; j++) {
		// Eating needs an exact match of head and target, which is why targets are placed on
		// multiples of elemMove.
		if ((xPos[0] == xTPos[j]) && (yPos[0] == yTPos[j])) {
                    iEatedTarget = iCurrentTarget[j];
		    ActionsOnEatedTarget();
		    targetOK = false;
		    calculateScore();
		    numRElem[0] = numRElem[0] + 1;
		}
	    }
        }
        // The head goes into the last used slot and every slot shifts down one, so the last two
        // slots both hold the head and drawElem paints the first numRElem-1. At length 2, [P, P]
        // moving to H gives [H, H]; after eating, length 3 gives [P, H, H].
        elemPositions[snakeNum][numRElem[snakeNum]-1][0] = xPos[snakeNum];
        elemPositions[snakeNum][numRElem[snakeNum]-1][1] = yPos[snakeNum];
        for (j = 0; j < numRElem[snakeNum]-1; j++) {
            elemPositions[snakeNum][j][0] = elemPositions[snakeNum][j+1][0];
            elemPositions[snakeNum][j][1] = elemPositions[snakeNum][j+1][1];
	}
    }

    public void drawElem() {
	mainGraphics.setColor(255, 255, 255);
	mainGraphics.fillRect(0,0, getWidth(), getHeight());
	mainGraphics.setColor(0, 0, 0);
	mainGraphics.fillRect(0,0, iScreenWidth, elemMove);
	mainGraphics.fillRect(0, iPlayHeight, iScreenWidth, 2);
	mainGraphics.fillRect(0, 0, elemMove, iPlayHeight);
	mainGraphics.fillRect(iScreenWidth-elemMove, 0, elemMove, iPlayHeight);
	Font fontBorder = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	mainGraphics.setFont(fontBorder);

	for (int b = 0; b < bordersElem; b++) {
	    mainGraphics.fillRect(borders[b][0], borders[b][1], elemMove, elemMove);
	}
	// Handled here so each crash is counted once: the timer stops, one life goes, and while lives
	// remain the flag is cleared so FIRE can resume.
	if (gameOverOK == true) {
            lives--;
	    snakeTimer.cancel();
            if (lives == 0)
                mainGraphics.drawString("GAME OVER ", 25, 40, Graphics.TOP | Graphics.LEFT);
            if (lives > 0) {
                gameOverOK = false;
                bContinue = true;
                mainGraphics.drawString("Press FIRE", 25, 40, Graphics.TOP | Graphics.LEFT);
            }
            if (theBestOK == true) {
		mainGraphics.setColor(255, 255, 255);
		mainGraphics.fillRect(0,0, getWidth(), getHeight());
		mainGraphics.setColor(0, 0, 0);
		mainGraphics.fillRect(0,0, iScreenWidth, elemMove);
                mainGraphics.drawString("THE BEST ", 25, 40, Graphics.TOP | Graphics.LEFT);
            }
        }

        mainGraphics.drawString("L:" + level + "  S:" + score + "  Liv:" + lives, 1, iPlayHeight, Graphics.TOP | Graphics.LEFT);
	for (int s = 0; s < numSnakes; s++) {
	    if (s != 0)
		mainGraphics.setColor(0, 255, 0);
	    for (int i = 0; i < numRElem[s]-1; i++) {
		mainGraphics.fillRoundRect(elemPositions[s][i][0], elemPositions[s][i][1], elemMove, elemMove, elemMove-1, elemMove-1);
	    }
	}
	if (targetOK == true) {
	    mainGraphics.setColor(255, 0, 0);
	    for (int i = 0; i < numTarget; i++) {
		mainGraphics.fillRect(xTPos[i], yTPos[i], elemMove, elemMove);
	    }
	    for (int i = 0; i < numTarget; i++) {
		setCurrentTarget(iCurrentTarget[i], xTPos[i], yTPos[i]);
	    }
	} else {
	    // A new kind and cell are chosen. Random x and y are rounded up to a multiple of elemMove
	    // and redrawn until checkTargetNewPos accepts them. With width 176 and elemMove 3, a raw x
	    // of 100 becomes 102.
	    for (int i = 0; i < numTarget; i++) {
		iCurrentTarget[i] = chooseCurrentTarget();
		boolean bCorrect = false;
		while (!bCorrect) {
		    int r = -1;
		    while (r < 0) {
			r = rand.nextInt();
		    }
		    xTPos[i] = (r % iScreenWidth);
		    while ((xTPos[i] % elemMove) != 0) {
			xTPos[i]++;
		    }
		    r = -1;
		    while (r < 0) {
			r = rand.nextInt();
		    }
		    yTPos[i] = (r % iScreenHeight);
		    while ((yTPos[i] % elemMove) != 0) {
			yTPos[i]++;
		    }
		    bCorrect = checkTargetNewPos(xTPos[i], yTPos[i]);
		}
	    }
	    targetOK = true;
	}
	// The shot shows for one frame, and only when the last eaten target was type 2.
	if ((fireOK == true) && (iEatedTarget == 2)) {
	    mainGraphics.setColor(0, 0, 0);
	    switch (orient[0]) {
		// Draw shot from the head
		case 1: mainGraphics.drawLine(xPos[0], yPos[0], xPos[0]-10, yPos[0]);
			break;
		case 2: mainGraphics.drawLine(xPos[0], yPos[0], xPos[0]+10, yPos[0]);
			break;
		case 3: mainGraphics.drawLine(xPos[0], yPos[0]-10, xPos[0], yPos[0]);
			break;
		case 4: mainGraphics.drawLine(xPos[0], yPos[0]+10, xPos[0], yPos[0]);
			break;
	    }
	    fireOK = false;
	}
    }

        public void paint(Graphics g) {
            g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    public void CalculateNext(int orientation) {
	for (int s = 0; s < numSnakes; s++) {
	    Ca(s);
	    calculateElem(s, orientation);
	}
	drawElem();
	repaint();
	}

    public void keyPressed(int keyCode) {
	switch (getGameAction(keyCode)) {
	    case UP:
		// A turn is taken only onto the axis the head did not use in its last step, and never
		// straight back. This means two presses within one tick cannot send the snake into its own
		// neck. While the old position is still -1, turns are blocked.
		if ((orient[0] != 4) && (yPos[0] == yPosOld[0])) orient[0] = 3;
		break;
	    case LEFT:
		if ((orient[0] != 2) && (xPos[0] == xPosOld[0])) orient[0] = 1;
		break;
	    case RIGHT:
		if ((orient[0] != 1) && (xPos[0] == xPosOld[0])) orient[0] = 2;
		break;
	    case DOWN:
		if ((orient[0] != 3) &&  (yPos[0] == yPosOld[0])) orient[0] = 4;
		break;
	    case FIRE:
		fireOK = true;
		// FIRE always sets fireOK, but it restarts play only when bContinue was set after a lost
		// life.
		if (bContinue == true) {
		    setAll();
		    bContinue = false;
		}
		break;
	}
    }


}
