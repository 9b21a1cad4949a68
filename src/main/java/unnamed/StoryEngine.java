/*
 * Runs a scripted game from a queue of tokenised command lines. runScript either applies a command
 * at once and moves on, or starts something that must finish first and returns. tick is called
 * every frame: it counts down delays, steps the payment prompt, runs the queue only when nothing
 * blocks it, then updates the active scene modules, the poem panel and the text box. render paints
 * the active modules and then the overlays kept here: flash, film and movie bars, light mask, text
 * box, text panel, black screen and fades. Most waiting commands raise blockingCount and busyCount
 * together, and the code that ends those waits lowers both, so each pair must stay balanced.
 * saveGame and loadGame write and read the party, flags, inventory, money, missions and map
 * position in one fixed order, with function flags and save times kept in separate records.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Most state sits in public fields. The text box, poem panel and map are handed this engine, and
 * the shown code reaches back through their engine references to change the counters and
 * choiceIndex.
 */
public final class StoryEngine {
   /**
    * Read from the verify record at start-up. applyPause raises it by Payment.getPrice() when a
    * paid call asks for that and writes it back at once. Conditions read it by the name verify.
    */
   public int verifyValue;
   /**
    * Read once from the last record at start-up and not changed here; conditions read it by the
    * name last.
    */
   public int lastValue;
   public GameCanvas canvas;
   /**
    * While above zero, tick marks the engine busy and does not run the queue. Raised by black,
    * fadeout, fadein, pcenter and startPrompt; lowered by black timer expiry, fade completion,
    * prompt finish, text box close and poem end.
    */
   public int blockingCount;
   /**
    * Ticks left before the queue may run again; set by delay and by startFight (Config.fps), and
    * counted down at the top of tick.
    */
   private int delayTicks;
   /**
    * While this is above zero the map's sprites are stopped via setSpritesEnabled(false). It is
    * raised and lowered together with blockingCount by the same commands.
    */
   public int busyCount;
   /**
    * Set when sprites are stopped for busyCount. loadScene resets it to false without touching
    * busyCount, so a scene loaded during a wait gets its sprites stopped again on the next tick.
    */
   private boolean stateFrozen;
   /**
    * Recomputed from blockingCount at the start of every tick. showMessage also sets it, so a
    * message shown by the prompt step earlier in the same tick keeps runScript from running that
    * tick.
    */
   private boolean busy;
   /**
    * Active party of Fighter objects, in order; loadScene reads element 0 for the player unit's
    * name.
    */
   public Vector players = new Vector();
   /**
    * Members set aside by fplayer and brought back by jplayer; saved and loaded with the party.
    * aplayer refuses any id found in either list.
    */
   private Vector reservePlayers = new Vector();
   /**
    * Image key of the player unit, given the sprite_ prefix by splayer, and saved with the game.
    */
   public String spriteName;
   /**
    * Name of a registered Animation for the player unit. sanimation only changes it to names
    * Assets knows, and loadScene rebuilds the player with it.
    */
   public String animationName = "4*2*3";
   /**
    * Level last set by cspeed for unit 0. loadScene passes it as the speed argument of the rebuilt
    * player, and it is saved with the game.
    */
   public byte speedLevel = 2;
   /**
    * Party money. The money command clamps it at zero after adding, and addMoney may cap it by a
    * limit flag.
    */
   public int money;
   /**
    * Mission entries kept in descending id order by amission; saved as id, state and text.
    */
   public Vector missions = new Vector();
   /**
    * Flat list of Integers in groups of four, the first of each group being the mark id; cleared
    * on every scene load.
    */
   public Vector marks = new Vector();
   /**
    * Result of the last random command; conditions read it as random.
    */
   public int randomValue;
   /**
    * Set by nofight to stop random fights in the current scene; loadScene clears it.
    */
   public boolean noFight;
   /**
    * Set by nfopen 1 and by every scene load; nfopen 0 clears it and also ends nfPending.
    */
   public boolean nfOpen;
   /**
    * While true, the player is built with the sprite_120 image and no random fights start. nfopen
    * 0 restores spriteName on the map, and loadGame clears it.
    */
   public boolean nfPending = false;
   /**
    * Scene and position read by loadGame and passed on to loadScene; the spawn timer is applied
    * after the scene is built.
    */
   private int savedSceneId;
   private int savedTileX;
   private int savedTileY;
   private int savedFacing;
   private int savedSpawnTimer;
   /**
    * Index of the choice picked when a text box with choices closes. Conditions read it as choice,
    * and the prompt step treats 0 as confirm.
    */
   public int choiceIndex;
   /**
    * fightId and fightBonus come from the fight line in startFight; resultValue is read by
    * conditions as result.
    */
   public int fightId;
   public int resultValue;
   public int fightBonus;
   /**
    * Index 0 holds the slot last saved, indexes 1 to 3 the save time of each slot; the whole array
    * is stored as the time record.
    */
   public long[] timestamps = new long[4];
   /**
    * Slot used by asave; saveGame and loadGame set it when they succeed.
    */
   private int lastSaveSlot = 1;
   /**
    * Lets applyHit start at most one unit action between two runs of the queue; tick clears it
    * just before runScript.
    */
   private boolean actionLocked;
   /**
    * Ten slots holding action arrays (caction) or Owner objects (cserial), picked by index in
    * csprite, saction and sserial. Slot 0 is cleared on every scene load and module switch, and
    * dserial clears them all.
    */
   private Object[] serialSlots = new Object[10];
   /**
    * Queue of tokenised script lines, each a String[] whose first element is the command word;
    * created with capacity 300.
    */
   private Owner commandQueue = new Owner(300);
   /**
    * Set by runScript when it handles any line other than a false if or an end, so triggerEvent
    * can report whether a tile event did something.
    */
   private boolean executed;
   /**
    * One-element wrapper reused by queueLines when it is given a single line; the add loop reads
    * it out immediately.
    */
   private Object[] singleArg = new Object[1];
   private IntroScene stageModule;
   private DialogModule dialogModule;
   private MissionModule missionModule;
   private ShopModule shopModule;
   public TileMap map;
   /**
    * Indexed by switchModule as 0 intro, 1 dialog, 2 shop, 3 mission (used for fights), 4 map.
    * render draws the film, movie and mask overlays only while index 4 is active.
    */
   private BaseScene[] modules;
   /**
    * Index of the active module; -1 until the constructor's first switchModule.
    */
   private int activeModule = -1;
   public TextBox textBox = new TextBox(this);
   private PoemPanel poemPanel = new PoemPanel(this);
   private ExpressionParser conditionParser = new ExpressionParser(this);
   /**
    * Frames left on the black screen, counted down in drawBlackScreen. blackText keeps the whole
    * black line, with the text to show starting at index 2.
    */
   private int blackTimer;
   private String[] blackText;
   private boolean filmMode;
   /**
    * Step of the film bars. It moves by one each rendered frame towards filmMode and is passed
    * through DataUtil.clamp with 7; each step adds 3 pixels of bar.
    */
   private int filmBarSize;
   private boolean movieMode;
   /**
    * Frames left for a full-screen colour flash; each render fills the screen with the three
    * stored colour parts and counts one down.
    */
   private int flashFrames;
   private int flashRed;
   private int flashGreen;
   private int flashBlue;
   /**
    * True while mask darkens the map outside a square around the player; loadScene turns it off.
    */
   public boolean maskMode = false;
   /**
    * Half side of the mask square in tiles; render shifts it by 4, so 6 gives 96 pixels.
    */
   private int maskRadius = 6;
   /**
    * Image loaded by the image command and drawn on the black screen, centred and then moved by
    * imageX and imageY.
    */
   private String imageName;
   private int imageX;
   private int imageY;
   /**
    * Fade step: positive values run the fade-out in render, negative ones the fade-in, and 0 shows
    * nothing. loadScene sets 64.
    */
   private int fadeProgress;
   /**
    * Lines of the text command (index 0 is the word text), drawn in a panel. textWidth is the
    * pixel width of the widest line and is used to centre them all as one block.
    */
   private String[] textLines;
   private int textWidth;
   /**
    * Full map picture loaded by imagemap with a name and released by imagemap without one.
    */
   public Sprite mapImage = null;
   /**
    * Music last started by psound, with its volume, kept in public fields as well as played.
    */
   public String soundName = null;
   public int soundVolume = 0;
   /**
    * When true, render skips the modules and map effects but still draws the poem panel, text box,
    * text panel, black screen and fades; the poem panel clears it when it closes.
    */
   public boolean drawHidden = false;
   /**
    * State of the payment prompt run by tick: 0 is idle, 1 to 7 are steps, and any other value
    * finishes it. promptKind picks the texts and flag, and promptArgs carries its numbers.
    */
   private int promptState = 0;
   private int promptKind = -1;
   private int[] promptArgs = null;
   /**
    * Set when a kind 4 prompt ends with a payment, for other code to poll; startPrompt clears it.
    */
   public boolean promptDone = false;
   /**
    * Value kept in the limit record and its backups, loaded once by the constructor.
    */
   private static int limitValue = 0;
   /**
    * Number of backup limit records, named limit0, limit1 and so on.
    */
   private static int limitSlots = 2;

   public StoryEngine(GameCanvas canvas) {
      this.canvas = canvas;
      DataUtil.readText("member");
      this.verifyValue = DataUtil.readInt("verify");
      this.lastValue = DataUtil.readInt("last");
      // Limits and save times are read before any module is built.
      loadLimit();
      this.setLoading(true, 0);
      this.loadTime(0);
      this.stageModule = new IntroScene(this);
      this.dialogModule = new DialogModule(this);
      this.shopModule = new ShopModule(this);
      this.missionModule = new MissionModule(this);
      // The map is built last and sits in slot 4 alongside the other modules, so switchModule
      // treats it like any scene.
      this.map = new TileMap(this);
      this.modules = new BaseScene[5];
      this.modules[0] = this.stageModule;
      this.modules[1] = this.dialogModule;
      this.modules[2] = this.shopModule;
      this.modules[3] = this.missionModule;
      this.modules[4] = this.map;
      // The queue starts with a single init line. It runs on the first tick that finds the engine
      // idle, and registers the animations, controllers and data that scripts need.
      this.commandQueue.clear();
      this.commandQueue.addLine(new String[]{"init"});
      // Module 0 is activated here, before the init line has loaded events, items or interface
      // images.
      this.switchModule(0, 0);
      this.setLoading(false, 0);
   }

   /**
    * The second argument is ignored; only the flag is passed to the canvas.
    */
   private void setLoading(boolean loading, int unused) {
      this.canvas.setLoading(loading);
   }

   public final void exitGame() {
      this.canvas.shutdown();
   }

   /**
    * Adds script lines to the queue and returns false when given null or nothing. lines is either
    * one tokenised line (a String[]) or an array whose elements are lines, such as an event
    * script.
    */
   public final boolean queueLines(Object[] lines, boolean prepend) {
      if (lines != null && lines.length >= 1) {
         // a single command is wrapped so that every element is one script line
         if (lines instanceof String[]) {
            // A String[] is also an Object[], so without the wrap {"say","-1","0","hi"} would be
            // queued as four separate lines.
            singleArg[0] = lines;
            lines = singleArg;
         }
         Object[] pending = null;
         // when prepending, the queued lines are taken out and appended after the new ones
         if (prepend && commandQueue.size > 0) {
            // Draining with next() empties the queue, so the new lines go in first; for example,
            // queue [a,b] prepended with [x] becomes [x,a,b].
            pending = new Object[commandQueue.size];
            for (int i = 0; i < pending.length; ++i) {
               pending[i] = commandQueue.next();
            }
         }

         for (int i = 0; i < lines.length; ++i) {
            commandQueue.add(lines[i]);
         }

         if (pending != null) {
            for (int i = 0; i < pending.length; ++i) {
               commandQueue.addLine((String[]) pending[i]);
            }
         }
         return true;
      } else {
         return false;
      }
   }

