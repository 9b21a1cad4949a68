/*
 * Runs the in-game pause menu as a stack of MenuList levels over twelve Vector-backed lists; each
 * row of the short[][] table configures the list at the same position. update reads the type of
 * the top level each tick, handles its keys and confirmations, and refills the vectors the next
 * level will show. Those confirmations cover equipping, using items and skills, saving and
 * loading, volume and exit. paint clears the view and passes the scene to MenuList.paint, while
 * the per-type drawing lives in paintLevel, paintItem and paintItemOverlay. setActive(true) loads
 * the sprites those paint methods look up by name and builds the mission log text, and
 * setActive(false) releases them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * In-game menu scene made of nested MenuList levels. The type of the current level (0 to 11)
 * selects the input handling in update and the drawing in paintLevel, paintItem and
 * paintItemOverlay.
 */
public final class DialogModule extends BaseScene {
    /**
     * Copies of the view size taken at construction. Most frames, fills and clip resets use these,
     * but the help page (type 11) works in full canvas size instead.
     */
    private int screenWidth = Config.viewWidth;
    private int screenHeight = Config.viewHeight;
    /**
     * The twelve Vectors are handed to MenuList in this order, which is the list type number used
     * everywhere: tabs 0, equipSlots 1, bagItems 2, skillItems 3, filteredItems 4, filteredActors
     * 5, confirmOptions 6, noneList 7, archiveOptions 8, archiveSlotOptions 9, volumeOptions 10,
     * emptyOptions 11.
     */
    private Vector tabs = new Vector();
    private Vector noneList = new Vector();
    private Vector equipSlots = new Vector();
    private Vector bagItems = new Vector();
    private Vector skillItems = new Vector();
    private Vector filteredItems = new Vector();
    private Vector filteredActors = new Vector();
    private Vector confirmOptions = new Vector();
    private Vector archiveOptions = new Vector();
    private Vector archiveSlotOptions = new Vector();
    /**
     * Formatted times of save slots 1 to 3, stored at positions 0 to 2. They are refreshed when
     * the save or load tab is confirmed and after a save that returns null, and paintItemOverlay
     * draws them beside the slot rows.
     */
    private String[] archiveNames = new String[3];
    private Vector volumeOptions = new Vector();
    private Vector emptyOptions = new Vector();
    /**
     * detailIndex, actorIndex and skillActorIndex are party positions for the detail page (type
     * 7), the equipment pages (types 1 and 4) and the skill page and caster (types 3 and 5).
     * itemTab picks the itemTabs row for the bag, from 0 to itemTabs.length - 1. All four wrap
     * around in update.
     */
    private int detailIndex;
    private int actorIndex;
    private int itemTab;
    private int skillActorIndex;
    /**
     * Tab list rows: (viewHeight - 40) / 18, capped at 9. A 208-pixel view gives 168 / 18 = 9, and
     * a 160-pixel view gives 120 / 18 = 6.
     */
    private short listRows = (short) ((Config.viewHeight - 40) / 18 >= 9 ? 9 : (short) (Config.viewHeight - 40) / 18);
    private short tabListWidth = 33;
    /**
     * Rows in the skill and filtered-item lists. With screenHeight 208 and lineHeight 16 this is
     * (208 - 32 - 90) / 16 = 5. paintLevel draws its divider line below this many rows.
     */
    private short panelRows = (short)((screenHeight - (Config.lineHeight * 2) - 90) / Config.lineHeight);
    /**
     * Bag rows use a margin 5 pixels smaller: (208 - 32 - 85) / 16 = 5 with the same numbers.
     */
    private short bagRows = (short)((screenHeight - (Config.lineHeight * 2) - 85) / Config.lineHeight);
    /**
     * One row per equipment slot; loadEquipSlots always supplies exactly three entries.
     */
    private short slotRows = 3;
    private MenuList menu;

    public DialogModule(StoryEngine game){
        super(game);
        // The second column of each table row carries the row counts above (listRows, slotRows,
        // bagRows, panelRows). The first column carries tabListWidth for the tab list, which
        // paintLevel also uses as the width of its tab frame.
        menu = new MenuList(new Vector[]{
                this.tabs,
                this.equipSlots,
                this.bagItems,
                this.skillItems,
                this.filteredItems,
                this.filteredActors,
                this.confirmOptions,
                this.noneList,
                this.archiveOptions,
                this.archiveSlotOptions,
                this.volumeOptions,
                this.emptyOptions,
                            },
            new short[][] {
            {this.tabListWidth,  this.listRows ,         0, 1, 1, 4, 9},
            {152,  this.slotRows, 2, 1, 0, -1,-1},
            { 152, this.bagRows, 2, 1, 0, -1,-1},
            {152, this.panelRows, 2, 1, 0, -1,-1},
            {152, this.panelRows, 2, 0, 0, -1,-1},
            {119,3, 0, 0, 0, -1,-1},
            {48,2, 0, 0, 1, -1,-1},
            {48, 1 , 0, 0, 1, -1,-1},
            {0,1, 0, 0, 0, -1,-1},
            {104, 3 , 0, 1, 0, -1,-1},
            {48, 3, 0, 1, 1, -1,-1},
            { 48, 1, 0, 0, 1, -1 ,-1}
            });
        // The int array gives the list type each tab opens. Save and load both open the slot list
        // (9), and exit opens the confirm list (6). update, paintLevel, paintItem and
        // paintItemOverlay all key their behaviour on these types.
        DataUtil.fillMenu(this.tabs, tabNames, null, new int[]{
           8, 7, 1, 3, 2, 9,9, 10, 11, 6
                       });
        // Two entries. update treats row 0 as confirming the pending action and any other row as
        // stepping back.
        DataUtil.fillMenu(this.confirmOptions, new String[]{"\u786e\u5b9a","\u53d6\u6d88"}, null, null);
        // One blank row for the detail page. paintLevel draws the whole page for type 7, and
        // update only reads the left and right keys there.
        DataUtil.fillMenu(this.noneList, new String[]{""}, null, new int[]{
             -1
                        });
        // The mission log and help pages derive their text margins from this: textX = 5 + 6 = 11
        // and textY = 5 + 2 = 7.
        this.menu.frameRadius = 5;
        // Three save slots, each opening the confirm list (6). update turns row i into archiveSlot
        // i + 1, so slots map to timestamps[1] to timestamps[3].
        DataUtil.fillMenu(this.archiveSlotOptions, new String[]{"\u5b58\u6863\u4e00","\u5b58\u6863\u4e8c","\u5b58\u6863\u4e09"}, null, new int[]{
             6,6,
                                                                                                                                     6
                        });
        // Row i sets volume i * 33 in update.
        DataUtil.fillMenu(this.volumeOptions, new String[]{"关闭", "较小", "较大"}, null, null);
        // One blank row for the help page (type 11), which paintLevel draws as a scrolling text
        // panel.
        DataUtil.fillMenu(this.emptyOptions, new String[]{""}, null, new int[]{
             -1
                        });
        this.active = false;
    }

