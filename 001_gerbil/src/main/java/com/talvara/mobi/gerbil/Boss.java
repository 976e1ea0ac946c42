/*
 * Represents a Body enemy of three types, each with its own size, life count, firing interval,
 * projectile type and score. The int constructor records the spawn point as startX/startY, picks
 * the first firing interval, then sizes the body. The byte constructor restores every field from
 * the 23-byte record that toBytes writes. Each moveTowards call applies one step and hitWall
 * undoes it, isFireTick and isSecondaryFireTick pace shots, and update turns homing on, which
 * reset turns off again. takeHit counts lifeTicks down.
 */
package com.talvara.mobi.gerbil;

public final class Boss extends Body {
   
	final static int TYPE_EGG = 0;
    final static int TYPE_BOUNCER = 1;
    final static int TYPE_SPRINGER = 2;
    
    final static int PHASE_DROPPING = 0;
    final static int PHASE_RISING = 1;

    private boolean homing = false;
    private int type = TYPE_EGG;
    private int startX = 0;
    private int startY = 0;
    private int dx = 0;
    private int dy = 0;
    private int phase = PHASE_DROPPING;
    private int cooldown = 0;
    private int frame = 0;
    private int frameLimit = 0;

    private int lifeTicks = 0;
    private int cycle = 0;
    private int patrolIndex = -1;
    private int counter = 0;

