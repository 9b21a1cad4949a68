package unnamed;

/**
 * Runs a unit's queued commands. Instant commands loop on to the next one within the same step;
 * wait and the moves set stepsLeft and return.
 */
public final class ScriptCommandRunner extends MoveController {
    @Override
    public final void onStep(Unit unit) {
        boolean changed = true;
        while (changed) {
            changed = false;
            // "over" sets scriptDone, so the loop ends on the next pass.
            if (unit.owner == null || unit.scriptDone) {
                return;
            }
            Owner script = unit.owner;
            // The queue is circular: head wraps at the queue length and also at limit. With limit
            // 4, the head goes 3 to 0.
            String[] cmd = (String[]) script.queue[script.base + script.head];
            script.head = (script.head + 1) % script.queue.length;
            if (script.head > script.limit - 1) {
                script.head = 0;
            }

            if (cmd[0].equals("wait")) {
                // wait N ticks
                int n = Integer.parseInt(cmd[1]);
                unit.direction = 4;
                if (unit.enabled) {
                    unit.setAnimState((byte) 0);
                }
                // Phase is a byte, so only counts of 0 to 127 stay positive.
                unit.stepsLeft = (byte) n;
                return;
            }

            if (cmd[0].equals("xmove") || cmd[0].equals("xmoveto")) {
                // move relative (xmove) or to absolute x (xmoveto)
                int dx = Integer.parseInt(cmd[1]);
                if (cmd[0].equals("xmoveto")) {
                    // An absolute target becomes a distance. A target of 50 with startX 30 gives
                    // dx 20.
                    dx -= unit.startX;
                }
                // Direction codes: 1 is +x, 3 is -x, 2 is +y, 0 is -y. A dx of 0 picks 3 with
                // stepsLeft 0.
                unit.direction = (byte) (dx > 0 ? 1 : 3);
                unit.setAnimState((byte) 1);
                if (unit.enabled) {
                    unit.setFacing(unit.direction);
                }
                unit.stepsLeft = (byte) Math.abs(dx);
                return;
            }

            if (cmd[0].equals("ymove") || cmd[0].equals("ymoveto")) {
                // move relative (ymove) or to absolute y (ymoveto)
                int dy = Integer.parseInt(cmd[1]);
                if (cmd[0].equals("ymoveto")) {
                    dy -= unit.startY;
                }
                unit.direction = (byte) (dy > 0 ? 2 : 0);
                unit.setAnimState((byte) 1);
                if (unit.enabled) {
                    unit.setFacing(unit.direction);
                }
                unit.stepsLeft = (byte) Math.abs(dy);
                return;
            }

            if (cmd[0].equals("trigger")) {
                // trigger another script by index
                // The triggered script is queued and this unit carries on in the same step.
                this.game.queueLines(Assets.getEvent(Integer.parseInt(cmd[1])), false);
                changed = true;
                continue;
            }

            if (cmd[0].equals("cspeed")) {
                // set speed from the table
                // The index must be within the table, or the lookup throws.
                unit.speed = SpeedTable.levels[Integer.parseInt(cmd[1])];
                changed = true;
                continue;
            }

            if (cmd[0].equals("aspeed")) {
                // set animation speed from the table
                unit.animDelay = SpeedTable.tags[Integer.parseInt(cmd[1])];
                changed = true;
                continue;
            }

            if (cmd[0].equals("turn")) {
                unit.setFacing((byte) Integer.parseInt(cmd[1]));
                changed = true;
                continue;
            }

            if (cmd[0].equals("state")) {
                unit.setAnimState((byte) Integer.parseInt(cmd[1]));
                changed = true;
                continue;
            }

            if (cmd[0].equals("auto")) {
                // The value is cast to a byte before the test, so 257 also counts as 1.
                unit.enabled = (byte) Integer.parseInt(cmd[1]) == 1;
                changed = true;
                continue;
            }

            if (cmd[0].equals("free")) {
                // Any value other than "0" sets free.
                unit.free = !cmd[1].equals("0");
                changed = true;
                continue;
            }

            if (cmd[0].equals("pause")) {
                // Pause and continue adjust a shared counter and must be balanced.
                ++this.game.blockingCount;
                changed = true;
                continue;
            }

            if (cmd[0].equals("continue")) {
                --this.game.blockingCount;
                changed = true;
                continue;
            }

            if (cmd[0].equals("action")) {
                unit.setFacing(unit.direction);
                changed = true;
                continue;
            }

            if (cmd[0].equals("over")) {
                // end of script
                unit.direction = unit.facing;
                if (unit.enabled) {
                    unit.setAnimState((byte) 0);
                }
                unit.scriptDone = true;
                changed = true;
                continue;
            }
            // An unknown command is skipped and the next one is read.
            changed = true;
        }
    }

    @Override
    public final boolean shouldTurn(Unit unit, int blocker) {
        return true;
    }

    public ScriptCommandRunner(StoryEngine engine) {
        super(engine);
    }
}
