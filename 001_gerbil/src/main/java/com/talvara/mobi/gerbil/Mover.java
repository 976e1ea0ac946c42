package com.talvara.mobi.gerbil;

/**
 * A Body with a direction, signed projectile speeds, a projectile type and a frame counter. It
 * round-trips through a 15-byte record.
 */
public final class Mover extends Body {

    private int direction = 0;
    private int projectileType = 0;
    private int range = 0;
    private int projectileDx = 100;
    private int projectileDy = 100;
    private int frame = 0;
    private int frameLimit = 7;

    public Mover(int direction, int x, int y, int range, int speed, int frameLimit) {
        this.frameLimit = frameLimit;
        this.direction = direction;
        this.range = range;
        this.x = x;
        this.y = y;
        // Directions 0, 1 and 3 set the speed signs and projectile type from speed. Other directions keep
        // speed 100 on both axes and projectile type 0, and ignore the speed argument.
        if (direction == 0) {
            this.projectileDx = speed;
            this.projectileDy = speed;
            this.projectileType = 0;
        } else if (direction == 1) {
            this.projectileDx = -speed;
            this.projectileDy = speed;
            this.projectileType = 1;
        } else if (direction == 3) {
            this.projectileDx = -speed;
            this.projectileDy = -speed;
            this.projectileType = 2;
        }
        onLoaded();
    }

    protected final void onLoaded() {
        if (direction == 0) {
            this.width = 2300;
            this.height = 1900;
        } else {
            this.width = 1500;
            this.height = 1500;
        }
        // The box is the full body, with no inset.
        hitX = x;
        hitY = y;
        hitWidth = width;
        hitHeight = height;
    }

    public Mover(byte[] data) {
        direction = data[0] & 7;
        decodePosition(data);
        // Unlike Boss's startX, range is stored as a signed 16-bit value here.
        range = (data[6] << 8) + Util.unsigned(data[7]);
        projectileDx = (data[8] << 8) + Util.unsigned(data[9]);
        projectileDy = (data[10] << 8) + Util.unsigned(data[11]);
        projectileType = data[12];
        frame = data[13];
        frameLimit = data[14];
    }

    public final byte[] toBytes() {
        byte[] data = new byte[15];
        // 80 is the record tag. Direction is stored in bits 0-2.
        data[0] = (byte)(80 + direction);
        encodePosition(data);
        data[6] = (byte)((range & 0x00FF00) / 256);
        data[7] = (byte)(range);
        data[8] = (byte)((projectileDx & 0x00FF00) / 256);
        data[9] = (byte)(projectileDx);
        data[10] = (byte)((projectileDy & 0x00FF00) / 256);
        data[11] = (byte)(projectileDy);
        data[12] = (byte)(projectileType);
        data[13] = (byte)(frame);
        data[14] = (byte)(frameLimit);
        return data;
    }

    public final int getDirection() {
        return direction;
    }

    public final int getRange() {
        return range;
    }

    public final int getProjectileDx() {
        return projectileDx;
    }

    public final int getProjectileDy() {
        return projectileDy;
    }

    public final int getProjectileType() {
        return projectileType;
    }

    /**
     * Returns true on wrap to frame 0.
     */
    public final boolean isFireTick() {
        frame++;
        if (frame >= frameLimit) {
            frame = 0;
            return true;
        }
        return false;
    }

    /**
     * True for frames 0 and 1 of each cycle.
     */
    public final boolean isAltFrame() {
        if (frame < 2) {
            return true;
        }
        return false;
    }

}
