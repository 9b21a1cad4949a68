/*
 * Drives a unit's movement one step at a time from keyboard input. onStep reads the first pressed
 * key and either sets a direction with stepsLeft 1 or handles a special key: a module switch, a
 * sprite image toggle, or the queued "trigger" script. When onStep starts a step it clears
 * unit.solid. shouldTurn probes for a free sidestep and stores the old heading in savedDirection
 * for the next onStep to restore. onArrive acts only while solid is false, then sets it again.
 */
package unnamed;

public final class MovementHandler extends MoveController {
    public MovementHandler(StoryEngine engine) {
        super(engine);
    }

    @Override
    public final boolean initSprite(Unit unit) {
        unit.stepBack = false;
        unit.solid = true;
        this.game.resetEncounterTimer();
        unit.keyHeld = false;
        unit.savedDirection = -1;
        return super.initSprite(unit);
    }

    @Override
    public final void onStep(Unit unit) {
        if (unit.stepBack) {
            unit.stepsLeft = 1;
            // Adding 2 modulo 4 gives the opposite direction, e.g. 3 becomes 1. Set by the
            // "backward" command, stepBack makes the unit step back once and is then cleared.
            unit.direction = (byte)((unit.direction + 2) % 4);
            unit.setFacing(unit.direction);
            unit.setAnimState((byte)1);
            unit.stepBack = false;
        } else {
            // Keys 2, 5, 3 and 4 map to directions 0, 1, 2 and 3. Other keys are special-cased
            // below, or they leave the unit standing.
            byte nextKey = KeyInput.firstPressedKey();
            byte origDir = unit.direction;
            unit.stepsLeft = 1;
            // Keys 7 and 1 only act for typeId 0. Setting stepsLeft to 0 and clearing keys stops
            // the unit and drops the key so it is not handled again next step.
            if ((nextKey == 7 || nextKey == 1) && unit.typeId == 0) {
                this.game.switchModule(1, 0);
                unit.stepsLeft = 0;
                KeyInput.clearKeys();
                // The module switch is requested a second time.
                this.game.switchModule(1, 0);
                unit.stepsLeft = 0;
                KeyInput.clearKeys();
            } else if (unit.typeId != 0 || nextKey != 0 || !FlagStore.isGroupEnabled((byte)5)) {
                // Key 9 toggles the unit's image when group 3 allows it. The first press loads the
                // sprite_120 tiles and sets nfPending. The next press unloads that image and
                // restores game.spriteName. Each path stops the unit.
                if (nextKey == 9 && FlagStore.isGroupEnabled((byte)3) && FlagStore.isActive((byte)3, 0)) {
                    if (!FlagStore.isFlagSet((byte)3, 0)) {
                        this.game.showMessage(-1, 0, "隐身斗篷不可用", null, true);
                    } else if (!this.game.nfOpen) {
                        this.game.showMessage(-1, 0, "本场景不能隐身", null, true);
                    } else {
                        if (this.game.nfOpen && !this.game.nfPending) {
                            unit.imageName = "sprite_120";
                            Assets.loadTiles("/sprite.bin", unit.imageName, 18, 32);
                            this.game.nfPending = true;
                        } else if (this.game.nfPending) {
                            Assets.unloadImage(unit.imageName);
                            unit.imageName = this.game.spriteName;
                            this.game.nfPending = false;
                        }
                    }
                    unit.stepsLeft = 0;
                    KeyInput.clearKeys();
                } else if (nextKey == 2) {
                    unit.direction = 0;
                } else if (nextKey == 5) {
                    unit.direction = 1;
                } else if (nextKey == 3) {
                    unit.direction = 2;
                } else if (nextKey == 4) {
                    unit.direction = 3;
                } else if (!unit.keyHeld) {
                    unit.stepsLeft = 0;
                }
            } else {
                this.game.queueLines(new String[]{"trigger", "1"}, false);
                unit.stepsLeft = 0;
                KeyInput.clearKeys();
            }
            // When keyHeld is set, a key pointing straight back (origDir + 2) % 4 cancels the move,
            // e.g. origDir 1 with key direction 3. The old direction is kept and the unit stops.
            if (unit.keyHeld && unit.direction == (origDir + 2) % 4) {
                unit.keyHeld = false;
                unit.direction = origDir;
                unit.stepsLeft = 0;
                KeyInput.clearKeys();
            }
            // This restores the direction saved by shouldTurn and forces one more step. Clearing
            // savedDirection to -1 makes the restore happen only once.
            if (unit.savedDirection >= 0) {
                unit.direction = unit.savedDirection;
                unit.stepsLeft = 1;
                unit.savedDirection = -1;
            }
            // A step in progress plays animation 1 and clears solid, which is the mark onArrive
            // checks.
            if (unit.stepsLeft == 0) {
                unit.setAnimState((byte)0);
            } else {
                unit.setAnimState((byte)1);
                unit.setFacing(unit.direction);
                unit.solid = false;
            }
        }
    }

