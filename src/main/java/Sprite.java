/*
 * Models every moving object on the game screen and moves, hit-tests and draws it each tick
 * through update() and draw(). The category field picks the behaviour: sprites in screen.bubbles
 * (0), fish in screen.fishes (1, kept in fixed point), shots in screen.bullets (2) and effects in
 * screen.effects (3). When a shot overlaps a fish, update() rolls the catch, pays
 * GameScreen.money, advances the level and spawns score and shield effects. Animated sprites build
 * each frame from image parts described by a .bin file, and all sprites share one static
 * resourceCache. The static screen must be set, and the resource ids loaded through loadResources,
 * before update or draw runs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
   /**
    * Meaning depends on category; for fish it indexes screen.countPerType and the columns of
    * screen.rates, and picks value and turning speed in the fish constructor.
    */
   public byte type;
   public byte freezeImmune;

   /**
    * Selects the branch taken in update and draw: 0 from the image constructor, 1 from the fish
    * constructor, 2 from setup, and 3 assigned by callers after setup for effects.
    */
   public byte category;
   /**
    * Fish only: ticks left before the next one-step change of direction while turning; the
    * constructor sets 4 and each step resets it to 2.
    */
   private int turnDelay = 0;
   /**
    * Fish only: ticks until the next turn starts, first 150 to 200, then 30 to 70 after each turn
    * begins.
    */
   private int turnTimer = 0;
   /**
    * Read only by draw for an unanimated category 2 type 0 sprite, where it selects TRANS_ROT180
    * instead of TRANS_MIRROR.
    */
   public boolean mirrored;
   /**
    * Shared tick counter: a caught fish or shot is removed after 20, the laser after 60, a score
    * popup after 30.
    */
   private int ticks = 0;
   /**
    * Added to the position every tick unless freeze stops it; fish use the same fixed-point scale
    * as their positions, so 1024 is one pixel per tick.
    */
   public int velocityX;
   public int velocityY;
   public int width;
   public int height;
   public int posX;
   public int posY;
   private Image image;
   public int direction;
   /**
    * Collision box as x, y, width, height in pixels; fish refresh it every update from the current
    * frame rectangle, shots of types 0 and 1 refresh it before testing fish.
    */
   private int[] bounds = new int[4];
   /**
    * Bit flags: 1 negates velocityX, 4 negates velocityY and flips drawing vertically, 2 flips
    * drawing horizontally and selects the mirrored rectangles; 8 marks a fish that started above
    * the screen.
    */
   public int orientation = 1;
   /**
    * True draws through drawFrame from the sprite data in resources; false draws image directly.
    */
   private boolean animated;
   /**
    * Once set, the sprite is no longer scored or hit-tested and is removed 20 ticks later.
    */
   private boolean caught;
   private boolean turning;
   /**
    * Direction from 0 to 35 that a turning fish steps toward.
    */
   private int targetDirection;
   /**
    * Bound passed to GameUtils.randomSigned when a fish picks a new target; 10 for types 0 to 9, 0
    * otherwise.
    */
   private int turnRange;
   /**
    * Payout of a fish, doubled while doubleScore is active; for a score popup it is the number
    * drawn.
    */
   public int value;
   /**
    * Slots above 0 make fish of types below 7 turn together: the first to turn locks the slot and
    * publishes its target in screen.slotTargets, the others copy it.
    */
   public int slot = -1;
   /**
    * When true and the type is below 7, removal frees screen.slotUsed[slot] and decrements
    * screen.activeSlots.
    */
   public boolean inSlot;
   /**
    * Shared by every sprite; update, draw, spawnScore and spawnShield all dereference it.
    */
   public static GameScreen screen;
   /**
    * True steps direction down by one, false steps it up, wrapping between 0 and 35.
    */
   private boolean turnBackward;
   /**
    * Per-frame rectangle as left, top, right and bottom offsets, taken from rects2 or its mirrored
    * copy depending on orientation bit 2.
    */
   private byte[][] frameRects;
   /**
    * Ids into resourceNames and resourceCache; the last must name a .bin file, while part entries
    * in that file index this array to find their image.
    */
   public byte[] resources;
   // current frame, animation, frame position within the animation, ticks on that frame
   private int[] animState = new int[4];
   /**
    * Position a looping animation restarts at, -1 meaning 0; it starts at 0 and every setAnimation
    * call that takes effect leaves it at -1, so loops restart at the first position.
    */
   private int loopFrame = animState[0];
   /**
    * When not -1, draw shows this frame instead of the animated one; setAnimation clears it.
    */
   private int frameOverride = -1;
   /**
    * Written by each draw of an animated sprite; effects of type 1 are removed by update once it
    * is true.
    */
   public boolean animationDone;
   /**
    * False holds the last position instead of wrapping.
    */
   private boolean looping = true;
   /**
    * Ids index this table: each even id is a .png and the following odd id its .bin, which is why
    * every pair constant below lists the image first.
    */
   public static final String[] resourceNames;
   /**
    * Same indices as resourceNames; holds an Image for .png ids and a SpriteData for .bin ids,
    * null until loaded.
    */
   public static Object[] resourceCache;
   /**
    * Each array is a resource id pair, image id then data id, suitable as the resources of a
    * sprite.
    */
   public static final byte[] CANNON_1;
   private static byte[] CANNON_2;
   private static byte[] CANNON_3;
   private static byte[] CANNON_4;
   private static byte[] CANNON_5;
   private static byte[] CANNON_6;
   private static byte[] CANNON_7;
   private static byte[] CANNON_8;
   public static final byte[] FIRE;
   public static final byte[] NET;
   private static byte[] FISH_1;
   private static byte[] FISH_2;
   private static byte[] FISH_3;
   private static byte[] FISH_4;
   private static byte[] FISH_5;
   private static byte[] FISH_6;
   private static byte[] FISH_7;
   private static byte[] FISH_8;
   private static byte[] FISH_9;
   private static byte[] FISH_10;
   public static final byte[] FISH_11;
   public static final byte[] RAINBOW;
   public static final byte[] GOLD;
   public static final byte[] SHIELD;
   /**
    * FISHES holds the eleven fish pairs in order FISH_1 to FISH_11 and CANNONS the eight cannon
    * pairs.
    */
   public static final byte[][] FISHES;
   public static final byte[][] CANNONS;

   static {
      resourceNames = (new String[]{"1.png", "1.bin", "2.png", "2.bin", "fire.png", "fire.bin", "net.png", "net.bin", "fish1.png", "fish1.bin", "fish2.png", "fish2.bin", "fish3.png", "fish3.bin", "fish4.png", "fish4.bin", "fish5.png", "fish5.bin", "fish6.png", "fish6.bin", "fish7.png", "fish7.bin", "fish8.png", "fish8.bin", "fish9.png", "fish9.bin", "fish10.png", "fish10.bin", "fish11.png", "fish11.bin", "3.png", "3.bin", "4.png", "4.bin", "5.png", "5.bin", "6.png", "6.bin", "7.png", "7.bin", "8.png", "8.bin", "rainbow.png", "rainbow.bin", "shield.png", "shield.bin", "gold.png", "gold.bin"});
      resourceCache = new Object[resourceNames.length];
      CANNON_1 = (new byte[]{0, 1});
      CANNON_2 = (new byte[]{2, 3});
      CANNON_3 = (new byte[]{30, 31});
      CANNON_4 = (new byte[]{32, 33});
      CANNON_5 = (new byte[]{34, 35});
      CANNON_6 = (new byte[]{36, 37});
      CANNON_7 = (new byte[]{38, 39});
      CANNON_8 = (new byte[]{40, 41});
      FIRE = (new byte[]{4, 5});
      NET = (new byte[]{6, 7});
      FISH_1 = (new byte[]{8, 9});
      FISH_2 = (new byte[]{10, 11});
      FISH_3 = (new byte[]{12, 13});
      FISH_4 = (new byte[]{14, 15});
      FISH_5 = (new byte[]{16, 17});
      FISH_6 = (new byte[]{18, 19});
      FISH_7 = (new byte[]{20, 21});
      FISH_8 = (new byte[]{22, 23});
      FISH_9 = (new byte[]{24, 25});
      FISH_10 = (new byte[]{26, 27});
      FISH_11 = (new byte[]{28, 29});
      RAINBOW = (new byte[]{42, 43});
      GOLD = (new byte[]{46, 47});
      SHIELD = (new byte[]{44, 45});
      FISHES = (new byte[][]{FISH_1, FISH_2, FISH_3, FISH_4, FISH_5, FISH_6, FISH_7, FISH_8, FISH_9, FISH_10, FISH_11});
      CANNONS = (new byte[][]{CANNON_1, CANNON_2, CANNON_3, CANNON_4, CANNON_5, CANNON_6, CANNON_7, CANNON_8});
   }

   /**
    * Leaves image null and category 0; spawnScore and spawnShield follow it with setup and then
    * change the category.
    */
   public Sprite(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   /**
    * Makes the sprite category 2 of the given type; loading the ids here fills resourceCache
    * before the first draw. Width and height are kept when image is null.
    */
   public final void setup(byte type, boolean animated, byte[] resources, Image image) {
      this.animated = animated;
      this.resources = resources;
      if(this.animated) {
         loadResources(this.resources);
      }

      this.image = image;
      if(this.image != null) {
         this.width = this.image.getWidth();
         this.height = this.image.getHeight();
      }
      this.category = 2;
      this.type = type;
   }

   /**
    * Category 0 type 0 sprite sized from its image, so image must not be null.
    */
   public Sprite(int posX, int posY, Image image) {
      this.image = image;
      this.category = 0;
      this.type = 0;
      this.width = this.image.getWidth();
      this.height = this.image.getHeight();
      this.posX = posX;
      this.posY = posY;
   }

   /**
    * Fish start in fixed point; edge holds 2 for left of the screen, 1 for right, 8 for above and
    * 4 for below, and becomes the orientation. A random angle of 0 to 9 is forced to 9 (straight
    * vertical) when the fish is horizontally within the screen and to 0 (straight horizontal) when
    * it is vertically within. Example: angle 3 from the left gives velocityX 6 << 7 = 768 and
    * velocityY 3 << 7 = 384. This constructor does not call loadResources, so the ids must already
    * be cached.
    */
   public Sprite(byte type, int x, int y, byte[] resources) {
      this.category = 1;
      this.type = type;
      // fish positions are kept in fixed point with 10 fractional bits
      this.posX = x << 10;
      this.posY = y << 10;
      this.animated = true;
      this.resources = resources;
      int edge = 0;
      if(this.posX < 0) {
         edge = 2;
      } else if(this.posX > GameConfig.screenWidth << 10) {
         edge = 1;
      }

      if(this.posY < 0) {
         edge |= 8;
      } else if(this.posY > GameConfig.screenHeight << 10) {
         edge |= 4;

      }

      this.selectFrameTable(edge);
      int angle = GameUtils.randomBelow(10);
      if((this.orientation & 3) == 0) {
         angle = 9;
      }

      if((this.orientation & (4 | 8)) == 0) {
         angle = 0;
      }

      this.direction = angle;
      this.setAnimation(angle, this.orientation, true, true);
      this.velocityX = 9 - angle;
      if((this.orientation & 1) != 0) {
         this.velocityX = -this.velocityX;
      }

      this.velocityY = angle;
      if((this.orientation & 4) != 0) {
         this.velocityY = -this.velocityY;
      }

      this.velocityX <<= 7;
      this.velocityY <<= 7;
      // Types outside 0 to 9 keep value 0, turnDelay 0 and turnRange 0.
      switch(this.type) {
      case 0:
         this.value = 1;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 1:
         this.value = 2;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 2:
         this.value = 4;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 3:
         this.value = 7;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 4:
         this.value = 10;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 5:
         this.value = 20;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 6:
         this.value = 30;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 7:
         this.value = 40;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 8:
         this.value = 50;
         this.turnDelay = 4;
         this.turnRange = 10;
         break;
      case 9:
         this.value = 60;
         this.turnDelay = 4;
         this.turnRange = 10;
      }

      this.turnTimer = GameUtils.randomRange(150, 200);
   }

   /**
    * Applies the category rules first, which may remove the sprite or stop it, then hit-tests
    * shots against fish, and finally adds the velocity saved before those tests.
    */
   public final void update() {
      switch(this.category) {
      case 0:
         if(this.type == 0) {
            // Bubbles get a new random velocity every tick, in pixels, and go once past the left
            // edge.
            this.velocityX = -GameUtils.randomBelow(5);
            this.velocityY = GameUtils.randomSigned(3);
            if(this.posX < 0) {
               screen.bubbles.remove(this);
            }
         }
         break;
      case 1:
         // A caught fish lingers 20 ticks; type 10 also clears screen.bonusSprite and returns
         // before any slot is released.
         if(this.caught) {
            ++this.ticks;
            if(this.ticks > 20) {
               --screen.countPerType[this.type];
               screen.fishes.remove(this);
               if(this.type == 10) {
                  screen.bonusSprite = null;
                  return;
               }

               if(this.type < 7 && this.inSlot) {
                  screen.slotUsed[this.slot] = false;
                  --screen.activeSlots;
               }
            }

            return;
         }

         if(this.type < 10) {
            // Shift binds looser than multiplication, so the margin is (type + 1) * 10 pixels
            // beyond each edge; for type 2 a fish goes once posX drops below -30 << 10 = -30720.
            if(this.posX < -(this.type + 1) * 10 << 10 || this.posX > GameConfig.screenWidth + (this.type + 1) * 10 << 10 || this.posY < -(this.type + 1) * 10 << 10 || this.posY > GameConfig.screenHeight + (this.type + 1) * 10 << 10) {
               --screen.countPerType[this.type];
               screen.fishes.remove(this);
               if(this.type < 7 && this.inSlot) {
                  screen.slotUsed[this.slot] = false;
                  --screen.activeSlots;
               }

               return;
            }

            if(!this.turning) {
               --this.turnTimer;
               // A fish whose slot is locked starts turning this tick and so takes the target
               // another fish in its slot has published.
               if(this.type < 7 && this.slot > 0 && screen.slotLocked[this.slot]) {
                  this.turnTimer = -1;
               }
            } else {
               // After the first step a fish moves one direction step every third tick: delay 2,
               // 1, 0, then step.
               if(this.turnDelay == 0) {
                  if(this.turnBackward) {
                     --this.direction;
                  } else {
                     ++this.direction;
                  }

                  this.turnDelay = 2;
               } else {
                  --this.turnDelay;
               }

               // directions run from 0 to 35 around the circle
               if(this.direction > 35) {
                  this.direction = 0;
               } else if(this.direction < 0) {
                  this.direction = 35;
               }

               // Unlocking lets the next fish of this slot to start a turn choose and publish a
               // fresh target.
               if(this.direction == this.targetDirection) {
                  this.turning = false;
                  if(this.type < 7 && this.inSlot) {
                     screen.slotLocked[this.slot] = false;
                  }
               }

               int angle;
               // Folds the direction into 0 to 9 within its quadrant: 10 to 17 become 18 - d, 18
               // to 26 become d % 9, 27 to 35 become 36 - d; direction 14 gives 4.
               if((angle = this.direction) >= 18 && angle < 27) {
                  angle %= 9;
               } else if(angle > 9 && angle < 18) {
                  angle = 18 - angle;
               } else if(angle >= 27 && angle < 36) {
                  angle = 36 - angle;
               }

               int frameOrientation;
               // Directions go left at 0, down at 9, right at 18 and up at 27; in between the bits
               // combine, so 9 means left and down and 6 right and up.
               if(this.direction == 0) {
                  frameOrientation = 1;
               } else if(this.direction == 9) {
                  frameOrientation = 8;
               } else if(this.direction == 18) {
                  frameOrientation = 2;
               } else if(this.direction == 27) {
                  frameOrientation = 4;
               } else if(this.direction < 9) {
                  frameOrientation = 9;
               } else if(this.direction < 18) {
                  frameOrientation = 10;
               } else if(this.direction < 27) {
                  frameOrientation = 6;
               } else {
                  frameOrientation = 5;
               }

               // setAnimation stores frameOrientation in orientation, so the sign tests below use
               // the new bits. Example: direction 14 gives angle 4, orientation 10, velocityX 5 <<
               // 8 = 1280 and velocityY 1024.
               this.setAnimation(angle, frameOrientation, true, true);
               this.velocityX = 9 - angle;
               if((this.orientation & 1) != 0) {
                  this.velocityX = -this.velocityX;
               }

               this.velocityY = angle;
               if((this.orientation & 4) != 0) {
                  this.velocityY = -this.velocityY;
               }

               // Shifted by 8 against the constructor's 7, so after a turn step the fish moves
               // twice its starting speed.
               this.velocityX <<= 8;
               this.velocityY <<= 8;
            }

            if(this.turnTimer < 0) {
               this.turning = true;
               this.turnTimer = GameUtils.randomRange(30, 70);
               // abs mirrors a negative sum instead of wrapping it, so direction 2 with offset -5
               // targets 3, not 33.
               this.targetDirection = GameUtils.abs(this.direction + GameUtils.randomSigned(this.turnRange)) % 36;
               if(this.type < 7) {
                  if(this.slot > 0 && !screen.slotLocked[this.slot]) {
                     screen.slotLocked[this.slot] = true;
                     screen.slotTargets[this.slot] = this.targetDirection;
                  } else if(this.slot > 0) {
                     this.targetDirection = screen.slotTargets[this.slot];
                  }
               }

               int difference;
               // Chooses the shorter way round: direction 5 to target 30 (difference 25) steps
               // down through 0, and direction 30 to target 5 (difference -25) steps up through
               // 35.
               if((difference = this.targetDirection - this.direction) > 18) {
                  this.turnBackward = true;
               } else if(difference < 0 && difference > -18) {
                  this.turnBackward = true;
               } else {
                  this.turnBackward = false;
               }

               // A target equal to the direction ends the turn at once, without touching the slot
               // lock.
               if(this.targetDirection == this.direction) {
                  this.turning = false;
               }
            }
         }

         // Runs for every uncaught fish, including type 10; needs frameRects, so the sprite data
         // must be loaded.
         this.bounds[0] = (this.posX >> 10) + this.rectValue(0);
         this.bounds[1] = (this.posY >> 10) + this.rectValue(1);
         this.bounds[2] = this.rectValue(2) - this.rectValue(0);
         this.bounds[3] = this.rectValue(3) - this.rectValue(1);
         break;
      case 2:
         switch(this.type) {
         case 0:
         case 1:
            // Shots use pixel coordinates; a type 0 shot within 20 pixels of the top or bottom or
            // 30 of the right edge stops and becomes the animated type 1 stage.
            if((this.posY > GameConfig.screenHeight - 20 || this.posY < 20 || this.posX > GameConfig.screenWidth - 30) && this.type == 0) {
               this.type = 1;
               this.animated = true;
               this.velocityY = this.velocityX = 0;
               this.caught = true;
               SoundManager.instance.sounds[1].play();
            }

            // During its 20 lingering ticks a type 1 shot still tests fish below, so each uncaught
            // overlapping fish gets a fresh roll on every tick.
            if(this.caught) {
               ++this.ticks;
               if(this.ticks > 20) {
                  screen.bullets.remove(this);
               }
            }
            break;
         case 4:
            // The laser lasts 60 ticks, then restores the selected cannon frame and clears the
            // glow sprite.
            ++this.ticks;
            if(this.ticks > 60) {
               screen.bullets.remove(this);
               screen.laserSprite = null;
               screen.setCannonFrame(screen.selectedSlot);
               screen.glowSprite = null;
               return;
            }
         }
         break;
      case 3:
         switch(this.type) {
         case 0:
            // The rainbow flies toward (0, 20) and is removed once it reaches the left edge.
            if(this.posX <= 0) {
               screen.effects.remove(this);
            }
            break;
         // Shields from spawnShield are type 1 and never loop, so they leave on the draw that ends
         // their animation.
         case 1:
            if(this.animationDone) {
               screen.effects.remove(this);
            }
            break;
         case 2:
            // Score popups from spawnScore are type 2 and last 30 ticks.
            ++this.ticks;
            if(this.ticks > 30) {
               screen.effects.remove(this);
            }
         }
      }

      // the step is taken before collisions, which may stop the sprite
      int stepX = this.velocityX;
      int stepY = this.velocityY;
      // Only shot types 0, 1 and 4 test fish; type 0 uses the whole image as its box, type 1 the
      // current frame rectangle.
      if(this.category == 2 && (this.type < 2 || this.type == 4)) {
         int index = 0;
         if(this.type == 0) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.width;
            this.bounds[3] = this.height;
         } else if(this.type != 4) {
            this.bounds[0] = this.posX + this.rectValue(0);
            this.bounds[1] = this.posY + this.rectValue(1);
            this.bounds[2] = this.rectValue(2) - this.rectValue(0);
            this.bounds[3] = this.rectValue(3) - this.rectValue(1);
         }

         for(; index < screen.fishes.size(); ++index) {
            Sprite fish = (Sprite)screen.fishes.get(index);
            boolean hit = GameUtils.intersects(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], fish.bounds[0], fish.bounds[1], fish.bounds[2], fish.bounds[3]);
            // A fish must be past a fixed-point x threshold, overlapping and not yet caught.
            if(fish.posX > 6096 && hit && !fish.caught) {
               // Type changes inside the loop, so fish later in the list are rolled as type 1 in
               // this same tick with the type 0 box.
               if(this.type == 0) {
                  this.type = 1;
                  this.animated = true;
                  this.velocityY = this.velocityX = 0;
                  this.caught = true;
                  SoundManager.instance.sounds[1].play();
               } else if(this.type == 1) {
                  // The rate is out of 10000 per cannon slot and fish type; a rate of 2500 catches
                  // on about a quarter of rolls.
                  int rate = screen.rates[screen.selectedSlot][fish.type];
                  if(GameUtils.randomBelow(10000) < rate) {
                     if(GameConfig.doubleScore.isActive()) {
                        GameScreen.money += fish.value << 1;
                     } else {
                        GameScreen.money += fish.value;
                     }

                     fish.velocityY = fish.velocityX = 0;
                     fish.caught = true;
                     // Every catch adds one; from 500 on each catch sets cannon frame 7 again.
                     if(++GameScreen.laserGauge >= 500) {
                        screen.setCannonFrame(7);
                     }

                     // Progress grows by the fish type, so type 0 fish add nothing; with
                     // levelTarget 0, level 2 rises at progress 100, and the level stops at 10.
                     GameScreen.progress += fish.type;
                     if(GameScreen.level < 10 && GameScreen.progress >= GameScreen.level * 50 + GameScreen.levelTarget) {
                        screen.setLevel(++GameScreen.level);
                     }

                     spawnScore(this.posX, this.posY, fish.value);
                     screen.spawnEffect(this.posX, this.posY);
                     // Values 40, 50 and 60 belong to fish types 7, 8 and 9.
                     if(fish.value == 40 || fish.value == 50 || fish.value == 60) {
                        spawnShield(this.posX, this.posY, fish.value);
                     }
                  }
               }
            }

            // Runs for every shot of types 0, 1 and 4 while the laser exists, so the beam test
            // repeats once per such shot each tick.
            if(screen.laserSprite != null && !fish.caught) {
               // height of the laser beam at the fish's x position
               // on the line through the aim point and (30, screen middle), as aimPositions
               int beamY = ((fish.posX >> 10) - screen.aimX) * ((GameConfig.screenHeight >> 1) - screen.aimY) / (30 - screen.aimX) + screen.aimY;
               // The beam is tested as a 3 by 50 box centred on beamY at the fish's left edge.
               // Laser catches skip the rate roll, the laser gauge and level progress.
               boolean beamHit = GameUtils.intersects(fish.bounds[0] - 1, beamY - 25, 3, 50, fish.bounds[0], fish.bounds[1], fish.bounds[2], fish.bounds[3]);
               // Example: aim (130, 40) on a 240-high screen puts the beam at y 80 for a fish at x
               // 80, halfway to (30, 120).
               if(beamHit && fish.posX > 20) {
                  if(GameConfig.doubleScore.isActive()) {
                     GameScreen.money += fish.value << 1;
                  } else {
                     GameScreen.money += fish.value;
                  }

                  fish.velocityY = fish.velocityX = 0;
                  fish.caught = true;
                  spawnScore(this.posX, this.posY, fish.value);
                  screen.spawnEffect(this.posX, this.posY);
                  if(fish.value == 40 || fish.value == 50 || fish.value == 60) {
                     spawnShield(this.posX, this.posY, fish.value);
                  }
               }
            }
         }
      }

      // While freeze time is on, only sprites marked freezeImmune move. Score popups and shields
      // set it, so effects keep moving.
      if(!GameScreen.freezeActive || this.freezeImmune == 1) {
         this.posX += stepX;
         this.posY += stepY;
      }

   }

   /**
    * The doubled value matches what was added to money; the popup is drawn as that number with
    * crossImage above it.
    */
   private static void spawnScore(int x, int y, int value) {
      if(GameConfig.doubleScore.isActive()) {
         value <<= 1;
      }

      Sprite popup = new Sprite(x, y);
      popup.setup((byte)2, false, null, screen.crossImage);
      popup.category = 3;
      popup.value = value;
      popup.freezeImmune = 1;
      screen.effects.add(popup);
   }

   /**
    * Animation 0, 1 or 2 matches value 40, 50 or 60; orientation 2 draws it mirrored, and since it
    * does not loop, update removes it once animationDone is set.
    */
   private static void spawnShield(int x, int y, int value) {
      Sprite shield = new Sprite(x, y);
      shield.setup((byte)1, true, SHIELD, null);
      shield.category = 3;
      switch(value) {
      case 40:
         shield.setAnimation(0, 2, true, false);
         break;
      case 50:
         shield.setAnimation(1, 2, true, false);
         break;
      case 60:
         shield.setAnimation(2, 2, true, false);
      }

      shield.freezeImmune = 1;
      screen.effects.add(shield);
   }

   /**
    * Unanimated sprites draw image directly; animated ones draw their frame and then advance the
    * animation, so an animation only moves while it is drawn.
    */
   public final void draw(Graphics g) {
      if(!this.animated) {
         // Type 0 shots draw mirrored, or rotated 180 degrees when mirrored is set.
         if(this.category == 2 && this.type == 0) {
            if(this.mirrored) {
               g.drawRegion(this.image, 0, 0, this.width, this.height, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, this.posX, this.posY, 0);
               return;
            }

            g.drawRegion(this.image, 0, 0, this.width, this.height, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, this.posX, this.posY, 0);
            return;
         }

         if(this.category == 3 && this.type == 2) {
            GameScreen.drawNumber(g, "" + this.value, this.posX, this.posY, 1, screen.levelFont);
            g.drawImage(this.image, this.posX, this.posY - this.image.getHeight(), 0);
            return;
         }

         if(this.category == 2 && this.type == 4) {
            drawLaser(g);
            return;
         }

         g.drawImage(this.image, this.posX, this.posY, 0);
         return;
      }

      int x = this.posX;
      int y = this.posY;
      if(this.category == 1) {
         // Fish positions are fixed point and must be shifted to pixels.
         x = this.posX >> 10;
         y = this.posY >> 10;
      }

      boolean flipX = (this.orientation & 2) != 0;
      boolean flipY = (this.orientation & 4) != 0;
      drawFrame(this.resources, g, x, y, this.frameOverride != -1 ? this.frameOverride : this.animState[0], flipX, flipY);

      // advance the animation
      boolean finished = false;
      SpriteData data = lookupSpriteData(this.resources);
      this.animState[3]++;
      boolean done;
      // Odd entries of animData are durations: with duration 3 a frame is shown on three draws
      // before the position advances.
      if(this.animState[3] < data.animData[this.animState[1]][(this.animState[2] << 1) + 1]) {
         done = false;
      } else {
         this.animState[2]++;
         // animationDone is true only on the draw that runs past the end; a held last frame sets
         // it again each time its duration elapses.
         if(this.animState[2] > data.frameCounts[this.animState[1]] - 1) {
            if(this.looping) {
               this.animState[2] = this.loopFrame != -1 ? this.loopFrame : 0;
            } else {
               this.animState[2]--;
            }

            finished = true;
         }

         this.animState[0] = frameIndex(data, this.animState[1], this.animState[2]);
         this.animState[3] = 0;
         done = finished;
      }

      this.animationDone = done;
   }

   /**
    * Aims left of x 85 draw one steep image, mirrored into the lower half when aimY is below the
    * middle; otherwise laserImage is tiled every 6 pixels from x 30, so a 240-wide screen reads
    * aimPositions 0 to 34.
    */
   private static void drawLaser(Graphics g) {
      int index = 0;
      int x = 30;
      if(screen.aimX < 85) {
         if(screen.aimY > GameConfig.screenHeight / 2) {
            g.drawRegion(screen.steepLaserImage, 0, 0, screen.steepLaserImage.getWidth(), screen.steepLaserImage.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0, GameConfig.screenHeight / 2 + 20, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(screen.steepLaserImage, 0, -20, Graphics.TOP | Graphics.LEFT);
         }

      } else {
         for(; x < GameConfig.screenWidth; ++index) {
            g.drawImage(screen.laserImage, x, screen.aimPositions[index] - 30, 0);
            x += 6;
         }

      }
   }

   public final int currentAnimation() {
      return this.animState[1];
   }

   /**
    * Index 0 is the left, 1 the top, 2 the right and 3 the bottom offset of the current frame.
    */
   private int rectValue(int index) {
      return this.frameRects[this.animState[0]][index];
   }

   /**
    * An animation below 0 changes nothing, not even the orientation; otherwise it restarts at
    * position 0 with a fresh timer and applies the orientation through selectFrameTable.
    */
   public final void setAnimation(int animation, int orientation, boolean reset, boolean loop) {
      if(animation > -1) {
         SpriteData data = lookupSpriteData(this.resources);
         this.animState[1] = animation;
         this.animState[2] = 0;
         this.animState[3] = 0;
         this.animState[0] = frameIndex(data, this.animState[1], this.animState[2]);
         this.animationDone = false;
         this.looping = loop;
         this.frameOverride = -1;
         this.loopFrame = this.animState[1];
         this.selectFrameTable(orientation);
         this.loopFrame = -1;
      }
   }

   /**
    * The orientation is stored even when the data is not loaded, but frameRects then keeps its
    * previous table; only the rects2 tables are used.
    */
   private void selectFrameTable(int newOrientation) {
      SpriteData data = lookupSpriteData(this.resources);
      this.orientation = newOrientation;
      if(data != null) {
         if((this.orientation & 2) != 0) {
            this.frameRects = data.rects2Flipped;
         } else {
            this.frameRects = data.rects2;
         }
      }
   }

   /**
    * Even entries of animData hold frame ids, read as 0 to 255.
    */
   private static int frameIndex(SpriteData data, int animation, int frame) {
      return data.animData[animation][frame << 1] & 255;
   }

   /**
    * Each part's first entry times 5 indexes parts: resource slot, source x, source y, width,
    * height; the slot is looked up in resources to find the cached image, so one frame may draw
    * from several images.
    */
   private static void drawFrame(byte[] resources, Graphics g, int pos_x, int pos_y, int sprite_id, boolean flip_x, boolean flip_y) {
      SpriteData thisSpiteData;

      short[] frame;
      short[] sprite_data;
      boolean sprite_flip_x;
      int sprite_offset_y;
      int sprite_offset_x;
      boolean sprite_flip_y;
      thisSpiteData = lookupSpriteData(resources);

      frame = thisSpiteData.partLists[sprite_id];
      sprite_data = thisSpiteData.parts;
      int sprite_count = frame.length;

      int spriteI = 0;

      // each part of a frame takes four entries: part index, flip bits, x offset, y offset
      while (spriteI < sprite_count) {

         int sprite_infos = (frame[spriteI] & 65535) * 5;
         int sprite_mirror_and_offset = frame[spriteI + 1] & 255;
         byte sprite_resource = resources[sprite_data[sprite_infos]];
         short sprite_source_x = sprite_data[(sprite_infos + 1)];
         short sprite_source_y = sprite_data[(sprite_infos + 2)];
         short sprite_width = sprite_data[(sprite_infos + 3)];
         short sprite_height = sprite_data[(sprite_infos + 4)];
         // The part's own flip bits invert the sprite's flip, so a part drawn mirrored in the data
         // shows unmirrored on a mirrored sprite.
         sprite_flip_x = flip_x ^ (sprite_mirror_and_offset & 1) !=0;
         sprite_flip_y = flip_y ^ (sprite_mirror_and_offset & 2) !=0;

         if (flip_x)
            sprite_offset_x = pos_x - frame[spriteI + 2];
         else
            sprite_offset_x = pos_x + frame[spriteI + 2];

         if (flip_y)
            sprite_offset_y = pos_y - frame[spriteI + 3];
         else
            sprite_offset_y = pos_y + frame[spriteI + 3];

         // A mirrored part ends at its offset instead of starting there: offset 10 and width 8
         // cover x 10 to 18 normally and -18 to -10 flipped.
         sprite_offset_x -= (sprite_flip_x ? sprite_width : 0);
         sprite_offset_y -= (sprite_flip_y ? sprite_height : 0);
         int flip_code;
         if ((!sprite_flip_x) && (!sprite_flip_y))
            flip_code = 0;
         else if ((sprite_flip_x) && (!sprite_flip_y))
            flip_code = 1;
         else if ((!sprite_flip_x) && (sprite_flip_y))
            flip_code = 2;
         else {
            flip_code = 3;
         }

         Image sprite_image = (Image)resourceCache[sprite_resource];

         if (flip_code == 0) {
            // The clip is reset to the screen plus 20 pixels afterwards, so a clip the caller set
            // before drawing is replaced.
            g.setClip(sprite_offset_x, sprite_offset_y, sprite_width, sprite_height);
            g.drawImage(sprite_image, sprite_offset_x - sprite_source_x, sprite_offset_y - sprite_source_y, 0);
            g.setClip(0, 0, GameConfig.screenWidth + 20, GameConfig.screenHeight + 20);
         }
         else {
            // map to the drawRegion transforms: a horizontal flip is 2, a vertical flip is 1
            if (flip_code == 2)
               flip_code = 1;
            else if (flip_code == 1) {
               flip_code = 2;
            }
            // Code 3 for both flips is TRANS_ROT180, the same as mirroring both ways; an exception
            // from drawRegion skips only this part.
            try {
               g.drawRegion(sprite_image, sprite_source_x, sprite_source_y, sprite_width, sprite_height, flip_code, sprite_offset_x, sprite_offset_y, 0);
            }
            catch (Exception e) {
            }
         }

         spriteI += 4;
      }
   }

   /**
    * Reads a mode byte and a skipped byte, then parts as three unsigned shorts and two unsigned
    * bytes, then per frame its rectangles and a list of four-entry part references, then
    * animations as (frame, duration) pairs. Any failure returns null, which loadResources leaves
    * in the cache, so a later call retries.
    */
   private static SpriteData loadSpriteData(String path) {
      try {
         SpriteData data = new SpriteData();
         DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));

         byte mode = in.readByte();
         in.readByte();
         int partCount = in.readUnsignedShort();
         // read parts
         data.parts = new short[5 * partCount];
         for (int i = 0; i < partCount; ++i) {
            data.parts[(i * 5)] = ((short)in.readUnsignedShort());
            data.parts[(i * 5 + 1)] = ((short)in.readUnsignedShort());
            data.parts[(i * 5 + 2)] = ((short)in.readUnsignedShort());
            data.parts[(i * 5 + 3)] = ((short)(in.readUnsignedByte() & 255));
            data.parts[(i * 5 + 4)] = ((short)(in.readUnsignedByte() & 255));
         }
         // read frame-parts
         partCount = in.readUnsignedShort();
         // partlists have variable length, depending on Frame... so we need a short[][]
         data.partLists = new short[partCount][];
         // Mode 1 keeps rects1, mode 2 rects2, mode 3 both; any other mode stores no rectangles.
         switch (mode) {
            case 1:
               data.rects1 = new byte[partCount][];
               data.rects1Flipped = new byte[partCount][];
               break;
            case 2:
               data.rects2 = new byte[partCount][];
               data.rects2Flipped = new byte[partCount][];
               break;
            case 3:
               data.rects1 = new byte[partCount][];
               data.rects2 = new byte[partCount][];
               data.rects1Flipped = new byte[partCount][];
               data.rects2Flipped = new byte[partCount][];
               break;
            default:
               break;
         }

         for (int i = 0; i < partCount; ++i) {
            switch (mode) {
               case 1 : {
                  data.rects1[i] = new byte[4];
                  data.rects1Flipped[i] = new byte[4];
                  in.read(data.rects1[i], 0, 4);

                  // Mirrored rectangles are built once after the last frame by reflecting about x
                  // 0: (-5, -3, 7, 4) becomes (-7, -3, 5, 4).
                  if (i == partCount - 1) {
                     for (int j = 0; j < data.rects1.length; ++j) {
                        data.rects1Flipped[j][0] = ((byte)-data.rects1[j][2]);
                        data.rects1Flipped[j][2] = ((byte)-data.rects1[j][0]);

                        data.rects1Flipped[j][1] = data.rects1[j][1];
                        data.rects1Flipped[j][3] = data.rects1[j][3];
                     }
                  }
               }
               break;
               case 2 :
                  data.rects2[i] = new byte[4];
                  data.rects2Flipped[i] = new byte[4];
                  in.read(data.rects2[i], 0, 4);

                  if (i == partCount- 1) {
                     for (int j = 0; j < data.rects2.length; ++j) {
                        data.rects2Flipped[j][0] = ((byte)-data.rects2[j][2]);
                        data.rects2Flipped[j][2] = ((byte)-data.rects2[j][0]);

                        data.rects2Flipped[j][1] = data.rects2[j][1];
                        data.rects2Flipped[j][3] = data.rects2[j][3];
                     }

                  }
                  break;
               case 3 : {
                  data.rects1[i] = new byte[4];
                  data.rects1Flipped[i] = new byte[4];
                  in.read(data.rects1[i], 0, 4);

                  data.rects2[i] = new byte[4];
                  data.rects2Flipped[i] = new byte[4];
                  in.read(data.rects2[i], 0, 4);

                  if (i == partCount - 1) {
                     for (int j = 0; j < data.rects1.length; ++j) {
                        data.rects1Flipped[j][0] = ((byte)-data.rects1[j][2]);
                        data.rects1Flipped[j][2] = ((byte)-data.rects1[j][0]);

                        data.rects1Flipped[j][1] = data.rects1[j][1];
                        data.rects1Flipped[j][3] = data.rects1[j][3];

                        data.rects2Flipped[j][0] = ((byte)-data.rects2[j][2]);
                        data.rects2Flipped[j][2] = ((byte)-data.rects2[j][0]);

                        data.rects2Flipped[j][1] = data.rects2[j][1];
                        data.rects2Flipped[j][3] = data.rects2[j][3];
                     }
                  }

               }
               break;
            }

            int partSize = in.readUnsignedByte(); // part length
            data.partLists[i] = new short[partSize << 2];
            for (int j = 0; j < partSize << 2; ++j) {
               // The first entry of each part reference is a short part index; the flip bits and x
               // and y offsets are signed bytes.
               if (j % 4 == 0) {
                  data.partLists[i][j] = in.readShort();
               }
               else {
                  data.partLists[i][j] = ((short)in.readByte());
               }

            }

         }

         int animDataSize = in.readUnsignedShort();
         data.frameCounts = new byte[animDataSize];
         data.animData = new short[animDataSize][];

         for (int i = 0; i < animDataSize; ++i) {
            int animSize = in.readUnsignedByte();

            data.frameCounts[i] = (byte)animSize;
            data.animData[i] = new short[animSize << 1];

            for (int j = 0 ; j < animSize << 1; ++j) {

               if (j % 2 == 0) {
                  data.animData[i][j] = in.readShort();
               } else {
                  data.animData[i][j] = ((short)in.readByte());
               }
            }
         }
         try {
            in.close();
            System.gc();
         } catch (Exception e) {}

         return data;
       } catch (Exception e) {
      }
      return null;
   }

   /**
    * The last id must name a .bin entry; the result is null while that entry is not loaded.
    */
   private static SpriteData lookupSpriteData(byte[] resource_ids) {
      short spriteDataId = (short)resource_ids[(resource_ids.length - 1)];
      return (SpriteData)resourceCache[spriteDataId];
   }

   /**
    * Ids already cached are skipped, so sprites sharing ids load each file once; names are
    * resolved from the classpath root, and nothing here clears entries.
    */
   public static void loadResources(byte[] resource_ids) {
      for (int i = 0; i < resource_ids.length; ++i) {
         int spriteId = resource_ids[i];
         String spriteResource = resourceNames[spriteId];
         Object spriteData = resourceCache[spriteId];
         if (spriteData == null) {
            if (spriteResource.toLowerCase().endsWith("png"))
               resourceCache[spriteId] = GameUtils.loadImage("/" + spriteResource);
            else if (spriteResource.toLowerCase().endsWith("bin")) {
               resourceCache[spriteId] = loadSpriteData("/" + spriteResource);
            }
         }
      }
   }
}
