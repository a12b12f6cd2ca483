/*
 * Runs several kinds of stage objects from one sprite class, choosing behaviour by kind: hammers
 * that grab the Player and drag it, frame-toggling objects and shooters driven by a timer or a
 * one-shot trigger, a sliding object that carries the player, a turret, and a countdown whose
 * depletion zeroes the boss's hp. load seeds per-kind state from Engine.entityTypeData[slot], and
 * think dispatches each tick. Timers compare canvas.animTick with lastTick or lastStepTime,
 * startDelay is spent one tick per tickCooldown call before any action, and scanNeighbors forwards
 * overlaps to nearby sprites' onCollide.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Tower extends Sprite {

    /**
     * Trigger for one event-driven action: updateIdle and fire clear it after acting, and
     * updateActive does nothing while it is false. onInit sets it, and load sets it for kind 0x23
     * only when entity data byte 7 is 0.
     */
    public boolean armed = false;
    /**
     * Ticks to wait before acting; tickCooldown spends one per call, so a value of 10 holds the
     * object for ten calls.
     */
    public int startDelay = 0;
    /**
     * Minimum animTick gap between hammer swing steps; a step runs only when more than 10 ticks
     * have passed since lastStepTime.
     */
    public int stepDelay = 10;
    public int lastStepTime;
    /**
     * For kind 0x13 this is instead a countdown between hits in updateCountdown, not an animTick
     * value.
     */
    public int lastTick; // Used for animation timer
    /**
     * x position at which dashTowards stops sliding, set when the dash starts.
     */
    public int slideEnd;

    public Tower(int pos, SpriteData data) {
        super(pos, data);
    }

    protected boolean load(byte[] data) {
        super.load(data);

        switch (kind) {
            // Flame Jet
            case 0x10: 
            case 0x11:
                // Hammers start in subState 0, waiting for the player to touch them.
                clearFlag(1);
                subState = 0;
                break;

            case 0x07: // Idle Platform
            case 0x0B: // Skeleton Miniboss
            case 0x0C: // Skeleton Breath
            case 0x09: // Fireball
                // The object starts visible unless its slot is marked dirty in Engine.
                if (!Engine.dirty[slot]) {
                    Engine.visible[slot] = true;
                }
                else {
                    Engine.visible[slot] = false;
                }
                // canvas and the starting tick are set here only when byte 8 is 0.
                if (Engine.entityTypeData[slot][8] == 0) {
                    canvas = Engine.getInstance().game;
                    lastTick = canvas.animTick;
                }
                loops = true;
                // Byte 10 sets the start delay: 0 means none, 1 means 10 ticks, and any other
                // value is used as is, e.g. 5 gives 5.
                switch (Engine.entityTypeData[slot][10]) {
                    case 0:
                        startDelay = 0;
                        break;
                    case 1:
                        startDelay = 10;
                        break;
                    default:
                        startDelay = Engine.entityTypeData[slot][10];
                        break;
                }
                statusFlags = 0;
                break;

            case 0x22: // AD Drain Source
                subState = 0;
                break;

            case 0x13: // Blackness
                // The countdown starts at 20 hp, the top of the band that updateCountdown shows as
                // frame 0.
                hp = 20;
                barValue = hp;
                lastTick = 0;
                break;

            case 0x23:
                // The turret starts armed only when byte 7 is 0, and once armed it still waits
                // byte 8 ticks, because updateActive checks armed before tickCooldown.
                if (Engine.entityTypeData[slot][7] == 0) {
                    armed = true;
                }
                else {
                    armed = false;
                }
                startDelay = Engine.entityTypeData[slot][8];
                break;
        }

        // This runs for every kind after the switch, so lastTick is 0 when the first timer check
        // runs.
        lastTick = 0;

        return true;
    }
    
    /**
     * Sets up a spawned tower at (x, y) with the frame given as pos: at rest, looping, armed and
     * with no start delay, so it acts on its first tick.
     */
    protected boolean onInit(int pos, int x, int y) {
        xPos = x;
        yPos = y;
        velY = 0;
        velX = 0;
        accelY = 0;
        accelX = 0;
        loops = true;
        setFrame(pos);
        armed = true;
        startDelay = 0;
        return true;
    }

    public void think() {
        // Kinds not listed do nothing here; 0x07 and 0x0B share updateIdle, and 0x09 and 0x0C
        // share fire.
        switch (kind) {
            case 0x10: // Ceiling Hammer
                swingArm();
                break;
            case 0x11: // Big Ceiling Hammer
                swingVertical();
                break;
            case 0x07: // Idle Platform
                updateIdle();
                return;
            case 0x09: // Fireball
                fire();
                return;
            case 0x0B: // Skeleton Miniboss
                updateIdle();
                return;
            case 0x0C: // Skeleton Breath
                fire();
                return;
            case 0x23: // Spike Turret
                updateActive();
                return;
            case 0x13: // Blackness
                updateCountdown();
                return;
            case 0x22: // AD Drain Source
                dashTowards();
                return;
            case 0x24: // AD Drain Spike
                scanNeighbors();
                return;
        }
        return;
    }
    
    /**
     * Only kinds 0x23 and 0x24 report a mass of 30; all others report 0.
     */
    public int getMass() {
        if (kind == 0x23 || kind == 0x24) {
            return 30;
        }
        return 0;
    }

    public void update() {
        // Only steps the animation; the per-kind logic runs in think.
        advanceFrame();
        return;
    }

    /**
     * Returns true and spends one tick while a start delay remains; e.g. startDelay 2 gives true,
     * true, then false from then on.
     */
    public boolean tickCooldown() {
        if (startDelay > 0) {
            startDelay--;
            return true;
        }
        else {
            return false;
        }
    }

    public void resetTimer() {
        // Restarts the period timer at the current animTick, so the next hasExpired check counts
        // from now.
        lastTick = canvas.animTick;
    }

    /**
     * The test is strictly greater: with last 100 and delay 20 it turns true at animTick 121.
     */
    public boolean hasExpired(int last, int delay) {
        int time = canvas.animTick;
        if (time - last > delay) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Flips between paired frames: an even frame steps up and an odd one steps back, so 4 and 5
     * alternate. Other kinds are left unchanged.
     */
    public void advance() {
        switch (kind) {
            case 0x07: // Idle Platform
                if (tickCooldown()) { return; }

                if (frameIndex % 2 == 0) {
                    setFrame(frameIndex + 1);
                }
                else {
                    setFrame(frameIndex - 1);
                }
                
                return;

            case 0x0B: // Skeleton Miniboss
                if (tickCooldown()) { return; }

                // With byte 7 of 4 or more the miniboss jumps between two frame ranges instead. A
                // frame below 24 goes to frameIndex / 2 + 24, and one at 24 or above goes to
                // (frameIndex - 24) * 2, so 6 maps to 27 and 27 back to 6.
                if (Engine.entityTypeData[slot][7] < 4) {
                    if (frameIndex % 2 == 0) {
                        setFrame(frameIndex + 1);
                    }
                    else {
                        setFrame(frameIndex - 1);
                    }
                }
                else {
                if (frameIndex < 24) {
                    setFrame((frameIndex / 2) + 24);
                }
                else {
                    setFrame((frameIndex - 24) * 2);
                    }
                }
                return;
        }
    }

    public void updateIdle() {
        
        // Byte 8 picks the mode and byte 9 the period: 0 means no timed change, 1 means 20 ticks,
        // and any other value is the tick count. Other byte 8 values change no frame but still run
        // the collision scan. An early return while startDelay remains also skips that scan.
        switch (Engine.entityTypeData[slot][8]) {

            // Time Controlled
            case 0:
            case 1:
                if (tickCooldown()) { return; }

                if (Engine.entityTypeData[slot][9] == 0) {
                    break;
                }
                else {
                if (Engine.entityTypeData[slot][9] == 1) {
                    if (hasExpired(lastTick, 20)) {
                        advance();
                        resetTimer();
                    }
                }
                else {
                if (hasExpired(lastTick, Engine.entityTypeData[slot][9])) {
                    advance();
                    resetTimer();
                }
                }
                }
                break;

            // Event Controlled
            case 2:
            case 3:
                // With a period of 0 the trigger causes a single advance and then disarms.
                if (Engine.entityTypeData[slot][9] == 0) {
                    if (armed) {
                        if (tickCooldown()) { return; }
                        armed = false;
                        advance();
                    }
                }
                else {
                    // Otherwise each trigger toggles visibility. Becoming visible restores the
                    // frame in byte 5, becoming hidden advances once and restarts the timer, and
                    // while hidden the frame keeps advancing every period.
                    if (armed) {

                        if (tickCooldown()) { return; }
                        
                        armed = false;
                        Engine.visible[slot] = !Engine.visible[slot];
                        if (Engine.visible[slot]) {
                            setFrame(Engine.entityTypeData[slot][5]);
                        }
                        else {
                            advance();
                            resetTimer();
                        }
                    }
                    
                    if (!Engine.visible[slot]) {
                        if (Engine.entityTypeData[slot][9] == 1) {
                            if (hasExpired(lastTick, 20)) {
                                advance();
                                resetTimer();
                            }
                        }
                        else {
                            if (hasExpired(lastTick, Engine.entityTypeData[slot][9])) {
                                advance();
                                resetTimer();
                            }
                        }
                    }
                }
                break;
        }

        // We also get a free collision check
        scanNeighbors();
        return;
    }

    /**
     * Checks every active sprite except itself whose kind is 0, 2 or 3 and that has flag 4, and
     * hands each overlapping one this tower through its onCollide. With its own flag 16 set it
     * also calls canCollideWith on that sprite.
     */
    protected void scanNeighbors() {
        Sprite temp;
        for (int i = 0; i < Engine.activeCount; i++) {
            temp = Engine.activeEntities[i];
            if (temp.isActive && temp != this && (temp.kind == 0 || temp.kind == 2 || temp.kind == 3) && temp.hasFlag(4) && collidesWithBox(temp, 1)) {
                temp.onCollide(this);
                if (hasFlag(16)) {
                    canCollideWith(temp);
                }
            }
        }

        return;
    }

    public void fire() {
        // Uses the same control modes as updateIdle, but each step spawns a shot instead of
        // changing frame. With byte 9 of 0 nothing is ever fired in either mode.
        switch (Engine.entityTypeData[slot][8]) {
            // Time Controlled
            case 0:
            case 1:

                if (tickCooldown()) { return; }

                if (Engine.entityTypeData[slot][9] == 0) {
                    return;
                }
                else {
                    // Period 1 stands for 20 ticks. The compare matches hasExpired, so with
                    // lastTick 100 the next shot comes at tick 121.
                    byte period;
                    if (Engine.entityTypeData[slot][9] == 1) {
                        period = 20;
                    }
                    else {
                        period = Engine.entityTypeData[slot][9];
                    }

                    if (canvas.animTick - lastTick > period) {
                        spawnShot();
                        resetTimer();
                    }
                }
                break;

            // Event Controlled
            case 2:
            case 3:
                if (tickCooldown()) { return; }

                if (Engine.entityTypeData[slot][9] == 0) {
                    return;
                }

                // A trigger toggles visibility. A shot fires at once when the object becomes
                // hidden, then repeats every period while it stays hidden.
                if  (armed) {
                    if (tickCooldown()) { return; }
                    Engine.visible[slot] = !Engine.visible[slot];
                    armed = false;
                    if (!Engine.visible[slot]) {
                        spawnShot();
                        resetTimer();
                    }
                }
                
                if (!Engine.visible[slot]) {
                    if (Engine.entityTypeData[slot][9] == 1) {
                        if (hasExpired(lastTick, 20)) {
                            spawnShot();
                            resetTimer();
                        }
                    }
                    else {
                        if (hasExpired(lastTick, Engine.entityTypeData[slot][9])) {
                            spawnShot();
                            resetTimer();
                        }
                    }
                }
                break;
        }
    }

    public void spawnShot() {
        BulletActor temp;

        // Kind 0x09 spawns entity type 8 and the other shooter spawns type 13. The result is cast
        // to BulletActor and may be null, which every later step checks.
        if (kind == 0x09) {
            temp = (BulletActor)stage.spawnEntity(8, -1);
        }
        else {
            temp = (BulletActor)stage.spawnEntity(13, -1);
        }

        // Check direction
        switch (Engine.entityTypeData[slot][7]) {
            // Byte 7 is copied into the bullet's direction with a matching frame: 0 uses frame 0,
            // 1 frame 3, 2 frame 9 and 3 frame 6. Any other value leaves the bullet's frame,
            // position and direction as spawned.
            case 0: // Up
                if (temp != null) {
                    temp.setFrame(0);
                    temp.xPos = this.xPos;
                    temp.yPos = this.yPos;
                    temp.loops = false;
                    temp.direction = 0;
                }
                break;
            case 1: // Right
                if (temp != null) {
                    temp.setFrame(3);
                    temp.xPos = this.xPos;
                    temp.yPos = this.yPos;
                    temp.direction = 1;
                    temp.loops = false;
                }
                break;
            case 2: // Down
                if (temp != null) {
                    temp.setFrame(9);
                    temp.xPos = this.xPos;
                    temp.yPos = this.yPos;
                    temp.loops = false;
                    temp.direction = 2;
                }
                break;
            case 3: // Left
                if (temp != null) {
                    temp.setFrame(6);
                    temp.xPos = this.xPos;
                    temp.yPos = this.yPos;
                    temp.loops = false;
                    temp.direction = 3;
                }
                break;
        }

        // Every bullet starts at rest with subState 0 and statusFlags 0x11, whatever its
        // direction.
        if (temp != null) {
            temp.velX = 0;
            temp.velY = 0;
            temp.subState = 0;
            temp.statusFlags = 0x11;
        }
    }
    
    // Static Object: 0x10
    public void swingArm() {
        // subState drives a one-shot sequence: 0 waits for the target, 1 swings, and 2 has no
        // case, so the hammer never grabs again. The target is cast to Player, so any other type
        // throws ClassCastException.
        final Sprite target = stage.scene;

        switch (subState) {
            // Read for input
            case 0:
                // Grabbing needs the player alive, on the ground, with flag 4 set, and overlapping
                // this hammer's box.
                if (target.hp > 0 && target.onGround && target.hasFlag(4)) {
                    if (collidesWithBox(target, 1)) {
                        
                        // The arm does work differently
                        // It's actually separate from the player object
                        // So we need to mimic a normal interaction
                        
                        // Mark as the grabber, who the target is, and play the animation
                        Player.grabbed[0] = this;
                        // Without facingLeft the player is placed on the plus-x side and the state
                        // argument carries the top bit. With facingLeft it mirrors to minus-x.
                        if (!facingLeft) {
                            ((Player)target).setState(42, 0, 26 | 0x80000000);
                        }
                        else {
                            ((Player)target).setState(42, 0, 26);
                        }
                        // Starts the step clock that case 1 compares with stepDelay.
                        lastStepTime = canvas.animTick;

                        // Move the player
                        switch (frameIndex) {
                            // Frames 0 to 6 place the player 6 down to 0 units of 1 << 14 from the
                            // hammer, e.g. frame 2 gives an offset of 4 << 14 = 65536. Frames
                            // above 6 leave the player's x unchanged.
                            case 0:
                                if (!facingLeft) {
                                    target.xPos = xPos + (6 << 14);
                                }
                                else {
                                    target.xPos = xPos - (6 << 14);
                                }
                                break;
                            case 1:
                                if (!facingLeft) {
                                    target.xPos = xPos + (5 << 14);
                                }
                                else {
                                    target.xPos = xPos - (5 << 14);
                                }
                                break;
                            case 2:
                                if (!facingLeft) {
                                    target.xPos = xPos + (4 << 14);
                                }
                                else {
                                    target.xPos = xPos - (4 << 14);
                                }
                                break;
                            case 3:
                                if (!facingLeft) {
                                    target.xPos = xPos + (3 << 14);
                                }
                                else {
                                    target.xPos = xPos - (3 << 14);
                                }
                                break;
                            case 4:
                                if (!facingLeft) {
                                    target.xPos = xPos + (2 << 14);
                                }
                                else {
                                    target.xPos = xPos - (2 << 14);
                                }
                                break;
                            case 5:
                                if (!facingLeft) {
                                    target.xPos = xPos + (1 << 14);
                                }
                                else {
                                    target.xPos = xPos - (1 << 14);
                                }
                                break;
                            case 6:
                                target.xPos = xPos;
                                break;
                        }
                        // Swing the arm
                        setFrame((frameInfo + 7));
                        // subState becomes 1, so the following ticks run the swing instead of
                        // another grab check.
                        subState++;

                        return;
                    }
                }
                break;
            
            // Spin the arm, and be dragged with it
            case 1:
                // Simulate a swinging motion
                if (canvas.animTick - lastStepTime > stepDelay) {
                    // Deciding when enough is enough
                    if (frameIndex++ < 13) {
                        // Each step, at most one per stepDelay ticks, moves the player one 1 << 14
                        // unit back toward the hammer. Once frameIndex was already 13 or more
                        // before the increment, steps only refresh the clock.
                        setFrame((frameInfo + 1));
                        lastStepTime = canvas.animTick;
                        if (!facingLeft) {
                            target.xPos = target.xPos - (1 << 14);
                        }
                        else {
                            target.xPos = target.xPos + (1 << 14);
                        }
                    }
                    else {
                        lastStepTime = canvas.animTick;
                    }
                }

                // Check if the animation has ended
                if (((Player)target).state != 42) {

                    // The release does not wait for the swing timing: as soon as the player leaves
                    // state 42, the grab ends, the hammer stops looping and subState moves to 2.
                    setFrame((frameInfo + 7));
                    loops = false;

                    // Should mimic standard interaction is done now :)
                    Player.grabbed[0] = null;
                    subState++;

                    // Give player back control
                    target.setFlag(1);
                }
                break;
        }

        return;
    }

    // Static Object: 0x11
    public void swingVertical() {
        Sprite target = stage.scene;

        // This runs the same one-shot subState sequence as swingArm. The grab skips the on-ground
        // check, uses player state 43 with the target's groupFlags in the argument, and each step
        // drags the player along y instead of x.
        switch (subState) {
            // Read for input
            case 0:
                if (target.hp > 0 && target.hasFlag(4)) {
                    if (collidesWithBox(target, 1)) {

                        Player.grabbed[0] = this;
                        ((Player)target).setState(43, 0, 0x1C | target.groupFlags);
                        lastStepTime = canvas.animTick;

                        // Position Player
                        target.xPos = xPos;
                        // Frames 0 to 4 set the player's y at offsets of +2 down to -2 units of 1
                        // << 14 from the hammer, e.g. frame 3 gives yPos - 16384. Other frames
                        // keep the player's y.
                        switch (frameIndex) {
                            case 0:
                                target.yPos = yPos + (2 << 14);
                                break;
                            case 1:
                                target.yPos = yPos + (1 << 14);
                                break;
                            case 2:
                                target.yPos = yPos + 0;
                                break;
                            case 3:
                                target.yPos = yPos - (1 << 14);
                                break;
                            case 4:
                                target.yPos = yPos - (2 << 14);
                                break;
                        }

                        // Swing the arm
                        setFrame(frameInfo + 7);
                        subState++;
                        return;
                    }

                }

                break;
            
            // Spin the arm, and be dragged with it
            case 1:
                // Simulate a swinging motion
                if (canvas.animTick - lastStepTime > stepDelay) {
                    // Deciding when enough is enough
                    if (frameIndex++ < 13) {
                        setFrame((frameInfo + 1));
                        lastStepTime = canvas.animTick;

                        // Move player
                        target.yPos = target.yPos - (1 << 14);
                    }
                    else {
                        lastStepTime = canvas.animTick;
                    }
                }

                // Check if the animation has ended
                if (((Player)target).state != 43) {

                    setFrame((frameInfo + 7));
                    loops = false;

                    Player.grabbed[0] = null;
                    target.setFlag(1);
                    subState++;
                }
                break;
        }
    }

    // Static Object: 0x22
    public void dashTowards() {
        Player target = (Player) stage.scene;

        // subState 0 waits for an overlap at frame 0, 1 slides this object along with the player,
        // and 2 waits for the player to leave state 45. Nothing in this method returns it to 0.
        switch (subState) {
            case 0:
                if (frameIndex == 0 && collidesWithBox(target, 1)) {

                    // Byte 7 of 1 slides toward plus x at 4096 per tick; any other value slides
                    // toward minus x, with the top bit set in the player's state argument. Byte 8
                    // sets the length in steps of 28 << 10, e.g. 2 gives 57344, which takes 14
                    // ticks.
                    if (Engine.entityTypeData[slot][7] == 1) {
                        target.setState(45, 0, 43);
                        velX = 1024 * 4;
                        slideEnd = (xPos + ((28 * Engine.entityTypeData[slot][8]) << 10));
                        target.yPos = yPos;
                    }
                    else {
                        target.setState(45, 0, 43 | 0x80000000);
                        velX = -1024 * 4;
                        slideEnd = (xPos - ((28 * Engine.entityTypeData[slot][8]) << 10));
                        target.yPos = yPos;
                    }

                    setFrame(1);
                    subState = 1;
                }
                break;
            
            case 1:
                byte dashDir = Engine.entityTypeData[slot][7];

                // && binds before ||, so this reads as (direction 1 and end reached) or (direction
                // 0 and end reached).
                if (dashDir == 1 && this.xPos >= slideEnd || dashDir == 0 && this.xPos <= slideEnd) {
                    subState = 2;
                    velX = 0;
                }
                else {
                    xPos += velX;
                    // The player is carried only while still in state 45. Once it leaves that
                    // state, the object keeps sliding but returns to frame 0.
                    if (target.state == 45) {
                        target.xPos += this.velX;
                    }
                    else {
                        if (frameIndex != 0) {
                            setFrame(0);
                        }
                    }
                }
                break;
            case 2:
                if (target.state != 45) {
                    if (frameIndex != 0) {
                        setFrame(0);
                    }
                }
                break;
        }

        return;
    } 


    // Static Object: 0x23
    private void updateActive() {

        // An unarmed turret does nothing at all, not even the collision scan or the despawn check.
        if (!armed) { return; }

        if (tickCooldown()) { return; }

        // While the low byte of frameInfo is 0, the animation plays through once and then switches
        // to frame 1.
        if ((frameInfo & 0xFF) == 0) {
            if (isFrameEnded()) { 
                setFrame(1);
            }
        }

        // We also get a free collision check
        scanNeighbors();

        // Despawn check
        if (isSpawned()) {
            // It despawns only when spawned and once the camera is more than (8 * 30) << 10
            // = 245760 units past it.
            if (canvas.cameraX - xPos > (8 * 30) << 10) {
                stage.removeEntity(slot);
            }
        }

        return;
    }

    // Static Object: 0x13
    public void updateCountdown() {
        // The && short-circuits, so lastTick drops every tick but the overlap is checked only once
        // it reaches zero or below. With lastTick starting at 0, steady contact takes hp
        // from 20 to 0 in 1 + 19 * 4 = 77 ticks.
        if (--lastTick <= 0 && Engine.getInstance().getPlayer().collidesWithBox(this, 1)) {
            --hp;
            lastTick = 4;
        }

        // Once hp is gone the object runs a two-frame ending. It switches to frame 5 without
        // looping and holds the boss in state 10 while frame 5 plays. When frame 5 ends it aims
        // the camera, puts the boss in state 9 with 0 hp and the player in state 54, then rests on
        // frame 6.
        if (hp <= 0) {
            if (frameIndex == 5 || frameIndex == 6) {
                if (frameIndex == 5) {
                    if (isFrameEnded()) {
                        Player player = (Player)stage.getPlayer();
                        BossActor boss = stage.getBoss();
                        // The camera offsets are 30 << 12 = 122880 and 53 << 12 = 217088 from the
                        // boss position.
                        canvas.setTarget(boss.xPos - (30 << 12), boss.yPos - (53 << 12));
                        boss.setState(9, 0, 1 | boss.groupFlags);
                        boss.hp = 0;
                        player.setState(54, 0, 0 | 0x80000000);
                        setFrame(6 | 0x80000000);
                        return;
                    }
                    else {
                        BossActor boss = stage.getBoss();
                        if (boss.state != 10) {
                            boss.setState(10, 0, boss.frameInfo);
                            return;
                        }
                    }
                }
            }
            else {
                setFrame(5 | 0x80000000);
                loops = false;
            }
            return;
        }
        else if (hp <= 4) {
            // Each band of four hp values maps to one frame, e.g. 13 to 16 shows frame 1. A
            // An hp above 20 changes nothing.
            setFrame(4 | 0x80000000);
            return;
        }
        else if (hp <= 8) {
            setFrame(3 | 0x80000000);
            return;
        }
        else if (hp <= 12) {
            setFrame(2 | 0x80000000);
            return;
        }
        else if (hp <= 16) {
            setFrame(1 | 0x80000000);
            return;
        }
        else if (hp <= 20) {
            setFrame(0 | 0x80000000);
            return;
        }

        return;
    }

    // For Blackness Timer
    private int barValue;
    /**
     * Calls left in the current flash; set to 10 on a change and lowered by one per call down to
     * 0.
     */
    private int flashCount;

    public void drawBar(Graphics g, int x, int y, int scale, int barValue) {
        // this.barValue keeps the last value drawn, and a change starts a 10-call flash. load
        // seeds it from hp, so a first draw of 20 does not flash.
        if (this.barValue != barValue) {
            this.barValue = barValue;
            flashCount = 10;
        }

        // A bar of 0 draws nothing, though a pending flash still counts down.
        if (barValue == 0) { /* DO NOTHING */ }
        else if (flashCount > 0 && flashCount % 2 == 0) {
            g.setColor(255, 255, 255);
            g.fillRect(x, y, (barValue * scale), 3);
        }
        else {
            // The normal bar is four one-pixel rows in different colours, each barValue * scale
            // pixels long, e.g. 20 pixels for a value of 5 at scale 4.
            g.setColor(255, 248, 89);
            g.drawLine(x, y, x + (barValue * scale), y);
            g.setColor(255, 255, 244);
            g.drawLine(x, y + 1, x + (barValue * scale), y + 1);
            g.setColor(205, 120, 10);
            g.drawLine(x, y + 2, x + (barValue * scale), y + 2);
            g.setColor(84, 16, 21);
            g.drawLine(x, y + 3, x + (barValue * scale), y + 3);
        }

        if (flashCount > 0) {
            --flashCount;
        }

        return;
    }
}
