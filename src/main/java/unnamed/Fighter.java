/*
 * Models one combatant in battle: its numbers, its timed buffs and its on-screen animation. Each
 * stat row built by the constructor holds five ints, {value, 0, 100, value, 0}. Column 3 is kept
 * as (column 0 + column 1) * column 2 / 100 and serves as the effective value. Rows 2 and 4 give
 * the caps for current HP (row 3) and current MP (row 5). Hits, moves, items and equipment change
 * these rows and record hpChange/mpChange. startAction and a per-frame updateAction step through a
 * small animation state machine, and draw reads that state to place the sprite and the damage
 * popups. write/read save and restore the rows, skills, equipment and fallen flag, and levelUpTo
 * grows stats from GameData.growthTables and learnTables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
   public int id;
   public String name;
   public int fighterIndex;
   public String title;
   private int[][] statTable = new int[19][];
   /**
    * Each row is {mode, amount, turns left}. getBoostedStat uses the row only while turns left is
    * above zero.
    */
   private int[][] effectTable = new int[19][3];
   public short[] equipment = new short[5];
   public short[] skillIds;
   public short[] passives;
   public int hp;
   public boolean enemy;
   public int speed;
   public int mp;
   public boolean visible = true;
   public boolean fallen;
   public boolean active = true;
   public boolean ready;
   public int hpChange;
   public int mpChange;
   public int posX;
   public int posY;
   public int shake;
   public int frame;
   public byte subMenu;
   public int animState = 0;
   public int dispX;
   public int dispY;
   public int hitCount;
   public int missCount;
   public int animStep;
   public int shakeAmount;
   private boolean showingMp;
   private int blinkCount;
   private int popupOffsetY;
   private int actionState;
   private int actionStep;
   /**
    * These offset tables are read one entry per updateAction or draw frame. Their lengths set how
    * long each animation lasts.
    */
   private static byte[] idleOffsets = new byte[]{3, -2, 2, -1, 1, 0, 0, 0, 0};
   private static byte[] moveOffsets = new byte[]{1, -1, 1, -1, 1, -1, 0};
   private static byte[] hitOffsets = new byte[]{0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0, 0, 0};
   private static byte[] flashOffsets = new byte[]{0, -4, -2, -1, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0};

   private Fighter() {
   }

   public Fighter(int idx, boolean isEnemy) {
      FighterDef def = Assets.getFighter(idx);
      this.id = def.values[0];
      this.name = "fighter_" + this.id;
      this.enemy = isEnemy;
      this.speed = def.values[1];
      this.fighterIndex = idx;
      this.title = def.title;

      this.statTable = new int[19][];
      // values[0] and values[1] are the id and speed, so stat row i - 2 takes values[i].
      for(int i = 2; i < def.values.length; ++i) {
         this.statTable[i - 2] = new int[]{def.values[i], 0, 100, def.values[i], 0};
      }
      
      if(!isEnemy) {
         int level = this.getStat(0, 0);
         int[] growth = GameData.growthTables[this.fighterIndex - 1];
         // A growth table holds its first level in slot 0, followed by 8 ints per level. Shift
         // binds looser than minus, so with growth[0] = 1 and level 3 this reads growth[(2 << 3) +
         // 1] = growth[17].
         this.setStat(1, 0, growth[(level - growth[0] << 3) + 1], true);
      }
      
      if(def.skillIds != null) {
         // Enemies keep an array exactly as long as their definition. Allies get 24 slots so that
         // skills learned later have room.
         this.skillIds = isEnemy ? new short[def.skillIds.length] : new short[24];
         for(int i = 0; i < def.skillIds.length; ++i) {
            this.skillIds[i] = def.skillIds[i];
         }
      } else {
         this.skillIds = new short[24];
      }

      this.passives = def.passives;
   }

   /**
    * reset clears every timer at once. Otherwise each running timer counts down by one and stops
    * at zero.
    */
   public final void tickEffects(boolean reset) {
      for(int i = 0; i < this.effectTable.length; ++i) {
         if(reset) {
            this.effectTable[i][2] = 0;
         } else if(this.effectTable[i][2] > 0) {
            --this.effectTable[i][2];
         }
      }
   }

   public final int getStat(int type, int index) {
      return this.statTable[type][index];
   }

   /**
    * overwrite replaces the cell. Otherwise value is added to it, so a negative value subtracts.
    */
   public final void setStat(int type, int index, int value, boolean overwrite) {
      if(overwrite) {
         this.statTable[type][index] = value;
      } else {
         this.statTable[type][index] += value;
      }
   }

   /**
    * The stream layout must match read exactly: every stat row, then skills, then equipment, then
    * fallen.
    */
   public final void write(DataOutputStream stream) {
      try {
         for(int i = 0; i < this.statTable.length; ++i) {
            DataUtil.writeInts(stream, this.statTable[i]);
         }
         DataUtil.writeShorts(stream, this.skillIds);
         DataUtil.writeShorts(stream, this.equipment);
         stream.writeBoolean(this.fallen);
      } catch (Exception e) {
         // Any I/O failure is rethrown unchecked, and the cause is not kept.
         throw new RuntimeException();
      }
   }

   public final void read(DataInputStream stream) {
      try {
         for(int i = 0; i < this.statTable.length; ++i) {
            this.statTable[i] = DataUtil.readInts(stream);
         }
         this.skillIds = DataUtil.readShorts(stream);
         this.equipment = DataUtil.readShorts(stream);
         this.fallen = stream.readBoolean();
      } catch (Exception e) {
         throw new RuntimeException();
      }
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.shake = 0;
      this.frame = 0;
      this.popupOffsetY = 0;
   }

   // 基础值加上生效中的增益(固定值或百分比)
   public final int getBoostedStat(int type) {
      // Mode 1 adds a flat amount; any other mode scales by a percent. For example, base 40 with
      // amount 25 gives 40 + 25 = 65 in mode 1 and 40 * 125 / 100 = 50 otherwise.
      int value = this.statTable[type][3];
      if(this.effectTable[type][2] > 0) {
         if(this.effectTable[type][0] == 1) {
            value += this.effectTable[type][1];
         } else {
            value = value * (100 + this.effectTable[type][1]) / 100;
         }
      }
      
      return value;
   }

   public final void startAction(int state) {
      this.actionState = state;
      this.actionStep = 0;
      this.shake = 0;
      this.frame = 0;
      this.showingMp = false;
   }

   public final void applyHit(Fighter attacker, int factor) {
      // Damage is the attacker's boosted row 6 minus this fighter's boosted row 8. A result of 3
      // or less is dropped to 0.
      int damage = attacker.getBoostedStat(6);
      damage -= this.getBoostedStat(8);
      if(damage <= 3) {
         damage = 0;
      }
      // For example, 20 - 12 = 8 with factor 2 gives -16. A negative factor would turn this into
      // healing, so positive values are cut to 0.
      int delta = -(damage * factor);
      if(delta > 0) {
         delta = 0;
      }
      // A random extra from DataUtil.randomInt(3) + 1 is always subtracted, so even a blocked hit
      // still removes a little HP.
      int newHp = delta - (DataUtil.randomInt(3) + 1);
      newHp = DataUtil.clamp(newHp + this.getStat(3, 0), this.getStat(2, 3));
      // hpChange is measured after clamping, so it shows the change actually applied and not the
      // raw damage.
      this.hpChange = newHp - this.getStat(3, 0);
      this.setStat(3, 0, newHp, true);
      this.mpChange = 0;
   }

   public final void applyMove(Fighter caster, Item skill) {
      int value = 0;
      short amount = skill.attrs[5];
      if(amount != 0) {
         // Moves between fighters on the same side restore HP. Against the other side they do
         // damage.
         if(caster.enemy == this.enemy) {
            if(skill.attrs[4] == 1) {
               value = amount;
            } else {
               value = this.getStat(2, 3) * amount / 100;
            }

            // Same fallen-clearing rule as applyEffect, offset by 20 in type.
            if(((skill.type - 20) % 4) > 1) {
               this.fallen = false;
            }
         } else if(skill.attrs[4] == 1) {
            value = -amount;
         } else {
            // For example, caster power 100, amount 120 and defense 30 give (20 + 50) * 120 / 100
            // = 84, then 84 - 30 = 54, halved to 27, for a value of -27.
            value = -((caster.getBoostedStat(6) / 5 + 50) * amount / 100 - this.getBoostedStat(8)) / 2;
            // Results weaker than a 3-point hit are replaced with a small random hit, so hostile
            // moves always cost something.
            if(value > -3) {
               value = -(DataUtil.randomInt(3) + 1);
            }
         }

         value = DataUtil.clamp(value + this.getStat(3, 0), this.getStat(2, 3));
         this.hpChange = value - this.getStat(3, 0);
         this.setStat(3, 0, value, true);
      } else {
         this.hpChange = 0;
      }

      int mpAmount = skill.attrs[7];
      if(mpAmount != 0) {
         // MP amounts are flipped for opposite sides, so the same move drains a foe but restores
         // an ally.
         if(caster.enemy != this.enemy) {
            mpAmount = -mpAmount;
         }

         if(skill.attrs[6] == 1) {
            value = DataUtil.clamp(this.getStat(5, 0) + mpAmount, this.getStat(4, 3));
         } else {
            int maxMp = this.getStat(4, 3);
            value = DataUtil.clamp(this.getStat(5, 0) + maxMp * mpAmount / 100, maxMp);
         }

         this.mpChange = value - this.getStat(5, 0);
         this.setStat(5, 0, value, true);
      } else {
         this.mpChange = 0;
      }

      // 每4个值一组: 属性下标 + 3项效果数据
      for(int i = 0; skill.effectList != null && i < skill.effectList.length; i += 4) {
         for(int j = 0; j < 3; ++j) {
            this.effectTable[skill.effectList[i]][j] = skill.effectList[i + j + 1];
         }
      }

      // Row 10 column 4, once nonzero, is kept equal to the current boosted row 10. It therefore
      // follows the buff that was just applied.
      if(this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getBoostedStat(10), true);
      }

   }

   /**
    * Returns true if fallen, HP, MP or any timed effect changed. The stat pairs from index 6 do not
    * count toward the result.
    */
   public final boolean applyEffect(Item item) {
      boolean changed = false;
      // Item types whose type % 4 is 2 or 3 clear fallen.
      if((item.type % 4) > 1) {
         this.fallen = false;
         changed = true;
      }

      short amount;
      int value;
      if((amount = item.attrs[3]) != 0) {
         // attrs[2] == 1 means a flat HP amount, and any other value means a percent of the HP
         // cap. attrs[4] and attrs[5] follow the same pattern for MP.
         if(item.attrs[2] == 1) {
            value = DataUtil.clamp(this.getStat(3, 0) + amount, this.getStat(2, 3));
         } else {
            int maxHp = this.getStat(2, 3);
            value = DataUtil.clamp(this.getStat(3, 0) + maxHp * amount / 100, maxHp);
         }

         this.hpChange = value - this.getStat(3, 0);
         if(this.hpChange != 0) {
            changed = true;
         }

         this.setStat(3, 0, value, true);
      } else {
         this.hpChange = 0;
      }

      if((amount = item.attrs[5]) != 0) {
         if(item.attrs[4] == 1) {
            value = DataUtil.clamp(this.getStat(5, 0) + amount, this.getStat(4, 3));
         } else {
            int maxMp = this.getStat(4, 3);
            value = DataUtil.clamp(this.getStat(5, 0) + maxMp * amount / 100, maxMp);
         }

         this.mpChange = value - this.getStat(5, 0);
         if(this.mpChange != 0) {
            changed = true;
         }

         this.setStat(5, 0, value, true);
      } else {
         this.mpChange = 0;
      }
      
      // 其余参数每两个一组: 属性下标 + 增量, 随后重算该属性的最终值
      for(int i = 6; i < item.attrs.length; i += 2) {
         this.setStat(item.attrs[i], 0, item.attrs[i + 1], false);
         // After the delta is added to column 0, column 3 is rebuilt. For example, base 30 + 0 at
         // 100% gives 30.
         this.setStat(item.attrs[i], 3, (this.getStat(item.attrs[i], 0) + this.getStat(item.attrs[i], 1)) * this.getStat(item.attrs[i], 2) / 100, true);
      }

      for(int i = 0; item.effectList != null && i < item.effectList.length; i += 4) {
         for(int j = 0; j < 3; ++j) {
            // Any effect entry counts as a change, even when it writes the same values already
            // present.
            changed = true;
            this.effectTable[item.effectList[i]][j] = item.effectList[i + j + 1];
         }
      }

      if(this.getStat(10, 4) != 0) {
         this.setStat(10, 4, this.getBoostedStat(10), true);
      }

      return changed;
   }

   /**
    * equip true puts the item on and false takes it off. The slot is type - 10.
    */
   public final void equipItem(Item item, boolean equip) {
      byte sign = -1;
      
      // 装备前先卸下同一栏位的旧装备
      if(equip) {
         // Taking off the current slot occupant first keeps its stat bonuses from piling up with
         // the new item's.
         if(this.equipment[item.type - 10] > 0) {
            this.equipItem(Assets.getItem(this.equipment[item.type - 10]), false);
         }
         sign = 1;
      }
      item.equipped += sign;
      // The slot holds the sum of sign * amount. Equipping adds item.amount and removing subtracts
      // it, which returns the slot to 0 when the amounts match.
      this.equipment[item.type - 10] += sign * item.amount;

      short[] args = item.attrs;

      // From index 3 on, attrs come in threes: {stat row, column, delta}. Removal applies each
      // delta negated before the effective value is rebuilt.
      for(int i = 3; args != null && i < args.length; i += 3) {
         this.setStat(args[i], args[i + 1], args[i + 2] * sign, false);
         this.setStat(args[i], 3, (this.getStat(args[i], 0) + this.getStat(args[i], 1)) * this.getStat(args[i], 2) / 100, true);
      }

      // Removing gear can lower the HP or MP caps, so current values are cut back down to the new
      // caps.
      if(this.getStat(3, 0) > this.getStat(2, 3)) {
         this.setStat(3, 0, this.getStat(2, 3), true);
      }

      if(this.getStat(5, 0) > this.getStat(4, 3)) {
         this.setStat(5, 0, this.getStat(4, 3), true);
      }
   }

   /**
    * Called once per frame. It returns true once the fighter is back in state 0. State 1 is a
    * short shake, 2 a move wobble, 3 a lunge, 4 the miss display and 5 the number popup. Enemies
    * mirror the horizontal offsets.
    */
   public final boolean updateAction() {
      switch(this.actionState) {
      case 0:
         this.shake = 0;
         this.frame = 0;
         break;
      case 1:
         if(this.actionStep < idleOffsets.length) {
            this.shake = idleOffsets[this.actionStep];
            if(this.enemy) {
               this.shake = -this.shake;
            }
            this.frame = 0;
         } else {
            this.startAction(0);
         }
         break;
      case 2:
         if(this.actionStep < moveOffsets.length) {
            this.shake = moveOffsets[this.actionStep];
            if(this.enemy) {
               this.shake = -this.shake;
            }
            this.frame = 0;
         } else {
            this.startAction(0);
         }
         break;
      case 3:
         if(this.actionStep < 12) {
            // The lunge waits for steps 0 to 3, then holds a 26-pixel offset until step 12.
            if(this.actionStep > 3) {
               this.shake = 26;
               if(this.enemy) {
                  this.shake = -this.shake;
               }
            } else {
               this.shake = 0;
            }
            this.frame = 0;
         } else {
            this.startAction(0);
         }
         break;
      case 4:
         if(this.actionStep < 7) {
            this.shake = 0;
            this.frame = 0;
         } else {
            this.startAction(0);
         }
         break;
      case 5:
         if(this.actionStep < hitOffsets.length) {
            // If the HP change is zero, the popup shows MP from the start.
            if(this.hpChange == 0 && this.actionStep == 0) {
               this.showingMp = true;
            }
            this.popupOffsetY = hitOffsets[this.actionStep];
         } else if(this.showingMp || this.mpChange == 0) {
            this.startAction(0);
         } else {
            this.showingMp = true;
            this.actionStep = 0;
         }
      }

      // The step advances after the switch, so a state set by startAction here begins counting at
      // 1 on the next call.
      ++this.actionStep;
      return this.actionState == 0;
   }

   public final void draw(Graphics g) {
      // A hidden enemy blinks out. On its first eight draws, the 3rd and 6th are skipped, and
      // after that it is no longer drawn.
      if(!this.visible && this.enemy) {
         if(this.blinkCount > 7) {
            return;
         }
         ++this.blinkCount;
         if(this.blinkCount % 3 == 0) {
            return;
         }
      }

      int y = this.enemy ? 0 : 5;
      Sprite sprite = Assets.getSprite(this.name);
      int width = sprite.getWidth();
      int height = sprite.getHeight();
      byte frameIndex;
      // A nonzero animState draws at dispX/dispY instead of posX/posY. For an enemy in animState
      // 1, each frame shifts dispX by flashOffsets and shows frame 1 during steps 4 to 7.
      if(this.animState != 0) {
         frameIndex = 0;
         if(this.animState == 1 && this.enemy) {
            byte flash = this.animStep < flashOffsets.length ? flashOffsets[this.animStep] : 0;
            if(this.animStep > 7 || this.animStep <= 3) {
               frameIndex = 0;
            } else {
               frameIndex = 1;
            }

            this.dispX -= flash;
            ++this.animStep;
         }

         drawSprite(sprite, g, frameIndex, this.dispX + this.shake - width / 2, this.dispY + y - height);
      } else {
         this.dispX = 0;
         this.dispY = 0;
         if(!this.enemy && this.fallen) {
            drawSprite(sprite, g, 2, this.posX + this.shake - width / 2, this.posY + y - height);
         } else {
            // shakeAmount fades by 2 each frame. It pushes enemies right and allies left until it
            // reaches 0.
            this.shakeAmount -= 2;
            if(this.shakeAmount < 0) {
               this.shakeAmount = 0;
            }

            if(this.enemy) {
               drawSprite(sprite, g, 0, this.posX + this.shake - width / 2 + this.shakeAmount, this.posY + y - height);
            } else {
               frameIndex = (byte)((this.actionState == 1 || this.actionState == 2) ? 1 : 0);
               drawSprite(sprite, g, frameIndex, this.posX + this.shake - width / 2 - this.shakeAmount, this.posY + y - height);
            }
         }
      }

      // The clip is reset to the full screen so the popups can draw outside the sprite's area.
      g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
      Sprite miss;
      if(this.actionState == 4 && (miss = Assets.getSprite("miss")) != null) {
         miss.draw(g, this.posX - miss.getWidth() / 2, this.posY + this.popupOffsetY - 7 - miss.getHeight());
      }

      if(this.actionState == 5 && (this.hpChange != 0 || this.mpChange != 0)) {
         Sprite numbers;
         if(!this.showingMp) {
            numbers = Assets.getSprite(this.hpChange > 0 ? "addhp" : "subhp");
            DataUtil.drawNumber(this.hpChange, 1, numbers, g, this.posX, this.posY + this.popupOffsetY - 7);
         } else {
            numbers = Assets.getSprite(this.mpChange > 0 ? "addmp" : "submp");
            DataUtil.drawNumber(this.mpChange, 1, numbers, g, this.posX, this.posY + this.popupOffsetY - 7);
         }

      }
   }

   private static void drawSprite(Sprite sprite, Graphics g, int frame, int x, int y) {
      sprite.drawFrame(g, frame, x, y);
   }

   // 升级到目标等级, 把新学会的技能加入列表
   public final boolean levelUpTo(int targetLevel, Vector learned) {
      int current = this.getStat(0, 0);
      if(targetLevel < current) {
         return false;
      } else {
         int steps = targetLevel - current;
         int level = current;

         for(int step = 0; step < steps; ++step) {
            ++level;
            int[] growth = GameData.growthTables[this.fighterIndex - 1];
            int base = (level - growth[0] << 3) + 1;
            this.setStat(0, 0, level, true);
            // The modulo uses row 1's column 0 before it is replaced on the next line, so the
            // column 4 value is carried over against the old value.
            this.setStat(1, 4, this.getStat(1, 4) % this.getStat(1, 0), true);
            this.setStat(1, 0, growth[base], true);
            this.setStat(2, 0, growth[base + 1], false);
            this.setStat(4, 0, growth[base + 2], false);
            this.setStat(6, 0, growth[base + 3], false);
            this.setStat(7, 0, growth[base + 4], false);
            this.setStat(8, 0, growth[base + 5], false);
            this.setStat(12, 0, growth[base + 6], false);
            this.setStat(10, 0, growth[base + 7], false);

            // Effective values are rebuilt for rows 2 and up after the growth deltas are added to
            // column 0.
            for(int type = 2; type < this.statTable.length; ++type) {
               int[] stat = this.statTable[type];
               stat[3] = (stat[0] + stat[1]) * stat[2] / 100;
            }

            this.setStat(3, 0, this.getStat(2, 3), true);
            this.setStat(5, 0, this.getStat(4, 3), true);
            this.fallen = false;
            short[] learnTable = GameData.learnTables[this.fighterIndex];
            int newLevel = this.getStat(0, 0);

            // The learn table is made of {level, item id} pairs. Entries at exactly the new level
            // are always reported. Entries from earlier levels are reported only when item.amount
            // is not yet in skillIds.
            for(int i = 0; i < learnTable.length; i += 2) {
               if(learnTable[i] <= newLevel) {
                  Item item = Assets.getItem(learnTable[i + 1]);
                  boolean add = false;
                  if(learnTable[i] == newLevel) {
                     add = true;
                  } else if(learnTable[i] < newLevel) {
                     int skillId = item.amount;
                     int found = -1;

                     for(int j = 0; j < this.skillIds.length; ++j) {
                        if(this.skillIds[j] == skillId) {
                           found = j;
                           break;
                        }
                     }

                     add = found == -1;
                  }

                  if(add) {
                     learned.addElement(new Integer(item.amount));
                  }
               }
            }
         }

         return true;
      }
   }
}