    /**
     * true resets the menu, clamps the stored party indices, loads the fifteen named sprites and
     * builds the mission log text. false clears keys, unloads the same fifteen names and drops the
     * text. Both paths reset animTick.
     */
    public final void setActive(boolean shown) {
        if (shown) {
            menu.reset();
            // Clamps the stored party indices in case members left since the last visit. The
            // detail, equipment and skill pages all index engine.players with them.
            int count = this.engine.players.size();
            // Only the upper bound is checked. With an empty party all three indices become -1.
            if (this.detailIndex >= count) {
                this.detailIndex = count - 1;
            }

            if (this.actorIndex >= count) {
                this.actorIndex = count - 1;
            }

            if (this.skillActorIndex >= count) {
                this.skillActorIndex = count - 1;
            }

            // paint recomputes compact every frame from the current list type.
            menu.compact = true;
            // Each sprite name loaded here is fetched by name in the paint methods and released
            // again in the else branch.
            Assets.loadTiles("/other/29.png", "mainflag", 28, 14);
            Assets.loadImage("/other/28.png", "mainback");
            Assets.loadStrip("/other/51.png", "itemface", 6);
            Assets.loadTiles("/other/31.png", "statebar", 65, 8);
            Assets.loadImage("/other/35.png", "faceback");
            Assets.loadTiles("/other/39.png", "mainfont", 34, 20);
            Assets.loadStrip("/other/30.png", "udarrow", 2);
            Assets.loadImage("/other/53.png", "goodborder");
            Assets.loadStrip("/other/41.png", "statenum", 11);
            Assets.loadTiles("/other/21.png", "menuflag", 16, 16);
            Assets.loadTiles("/other/22.png", "property", 39, 17);
            Assets.loadStrip("/other/33.png", "menuselect", 2);
            Assets.loadStrip("/other/34.png", "menunumber", 10);
            Assets.loadImage("/other/47.png", "gold");
            Assets.loadImage("/other/18.png", "unlade");
            // Mission log text: one "# " entry per mission, entries separated by "|"
            StringBuffer buffer = new StringBuffer();
            Vector missions = this.engine.missions;
            // Missions are read from last to first. For missions [state 0, state 1 with text B,
            // state 2 with text C] the result is "# [C]|# (B)|# ???". A state outside 0 to 2 adds
            // just "# ".
            for (int index = missions.size() - 1; index >= 0; --index) {
                Mission mission = (Mission) missions.elementAt(index);
                buffer.append("# ");
                switch (mission.state) {
                    case 0:
                        buffer.append("???");
                        break;
                    case 1:
                        buffer.append('(');
                        buffer.append(mission.text);
                        buffer.append(')');
                        break;
                    case 2:
                        buffer.append('[');
                        buffer.append(mission.text);
                        buffer.append(']');
                        break;
                    default:
                        break;
                }
                // The separator goes between entries only, so none follows the element at index 0.
                if (index > 0) {
                    buffer.append("|");
                }
            }

            this.missionLogText = buffer.toString();
        } else {
            // Drops pending key state as the menu closes.
            KeyInput.clearKeys();
            Assets.unloadImage("itemface");
            Assets.unloadImage("mainback");
            Assets.unloadImage("mainflag");
            Assets.unloadImage("statebar");
            Assets.unloadImage("statenum");
            Assets.unloadImage("menuflag");
            Assets.unloadImage("mainfont");
            Assets.unloadImage("property");
            Assets.unloadImage("menuselect");
            Assets.unloadImage("menunumber");
            Assets.unloadImage("faceback");
            Assets.unloadImage("gold");
            Assets.unloadImage("udarrow");
            Assets.unloadImage("goodborder");
            Assets.unloadImage("unlade");
            this.missionLogText = null;
        }

        // Restarts the background phase and arrow animations from frame 0 each time the menu opens
        // or closes.
        this.animTick = 0;
    }

    /**
     * Advanced once per update call. paint uses it for the background scroll phase (animTick %
     * 52), and paintLevel uses it for the side arrows (animTick / 3 % 3) and the bobbing compare
     * arrows (animTick / 4 % 2).
     */
    private int animTick;

    /**
     * Always three entries, one per slot. An empty slot gets the shared emptyItem, which
     * paintItem recognises by identity.
     */
    private void loadEquipSlots(Fighter fighter) {
        // Rebuilt from scratch on each call, so row i always holds slot i, matching slotLabels and
        // selectedSlot.
        this.equipSlots.removeAllElements();

        for (int slot = 0; slot < 3; ++slot) {
            // Each row, the placeholder included, is given subMenu 4. That is the filtered-item
            // list type, which update fills when a slot row is confirmed.
            Item item = emptyItem;
            // An equipment id above 0 means the slot is filled; 0 or below shows the placeholder.
            if (fighter.equipment[slot] > 0) {
                item = Assets.getItem(fighter.equipment[slot]);
            }

            // subMenu is written on the Item objects themselves, including the shared placeholder.
            item.subMenu = 4;
            this.equipSlots.addElement(item);
        }

    }

    /**
     * Rebuilds bagItems for bag tab tab, passing itemTabs[tab] to collectItems. Rows with no
     * unequipped copies are removed. Item types above 4 get subMenu -1, the value the target-list
     * code also gives fighters.
     */
    private void refreshItems(int tab) {
        Assets.collectItems(this.itemTabs[tab], this.bagItems, 5);

        for (int index = 0; index < this.bagItems.size(); ++index) {
            Item item = Assets.getItem(((IntKey) this.bagItems.elementAt(index)).key);
            // No spare copy remains, so the row is dropped. index-- re-checks the element that
            // moves into the freed position.
            if (item.count == item.equipped) {
                this.bagItems.removeElementAt(index--);
            } else if (item.type > 4) {
                item.subMenu = -1;
            }
        }

    }

    /**
     * Rebuilds skillItems from fighter.skillIds. It then marks with subMenu -1 every skill this
     * fighter cannot use now.
     */
    private void refreshActor(Fighter fighter) {
        Assets.collectSkills(fighter.skillIds, this.skillItems, 5);

        for (int index = 0; index < this.skillItems.size(); ++index) {
            Item skill = Assets.getItem(((IntKey) this.skillItems.elementAt(index)).key);
            // attrs[2] is the cost the skill branch of update takes from stat 5, so skills the
            // fighter cannot pay for are flagged -1. So are all skills while fallen is set, and
            // skills of a type above 23. paintItem draws flagged skills in a separate colour.
            if (skill.attrs[2] > fighter.getStat(5, 0)) {
                skill.subMenu = -1;
            }

            if (fighter.fallen || skill.type > 23) {
                skill.subMenu = -1;
            }
        }

    }

    /**
     * Hold counter for help scrolling; it works the same way as logHold.
     */
    private int helpHold;
    /**
     * Per-stat bonuses indexed by stat id: the equipped item's in curStats and the highlighted
     * candidate's in candidateStats. The type 4 branch of paintLevel zeroes and refills both on
     * every draw.
     */
    private int[] curStats = new int[19];
    private int[] candidateStats = new int[19];

    /**
     * Filter 0 lists every party member, 1 only those not fallen, and 2 only the fallen ones.
     */
    private void fillFilteredActors(int filter) {
        // The list is cleared first, so an empty or fully filtered-out party leaves it empty.
        this.filteredActors.removeAllElements();

        for (int index = 0; index < this.engine.players.size(); ++index) {
            Fighter fighter = (Fighter) this.engine.players.elementAt(index);
            // && binds tighter than ||, so this reads as three alternatives: filter 0, filter 1
            // with fallen unset, or filter 2 with fallen set.
            if (filter == 0 || filter == 1 && !fighter.fallen || filter == 2 && fighter.fallen) {
                fighter.subMenu = -1;
                this.filteredActors.addElement(fighter);
            }
        }

    }