   /**
    * Linear search by Fighter id that returns the first index or -1; used for both the active
    * party and the reserve.
    */
   private static int indexOfPlayer(Vector list, int id) {
      for (int i = 0; i < list.size(); ++i) {
         if (((Fighter) list.elementAt(i)).id == id) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Runs queued lines in order until the queue is empty or a command that must be waited for
    * returns. Commands that finish at once end with continue. say, choose, info, fight, shop,
    * black, fades, delay, poem, pcenter and a few others return and leave the rest queued for a
    * later tick. Unknown command words pass through without effect.
    */
   private void runScript() {
      nextLine:
      while (commandQueue.size >= 1) {
         // Lines are removed as they are read, so a line is not run again after the method
         // returns.
         String[] line = (String[]) commandQueue.next();
         if (line[0].equals("if")) {
            int depth = 1;
            // The condition is parsed by operator precedence using the parser's two stacks, which
            // are reset here for each if line.
            ExpressionParser parser = this.conditionParser;
            String expression = line[1];
            parser.expression = expression;
            parser.position = 0;
            // length holds the last valid index, not the character count; a '#' is read once the
            // position passes it.
            parser.length = expression.length() - 1;
            parser.operandStack.size = 0;
            parser.operatorStack.size = 0;
            // 35 is '#', the bottom marker; a '#' read at the end of input against it ends the
            // parse at the check below.
            parser.operatorStack.push(35);
            while (true) {
               int result;
               if (parser.position > parser.length && parser.operatorStack.peek() == 35) {
                  // Any positive final value counts as true; for example, money>5 with money 8
                  // leaves 1.
                  result = parser.operandStack.pop() > 0 ? 1 : 0;
               } else {
                  char ch;
                  if (parser.position <= parser.length) {
                     ch = parser.expression.charAt(parser.position);
                  } else {
                     ch = '#';
                  }
                  // A character that is not in the operator string starts an operand.
                  int column = parser.operators.indexOf(ch);
                  if (column < 0) {
                     // operand: scan the identifier and push its value
                     int start = parser.position;
                     // Advances over letters, digits, brackets and commas, and the ++position test
                     // stops at the end without reading past it. For money>5 the scan from 0 stops
                     // at 5, the '>'.
                     for (char c = parser.expression.charAt(parser.position); parser.position <= parser.length && (c >= 'a' && c <= 'z'
                           || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                           || c == '[' || c == ']' || c == ',') && ++parser.position <= parser.length; c = parser.expression.charAt(parser.position)) {
                     }
                     String source = parser.expression;
                     int stop = parser.position;
                     int offset = start;
                     int value;
                     evaluate: {
                        // Keywords are matched by prefix at the operand start. Text after the
                        // keyword inside the token is ignored, and the order of these tests
                        // decides which keyword wins.
                        if (source.charAt(offset) <= '9' && source.charAt(offset) >= '0') {
                           value = DataUtil.parseRange(source, offset, stop);
                        } else if (source.indexOf("event[", offset) == offset) {
                           offset += 6;
                           // 93 is ']'. event[12] reads the id between the brackets and yields 1
                           // when that event is done.
                           value = Assets.isEventDone(DataUtil.parseRange(source, offset, source.indexOf(93, offset))) ? 1 : 0;
                        } else if (source.indexOf("item[", offset) == offset) {
                           offset += 5;
                           int close = source.indexOf(93, offset);
                           int comma = source.indexOf(",", offset);
                           // item[id,count] asks Assets.hasItem with both numbers, split at the
                           // comma.
                           value = Assets.hasItem(DataUtil.parseRange(source, offset, comma), DataUtil.parseRange(source, comma + 1, close)) ? 1 : 0;
                        } else if (source.indexOf("choice", offset) == offset) {
                           value = parser.game.choiceIndex;
                        } else if (source.indexOf("result", offset) == offset) {
                           value = parser.game.resultValue;
                        } else if (source.indexOf("money", offset) == offset) {
                           value = parser.game.money;
                        } else if (source.indexOf("random", offset) == offset) {
                           value = parser.game.randomValue;
                        } else if (source.indexOf("x[", offset) == offset) {
                           offset += 2;
                           int unitId = DataUtil.parseRange(source, offset, source.indexOf(93, offset));
                           // x[id] and y[id] give the tile position of the map unit with that id.
                           value = parser.game.map.findSprite(unitId).startX;
                        } else if (source.indexOf("y[", offset) == offset) {
                           offset += 2;
                           int unitId = DataUtil.parseRange(source, offset, source.indexOf(93, offset));
                           value = parser.game.map.findSprite(unitId).startY;
                        } else if (source.indexOf("verify", offset) == offset) {
                           value = parser.game.verifyValue;
                        } else if (source.indexOf("last", offset) == offset) {
                           value = parser.game.lastValue;
                        } else if (source.indexOf("part", offset) == offset) {
                           value = Integer.parseInt(GameData.part);
                        } else if (source.indexOf("ml", offset) == offset) {
                           // Highest stat(0, 0) in the party, or 0 for an empty party.
                           int highest = 0;
                           for (int i = 0; i < parser.game.players.size(); ++i) {
                              Fighter fighter = (Fighter) parser.game.players.elementAt(i);
                              if (fighter.getStat(0, 0) > highest) {
                                 highest = fighter.getStat(0, 0);
                              }
                           }
                           value = highest;
                        } else if (source.indexOf("pay", offset) == offset) {
                           value = Payment.isPaid() ? 1 : 0;
                        } else if (source.indexOf("al", offset) == offset) {
                           // True when any party member's stat(0,0) reaches the threshold. For
                           // example, with growthTables[0][0] = 1 and 81 entries the threshold is
                           // 1 + 10 - 2 = 9.
                           int required = GameData.growthTables[0][0] + GameData.growthTables[0].length / 8 - 2;
                           for (int i = 0; i < parser.game.players.size(); ++i) {
                              Fighter fighter = (Fighter) parser.game.players.elementAt(i);
                              if (fighter.getStat(0, 0) >= required) {
                                 value = 1;
                                 break evaluate;
                              }
                           }
                           // 0 when no member reaches the threshold, including when the party is
                           // empty.
                           value = 0;
                        } else if (source.indexOf("cost[", offset) == offset) {
                           offset += 5;
                           value = FlagStore.isFlagSet((byte) DataUtil.parseRange(source, offset, source.indexOf(93, offset)), 0) ? 1 : 0;
                        } else {
                           // Any other identifier is not a known operand and aborts the script run
                           // with an exception.
                           if (source.indexOf("ftrigger[", offset) != offset) {
                              throw new RuntimeException();
                           }
                           offset += 9;
                           value = FlagStore.isActive((byte) DataUtil.parseRange(source, offset, source.indexOf(93, offset)), 0) ? 1 : 0;
                        }
                     }
                     // Each operand, numeric or named, enters as an int; truth is later tested as
                     // greater than zero.
                     parser.operandStack.push(value);
                     continue;
                  }
                  // precedence actions: '<' shift, '=' drop bracket, '>' reduce, 'E' reject
                  switch (parser.precedence[parser.operators.indexOf(parser.operatorStack.peek())][column]) {
                     case 60:
                        // Shift: the incoming operator goes on the stack and the scan moves on.
                        parser.operatorStack.push(ch);
                        parser.position++;
                        continue;
                     case 61:
                        // A matching pair, such as a bracket meeting its closer, is dropped and no
                        // value changes.
                        parser.operatorStack.pop();
                        parser.position++;
                        continue;
                     case 62: {
                        int operator = parser.operatorStack.pop();
                        int right = 0;
                        // 33 is '!', the only unary operator, so it pops a single operand; the
                        // binary ones pop right first, then left.
                        if (operator != 33) {
                           right = parser.operandStack.pop();
                        }
                        int left = parser.operandStack.pop();
                        // 38 '&', 60 '<', 61 '=', 62 '>' and 124 '|' combine two values into 1 or
                        // 0; '!' inverts, so !money with money 0 gives 1.
                        switch (operator) {
                           case 33:
                              left = left > 0 ? 0 : 1;
                              break;
                           case 38:
                              left = left > 0 && right > 0 ? 1 : 0;
                              break;
                           case 60:
                              left = left < right ? 1 : 0;
                              break;
                           case 61:
                              left = left == right ? 1 : 0;
                              break;
                           case 62:
                              left = left > right ? 1 : 0;
                              break;
                           case 124:
                              left = left <= 0 && right <= 0 ? 0 : 1;
                              break;
                           default:
                              break;
                        }
                        parser.operandStack.push(left);
                        continue;
                     }
                     case 69:
                        // 'E' marks an invalid pair; the whole condition then counts as false and
                        // its block is skipped.
                        result = 0;
                        break;
                     default:
                        continue;
                  }
               }
               if (result == 0) {
                  // skip to the matching "end"
                  String[] skipped;
                  // Nested ifs raise depth and each end lowers it. For if a, if b, end, end the
                  // depth goes 1, 2, 1, 0, and the outer end is consumed.
                  do {
                     skipped = (String[]) commandQueue.next();
                     if (skipped[0].equals("if")) {
                        depth++;
                     }
                     if (skipped[0].equals("end")) {
                        depth--;
                     }
                  } while (skipped != null && depth != 0);
                  continue nextLine;
               }
               // A true condition leaves the if line to the dispatch below, where no command
               // matches it and the non-init branch continues; executed is still set. Its end line
               // is later passed over by the end test.
               break;
            }
         }

         if (line[0].equals("end")) {
            continue;
         }

         // Reached by every line except end and a false if, so triggerEvent sees even a true if as
         // activity.
         this.executed = true;
         if (line[0].equals("halt")) {
            // halt drops everything still queued.
            this.commandQueue.clear();
            return;
         }

         if (line[0].equals("say")) {
            // say takes unit id, face id and text. choose adds a '|' separated choice string, and
            // info shows the text with no speaker. Each returns so the script waits for the box.
            this.showMessage(Integer.parseInt(line[1]), Integer.parseInt(line[2]), line[3], null, false);
            return;
         }

         if (line[0].equals("choose")) {
            this.showMessage(Integer.parseInt(line[1]), Integer.parseInt(line[2]), line[3], line[4], false);
            return;
         }

         if (line[0].equals("info")) {
            this.showMessage(-1, 0, line[1], null, true);
            return;
         }

         if (line[0].equals("fight")) {
            // fight takes fight id, bonus, title, enemy count, enemy ids and an optional reward
            // field; see startFight.
            this.startFight(line);
            return;
         }

         if (line[0].equals("trigger")) {
            // The event's lines go after everything already queued, so they run after the lines
            // that followed trigger.
            this.queueLines(Assets.getEvent(Integer.parseInt(line[1])), false);
            continue;
         }

         if (line[0].equals("item")) {
            int itemId = Integer.parseInt(line[1]);
            int amount = Integer.parseInt(line[2]);
            Item item = Assets.getItem(itemId);
            // Counts stop at 99. With 95 held and 10 given, 4 are added and a notice is shown
            // while the script carries on.
            if (item.count + amount > 99) {
               amount = 99 - item.count;
               this.showMessage(-1, 0, "该物品已达上限", null, true);
            }
            Assets.addItem(itemId, amount);
            continue;
         }

         if (line[0].equals("money")) {
            // Added without limit checks; a negative result is set to 0.
            this.addMoney(Integer.parseInt(line[1]), false, false);
            if (this.money < 0) {
               this.money = 0;
            }
            continue;
         }

         if (line[0].equals("backward")) {
            this.map.findSprite(0).stepBack = true;
            return;
         }

         // map layer x y tile: layer 0 is the base grid, 1 the detail grid, and any other number
         // the overlay grid that units receive through setTileData.
         if (line[0].equals("map")) {
            TileMap tileMap = this.map;
            int layer = Integer.parseInt(line[1]);
            int tileX = Integer.parseInt(line[2]);
            int tileY = Integer.parseInt(line[3]);
            int tile = Integer.parseInt(line[4]);
            byte[] cells;
            switch (layer) {
               case 0:
                  cells = tileMap.tiles;
                  if (tile > 0) {
                     // A nonzero base tile is painted straight into the current map buffer. (tileX
                     // + 1) << 4 leaves one tile of border, so tile x 2 is drawn at offsetX + 48.
                     int drawX = tileMap.offsetX + (tileX + 1 << 4);
                     int drawY = tileMap.offsetY + (tileY + 1 << 4);
                     Assets.getSprite(tileMap.backgroundName).drawFrame(DataUtil.buffers[tileMap.bufferIndex], tile, drawX, drawY);
                  }
                  break;
               case 1:
                  cells = tileMap.detailTiles;
                  break;
               default:
                  cells = tileMap.overlayTiles;
                  break;
            }
            // Grids are row-major, so x 3, y 2 on a 20-column map is cell 43; dirty is set after
            // the change.
            cells[tileY * tileMap.columns + tileX] = (byte) tile;
            tileMap.dirty = true;
            continue;
         }

         if (line[0].equals("random")) {
            // randomValue gets DataUtil.randomInt of the given bound, for later conditions.
            this.randomValue = DataUtil.randomInt(Integer.parseInt(line[1]));
            continue;
         }

         if (line[0].equals("caction")) {
            // caction slot text parses the text with '/' and ',' into nested arrays for a later
            // saction or csprite.
            this.serialSlots[Integer.parseInt(line[1])] = DataUtil.split(line[2], '/', ',');
            continue;
         }

         if (line[0].equals("saction")) {
            // saction unit slot: the unit receives the stored array itself; no copy is made here.
            this.map.findSprite(Integer.parseInt(line[1])).actions = (Object[]) this.serialSlots[Integer.parseInt(line[2])];
            return;
         }

         if (line[0].equals("cserial")) {
            // cserial slot text wraps the parsed parts in an Owner for sserial or csprite.
            this.serialSlots[Integer.parseInt(line[1])] = new Owner(DataUtil.split(line[2], '/', ','));
            continue;
         }

         if (line[0].equals("sserial")) {
            this.map.findSprite(Integer.parseInt(line[1])).setOwner((Owner) this.serialSlots[Integer.parseInt(line[2])]);
            return;
         }

         if (line[0].equals("dserial")) {
            for (int i = 0; i < this.serialSlots.length; ++i) {
               this.serialSlots[i] = null;
            }
            // After dserial every slot is null, so later csprite lines that name a slot get a null
            // serial and null actions.
            System.gc();
            continue;
         }

         if (line[0].equals("scenter")) {
            // scenter id makes the camera follow that unit.
            this.map.focusSprite = this.map.findSprite(Integer.parseInt(line[1]));
            continue;
         }

         if (line[0].equals("pcenter")) {
            int tileX = Integer.parseInt(line[1]);
            int tileY = Integer.parseInt(line[2]);
            int speed = Integer.parseInt(line[3]);
            TileMap tileMap = this.map;
            if (!tileMap.scrolling) {
               // pcenter x y speed pans the camera to a tile. The pixel target is tile * 16 plus 9
               // across and 16 down, so tile (3, 4) gives (57, 80). Only blockingCount is raised,
               // and only when no pan is already running; the line returns either way.
               tileMap.targetX = (tileX << 4) + 9;
               tileMap.targetY = (tileY << 4) + 16;
               tileMap.scrollSpeed = speed;
               tileMap.focusSprite = null;
               tileMap.scrolling = true;
               tileMap.engine.blockingCount++;
            }
            return;
         }

         if (line[0].equals("csprite")) {
            // A csprite line of any length other than 17 is the short form: id, x, y, image, draw
            // offsets. It gets the still controller, the 1*1*1 animation and a one-frame image.
            if (line.length != 17) {
               int id = Integer.parseInt(line[1]);
               String name = "";
               int tileX = Integer.parseInt(line[2]);
               int tileY = Integer.parseInt(line[3]);
               Animation animation = Assets.getAnimation("1*1*1");
               String image = new StringBuffer().append("sprite_").append(line[4]).toString();
               MoveController controller = Assets.getController("still");
               this.map.spriteFaceNames.addElement(image);
               Assets.loadStrip("/sprite.bin", image, 1);
               Unit unit = new Unit(id, name, tileX, tileY, (byte) 0, (byte) 0, (byte) 0, (byte) 1, animation, image,
                     controller, null, (byte) 0, null, -1, -1);
               // Every unit is handed the map size and overlay grid before it is added.
               unit.setTileData(this.map.columns, this.map.rows, this.map.overlayTiles);
               unit.drawOffsetX = (short) Integer.parseInt(line[5]);
               unit.drawOffsetY = (short) Integer.parseInt(line[6]);
               this.map.addSprite(unit);
               continue;
            }
            // Full form: id, name, x, y, facing, mode, speed, type, animation, image, controller,
            // serial slot, action mode, action slot, frame width, frame height.
            int id = Integer.parseInt(line[1]);
            String name = line[2];
            int tileX = Integer.parseInt(line[3]);
            int tileY = Integer.parseInt(line[4]);
            byte facing = (byte) Integer.parseInt(line[5]);
            byte mode = (byte) Integer.parseInt(line[6]);
            byte speed = (byte) Integer.parseInt(line[7]);
            byte type = (byte) Integer.parseInt(line[8]);
            Animation animation = Assets.getAnimation(line[9]);
            String image = new StringBuffer().append("sprite_").append(line[10]).toString();
            MoveController controller = Assets.getController(line[11]);
            Owner serial = (Owner) this.serialSlots[Integer.parseInt(line[12])];
            byte actionMode = (byte) Integer.parseInt(line[13]);
            Object[] actions = (Object[]) this.serialSlots[Integer.parseInt(line[14])];
            // The image name is recorded so the next loadScene can unload it when it is unused.
            this.map.spriteFaceNames.addElement(image);
            Assets.loadTiles("/sprite.bin", image, Integer.parseInt(line[15]), Integer.parseInt(line[16]));
            Unit unit = new Unit(id, name, tileX, tileY, facing, mode, speed, type, animation, image, controller, serial, actionMode, actions,
                  Integer.parseInt(line[15]), Integer.parseInt(line[16]));
            unit.setTileData(this.map.columns, this.map.rows, this.map.overlayTiles);
            this.map.addSprite(unit);
            continue;
         }

         if (line[0].equals("dsprite")) {
            TileMap tileMap = this.map;
            Unit unit = tileMap.findSprite(Integer.parseInt(line[1]));
            if (unit != null) {
               // saveTile runs before removal; an unknown id is ignored.
               unit.saveTile();
               tileMap.sprites.removeElementAt(tileMap.sprites.indexOf(unit));
            }
            continue;
         }

         if (line[0].equals("control")) {
            this.map.findSprite(Integer.parseInt(line[1])).setController(Assets.getController(line[2]));
            // manualControl follows the controller name and is true only for manual.
            if (line[2].equals("manual")) {
               this.map.findSprite(Integer.parseInt(line[1])).manualControl = true;
               continue;
            }
            this.map.findSprite(Integer.parseInt(line[1])).manualControl = false;
            continue;
         }

         if (line[0].equals("msprite")) {
            int unitId = Integer.parseInt(line[1]);
            int tileX = Integer.parseInt(line[2]);
            int tileY = Integer.parseInt(line[3]);
            byte direction = (byte) Integer.parseInt(line[4]);
            this.map.findSprite(unitId).moveTo(tileX, tileY, direction);
            continue;
         }

         if (line[0].equals("aplayer")) {
            int playerId = Integer.parseInt(line[1]);
            // An id already in the party or the reserve is not added again.
            if (indexOfPlayer(this.players, playerId) < 0 && indexOfPlayer(this.reservePlayers, playerId) < 0) {
               this.players.addElement(new Fighter(playerId, false));
            }
            continue;
         }

         if (line[0].equals("dplayer")) {
            int playerId = Integer.parseInt(line[1]);
            int index = indexOfPlayer(this.players, playerId);
            if (index >= 0) {
               // dplayer removes only from the active party; reserve members stay.
               this.players.removeElementAt(index);
            }
            continue;
         }

         if (line[0].equals("fplayer")) {
            int playerId = Integer.parseInt(line[1]);
            int index = indexOfPlayer(this.players, playerId);
            if (index >= 0) {
               // fplayer and jplayer move a member between the lists; jplayer appends to the end
               // of the party.
               this.reservePlayers.addElement(this.players.elementAt(index));
               this.players.removeElementAt(index);
            }
            continue;
         }

         if (line[0].equals("jplayer")) {
            int playerId = Integer.parseInt(line[1]);
            int index = indexOfPlayer(this.reservePlayers, playerId);
            if (index >= 0) {
               this.players.addElement(this.reservePlayers.elementAt(index));
               this.reservePlayers.removeElementAt(index);
            }
            continue;
         }

         if (line[0].equals("sanimation")) {
            Animation animation = Assets.getAnimation(line[1]);
            // Unknown names leave the player and animationName as they were.
            if (animation != null) {
               this.map.findSprite(0).setLayout(animation);
               this.animationName = line[1];
            }
            continue;
         }

         if (line[0].equals("splayer")) {
            // splayer sets the player image by suffix, adding the sprite_ prefix.
            this.spriteName = new StringBuffer().append("sprite_").append(line[1]).toString();
            this.map.setSpriteFace(this.spriteName);
            continue;
         }

         if (line[0].equals("aspeed")) {
            int unitId = Integer.parseInt(line[1]);
            byte level = (byte) Integer.parseInt(line[2]);
            // aspeed sets the animation delay from SpeedTable.tags; cspeed sets movement speed
            // from SpeedTable.levels.
            this.map.findSprite(unitId).animDelay = SpeedTable.tags[level];
            continue;
         }

         if (line[0].equals("cspeed")) {
            int unitId = Integer.parseInt(line[1]);
            byte level = (byte) Integer.parseInt(line[2]);
            if (unitId == 0) {
               this.speedLevel = level;
            }
            this.map.findSprite(unitId).speed = SpeedTable.levels[level];
            continue;
         }

         if (line[0].equals("state")) {
            // state hp mp: see applyStates for the meaning of -1 and other negatives.
            this.applyStates(Integer.parseInt(line[1]), Integer.parseInt(line[2]));
            continue;
         }

         if (line[0].equals("stage")) {
            // stage switches module and goes on, so the lines after it run under the new module.
            this.switchModule(Integer.parseInt(line[1]), Integer.parseInt(line[2]));
            continue;
         }

         if (line[0].equals("scene")) {
            // scene id x y facing rebuilds the map, and the scene's startup lines are put ahead of
            // the rest of the queue.
            this.loadScene(Integer.parseInt(line[1]), Integer.parseInt(line[2]), Integer.parseInt(line[3]), Integer.parseInt(line[4]));
            continue;
         }

         if (line[0].equals("black")) {
            // black frames text...: the whole line is kept and text from index 2 is drawn;
            // drawBlackScreen lowers the counters when the frames run out.
            this.blackTimer = Integer.parseInt(line[1]);
            this.blackText = line;
            ++this.blockingCount;
            ++this.busyCount;
            return;
         }

         if (line[0].equals("shop")) {
            this.startShop(line);
            return;
         }

         if (line[0].equals("magic")) {
            // magic learn player skill: line[1] equal to 1 learns, anything else forgets.
            this.learnSkill(Integer.parseInt(line[2]), line[1].equals("1"), Integer.parseInt(line[3]));
            continue;
         }

         if (line[0].equals("equip")) {
            int index = indexOfPlayer(this.players, Integer.parseInt(line[1]));
            if (index != -1) {
               Fighter fighter = (Fighter) this.players.elementAt(index);
               Item item = Assets.getItem(Integer.parseInt(line[2]));
               // A fourth field other than 1 unequips, and only if that exact item sits in its
               // slot. The slot is type - 10, so type 12 uses equipment[2]. Otherwise the item is
               // equipped.
               if (line.length >= 4 && !line[3].equals("1")) {
                  if (fighter.equipment[item.type - 10] == item.id) {
                     fighter.equipItem(item, false);
                  }
                  continue;
               }
               fighter.equipItem(item, true);
            }
            continue;
         }

         if (line[0].equals("psound")) {
            this.soundName = line[1];
            this.soundVolume = Integer.parseInt(line[2]);
            Effects.playMusic(this.soundName, this.soundVolume);
            continue;
         }

         if (line[0].equals("ssound")) {
            Effects.stop();
            continue;
         }

         if (line[0].equals("csound")) {
            Effects.setVolume(Integer.parseInt(line[1]));
            continue;
         }

         if (line[0].equals("fadeout")) {
            ++this.blockingCount;
            ++this.busyCount;
            // fadeout runs from step 1 upward and fadein from -1 downward in render, which lowers
            // both counters when the fade completes.
            this.fadeProgress = 1;
            return;
         }

         if (line[0].equals("fadein")) {
            ++this.blockingCount;
            ++this.busyCount;
            this.fadeProgress = -1;
            return;
         }

         if (line[0].equals("in")) {
            // in sets the fade step to 0 at once and leaves the counters alone.
            this.fadeProgress = 0;
            continue;
         }

         if (line[0].equals("mark")) {
            int markId = Integer.parseInt(line[1]);
            // mark with three numbers after the id adds a group; mark with only an id removes the
            // first group with that id.
            if (line.length == 5) {
               int first = Integer.parseInt(line[2]);
               int second = Integer.parseInt(line[3]);
               int third = Integer.parseInt(line[4]);
               this.marks.addElement(new Integer(markId));
               this.marks.addElement(new Integer(first));
               this.marks.addElement(new Integer(second));
               this.marks.addElement(new Integer(third));
               continue;
            }
            // marks are stored as groups of four values
            for (int i = 0; i < this.marks.size(); i += 4) {
               if (((Integer) this.marks.elementAt(i)).intValue() == markId) {
                  for (int j = 0; j < 4; ++j) {
                     // Removing at the same index four times deletes the whole group, since later
                     // items shift down each time.
                     this.marks.removeElementAt(i);
                  }
                  break;
               }
            }
            continue;
         }

         if (line[0].equals("delay")) {
            // delay n makes the queue wait n ticks.
            this.delayTicks = Integer.parseInt(line[1]);
            return;
         }

         if (line[0].equals("show")) {
            this.map.findSprite(Integer.parseInt(line[1])).visible = line[2].equals("1");
            continue;
         }

         if (line[0].equals("flash")) {
            // flash frames r g b.
            this.flashFrames = Integer.parseInt(line[1]);
            this.flashRed = Integer.parseInt(line[2]);
            this.flashGreen = Integer.parseInt(line[3]);
            this.flashBlue = Integer.parseInt(line[4]);
            continue;
         }

         if (line[0].equals("film")) {
            // film and movie take 1 for on and anything else for off. Film bars slide in over
            // frames; movie bars appear at once.
            this.filmMode = line[1].equals("1");
            continue;
         }

         if (line[0].equals("movie")) {
            this.movieMode = line[1].equals("1");
            continue;
         }

         // levelup, paycall and push are matched by endsWith, so any word ending in them acts the
         // same.
         if (line[0].endsWith("levelup")) {
            // levelup mode amount player announce: see levelUpPlayer.
            this.levelUpPlayer(Integer.parseInt(line[1]), Integer.parseInt(line[2]), Integer.parseInt(line[3]), line[4].equals("1"));
            return;
         }

         if (line[0].endsWith("paycall")) {
            int kind = Integer.parseInt(line[1]);
            int argument = Integer.parseInt(line[2]);
            // paycall kind arg starts the payment prompt, which raises the counters until it
            // finishes.
            this.startPrompt(kind, new int[]{argument});
            return;
         }

         if (line[0].endsWith("push")) {
            // Moves the target one tile away from the player, with horizontal offset taking
            // priority. For example, player x 2 and target x 3 gives target x 4. The move happens
            // only if DataUtil.isFree allows it.
            Unit player = this.map.findSprite(0);
            Unit target = this.map.findSprite(Integer.parseInt(line[1]));
            int targetX = target.startX;
            int targetY = target.startY;
            if (player.startX < targetX) {
               targetX++;
            } else if (player.startX > targetX) {
               targetX--;
            } else if (player.startY < targetY) {
               targetY++;
            } else if (player.startY > targetY) {
               targetY--;
            }
            if (DataUtil.isFree(target, targetX, targetY)) {
               target.moveTo(targetX, targetY, target.facing);
            }
            continue;
         }

         if (line[0].equals("mask")) {
            this.maskRadius = Integer.parseInt(line[1]);
            // mask 0 turns the mask off; other values set the square's half side in tiles.
            this.maskMode = this.maskRadius != 0;
            continue;
         }

         if (line[0].equals("image")) {
            // image alone unloads the current image; image name x y replaces it, unloading the old
            // one first.
            if (line.length == 1) {
               if (this.imageName != null) {
                  Assets.unloadImage(this.imageName);
                  this.imageName = null;
               }
               continue;
            }
            if (this.imageName != null) {
               Assets.unloadImage(this.imageName);
            }
            Assets.loadImage(line[1], line[1]);
            this.imageName = line[1];
            this.imageX = Integer.parseInt(line[2]);
            this.imageY = Integer.parseInt(line[3]);
            continue;
         }

         if (line[0].equals("imagemap")) {
            if (line.length > 1) {
               // Loaded from /mappic/<name>.png under the fixed key imagemap, so only one such
               // picture is held at a time.
               Assets.loadImage("/mappic/" + line[1] + ".png", "imagemap");
               this.mapImage = Assets.getSprite("imagemap");
               continue;
            }
            if (this.mapImage != null) {
               Assets.unloadImage("imagemap");
               this.mapImage = null;
               System.gc();
            }
            continue;
         }

         if (line[0].equals("payment")) {
            // payment flag: with 1, the paid price is added to verifyValue.
            boolean addVerify = Integer.parseInt(line[1]) == 1;
            Integer.parseInt(line[2]);
            Integer.parseInt(line[3]);
            this.applyPause(addVerify);
            return;
         }

         if (line[0].equals("amission")) {
            Mission mission = new Mission(Integer.parseInt(line[1]), line[2]);
            int i;
            // missions are kept ordered by descending id
            for (i = 0; i < this.missions.size(); ++i) {
               Mission existing = (Mission) this.missions.elementAt(i);
               // The same id updates the stored entry in place. A higher id is inserted before the
               // first smaller one, so ids 9, 5, 2 with 7 give 9, 7, 5, 2.
               if (mission.id == existing.id) {
                  existing.state = mission.state;
                  existing.text = mission.text;
                  break;
               }
               if (mission.id > existing.id) {
                  this.missions.insertElementAt(mission, i);
                  break;
               }
            }
            // i reaches the size only when no break happened, meaning the id is smaller than all
            // others or the list is empty.
            if (i == this.missions.size()) {
               this.missions.addElement(mission);
            }
            continue;
         }

         if (line[0].equals("smission")) {
            int missionId = Integer.parseInt(line[1]);
            int state = Integer.parseInt(line[2]);
            for (int i = 0; i < this.missions.size(); ++i) {
               Mission mission = (Mission) this.missions.elementAt(i);
               if (mission.id == missionId) {
                  // Every entry with that id is updated; an unknown id changes nothing.
                  mission.state = state;
               }
            }
            continue;
         }

         if (line[0].equals("text")) {
            if (line.length > 1) {
               // text with lines shows the panel; text alone hides it.
               this.textLines = line;
               this.textWidth = 0;
               for (int i = 1; i < this.textLines.length; ++i) {
                  String text = this.textLines[i];
                  int width = 0;
                  for (int j = 0; j < text.length(); ++j) {
                     width += DataUtil.charWidth(text.charAt(j));
                  }
                  if (width > this.textWidth) {
                     this.textWidth = width;
                  }
               }
               continue;
            }
            this.textLines = null;
            this.textWidth = 0;
            continue;
         }

         if (line[0].equals("poem")) {
            // poem interval verses...: verses from index 2 are joined into one buffer with their
            // lengths kept, and the panel reveals one character every interval ticks.
            int interval = Integer.parseInt(line[1]);
            int lineCount = line.length - 2;
            PoemPanel panel = this.poemPanel;
            panel.lineCount = 0;
            panel.lineLengths = new int[lineCount];
            panel.interval = interval;
            panel.text = new StringBuffer();
            panel.lineIndex = 0;
            panel.charIndex = 0;
            panel.linePos = 0;
            panel.finished = false;
            for (int i = 2; i < line.length; ++i) {
               String verse = line[i];
               panel.lineLengths[panel.lineCount] = verse.length();
               panel.lineCount++;
               panel.text.append(verse);
            }
            this.poemPanel.start();
            return;
         }

         if (line[0].equals("cost")) {
            // cost id [value] enables the flag, with 0 when no value is given. There is no
            // continue, so the line goes on through the later tests, none match, and the non-init
            // branch continues.
            int costId = Integer.parseInt(line[1]);
            if (line.length <= 2) {
               FlagStore.enableFlag((byte) costId, 0);
            } else {
               int value = Integer.parseInt(line[2]);
               FlagStore.enableFlag((byte) costId, value);
            }
         }

         if (line[0].equals("asave")) {
            // asave saves to the last used slot and shows the returned message, or a success text
            // when it returns null.
            String message = this.saveGame(this.lastSaveSlot, null);
            if (message == null) {
               message = "存档成功";
            }
            this.showMessage(-1, 0, message, null, true);
            return;
         }

         if (line[0].equals("nofight")) {
            // nofight also has no continue and reaches the non-init branch the same way.
            this.noFight = true;
         }

         if (line[0].equals("reset")) {
            // reset hands control to the canvas and stops this run.
            this.canvas.release();
            return;
         }

         if (!line[0].equals("init")) {
            // nfopen, ftrigger and prepay, plus any unknown word, end up here and continue.
            if (line[0].equals("nfopen")) {
               if (line[1].equals("1")) {
                  this.nfOpen = true;
               } else {
                  this.nfOpen = false;
                  if (this.nfPending) {
                     this.nfPending = false;
                     // Closing nf while nfPending restores the player's normal image.
                     this.map.setSpriteFace(this.spriteName);
                  }
               }
            }

            if (line[0].equals("ftrigger")) {
               FlagStore.setActive((byte) Integer.parseInt(line[1]), 0, line[2].equals("1"));
            }

            if (line[0].equals("prepay")) {
               Payment.prepare(Integer.parseInt(line[1]), Integer.parseInt(line[2]));
            }
            continue;
         }

         // init registers animations and controllers by name. It then reads the event, property
         // and item data one file at a time, releasing each stream and collecting garbage in
         // between, and then loads the interface images.
         this.setLoading(true, 0);
         Assets.registerAnimation("1*1*1", new Animation("1*1*1"));
         Assets.registerAnimation("1*1*2", new Animation("1*1*2"));
         Assets.registerAnimation("4*1*1", new Animation("4*1*1"));
         Assets.registerAnimation("4*2*2", new Animation("4*2*2"));
         Assets.registerAnimation("4*2*3", new Animation("4*2*3"));
         Assets.registerController("still", new MoveController(this));
         // Scripts and scene data refer to these four controllers by name through
         // Assets.getController.
         Assets.registerController("manual", new MovementHandler(this));
         Assets.registerController("auto", new AutoModule(this));
         Assets.registerController("serial", new ScriptCommandRunner(this));
         DataUtil.loadFile("/event.bin", -1);
         Assets.loadEvents(DataUtil.stream);
         DataUtil.releaseStream();
         System.gc();
         DataUtil.loadFile("/property.bin", -1);
         Assets.loadProperties(DataUtil.stream);
         DataUtil.releaseStream();
         System.gc();
         DataUtil.loadFile("/item.bin", -1);
         Assets.loadItems(DataUtil.stream);
         DataUtil.releaseStream();
         System.gc();
         Assets.loadTiles("/other/20.png", "itemicon", 16, 16);
         Assets.loadImage("/other/19.png", "flag");
         Assets.loadTiles("/other/40.png", "ascii", 9, 18);
         Assets.loadTiles("/other/27.png", "border", 20, 14);
         Assets.loadImage("/other/25.png", "menub1");
         Assets.loadStrip("/other/26.png", "menub2", 2);
         Assets.loadStrip("/other/50.png", "textborder", 4);
         Assets.loadTiles("/other/60.png", "mask", 16, 16);
         Assets.loadStrip("/other/61.png", "hookicon", 2);
         // With flag group 5 enabled, the menu icon is split into two frames; otherwise it is one
         // image.
         if (FlagStore.isGroupEnabled((byte) 5)) {
            Assets.loadStrip("/other/11.png", "menuicon", 2);
         } else {
            Assets.loadImage("/other/11.png", "menuicon");
         }

         System.gc();
         this.setLoading(false, 0);
         // The first init activates module 0 in state 0 and sets GameCanvas.debugMode. Any later
         // init uses state 1 and stops this run, leaving the rest of the queue for later.
         if (!GameCanvas.debugMode) {
            this.switchModule(0, 0);
            GameCanvas.debugMode = true;
            return;
         }
         this.switchModule(0, 1);
         break;
      }
   }

   /**
    * Pays online when Payment.canPay allows, otherwise offline. Only a paid result with addVerify
    * true raises verifyValue by the price and stores it.
    */
   private void applyPause(boolean addVerify) {
      if (Payment.canPay()) {
         Payment.pay(true);
      } else {
         Payment.payOffline();
      }
      if (addVerify && Payment.isPaid()) {
         this.verifyValue += Payment.getPrice();
         DataUtil.setInt("verify", this.verifyValue);
      }
   }

   /**
    * Adds or removes a skill id in a party member's skill slots, with 0 marking a free slot.
    * Learning a known skill, or learning with no free slot, does nothing, and a player not in the
    * active party is ignored.
    */
   public final void learnSkill(int playerId, boolean learn, int skillId) {
      int index = indexOfPlayer(this.players, playerId);
      if (index == -1) {
         return;
      }

      Fighter fighter = (Fighter) this.players.elementAt(index);
      if (learn) {
         if (indexOfShort(fighter.skillIds, skillId) >= 0) {
            return;
         }
         // First free slot: for slots {4, 0, 7, 0}, learning 9 gives {4, 9, 7, 0}.
         int free = indexOfShort(fighter.skillIds, 0);
         if (free >= 0) {
            fighter.skillIds[free] = (short) skillId;
         }
         return;
      }
      int slot = indexOfShort(fighter.skillIds, skillId);
      if (slot >= 0) {
         fighter.skillIds[slot] = 0;
      }
   }

   /**
    * First index of value, or -1.
    */
   private static int indexOfShort(short[] values, int value) {
      for (int i = 0; i < values.length; ++i) {
         if (values[i] == value) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Fills the mission module from a fight line and switches to it, with party members added
    * before the enemies, in order. For fight 1 1 5 2 12 13 the title is 5 and enemies 12 and 13
    * are built; a field after the enemy ids would hold rewards.
    */
   private void startFight(String[] line) {
      this.fightId = Integer.parseInt(line[1]);
      this.fightBonus = Integer.parseInt(line[2]);
      this.missionModule.title = line[3];

      for (int i = 0; i < this.players.size(); ++i) {
         this.missionModule.addFighter((Fighter) this.players.elementAt(i));
      }

      int enemyCount = Integer.parseInt(line[4]);
      for (int i = 0; i < enemyCount; ++i) {
         this.missionModule.addFighter(new Fighter(Integer.parseInt(line[i + 5]), true));
      }

      if (line.length > enemyCount + 5) {
         // The reward field is split with '&' and '@'. The first group's strings go to
         // rewardItemIds, and a second group, if present, to rewardMissionIds.
         Object[] parts = DataUtil.split(line[enemyCount + 5], '&', '@');
         String[] first = (String[]) parts[0];
         for (int i = 0; i < first.length; ++i) {
            this.missionModule.rewardItemIds.addElement(first[i]);
         }

         if (parts.length > 1) {
            String[] second = (String[]) parts[1];
            for (int i = 0; i < second.length; ++i) {
               this.missionModule.rewardMissionIds.addElement(second[i]);
            }
         }
      }

      // The queue then waits Config.fps ticks.
      this.delayTicks = Config.fps;
      this.switchModule(3, 0);
   }

   /**
    * shop 0 id items... opens a shop with the listed item ids; any other first value opens it
    * disabled with shop id 1. Both switch to module 2 and the script waits.
    */
   private void startShop(String[] line) {
      if (Integer.parseInt(line[1]) == 0) {
         this.shopModule.enabled = true;
         this.shopModule.shopId = Integer.parseInt(line[2]);
         int[] items = new int[line.length - 3];

         for (int i = 3; i < line.length; ++i) {
            items[i - 3] = Integer.parseInt(line[i]);
         }

         this.shopModule.items = items;
      } else {
         this.shopModule.enabled = false;
         this.shopModule.shopId = 1;
      }

      this.switchModule(2, 0);
   }

   /**
    * For every party member, a health value of 0 or more sets stat 3 and clears fallen, and -1
    * copies stat(2, 3) in and clears fallen. A mana value of 0 or more sets stat 5, and -1 copies
    * stat(4, 3). Any other negative leaves that stat alone.
    */
   private void applyStates(int health, int mana) {
      for (int i = 0; i < this.players.size(); ++i) {
         Fighter fighter = (Fighter) this.players.elementAt(i);
         if (health >= 0) {
            fighter.setStat(3, 0, health, true);
            if (health >= 0) {
               fighter.fallen = false;
            } else {
               fighter.fallen = true;
            }
         }

         if (health == -1) {
            fighter.setStat(3, 0, fighter.getStat(2, 3), true);
            fighter.fallen = false;
         }

         if (mana >= 0) {
            fighter.setStat(5, 0, mana, true);
         }

         if (mana == -1) {
            fighter.setStat(5, 0, fighter.getStat(4, 3), true);
         }
      }
   }

   /**
    * Rebuilds the map from a scene record and places the player at the given tile and facing. The
    * record is read in a fixed order: background picture, map data index, encounter table, paused
    * flag, events, startup script, units. The player unit is appended last and the camera is
    * centred on it. Images no longer used are then unloaded, fight art is kept only for scenes
    * with encounters, and the startup script is put ahead of any queued lines.
    */
   private void loadScene(int sceneId, int tileX, int tileY, int facing) {
      this.setLoading(true, 0);
      this.serialSlots[0] = null;
      DataUtil.loadFile("/scene.bin", sceneId);
      TileMap tileMap = this.map;
      DataInputStream stream = DataUtil.stream;
      // Old grids and units are dropped before the new scene is read, so their memory can be
      // reclaimed first.
      tileMap.sprites.removeAllElements();
      tileMap.animatedTiles.removeAllElements();
      tileMap.spriteObjects = null;
      tileMap.events = null;
      tileMap.overlayTiles = null;
      tileMap.detailTiles = null;
      tileMap.tiles = null;
      System.gc();
      tileMap.sceneId = sceneId;
      Vector images = new Vector();

      try {
         int background = stream.readUnsignedByte();
         // A background of 0 means none, and backgroundName is then left unchanged.
         if (background > 0) {
            tileMap.backgroundName = "mappic_" + background;
            images.addElement(tileMap.backgroundName);
         }
         // The second byte picks the record in mapdata.bin; that stream is released before reading
         // continues from the scene stream.
         DataUtil.loadFile("/mapdata.bin", stream.readUnsignedByte());
         tileMap.load(DataUtil.stream);
         DataUtil.releaseStream();
         System.gc();

         tileMap.encounterTable = DataUtil.readEncounterTable(stream);
         if (tileMap.encounterTable != null) {
            // encounterTable holds the group id, then groups of four: enemy id, then the weights used
            // for one, two and three enemies. For example, 9 entries give 2 groups.
            // encounterWeights[k] holds the weights for k + 1 enemies.
            tileMap.encounterWeights = new byte[3][(tileMap.encounterTable.length - 1) / 4];
            for (int i = 0; i < tileMap.encounterWeights[0].length; ++i) {
               tileMap.encounterWeights[0][i] = (byte) tileMap.encounterTable[(i << 2) + 2];
               tileMap.encounterWeights[1][i] = (byte) tileMap.encounterTable[(i << 2) + 3];
               tileMap.encounterWeights[2][i] = (byte) tileMap.encounterTable[(i << 2) + 4];
            }
         }

         // paused decides whether saveGame allows saving in this scene.
         tileMap.paused = stream.readBoolean();
         tileMap.events = TileMap.readEvents(stream);
         tileMap.spriteObjects = DataUtil.readObjects(stream);

         int unitCount = stream.readInt();
         // Two shorts per unit; saveGame refuses to save while the player stands on any of these
         // start tiles.
         tileMap.unitStarts = new short[unitCount << 1];

         for (int i = 0; i < unitCount; ++i) {
            byte id = stream.readByte();
            String name = DataUtil.readString(stream);
            short unitX = stream.readShort();
            tileMap.unitStarts[i << 1] = unitX;
            short unitY = stream.readShort();
            tileMap.unitStarts[(i << 1) + 1] = unitY;
            byte unitFacing = stream.readByte();
            byte mode = stream.readByte();
            byte speed = stream.readByte();
            byte type = stream.readByte();
            Animation animation = Assets.getAnimation(DataUtil.readString(stream));
            String image = new StringBuffer().append("sprite_").append(DataUtil.readString(stream)).toString();
            images.addElement(image);
            MoveController controller = Assets.getController(DataUtil.readString(stream));
            Owner serial = DataUtil.readOwner(stream);
            byte actionMode = stream.readByte();
            Object[] actions = DataUtil.readObjects(stream);
            Unit unit = new Unit(id, name, unitX, unitY, unitFacing, mode, speed, type, animation, image,
                  controller, serial, actionMode, actions, 18, 32);
            unit.setTileData(tileMap.columns, tileMap.rows, tileMap.overlayTiles);
            tileMap.sprites.addElement(unit);
         }

         // spriteName stays in the used list even when nfPending swaps the player to sprite_120,
         // so the unload loop below keeps the normal image.
         images.addElement(tileMap.engine.spriteName);
         String playerImage = tileMap.engine.nfPending ? "sprite_120" : tileMap.engine.spriteName;
         Unit player = new Unit(0, ((Fighter) tileMap.engine.players.elementAt(0)).name, tileX, tileY, (byte) facing, (byte) 0, tileMap.engine.speedLevel, (byte) 2,
               Assets.getAnimation(tileMap.engine.animationName), playerImage, Assets.getController("manual"), null, (byte) 0, null, 18, 32);
         player.setTileData(tileMap.columns, tileMap.rows, tileMap.overlayTiles);
         player.manualControl = true;
         tileMap.sprites.addElement(player);
         tileMap.focusSprite = player;
         tileMap.centerCamera();
         // A read failure lands in the empty catch and leaves the map with whatever was read so
         // far; the steps below still run.
         stream.close();
      } catch (Exception e) {
      }

      System.gc();

      // unload images that the new scene does not use
      for (int i = 0; i < tileMap.spriteFaceNames.size(); ++i) {
         if (images.indexOf(tileMap.spriteFaceNames.elementAt(i)) == -1) {
            Assets.unloadImage((String) tileMap.spriteFaceNames.elementAt(i));
            // i-- keeps the index on the element that shifted into the removed place.
            tileMap.spriteFaceNames.removeElementAt(i--);
         }
      }

      System.gc();
      if (tileMap.encounterTable != null) {
         // Fight art is loaded only when this scene has random encounters.
         MissionModule.loadFightArt();
      } else {
         MissionModule.unloadFightArt();
      }

      System.gc();

      for (int i = 0; i < images.size(); ++i) {
         String image = (String) images.elementAt(i);
         // Names containing mappic are 16 by 16 background tiles from mappic.bin; all others are
         // 18 by 32 sprite frames.
         if (image.indexOf("mappic") > -1) {
            Assets.loadTiles("/mappic.bin", image, 16, 16);
         } else {
            Assets.loadTiles("/sprite.bin", image, 18, 32);
         }

         // Each name is recorded once, so the next scene load can unload it.
         if (tileMap.spriteFaceNames.indexOf(image) == -1) {
            tileMap.spriteFaceNames.addElement(image);
         }
      }

      System.gc();
      // Map timers and buffers restart for the new scene, and the mask is turned off.
      tileMap.resetTimer();
      tileMap.bufferIndex = 0;
      tileMap.animTick = 0;
      tileMap.dirty = true;
      tileMap.engine.maskMode = false;
      this.stateFrozen = false;
      if (this.map.spriteObjects != null) {
         // Startup lines are prepended so they run before lines still queued, such as those after
         // the scene command.
         this.queueLines(this.map.spriteObjects, true);
      }

      DataUtil.releaseStream();
      System.gc();
      KeyInput.clearKeys();
      this.setLoading(false, 0);
      // 64 makes render cover the screen with fade-out strips; on a 240-wide screen every strip is
      // full until a fadein or in command changes it.
      this.fadeProgress = 64;
      // noFight, nfOpen and the marks apply to one scene only and are reset here.
      this.noFight = false;
      this.nfOpen = true;
      this.marks.removeAllElements();
   }

   /**
    * Deactivates the current module and activates the one at index, passing both the new state;
    * the target's stateValue is set before its setActive call. Switching to the active index
    * deactivates and then reactivates it. Serial slot 0 and held keys are cleared on every switch.
    */
   public final void switchModule(int index, int state) {
      this.setLoading(this.modules[index].needsLoading, 0);
      this.serialSlots[0] = null;
      if (this.activeModule != -1) {
         this.modules[this.activeModule].setActive(false, state);
      }

      this.modules[index].stateValue = state;
      this.modules[index].setActive(true, state);
      this.activeModule = index;
      KeyInput.clearKeys();
      this.setLoading(false, 0);
   }

   /**
    * Opens the text box. A unitId of 0 or more takes the speaker from that map unit's label, and
    * -1 shows no speaker. -2 also shows no speaker and takes the text as an index into
    * GameData.messages. The first price marker is replaced before display, and busy is set so the
    * queue pauses this tick.
    */
   public final void showMessage(int unitId, int portrait, String text, String choices, boolean info) {
      String speaker = unitId >= 0 ? this.map.findSprite(unitId).label : null;
      if (unitId == -2) {
         text = GameData.messages[Integer.parseInt(text)];
      }

      // "[$]" is replaced with the price
      if (this.canvas.getProperty("qqid") == null) {
         int index;
         // Without the qqid property, the three-character marker is replaced by
         // Payment.getPrice(); at price 4, "pay [$] now" becomes "pay 4 now". Only the first
         // marker is replaced.
         if ((index = text.indexOf("[$]")) != -1) {
            String head = text.substring(0, index);
            String tail = text.substring(index + 3);
            text = head + Payment.getPrice() + tail;
         }
      } else {
         int index;
         // With the qqid property, a longer six-character marker around [$] is replaced by
         // Payment.priceText instead.
         if ((index = text.indexOf("仅需[$]元")) != -1) {
            String head = text.substring(0, index);
            String tail = text.substring(index + 6);
            text = head + Payment.priceText + tail;
         }
      }

      this.textBox.show(speaker, portrait, text, choices, info);
      this.busy = true;
   }

   /**
    * Returns null on success, otherwise a message to show. Saving is refused when the scene's
    * paused flag is false, or when the player stands on one of the unit start positions kept in
    * unitStarts. The field order written here must match loadGame exactly.
    */
   public final String saveGame(int slot, DataOutputStream unused) {
      Unit player = this.map.findSprite(0);
      if (!this.map.paused) {
         return "此场景不能";
      }
      for (int i = 0; i < this.map.unitStarts.length / 2; ++i) {
         if (player.startX == this.map.unitStarts[i << 1] && player.startY == this.map.unitStarts[(i << 1) + 1]) {
            return "此位置不能";
         }
      }

      // Everything is gathered in memory first and written as one record named record plus the
      // slot.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream(10240);
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         // Each list is written as a count followed by the id and data of each Fighter; loadGame
         // rebuilds each Fighter from its id before reading its data.
         Vector[] groups = new Vector[]{this.players, this.reservePlayers};

         for (int i = 0; i < groups.length; ++i) {
            out.writeInt(groups[i].size());

            for (int j = 0; j < groups[i].size(); ++j) {
               Fighter fighter = (Fighter) groups[i].elementAt(j);
               out.writeInt(fighter.id);
               fighter.write(out);
            }
         }

         // Slot -1 writes only the party, inventory and money. Any other slot adds flags, player
         // look and speed, missions and the map position.
         if (slot != -1) {
            Assets.writeFlags(out, false);
            Assets.writeInventory(out);
            out.writeInt(this.money);
            out.writeUTF(this.animationName);
            out.writeUTF(this.spriteName);
            out.writeByte(this.speedLevel);
            out.writeInt(this.missions.size());

            for (int i = 0; i < this.missions.size(); ++i) {
               Mission mission = (Mission) this.missions.elementAt(i);
               out.writeInt(mission.id);
               out.writeInt(mission.state);
               out.writeUTF(mission.text);
            }

            // loadGame reads the scene and position back and passes them to loadScene, then
            // reapplies the spawn timer.
            out.writeInt(this.map.sceneId);
            out.writeInt(player.startX);
            out.writeInt(player.startY);
            out.writeInt(player.direction);
            out.writeInt(this.map.spawnTimer);
            byte[] data = buffer.toByteArray();
            boolean saved = DataUtil.saveRecord("record" + slot, data, data.length);
            this.saveTime(slot);
            if (!saved) {
               return "文件错误";
            }

            Unit unit = this.map.findSprite(0);
            // After a full save the player unit is given manual control again.
            if (unit != null) {
               unit.manualControl = true;
            }
         } else {
            Assets.writeInventory(out);
            out.writeInt(this.money);
            byte[] data = buffer.toByteArray();
            if (!DataUtil.saveRecord("record" + slot, data, data.length)) {
               return "文件错误";
            }
         }

         out.close();
         // Function flags go to a separate funcr record for the same slot, written for every slot
         // including -1.
         ByteArrayOutputStream flagBuffer = new ByteArrayOutputStream(400);
         DataOutputStream flagOut = new DataOutputStream(flagBuffer);
         FlagStore.save(flagOut);
         byte[] flags = flagBuffer.toByteArray();
         if (!DataUtil.saveRecord("funcr" + slot, flags, flags.length)) {
            return "文件错误";
         }

         flagOut.close();
      } catch (Exception e) {
         // Any exception is reported as a save failure message rather than thrown.
         return "存档失败";
      }

      // Only a full success updates the slot used by asave.
      this.lastSaveSlot = slot;
      return null;
   }

   /**
    * Reads a record written by saveGame for the same slot and restores it in the same order,
    * returning null on success or a message. For a normal slot it switches to the map module,
    * rebuilds the saved scene and restores the save time; slot -1 restores only the party,
    * inventory and money.
    */
   public final String loadGame(int slot, DataInputStream unused) {
      try {
         byte[] data = DataUtil.readRecord("record" + slot);
         if (data == null || data.length < 1) {
            return "无效存档";
         }

         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         Vector[] groups = new Vector[]{this.players, this.reservePlayers};

         for (int i = 0; i < groups.length; ++i) {
            int count = in.readInt();
            // Both lists are emptied and filled with new Fighter objects read from the record.
            groups[i].removeAllElements();

            for (int j = 0; j < count; ++j) {
               Fighter fighter = new Fighter(in.readInt(), false);
               fighter.read(in);
               groups[i].addElement(fighter);
            }
         }

         if (slot != -1) {
            this.nfPending = false;
            Assets.readFlags(in, false);
            Assets.readInventory(in, false);
            this.money = in.readInt();
            this.animationName = in.readUTF();
            this.spriteName = in.readUTF();
            this.speedLevel = in.readByte();
            // The mission list is replaced by a new Vector in saved order, which is already
            // descending by id.
            this.missions = new Vector();
            int missionCount = in.readInt();

            for (int i = 0; i < missionCount; ++i) {
               Mission mission = new Mission(0, null);
               mission.id = in.readInt();
               mission.state = in.readInt();
               mission.text = in.readUTF();
               this.missions.addElement(mission);
            }

            this.savedSceneId = in.readInt();
            this.savedTileX = in.readInt();
            this.savedTileY = in.readInt();
            this.savedFacing = in.readInt();
            this.savedSpawnTimer = in.readInt();
            // The map module must be active before loadScene rebuilds the map. spawnTimer is
            // set afterwards because loadScene does not restore it.
            this.switchModule(4, 0);
            this.loadScene(this.savedSceneId, this.savedTileX, this.savedTileY, this.savedFacing);
            this.map.spawnTimer = this.savedSpawnTimer;
            this.loadTime(slot);
         } else {
            Assets.readInventory(in, false);
            this.money = in.readInt();
         }

         in.close();
         // The flag record is read after the party and scene are restored, so a failure here
         // returns the error message with that state already applied.
         byte[] flags = DataUtil.readRecord("funcr" + slot);
         DataInputStream flagIn = new DataInputStream(new ByteArrayInputStream(flags));
         FlagStore.loadActive(flagIn);
         flagIn.close();
      } catch (Exception e) {
         return "读档失败";
      }

      this.lastSaveSlot = slot;
      return null;
   }

   /**
    * Stamps the slot with DataUtil.now and stores the slot number at index 0. It then writes all
    * four longs, each made non-negative with Math.abs, to the time record, 32 bytes in all.
    */
   private void saveTime(int slot) {
      this.timestamps[slot] = DataUtil.now();
      this.timestamps[0] = slot;
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);

      try {
         for (int i = 0; i < this.timestamps.length; ++i) {
            this.timestamps[i] = Math.abs(this.timestamps[i]);
            out.writeLong(this.timestamps[i]);
         }
      } catch (Exception e) {
      }

      byte[] data = buffer.toByteArray();
      DataUtil.saveRecord("time", data, data.length);
   }

   /**
    * Reads the four longs from the time record into timestamps, and a short record resets
    * DataUtil's timestamp to 0. For slot 1 or more, that slot's save time is then passed to
    * DataUtil.setTimestamp. A missing record changes nothing.
    */
   private void loadTime(int slot) {
      byte[] data = DataUtil.readRecord("time");
      if (data != null) {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(buffer);

         try {
            for (int i = 0; i < this.timestamps.length; ++i) {
               this.timestamps[i] = in.readLong();
            }
         } catch (Exception e) {
            DataUtil.setTimestamp(0L);
         }

         if (slot > 0) {
            DataUtil.setTimestamp(this.timestamps[slot]);
         }
      }
   }

   /**
    * The direction is narrowed to a byte, so values above 127 wrap to negative.
    */
   public final void applyHit(int unitId, int direction) {
      // actionLocked stays set until tick next runs the queue, so only the first hit in that gap
      // starts an action; a unit with no actions still takes the lock.
      if (!this.actionLocked) {
         this.actionLocked = true;
         Unit unit = this.map.findSprite(unitId);
         if (unit.actions != null && unit.actions.length > 0) {
            unit.startAction((byte) direction);
         }
      }
   }

   public final void resetEncounterTimer() {
      // The same map timer reset that tickRandomFight uses after starting a fight.
      this.map.resetTimer();
   }

   /**
    * Runs the script of the first map event that lists the tile, and reports whether any line was
    * handled. The event's lines go after anything already queued, and runScript then runs whatever
    * is queued, even if no event matched. executed is cleared just before the run, so the result
    * reflects this run only.
    */
   public final boolean triggerEvent(int tileX, int tileY) {
      TileMap tileMap = this.map;
      Object[] script;
      found: {
         if (tileMap.events != null) {
            for (int i = 0; i < tileMap.events.length; ++i) {
               ScriptEvent event = (ScriptEvent) tileMap.events[i];
               Object[] match = null;
               for (int j = 0; j < event.positions.length; ++j) {
                  short[] position = (short[]) event.positions[j];
                  if (position[0] == tileX && position[1] == tileY) {
                     match = event.script;
                     break;
                  }
               }
               if (match != null) {
                  script = match;
                  break found;
               }
            }
         }
         script = null;
      }

      this.queueLines(script, false);
      this.executed = false;
      this.runScript();
      return this.executed;
   }

   /**
    * spawnTimer is decremented after the test, so a fight starts once the count was already
    * below zero. Only scenes with an encounterTable have random fights.
    */
   public final void tickRandomFight() {
      TileMap tileMap;
      if (!this.noFight && !this.nfPending && (tileMap = this.map).encounterTable != null && tileMap.spawnTimer-- < 0) {
         tileMap.resetTimer();
         int enemyCount = 1;
         // Rolls below 29 give one enemy, 29 to 68 two, and 69 and up three.
         int roll = DataUtil.randomInt(100);
         if (roll >= 29) {
            enemyCount = 2;
         }
         if (roll >= 69) {
            enemyCount = 3;
         }
         // Builds the same line a script fight command would use, with fight id 1, bonus 1 and the
         // group in the title field.
         String[] line = new String[enemyCount + 5];
         line[0] = "fight";
         line[1] = "1";
         line[2] = "1";
         short group = tileMap.engine.map.findSprite(0).fightGroup;
         // A nonzero fightGroup on the player overrides the scene's default group in
         // encounterTable[0].
         if (group == 0) {
            line[3] = String.valueOf(tileMap.encounterTable[0]);
         } else {
            line[3] = String.valueOf(group);
         }
         line[4] = String.valueOf(enemyCount);
         // encounterWeights[n - 1] holds the weights for fights of n enemies.
         byte[] weights = tileMap.encounterWeights[enemyCount - 1];

         // each enemy is picked by weighted chance
         for (int i = 0; i < enemyCount; ++i) {
            int pick = DataUtil.randomInt(100);
            int total = 0;
            for (int j = 0; j < weights.length; ++j) {
               total += weights[j];
               // Weights accumulate until they reach the pick. With weights 50 and 50, a pick of
               // 60 passes the first and selects group 1, whose enemy id is encounterTable[5].
               if (pick <= total) {
                  line[i + 5] = String.valueOf(tileMap.encounterTable[(j << 2) + 1]);
                  break;
               }
            }
         }

         // Keys are cleared and the fight line is queued behind existing lines for the next queue
         // run.
         KeyInput.clearKeys();
         tileMap.engine.queueLines(line, false);
      }
   }

   /**
    * Advances the engine by one frame in a fixed order: delay, payment prompt, script queue,
    * sprite freezing, module updates, poem panel, text box. The queue runs only after the prompt
    * step, so a message the prompt shows this tick blocks it at once.
    */
   public final void tick() {
      this.busy = this.blockingCount > 0;
      if (this.delayTicks > 0) {
         --this.delayTicks;
      }

      // The prompt moves one step each time the text box has finished with the previous message.
      // Kinds 0 and 1 go through states 1 to 7 in turn, while kinds 3 and 4 go from 1 straight to
      // 4. A declined choice or an unpaid result jumps to the finishing state.
      if (this.promptState > 0 && this.textBox.isDone()) {
         switch (this.promptState) {
            case 1: {
               int payPoint = 0;
               // Each kind maps to a pay point for Payment.prepare; other kinds use 0.
               switch (this.promptKind) {
                  case 0:
                     payPoint = 11;
                     break;
                  case 1:
                     payPoint = 17;
                     break;
                  case 3:
                     payPoint = 3;
                     break;
                  case 4:
                     payPoint = 2;
                     break;
                  default:
                     break;
               }

               Payment.prepare(1, payPoint);
               switch (this.promptKind) {
                  case 0:
                     this.showMessage(-1, 0, "(系统提示: )角色已达到(" + FlagStore.getFlagValue(0, this.promptArgs[0]) + ")等级上限", (String) null, false);
                     this.promptState = 2;
                     break;
                  case 1:
                     this.showMessage(-1, 0, GameData.payTexts[6], (String) null, false);
                     this.promptState = 2;
                     break;
                  case 3:
                     this.showMessage(-1, 0, GameData.payTexts[2], (String) null, false);
                     this.promptState = 4;
                     break;
                  case 4:
                     this.showMessage(-1, 0, GameData.payTexts[0], (String) null, false);
                     this.promptState = 4;
                     break;
                  default:
                     this.promptState = 9;
                     break;
               }
               break;
            }
            case 2:
               switch (this.promptKind) {
                  case 0:
                     this.showMessage(-1, 0, "突破上限?", "确定|取消", false);
                     this.promptState = 3;
                     break;
                  case 1:
                     this.showMessage(-1, 0, "开启存档?", "确定|取消", false);
                     this.promptState = 3;
                     break;
                  default:
                     this.promptState = 9;
                     break;
               }
               break;
            case 3:
               // choiceIndex 0 is the first choice of the confirm question.
               if (this.choiceIndex == 0) {
                  switch (this.promptKind) {
                     case 0:
                        this.showMessage(-1, 0, GameData.payTexts[1], (String) null, false);
                        this.promptState = 4;
                        break;
                     case 1:
                        this.showMessage(-1, 0, GameData.payTexts[4], (String) null, false);
                        this.promptState = 4;
                        break;
                     default:
                        this.promptState = 9;
                        break;
                  }
                  break;
               }
               this.promptState = 9;
               break;
            case 4:
               switch (this.promptKind) {
                  case 0:
                     this.showMessage(-1, 0, "突破上限?", "确定|取消", false);
                     this.promptState = 5;
                     break;
                  case 1:
                     this.showMessage(-1, 0, "开启存档?", "确定|取消", false);
                     this.promptState = 5;
                     break;
                  case 3:
                     this.showMessage(-1, 0, "开启存档?", "确定|取消", false);
                     this.promptState = 5;
                     break;
                  case 4:
                     this.showMessage(-1, 0, "确定复活?", "确定|取消", false);
                     this.promptState = 5;
                     break;
                  // Only kinds 0, 1, 3 and 4 reach state 4, so this default leaves the state
                  // unchanged.
                  default:
                     break;
               }
               break;
            case 5:
               if (this.choiceIndex == 0) {
                  this.applyPause(false);
                  this.promptState = 6;
                  break;
               }
               this.promptState = 9;
               break;
            // State 6 checks the outcome of the payment made in state 5.
            case 6:
               if (Payment.isPaid()) {
                  this.promptState = 7;
                  break;
               }
               this.promptState = 9;
               break;
            case 7: {
               byte status = 1;
               switch (this.promptKind) {
                  case 0:
                     this.showMessage(-1, 0, "(系统提示：)您已经永久突破" + FlagStore.getFlagValue(0, this.promptArgs[0]) + "级上限，祝您游戏愉快！", (String) null, false);
                     // enableFlag returns a status, and statuses 2 and 3 each show a failure
                     // notice below.
                     status = FlagStore.enableFlag((byte) 0, this.promptArgs[0]);
                     if (this.promptArgs.length > 1) {
                        // A kind 0 prompt with extra arguments also levels up, using mode 0 and
                        // the amount, player id and announce flag from arguments 1 to 3.
                        this.levelUpPlayer(0, this.promptArgs[1], this.promptArgs[2], this.promptArgs[3] == 1);
                     }
                     break;
                  case 1:
                     status = FlagStore.enableFlag((byte) 1, this.promptArgs[0]);
                     this.showMessage(-1, 0, GameData.payTexts[5], (String) null, false);
                     if (this.promptArgs.length > 1) {
                        // For kind 1, argument 1 is the money cut off by addMoney's limit, which
                        // is given back once paid.
                        this.money += this.promptArgs[1];
                     }
                     break;
                  case 3:
                     this.showMessage(-1, 0, GameData.payTexts[7], (String) null, false);
                     status = FlagStore.enableFlag((byte) 3, this.promptArgs[0]);
                     break;
                  case 4:
                     // Kind 4 only sets promptDone for other code to read.
                     this.promptDone = true;
                     break;
                  default:
                     break;
               }

               if (status == 2) {
                  this.showMessage(-1, 0, "开启功能失败!", (String) null, false);
               } else if (status == 3) {
                  this.showMessage(-1, 0, "保存失败,请手动存档.", (String) null, false);
               }

               this.promptState = 9;
               break;
            }
            // Any other state, 9 in practice, lowers the counters startPrompt raised and returns
            // to idle.
            default:
               --this.blockingCount;
               --this.busyCount;
               this.promptState = 0;
               break;
         }
      }

      // The queue runs only with no blocking, no delay and lines waiting; clearing actionLocked
      // first lets the next hit start an action.
      if (!this.busy && this.delayTicks == 0 && this.commandQueue.size > 0) {
         this.actionLocked = false;
         this.runScript();
      }

      // stateFrozen makes setSpritesEnabled fire only when busyCount crosses zero, not on every
      // tick.
      if (this.busyCount > 0 && !this.stateFrozen) {
         this.map.setSpritesEnabled(false);
         this.stateFrozen = true;
      }

      if (this.busyCount == 0 && this.stateFrozen) {
         this.map.setSpritesEnabled(true);
         this.stateFrozen = false;
      }

      // Every module marked active is updated each tick.
      for (int i = 0; i < this.modules.length; ++i) {
         if (this.modules[i] != null && this.modules[i].active) {
            this.modules[i].update();
         }
      }

      PoemPanel panel = this.poemPanel;
      // The poem reveals one character per interval ticks, walking down a column and starting the
      // next column lineGap pixels to the left. After the last character it stays Config.fps * 30
      // ticks when interval is 0, otherwise Config.fps * 2 ticks.
      if (panel.active) {
         ++panel.ticks;
         if (panel.finished) {
            if (panel.interval == 0 && panel.ticks > Config.fps * 30 || panel.interval != 0 && panel.ticks > Config.fps << 1) {
               // Closing lowers both counters and clears drawHidden and the canvas text buffer.
               panel.active = false;
               panel.text = null;
               panel.lineLengths = null;
               --panel.engine.blockingCount;
               --panel.engine.busyCount;
               panel.engine.drawHidden = false;
               panel.engine.canvas.textBuffer.delete(0, panel.engine.canvas.textBuffer.length());
            }
         } else if (panel.ticks >= panel.interval) {
            // With a verse of 3 characters, linePos goes 0, 1, 2 and then resets to start the next
            // verse.
            if (panel.linePos >= panel.lineLengths[panel.lineIndex] - 1) {
               panel.linePos = 0;
               panel.cursorX -= Config.lineGap;
               panel.cursorY = panel.startY;
               ++panel.lineIndex;
            } else {
               ++panel.linePos;
               panel.cursorY += Config.charGap;
            }

            if (++panel.charIndex >= panel.text.length()) {
               panel.finished = true;
            } else {
               panel.ticks = 0;
               panel.dirty = true;
            }
         }
      }

      TextBox box = this.textBox;
      if (box.visible) {
         boolean close = false;
         // Auto-close boxes close after (Config.fps << 4) / 10 ticks, which is 32 when fps is 20.
         if (box.autoClose) {
            if (++box.autoTicks > (Config.fps << 4) / 10) {
               close = true;
            }
         } else if (!box.revealing) {
            // Key 6 confirms; with choices and quickConfirm set, key 0 confirms instead.
            int confirmKey = 6;
            if (box.choiceText != null && GameData.quickConfirm) {
               confirmKey = 0;
            }

            if (KeyInput.isKeyDown(confirmKey)) {
               // Confirm starts revealing the next page from the last shown character; if the
               // whole text is already shown, it closes the box.
               box.revealing = true;
               box.pageStart = box.shownChars - 1;
               if (box.shownChars == box.text.length()) {
                  close = true;
               }

               KeyInput.clearKeys();
            }

            if (box.choiceText != null) {
               // Keys 4 and 5 move the selection, clamped to the first and last choice.
               if (KeyInput.isKeyDown(4)) {
                  if (--box.selected < 0) {
                     box.selected = 0;
                  }

                  KeyInput.clearKeys();
               }

               if (KeyInput.isKeyDown(5)) {
                  if (++box.selected >= box.choices.size()) {
                     box.selected = box.choices.size() - 1;
                  }

                  KeyInput.clearKeys();
               }
            }
         }

         if (close) {
            // Closing stores the selection in choiceIndex only for boxes with choices, then lowers
            // both counters.
            if (box.choiceText != null) {
               box.engine.choiceIndex = box.selected;
            }

            box.visible = false;
            --box.engine.blockingCount;
            --box.engine.busyCount;
         }

         ++box.frame;
      }
   }

   /**
    * Paints one frame: active modules, then map-only screen effects, then the poem panel, text
    * box, text panel, black screen and fades, so later layers cover earlier ones. Flash, film
    * bars, black screen and fades advance once per rendered frame rather than per tick.
    */
   public final void render(Graphics graphics) {
      if (!this.drawHidden) {
         for (int i = 0; i < this.modules.length; ++i) {
            if (this.modules[i] != null && this.modules[i].active) {
               this.modules[i].paint(graphics);
            }
         }

         graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         // Each rendered frame of the flash fills the whole screen with the stored colour.
         if (this.flashFrames > 0) {
            --this.flashFrames;
            graphics.setColor(this.flashRed, this.flashGreen, this.flashBlue);
            graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
         }

         if (this.filmMode) {
            this.filmBarSize++;
         } else {
            this.filmBarSize--;
         }

         // The film bar step moves by one per frame, and each bar is three times the step in
         // height.
         this.filmBarSize = DataUtil.clamp(this.filmBarSize, 7);
         if (this.filmBarSize > 0 && this.activeModule == 4) {
            int bar = this.filmBarSize * 3;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, bar);
            graphics.fillRect(0, Config.screenHeight - bar, Config.screenWidth, bar);
         }

         if (this.movieMode && this.activeModule == 4) {
            // Movie bars leave a 96-pixel band; on a 320-pixel-high screen each bar is 112 pixels.
            int bar = (Config.screenHeight - 96) / 2;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Config.screenWidth, bar);
            graphics.fillRect(0, Config.screenHeight - bar, Config.screenWidth, bar);
         }

         if (this.maskMode && this.activeModule == 4) {
            // darken everything outside a square around the player
            graphics.setColor(0);
            Unit player = this.map.findSprite(0);
            // The square is centred 8 pixels into the player's tile, and radius 6 makes it 192
            // pixels wide. Four fills cover its left, right, top and bottom, with sizes written
            // for a 240 by 320 screen, and mask frames 0 to 3 round its corners.
            int centerX = player.pixelX + this.map.offsetX + 8;
            int centerY = player.pixelY + this.map.offsetY + 8;
            int radius = this.maskRadius << 4;
            int top = centerY - radius;
            int minTop = Math.min(0, top);
            int left = centerX - radius;
            int minLeft = Math.min(0, left);
            int right = centerX + radius;
            int maxRight = Math.max(Config.screenWidth, right);
            int bottom = centerY + radius;
            int maxBottom = Math.max(Config.screenHeight, bottom);
            graphics.fillRect(minLeft, minTop, left - minLeft, 320);
            graphics.fillRect(right, minTop, maxRight - right, 320);
            graphics.fillRect(0, minTop, 240, top);
            graphics.fillRect(0, bottom, 240, maxBottom);
            Sprite mask = Assets.getSprite("mask");
            mask.drawFrame(graphics, 0, left, top);
            mask.drawFrame(graphics, 1, right - 16, top);
            mask.drawFrame(graphics, 2, left, bottom - 16);
            mask.drawFrame(graphics, 3, right - 16, bottom - 16);
            graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         }
      }

      // The poem panel paints with 1 every frame, and with 2 only when the canvas pause stage is
      // 2, which is then reset.
      this.poemPanel.paint(graphics, 1);
      if (this.canvas.pauseStage == 2) {
         this.poemPanel.paint(graphics, 2);
         this.canvas.pauseStage = 0;
      }

      TextBox box = this.textBox;
      if (box.visible) {
         // The panel is inset 8 pixels across and 7 down from the box.
         DataUtil.drawPanel(graphics, box.boxX + 8, box.boxY + 7, box.boxWidth - 16, box.boxHeight - 14);
         Sprite face;
         if (box.faceId > 0 && (face = FaceCache.getFace(box.faceId)) != null) {
            // Faces with id up to 10 sit at the left edge and higher ids against the box's right
            // edge, both resting on top of the box.
            face.draw(graphics, box.faceId <= 10 ? 0 : box.boxX + box.boxWidth - face.getWidth(), box.boxY - face.getHeight() + 3);
         }

         int lines = 0;
         int x = box.textX;
         int y = box.textY;
         if (Config.lightText) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(346112);
         }

         // Text is walked from the start up to shownChars each frame; characters before pageStart
         // only update the colour, so a colour opened on an earlier page carries over.
         if (!box.autoClose) {
            int i = 0;
            while (true) {
               pageFull: {
                  if (i < box.shownChars) {
                     char ch = box.text.charAt(i);
                     // '(' and ')' switch the highlight colour
                     if (ch == '(') {
                        if (Config.lightText) {
                           graphics.setColor(16773250);
                        } else {
                           graphics.setColor(5453823);
                        }
                     } else if (ch == ')') {
                        if (Config.lightText) {
                           graphics.setColor(16777215);
                        } else {
                           graphics.setColor(346112);
                        }
                     } else if (ch == '|' && i >= box.pageStart) {
                        x += box.lineWidth;
                     } else if (ch != '"' && i >= box.pageStart) {
                        if (x - box.textX > box.lineWidth - Config.charWidth) {
                           // A second wrap fills the box: shownChars stops just past this
                           // character and revealing ends, so the rest waits for the next confirm.
                           if (++lines >= 2) {
                              box.shownChars = i + 1;
                              box.revealing = false;
                              break pageFull;
                           }

                           x = box.textX;
                           y += Config.lineHeight;
                        }

                        if (!DataUtil.drawSymbol(ch, graphics, x, y + 1)) {
                           DataUtil.drawChar(graphics, ch, x, y, Config.lightText);
                        }

                        x += DataUtil.charWidth(ch);
                     }

                     ++i;
                     continue;
                  }
               }

               // Once revealing is over, the choices, if any, are drawn on the line below the
               // text, left to right with a 4-pixel gap; the selected one is framed by two
               // rectangles.
               if (!box.revealing) {
                  if (box.choiceText != null) {
                     int choiceY = y + Config.lineHeight;
                     int choiceX = box.textX;

                     for (int c = 0; c < box.choices.size(); ++c) {
                        String choice = (String) box.choices.elementAt(c);
                        int width = DataUtil.textWidth(choice);
                        if (c == box.selected) {
                           graphics.setColor(13424363);
                           int color = graphics.getColor();
                           graphics.setColor(15848201);
                           graphics.drawRect(choiceX + 2 - 3, choiceY - 1, width + 6, Config.lineHeight);
                           graphics.setColor(9080070);
                           graphics.drawRect(choiceX + 2 - 2, choiceY, width + 4, Config.lineHeight);
                           graphics.setColor(color);
                        }

                        DataUtil.drawString(graphics, choice, choiceX + 2, choiceY, Config.lightText);
                        if (Config.lightText) {
                           graphics.setColor(16777215);
                        } else {
                           graphics.setColor(346112);
                        }

                        choiceX += width + 4;
                     }
                  }
                  break;
               }

               // While revealing, two more characters show per frame. With length 5 and 4 shown it
               // becomes 6 and is clamped to 5, which ends revealing on the next frame.
               int length = box.text.length();
               if (box.shownChars < length) {
                  box.shownChars += 2;
                  if (box.shownChars >= length) {
                     box.shownChars = length;
                  }
                  break;
               }

               box.revealing = false;
               break;
            }
         } else {
            // Auto-close boxes draw the whole text at once.
            DataUtil.drawText(box.text, box.lineWidth, 0, box.visibleLines, graphics, x, y);
         }

         DataUtil.drawBoxBorder(graphics, box.boxX, box.boxY, box.boxWidth, box.boxHeight, 0, 0);
         // The bobbing marker, offset by frame % 4, appears only when a non-auto box waits for
         // confirm with no choices.
         if (!box.autoClose && !box.revealing && box.choiceText == null) {
            Assets.getSprite("flag").draw(graphics, Config.screenWidth / 2 - 5, Config.screenHeight - 15 + box.frame % 4);
         }
      }