    @Override
    public final boolean shouldTurn(Unit unit, int blocker) {
        // -1 means no sidestep was found.
        byte turnDir = -1;
        // With a negative blocker it looks for a sidestep. Otherwise blocker is used as a sprite
        // index for findSprite.
        if (blocker < 0) {
            short fx = unit.startX;
            short fy = unit.startY;
            int freeDirection1 = -1;
            int freeDirection2 = -1;
            // Each heading probes its two side directions, and each needs two free tiles. For
            // heading 0, direction 3 needs (fx-1,fy) and (fx-1,fy-1), and direction 1 needs
            // (fx+1,fy) and (fx+1,fy-1).
            switch (unit.direction) {
                default:
                    break;
                case 0:
                    if (DataUtil.isFree(unit, fx - 1, fy) && DataUtil.isFree(unit, fx - 1, fy - 1)) {
                        freeDirection1 = 3;
                    }

                    if (DataUtil.isFree(unit, fx + 1, fy) && DataUtil.isFree(unit, fx + 1, fy - 1)) {
                        freeDirection2 = 1;
                    }
                    break;
                case 1:
                    if (DataUtil.isFree(unit, fx, fy - 1) && DataUtil.isFree(unit, fx + 1, fy - 1)) {
                        freeDirection1 = 0;
                    }

                    if (DataUtil.isFree(unit, fx, fy + 1) && DataUtil.isFree(unit, fx + 1, fy + 1)) {
                        freeDirection2 = 2;
                    }
                    break;
                case 2:
                    if (DataUtil.isFree(unit, fx + 1, fy) && DataUtil.isFree(unit, fx + 1, fy + 1)) {
                        freeDirection1 = 1;
                    }

                    if (DataUtil.isFree(unit, fx - 1, fy) && DataUtil.isFree(unit, fx - 1, fy + 1)) {
                        freeDirection2 = 3;
                    }
                    break;
                case 3:
                    if (DataUtil.isFree(unit, fx, fy + 1) && DataUtil.isFree(unit, fx - 1, fy + 1)) {
                        freeDirection1 = 2;
                    }

                    if (DataUtil.isFree(unit, fx, fy - 1) && DataUtil.isFree(unit, fx - 1, fy - 1)) {
                        freeDirection2 = 0;
                    }
            }

            // A side that is not free stays -1, so max picks the free one. If both are free the
            // larger number wins: heading 0 gives 3 over 1, and heading 1 gives 2 over 0.
            turnDir = freeDirection1 >= 0 || freeDirection2 >= 0 ? (byte)Math.max(freeDirection1, freeDirection2) : -1;
            if (turnDir >= 0) {
                // The direction before the turn is stored in savedDirection, so the next onStep turns the
                // unit back to it. A savedDirection of -1 means nothing is stored.
                unit.savedDirection = unit.direction;
                unit.direction = turnDir;
                unit.stepping = false;
                unit.setFacing(turnDir);
                return true;
            }
        }

        // A sprite blocker or no free side ends the move. keyHeld is cleared, the unit is solid
        // again and it goes back to the idle animation.
        if (blocker >= 0 || turnDir < 0) {
            unit.keyHeld = false;
            unit.solid = true;
            unit.setAnimState((byte)0);
        }

        // The hit is sent the direction opposite the unit's, e.g. heading 1 passes 3, and only for
        // sprites whose actions are non-null.
        if (blocker >= 0 && this.game.map.findSprite(blocker).actions != null) {
            this.game.applyHit(blocker, (unit.direction + 2) % 4);
        }

        return false;
    }

    @Override
    public final void onArrive(Unit unit) {
        // solid is false only while a step started in onStep is underway, so arrival is
        // handled once per step.
        if (!unit.solid) {
            unit.solid = true;
            // If an event fires at the arrival tile, held keys, keyHeld and any saved turn are
            // dropped so input does not carry into the event. Otherwise the random-fight counter
            // advances.
            if (this.game.triggerEvent(unit.startX, unit.startY)) {
                unit.keyHeld = false;
                unit.savedDirection = -1;
                KeyInput.clearKeys();
            } else {
                this.game.tickRandomFight();
            }
        }
    }
}