    /**
     * Runs once per tick. Menu input is read only while engine.textBox.isDone() is true, so no key
     * or confirm is handled while a shown message is still running. animTick advances either way.
     * Each branch keys on the type of the top level, and action 2 marks a confirmed row.
     */
    public final void update() {
        if (this.engine.textBox.isDone()) {
            int action = this.menu.handleInput();
            // Type, row index and row object are all read at the current stack depth, so they
            // describe the level that is on top before this tick's input moves it.
            int type = this.menu.getListIndex(this.menu.stackDepth);
            int selection = this.menu.getItemIndex(this.menu.stackDepth);
            Object selected = this.menu.getItem(this.menu.stackDepth);
            int changed;
            switch (type) {

                // On the tab list, the selection is the tab index. update prepares the data of the
                // list that tab opens before that list is shown.
                case 0:
                    if (action == 2) {
                        switch (selection) {
                            // Tab 2 opens the slot list (1), tab 3 the skill list (3) and tab 4
                            // the bag (2). Tabs 5 and 6 open the slot list for save and load, and
                            // tab 7 opens the volume list. Tabs 0, 1, 8 and 9 need no preparation
                            // here.
                            case 2:
                                loadEquipSlots((Fighter) this.engine.players.elementAt(this.actorIndex));
                                break;
                            case 3:
                                refreshActor((Fighter) this.engine.players.elementAt(this.skillActorIndex));
                                break;
                            case 4:
                                refreshItems(this.itemTab);
                                break;
                            case 5:
                                // archiveNames is 0-based while the timestamps used are at
                                // positions 1 to 3, one per slot.
                                this.archiveNames[0] = DataUtil.formatTime(this.engine.timestamps[1]);
                                this.archiveNames[1] = DataUtil.formatTime(this.engine.timestamps[2]);
                                this.archiveNames[2] = DataUtil.formatTime(this.engine.timestamps[3]);
                                break;
                            case 6:
                                this.archiveNames[0] = DataUtil.formatTime(this.engine.timestamps[1]);
                                this.archiveNames[1] = DataUtil.formatTime(this.engine.timestamps[2]);
                                this.archiveNames[2] = DataUtil.formatTime(this.engine.timestamps[3]);
                                break;
                            case 7:
                                // Preselects the stored volume level in list 10, so the volume
                                // list opens on the current setting.
                                this.menu.setItemIndex(10, GameCanvas.volumeLevel);
                                break;
                        }
                    }

                    if (action == 3) {
                        // Backing out of the tab level hands control to engine module 4.
                        this.engine.switchModule(4, 0);
                    }
                    break;
                case 1:
                    changed = 0;
                    if (KeyInput.isKeyDown(4)) {
                        // Left and right wrap. With three members, index 0 minus one becomes 2,
                        // and index 2 plus one becomes 0.
                        if (--this.actorIndex < 0) {
                            this.actorIndex = this.engine.players.size() - 1;
                        }

                        changed = 1;
                    } else if (KeyInput.isKeyDown(5)) {
                        if (++this.actorIndex >= this.engine.players.size()) {
                            this.actorIndex = 0;
                        }

                        changed = 1;
                    }

                    if (changed != 0) {
                        // Clearing the keys makes one press move by exactly one member.
                        KeyInput.clearKeys();
                        loadEquipSlots((Fighter) this.engine.players.elementAt(this.actorIndex));
                    }

                    if (action == 2) {
                        // The confirmed row is the slot number 0 to 2. loadFilteredItems, the type
                        // 4 branch and the slot's paint code all index with it.
                        this.selectedSlot = selection;
                        loadFilteredItems((Fighter) this.engine.players.elementAt(this.actorIndex), this.selectedSlot);
                    }
                    break;
                case 2:
                    changed = 0;
                    if (KeyInput.isKeyDown(4)) {
                        // Cycles the three bag tabs with wraparound, in the same way as the actor
                        // pages.
                        if (--this.itemTab < 0) {
                            this.itemTab = this.itemTabs.length - 1;
                        }

                        changed = 1;
                    } else if (KeyInput.isKeyDown(5)) {
                        if (++this.itemTab >= this.itemTabs.length) {
                            this.itemTab = 0;
                        }

                        changed = 1;
                    }

                    if (changed != 0) {
                        KeyInput.clearKeys();
                        // The list content changes with the tab, so the selection returns to row 0
                        // before the rows are rebuilt.
                        this.menu.setItemIndex(type, 0);
                        refreshItems(this.itemTab);
                    }

                    if (action == 2) {
                        Item item = (Item) selected;
                        // Odd item types act on every listed target at once. The flag is set for
                        // the target level that opens next. Types with (type % 4) > 1 target
                        // fighters with fallen set.
                        this.menu.stackExpanded[this.menu.stackDepth + 1] = (item.type % 2) > 0;
                        if ((item.type % 4) > 1) {
                            this.fillFilteredActors(2);
                        } else {
                            this.fillFilteredActors(1);
                        }

                        // An empty target list sets pendingSteps to 1, the same step the finished
                        // actions below take. This happens, for example, when an item targets
                        // fallen members and none exist.
                        if (this.filteredActors.size() < 1) {
                            this.menu.pendingSteps = 1;
                        }
                    }
                    break;
                case 3:
                    changed = 0;
                    if (KeyInput.isKeyDown(4)) {
                        if (--this.skillActorIndex < 0) {
                            this.skillActorIndex = this.engine.players.size() - 1;
                        }

                        changed = 1;
                    } else if (KeyInput.isKeyDown(5)) {
                        if (++this.skillActorIndex >= this.engine.players.size()) {
                            this.skillActorIndex = 0;
                        }

                        changed = 1;
                    }

                    if (changed != 0) {
                        KeyInput.clearKeys();
                        this.menu.setItemIndex(type, 0);
                        refreshActor((Fighter) this.engine.players.elementAt(this.skillActorIndex));
                    }

                    if (action == 2) {
                        Item skill = (Item) selected;
                        // Skills choose their targets by the same type rules as items.
                        this.menu.stackExpanded[this.menu.stackDepth + 1] = (skill.type % 2) > 0;
                        if ((skill.type % 4) > 1) {
                            this.fillFilteredActors(2);
                        } else {
                            this.fillFilteredActors(1);
                        }

                        if (this.filteredActors.size() < 1) {
                            this.menu.pendingSteps = 1;
                        }
                    }
                    break;
                case 4:
                    // The filtered-item list belongs to the member shown on the equipment page.
                    Fighter wearer = (Fighter) this.engine.players.elementAt(this.actorIndex);
                    if (action == 2) {
                        // Row 0 is always the unequip entry that loadFilteredItems inserts. Any
                        // later row equips the chosen item, and row 0 takes off whatever the
                        // selected slot holds, if anything.
                        if (selection > 0) {
                            wearer.equipItem((Item) selected, true);
                        } else if (wearer.equipment[this.selectedSlot] > 0) {
                            wearer.equipItem(Assets.getItem(wearer.equipment[this.selectedSlot]), false);
                        }

                        // The slot rows are rebuilt so the equipment page shows the change once
                        // the list closes.
                        loadEquipSlots(wearer);
                        this.menu.pendingSteps = 1;
                    }

                    if (action == 3) {
                        // Backing out rebuilds the slots as well.
                        loadEquipSlots(wearer);
                    }
                    break;
                case 5:
                    if (action == 2) {
                        // The level below the target list tells what is being used. Type 2 means
                        // an item from the bag; any other source is treated as a skill, whose
                        // caster is skillActorIndex.
                        int sourceType = this.menu.getListIndex(this.menu.stackDepth - 1);
                        Item item = (Item) this.menu.getItem(this.menu.stackDepth - 1);
                        boolean used = false;
                        int special = 0;
                        if (sourceType == 2) {
                            // For odd item types the item is applied to every listed fighter. used
                            // becomes true if at least one applyEffect call returns true.
                            if (item.type % 2 > 0) {
                                for (int index = 0; index < this.filteredActors.size(); ++index) {
                                    if (((Fighter) this.filteredActors.elementAt(index)).applyEffect(item)) {
                                        used = true;
                                    }
                                }
                            } else {
                                used = ((Fighter) selected).applyEffect(item);
                            }

                            // Item 101 also sets engine.noFight and counts as used even when no
                            // fighter was affected.
                            if (item.id == 101) {
                                special = 1;
                                this.engine.noFight = true;
                            }

                            // When nothing changed, a message is shown and the item is kept;
                            // otherwise one copy is removed through addItem(id, -1).
                            if (!used && special == 0) {
                                if (!used) {
                                    this.engine.showMessage(-1, -1, "不需使用", null, true);
                                }
                            } else {
                                Assets.addItem(item.id, -1);
                            }

                            // The bag is rebuilt so a row whose last spare copy was used
                            // disappears.
                            refreshItems(this.itemTab);
                        } else {
                            // The caster pays before the effect is applied. setStat gets the
                            // negative of attrs[2], the same cost refreshActor compares with
                            // getStat(5, 0).
                            Fighter caster = (Fighter) this.engine.players.elementAt(this.skillActorIndex);
                            caster.setStat(5, 0, -item.attrs[2], false);
                            if ((item.type % 2) > 0) {
                                for (int index = 0; index < this.filteredActors.size(); ++index) {
                                    ((Fighter) this.filteredActors.elementAt(index))
                                        .applyMove(caster, item);
                                }
                            } else {
                                ((Fighter) selected).applyMove(caster, item);
                            }

                            // Re-evaluates which skills the caster can still pay for after the
                            // cost was taken.
                            refreshActor(caster);
                        }

                        this.menu.pendingSteps = 1;
                    }
                    break;
                case 6:
                    if (action == 2) {
                        // Row 0 confirms; any other row steps back.
                        if (selection == 0) {
                            String result;
                            // Traced stacks: for tabs → slot list → confirm, stackDepth is 2, and
                            // the tab row at depth 0 is 5 (save) or 6 (load). For tabs → confirm
                            // from the exit tab, stackDepth is 1, so the else branch shuts down.
                            if (this.menu.stackDepth > 1) {
                                int previous = this.menu.getItemIndex(this.menu.stackDepth - 2);
                                if (previous == 6) {
                                    // A non-null load result is shown. One specific result string
                                    // steps back to the slot list; any other non-null result
                                    // queues a "reset" line for the engine.
                                    if ((result = this.engine.loadGame(this.archiveSlot, null)) != null) {
                                        this.engine.showMessage(-1, 0, result, null, true);
                                        if (result.equals("无效存档")) {
                                            this.menu.pendingSteps = 1;
                                            break;
                                        } else {
                                            this.engine.queueLines(new String[]{"reset"}, false);
                                        }
                                    }
                                } else if (previous == 5) {
                                    // A non-null save result is shown as is. A null result shows a
                                    // fixed message and refreshes that slot's time. Both paths set
                                    // pendingSteps and call handleInput once more in the same
                                    // tick.
                                    if ((result = this.engine.saveGame(this.archiveSlot, null)) != null) {
                                        this.engine.showMessage(-1, 0, result, null, true);
                                        this.menu.pendingSteps = 1;
                                        this.menu.handleInput();
                                    } else {
                                        this.engine.showMessage(-1, 0, "存档成功", null, true);
                                        // archiveSlot runs from 1 to 3, hence the - 1 for the
                                        // 0-based name array.
                                        this.archiveNames[this.archiveSlot - 1] = DataUtil.formatTime(this.engine.timestamps[this.archiveSlot]);
                                        this.menu.pendingSteps = 1;
                                        this.menu.handleInput();
                                    }
                                }
                            } else {
                                // Reached only from the exit tab.
                                this.engine.canvas.shutdown();
                            }
                        } else {
                            this.menu.pendingSteps = 1;
                        }
                    }
                    break;
                case 7:

                    // Cycles the detail page member with wraparound and clears keys so each press
                    // moves by one.
                    if (KeyInput.isKeyDown(4)) {
                        if (--this.detailIndex < 0) {
                            this.detailIndex = this.engine.players.size() - 1;
                        }

                        KeyInput.clearKeys();
                    } else if (KeyInput.isKeyDown(5)) {
                        if (++this.detailIndex >= this.engine.players.size()) {
                            this.detailIndex = 0;
                        }
                        KeyInput.clearKeys();
                    }
                    break;
                case 8:
                    // A new scroll starts only when the hold counter is 0. It is set to 3 here and
                    // raised to 4 below, so the next paintLevel scrolls at once.
                    if (KeyInput.isKeyDown(2) && this.logHold == 0) {
                        this.logScrollDir = 1;
                        this.logHold = 3;
                    } else if (KeyInput.isKeyDown(3) && this.logHold == 0) {
                        this.logScrollDir = -1;
                        this.logHold = 3;
                    } else {
                        this.logScrollDir = 0;
                    }

                    // While a scroll direction is set, the hold counter rises and logRedraw is set
                    // to 2. With no new press both reset to idle.
                    if (this.logScrollDir != 0) {
                        ++this.logHold;
                        this.logRedraw = 2;
                    } else {
                        this.logHold = 0;
                    }

                    if (action == 2) {
                        this.menu.pendingSteps = 1;
                    }
                    break;

                case 9:
                    if (action == 2) {
                        // Slots are 1-based: row 0 is slot 1.
                        this.archiveSlot = selection + 1;
                    }
                    break;
                case 10:
                    if (action == 2) {
                        // Selections 0, 1 and 2 give volume 0, 33 and 66. The level is kept in
                        // volumeLevel so the volume list can preselect it next time.
                        Effects.setVolume(selection * 33);
                        GameCanvas.volumeLevel = selection;
                        if (selection > 0) {
                            // Non-zero levels restart the engine's current music at its own
                            // volume, and level 0 stops playback.
                            Effects.playMusic(this.engine.soundName, this.engine.soundVolume);
                        } else {
                            Effects.stop();
                        }
                        this.menu.pendingSteps = 1;
                    }
                    break;
                case 11:
                    // Same hold-and-scroll logic as the mission log, with the help page's own
                    // counters.
                    if (KeyInput.isKeyDown(2) && this.helpHold == 0) {
                        this.helpScrollDir = 1;
                        this.helpHold = 3;
                    } else if (KeyInput.isKeyDown(3) && this.helpHold == 0) {
                        this.helpScrollDir = -1;
                        this.helpHold = 3;
                    } else {
                        this.helpScrollDir = 0;
                    }

                    if (this.helpScrollDir != 0) {
                        ++this.helpHold;
                        this.helpRedraw = 2;
                    } else {
                        this.helpHold = 0;
                    }

                    if (action == 2) {
                        this.menu.pendingSteps = 1;
                    }
                    break;
            }
        }

        ++this.animTick;
    }



