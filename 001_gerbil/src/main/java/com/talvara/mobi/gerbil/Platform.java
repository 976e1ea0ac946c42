/*
 * Moves a Body of kind 0, 1 or 2 in one of three patterns, with offsetX/offsetY and the two
 * direction flags acting as per-kind motion state. Each move call applies one step, and reverse
 * undoes or mirrors that step after a collision. checkTrigger sets or clears triggered from x
 * against the visible window, with a margin that differs by kind. toBytes and the byte constructor
 * round-trip all of this through a 15-byte record tagged 112.
 */
package com.talvara.mobi.gerbil;

public final class Platform extends Body {

    private boolean triggered = false;
    private int kind = 0;
    private int offsetX = 0;
    private int offsetY = 0;
    private boolean rightDirection = true;
    private boolean downDirection = true;
    private int step = 0;
    private int range = 0;

    public Platform(int kind, int x, int y, int step, int range) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.step = step;
        this.range = range;

        // Kind 0 starts with offsetY at -range, so its first move shifts y by -range. Kind 1
        // leaves both offsets at 0 until move sets them.
        if (kind == 0) {
            offsetX = 0;
            offsetY = -range;
        } else if (kind == 2) {
            offsetX = 0;
            offsetY = 0;
        }

        onLoaded();
    }

    protected final void onLoaded() {
        if (kind == 1) {
            this.width = 2000;
            this.height = 2200;
        } else if (kind == 0) {
            this.width = 1800;
            this.height = 1200;
        } else if (kind == 2) {
            this.width = 1800;
            this.height = 1800;
        }
        // Kind 0 insets the box 700 on the left, 100 on the right, 100 on top and 300 below, so
        // 1800 by 1200 becomes 1000 by 800. Kind 2 insets 700 on the left and top and 100 on the
        // right and bottom. Other kinds inset 100 on every side.
        if (kind == 0) {
            hitX = x + 700;
            hitY = y + 100;
            hitWidth = width - 800;
            hitHeight = height - 400;
        } else if (kind == 2) {
            hitX = x + 700;
            hitY = y + 700;
            hitWidth = width - 800;
            hitHeight = height - 800;
        } else {
            hitX = x + 100;
            hitY = y + 100;
            hitWidth = width - 200;
            hitHeight = height - 200;
        }
    }

    public Platform(byte[] data) {
        kind = data[0] & 7;
        triggered = (data[0] & 8) > 0;
        decodePosition(data);
        // Offsets, step and range are signed 16-bit values. Bit 0 of byte 14 is rightDirection and
        // bit 1 is downDirection.
        offsetX = (data[6] << 8) + Util.unsigned(data[7]);
        offsetY = (data[8] << 8) + Util.unsigned(data[9]);
        step = (data[10] << 8) + Util.unsigned(data[11]);
        range = (data[12] << 8) + Util.unsigned(data[13]);
        rightDirection = (data[14] & 1) > 0;
        downDirection = (data[14] & 2) > 0;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[15];
        // 112 is the record tag, bit 3 holds triggered, and kind takes bits 0-2.
        data[0] = (byte)(112 + (triggered ? 8 : 0) + kind);
        encodePosition(data);
        data[6] = (byte)((offsetX & 0x00FF00) / 256);
        data[7] = (byte)(offsetX);
        data[8] = (byte)((offsetY & 0x00FF00) / 256);
        data[9] = (byte)(offsetY);
        data[10] = (byte)((step & 0x00FF00) / 256);
        data[11] = (byte)(step);
        data[12] = (byte)((range & 0x00FF00) / 256);
        data[13] = (byte)(range);
        data[14] = (byte)(((rightDirection ? 1 : 0) + (downDirection ? 2 : 0)));
        return data;
    }

    // Kind 1 follows the pointer, kind 0 swings back and forth, kind 2 wanders in random directions.
    public final boolean move(int speed, int pointerX, int pointerY) {
        if (kind == 1) {
            // Compares the pointer with the hit box centre and steps half of speed toward it on
            // each axis, so speed 300 gives 150 per axis.
            if (pointerX < hitX + hitWidth / 2) {
                offsetX = -speed / 2;
            } else {
                offsetX = speed / 2;
            }
            if (pointerY < hitY + hitHeight / 2) {
                offsetY = -speed / 2;
            } else {
                offsetY = speed / 2;
            }
            x += offsetX;
            hitX += offsetX;
            y += offsetY;
            hitY += offsetY;
        } else if (kind == 0) {
            // The offset is applied before it changes, so it works as a velocity that ramps by
            // step and flips direction at ±range. With range 400 and step 100, offsetY runs -400,
            // -300, and so on up to 400, then back down.
            x += offsetX;
            hitX += offsetX;
            y += offsetY;
            hitY += offsetY;
            if (rightDirection) {
                offsetX += step;
            } else {
                offsetX -= step;
            }
            if (downDirection) {
                offsetY += step;
            } else {
                offsetY -= step;
            }
            if (offsetX >= range || offsetX <= -range) {
                rightDirection = !rightDirection;
            }
            if (offsetY >= range || offsetY <= -range) {
                downDirection = !downDirection;
            }
        } else if (kind == 2) {
            // Moves step on each axis in the current directions. The offsets count distance since
            // the last turn check; after each range of travel, they reset and the axis flips when
            // randomInt(0, 2) returns 0.
            x += rightDirection ? step : -step;
            hitX += rightDirection ? step : -step;
            y += downDirection ? step : -step;
            hitY += downDirection ? step : -step;
            offsetX += step;
            offsetY += step;
            if (offsetX >= range) {
                offsetX = 0;
                if (Util.randomInt(0, 2) == 0) {
                    rightDirection = !rightDirection;
                }
            }
            if (offsetY >= range) {
                offsetY = 0;
                if (Util.randomInt(0, 2) == 0) {
                    downDirection = !downDirection;
                }
            }
        }
        return true;
    }

    public final void checkTrigger(int viewX, int viewWidth) {
        if (kind == 1) {
            // Kind 1 switches on when its right edge passes viewX and x is at most 4500 past the
            // view's right edge, and it switches off once its right edge is left of viewX.
            if (!triggered && x + width > viewX && x <= viewX + viewWidth + 4500) {
                triggered = true;
            } else if (triggered && x + width < viewX) {
                triggered = false;
            }
        } else if (kind == 0) {
            // Kinds 0 and 2 use a margin of a quarter of the view width: for viewX 10000 and width
            // 8000, they switch on when 8000 < x <= 20000 and off once x drops below 8000.
            if (!triggered && x > viewX - (viewWidth >> 2) && x <= viewX + viewWidth + (viewWidth >> 2)) {
                triggered = true;
            } else if (triggered && x < viewX - (viewWidth >> 2)) {
                triggered = false;
            }
        } else if (kind == 2) {
            if (!triggered && x > viewX - (viewWidth >> 2) && x <= viewX + viewWidth + (viewWidth >> 2)) {
                triggered = true;
            } else if (triggered && x < viewX - (viewWidth >> 2)) {
                triggered = false;
            }
        }
    }

    public final void reverse() {
        // Kind 1 still holds its last step in the offsets, so subtracting them undoes it. Kind 0
        // negates both its velocity and its directions. Kind 2 only flips its directions, so its
        // next move heads back.
        if (kind == 1) {
            x -= offsetX;
            hitX -= offsetX;
            y -= offsetY;
            hitY -= offsetY;
        } else if (kind == 0) {
            offsetX = -offsetX;
            offsetY = -offsetY;
            rightDirection = !rightDirection;
            downDirection = !downDirection;
        } else if (kind == 2) {
            rightDirection = !rightDirection;
            downDirection = !downDirection;
        }
    }

    public final boolean isTriggered() {
        return triggered;
    }

    public final int getType() {
        return kind;
    }

}