    /**
     * pickFrameLimit runs while phase is still PHASE_DROPPING (0), so a bouncer always starts with
     * phase and frameLimit both set to 3.
     */
    public Boss(int type, int x, int y) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.startX = x;
        this.startY = y;
        pickFrameLimit();
        onLoaded();
    }

    /**
     * Only the three known types set a size and life. The hit box is inset 300 on each side
     * horizontally and 200 vertically; for example, an egg of 1600 by 1800 gets a 1000 by 1400 box
     * at x+300, y+200.
     */
    protected final void onLoaded() {
        if (type == TYPE_EGG) {
            this.width = 1600;
            this.height = 1800;
            lifeTicks = 3;
        } else if (type == TYPE_BOUNCER) {
            this.width = 2800;
            this.height = 2500;
            lifeTicks = 4;
        } else if (type == TYPE_SPRINGER) {
            this.width = 3200;
            this.height = 3500;
            lifeTicks = 5;
        }
        hitX = x + 300;
        hitY = y + 200;
        hitWidth = width - 600;
        hitHeight = height - 400;
    }

    public Boss(byte[] data) {
        // Byte 0 holds the type in bits 0-2 and the homing flag in bit 3. The tag that toBytes
        // adds above these bits is ignored here.
        type = data[0] & 7;
        homing = (data[0] & 8) > 0;
        decodePosition(data);
        // startX is read as an unsigned 24-bit value (bytes 0x01, 0x02, 0x03 give 66051), and
        // startY as an unsigned 16-bit value.
        startX = (Util.unsigned(data[6]) << 16) + (Util.unsigned(data[7]) << 8) + Util.unsigned(data[8]);
        startY = (Util.unsigned(data[9]) << 8) + Util.unsigned(data[10]);
        // The high byte keeps its sign, so these are signed 16-bit values: bytes 0xFF, 0x9C give
        // -256 + 156 = -100.
        dx = (data[11] << 8) + Util.unsigned(data[12]);
        dy = (data[13] << 8) + Util.unsigned(data[14]);
        // Each of these fields is one signed byte, so it round-trips only within -128..127; a
        // patrolIndex of -1 is stored as 0xFF and read back as -1.
        phase = data[15];
        cooldown = data[16];
        frame = data[17];
        frameLimit = data[18];
        lifeTicks = data[19];
        cycle = data[20];
        patrolIndex = data[21];
        counter = data[22];
    }

    public final byte[] toBytes() {
        byte[] data = new byte[23];
        // 48 sets bits 4 and 5 as the record tag. type must stay within 0-7 so it cannot spill
        // into the homing bit or the tag.
        data[0] = (byte)(48 + (homing ? 8 : 0) + type);
        encodePosition(data);
        data[6] = (byte)((startX & 0xFF0000) / 65536);
        data[7] = (byte)((startX & 0x00FF00) / 256);
        data[8] = (byte)(startX);
        data[9] = (byte)((startY & 0x00FF00) / 256);
        data[10] = (byte)(startY);
        // For a negative dx, the mask keeps the high byte of the two's-complement form: -100
        // (0xFF9C) writes 0xFF then 0x9C.
        data[11] = (byte)((dx & 0x00FF00) / 256);
        data[12] = (byte)(dx);
        data[13] = (byte)((dy & 0x00FF00) / 256);
        data[14] = (byte)(dy);
        data[15] = (byte)phase;
        data[16] = (byte)cooldown;
        data[17] = (byte)frame;
        data[18] = (byte)frameLimit;
        data[19] = (byte)lifeTicks;
        data[20] = (byte)cycle;
        data[21] = (byte)patrolIndex;
        data[22] = (byte)counter;
        return data;
    }

    /**
     * For bouncers, phase is reused to hold the current interval. After a 3-tick interval, the
     * next is 14 when randomInt(0, 10) returns below 8, and otherwise 3 again. After a 14-tick
     * interval, the next is always 3.
     */
    private void pickFrameLimit() {
        if (type == TYPE_EGG) {
            this.frameLimit = 18;
        } else if (type == TYPE_BOUNCER) {
            if (phase == 3 && Util.randomInt(0, 10) < 8) {
                phase = 14;
            } else {
                phase = 3;
            }
            this.frameLimit = phase;
        } else if (type == TYPE_SPRINGER) {
            this.frameLimit = 22;
        }		
    }

    /**
     * Only homing bodies recompute dx and dy. Others keep applying the last values. This
     * always returns true.
     */
    public final boolean moveTowards(int speed, int pointerX, int pointerY) {
        // under is true when pointerY is smaller than the hit box's vertical centre.
        boolean under = false;
        if (pointerY < hitCenterY()) {
            under = true;
        }
        if (type == TYPE_EGG) {
            if (homing) {
                // While cooldown is positive, which hitWall makes true for 30 calls, eggs and
                // bouncers head left at half speed; otherwise they head right. At speed 200, dx is
                // -100 or 100.
                if (cooldown > 0) {
                	dx = -(speed >> 1);
                } else {
                	dx = speed >> 1;
                }
                // Eggs take a quarter of speed vertically toward the pointer's side. At speed 200,
                // dy is -50 when under and 50 otherwise.
                if (under) {
                    dy = -(speed >> 2);
                } else {
                    dy = ( speed >> 2 );
                }
            }
            if (cooldown>0) {
            	cooldown--;
            }
        } else if (type == TYPE_BOUNCER) {
            if (homing) {
                if (cooldown > 0) {
                	dx = -(speed >> 1);
                } else {
                	dx = speed >> 1;
                }
                // Bouncers use an eighth of speed with the opposite sign to eggs: at speed 200, dy
                // is 25 when under.
                if (under) {
                    dy = speed >> 3;
                } else {
                    dy = -(speed >> 3);
                }
            }
            if (cooldown>0) {
            	cooldown--;
            }
        } else if (type == TYPE_SPRINGER) {
            if (homing) {
                // Springers move horizontally away from the pointer: dx is positive when the
                // pointer is to the left of x.
                if (pointerX < x) {
                    dx = speed >> 1;
                } else {
                    dx = -(speed >> 1);
                }
                // counter climbs to 24 and then resets and flips phase, so a springer moves down
                // by 80 for 24 calls and then up by 80 for 24 calls.
                if (phase == 0) {
                    counter++;
                    if (counter > 23) {
                        phase = 1;
                        counter = 0;
                    }
                    dy = 80;
                } else {
                    counter++;
                    if (counter > 23) {
                        phase = 0;
                        counter = 0;
                    }
                    dy = -80;
                }
            }
        }
        // The hit box moves by the same amount as the position, so the two stay aligned.
        x += dx;
        hitX += dx;
        y += dy;
        hitY += dy;
        return true;
    }

    public final void update() {
        // homing only switches on here; reset is the only method that switches it off.
        if (!homing && isMarked()) {
            homing = true;
        }
    }

    public final void hitWall() {
        // Subtracts the same dx and dy that moveTowards last added, undoing that step as long as
        // they have not changed since.
        x -= dx;
        hitX -= dx;
        y -= dy;
        hitY -= dy;
        cooldown = 30;
    }

    public final boolean isHoming() {
        return homing;
    }

    public final int getType() {
        return type;
    }

    public final boolean isFireTick() {
        // Returns true once every frameLimit calls (the 18th call for an egg). A new limit is
        // picked after each shot, so a bouncer's interval alternates between 3 and 14.
        frame++;
        if (frame >= frameLimit) {
            frame = 0;
            pickFrameLimit();
            return true;
        }
        return false;
    }

    public final boolean isSecondaryFireTick() {
        if (type != TYPE_SPRINGER) {
            return false;
        }
        // cycle runs 1..15 and then back to 0, so within each 16 calls, true comes on cycles 2, 4
        // and 0: that is, calls 2, 4 and 16 from a fresh cycle.
        cycle++;
        if (cycle >= 16) {
            cycle = 0;
        }
        if (cycle == 0 || cycle == 2 || cycle == 4) {
            return true;
        }
        return false;
    }

    /**
     * Springers and any other type get projectile type 0.
     */
    public final int getProjectileType() {
        if (type == TYPE_EGG) {
            return 2;
        }
        if (type == TYPE_BOUNCER) {
            return 3;
        }
        return 0;
    }

    public final boolean takeHit() {
        // Returns true on the hit that brings lifeTicks to zero (the third for an egg) and on
        // every hit after that.
        lifeTicks--;
        if (lifeTicks <= 0) {
            return true;
        }
        return false;
    }

    public final int[] aimSecondary(int pointerX) {
        // patrolIndex starts at -1, so the first call uses index 0 and then cycles 0, 1, 2. The x
        // sign follows the pointer's side, while y is 130, 0 and -130 in turn.
        patrolIndex++;
        if (patrolIndex > 2) {
            patrolIndex = 0;
        }
        if (pointerX < hitCenterX()) {
            if (patrolIndex == 0) {
                return new int[] { -130, 130 };
            } else if (patrolIndex == 1) {
                return new int[] { -150, 0 };
            } else {
                return new int[] { -100, -130 };
            }
        } else {
            if (patrolIndex == 0) {
                return new int[] { 130, 130 };
            } else if (patrolIndex == 1) {
                return new int[] { 150, 0 };
            } else {
                return new int[] { 100, -130 };
            }
        }
    }

    // Turns the offset to the target into a velocity of about the type's speed; null when the target is too far.
    public final int[] aimAt(int targetX, int targetY) {
    	// These local dx and dy shadow the movement fields and are measured from the body's
    	// centre.
    	final long dx = targetX - getCenterX();
    	final long dy = targetY - getCenterY();
        // Eggs give up on targets more than 15000 away horizontally; every type gives up beyond
        // 16000 on either axis.
        if (type == TYPE_EGG && (dx > 15000 || dx < -15000)) {
            return null;
        }
        if (dx > 16000 || dy > 16000 || dx < -16000 || dy < -16000) {
            return null;
        }
        long speed = 0;
        if (type == TYPE_EGG) {
            if (dx > 0) {
                speed = 140;
            } else {
                speed = 110;
            }
        } else if (type == TYPE_BOUNCER) {
            speed = 140;
        } else {
            speed = 110;
        }
        // The horizontal offset gets a lead of half the Manhattan distance times 100/speed, always
        // added in the positive direction. For dx 3000, dy 4000 and speed 140: 3500 * 100 / 140 =
        // 2500, so d is 5500.
        long d = dx + (((Math.abs(dx) + Math.abs(dy)) >> 1) * 100) / speed;
        if (d > 16000 || d < -16000) {
            return null;
        }
        // imbalance is the squared length over speed squared. Continuing the example, 46250000 /
        // 19600 = 2359, giving vx2 12823 and vy2 6782, whose roots are about 113 and 82, a length
        // near 140.
        long speedProduct = d * d + dy * dy;
        long imbalance = speedProduct / (speed * speed);
        // When the target is closer than speed, imbalance would be 0. Clamping it to 1 avoids
        // division by zero and returns the raw offset instead.
        if (imbalance == 0) {
            imbalance = 1;
        }
        long vx2 = (d * d) / imbalance;
        long vy2 = (dy * dy) / imbalance;
        long vx = Util.sqrtRound(vx2);
        // Squaring dropped the signs, so they are restored from d and dy.
        if (d < 0) {
            vx = -vx;
        }
        long vy = Util.sqrtRound(vy2);
        if (dy < 0) {
            vy = -vy;
        }
        return new int[] { (int) vx, (int) vy };
    }

    public final int getScore() {
        if (type == TYPE_EGG) {
            return 100;
        }
        if (type == TYPE_BOUNCER) {
            return 150;
        }
        return 200;
    }

    /**
     * Does nothing unless the body is visible and homing. The box moves by the same delta as the
     * position.
     */
    public final void reset() {
        if (!this.visible) {
            return;
        }
        // Moving by the difference puts the body back on its start point. frame is not cleared, so
        // if it already meets the new limit, the next isFireTick returns true.
        if (homing) {
            int dx = startX - x;
            int dy = startY - y;
            x += dx;
            y += dy;
            hitX += dx;
            hitY += dy;
            homing = false;
            cooldown = 0;
            pickFrameLimit();
        }
    }
    
}