    /**
     * Sets up either scaling or an offset view, fills the view with the menu colour and lets
     * MenuList draw the stack. It then undoes the transform and draws the footer in canvas
     * coordinates.
     */
    public final void paint(Graphics g) {
        if (Config.scaled) {
            Config.beginScale(g);
        } else if (Config.offsetView) {
            // Phase runs 0 to 51, so both background offsets run from -52 to -1. At animTick 60
            // the phase is 8 and the offset is -44.
            int phase = this.animTick % 52;
            DataUtil.drawBackground(g, phase - 52, phase - 52);
            g.translate(Config.viewX, Config.viewY);
        }

        int type = this.menu.getListIndex(this.menu.stackDepth);
        // Compact layout applies to the tab list and the small overlay lists: confirm, save slots
        // and volume.
        if (type == 0
            || type == 6
            || type == 9 || type == 10) {
            this.menu.compact = true;
        } else {
            this.menu.compact = false;
        }

        // The clip covers the view, while the fill uses the size captured at construction.
        g.setClip(0, 0, Config.viewWidth, Config.viewHeight);
        g.setColor(14137176);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.menu.paint(this, g);
        if (Config.scaled) {
            Config.endScale(g);
        } else if (Config.offsetView) {
            // Reverses the earlier translate so the footer is drawn in canvas coordinates.
            g.translate(-Config.viewX, -Config.viewY);
        }

        DataUtil.drawFooter(g, Config.canvasHeight);
    }

