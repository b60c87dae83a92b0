/*
 * Runs the play screen of a shooting game. paintScene first drives staged loading, calling
 * loadSceneImages with loadingFrame once per frame until stage 9 clears the inherited loading
 * flag. After that it draws fish, bubbles, effects, the crosshair, the cannon with its gauges and
 * counters, and the timed overlays. updateScene reads the key bitmask in GameConfig.keys, turns
 * the aim, fires nets or a laser, updates every sprite list, runs freeze time and spawns the bonus
 * sprite, bubbles and fish groups. Static fields such as money, level, progress, laserGauge and
 * the timer stamps carry state between these methods and across instances. Each timer stamps its
 * start on the first frame after its pending flag is set.
 */
import java.io.IOException;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on fields inherited from MenuScreen, among them loading, loadingFrame, background,
 * overlayImage, scrollOffset, laserItems, timeItems and demoFrames, and on its setState,
 * drawScene, drawLoading, handleInput and saveRecord.
 */
public final class GameScreen extends MenuScreen
{ 
    /**
     * Each net shot debits (selectedSlot + 1) * 2 + 1, so slot 0 costs 3 and slot 6 costs 15; demo
     * mode adds 200 once. paintScene shows the balance padded to six digits.
     */
    public static int money=4000;
    /**
     * Index into Sprite.CANNONS, kept in 0..6 by the slot keys in updateScene. Shifted right by
     * one it also picks the ballImages row, so slots 0 and 1 share row 0 and slot 6 uses row 3.
     */
    public int selectedSlot=0;
    /**
     * progress fills the right-hand gauge toward level * 50 + levelTarget; laserGauge fills the
     * lower gauge and counts as full at 500.
     */
    public static int level,  progress, laserGauge;
    /**
     * Base of the progress gauge maximum: level 0 needs 200, and level 3 needs 3 * 50 + 200 = 350.
     */
    public static int levelTarget = 200;
    private Image aimImage, topLeftImage, sideBarImage, topRightImage, bottomRightImage, moneyFont;
    public Image levelFont, crossImage, laserImage;
    private boolean cannonVisible = true;
    public boolean inTransition;
    /**
     * Filled in loading stage 2 from bubble1 to bubble3; each new bubble picks one by
     * randomBelow(3).
     */
    private Image[] bubbleImages = new Image[3];
    private Image levelNumberImage, gaugeBarTop, gaugeBarBottom;
    /**
     * Four rows by six direction frames, loaded in stage 3. A net shot reads row selectedSlot >> 1
     * and column bullet.direction, which is kept in 0..5.
     */
    public static Image[][] ballImages = new Image[4][6];
    /**
     * Crosshair point on a circle of radius aimRadius centred at x 0, y screenHeight / 2; at 90
     * degrees it sits at (160, screenHeight / 2).
     */
    public int aimX,  aimY;
    /**
     * baseX and baseY anchor the cannon, fire, laser and nets. originX and originY copy them in
     * stage 5 and serve as the far end of the shot direction. shotVelX and shotVelY hold the last
     * shot's speed in pixels per update.
     */
    private int baseX, baseY, originX, originY, shotVelX, shotVelY;
    private Sprite cannon, fireSprite, currentSprite;
    public Sprite bonusSprite, glowSprite, laserSprite;
    /**
     * Both caps are checked before an addition, so the bubble list can reach 11, and the fish
     * list, which takes a whole group at once, can pass 60 by up to five.
     */
    private int maxBubbles = 10;
    private int maxFish = 60;
    public ObjectList bubbles = new ObjectList();
    public ObjectList fishes = new ObjectList();
    public ObjectList bullets = new ObjectList();
    public ObjectList effects = new ObjectList();
    /**
     * Aim angle in whole degrees, changed in steps of 2; 90 puts the crosshair level with the
     * screen's middle row.
     */
    private int aimAngle = 90;
    /**
     * Crosshair distance in pixels from the circle centre, used to compute aimX and aimY.
     */
    private int aimRadius = 160;
    /**
     * Set on each shot; the fire sprite is drawn only while this holds and its animation has not
     * finished.
     */
    private boolean fireVisible;
    /**
     * Ten group slots; once activeSlots reaches slotTargets.length, no new groups of types below 7
     * spawn.
     */
    public int[] slotTargets = new int[10];
    /**
     * Marks group slots in use; each new group of types 0..6 claims the lowest free index.
     */
    public boolean[] slotUsed = new boolean[10];
    public boolean[] slotLocked = new boolean[10];
    /**
     * Raised by one for each new group of types 0..6 and compared with slotTargets.length to
     * decide whether such groups may still spawn.
     */
    public int activeSlots;
    /**
     * Seven rows of eleven values read from rate.txt in loading stage 0, replacing this initial
     * array.
     */
    public int[][] rates = new int[7][11];
    /**
     * Per-type spawn limits for the 11 types, read from max_fish.txt in stage 0. countPerType
     * tallies spawned fish per type, and a type at its limit spawns no more.
     */
    private int[] maxPerType = new int[11];
    public int[] countPerType = new int[11];
    /**
     * In demo mode the 200 money bonus is paid once, when demoFrames reaches 4000; after that this
     * flag stays false.
     */
    private boolean bonusPending = true;
    /**
     * idleStart is stamped on the first frame after the intro; idleLimit is 600000 ms, ten
     * minutes.
     */
    private boolean idleTimerStarted = true;
    private static long idleStart;
    static long sessionStartTime;
    private static long idleLimit = 600000L;
    /**
     * hintDelay is 180000 ms, three minutes; hintTick counts the frames the hint has been shown.
     */
    private boolean hintPending = true;
    private static long hintStart, hintOffset;
    static long statTime3;
    private static long hintDelay = 180000L;
    private int hintTick;
    /**
     * promptDelay is 320000 ms; promptTick counts the frames the prompt has been shown, and
     * updateScene reads it to know whether the prompt is up.
     */
    private boolean promptPending = true;
    private static long promptStart, promptOffset;
    static long statTime2;
    private static long promptDelay = 320000L;
    private int promptTick;
    /**
     * True during freeze time; key 0x1000 sets it and updateScene clears it when the time is up.
     */
    static boolean freezeActive;
    private static boolean freezeStartPending;
    private static long freezeStart;
    static long freezePausedTime, statTime1;
    /**
     * Freeze time lasts ten seconds, not counting time recorded in freezePausedTime.
     */
    private static long freezeDuration = 10000L;
    /**
     * Five-second cycle after the intro. Each cycle stamps blinkStart and ends when the elapsed
     * time, less pauseOffset, reaches blinkPeriod; ending a cycle also zeroes pauseOffset.
     */
    private boolean blinkOn = true;
    private static long blinkStart;
    static long pauseOffset, gameStartTime;
    private static long blinkPeriod = 5000L;
    private Image introPanel0, introPanel1, introPanel2, introPanel3;
    /**
     * Intro state. introOffset starts at screenHeight and the panels are drawn at introOffset +
     * screenHeight, so they begin one full screen below view. introFrame drives the quadratic
     * scroll and the blink of the any-key image.
     */
    private boolean introPlaying;
    private int introFrames, introOffset, introSpeed, introFrame, introPhase;
    static Image shopImage, shopFrameImage;
    private static Image timeIcon, laserIcon, anyKeyImage;
    static int spareCounter = 0;
    private Image itemFont, hintImage, promptImage, okImage;
    public Image steepLaserImage;
    static boolean stopRequested = false;
    /**
     * One y value for each 6 px column of the laser path; with screenWidth 240 there are (240 -
     * 30) / 5 = 42 entries.
     */
    public int[] aimPositions = new int[(GameConfig.screenWidth - 30) / 5];
    /**
     * Starting at 50 lets the first shot fire at once. A shot needs more than 8, so shots come at
     * least 9 updates apart.
     */
    private int framesSinceShot = 50;
    /**
     * Cannon animation index 0..10 picked at each shot, with 5 straight ahead; buckets above 5 are
     * mirrored for the net.
     */
    private int aimBucket;
    /**
     * Extra pixels between stacked digits in drawNumber. paintScene sets 0 for the level number
     * and 6 for money, so each caller must set it first.
     */
    private static short digitSpacing = 6;

