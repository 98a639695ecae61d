/*
 * Runs a find-the-odd-picture game on a fixed 128×128 FullCanvas, with title menu, settings, help,
 * about, level intro, play, game-over and win screens chosen by the integer state. A thread
 * started in the constructor ticks about every 100 ms: it advances frameCounter, calls updateState
 * to act on latched key flags for the current state, then repaints and waits for that paint to
 * finish. keyPressed and keyReleased run on the UI thread and mostly just set or clear boolean
 * flags, which the update methods clear once they act on them. During play, cells holds 1 for a
 * normal tile and -1 for an odd tile still to find; setupLevel fills it, handleInput moves the
 * cursor and judges picks, and updateTimers drains the clock and detects a solved board. The
 * canvas is a lazily built singleton reached through getInstance.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so this same object is the body of the game loop thread.
 */
public class PictureMatchCanvas extends FullCanvas implements Runnable {

    /**
     * Set on the first getInstance call; building it also starts the game loop.
     */
    private static PictureMatchCanvas instance;
    /**
     * Loop condition for run; title menu entry 4 sets it false, after which run ends the MIDlet.
     */
    public static boolean running;    //运行状态
    /**
     * Set by keyPressed, then cleared by the update method that acts on them or by keyReleased
     * once the short hold window has passed.
     */
    private boolean softLeftPressed, softRightPressed, upPressed, downPressed, leftPressed, rightPressed, firePressed, key1Pressed, key0Pressed;    //运行按键状态
    private boolean arrowBlink, loaded;
    private Random random;
    private Thread gameThread;
    /**
     * Set by the right soft key during play and by hideNotify; while true, updateGame skips input
     * and timers and drawGame adds the pause banner.
     */
    public static boolean paused;
    private Image bkImage;
    private Image levelBackground;

    /**
     * Slots 0 to 5 hold the normal picture for each level and slots 10 to 15 its odd variant; the
     * other slots stay null.
     */
    private Image[] tileImages;

    private Image cursorImage;
    private Image cursorSelectedImage;
    private Image timeBarImage;
    private Image hintImage;
    /**
     * A level uses the first 4, 9 or 16 of the 56 slots in row-major order; 0 is unused, 1 a
     * normal tile, -1 an odd tile not yet found.
     */
    private int[] cells;
    /**
     * Top-left of the 2×2 grid; the larger grids are drawn shifted up and left from this point.
     */
    public final int boardX = 32;
    public final int boardY = 38;
    /**
     * Holds the cursor's pixel position and its index into cells; handleInput changes both
     * together so they stay in step.
     */
    private GameState cursor;    //光标的状态
    /**
     * Set to 100 once the board is solved; while above zero the clock stops, the hint image shows
     * and fire advances the level. Only resetBoard and updateLevelIntro put it back to zero.
     */
    private int revealCounter;//因正确完成而显示原图的时间
    /**
     * Drops by one per tick from 1000, about 100 seconds at the 100 ms tick; a wrong pick takes
     * away 100 at once.
     */
    private int timeLeft;//剩余的时间
    /**
     * Set to 5 by a pick, so the selected cursor image shows for five ticks.
     */
    private int flashTimer;//选中时光标闪烁的时间
    /**
     * Ticks left on the game-over screen before the title returns; 50 is about five seconds.
     */
    private int gameOverTimer;//游戏失败
    /**
     * Ticks left on the win screen, counted down the same way as gameOverTimer.
     */
    private int winTimer;//通关
    /**
     * Vertical scroll of the menu image in pixels, kept at 13 × menuSelection; entry 3, for
     * example, shows the image's rows 39 to 51.
     */
    private int menuOffset;

    /**
     * Upper limit for menuOffset: 52 on a fresh title, 65 once play has run, matching maxIndex 4
     * or 5.
     */
    private int maxOffset;

    /**
     * Highest menu entry reachable by scrolling; it becomes 5 during play, which opens the resume
     * entry on the title.
     */
    private int maxIndex;

    private Image titleImage;
    private Image menuImage;
    private Image arrowImage;

