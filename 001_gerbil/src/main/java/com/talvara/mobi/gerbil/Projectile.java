/*
 * Moves a Body projectile of kind 0-4 in a straight line; each kind has its own size and hit box
 * inset. Each update call scales the stored speed by a percentage, moves the position and box
 * together, and spends a travel budget. The projectile turns invisible once that budget runs out.
 * toBytes and the byte constructor round-trip it through a 16-byte record tagged 64.
 */
package com.talvara.mobi.gerbil;

public final class Projectile extends Body {

    private int kind = 0;
    private int speedX = 100;
    private int speedY = 100;
    private int moveX = 0;
    private int moveY = 0;
    private int travelled = 0;

    /**
     * travelled is a remaining distance budget that update counts down, not a distance already
     * covered.
     */
    public Projectile(int kind, int x, int y, int travelled, int speedX, int speedY) {
        this.kind = kind;
        this.travelled = travelled;
        this.speedX = speedX;
        this.speedY = speedY;
        this.x = x;
        this.y = y;
        onLoaded();
    }

    protected final void onLoaded() {
        if (kind == 3) {
            this.width = 1600;
            this.height = 700;
        } else if (kind == 4) {
            this.width = 900;
            this.height = 600;
        } else {
            this.width = 1500;
            this.height = 1500;
        }

        // Kinds 0 and 2 inset 200 on every side. Kind 1 insets 200 left, 300 right, 400 top and
        // 100 below. Kinds 3 and 4 inset 100 per side. Any other kind uses the full box.
        if (kind == 0) {
            hitX = x + 200;
            hitY = y + 200;
            hitWidth = width - 400;
            hitHeight = height - 400;
        } else if (kind == 2) {
            hitX = x + 200;
            hitY = y + 200;
            hitWidth = width - 400;
            hitHeight = height - 400;
        } else if (kind == 1) {
            hitX = x + 200;
            hitY = y + 400;
            hitWidth = width - 500;
            hitHeight = height - 500;
        } else if (kind == 3) {
            hitX = x + 100;
            hitY = y + 100;
            hitWidth = width - 200;
            hitHeight = height - 200;
        } else if (kind == 4) {
            hitX = x + 100;
            hitY = y + 100;
            hitWidth = width - 200;
            hitHeight = height - 200;
        } else {
            hitX = x;
            hitY = y;
            hitWidth = width;
            hitHeight = height;
        }
    }

    public Projectile(byte[] data) {
        kind = data[0] & 7;
        decodePosition(data);
        // Speeds, moves and travelled are all read as signed 16-bit values.
        speedX = (data[6] << 8) + Util.unsigned(data[7]);
        speedY = (data[8] << 8) + Util.unsigned(data[9]);
        moveX = (data[10] << 8) + Util.unsigned(data[11]);
        moveY = (data[12] << 8) + Util.unsigned(data[13]);
        travelled = (data[14] << 8) + Util.unsigned(data[15]);
    }

    public final byte[] toBytes() {
        byte[] data = new byte[16];
        data[0] = (byte)(64 + kind);
        encodePosition(data);
        data[6] = (byte)((speedX & 0x00FF00) / 256);
        data[7] = (byte)(speedX);
        data[8] = (byte)((speedY & 0x00FF00) / 256);
        data[9] = (byte)(speedY);
        data[10] = (byte)((moveX & 0x00FF00) / 256);
        data[11] = (byte)(moveX);
        data[12] = (byte)((moveY & 0x00FF00) / 256);
        data[13] = (byte)(moveY);
        data[14] = (byte)((travelled & 0x00FF00) / 256);
        data[15] = (byte)(travelled);
        return data;
    }

    public final boolean update(int speedModifier) {
        // speedModifier is a percentage, and integer division truncates toward zero: speedX 120 at
        // 50 gives moveX 60.
        moveX = speedX * speedModifier / 100;
        moveY = speedY * speedModifier / 100;
        x += moveX;
        y += moveY;
        hitX += moveX;
        hitY += moveY;
        // Only horizontal movement uses up the budget: its absolute value is subtracted, so
        // travelled 3000 with moveX -60 leaves 2940.
        travelled += (moveX < 0 ? moveX : -moveX);
        // The return value tells the caller whether budget remains; once travelled reaches 0 or
        // below, the projectile stays invisible.
        visible = travelled > 0;
        return visible;
    }

    public final int getType() {
        return kind;
    }

}