    /**
     * Draws s as a vertical column of digits at x 36 from img, a strip of ten equal rows for 0 to
     * 9. For each digit it clips a one-row window and shifts the whole strip up by the digit's
     * rows. For digit 7 with 8 px rows, the strip is drawn 56 px above the window's top, so only
     * row 7 shows. The full-screen clip is restored at the end.
     */
    private static void drawNumberStrip(Graphics g, String s, Image img, int x, int y)
    {
        int i = 0;
        int digitH = img.getHeight() / 10;
        int fullW = img.getWidth();

        for (i = 0; i < s.length(); i++)
        {            
            int digit = s.charAt(i) - '0';
            g.setClip(36, y + (i * digitH), fullW, digitH);
            g.drawImage(img, 36, y + ((i - digit) * digitH), 0);
        }

        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    /**
     * Loads the overlay, intro, shop and item images, puts the intro at its starting state and
     * sets loading, so later paintScene calls run the loading stages. The background starts as
     * bg0.
     */
    public GameScreen()
    {
        this.steepLaserImage = GameUtils.loadImage("/jiguan1.png");
        this.introPhase = 0;
        this.introFrame = 1;
        this.introSpeed = 1;
        this.introOffset = GameConfig.screenHeight;
        this.introFrames = 0;
        this.introPlaying = true;
        this.okImage = GameUtils.loadImage("/menu/ok");
        this.hintImage = GameUtils.loadImage("/menu/tsdj");
        this.promptImage = GameUtils.loadImage("/menu/dj");
        this.itemFont = GameUtils.loadImage("/num2");
        anyKeyImage = GameUtils.loadImage("/menu/anykey");
        this.introPanel0 = GameUtils.loadImage("/menu/help0");
        this.introPanel1 = GameUtils.loadImage("/menu/help7");
        this.introPanel2 = GameUtils.loadImage("/menu/help5");
        this.introPanel3 = GameUtils.loadImage("/menu/help6");
        shopImage = GameUtils.loadImage("/menu/shop");
        shopFrameImage = GameUtils.loadImage("/menu/shopKuang");
        timeIcon = GameUtils.loadImage("/menu/time");
        laserIcon = GameUtils.loadImage("/menu/jiguan");
        loading = true;
        loadingImage0 = GameUtils.loadImage("/menu/loading0");
        loadingImage1 = GameUtils.loadImage("/menu/loading1");
        background = GameUtils.loadImage("/bg0");
    }

    /**
     * Runs one loading stage per call. paintScene passes loadingFrame and then increments it, so
     * the stages run in order 0, 1, 2 and on; stage 9 ends loading and resets loadingFrame to 0.
     * Every call also zeroes pauseOffset.
     */
    public final void loadSceneImages(int stage)
    {
        pauseOffset = 0L;
        switch (stage)
        {
            case 0:
                // The resource cache is shared across instances and created only once, sized to
                // Sprite.resourceNames.
                if (Sprite.resourceCache == null)
                {
                    Sprite.resourceCache = new Object[Sprite.resourceNames.length];
                }

                fullVersion = true;
                
                this.rates = loadRateTable("rate");
                this.maxPerType = loadIntTable("max_fish");
                
                this.aimImage = GameUtils.loadImage("/aim");
                break;
                
            case 1:
                this.sideBarImage = GameUtils.loadImage("/l");
                this.topLeftImage = GameUtils.loadImage("/l1");
                this.topRightImage = GameUtils.loadImage("/w");
                this.bottomRightImage = GameUtils.loadImage("/b");
                this.moneyFont = GameUtils.loadImage("/jinbshuz.png");
                break;
                
            case 2:
                for (int i = 0; i < bubbleImages.length; i++)
                {
                    bubbleImages[i] = GameUtils.loadImage(new StringBuffer().append("/bubble").append(i + 1).toString());
                }
                break;
                
            case 3:
                if (ballImages == null)
                {
                    ballImages = new Image[4][6];
                }
                for (int i = 0; i < ballImages.length; i++)
                {
                    for (int j = 0; j < ballImages[i].length; j++)
                    {
                        // Builds paths such as /2/4.png for row 2, frame 4.
                        ballImages[i][j] = GameUtils.loadImage(new StringBuffer().append("/").append(i).append("/").append(j).append(".png").toString());
                    }
                }

                break;
                
            case 4:
                // Levels above 10 reuse the level10 image; level 0 loads /menu/level0.
                if (level > 10)
                {
                    levelNumberImage = GameUtils.loadImage("/menu/level10");
                }
                else
                {
                    levelNumberImage = GameUtils.loadImage(new StringBuffer().append("/menu/level").append(level).toString());
                }

                break;
                
            case 5:
                gaugeBarTop = GameUtils.loadImage("/l-1.png");
                gaugeBarBottom = GameUtils.loadImage("/l-2.png");
               
                this.levelFont = GameUtils.loadImage("/num.png");
                this.laserImage = GameUtils.loadImage("/laser2.png");
                this.crossImage = GameUtils.loadImage("/x.png");
                // Stage 6 builds the cannon and fire sprites from baseX and baseY, so this stage
                // must run before it.
                this.aimAngle = 90;
                this.aimX = aimRadius;
                this.aimY = GameConfig.screenHeight >> 1;
                this.baseX = 15;
                this.baseY = GameConfig.screenHeight + 15 >> 1;
                this.originX = baseX;
                this.originY = baseY;
                break;
                
            case 6:
                // The cannon starts on animation 5, the straight-ahead bucket, with the frames of
                // the current slot. The fire sprite sits 30 px ahead of it, matching the bucket 5
                // position used when firing.
                this.cannon = new Sprite(baseX, baseY);
                this.cannon.setup((byte) 4, true, Sprite.CANNONS[this.selectedSlot], null);
                this.cannon.setAnimation(5, 2, true, true);
                this.fireSprite = new Sprite(baseX + 30, baseY);
                this.fireSprite.setup((byte) 3, true, Sprite.FIRE, null);
                this.fireSprite.setAnimation(0, 2, true, false);
                break;
                
            case 7:
                // Puts the net resources, every fish resource and every cannon resource into the
                // cache before play starts.
                Sprite.loadResources(Sprite.NET);

                for (int i = 0; i < Sprite.FISHES.length; i++)
                {
                    Sprite.loadResources(Sprite.FISHES[i]);
                }

                for (int i = 0; i < Sprite.CANNONS.length; i++)
                {
                    Sprite.loadResources(Sprite.CANNONS[i]);
                }

                break;
                
            case 9:
                // The loading images are no longer needed. After the last resources load,
                // Sprite.screen points at this screen and loading ends, so the next paintScene
                // draws the game.
                loadingImage0 = null;
                loadingImage1 = null;
                Sprite.loadResources(Sprite.FISH_11);
                Sprite.loadResources(Sprite.RAINBOW);
                Sprite.loadResources(Sprite.SHIELD);
                Sprite.screen = this;
                loading = false;
                loadingFrame = 0;
        }
    }

    /**
     * Draws one frame. While loading, it shows the loading screen and runs the next stage instead.
     * During a transition it draws the fill and background and then hands over to drawScene.
     * Otherwise the layers go back to front: fish, bubbles, effects and the crosshair; then, while
     * cannonVisible holds, nets, side bars, gauges, glow, cannon, fire and money; then the item
     * counters, with the intro or the timed overlays on top.
     */
    public final void paintScene(Graphics g)
    {
        if (loading)
        {
            drawLoading(g);
            loadSceneImages(loadingFrame);
            loadingFrame++;
            return; 
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (background != null)
        {
            g.drawImage(background, 0, 0, 0);
        }
        if (inTransition)
        {
            drawScene(g);
            return;
        }
        int i;
        for (i = 0; i < this.fishes.size(); i++)
        {
            this.currentSprite = (Sprite) this.fishes.get(i);
            this.currentSprite.draw(g);
        }

        for (i = 0; i < this.bubbles.size(); i++)
        {
            this.currentSprite = (Sprite) this.bubbles.get(i);
            this.currentSprite.draw(g);
        }

        for (i = 0; i < this.effects.size(); i++)
        {
            this.currentSprite = (Sprite) this.effects.get(i);
            this.currentSprite.draw(g);
        }

        // The crosshair is hidden while a laser is out and is otherwise drawn 21 px up and to the
        // left of the aim point.
        if (laserSprite == null)
        {
            g.drawImage(aimImage, aimX - 21, aimY - 21, 0);
        }

        // In demo mode, key 0x80 flips cannonVisible. When it is false, nets and the whole HUD are
        // skipped, but any shot sets it true again.
        if (cannonVisible)
        {
            for (i = 0; i < bullets.size(); i++)
            {
                currentSprite = (Sprite) bullets.get(i);
                currentSprite.draw(g);
            }

            g.drawImage(sideBarImage, GameConfig.screenWidth - sideBarImage.getWidth(), GameConfig.screenHeight - sideBarImage.getHeight() >> 1, 0);
            digitSpacing = 0;

            // Digits stack downward, so from level 9 on, where the shown number level + 1 has two
            // digits, the column starts 13 px above the middle instead of 7.
            if (level > 8)
            {
                drawNumber(g, new StringBuffer().append("").append(level + 1).toString(), GameConfig.screenWidth - 30 + 2, (GameConfig.screenHeight >> 1) - 13, 1, levelFont);
            }
            else
            {
                drawNumber(g, new StringBuffer().append("").append(level + 1).toString(), GameConfig.screenWidth - 30 + 2, (GameConfig.screenHeight >> 1) - 7, 1, levelFont);
            }

            g.drawImage(levelNumberImage, GameConfig.screenWidth - 25, 50, 0);
            // Example: at level 0 gaugeMax is 200. With a 42 px bar, scale is 2000 / 40 = 50, so
            // progress 100 shows (100 * 10) / 50 = 20 px. At gaugeMax, or from level 10 on, no
            // clip is set and the bar is drawn whole.
            int gaugeMax = (level * 50) + levelTarget;
            int scale = ((gaugeMax * 10) / (gaugeBarTop.getHeight() - 2));

            if (progress < gaugeMax && level < 10)
            {
                g.setClip(0, (GameConfig.screenHeight >> 1) + 49, GameConfig.screenWidth, (progress * 10) / scale);
            }

            g.drawImage(gaugeBarTop, GameConfig.screenWidth - 24, (GameConfig.screenHeight >> 1) + 49, 0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.drawImage(topLeftImage, 0, 0, 0);
            // A 100 px bar gives laserScale 50, so laserGauge 250 shows 50 px; at 500 the bar is
            // drawn whole.
            int laserScale = 5000 / gaugeBarBottom.getHeight();

            if (laserGauge < 500)
            {
                g.setClip(0, GameConfig.screenHeight - 72, GameConfig.screenWidth, (laserGauge * 10) / laserScale);
            }

            g.drawImage(gaugeBarBottom, 4, GameConfig.screenHeight - 72, 0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            if (glowSprite != null)
            {
                glowSprite.draw(g);
            }

            cannon.draw(g);
            
            if (!fireSprite.animationDone && fireVisible)
            {
                fireSprite.draw(g);
            }

            g.drawImage(topRightImage, GameConfig.screenWidth - topRightImage.getWidth(), 0, 0);
            g.drawImage(bottomRightImage, GameConfig.screenWidth - bottomRightImage.getWidth(), GameConfig.screenHeight - bottomRightImage.getHeight(), 0);
            digitSpacing = 6;
            // Money is padded to six digits, so 4000 shows as 004000.
            drawNumber(g, new StringBuffer().append("").append(money).toString(), 3, 20, 6, moneyFont);
        }

        long elapsed;

        if (!introPlaying)
        {
            if (blinkOn)
            {
                blinkOn = false;
                blinkStart = System.currentTimeMillis();
            }
            elapsed = (System.currentTimeMillis() - blinkStart) - pauseOffset;
            if (elapsed >= blinkPeriod)
            {
                blinkOn = true;
                pauseOffset = 0L;
            }
        }

        // The lower row shows laserItems (fills the laser gauge), the row above timeItems
        // (starts freeze time).
        g.drawImage(timeIcon, 22, GameConfig.screenHeight - 10 - (timeIcon.getHeight() << 1), Graphics.TOP | Graphics.LEFT);
        g.drawImage(laserIcon, 22, (GameConfig.screenHeight - 5) - timeIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
        // Item counts are drawn as vertical digit columns starting level with the top of each
        // icon's row.
        drawNumberStrip(g, new StringBuffer().append("").append(laserItems).toString(), this.itemFont, 36, GameConfig.screenHeight - 5 - timeIcon.getHeight());
        drawNumberStrip(g, new StringBuffer().append("").append(timeItems).toString(), this.itemFont, 36, (GameConfig.screenHeight - 10) - (timeIcon.getHeight() << 1));
        // Counts painted frames once loading is over. The intro panels start drawing when this
        // count passes 2, and from then until introPlaying ends updateScene ignores keys.
        this.introFrames++;
        if (!this.introPlaying)
        {
            if (GameConfig.demoMode)
            {
                // Demo bonus: demoFrames counts painted frames while the bonus is pending. At 4000
                // it pays 200 money, zeroes the counter, clears the flag and saves.
                if (bonusPending)
                {
                    if (demoFrames <= 6000)
                    {
                        demoFrames++;
                    }
                    if (demoFrames == 4000)
                    {
                        demoFrames = 0;
                        money += 200;
                        bonusPending = false;
                        saveRecord();
                    }
                }
            }
            else
            {
                // The idle timer starts on the first frame after the intro. Past idleLimit, with
                // no active session, the fish images are freed, an overlay image screenHeight wide
                // and screenWidth tall becomes the MenuScreen buffer, and state 100 is entered.
                // Otherwise GameConfig.loadProgress rises by one per frame up to loadTotal.
                if (idleTimerStarted)
                {
                    idleTimerStarted = false;
                    idleStart = System.currentTimeMillis();
                }

                elapsed = System.currentTimeMillis() - idleStart;

                if (elapsed > idleLimit && !GameConfig.session.isActive())
                {
                    for (i = 0; i < Sprite.FISHES.length; i++)
                    {
                        for (int j = 0; j < Sprite.FISHES[i].length; j++)
                        {
                            Sprite.resourceCache[Sprite.FISHES[i][j]] = null;
                        }
                    }

                    fromGame = false;
                    inTransition = true;
                    scrollOffset = 0;
                    overlayImage = Image.createImage(GameConfig.screenHeight, GameConfig.screenWidth);
                    MenuScreen.bufferGraphics = overlayImage.getGraphics();
                    setState(100);
                    // The first exit from the game stamps the start times and mode 1. Later exits
                    // keep them, because gameStartTime is no longer 0; the same guard appears on
                    // each exit path in updateScene.
                    if (gameStartTime == 0L)
                    {
                        GameConfig.mode = 1;
                        gameStartTime = System.currentTimeMillis();
                        statTime1 = System.currentTimeMillis();
                        statTime2 = System.currentTimeMillis();
                        statTime3 = System.currentTimeMillis();
                        sessionStartTime = System.currentTimeMillis();
                    }

                    stopRequested = false;
                    tutorialDone = true;
                    saveRecord();
                }
                else if (GameConfig.loadProgress < GameConfig.loadTotal)
                {
                    GameConfig.loadProgress++;
                }

            }
            // The hint and prompt timers run only while the session is active. Once hintDelay has
            // passed, hintTick climbs by one per frame and the image shows on ticks 1 to 121. At
            // 121 the tick resets and hintPending restarts the timer from that frame.
            if (GameConfig.session.isActive())
            {
                if (hintPending)
                {
                    hintPending = false;
                    hintStart = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - hintStart > hintDelay)
                {
                    hintTick++;

                    if (hintTick > 120)
                    {
                        hintTick = 0;
                        hintOffset = 0L;
                        hintPending = true;
                    }
                    g.drawImage(this.hintImage, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The prompt works the same way over promptDelay and also draws okImage at the
                // bottom left.
                if (promptPending)
                {
                    promptPending = false;
                    promptStart = System.currentTimeMillis();
                }

                if (System.currentTimeMillis() - promptStart > promptDelay)
                {
                    promptTick++;
                    if (promptTick > 120)
                    {
                        promptTick = 0;
                        promptOffset = 0L;
                        promptPending = true;
                    }

                    g.drawImage(promptImage, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.drawImage(okImage, 0, GameConfig.screenHeight - okImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else if (introFrames > 2)
        {
            g.drawImage(introPanel0, 0, 0 + introOffset + GameConfig.screenHeight, 0);
            g.drawImage(introPanel1, GameConfig.screenWidth / 2, ((GameConfig.screenHeight - introPanel1.getHeight()) / 2) + introOffset + GameConfig.screenHeight, Graphics.TOP | Graphics.HCENTER);
            g.drawImage(introPanel2, GameConfig.screenWidth - introPanel2.getWidth(), 0 + introOffset + GameConfig.screenHeight, 0);
            g.drawImage(introPanel3, 0, 0 + introOffset + GameConfig.screenHeight, 0);
            // Phase 0 scrolls the panels up with introOffset = -introSpeed * introFrame², clamped
            // at -screenHeight, where they fill the screen; with screenHeight 320 that takes
            // introFrame 18, since 18² = 324. There the any-key image blinks five frames on and
            // five off until GameConfig.continueKey starts phase 1. Phase 1 keeps scrolling up
            // from -screenHeight and ends the intro once the offset reaches -2 * screenHeight.
            if (this.introPhase == 0)
            {
                if (this.introOffset == -GameConfig.screenHeight)
                {
                    if (this.introFrame % 10 < 5)
                    {
                        g.drawImage(anyKeyImage, GameConfig.screenWidth / 2 - 40, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }

                    if (GameConfig.continueKey)
                    {
                        this.introPhase = 1;
                        this.introFrame = 1;
                        return;
                    }
                }

                this.introFrame++;

                if (this.introOffset != -GameConfig.screenHeight)
                {
                    this.introOffset = ((-this.introSpeed) * this.introFrame) * this.introFrame;
                }

                if (this.introOffset <= -GameConfig.screenHeight)
                {
                    this.introOffset = -GameConfig.screenHeight;
                }
            }
            else
            {
                this.introOffset = (((-this.introSpeed) * this.introFrame) * this.introFrame) - GameConfig.screenHeight;
                this.introFrame++;
                if (this.introOffset <= (-GameConfig.screenHeight << 1))
                {
                    this.introPlaying = false;
                }
            }
        }
    }

    /**
     * Advances one game tick. It does nothing while loading, only handles input during a
     * transition, and does nothing while the intro is drawn. Keys 0x80, 0x40, 0x4000 and 0x1000
     * are tested in that order, and only the first one set acts; the first two return at once.
     * Then come slot changes, aiming and firing, sprite updates, freeze time, the bonus sprite, a
     * bubble and possibly a fish group.
     */
    public final void updateScene()
    {
        if (loading)
        {
            return;
        }
        if (inTransition)
        {
            handleInput();
            return;
        }
        if (introPlaying && introFrames > 2)
        {
            return;
        }

        // Key 0x80 frees the fish images and leaves for state 99 with an overlay buffer; in demo
        // mode it only toggles cannonVisible. A shot refused for lack of money also sets this key.
        if ((GameConfig.keys & 0x80) != 0)
        {
            if (gameStartTime == 0L)
            {
                GameConfig.mode = 1;
                gameStartTime = System.currentTimeMillis();
                statTime1 = System.currentTimeMillis();
                statTime2 = System.currentTimeMillis();
                statTime3 = System.currentTimeMillis();
                sessionStartTime = System.currentTimeMillis();
            }

            if (!GameConfig.demoMode)
            {
                for (int i = 0; i < Sprite.FISHES.length; i++)
                {
                    for (int j = 0; j < Sprite.FISHES[i].length; j++)
                    {
                        Sprite.resourceCache[Sprite.FISHES[i][j]] = null;
                    }

                }
                inTransition = true;
                scrollOffset = 0;
                overlayImage = Image.createImage(GameConfig.screenHeight, GameConfig.screenWidth);
                MenuScreen.bufferGraphics = overlayImage.getGraphics();
                setState(99);
            }
            else
            {
                cannonVisible = !cannonVisible;
            }

            GameConfig.keys = 0;
            return;
        }
        else if ((GameConfig.keys & 0x40) != 0)
        {
            // While the prompt overlay is up (promptTick 1..120), key 0x40 acts exactly as key
            // 0x80. Otherwise it frees the fish images, loads the menu background and enters state
            // 5, stamping mode 2 if no start time was set.
            if ((promptTick != 0) && (promptTick <= 120))
            {
                if (gameStartTime == 0L)
                {
                    GameConfig.mode = 1;
                    gameStartTime = System.currentTimeMillis();
                    statTime1 = System.currentTimeMillis();
                    statTime2 = System.currentTimeMillis();
                    statTime3 = System.currentTimeMillis();
                    sessionStartTime = System.currentTimeMillis();
                }

                if (!GameConfig.demoMode)
                {
                    for (int i = 0; i < Sprite.FISHES.length; i++)
                    {
                        for (int j = 0; j < Sprite.FISHES[i].length; j++)
                        {
                            Sprite.resourceCache[Sprite.FISHES[i][j]] = null;
                        }

                    }
                    inTransition = true;
                    scrollOffset = 0;
                    overlayImage = Image.createImage(GameConfig.screenHeight, GameConfig.screenWidth);
                    MenuScreen.bufferGraphics = overlayImage.getGraphics();
                    setState(99);
                }
                else
                {
                    cannonVisible = !cannonVisible;
                }
                
                GameConfig.keys = 0;
                return;
            }
            
            for (int i = 0; i < Sprite.FISHES.length; i++)
            {
                for (int j = 0; j < Sprite.FISHES[i].length; j++)
                {
                    Sprite.resourceCache[Sprite.FISHES[i][j]] = null;
                }
            }

            background = GameUtils.loadImage("/menu/menubg");
            inTransition = true;
            setState(5);
            GameConfig.keys = 0;
            
            if (gameStartTime == 0L)
            {
                GameConfig.mode = 2;
                gameStartTime = System.currentTimeMillis();
                statTime1 = System.currentTimeMillis();
                statTime2 = System.currentTimeMillis();
                statTime3 = System.currentTimeMillis();
                sessionStartTime = System.currentTimeMillis();
            }
            return;
        }
        else if ((GameConfig.keys & 0x4000) != 0)
        {
            // Spends one item to fill the laser gauge, so the next shot becomes a laser; nothing
            // is spent while the gauge is already full.
            if (laserItems > 0 && laserGauge != 500)
            {
                laserItems--;
                laserGauge = 500;
            }
            GameConfig.keys = 0;
        }
        else if ((GameConfig.keys & 0x1000) != 0)
        {
            // Spends one item to start freeze time; its start is stamped later this tick when
            // freezeStartPending is seen.
            if (timeItems > 0 && !freezeActive)
            {
                timeItems--;
                freezeActive = true;
                freezeStartPending = true;
                freezePausedTime = 0L;
            }
            GameConfig.keys = 0;
        }

        // Without the glow sprite, keys 0x10 and 8 cycle selectedSlot through 0..6 with
        // wraparound. Clearing keys keeps the same press from also turning the aim below.
        if (this.glowSprite == null)
        {
            if ((GameConfig.keys & 0x10) != 0)
            {
                if (this.selectedSlot < 6)
                {
                    this.selectedSlot++;
                    setCannonFrame(this.selectedSlot);
                }
                else
                {
                    this.selectedSlot = 0;
                    setCannonFrame(this.selectedSlot);
                }
                GameConfig.keys = 0;
            }
            else if ((GameConfig.keys & 8) != 0)
            {
                if (this.selectedSlot > 0)
                {
                    this.selectedSlot--;
                    setCannonFrame(this.selectedSlot);
                }
                else
                {
                    this.selectedSlot = 6;
                    setCannonFrame(this.selectedSlot);
                }
                GameConfig.keys = 0;
            }
        }
        if (this.laserSprite == null)
        {
            boolean angleChanged = false;

            // Steps are 2 degrees from a start of 90, so the angle stays even: normally 14..166,
            // with the glow sprite 44..136. Keys 8/0x10 and 2/4 are separate checks, so one of
            // each can move it 4 degrees in one tick.
            if ((GameConfig.keys & 8) != 0)
            {
                if (this.glowSprite != null)
                {
                    if (this.aimAngle > 45)
                    {
                        this.aimAngle -= 2;
                        angleChanged = true;
                    }
                }
                else if (this.aimAngle > 15)
                {
                    this.aimAngle -= 2;
                    angleChanged = true;
                }
            }
            else if ((GameConfig.keys & 0x10) != 0)
            {
                if (this.glowSprite != null)
                {
                    if (this.aimAngle < 135)
                    {
                        this.aimAngle += 2;
                        angleChanged = true;
                    }
                }
                else if (this.aimAngle < 165)
                {
                    this.aimAngle += 2;
                    angleChanged = true;
                }
            }

            if ((GameConfig.keys & 2) != 0)
            {
                if (this.glowSprite != null)
                {
                    if (this.aimAngle > 45)
                    {
                        this.aimAngle -= 2;
                        angleChanged = true;
                    }
                }
                else if (this.aimAngle > 15)
                {
                    this.aimAngle -= 2;
                    angleChanged = true;
                }
            }
            else if ((GameConfig.keys & 4) != 0)
            {
                if (this.glowSprite != null)
                {
                    if (this.aimAngle < 135)
                    {
                        this.aimAngle += 2;
                        angleChanged = true;
                    }
                }
                else if (this.aimAngle < 165)
                {
                    this.aimAngle += 2;
                    angleChanged = true;
                }
            }

            if (angleChanged)
            {
                // aim angle in degrees converted to fixed-point radians
                int fx = FixedMath.multiply(FixedMath.piFixed, FixedMath.toFixed(this.aimAngle));
                fx = FixedMath.divide(fx, FixedMath.toFixed(180));

                int sin = FixedMath.sinFixed(fx);
                
                // At 90 degrees this gives aimX aimRadius and aimY the screen middle,
                // straight ahead of the cannon.
                this.aimY = (GameConfig.screenHeight >> 1) - FixedMath.toInt(FixedMath.multiply(FixedMath.cosFixed(fx), FixedMath.toFixed(this.aimRadius)));
                this.aimX = FixedMath.toInt(FixedMath.multiply(sin, FixedMath.toFixed(this.aimRadius)));
            }

            if ((GameConfig.keys & 0x20) != 0)
            {
                // The charge is (selectedSlot + 1) * 2 + 1, since + binds tighter than <<, so slot
                // 2 costs 7. Outside demo mode, too little money turns the press into key 0x80 for
                // the next tick, which leaves the game.
                if (!GameConfig.demoMode && money < (this.selectedSlot + 1 << 1) + 1)
                {
                    GameConfig.keys = 0x80;
                }
                else if (this.framesSinceShot > 8)
                {
                    this.cannonVisible = true;

                    // Direction from the aim point to the origin as a unit vector; deltaY is a
                    // magnitude, and its sign is restored after the velocity is computed.
                    int deltaY = FixedMath.toFixed(GameUtils.abs(this.aimY - this.originY));
                    int deltaX = FixedMath.toFixed(this.originX - this.aimX);

                    int lengthSquared = FixedMath.add(FixedMath.multiply(deltaY, deltaY), FixedMath.multiply(deltaX, deltaX));
                    
                    int len = FixedMath.sqrt(lengthSquared);
                    
                    int normalizedX = FixedMath.divide(deltaX, len);
                    int normalizedY = FixedMath.divide(deltaY, len);

                    // Table entries 0..9 are searched when aiming down and 9..18 when aiming up,
                    // the two ranges sharing entry 9; the direction of the comparisons is opposite
                    // in the two branches.
                    boolean aimingUp = (this.aimY - this.originY) <= 0;
                    int angleFixed = -(normalizedX >> 2);
                    int end = 0;
                    int start = 9;

                    if (aimingUp)
                    {
                        end = 9;
                        start = 18;
                    }

                    // binary search for the closest entry of the angle table
                    while (end < start)
                    {
                        if (aimingUp)
                        {
                            if (angleFixed < GameUtils.angleTable[(start + end) / 2])
                            {
                                end = ((start + end) / 2) + 1;
                            }
                            else if (angleFixed > (GameUtils.angleTable[(start + end) / 2]))
                            {
                                start = ((start + end) / 2) - 1;
                            }
                            else
                            {
                                start = end = (start + end) / 2;
                            }
                        }
                        else if (angleFixed > (GameUtils.angleTable[(start + end) / 2]))
                        {
                            end = ((start + end) / 2) + 1;
                        }
                        else if (angleFixed < (GameUtils.angleTable[(start + end) / 2]))
                        {
                            start = ((start + end) / 2) - 1;
                        }
                        else
                        {
                            start = end = (start + end) / 2;
                        }

                    }
                    // The closer of the two bounds wins, ties go to end, and multiplying the index
                    // by ten gives angleIndex in steps of 10.
                    int angleIndex = (GameUtils.abs(angleFixed - (GameUtils.angleTable[end])) > GameUtils.abs(angleFixed - (GameUtils.angleTable[start])) ? start : end) * 10;

                    // Maps angleIndex to a bucket. 0 to 20 give 0; 30, 60, 90, 120 and 150 give
                    // angleIndex / 15 - 1, that is 1, 3, 5, 7 and 9; 40 and 50 give 2; 70 and 80
                    // give 4; 100 and 110 give 6; 130 and 140 give 8; anything above 150 gives 10.
                    this.aimBucket = angleIndex < 30
                            ? 0
                            : angleIndex != 30 && angleIndex != 60 && angleIndex != 90 && angleIndex != 120 && angleIndex != 150 
                                ? (angleIndex != 40 && angleIndex != 50 
                                    ? (angleIndex != 70 && angleIndex != 80 
                                        ? (angleIndex != 100 && angleIndex != 110 
                                            ? (angleIndex != 130 && angleIndex != 140 ? (angleIndex > 150 ? 10 : 5) : 8) : 6) : 4) : 2) : angleIndex / 15 - 1;
                    

                    this.cannon.setAnimation(this.aimBucket, 2, true, true);
                    // Bucket 5 puts the fire at (baseX + 30, baseY); bucket 0 at (baseX + 10,
                    // baseY + 25).
                    this.fireSprite.posY = this.baseY + (5 - this.aimBucket) * 5;
                    this.fireSprite.posX = this.baseX + 30 - (GameUtils.abs(5 - this.aimBucket) << 2);

                    // Speed is 10 px per update along the unit vector. deltaX runs from the aim
                    // point back to the origin, so its sign is flipped. At 90 degrees aimX is 160
                    // and originX is 15, so normalizedX is near -1 and shotVelX comes out near 10.
                    int vel = FixedMath.toFixed(10);
                    this.shotVelX = -FixedMath.toInt(FixedMath.multiply(vel, normalizedX));
                    this.shotVelY = FixedMath.toInt(FixedMath.multiply(vel, normalizedY));

                    if ((this.aimY - this.originY) < 0)
                    {
                        this.shotVelY = -this.shotVelY;
                    }

                    // A full laser gauge turns this shot into a laser that costs no money and
                    // empties the gauge.
                    if (laserGauge >= 500)
                    {
                        laserGauge = 0;
                        // The laser starts centred on the cannon base. aimPositions holds the y of
                        // the straight line through the aim point and (30, screenHeight / 2) at x
                        // = 27 + 6j; at x 30 the formula gives exactly screenHeight / 2. While
                        // laserSprite is set, aiming and firing are skipped and the crosshair is
                        // hidden.
                        laserSprite = new Sprite(baseX, baseY);
                        laserSprite.setup((byte) 4, false, null, laserImage);
                        laserSprite.posX -= (laserSprite.width >> 1);
                        laserSprite.posY -= (laserSprite.height >> 1);

                        for (int j = 0; j < aimPositions.length; j++)
                        {
                            this.aimPositions[j] = ((((27+ j * 6) - this.aimX) * ((GameConfig.screenHeight >> 1) - this.aimY)) / (30 - this.aimX)) + this.aimY;
                        }
                        
                        fireVisible = true;
                        bullets.add(laserSprite);
                    }
                    else if (money >= this.selectedSlot + 1)
                    {
                        SoundManager.instance.sounds[0].play();
                        money -= (this.selectedSlot + 1 << 1) + 1;
                        if (money < 0)
                        {
                            money = 0;
                        }
                        GameConfig.shotCount++;

                        Sprite bullet = new Sprite(this.baseX, this.baseY);

                        // Buckets 6 to 10 reuse frames 4 to 0 mirrored, so bucket 8 draws frame 2
                        // flipped; the direction therefore stays within the six ballImages
                        // columns.
                        if (this.aimBucket > 5)
                        {
                            bullet.direction = 10 - this.aimBucket;
                            bullet.mirrored = true;
                            
                        }
                        else
                        {
                            bullet.direction = this.aimBucket;
                        }
                        
                        bullet.setup((byte) 0, false, Sprite.NET, ballImages[this.selectedSlot >> 1][bullet.direction]);
                        // The net starts centred on the cannon base and is given the shot velocity
                        // computed above.
                        bullet.posX -= (bullet.width >> 1);
                        bullet.posY -= (bullet.height >> 1);
                        bullet.setAnimation(0, bullet.orientation, true, false);
                        bullet.velocityX = this.shotVelX;
                        bullet.velocityY = this.shotVelY;
                        fireVisible = true;
                        // Resetting the counter enforces the gap of 9 updates before the next net.
                        this.framesSinceShot = 0;
                        bullets.add(bullet);
                        bullet.freezeImmune = 1;

                        // The fire animation restarts only after it finishes, so quick shots do
                        // not cut it short.
                        if (this.fireSprite.animationDone)
                        {
                            this.fireSprite.setAnimation(0, this.fireSprite.orientation, true, false);
                        }

                    }

                    GameConfig.keys = 0;
                }
            }
        }

        // The update order is nets, bubbles, the freeze timer, fish, effects. The freeze check
        // runs before the fish, so they see freeze time end in the same tick.
        for (int i = 0; i < bullets.size(); i++)
        {
            currentSprite = (Sprite) bullets.get(i);
            currentSprite.update();

        }
        
        for (int i = 0; i < bubbles.size(); i++)
        {
            currentSprite = (Sprite) bubbles.get(i);
            currentSprite.update();
        }

        // Freeze time ends freezeDuration after its start, not counting freezePausedTime.
        if (freezeActive)
        {
            if (freezeStartPending)
            {
                freezeStartPending = false;
                freezeStart = System.currentTimeMillis();
            }
            // Example: a freeze with 2000 ms recorded in freezePausedTime ends once more than
            // 12000 ms have passed since freezeStart.
            if ((System.currentTimeMillis() - freezeStart) - freezePausedTime > freezeDuration)
            {
                freezePausedTime = 0L;
                freezeActive = false;
            }
        }

        for (int i = 0; i < fishes.size(); i++)
        {
            currentSprite = (Sprite) fishes.get(i);
            currentSprite.update();
        }

        for (int i = 0; i < this.effects.size(); i++)
        {
            this.currentSprite = (Sprite) this.effects.get(i);
            this.currentSprite.update();
        }

        if (this.bonusSprite != null)
        {
            // The bonus sprite keeps its position in 10-bit fixed point: -102400 is -100 px, and
            // the whole sum is shifted, so the lower bound is screenHeight + 100 px. Past either
            // bound it leaves fishes, and clearing the field lets another one spawn.
            if (this.bonusSprite.posY < -102400 || this.bonusSprite.posY > GameConfig.screenHeight + 100 << 10)
            {
                this.fishes.remove(this.bonusSprite);
                this.bonusSprite = null;
            }
        }
        else if (GameUtils.randomBelow(200) == 4)
        {
            int startY = 0;
            boolean dir = GameUtils.randomBelow(2) == 1;
            
            if (this.bonusSprite == null)
            {
                if (!dir)
                {
                    startY = GameUtils.randomRange( -50, -20);
                }
                else
                {
                    startY = GameUtils.randomRange(GameConfig.screenHeight + 20, GameConfig.screenHeight + 50);
                }

                this.bonusSprite = new Sprite(GameUtils.randomRange(40, GameConfig.screenWidth - 40), startY);
                
                this.bonusSprite.setup((byte) 0, true, Sprite.GOLD, null);
                this.bonusSprite.setAnimation(0, dir ? 8 : 4, true, true);
                this.bonusSprite.category = 1;
                this.bonusSprite.type = 10;
                this.bonusSprite.posX = this.bonusSprite.posX << 10;
                this.bonusSprite.posY = this.bonusSprite.posY << 10;
                this.bonusSprite.value = 100;
                
                if (dir)
                {
                    this.bonusSprite.velocityY = -1024;
                }
                else
                {
                    this.bonusSprite.velocityY = 1024;
                }
                this.fishes.add(this.bonusSprite);
            }
        }

        this.framesSinceShot++;
        Sprite bubble;
        
        // One bubble is added per tick while the list holds at most maxBubbles, placed 0 to 100 px
        // past the right edge at a random height.
        if (this.bubbles.size() <= this.maxBubbles)
        {
            bubble = new Sprite(GameUtils.randomRange(GameConfig.screenWidth, GameConfig.screenWidth + 100) , GameUtils.randomBelow(GameConfig.screenHeight), this.bubbleImages[GameUtils.randomBelow(3)]);
            this.bubbles.add(bubble);
        }
        
        if (this.fishes.size() <= this.maxFish)
        {
            // A candidate type 0..9 is kept only when a second draw below 10 is at least the type,
            // so type 0 always passes and type 9 passes only on a draw of 9.
            byte fishType = (byte) GameUtils.randomBelow(10);

            if (GameUtils.randomBelow(10) >= fishType)
            {
                int fishCount = 1;
                int slotIndex = -1;

                // Types 0 to 6 come in groups of 3 to 5. Once activeSlots reaches ten, the group
                // becomes a single fish of type 7 to 9.
                if (fishType < 7)
                {
                    fishCount = GameUtils.randomRange(3, 5);

                    if (this.activeSlots >= this.slotTargets.length)
                    {
                        fishType = (byte)GameUtils.randomRange(7, 9);
                        fishCount = 1;
                    }
                }

                // Groups start off-screen by up to (type + 1) * 5 px. Type 3 picks x from -20 to
                // screenWidth + 20; when x lands on screen, the start moves 16 to 20 px above or
                // below the screen, and otherwise y is any screen row.
                int startX = GameUtils.randomRange( -(fishType + 1) * 5, GameConfig.screenWidth + (fishType + 1) * 5);
                int startY = 0;
                
                int spacing =  (fishType + 1);
               
                if (startX >= 0 && startX <= GameConfig.screenWidth)
                {
                    if (GameUtils.randomBelow(2) == 1)
                    {
                        startY = GameUtils.randomRange( -spacing * 5, -spacing << 2);
                    }
                    else
                    {
                        startY = GameUtils.randomRange(GameConfig.screenHeight + ((spacing << 2)), GameConfig.screenHeight + (spacing * 5));
                    }
                }
                else
                {
                    startY = GameUtils.randomRange(0, GameConfig.screenHeight);
                }

                // Members are spaced 7 to 9 px apart on each axis. The steps are negated for
                // starts left of or above the screen, so later members trail further outside it.
                int stepX = GameUtils.randomRange(7, 9);
                int stepY = GameUtils.randomRange(7, 9);

                if (startX < 0)
                {
                    stepX = -stepX;
                }

                if (startY < 0)
                {
                    stepY = -stepY;
                }
                 
                for (int i = 0; i < fishCount; i++)
                {
                    // Each member is built before the limit check. Reaching maxPerType ends the
                    // whole method, which drops the rest of the group; a group cut before its
                    // first member claims no slot.
                    Sprite spawn = new Sprite(fishType, startX + (stepX * i), startY + (stepY * i), Sprite.FISHES[fishType]);

                    if (countPerType[fishType] >= this.maxPerType[fishType])
                        return;

                    countPerType[fishType]++;

                    // The last member, or the one that fills the type's limit, gets inSlot, so a
                    // group cut short still marks its final fish. The first member raises
                    // activeSlots and claims the lowest free slotUsed index, which every member
                    // shares. With all ten slots in use, the index ends at 10 and is stored as 9.
                    if (fishType < 7)
                    {
                        if (i == fishCount - 1 || countPerType[fishType] == this.maxPerType[fishType])
                        {
                            spawn.inSlot = true;
                        }

                        if (i == 0)
                        {
                            this.activeSlots++;

                            for (slotIndex = 0; slotIndex < this.slotUsed.length && this.slotUsed[slotIndex]; slotIndex++) {}

                            if (slotIndex < this.slotUsed.length)
                            {
                                this.slotUsed[slotIndex] = true;
                            }
                        }

                        spawn.slot = slotIndex;

                        if (spawn.slot >= 10)
                        {
                            spawn.slot = 9;
                        }
                    }

                    this.fishes.add(spawn);
                }
            }
        }
    }

    /**
     * Spawns a rainbow effect at (x, y) heading at speed 8 toward (0, 20). dx is -x and dy is the
     * distance to row 20, with dy's sign restored afterwards; from (100, 20) the velocity is (-8,
     * 0). The effect joins effects, which are updated and drawn with the other lists, and sound 2
     * plays.
     */
    public final void spawnEffect(int x, int y)
    {
        Sprite eff;
        
        eff = new Sprite(x, y);
        eff.setup((byte) 0, true, Sprite.RAINBOW, null);
        eff.setAnimation(0, 1, true, true);
        eff.category = 3;

        int[] vel = new int[2];

        int dy = FixedMath.toFixed(GameUtils.abs(20 - y));
        int dx = FixedMath.toFixed(0 - x);

        int len = FixedMath.sqrt(FixedMath.add(FixedMath.multiply(dy, dy), FixedMath.multiply(dx, dx)));

        int normX = FixedMath.divide(dx, len);
        int normY = FixedMath.divide(dy, len);

        int speed = FixedMath.toFixed(8);

        vel[0] = FixedMath.toInt(FixedMath.multiply(speed, normX));
        vel[1] = FixedMath.toInt(FixedMath.multiply(speed, normY));

        if ((20 - y) < 0)
        {
            vel[1] = -vel[1];
        }

        eff.velocityX = vel[0];
        eff.velocityY = vel[1];
        eff.freezeImmune = 1;
        this.effects.add(eff);
        SoundManager.instance.sounds[2].play();
    }

    /**
     * Swaps the cannon's frame data for the given type and restarts its current animation so the
     * new frames show at once; frameIndex indexes Sprite.CANNONS.
     */
    public final void setCannonFrame(int frameIndex)
    {
        this.cannon.resources = Sprite.CANNONS[frameIndex];
        this.cannon.setAnimation(this.cannon.currentAnimation(), this.cannon.orientation, true, false);
        
        // Index 7 also starts the glow sprite and recenters the aim at 90 degrees; aiming
        // stays within 44..136 while that sprite exists.
        if (frameIndex == 7)
        { 
            this.glowSprite = new Sprite(0, this.baseY);
            this.glowSprite.setup((byte) 4, true, Sprite.FISH_11, null);
            this.glowSprite.setAnimation(0, 2, true, true);
            this.cannon.setAnimation(5, this.cannon.orientation, true, false);
            this.aimAngle = 90;
            this.aimX = this.aimRadius;
            this.aimY = GameConfig.screenHeight >> 1;
        }
    }

    /**
     * Draws s as a column of digits from img, a strip of ten equal rows, starting at (x, y) and
     * moving down by one row plus digitSpacing per character. s is first left-padded with '0' to
     * digits characters, so 42 with digits 6 becomes 000042. A ':' leaves its row blank but still
     * advances y.
     */
    public static void drawNumber(Graphics g, String s, int x, int y, int digits, Image img)
    {
        int length;
        for (length = s.length(); length < digits; length++)
        {
            s = new StringBuffer().append("0").append(s).toString();
        }
        int index = 0;
        int drawX = x;

        int digitH = img.getHeight() / 10;

        for (int i = 0; i < length; i++)
        {
            char c = s.charAt(index);

            if (c != ':')
            {
                g.drawRegion(img, 0, (c - 48) * digitH, img.getWidth(), digitH, 0, drawX, y, 0);
            }
            y += digitH + digitSpacing;
            index++;
        }

    }

    /**
     * Sets the static level, reloads its number image by the same rule as loading stage 4 (levels
     * above 10 share level10) and zeroes progress, so the gauge starts empty.
     */
    public final void setLevel(int newLevel)
    {
        level = newLevel;

        if (newLevel > 10)
        {
            levelNumberImage = GameUtils.loadImage("/menu/level10");
        }
        else
        {
            levelNumberImage = GameUtils.loadImage(new StringBuffer().append("/menu/level").append(newLevel).toString());
        }
        
        progress = 0;
    }

    /**
     * Reads /<filename>.txt from the class path one char at a time through an InputStreamReader
     * and parses its first 11 values. Each value, the last included, must end with a comma and
     * contain no spaces, or indexOf returns -1 or parseInt throws; for example "3,5,8,..." gives
     * 3, 5, 8. If opening the stream throws, null is returned instead of a table; a read error is
     * printed, and parsing then uses what was read.
     */
    private static int[] loadIntTable(String filename)
    {
        int[] counts = new int[11];
        
        InputStreamReader isr = null;
        
        try
        {
            isr = new InputStreamReader("".getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).append(".txt").toString()));
        }
        catch (Exception e)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        
        try
        {
            int i = 0;
            while ((i = isr.read()) != -1)
            {
                sb.append((char) i);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                isr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        
        String content = sb.toString();
        int pos = 0;

        for (int i = 0; i < counts.length; i++)
        {
            int start = content.indexOf(',', pos);
         
            counts[i] = Integer.parseInt(content.substring(pos, start));
            
            pos = start + 1;
        }

        // delete clamps an end past the length, so this empties the buffer.
        sb.delete(0, sb.capacity());
        return counts;
    }

    /**
     * Builds a 7 by 11 table from /<filename>.txt, read as in loadIntTable and split into lines on
     * '\n' by GameUtils.split. Line i * 11 + j holds rates[i][j], so at least 77 lines are needed.
     * For a line "0,3,0150", the search from index 2 finds the comma at 3, and the four characters
     * 0150 parse to 150.
     */
    private static int[][] loadRateTable(String filename)
    {
        int[][] rates = new int[7][11];
        
        InputStreamReader isr = null;
        
        try
        {
            isr = new InputStreamReader("".getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).append(".txt").toString()));
        }
        catch (Exception e)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        try
        {
            int i = 0;

            while ((i = isr.read()) != -1)
            {
                sb.append((char) i);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                isr.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        String content = sb.toString();

        String[] lines = GameUtils.split(content, 1000, GameUtils.splitChars, '\n');

        for (int i = 0; i < rates.length; i++)
        {
            for (int j = 0; j < rates[i].length; j++)
            {
                // four-digit value following the second comma-separated field
                int start = lines[i * 11 + j].indexOf(',', 2) + 1;
                int end = start + 4;
                String token = lines[i * 11 + j].substring(start, end);
                rates[i][j] = Integer.parseInt(token);
            }

        }

        sb.delete(0, sb.capacity());
        return rates;
    }
}