    //状态
    public static int state;
    private Font font;
    /**
     * Takes the values 0, 2, 3, 4 and, after play, 5; both left and right moves step over 1.
     */
    public static int menuSelection;    //当前菜单项
    private int screenWidth;
    private int screenHeight;
    private int whiteColor;
    private int bonus;
    //菜单与标题的坐标
    private int titleY, menuY;
    public static boolean quitRequested;
    public static boolean musicOn;
    /**
     * Raised once per loop tick in run; keyReleased compares it with pressFrame.
     */
    private int frameCounter;
    private int pressFrame;    //frameCounter when the last key went down
    /**
     * Runs from -1 to 4 for six levels, -1 being the first. It picks the grid (2×2 for -1 and 0,
     * 3×3 for 1 and 2, 4×4 for 3 and 4) and whether one or two odd tiles are hidden.
     */
    private int level;    //标记游戏等级

    /**
     * Fixed at 128, so every layout works in a 128×128 area whatever the real screen size.
     */
    public int getWidth() {
        return 128;
    }

    public int getHeight() {
        return 128;
    }

    /**
     * Loads images, clears the board and starts the loop thread last, so the loop begins only
     * after every field here is set.
     */
    private PictureMatchCanvas() {
        //定字体
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        running = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        quitRequested = false;
        musicOn = true;
        menuSelection = 0;
        whiteColor = 0xffffff;
        bonus = 0;
        titleY = 0;
        menuY = getHeight() / 2 + 20;
        state = 0;
        // If a load throws, the images after it in the same block stay null; the error is only
        // printed.
        try {
            titleImage = Image.createImage("/title.png");
            menuImage = Image.createImage("/menu.png");
            arrowImage = Image.createImage("/arrow.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        loaded = true;
        tileImages = new Image[20];
        try {
            bkImage = Image.createImage("/bk.png");
            // Files 1.png to 6.png fill slots 0 to 5, and 1-1.png to 6-1.png fill slots 10 to 15.
            for (int i = 0; i < 6; i++) {
                tileImages[i] = Image.createImage("/" + (i + 1) + ".png");
                tileImages[10 + i] = Image.createImage("/" + (i + 1) + "-1.png");
            }
            cursorImage = Image.createImage("/c0.png");
            cursorSelectedImage = Image.createImage("/c1.png");
            timeBarImage = Image.createImage("/time.png");
            levelBackground = Image.createImage("/out.png");
            hintImage = Image.createImage("/05.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        cells = new int[56];
        random = new Random();
        cursor = new GameState();
        // The title starts with entries up to 4; entry 5 opens only after play has run.
        this.maxIndex = 4;
        resetBoard();
        // Started after resetBoard, so the first tick finds level and cells ready.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called as play begins for the current level: resets the clock and cursor, writes 1 into the
     * level's cells, then marks one or two random cells as -1. Cells past the grid keep their
     * previous values.
     */
    private void setupLevel() {//设置关卡
        timeLeft = 1000;
        cursor.cellIndex = 0;
        if (level == -1) {
            for (int i = 0; i < 4; i++) {
                cells[i] = 1;
            }
            // The unsigned shift clears the sign bit, so the remainder lies in 0 to 3 even when
            // nextInt returns a negative number.
            int oddCell = (random.nextInt() >>> 1) % 4;
            cells[oddCell] = -1;
            // Cell 0 of the 2×2 grid sits at boardX, boardY, so the cursor starts there.
            cursor.cursorX = 32;
            cursor.cursorY = 38;
        } else if (level == 0) {
            for (int i = 0; i < 4; i++) {
                cells[i] = 1;
            }
            int oddCell = (random.nextInt() >>> 1) % 4;
            cells[oddCell] = -1;
            int secondOddCell;
            // Repeats until the second pick differs from the first, so exactly two cells end up as
            // -1. Writing -1 again onto the first odd cell on a repeat does nothing harmful.
            do {
                secondOddCell = (random.nextInt() >>> 1) % 4;
                cells[secondOddCell] = -1;
            } while (secondOddCell == oddCell);
            cursor.cursorX = 32;
            cursor.cursorY = 38;
        } else if (level == 1) {
            for (int i = 0; i < 9; i++) {
                cells[i] = 1;
            }
            int oddCell = (random.nextInt() >>> 1) % 9;
            cells[oddCell] = -1;
            cursor.cursorX = 32;
            cursor.cursorY = 38;
        } else if (level == 2) {
            for (int i = 0; i < 9; i++) {
                cells[i] = 1;
            }
            int oddCell = (random.nextInt() >>> 1) % 9;
            cells[oddCell] = -1;
            int secondOddCell;
            // Same distinct-pair draw as level 0, over nine cells.
            do {
                secondOddCell = (random.nextInt() >>> 1) % 9;
                cells[secondOddCell] = -1;
            } while (secondOddCell == oddCell);
            cursor.cursorX = 32;
            cursor.cursorY = 38;
        } else if (level == 3) {
            for (int i = 0; i < 16; i++) {
                cells[i] = 1;
            }
            int oddCell = (random.nextInt() >>> 1) % 16;
            cells[oddCell] = -1;
            // Start position for the 4×4 limits handleInput uses: x from 12 to 87 and y from 23 to
            // 98.
            cursor.cursorX = 12;
            cursor.cursorY = 23;
        } else if (level == 4) {
            for (int i = 0; i < 16; i++) {
                cells[i] = 1;
            }
            int oddCell = (random.nextInt() >>> 1) % 16;
            cells[oddCell] = -1;
            int secondOddCell;
            do {
                secondOddCell = (random.nextInt() >>> 1) % 16;
                cells[secondOddCell] = -1;
            } while (secondOddCell == oddCell);
            cursor.cursorX = 12;
            cursor.cursorY = 23;
        }
    }


    /**
     * Returns to the first level with an empty board; used at construction and when the menu
     * starts a new game. maxOffset goes back to 52, but maxIndex is left as it is.
     */
    private void resetBoard() {
        level = -1;
        revealCounter = 0;
        for (int i = 0; i < 56; ++i) {
            cells[i] = 0;
        }
        maxOffset = 52;
    }


    /**
     * Synchronized so two callers at once can't build two canvases and so two loop threads.
     */
    public static synchronized PictureMatchCanvas getInstance() {
        if (instance == null) {
            instance = new PictureMatchCanvas();
        }
        return instance;
    }


    /**
     * Dispatches on state: 0 title menu, 1 settings, 2 help, 3 about, 4 play, 5 level intro, 6
     * game over, 7 win. It runs on the UI thread and reads fields that the loop thread writes.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        if (state == 0) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawTitle(graphics);
            drawMenu(graphics);
        } else if (state == 1) {
            drawSettings(graphics);
        } else if (state == 2) {
            drawHelp(graphics);
        } else if (state == 3) {
            drawAbout(graphics);
        } else if (state == 4) {
            drawGame(graphics);
        } else if (state == 5) {
            drawLevelIntro(graphics);
        } else if (state == 6) {
            drawGameOver(graphics);
        } else if (state == 7) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(255, 0, 255);
            // With HCENTER the text is centred on x = (128 − 32) / 2 + 12 = 60.
            graphics.drawString("恭喜通关", (this.getWidth() - 32) / 2 + 12, (this.getHeight() - 16) / 2, Graphics.TOP | Graphics.HCENTER);
        }
    }


    private void drawGameOver(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏失败", (this.getWidth() - 32) / 2 + 12, (this.getHeight() - 16) / 2, Graphics.TOP | Graphics.HCENTER);
    }


    //主界面标题
    private void drawTitle(Graphics graphics) {
        // Centred horizontally at titleY, which stays 0 in this code.
        graphics.drawImage(titleImage, (screenWidth - titleImage.getWidth()) / 2, titleY, 0);
    }


    //主界面菜单
    private void drawMenu(Graphics graphics) {
        //菜单条
        graphics.setClip(getWidth() / 2 - 26, getHeight() - 15, 53, 13);
        // The 53×13 clip at x 38, y 113 shows one 13-pixel row of the menu image; drawing the
        // image menuOffset pixels higher picks the row, so offset 26 shows rows 26 to 38.
        graphics.drawImage(menuImage, getWidth() / 2 - 26, getHeight() - 15 - menuOffset, 0);

        //箭头图标
        if (arrowBlink) {
            // The flag flips on every title repaint, so the arrows appear on every other frame,
            // about five blinks a second at the 100 ms tick.
            graphics.setClip(getWidth() / 2 - 26 - 13, getHeight() - 15, 8, 13);
            graphics.drawImage(arrowImage, getWidth() / 2 - 26 - 13, getHeight() - 15, 0);
            // The left arrow shows columns 0 to 7 of the arrow image at x 25; here the image is
            // placed at 86 and clipped from 94, so its columns 8 to 15 show.
            graphics.setClip(getWidth() / 2 + 27 + 3, getHeight() - 15, 8, 13);
            graphics.drawImage(arrowImage, getWidth() / 2 + 27 - 5, getHeight() - 15, 0);
            arrowBlink = false;
        } else {
            arrowBlink = true;
        }
        // The clip is restored so later drawing in this paint isn't cut to the arrow box.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    //游戏设置
    private void drawSettings(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("游戏设置", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
        // drawSettings reads musicOn here; updateSettings is the only shown code that flips it.
        String msg = "";
        if (musicOn) {
            msg = "开";
        } else {
            msg = "关";
        }
        graphics.drawString("音乐  " + msg, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        //左右软件键
        graphics.drawString("开/关", 2, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", screenWidth - 30, screenHeight - 20, Graphics.TOP | Graphics.LEFT);
    }

    //帮助
    private void drawHelp(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("帮助", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("找出不同的图案", 4, 20, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("2或上:光标向上移动", 4, 36, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("4或左:光标向左移动", 4, 52, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("6或右:光标向右移动", 4, 68, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("5或中:确定", 4, 84, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", getWidth() - 30, getHeight() - 15, Graphics.TOP | Graphics.LEFT);
    }

    //关于
    private void drawAbout(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 255, 255);
        graphics.drawString("关于", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("示例工作室版权所有", 4, 18, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("客服电话：8001234567", 4, 32, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("010-12345678", 4, 46, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("客服信箱：", 4, 58, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("service@game.example", 4, 70, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("更多详情请访问：", 4, 82, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("www.game.example", 4, 94, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("返回", getWidth() - 40, getHeight() - 20, Graphics.TOP | Graphics.LEFT);
    }


    //游戏界面
    private void drawGame(Graphics graphics) {
        // Drawn in layers: background and time bar, tiles, cursor, then the hint and pause
        // overlays on top.
        drawBackground(graphics);
        drawCells(graphics);
        drawCursor(graphics);
        if (revealCounter > 0) {
            drawHintOverlay(graphics, level);
        }
        if (paused) {
            drawPauseOverlay(graphics);
        }
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(bkImage, 0, 0, 0);
        // The clip width scales the bar to the remaining time: 1000 gives 51 pixels and 500 gives
        // 25, by integer division.
        graphics.setClip(52, 115, timeLeft * 51 / 1000, 7);
        graphics.drawImage(timeBarImage, 52, 115, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawCells(Graphics graphics) {
        // The cell index i + j × columns, with i as the column, matches the cellIndex that
        // handleInput keeps.
        if (level == -1 || level == 0) {
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(boardX + i * 25, boardY + j * 25, 25, 25);
                    if (level == -1) {
                        // Value 1 draws the level's normal picture and -1 its odd variant, so a
                        // found odd tile turns into the normal picture.
                        if (cells[i + j * 2] == 1) {
                            graphics.drawImage(tileImages[0], boardX + i * 25, boardY + j * 25, 0);
                        } else if (cells[i + j * 2] == -1) {
                            graphics.drawImage(tileImages[10], boardX + i * 25, boardY + j * 25, 0);
                        }
                    } else if (level == 0) {
                        if (cells[i + j * 2] == 1) {
                            graphics.drawImage(tileImages[1], boardX + i * 25, boardY + j * 25, 0);
                        } else if (cells[i + j * 2] == -1) {
                            graphics.drawImage(tileImages[11], boardX + i * 25, boardY + j * 25, 0);
                        }
                    }
                }
            }
        } else if (level == 1 || level == 2) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    graphics.setColor(255, 0, 0);
                    // The 3×3 grid is shifted 5 left and 10 up, putting tiles at x 27, 52, 77 and
                    // y 28, 53, 78.
                    graphics.drawRect(boardX + i * 25 - 5, boardY + j * 25 - 10, 25, 25);
                    if (level == 1) {
                        if (cells[i + j * 3] == 1) {
                            graphics.drawImage(tileImages[2], boardX + i * 25 - 5, boardY + j * 25 - 10, 0);
                        } else if (cells[i + j * 3] == -1) {
                            graphics.drawImage(tileImages[12], boardX + i * 25 - 5, boardY + j * 25 - 10, 0);
                        }
                    } else if (level == 2) {
                        if (cells[i + j * 3] == 1) {
                            graphics.drawImage(tileImages[3], boardX + i * 25 - 5, boardY + j * 25 - 10, 0);
                        } else if (cells[i + j * 3] == -1) {
                            graphics.drawImage(tileImages[13], boardX + i * 25 - 5, boardY + j * 25 - 10, 0);
                        }
                    }
                }
            }
        } else if (level == 3 || level == 4) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    graphics.setColor(255, 0, 0);
                    // The 4×4 grid is shifted 20 left and 25 up, spanning x 12 to 112 and y 13 to
                    // 113.
                    graphics.drawRect(boardX + i * 25 - 20, boardY + j * 25 - 25, 25, 25);
                    if (level == 3) {
                        if (cells[i + j * 4] == 1) {
                            graphics.drawImage(tileImages[4], boardX + i * 25 - 20, boardY + j * 25 - 25, 0);
                        } else if (cells[i + j * 4] == -1) {
                            graphics.drawImage(tileImages[14], boardX + i * 25 - 20, boardY + j * 25 - 25, 0);
                        }
                    } else if (level == 4) {
                        if (cells[i + j * 4] == 1) {
                            graphics.drawImage(tileImages[5], boardX + i * 25 - 20, boardY + j * 25 - 25, 0);
                        } else if (cells[i + j * 4] == -1) {
                            graphics.drawImage(tileImages[15], boardX + i * 25 - 20, boardY + j * 25 - 25, 0);
                        }
                    }
                }
            }
        }
    }

    private void drawCursor(Graphics graphics) {
        if (flashTimer > 0) {
            // While flashTimer runs after a pick, the selected cursor image is drawn one pixel
            // further up and left.
            graphics.drawImage(cursorSelectedImage, cursor.cursorX + 5, cursor.cursorY + 5, 0);
        } else {
            graphics.drawImage(cursorImage, cursor.cursorX + 6, cursor.cursorY + 6, 0);
        }
    }

    private void drawPauseOverlay(Graphics graphics) {
        graphics.setColor(0);
        // A 20-pixel black band across the middle, with the resume prompt on it.
        graphics.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
        graphics.setColor(whiteColor);
        graphics.drawString("暂停，按右软键继续", screenWidth / 2, screenHeight / 2 - 8, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Every level value draws the same hint image; the prompt names key 5, which handleInput reads
     * while revealCounter is above zero.
     */
    private void drawHintOverlay(Graphics graphics, int level) {
        switch (level) {
            case -1:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
            case 0:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
            case 1:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
            case 2:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
            case 3:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
            case 4:
                graphics.drawImage(hintImage, 0, 0, 0);
                break;
        }
        graphics.drawString("按5键继续", screenWidth / 2, screenHeight / 2 + 50, Graphics.TOP | Graphics.HCENTER);
    }

    //关卡界面
    private void drawLevelIntro(Graphics graphics) {
        // Filled first so any transparent parts of levelBackground show this blue.
        graphics.setColor(3, 83, 140);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(levelBackground, 0, 0, 0);
        if (level == -1) {
            drawOutlinedString(graphics, "第一关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在4幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的1张", 20, 88, Graphics.LEFT | Graphics.TOP);
        } else if (level == 0) {
            drawOutlinedString(graphics, "第二关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在4幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的2张", 20, 88, Graphics.LEFT | Graphics.TOP);
        } else if (level == 1) {
            drawOutlinedString(graphics, "第三关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在9幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的1张", 20, 88, Graphics.LEFT | Graphics.TOP);
        } else if (level == 2) {
            drawOutlinedString(graphics, "第四关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在9幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的2张", 20, 88, Graphics.LEFT | Graphics.TOP);
        } else if (level == 3) {
            drawOutlinedString(graphics, "第五关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在16幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的1张", 20, 88, Graphics.LEFT | Graphics.TOP);
        } else if (level == 4) {
            drawOutlinedString(graphics, "第六关", screenWidth / 2, 36, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedString(graphics, "请在16幅图片中", 20, 66, Graphics.LEFT | Graphics.TOP);
            drawOutlinedString(graphics, "选出不同的2张", 20, 88, Graphics.LEFT | Graphics.TOP);
        }
        //Left soft key
        drawOutlinedString(graphics, "确定", 10, screenHeight - 22, Graphics.LEFT | Graphics.TOP);
    }

    //按键按下
    public void keyPressed(int keyCode) {
        // On the win screen any key resets the menu fields and zeroes the timer; keyCode 0 then
        // matches no case below, so no flag is set. On its next tick the loop sees the timer at 0
        // and goes back to the title.
        if (state == 7) {
            menuSelection = 0;
            menuOffset = 0;
            titleY = 0;
            this.maxIndex = 4;
            maxOffset = 52;
            winTimer = 0;
            keyCode = 0;
        }
        // Same handling for the game-over screen, ending its timer early.
        if (state == 6) {
            menuSelection = 0;
            menuOffset = 0;
            titleY = 0;
            this.maxIndex = 4;
            maxOffset = 52;
            gameOverTimer = 0;
            keyCode = 0;
        }
        // FullCanvas reports the soft keys as -6 and -7. Each direction is accepted both as a
        // digit key and as a navigation key.
        pressFrame = frameCounter;
        if (keyCode == -6) {
            softLeftPressed = true;
        } else if (keyCode == -7) {
            softRightPressed = true;
        } else {
            switch (keyCode) {
                case KEY_NUM2:
                case -1:
                    upPressed = true;
                    break;
                case KEY_NUM8:
                case -2:
                    downPressed = true;
                    break;
                case KEY_NUM4:
                case -3:
                    leftPressed = true;
                    break;
                case KEY_NUM6:
                case -4:
                    rightPressed = true;
                    break;
                case KEY_NUM5:
                case -5:
                    firePressed = true;
                    break;
                case KEY_NUM1:
                    key1Pressed = true;
                    break;
                case KEY_NUM0:
                    key0Pressed = true;
                    break;
                default:
                    break;
            }
        }
    }


    //释放按键
    public void keyReleased(int keyCode) {
        // A key let go before a whole tick has passed since its press stays latched, so that
        // the update method still acts on a quick tap.
        if (frameCounter - pressFrame < 2) {
            return;
        }
        // The update methods clear a flag as soon as they act on it, so releasing here mostly
        // drops presses not yet used, such as a key pressed on a screen that ignores it.
        switch (keyCode) {
            case KEY_NUM2:
            case -1:
                upPressed = false;
                break;
            case KEY_NUM8:
            case -2:
                downPressed = false;
                break;
            case KEY_NUM4:
            case -3:
                leftPressed = false;
                break;
            case KEY_NUM6:
            case -4:
                rightPressed = false;
                break;
            case KEY_NUM5:
            case -5:
                firePressed = false;
                break;
            case KEY_NUM1:
                key1Pressed = false;
                break;
            case KEY_NUM0:
                key0Pressed = false;
                break;
            default:
                break;
        }
    }


    //游戏线程
    public void run() {
        // Each pass updates, then calls repaint and serviceRepaints, which waits until the paint
        // has run, so a tick's update and paint don't overlap.
        while (running) {
            long start = System.currentTimeMillis();
            frameCounter++;
            updateState();
            repaint();
            serviceRepaints();
            long time = System.currentTimeMillis();
            // Sleeps the rest of 100 ms: a pass taking 30 ms sleeps 70, and a pass over 100 ms
            // doesn't sleep at all.
            if (time - start < 100) {
                try {
                    Thread.sleep(100 - (time - start));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached once running turns false; ends the application through MainGame.midlet.
        MainGame.midlet.notifyDestroyed();
    }


    private void updateState() {
        if (state == 0) {
            updateTitle();
        } else if (state == 1) {
            updateSettings();
        } else if (state == 2) {
            updateHelp();
        } else if (state == 3) {
            updateAbout();
        } else if (state == 4) {
            // Play widens the menu to entry 5 and offset 65. These stay set after the soft key
            // leaves play, until the game-over or win path puts them back to 4 and 52.
            maxOffset = 65;
            this.maxIndex = 5;
            updateGame();
        } else if (state == 5) {
            updateLevelIntro();
        } else if (state == 6) {
            // Counts down from 50, so the game-over screen stays about five seconds unless a key
            // zeroes the timer first.
            if (gameOverTimer > 0) {
                gameOverTimer--;
            }
            if (gameOverTimer <= 0) {
                menuSelection = 0;
                menuOffset = 0;
                titleY = 0;
                this.maxIndex = 4;
                maxOffset = 52;
                state = 0;
            }
        } else if (state == 7) {
            if (winTimer > 0) {
                winTimer--;
            }
            if (winTimer <= 0) {
                menuSelection = 0;
                menuOffset = 0;
                titleY = 0;
                this.maxIndex = 4;
                maxOffset = 52;
                state = 0;
            }
        }
    }

    /**
     * Fire or the left soft key runs the selected entry; otherwise right, checked before left,
     * scrolls the menu by one entry.
     */
    private void updateTitle() {//大标题的状态
        if (softLeftPressed || firePressed) {
            softLeftPressed = false;
            firePressed = false;
            switch (menuSelection) {
                // Entry 0 starts a new game at the first level through the level intro; entry 5
                // goes straight back to play with board, level and clock as they were left.
                case 0:
                    resetBoard();
                    state = 5;
                    paused = false;
                    break;
                case 2:
                    state = 2;
                    break;
                case 3:
                    state = 3;
                    break;
                // Clearing running ends the loop, and run then destroys the MIDlet.
                case 4:
                    running = false;
                    break;
                case 5:
                    state = 4;
                    paused = false;
                    break;
                default:
            }
        } else if (rightPressed) {
            rightPressed = false;
            // Right wraps from the last entry to 0; stepping up from 0 jumps to offset 26 and
            // entry 2, skipping entry 1 so the offset stays 13 × selection.
            if (menuOffset == maxOffset) {
                menuOffset = 0;
            } else {
                menuOffset += 13;
                if (menuOffset == 13) {
                    menuOffset = 26;
                }
            }
            if (menuSelection == this.maxIndex) {
                menuSelection = 0;
            } else {
                menuSelection++;
                if (menuSelection == 1) {
                    menuSelection = 2;
                }
            }
        } else if (leftPressed) {
            leftPressed = false;
            // Left mirrors this: from 0 it wraps to the last entry, and a step down from 26 to 13
            // is pushed on to 0, again skipping entry 1.
            if (menuOffset == 0) {
                menuOffset = maxOffset;
            } else {
                menuOffset -= 13;
                if (menuOffset == 13) {
                    menuOffset = 0;
                }
            }
            if (menuSelection == 0) {
                menuSelection = this.maxIndex;
            } else {
                menuSelection--;
                if (menuSelection == 1) {
                    menuSelection = 0;
                }
            }
        }
    }

    /**
     * Fire or the left soft key flips musicOn, which drawSettings shows; the right soft key
     * returns to the title.
     */
    private void updateSettings() {
        if (softLeftPressed || firePressed) {
            softLeftPressed = false;
            firePressed = false;
            musicOn = !musicOn;
        } else if (softRightPressed) {
            softRightPressed = false;
            state = 0;//返回到大标题
        }
    }


    private void updateHelp() {
        if (softRightPressed) {
            softRightPressed = false;
            state = 0;
        }
    }


    //进入关于状态的处理
    private void updateAbout() {
        if (softRightPressed) {
            softRightPressed = false;
            state = 0;
        }
    }


    //游戏的状态处理
    private void updateGame() {
        // The left soft key goes to the title with entry 5 selected and leaves board, level and
        // clock untouched, so that entry can resume play.
        if (softLeftPressed) {
            softLeftPressed = false;
            quitRequested = true;
            state = 0;
            menuOffset = 65;
            menuSelection = 5;
        } else if (softRightPressed) {
            softRightPressed = false;
            // Pausing skips input and timers below, but both soft keys keep working while paused.
            paused = !paused;
        } else if (!paused) {
            handleInput();
            updateTimers();
        }
    }


    /**
     * Acts on at most one key per tick, in the order left, right, up, down, fire; the other keys
     * stay set for later ticks.
     */
    private void handleInput() {
        // Once the board is solved, only fire is read: it moves to the next level's intro, or
        // after level 4 to the win screen for 50 ticks.
        if (revealCounter > 0) {
            if (firePressed) {
                firePressed = false;
                if (level == 4) {
                    //通关
                    state = 7;
                    winTimer = 50;
                } else {
                    level++;
                    state = 5;
                }
            }
            return;
        }
        //移动光标或确定选择
        if (leftPressed) {
            leftPressed = false;
            // Bounds keep the cursor on the grid: for 2×2, x is 32 or 57 and y 38 or 63; each step
            // moves 25 pixels and one column or row.
            if (level == -1 || level == 0) {
                if (cursor.cursorX > 32) {
                    cursor.cursorX -= 25;
                    cursor.cellIndex -= 1;
                }
            } else if (level == 1 || level == 2) {
                if (cursor.cursorX > 32) {
                    cursor.cursorX -= 25;
                    cursor.cellIndex -= 1;
                }
            } else if (level == 3 || level == 4) {
                if (cursor.cursorX > 12) {
                    cursor.cursorX -= 25;
                    cursor.cellIndex -= 1;
                }
            }
        } else if (rightPressed) {
            rightPressed = false;
            if (level == -1 || level == 0) {
                if (cursor.cursorX < 52) {
                    cursor.cursorX += 25;
                    cursor.cellIndex += 1;
                }
            } else if (level == 1 || level == 2) {
                if (cursor.cursorX < 72) {
                    cursor.cursorX += 25;
                    cursor.cellIndex += 1;
                }
            } else if (level == 3 || level == 4) {
                if (cursor.cursorX < 72) {
                    cursor.cursorX += 25;
                    cursor.cellIndex += 1;
                }
            }
        } else if (upPressed) {
            upPressed = false;
            // Up and down move a whole row, so cellIndex changes by the grid width of 2, 3 or 4;
            // on 3×3, down from cell 1 gives cell 4.
            if (level == -1 || level == 0) {
                if (cursor.cursorY > 38) {
                    cursor.cursorY -= 25;
                    cursor.cellIndex -= 2;
                }
            } else if (level == 1 || level == 2) {
                if (cursor.cursorY > 38) {
                    cursor.cursorY -= 25;
                    cursor.cellIndex -= 3;
                }
            } else if (level == 3 || level == 4) {
                if (cursor.cursorY > 23) {
                    cursor.cursorY -= 25;
                    cursor.cellIndex -= 4;
                }
            }
        } else if (downPressed) {
            downPressed = false;
            if (level == -1 || level == 0) {
                if (cursor.cursorY < 58) {
                    cursor.cursorY += 25;
                    cursor.cellIndex += 2;
                }
            } else if (level == 1 || level == 2) {
                if (cursor.cursorY < 78) {
                    cursor.cursorY += 25;
                    cursor.cellIndex += 3;
                }
            } else if (level == 3 || level == 4) {
                if (cursor.cursorY < 83) {
                    cursor.cursorY += 25;
                    cursor.cellIndex += 4;
                }
            }
        } 
		else if (firePressed) {
            // Picking a -1 turns it into 1, so it draws as normal and no longer counts as
            // unsolved; any other pick, including a tile already found, costs 100 ticks, clamped
            // at 0.
            flashTimer = 5;
            firePressed = false;
            if (cells[cursor.cellIndex] == -1) {
                cells[cursor.cellIndex] = 1;
            } 
			else {
                timeLeft -= 100;
                if (timeLeft < 0) {
                    timeLeft = 0;
                }
            }
        }
    }

    private void updateTimers() {
        // Checked before the decrement below, so the switch to game over comes on the tick after
        // the clock reaches 0.
        if (timeLeft <= 0) {
            state = 6;
            gameOverTimer = 50;
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // The solved check comes before the decrement, so the clock stops on the same tick the
        // last odd tile is found.
        if (isSolved()) {
            revealCounter = 100;
        }
        if (revealCounter > 0) {
            return;
        }
        if (timeLeft > 0) {
            timeLeft--;
        }
    }

    /**
     * revealCounter is cleared so the previous level's solved state doesn't carry over; setupLevel
     * then refills cells and resets the clock.
     */
    private void updateLevelIntro() {
        if (softLeftPressed) {
            revealCounter = 0;
            softLeftPressed = false;
            state = 4;
            setupLevel();
        }
    }

    /**
     * Scans all 56 cells and reports solved as soon as no cell holds -1; only setupLevel writes
     * -1.
     */
    private boolean isSolved() {
        for (int i = 0; i < cells.length; ++i) {
            if (cells[i] == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called when the canvas is hidden; the flag only takes effect on the play screen, where it
     * freezes the clock.
     */
    public void hideNotify() {
        paused = true;
    }


    public void showNotify() {
    }

    

    /**
     * Draws the text nine times: black copies 2 pixels off in four directions, dark blue copies 1
     * pixel off, then the light fill on top, giving a two-tone outline.
     */
    private void drawOutlinedString(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, x - 2, y, anchor);
        graphics.drawString(text, x + 2, y, anchor);
        graphics.drawString(text, x, y - 2, anchor);
        graphics.drawString(text, x, y + 2, anchor);
        graphics.setColor(0, 0, 129);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(199, 218, 243);
        graphics.drawString(text, x, y, anchor);
    }
}