    /**
     * One row per bag tab. The length 3 sets the wrap in update and the number of tab icons, whose
     * frames tab and tab + 3 need the six frames loaded for itemface.
     */
    private short[][] itemTabs = new short[][]{{0, 1, 2, 3}, {10, 11, 12, 13, 14, 15}, {30}};
    /**
     * Indexed by selectedSlot 0 to 2. Each row is passed to collectItems to list candidates for
     * that equipment slot.
     */
    private short[][] tabFilters = new short[][]{{10}, {11}, {12}};
    /**
     * Shared placeholder for empty slots. paintItem recognises it by identity, so it must be this
     * exact object.
     */
    private Item emptyItem = new Item(0, (byte)0, "", "", (short)0, null, null);
    /**
     * The unequip row is recognised by comparing item names with this string in paintItem and
     * paintItemOverlay, not by identity.
     */
    private String unequipLabel = "\u5378\u4e0b\u5f53\u524d\u7684\u88c5\u5907";
    private Item unequipItem = new Item(0, (byte)0, this.unequipLabel, "", (short)0, null, null);
    /**
     * Indexed by slot row 0 to 2 when drawing the equipment slots.
     */
    private String[] slotLabels = new String[]{"(\u6b66\u5668)", "(\u94e0\u7532)", "(\u9970\u54c1)"};
    private int selectedSlot = 0;

    /**
     * Collects the candidates for one slot and keeps only those the member may wear that still
     * have a spare copy. It then puts unequipItem at row 0, which update's type 4 branch reads as
     * unequip.
     */
    private void loadFilteredItems(Fighter activeActor, int slot) {
        Assets.collectItems(this.tabFilters[slot], this.filteredItems, -1);
        for (int index = 0; index < this.filteredItems.size(); ++index) {
            Item item = Assets.getItem(((IntKey) this.filteredItems.elementAt(index)).key);
            short job = item.attrs[1];
            // attrs[1] of 0 allows any member; any other value must equal the member's id. An item
            // with attrs[1] = 2 is dropped for member 3.
            if ((job != 0 && job != activeActor.id) || item.count == item.equipped) {
                this.filteredItems.removeElementAt(index--);
            }
        }

        this.filteredItems.insertElementAt(this.unequipItem, 0);
    }

    /**
     * Draws the frame and page content for the level's list type and sets MenuList's hideFrame and
     * hideItems for it. It returns true for the detail (7), mission log (8) and help (11) pages
     * and false for every other type.
     */
    public final boolean paintLevel(Graphics g, int level) {
        int type = this.menu.getListIndex(level);
        // The target, confirm, slot and volume lists are drawn without MenuList's frame.
        if (type == 6 || type == 5 || type == 9 || type == 10) {
            this.menu.hideFrame = true;
        } else {
            this.menu.hideFrame = false;
        }

        // The tab rows are painted by paintItem as sprite frames, so MenuList's item drawing is
        // turned off here.
        if (type == 0) {
            this.menu.hideItems = true;
        } else {
            this.menu.hideItems = false;
        }

        if (type == 0) {
            // With 9 rows of 16 pixels the tab frame is 9 * 16 + 19 = 163 pixels tall.
            int frameHeight = this.listRows * this.menu.lineHeight + 19;
            short width = this.tabListWidth;
            DataUtil.drawBox(g, 4, 1, width, frameHeight, 0);
            DataUtil.drawBoxBorder(g, 4, 1, width, frameHeight, 0, 1);
            DataUtil.drawBox(g, 45, 2, 127, this.screenHeight - 5, 0);
            DataUtil.drawBoxBorder(g, 45, 2, 127, this.screenHeight - 5, 0, 0);

            for (int index = 0; index < this.engine.players.size(); ++index) {
                Fighter fighter = (Fighter) this.engine.players.elementAt(index);
                // The party panel is split into three equal rows. With viewHeight 208, rowHeight
                // is 68 and offset 1, so rows start at y 5, 73 and 141. Only three members fit.
                int rowHeight = (Config.viewHeight - 4) / 3;
                int offset = rowHeight - 67;
                int rowY = index * rowHeight + 4 + offset;
                Assets.getSprite("faceback").draw(g, 45, rowY);
                Sprite face = FaceCache.getFace(fighter.id + 40);
                if (face != null) {
                    face.draw(g, 47, rowY + 2);
                }

                Assets.getSprite("mainback").draw(g, 103, rowY + 4);
                Sprite flag = Assets.getSprite("mainflag");
                flag.drawFrame(g, 0, 103, rowY - 2);
                flag.drawFrame(g, 1, 103, rowY + 12);
                Sprite digits = Assets.getSprite("menunumber");
                DataUtil.drawNumber(fighter.getStat(0, 0), 0, digits, g, 135, rowY + 1);
                DataUtil.drawNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, digits, g, 135, rowY + 15);
                Sprite bar = Assets.getSprite("statebar");
                bar.drawFrame(g, 0, 103, rowY + 36);
                bar.drawFrame(g, 1, 103, rowY + 53);
                DataUtil.drawStatBar(fighter, true, g, 115, rowY + 38, 50, 3);
                DataUtil.drawStatBar(fighter, false, g, 115, rowY + 55, 50, 3);
                Sprite numbers = Assets.getSprite("statenum");
                DataUtil.drawStatValue(fighter, true, false, g, numbers, 129, rowY + 27);
                DataUtil.drawStatValue(fighter, false, false, g, numbers, 129, rowY + 44);
                // Divider lines are drawn under the first two rows only.
                if (index < 2) {
                    g.setColor(6832147);
                    g.drawLine(44, rowY + rowHeight - 4, 172, rowY + rowHeight - 4);
                }
            }

            // Money is drawn with the statenum digits near the bottom left, under the gold icon.
            Assets.getSprite("gold").draw(g, 8, this.screenHeight - 20);
            Sprite numbers = Assets.getSprite("statenum");
            DataUtil.drawNumber(this.engine.money, 2, numbers, g, 38, this.screenHeight - 14);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            return false;
        } else if (type == 7) {
            // The detail page shows the member at detailIndex, with a face panel at the top and
            // seven stat rows below.
            DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
            g.setColor(14929259);
            // With screenHeight 208 the stat list is 124 pixels tall, and rowStep is 124 / 7 = 17.
            int listHeight = this.screenHeight - 76 - 8;
            DataUtil.drawPanel(g, 76, 7, 91, 63);
            DataUtil.drawPanel(g, 8, 76, this.screenWidth - 17, listHeight);
            Fighter fighter = (Fighter) this.engine.players.elementAt(this.detailIndex);
            Assets.getSprite("faceback").draw(g, 11, 8);
            Sprite face = FaceCache.getFace(fighter.id + 40);
            if (face != null) {
                face.draw(g, 13, 10);
            }

            Sprite arrows = Assets.getSprite("menuselect");
            // shift cycles 0, 1, 2, each for three ticks, so the left arrow drifts left and the
            // right arrow drifts right.
            int shift = this.animTick / 3 % 3;
            arrows.drawFrame(g, 0, 6 - shift, 35);
            arrows.drawFrame(g, 1, shift + 63, 35);
            DataUtil.drawText(fighter.name, 100, 0, 1, g, 84, 15);
            Sprite flag = Assets.getSprite("mainflag");
            flag.drawFrame(g, 0, 84, 39);
            flag.drawFrame(g, 1, 84, 53);
            Sprite digits = Assets.getSprite("menunumber");
            DataUtil.drawNumber(fighter.getStat(0, 0), 0, digits, g, 114, 43);
            DataUtil.drawNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, digits, g, 114, 57);
            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
            Sprite flags = Assets.getSprite("menuflag");
            Sprite labels = Assets.getSprite("property");
            Sprite numbers = Assets.getSprite("statenum");
            int rowY = 76;
            int rowStep = listHeight / 7;