      if (this.textLines != null) {
         this.drawTextLines(graphics);
      }

      if (this.blackTimer > 0) {
         this.drawBlackScreen(graphics);
      }

      // fade out: black columns grow from the left edge of each 16 pixel strip
      if (this.fadeProgress > 0) {
         graphics.setColor(0);
         graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         // Columns are the screen width in 16-pixel strips, rounded up, so 15 for 240. Strip i is
         // (fadeProgress - i) * 4 wide, capped at 16; at step 3, strips 0, 1 and 2 are 12, 8 and 4
         // wide.
         int columns = Config.screenWidth / 16;
         if (Config.screenWidth % 16 != 0) {
            ++columns;
         }

         for (int i = 0; i < columns; ++i) {
            int left = i << 4;
            int width = this.fadeProgress - i << 2;
            if (width > 16) {
               width = 16;
            }

            if (width > 0) {
               graphics.fillRect(left, 0, width, Config.screenHeight);
            }
         }

         // At columns + 5 every strip is full and the counters are lowered. fadeProgress keeps
         // rising afterwards, so the screen stays black until fadein or in.
         if (++this.fadeProgress == columns + 5) {
            --this.blockingCount;
            --this.busyCount;
         }
      }

      // fade in: the black columns shrink towards the right edge
      if (this.fadeProgress < 0) {
         graphics.setColor(0);
         graphics.setClip(0, 0, Config.screenWidth, Config.screenHeight);
         int columns = Config.screenWidth / 16;
         if (Config.screenWidth % 16 != 0) {
            ++columns;
         }

         for (int i = 0; i < columns; ++i) {
            int right = i + 1 << 4;
            // Strip i uncovers (-fadeProgress - i) * 4 pixels from its left, between 0 and 16; at
            // step -1, strip 0 keeps 12 black pixels at its right edge.
            int uncovered = -this.fadeProgress - i << 2;
            if (uncovered > 16) {
               uncovered = 16;
            }

            if (uncovered < 0) {
               uncovered = 0;
            }

            int width = 16 - uncovered;
            if (width > 0) {
               graphics.fillRect(right - width, 0, width, Config.screenHeight);
            }
         }

         // At -columns - 5 the fade ends: the step is reset to 0 and the counters are lowered.
         if (--this.fadeProgress == -columns - 5) {
            this.fadeProgress = 0;
            --this.blockingCount;
            --this.busyCount;
         }
      }
   }

   /**
    * Draws the text command's lines in a bordered panel near the bottom, leaving room below it for
    * two lines plus 28 pixels. All lines share one left edge chosen to centre the widest; on a
    * 240-wide screen with textWidth 100 they start at 15 + (210 - 100) / 2 = 70.
    */
   private void drawTextLines(Graphics graphics) {
      if (Config.lightText) {
         graphics.setColor(16777215);
      } else {
         graphics.setColor(346112);
      }

      int width = Config.screenWidth;
      int inner = width - 30;
      int height = Config.lineHeight * (this.textLines.length - 1) + 28;
      int top = Config.screenHeight - height - ((Config.lineHeight << 1) + 28);
      int textTop = top + 14;

      DataUtil.drawPanel(graphics, 8, top + 7, width - 16, height - 14);

      for (int i = 1; i < this.textLines.length; ++i) {
         DataUtil.drawString(graphics, this.textLines[i], 15 + (inner - this.textWidth) / 2, textTop + (i - 1) * Config.lineHeight, Config.lightText);
      }

      DataUtil.drawBoxBorder(graphics, 0, top, width, height, 0, 0);
   }

   /**
    * Fills the screen black, draws the image if there is one and the centred lines of the black
    * command, and counts blackTimer down once per rendered frame.
    */
   private void drawBlackScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
      if (this.imageName != null) {
         Sprite image = Assets.getSprite(this.imageName);
         int x = (Config.screenWidth - image.getWidth()) / 2;
         int y = (Config.screenHeight - image.getHeight()) / 2;
         image.draw(graphics, x + this.imageX, y + this.imageY);
      }

      if (Config.lightText) {
         graphics.setColor(16777215);
      } else {
         graphics.setColor(346112);
      }

      // The block's height is measured with lineHeight to centre it vertically, while consecutive
      // lines are spaced fontHeight + 5 apart.
      int height = Config.lineHeight * (this.blackText.length - 2);

      for (int i = 2; i < this.blackText.length; ++i) {
         DataUtil.drawText(this.blackText[i], 999, 0, 0, graphics, (Config.screenWidth - DataUtil.textWidth(this.blackText[i])) / 2,
               (Config.screenHeight - height) / 2 + (i - 2) * (Config.fontHeight + 5) - 3);
      }

      // When the frames run out, the counters raised by black are lowered and the text is
      // released.
      if (--this.blackTimer <= 0) {
         --this.blockingCount;
         --this.busyCount;
         this.blackText = null;
      }
   }

   /**
    * Raises a party member's level, stat(0, 0), and teaches the skills reached. Mode 0 adds
    * amount, and mode 1 sets the level to amount but never lowers it; both cap at the table's
    * maximum. With announce, the results are put at the front of the queue as say lines.
    */
   private void levelUpPlayer(int mode, int amount, int playerId, boolean announce) {
      Fighter fighter = null;
      for (int i = 0; i < this.players.size(); ++i) {
         Fighter candidate = (Fighter) this.players.elementAt(i);
         if (candidate.id == playerId) {
            fighter = candidate;
            break;
         }
      }

      if (fighter == null) {
         return;
      }

      int level = fighter.getStat(0, 0);
      int target = 0;
      int gained = 0;
      int[] table = GameData.growthTables[fighter.id - 1];
      // The maximum level is the start level plus one level per 8 entries after the first, minus
      // 1; table[0] 1 with 81 entries gives 1 + 10 - 1 = 10.
      int maxLevel = table[0] + (table.length - 1) / 8 - 1;
      switch (mode) {
         case 0: {
            int next = amount + level;
            // Mode 0 from level 8 with amount 5 and maximum 10 gives target 10 and gained 2.
            target = next >= maxLevel ? maxLevel : next;
            gained = target - level;
            break;
         }
         case 1: {
            int next = amount >= maxLevel ? maxLevel : amount;
            gained = next - level;
            if (gained <= 0) {
               // Mode 1 returns early, with no message, when the target is not above the current
               // level.
               return;
            }
            target = next;
            break;
         }
         default:
            break;
      }

      if (target <= maxLevel) {
         Vector learned = new Vector();
         fighter.levelUpTo(target, learned);
         for (int i = 0; i < learned.size(); ++i) {
            this.learnSkill(fighter.id, true, ((Integer) learned.elementAt(i)).intValue());
         }

         if (announce && gained > 0) {
            StringBuffer buffer = new StringBuffer();
            // Parts in parentheses are drawn in the highlight colour, and '|' breaks lines in the
            // text box.
            buffer.append(fighter.name).append("(等级提升").append(gained).append("级)|");
            for (int i = 0; i < learned.size(); ++i) {
               Item skill = Assets.getItem(((Integer) learned.elementAt(i)).intValue());
               buffer.append("领悟").append(skill.name).append(")|");
            }
            this.queueLines(new String[]{"say", "-1", "0", buffer.toString()}, true);
         }
      }

      if (target >= maxLevel && announce) {
         // Both messages are prepended and this one is queued last, so it appears before the level
         // summary.
         this.queueLines(new String[]{"say", "-1", "0", "已经升级到满级"}, true);
      }
   }

   /**
    * Adds amount to money and returns the index of the limit flag that capped it, or -1. Only a
    * positive amount with useLimit set and flag group 1 enabled is checked: findFlag chooses a
    * limit for the new total, and the total becomes that limit's value. With prompt set, a kind 1
    * payment prompt starts with the flag index and the amount cut off, which state 7 adds back
    * once paid.
    */
   public final int addMoney(int amount, boolean useLimit, boolean prompt) {
      int current = this.money;
      int limitIndex = -1;
      int total = current + amount;
      if (useLimit && amount > 0 && FlagStore.isGroupEnabled((byte) 1) && (limitIndex = FlagStore.findFlag(1, -1, total, 2)) != -1) {
         int capped = FlagStore.getFlagValue(1, limitIndex);
         if (prompt) {
            this.startPrompt(1, new int[]{limitIndex, total - capped});
         }
         total = capped;
      }

      this.money = total;
      return limitIndex;
   }

   /**
    * True when no payment prompt is running.
    */
   public final boolean isIdle() {
      if (this.promptState <= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Starts the payment prompt at state 1 and raises both counters; tick advances it as the text
    * box finishes and lowers them at the end. The args array is stored as given.
    */
   public final void startPrompt(int kind, int[] args) {
      this.promptState = 1;
      this.promptKind = kind;
      this.promptArgs = args;
      this.promptDone = false;
      ++this.blockingCount;
      ++this.busyCount;
   }

   /**
    * Reads limitValue from the limit record, falling back to limit0 and then limit1; an empty text
    * counts as missing. When the main record was empty and a backup held a value, all records are
    * rewritten with it. If none holds a value, limitValue is 0.
    */
   private void loadLimit() {
      String value;
      boolean missing;
      // fall back to the backup records when the main one is empty
      if (missing = (value = DataUtil.readText("limit")).equals("")) {
         for (int i = 0; i < limitSlots && (value = DataUtil.readText("limit" + i)).equals(""); ++i) {
         }
      }

      if (value.equals("")) {
         limitValue = 0;
         return;
      }

      limitValue = Integer.parseInt(value);
      if (missing) {
         saveLimit();
      }
   }

   /**
    * Writes limitValue to the main record, then to the backups in order, stopping after the second
    * backup write that succeeds.
    */
   private static void saveLimit() {
      DataUtil.setInt("limit", limitValue);
      boolean savedOne = false;

      for (int i = 0; i < limitSlots; ++i) {
         boolean saved;
         if ((saved = DataUtil.setInt("limit" + i, limitValue)) && !savedOne) {
            savedOne = true;
         } else if (saved) {
            return;
         }
      }
   }

   /**
    * Drops all queued script lines.
    */
   public final void clearQueue() {
      this.commandQueue.clear();
   }
}
