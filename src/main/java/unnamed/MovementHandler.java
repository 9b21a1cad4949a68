package unnamed;

public final class MovementHandler extends MoveController {
    public MovementHandler(StoryEngine engine) {
        super(engine);
    }

    @Override
    public final boolean initSprite(Unit unit) {
        unit.hidden = false;
        unit.solid = true;
        this.game.update();
        unit.flipY = false;
        unit.kind = -1;
        return super.initSprite(unit);
    }

    @Override
    public final void onStep(Unit unit) {
        if (unit.hidden) {
            unit.phase = 1;
            // Adding 2 modulo 4 gives the opposite direction, e.g. 3 becomes 1. Set by the
            // "backward" command, hidden makes the unit step back once and is then cleared.
            unit.baseKind = (byte)((unit.baseKind + 2) % 4);
            unit.setGroupA(unit.baseKind);
            unit.setGroupB((byte)1);
            unit.hidden = false;
        } else {
            byte nextKey = KeyInput.firstPressedKey();
            byte origDir = unit.baseKind;
            unit.phase = 1;
            if ((nextKey == 7 || nextKey == 1) && unit.typeId == 0) {
                this.game.switchModule(1, 0);
                unit.phase = 0;
                KeyInput.clearKeys();
                // The module switch is requested a second time.
                this.game.switchModule(1, 0);
                unit.phase = 0;
                KeyInput.clearKeys();
            } else if (unit.typeId != 0 || nextKey != 0 || !FlagStore.isGroupEnabled((byte)5)) {
                if (nextKey == 9 && FlagStore.isGroupEnabled((byte)3) && FlagStore.isActive((byte)3, 0)) {
                    if (!FlagStore.isFlagSet((byte)3, 0)) {
                        this.game.showMessage(-1, 0, "隐身斗篷不可用", null, true);
                    } else if (!this.game.nfOpen) {
                        this.game.showMessage(-1, 0, "本场景不能隐身", null, true);
                    } else {
                        // This toggles between the loaded sprite and game.spriteName. nfPending
                        // records which of the two is active, so the next press undoes this one.
                        if (this.game.nfOpen && !this.game.nfPending) {
                            unit.title = "sprite_120";
                            Assets.loadTiles("/sprite.bin", unit.title, 18, 32);
                            this.game.nfPending = true;
                        } else if (this.game.nfPending) {
                            Assets.unloadImage(unit.title);
                            unit.title = this.game.spriteName;
                            this.game.nfPending = false;
                        }
                    }
                    unit.phase = 0;
                    KeyInput.clearKeys();
                } else if (nextKey == 2) {
                    unit.baseKind = 0;
                } else if (nextKey == 5) {
                    unit.baseKind = 1;
                } else if (nextKey == 3) {
                    unit.baseKind = 2;
                } else if (nextKey == 4) {
                    unit.baseKind = 3;
                } else if (!unit.flipY) {
                    unit.phase = 0;
                }
            } else {
                this.game.queueLines(new String[]{"trigger", "1"}, false);
                unit.phase = 0;
                KeyInput.clearKeys();
            }
            // When flipY is set, a key pointing straight back (origDir + 2) % 4 cancels the move,
            // e.g. origDir 1 with key direction 3. The old direction is kept and the unit stops.
            if (unit.flipY && unit.baseKind == (origDir + 2) % 4) {
                unit.flipY = false;
                unit.baseKind = origDir;
                unit.phase = 0;
                KeyInput.clearKeys();
            }
            // This restores the direction saved by shouldTurn and forces one more step. Clearing
            // kind to -1 makes the restore happen only once.
            if (unit.kind >= 0) {
                unit.baseKind = unit.kind;
                unit.phase = 1;
                unit.kind = -1;
            }
            if (unit.phase == 0) {
                unit.setGroupB((byte)0);
            } else {
                unit.setGroupB((byte)1);
                unit.setGroupA(unit.baseKind);
                unit.solid = false;
            }
        }
    }

    @Override
    public final boolean shouldTurn(Unit unit, int blocker) {
        byte turnDir = -1;
        if (blocker < 0) {
            short fx = unit.startX;
            short fy = unit.startY;
            int freeDirection1 = -1;
            int freeDirection2 = -1;
            switch (unit.baseKind) {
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

            // If both sides are free, the higher direction number wins, e.g. facing 0 with both
            // sides open turns to 3 rather than 1.
            turnDir = freeDirection1 >= 0 || freeDirection2 >= 0 ? (byte)Math.max(freeDirection1, freeDirection2) : -1;
            if (turnDir >= 0) {
                // The direction before the turn is stored in kind, so the next onStep turns the
                // unit back to it. A kind of -1 means nothing is stored.
                unit.kind = unit.baseKind;
                unit.baseKind = turnDir;
                unit.flipX = false;
                unit.setGroupA(turnDir);
                return true;
            }
        }

        if (blocker >= 0 || turnDir < 0) {
            unit.flipY = false;
            unit.solid = true;
            unit.setGroupB((byte)0);
        }

        if (blocker >= 0 && this.game.map.findSprite(blocker).args != null) {
            // The hit uses the direction opposite to the mover's, so the blocker is hit from the
            // side it was approached.
            this.game.applyHit(blocker, (unit.baseKind + 2) % 4);
        }

        return false;
    }

    @Override
    public final void onArrive(Unit unit) {
        // solid is false only while a step started in onStep is underway, so arrival is
        // handled once per step.
        if (!unit.solid) {
            unit.solid = true;
            if (this.game.triggerEvent(unit.startX, unit.startY)) {
                unit.flipY = false;
                unit.kind = -1;
                KeyInput.clearKeys();
            } else {
                this.game.tickRandomFight();
            }
        }
    }
}