            // Rows 0 and 1 use drawStatValue. Rows 2 and 3 show stat ids ((row - 1) << 1) + 4 = 6
            // and 8, and rows 4 to 6 show ids 10 to 12. The shift binds after the subtraction.
            for (int row = 0; row < 7; ++row) {
                flags.drawFrame(g, row, 14, rowY);
                labels.drawFrame(g, row, 38, rowY);
                if (row > 1) {
                    DataUtil.drawNumber(fighter.getStat(row >= 4 ? row + 6 : (row - 1 << 1) + 4, 3), 0, numbers, g, 84, rowY + 4);
                } else {
                    DataUtil.drawStatValue(fighter, row == 0, false, g, numbers, 84, rowY + 4);
                }

                rowY += rowStep;
            }
            return true;
        } else if (type == 1) {
            // The equipment slot rows start 80 pixels down, below the stat block.
            this.menu.itemY = 80;
            DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
            g.setColor(14929259);
            DataUtil.drawPanel(g, 76, 7, 91, 63);
            DataUtil.drawPanel(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
            Fighter fighter = (Fighter) this.engine.players.elementAt(this.actorIndex);
            Sprite faceBack = Assets.getSprite("faceback");
            if (faceBack != null) {
                faceBack.draw(g, 11, 8);
            }

            Sprite face = FaceCache.getFace(fighter.id + 40);
            if (face != null) {
                face.draw(g, 13, 10);
            }

            Sprite arrows = Assets.getSprite("menuselect");
            int shift = this.animTick / 3 % 3;
            arrows.drawFrame(g, 0, 6 - shift, 35);
            arrows.drawFrame(g, 1, shift + 63, 35);
            Sprite flags = Assets.getSprite("menuflag");
            Sprite numbers = Assets.getSprite("statenum");
            int rowY = 7;

            for (int stat = 0; stat < 7; ++stat) {
                // Seven stats in two columns (x 80 and 122). rowY advances after each odd stat,
                // giving four rows.
                int column = stat % 2 == 0 ? 80 : 122;
                flags.drawFrame(g, stat, column, rowY);
                if (stat > 1) {
                    DataUtil.drawNumber(fighter.getStat(stat >= 4 ? stat + 6 : (stat - 1 << 1) + 4, 3), 0, numbers, g, column + 18, rowY + 5);
                } else {
                    // Stats 0 and 1 map to ids 2 and 4, so the block shows ids 2, 4, 6, 8, 10, 11
                    // and 12.
                    DataUtil.drawNumber(fighter.getStat((stat << 1) + 2, 3), 0, numbers, g, column + 18, rowY + 5);
                }

                if (stat % 2 == 1) {
                    rowY += 15;
                }
            }


            g.setColor(14137176);
            // The divider sits just below the three slot rows: with lineHeight 16 it is at 80 + 48
            // + 2 = 130.
            int lineY = this.menu.itemY + this.slotRows * Config.lineHeight + 2;
            g.drawLine(7, lineY, this.screenWidth - 9, lineY);
            g.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
            return false;
        } else if (type == 3) {
            // The skill page shows the member at skillActorIndex with the two stat bars, and the
            // skill list starts at y 81.
            this.menu.itemY = 81;
            DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
            g.setColor(14929259);
            DataUtil.drawPanel(g, 76, 7, 91, 63);
            DataUtil.drawPanel(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
            Fighter fighter = (Fighter) this.engine.players.elementAt(this.skillActorIndex);
            Assets.getSprite("faceback").draw(g, 11, 8);
            Sprite face = FaceCache.getFace(fighter.id + 40);
            if (face != null) {
                face.draw(g, 13, 10);
            }

            Sprite arrows = Assets.getSprite("menuselect");
            int shift = this.animTick / 3 % 3;
            arrows.drawFrame(g, 0, 6 - shift, 35);
            arrows.drawFrame(g, 1, shift + 63, 35);
            DataUtil.drawText(fighter.name, 100, 0, 1, g, 84, 13);
            Sprite bar = Assets.getSprite("statebar");
            bar.drawFrame(g, 0, 90, 44);
            bar.drawFrame(g, 1, 90, 61);
            DataUtil.drawStatBar(fighter, true, g, 102, 46, 50, 3);
            DataUtil.drawStatBar(fighter, false, g, 102, 63, 50, 3);
            Sprite numbers = Assets.getSprite("statenum");
            DataUtil.drawStatValue(fighter, true, false, g, numbers, 114, 35);
            DataUtil.drawStatValue(fighter, false, false, g, numbers, 114, 52);
            g.setColor(14137176);
            // Unlike the other pages, this divider also counts MenuList's padding.
            int lineY = this.menu.itemY + this.panelRows * Config.lineHeight + this.menu.padding - 2;
            g.drawLine(5, lineY, this.screenWidth - 9, lineY);
            g.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
            return false;
        } else if (type == 2) {
            // The bag page has a 47-pixel header holding the three tab icons, with the item list
            // starting at y 65.
            this.menu.itemY = 65;
            DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, 47, 0);
            DataUtil.drawBox(g, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0);
            DataUtil.drawBoxBorder(g, 4, 54, this.screenWidth - 8, this.screenHeight - 57, 0, 0);
            g.setColor(14929259);
            DataUtil.drawPanel(g, 8, 60, this.screenWidth - 17, this.screenHeight - 60 - 8);
            Sprite icons = Assets.getSprite("itemface");

            for (int tab = 0; tab < this.itemTabs.length; ++tab) {
                // Tab icons sit 40 pixels apart at x 7, 47 and 87.
                int tabX = 7 + tab * 40;
                if (tab == this.itemTab) {
                    // The active tab uses frame tab and the others use frame tab + 3.
                    icons.drawFrame(g, tab, tabX + 5, 14);
                } else {
                    icons.drawFrame(g, tab + 3, tabX + 5, 14);
                }

                Assets.getSprite("goodborder").draw(g, tabX, 10);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, 47, 0, 0);
            g.setColor(14137176);
            int lineY = this.menu.itemY + this.bagRows * Config.lineHeight + 2;
            g.drawLine(5, lineY, this.screenWidth - 9, lineY);
            g.drawLine(5, lineY + 1, this.screenWidth - 9, lineY + 1);
            return false;
        } else if (type == 4) {
            // The filtered-item page compares the selected slot's current item with the
            // highlighted candidate on each stat of the block.
            this.menu.itemY = 80;
            DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
            g.setColor(14929259);
            DataUtil.drawPanel(g, 76, 7, 91, 63);
            DataUtil.drawPanel(g, 8, 76, this.screenWidth - 17, this.screenHeight - 76 - 8);
            Fighter fighter = (Fighter) this.engine.players.elementAt(this.actorIndex);
            // Slot ids of 0 or below are passed to getItem as well; the null check below covers a
            // missing item.
            Item current = Assets.getItem(fighter.equipment[this.selectedSlot]);

            for (int stat = 0; stat < this.curStats.length; ++stat) {
                this.curStats[stat] = 0;
            }

            // attribute triples from index 3: stat id, unused, bonus
            if (current != null && current.attrs != null) {
                short[] attrs = current.attrs;
                for (int pos = 3; pos < attrs.length; pos += 3) {
                    // Stat ids in item attribute data must stay below 19, the length of curStats
                    // and candidateStats.
                    this.curStats[attrs[pos]] = attrs[pos + 2];
                }
            }

            // The highlighted row may be the unequip entry, whose attrs are null, so all its
            // bonuses count as 0.
            Item candidate = (Item) this.menu.getItem(level);

            for (int stat = 0; stat < this.candidateStats.length; ++stat) {
                this.candidateStats[stat] = 0;
            }

            if (candidate != null && candidate.attrs != null) {
                short[] attrs = candidate.attrs;
                for (int pos = 3; pos < attrs.length; pos += 3) {
                    this.candidateStats[attrs[pos]] = attrs[pos + 2];
                }
            }

            Assets.getSprite("faceback").draw(g, 11, 8);
            Sprite face = FaceCache.getFace(fighter.id + 40);
            if (face != null) {
                face.draw(g, 13, 10);
            }

            Sprite arrows = Assets.getSprite("udarrow");
            Sprite flags = Assets.getSprite("menuflag");
            Sprite numbers = Assets.getSprite("statenum");
            int rowY = 7;

            for (int row = 0; row < 7; ++row) {
                int column = row % 2 == 0 ? 80 : 122;
                flags.drawFrame(g, row, column, rowY);
                int arrow = 0;
                int stat;
                if (row > 1) {
                    stat = row >= 4 ? row + 6 : (row - 1 << 1) + 4;
                    DataUtil.drawNumber(fighter.getStat(stat, 3), 0, numbers, g, column + 18, rowY + 5);
                } else {
                    stat = (row << 1) + 2;
                    DataUtil.drawNumber(fighter.getStat(stat, 3), 0, numbers, g, column + 18, rowY + 5);
                }

                // Frame 0 is drawn when the candidate gives more, frame 1 when it gives less, and
                // nothing when they are equal. For example, current +5 and candidate +8 on a stat
                // gives frame 0.
                if (this.curStats[stat] == this.candidateStats[stat]) {
                    arrow = 2;
                }

                if (this.curStats[stat] > this.candidateStats[stat]) {
                    arrow = 1;
                }

                if (arrow < 2) {
                    // The arrow bobs by one pixel, switching every four ticks.
                    arrows.drawFrame(g, arrow, column + 35, rowY + 4 + this.animTick / 4 % 2);
                }

                if (row % 2 == 1) {
                    rowY += 15;
                }
            }

            g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);

            g.setColor(14137176);
            int lineY = this.menu.itemY + this.panelRows * Config.lineHeight + 2;
            g.drawLine(7, lineY, this.screenWidth - 9, lineY);
            g.drawLine(7, lineY + 1, this.screenWidth - 9, lineY + 1);
            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
            return false;
        } else if (type == 8) {
            // For screenHeight 208 and lineHeight 16: textY 7, viewHeight 196 and visibleRows 12.
            int lineCount = Config.viewHeight / Config.lineHeight;
            int textX = this.menu.frameRadius + 6;
            int textY = this.menu.frameRadius + 2;
            int textWidth = this.screenWidth - 7 - (this.menu.frameRadius << 1);
            int viewHeight = this.screenHeight - textY - this.menu.frameRadius;
            int scrollBarRight = textX + textWidth + 2;
            int visibleRows = viewHeight / Config.lineHeight;
            this.logRedraw = 1;
            int totalRows;
            if (this.logRedraw == 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                DataUtil.drawBox(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0);
                // drawText receives the negated offset as its starting row. Its return value is
                // used as the total row count for clamping and the scroll bar.
                totalRows = DataUtil.drawText(this.missionLogText, textWidth - 4, -this.logOffset, lineCount, g, textX, textY + 1);
            } else {
                totalRows = DataUtil.drawText(this.missionLogText, textWidth - 4, 99, lineCount, g, textX, textY + 1);
            }

            // A step happens only once the hold counter is above 3, after which it drops to 1.
            if (this.logHold > 3) {
                this.logOffset += this.logScrollDir;
                // logOffset is zero or negative and counts rows scrolled past the top. With 20
                // text rows and 8 visible it is clamped to -12..0.
                if (this.logOffset < visibleRows - totalRows) {
                    this.logOffset = visibleRows - totalRows;
                }

                if (this.logOffset > 0) {
                    this.logOffset = 0;
                }

                this.logHold = 1;
            }

            if (this.logRedraw == 1) {
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(8022606);
                g.fillRect(scrollBarRight - 5, textY, 3, viewHeight);
                g.setColor(16573337);
                // Bar position and size scale with the rows. With 20 rows, 12 visible and offset
                // -8: top 8 * 196 / 20 = 78, height 12 * 196 / 20 = 117.
                int scrollBarTop = -this.logOffset * viewHeight / totalRows;
                int scrollBarHeight = visibleRows * viewHeight / totalRows;
                // Rounding can leave a gap at the bottom. In the example, 78 + 117 = 195 is within
                // 2 of 196, so the height becomes 118 and the bar ends flush.
                if (Math.abs(scrollBarTop + scrollBarHeight - viewHeight) < 2) {
                    scrollBarHeight = viewHeight - scrollBarTop;
                }

                // Text shorter than the view would otherwise give a bar taller than its track.
                if (scrollBarHeight > viewHeight) {
                    scrollBarHeight = viewHeight;
                }

                g.fillRect(scrollBarRight - 5, textY + scrollBarTop, 3, scrollBarHeight);
            }

            DataUtil.drawBoxBorder(g, 4, 2, this.screenWidth - 8, this.screenHeight - 5, 0, 0);
            // Counts down the value update sets while scrolling, one per paint.
            if (this.logRedraw > 0) {
                --this.logRedraw;
            }

            return true;
        } else if (type == 11) {
            // The help page is drawn in canvas coordinates, so the view offset is undone here and
            // restored at the end.
            if (Config.offsetView) {
                g.translate(-Config.viewX, -Config.viewY);
            }

            // Margins match the mission log, but the size comes from the canvas and textY is
            // shifted 4 pixels for the text.
            int textWidth = Config.canvasWidth - 7 - (this.menu.frameRadius << 1);
            int viewHeight = Config.canvasHeight - 3 - (this.menu.frameRadius << 1);
            int textX = this.menu.frameRadius + 6;
            int textY = this.menu.frameRadius + 2;
            int scrollBarRight = textX + textWidth + 2;
            int visibleRows = viewHeight / Config.lineHeight;
            this.helpRedraw = 1;
            int totalRows;
            if (this.helpRedraw == 1) {
                g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
                g.setColor(0);
                // The whole canvas is blacked out before the frame, covering whatever lies outside
                // the view.
                g.fillRect(0, 0, Config.canvasWidth, Config.canvasHeight);
                DataUtil.drawBox(g, 4, 2, Config.canvasWidth - 8, Config.canvasHeight - 5, 0);
                totalRows = DataUtil.drawText(this.helpText, textWidth - 4, -this.helpOffset, 16, g, textX, textY + 4);
            } else {
                totalRows = DataUtil.drawText(this.helpText, textWidth - 4, 99, 16, g, textX, textY + 4);
            }

            if (this.helpHold > 3) {
                this.helpOffset += this.helpScrollDir;
                // The lower bound is one row further than on the mission log. With 12 visible rows
                // and 20 total it is -9.
                if (this.helpOffset < visibleRows - totalRows - 1) {
                    this.helpOffset = visibleRows - totalRows - 1;
                }

                if (this.helpOffset > 0) {
                    this.helpOffset = 0;
                }

                this.helpHold = 1;
            }

            if (this.helpRedraw == 1) {
                g.setClip(0, 0, Config.canvasWidth, Config.canvasHeight);
                g.setColor(8022606);
                g.fillRect(scrollBarRight - 5, textY, 3, viewHeight);
                g.setColor(16573337);
                int scrollBarTop = -this.helpOffset * viewHeight / totalRows;
                int scrollBarHeight = visibleRows * viewHeight / totalRows;
                if (Math.abs(scrollBarTop + scrollBarHeight - viewHeight) < 2) {
                    scrollBarHeight = viewHeight - scrollBarTop;
                }

                g.fillRect(scrollBarRight - 5, textY + scrollBarTop, 3, scrollBarHeight);
            }

            DataUtil.drawBoxBorder(g, 4, 2, Config.canvasWidth - 8, Config.canvasHeight - 5, 0, 0);
            if (this.helpRedraw > 0) {
                --this.helpRedraw;
            }
            if (Config.offsetView) {
                g.translate(Config.viewX, Config.viewY);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Built by setActive(true) and set to null on close, so the mission log page is drawn only
     * while the menu is active.
     */
    private String missionLogText;
    private String helpText = GameData.helpText;
    /**
     * Scroll positions in rows: always 0 or below, counting rows moved past the top.
     */
    private int logOffset;
    private int helpOffset;
    /**
     * -1, 0 or 1, set by update from the up and down keys (2 and 3).
     */
    private int logScrollDir;
    private int helpScrollDir;
    /**
     * Hold counters gate the scroll steps in paintLevel; the redraw counters are set to 2 by
     * update and counted down by paintLevel.
     */
    private int logHold;
    private int logRedraw;
    private int helpRedraw;

    /**
     * Ten tab names, one per entry of the target array the constructor gives fillMenu.
     */
    private String[] tabNames = new String[]{"\u4efb\u52a1", "\u5c5e\u6027", "\u88c5\u5907", "\u6cd5\u672f", "\u9053\u5177", "\u5b58\u6863", "\u8bfb\u6863", "\u97f3\u91cf", "\u5e2e\u52a9", "\u9000\u51fa"};

    /**
     * 0 until a slot is chosen, then 1 to 3 to match the timestamps and the engine's save and load
     * calls.
     */
    private int archiveSlot = 0;

    /**
     * Returns true for rows drawn in full here: every tab row, every equipment slot row, the
     * unequip row and skills flagged -1. It returns false for all other rows.
     */
    public final boolean paintItem(Graphics g, int level, Object entry, int index, int x, int y) {
        int type = this.menu.getListIndex(level);
        int selection = this.menu.getItemIndex(level);
        // The selected tab is drawn with its highlighted frame.
        if (type == 0) {
            if (index == selection) {
                // mainfont holds two frames per tab: index * 2 plain and index * 2 + 1 highlighted.
                Assets.getSprite("mainfont").drawFrame(g, (index << 1) + 1, x - 3, y + 1);
            } else {
                Assets.getSprite("mainfont").drawFrame(g, index << 1, x - 3, y + 1);
            }

            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            return true;
        } else if (type == 1) {
            // Slot rows show the slot label, then the icon and name of the equipped item.
            Item item = (Item) entry;
            Sprite icons = Assets.getSprite("itemicon");
            DataUtil.drawText(this.slotLabels[index], 100, 0, 1, g, x, y);
            if (Config.lightText) {
                g.setColor(16777215);
            } else {
                g.setColor(346112);
            }

            // The name starts past the label: icon width + 2 * charWidth + 6, and the icon is
            // drawn just left of the name.
            int nameOffset = icons.getWidth() + (Config.charWidth << 1) + 6;
            // The placeholder has no attrs, so its icon is skipped and its empty name is drawn.
            if (item != this.emptyItem) {
                Assets.getSprite("itemicon").drawFrame(g, item.attrs[0], x + nameOffset - icons.getWidth(), y + 1);
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            DataUtil.drawText(item.name, 100, 0, 1, g, x + nameOffset, y);
            return true;
        }
        Item item;
        // The unequip row gets its own icon and a name shifted by one character width.
        if (type == 4 && (item = (Item) entry).name.equals(this.unequipLabel)) {
            Assets.getSprite("unlade").draw(g, x, y + 1);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            DataUtil.drawText(item.name, 999, 0, 99, g, x + Config.charWidth, y);
            return true;
        } else {
            if (type == 3) {
                Item skill = (Item) entry;
                // Skills that refreshActor flagged are drawn in a separate colour pair, chosen by
                // Config.lightText.
                if (skill != null && skill.subMenu == -1) {
                    short[] attrs = skill.attrs;
                    int nameOffset = 0;
                    if (attrs != null) {
                        Assets.getSprite("itemicon").drawFrame(g, attrs[0], x - 1, y + 1);
                        nameOffset = Assets.getSprite("itemicon").getWidth() + 2;
                    }

                    if (Config.lightText) {
                        g.setColor(8623288);
                    } else {
                        g.setColor(1976379);
                    }

                    DataUtil.drawString(g, skill.name, x + nameOffset, y, Config.lightText);
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    /**
     * For the bag, skill and filtered-item lists it draws a right-aligned number. For target rows
     * it draws two stat bars, and for filled save slots it draws the save time.
     */
    public final void paintItemOverlay(Graphics g, int level, Object item, int index, int x, int y) {
        int menuType = this.menu.getListIndex(level);
        if (menuType != 2 && menuType != 3 && menuType != 4) {
            if (menuType == 5) {
                Fighter fighter = (Fighter) item;
                Sprite bar = Assets.getSprite("statebar");
                // Bars start three characters in, minus 2 pixels, leaving room for the name.
                x += Config.charWidth * 3 - 2;
                bar.drawFrame(g, 0, x, y + 1);
                bar.drawFrame(g, 1, x, y + 9);
                DataUtil.drawStatBar(fighter, true, g, x + 12, y + 3, 49, 3);
                DataUtil.drawStatBar(fighter, false, g, x + 12, y + 11, 49, 3);
                if (Config.lightText) {
                    g.setColor(16777215);
                } else {
                    g.setColor(346112);
                }

                g.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            // Slot row index maps to timestamps[index + 1]; a value of 0 or below leaves the slot
            // without a time.
            if (menuType == 9 && (int) this.engine.timestamps[index + 1] > 0) {
                DataUtil.drawText(this.archiveNames[index], 104, 0, 9, g, x + 65, y);
            }
            return;
        }

        Item entry = (Item) item;
        int count = entry.count - entry.equipped;
        // The number ends before the scrollbar: itemWidth - scrollbarWidth - 6.
        int right = this.menu.itemWidth - this.menu.scrollbarWidth - 6;
        if (menuType != 2 && menuType != 4) {
            // Skill rows show attrs[2], the cost update takes from stat 5.
            DataUtil.drawAmount(entry.attrs[2], false, 2, g, x + right, y);
        } else if (!entry.name.equals(this.unequipLabel)) {
            // Bag and equipment rows show count - equipped, the spare copies; the unequip row
            // shows nothing.
            DataUtil.drawAmount(count, false, 2, g, x + right, y);
        }
    }

    /**
     * The top level is always visible. Item and skill lists stay visible under their target list
     * (5), and the tab list stays visible under the confirm, slot and volume lists. For tabs →
     * slots → confirm, levels 0 and 2 are visible but level 1 (type 9) is not.
     */
    public final boolean isLevelVisible(int level) {
        int current = this.menu.getListIndex(this.menu.stackDepth);
        int type = this.menu.getListIndex(level);
        return ((type == 2
            || type == 3)
            && current == 5)
            || type == 0
            && (current == 6
            || current == 9
            || current == 10)
            || level == this.menu.stackDepth;
    }


}
