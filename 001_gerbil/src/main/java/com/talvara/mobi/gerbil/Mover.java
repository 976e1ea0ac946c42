package com.talvara.mobi.gerbil;

/**
 * A Body with a kind, signed speeds, a direction code and a frame counter. It round-trips through
 * a 15-byte record.
 */
public final class Mover extends Body {

    private int kind = 0;
    private int direction = 0;
    private int startX = 0;
    private int speedX = 100;
    private int speedY = 100;
    private int frame = 0;
    private int frameLimit = 7;

    public Mover(int kind, int x, int y, int startX, int speed, int frameLimit) {
        this.frameLimit = frameLimit;
        this.kind = kind;
        this.startX = startX;
        this.x = x;
        this.y = y;
        // Kinds 0, 1 and 3 set the speed signs and direction code from speed. Other kinds keep
        // speed 100 on both axes and direction 0, and ignore the speed argument.
        if (kind == 0) {
            this.speedX = speed;
            this.speedY = speed;
            this.direction = 0;
        } else if (kind == 1) {
            this.speedX = -speed;
            this.speedY = speed;
            this.direction = 1;
        } else if (kind == 3) {
            this.speedX = -speed;
            this.speedY = -speed;
            this.direction = 2;
        }
        onLoaded();
    }

    protected final void onLoaded() {
        if (kind == 0) {
            this.width = 2300;
            this.height = 1900;
        } else {
            this.width = 1500;
            this.height = 1500;
        }
        // The box is the full body, with no inset.
        lastX = x;
        lastY = y;
        lastWidth = width;
        lastHeight = height;
    }

    public Mover(byte[] data) {
        kind = data[0] & 7;
        decodePosition(data);
        // Unlike Gerbil2, startX is stored as a signed 16-bit value here.
        startX = (data[6] << 8) + Util.unsigned(data[7]);
        speedX = (data[8] << 8) + Util.unsigned(data[9]);
        speedY = (data[10] << 8) + Util.unsigned(data[11]);
        direction = data[12];
        frame = data[13];
        frameLimit = data[14];
    }

    public final byte[] toBytes() {
        byte[] data = new byte[15];
        // 80 is the record tag. Kind is stored in bits 0-2.
        data[0] = (byte)(80 + kind);
        encodePosition(data);
        data[6] = (byte)((startX & 0x00FF00) / 256);
        data[7] = (byte)(startX);
        data[8] = (byte)((speedX & 0x00FF00) / 256);
        data[9] = (byte)(speedX);
        data[10] = (byte)((speedY & 0x00FF00) / 256);
        data[11] = (byte)(speedY);
        data[12] = (byte)(direction);
        data[13] = (byte)(frame);
        data[14] = (byte)(frameLimit);
        return data;
    }

    public final int getKind() {
        return kind;
    }

    public final int getStartX() {
        return startX;
    }

    public final int getSpeedX() {
        return speedX;
    }

    public final int getSpeedY() {
        return speedY;
    }

    public final int getDirection() {
        return direction;
    }

    /**
     * Returns true on wrap to frame 0.
     */
    public final boolean advanceFrame() {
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
    public final boolean isStarting() {
        if (frame < 2) {
            return true;
        }
        return false;
    }

}
