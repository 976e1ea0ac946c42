/*
 * Loads one level from the resource /data/l.dat, where each level is a block whose bytes are
 * XOR-decoded by Util.xorCrypt using their offset within the block, and keeps its packed cell grid
 * plus the sprites placed in it. The constructor runs load once; getCellValue and getEntryRow then
 * read the grid, and the getters hand out the sprite arrays. The three pools (shots, projectiles,
 * timed sprites) fill only slots whose occupant is no longer visible, so a full pool drops new
 * entries. encode writes every sprite array as tagged records into an NPSave, and decode reads
 * them back in the same tag scheme, rebuilding the arrays.
 */
package com.talvara.mobi.gerbil;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Holds one level's packed cell grid and the sprites placed in it. Also holds pools of shots
 * (2), projectiles (20) and timed sprites (30), which are built on first use. encode and decode move sprite
 * state to and from a NPSave starting at byte 130.
 */
public final class LevelData
{
    /**
     * Two cells are packed per int, 16 bits each: the high byte holds flag bits and a 4-bit span
     * length, and the low byte holds the span's start value v.
     */
    private int[]     data        = null;
    private int       columns     = 0;
    /**
     * Stays -1 until load has read the header.
     */
    private int       rows        = -1;

    /**
     * The three pools stay null until their init method first runs, and decode sets them back to
     * null so that they are rebuilt.
     */
    private Walker[]      shots = null;
    private Projectile[]  projectiles = null;
    private TimedSprite[] timedSprites = null;
    private Mover[]       movers = null;
    private ChaserSprite[]chasers = null;
    private PatrolSprite[]patrols = null;
    private Platform[]    platforms = null;
    private Boss[]        bosses  = null;
    
    public LevelData(int offset, boolean load_sprites) {
        // Any level number outside 1..7 falls back to level 1.
        if (offset < 1 || offset > 7)
            offset = 1;
        this.load(offset, load_sprites);
    }

    
    /**
     * Each block begins with a 2-byte big-endian size that counts those 2 bytes, then 3 header
     * bytes, then the cells from block offset 5, then 4-byte sprite records up to the end of the
     * block.
     */
    private final void load(int level, boolean load_sprites) {
        // Runs only while no grid is loaded, so a second call on the same instance does nothing.
        if (this.data == null) {
            try {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/data/l.dat"));
                int size = 0;
                byte[] b_vbuffer = new byte[2]; /* variable length. */
                /* Read the size of the first level block. */
                stream.readFully(b_vbuffer);
                Util.xorCrypt(b_vbuffer, 0);
                // For example, decoded bytes 0x01 and 0x2C give a size of 300.
                size = (Util.unsigned(b_vbuffer[0])<<8) + Util.unsigned(b_vbuffer[1]);
                /* Skip ahead to our level. */
                for (int j = 1; j < level; j++) {
                    // The size field has already been read, so skipping size-2 bytes lands on the
                    // next block's size field.
                    stream.skipBytes(size-2);
                    stream.readFully(b_vbuffer);
                    Util.xorCrypt(b_vbuffer, 0);
                    size = (Util.unsigned(b_vbuffer[0])<<8) + Util.unsigned(b_vbuffer[1]);
                }
                /* Read the level header. */
                byte[] buffer = new byte[3];
                stream.readFully(buffer);
                // Key offset 2 matches the header's position right after the size field; the third
                // header byte is read but not used.
                Util.xorCrypt(buffer, 2);
                
                // Columns take the low 7 bits, and bit 7 becomes bit 8 of the row count, so rows
                // range up to 511. For example, 0x85 and 0x10 give 5 columns and 256+16 = 272
                // rows.
                this.columns = Util.unsigned(buffer[0])%128; /* Highest bit belongs to the row count. */
                this.rows = Util.unsigned(buffer[1])+((Util.unsigned(buffer[0])/128)<<8);
                // An odd row count is rounded up before halving: 5 rows by 10 columns gives
                // (6*10)/2 = 30 ints.
                this.data = new int[(((this.rows) + (this.rows%2 != 0 ? 1 : 0)) * this.columns)/2];
                b_vbuffer = new byte[4];
                for (int j = 0; j < this.data.length; j++) { /* Offset 5. */
                    stream.readFully(b_vbuffer);
                    // Each int takes 4 bytes, so its key offset is 5 + 4*j, its position within
                    // the block.
                    Util.xorCrypt(b_vbuffer, 5 + (j<<2));
                    this.data[j] = Util.readInt32(b_vbuffer, 0); /* Integer value. */
                }
                if (load_sprites == true) {
                    /* Load dynamic objects from the lower part of the level. */
                    buffer = new byte[(size-5)-(this.data.length<<2)];
                    stream.readFully(buffer);
                    Util.xorCrypt(buffer, 5 + (this.data.length<<2));
                    
                    Vector m_abuffer = new Vector();
                    Vector p_abuffer = new Vector();
                    Vector q_abuffer = new Vector();
                    Vector l_abuffer = new Vector();
                    Vector c_abuffer = new Vector();
                    for (int p = 0; p < buffer.length; p += 4) {
                        // Each record has column low byte, row, a flags byte (bit 7 is column bit
                        // 8, bits 4-6 direction, bits 0-3 type) and a subtype byte. For example,
                        // 0x10, 0x05, 0xA3, 0x00 is a patrol with direction 2 at column 256+16 =
                        // 272, row 5.
                        int c_h = (Util.unsigned(buffer[p+2])/128)<<8; /* highest bit belongs to the column. */
                        int c = c_h + Util.unsigned(buffer[p]);   /* int representing col. */
                        int r = Util.unsigned(buffer[p+1]);
                        int type = Util.unsigned(buffer[p+2])&0xf;
                        int direction = (Util.unsigned(buffer[p+2])&0x70)>>4;
                        int subtype = Util.unsigned(buffer[p+3]);
                        
                        if (type == 0) { /* Chaser */
                            // Tile coordinates are scaled by 1500 units per tile. A chaser's
                            // lifetime is subtype tiles less 800, so subtype 4 gives 6000-800 =
                            // 5200.
                            c_abuffer.addElement(new ChaserSprite(direction,c*15*100,r*15*100,subtype*15*100-8*100));
                        } else if (type == 1) { /* Platforms */
                            // Direction 0 and direction 2 pick an extent and time from the
                            // subtype, with an unmatched subtype taking the last branch; any other
                            // direction keeps both at 0.
                            int ext = 0, time = 0;
                            if (direction == 0) {
                                if (subtype == 1) {
                                    ext = 20;
                                    time = 200;
                                } else if (subtype == 2) {
                                    ext = 50;
                                    time = 250;
                                } else if (subtype == 3) {
                                    ext = 50;
                                    time = 500;
                                } else if (subtype == 4) {
                                    ext = 10;
                                    time = 300;
                                } else if (subtype == 5) {
                                    ext = 50;
                                    time = 700;
                                } else {
                                    ext = 10;
                                    time = 100;
                                }
                            } else if (direction == 2) {
                                if (subtype == 1) {
                                    ext = 300;
                                    time = 3000;
                                } else {
                                    ext = 200;
                                    time = 1000;
                                }
                            }
                            l_abuffer.addElement(new Platform(direction,c*15*100,r*15*100,ext,time));
                        } else if (type == 2) { /* boss */
                            q_abuffer.addElement(new Boss(direction,c*15*100,r*15*100));
                        } else if (type == 3) { /* patrol */
                            p_abuffer.addElement(new PatrolSprite(direction,c*15*100,r*15*100));
                        } else if (type == 4) { /* moving */
                            // The subtype byte packs the range in tiles into its high nibble and
                            // the variant into its low nibble.
                            int range = (subtype&0xf0)>>4;
                            // Variants 0 and 9..15 keep these defaults. For example, byte 0x35
                            // gives range 3 (4500 units) and variant 5, so start 14 and speed 250.
                            int speed = 420, start = 8;
                            subtype = subtype&0xf;
                            if (subtype == 1) {
                                start = 10;
                            } else if (subtype == 2) {
                                start = 12;
                            } else if (subtype == 3) {
                                start = 8;
                                speed = 250;
                            } else if (subtype == 4) {
                                start = 11;
                                speed = 250;
                            } else if (subtype == 5) {
                                start = 14;
                                speed = 250;
                            } else if (subtype == 6) {
                                start = 10;
                                speed = 80;
                            } else if (subtype == 7) {
                                start = 16;
                                speed = 80;
                            } else if (subtype == 8) {
                                start = 21;
                                speed = 80;
                            }
                            m_abuffer.addElement(new Mover(direction,c*15*100,r*15*100,range*15*100,speed,start));
                        }
                    }
                    // Records whose type is above 4 add nothing, and every array is created even
                    // when empty.
                    this.movers = new Mover[m_abuffer.size()];
                    this.patrols = new PatrolSprite[p_abuffer.size()];
                    this.bosses  = new Boss[q_abuffer.size()];
                    this.platforms = new Platform[l_abuffer.size()];
                    this.chasers = new ChaserSprite[c_abuffer.size()];
                    if (m_abuffer.size() > 0)
                        m_abuffer.copyInto(this.movers);
                    if (p_abuffer.size() > 0)
                        p_abuffer.copyInto(this.patrols);
                    if (q_abuffer.size() > 0)
                        q_abuffer.copyInto(this.bosses);
                    if (l_abuffer.size() > 0)
                        l_abuffer.copyInto(this.platforms);
                    if (c_abuffer.size() > 0)
                        c_abuffer.copyInto(this.chasers);
                } else {
                    this.movers = new Mover[0];
                    this.patrols = new PatrolSprite[0];
                    this.bosses  = new Boss[0];
                    this.platforms = new Platform[0];
                    this.chasers = new ChaserSprite[0];
                }
                stream.close();
            }
            catch (Exception e) {
                // Any failure, such as a missing resource or a block shorter than its size,
                // surfaces as an unchecked exception that carries only the original's class and
                // message.
                throw new RuntimeException(e.getClass() + " " +e.getMessage());
            }
        }
    }

    
    /**
     * Reads cell number column, the same cell getCellValue reads when its first argument is 0, and
     * returns -1 for a column outside the grid.
     */
    public final int getEntryRow(int column) {
        int i = 0;
        int v = 0;
        if (column < 0 || column >= this.columns)
            return -1;
        if (column%2 == 0)  /* two cells per int. */
            i = this.data[column/2]>>16;
        else
            i = this.data[column/2]&65535;
        // The result is the span start plus half its length: cell 0x0306 gives 6 + 3/2 = 7.
        v = (i&0xff) + (((i>>8)&0xff)&0xf)/2;
        return v;
    }
    
    
    public final ChaserSprite[] getChasers() { return this.chasers; }
    public final PatrolSprite[] getPatrols() { return this.patrols; }
    public final Platform[]     getPlatforms() { return this.platforms; }
    public final Boss[]         getBosses()  { return this.bosses;  }
    
    /** row is the tile column and y the tile row. Returns 0 for solid, -1 for open and 1..4 for a slope facet. **/
    public final int getCellValue(int row, int y) {
        // h is the cell's flag byte and v its span start; i is the cell index, two cells to an
        // int, with even indices in the upper half.
        int i = 0,h = 0,v = 0;
        if (row < 0 || row >= this.rows)
            return 0;
        if (y < 0 || y >= 255)
            return 0;
        // The first cell, counting down from the last column, whose start v is at most y decides
        // the result; when no cell qualifies the point is solid.
        for (int c = this.columns-1; c >= 0; c--) { /* read from right side. */
            if ((i = (row * this.columns)+c)%2 == 0) {
                h = this.data[i/2]>>24;
                v = (this.data[i/2]>>16)&255;
            } else {
                h = (this.data[i/2]>>8)&255;
                v = this.data[i/2]&255;
            }
            if (v <= y) {
                // A point on the span's start is a sloped facet only when bit 7 of h is set, with
                // bit 6 choosing 4 over 3.
                if (v == y) { /* only return hit facet. */
                    if ((h&0x80) > 0)
                        return ((h&0x40)>0) ? 4 : 3; /* vdown, hdown */
                    else
                        return -1;
                }
                // A point on the span's end is a sloped facet only when bit 5 is set, with bit 4
                // choosing 1 over 2. For example, h 0x23 and v 10 give 2 at y 13, -1 at y 12 and 0
                // at y 14.
                if ((v + (h&0xf)) == y) {
                    if ((h&0x20) > 0) /* vup, hup */
                        return ((h&0x10)>0) ? 1 : 2;
                    return -1;
                }
                // A point strictly inside the span is open, and one below it is solid.
                if ((v + (h&0xf)) > y)
                    return -1;
                return 0;
            }
        }
        /* if we get here, we haven't found anything.. */
        return 0;
    }
    
    /**
     * The shot takes the first invisible slot, and when both slots are visible it is dropped.
     */
    public final void addShot(Walker c) {
        this.initShots();
        for (int i = 0; i < this.shots.length; i++) {
            if (this.shots[i].isVisible() == false) {
                this.shots[i] = c;
                break;
            }
        }
    }
    
    
    public final Walker[] getShots() { this.initShots(); return this.shots; }
    
    
    /**
     * The placeholders are what addShot's visibility test looks at, so the pool must exist before
     * any slot is compared.
     */
    private final void initShots() {
        if (this.shots != null)
            return;
        this.shots = new Walker[2];
        for (int i = 0; i < this.shots.length; i++) {
            Walker w = new Walker(0,0,0);
            w.hide(false);
            this.shots[i] = w;
        }
    }
    
    
    /**
     * Builds the projectile from its arguments unchanged and places it in the pool under the same
     * slot rule.
     */
    public final void spawnProjectile(int type, int x, int y, int r, int h, int dest) {
        Projectile p = new Projectile(type,x,y,r,h,dest);
        this.insertProjectile(p);
    }
    
    
    /**
     * This uses the same slot reuse as addShot over 20 slots, and a full pool drops p.
     */
    private void insertProjectile(Projectile p) {
        this.initProjectiles();
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i].isVisible() == false) {
                this.projectiles[i] = p;
                break;
            }
        }
    }
    
    
    public final Projectile[] getProjectiles() { this.initProjectiles(); return this.projectiles; }
    
    
    private final void initProjectiles() {
        if (this.projectiles != null)
            return;
        this.projectiles = new Projectile[20];
        for (int i = 0; i < this.projectiles.length; i++) {
            Projectile q = new Projectile(0,0,0,0,0,0);
            q.hide(false);
            this.projectiles[i] = q;
        }
    }

    
    /**
     * TimedSprite subtracts 750 from x and y, half its 1500 size, so the point given becomes the
     * sprite's centre.
     */
    public final void spawnExplosion(int x, int y, int time) {
        TimedSprite s = new TimedSprite(x,y,time);
        this.insertTimedSprite(s);
    }
    
    
    /**
     * Uses the same first-invisible-slot rule over 30 slots, dropping t when none is free.
     */
    private void insertTimedSprite(TimedSprite t) {
        this.initTimedSprites();
        for (int i = 0; i < this.timedSprites.length; i++) {
            if (this.timedSprites[i].isVisible() == false) {
                this.timedSprites[i] = t;
                break;
            }
        }
    }
    
    public final TimedSprite[] getTimedSprites() {
        this.initTimedSprites();
        return this.timedSprites;
    }

    /**
     * The placeholders keep insertTimedSprite's visibility test working on the first call.
     */
    private final void initTimedSprites() {
        if (this.timedSprites != null)
            return;
        this.timedSprites = new TimedSprite[30];
        for (int i = 0; i < this.timedSprites.length; i++) {
            TimedSprite t = new TimedSprite(0,0,0);
            t.hide(false);
            this.timedSprites[i] = t;
        }
    }
    
    
    public final Mover[] getMovers() { return this.movers; }
    
    
    /**
     * The record order starts at byte 130 with patrols, shots, bosses, movers, platforms, chasers,
     * projectiles and then timed sprites; the getters build the pools first so that none of them
     * is null here.
     */
    public final void encode(NPSave store) {
        int i = LevelData.writeSprites(store,130, this.patrols); /* reserve space, write patrols. */
        i = LevelData.writeSprites(store, i, this.getShots());
        i = LevelData.writeSprites(store, i, this.bosses);
        i = LevelData.writeSprites(store, i, this.movers);
        i = LevelData.writeSprites(store, i, this.platforms);
        i = LevelData.writeSprites(store, i, this.chasers);
        i = LevelData.writeSprites(store, i, this.getProjectiles());
        i = LevelData.writeSprites(store, i, this.getTimedSprites());
        // Zero padding up to byte 2300 puts tag 0 after the last record, which is where decode
        // stops.
        while (i < 2300)
            store.writeByte(i++, 0);
    }
    
    
    private static int writeSprites(NPSave store, int i, Body[] bs) {
        // Writes each array from its last element to its first, so an encode followed by decode
        // leaves every array in reverse order.
        for (int b = bs.length-1; b >= 0; b--) {
            byte[] ba = bs[b].toBytes(); 
            for (int x = 0; x < ba.length; x++)
                store.writeByte(i++, ba[x]);
        }
        return i;
    }
    
    
    /**
     * Reads records from byte 130 until a byte whose high nibble is not a known tag, and replaces
     * every sprite array and pool with what it finds.
     */
    public final void decode(NPSave store) {
        int i = 130;
        boolean ended = false;
        Vector c_q = new Vector(), p_q = new Vector();
        Vector m_q = new Vector(), l_q = new Vector(), q_q = new Vector();
        // Clearing the pools makes the insert methods build fresh placeholders, so entries from
        // before the load do not survive.
        this.timedSprites = null;
        this.shots = null;
        this.projectiles = null;
        do {
            ended = true;
            // The high nibble of the record's first byte is its tag, and the record is read again
            // from that byte, which is why each branch passes i-1.
            int p = store.readByte(i++)>>4;
            if (p == 1) { /* timer */
                ended = false;
                // Each branch then skips the rest of its record: timed sprite 7 bytes, shot 10,
                // boss 23, projectile 16, mover and platform 15, patrol and chaser 8.
                this.insertTimedSprite(new TimedSprite(store.readBytes(i-1,7)));
                i += 6;
            } else if (p == 2) { /* shot */
                ended = false;
                this.addShot(new Walker(store.readBytes(i-1,10)));
                i += 9;
            } else if (p == 3) { /* bosses */
                ended = false;
                q_q.addElement(new Boss(store.readBytes(i-1,23)));
                i += 22;
            } else if (p == 4) { /* projectiles */
                ended = false;
                this.insertProjectile(new Projectile(store.readBytes(i-1,16)));
                i += 15;
            } else if (p == 5) { /* enemies: mover */
                ended = false;
                m_q.addElement(new Mover(store.readBytes(i-1,15)));
                i += 14;
            } else if (p == 6) { /* enemies: patrol */
                ended = false;
                p_q.addElement(new PatrolSprite(store.readBytes(i-1,8)));
                i += 7;
            } else if (p == 7) { /* enemies: platforms */
                ended = false;
                l_q.addElement(new Platform(store.readBytes(i-1,15)));
                i += 14;
            } else if (p == 8) { /* chasers */
                ended = false;
                c_q.addElement(new ChaserSprite(store.readBytes(i-1,8)));
                i += 7;
            }
        } while (ended == false);
        // Shots, projectiles and timed sprites went straight into their pools above; only the five
        // level sprite kinds are collected into new arrays here.
        this.chasers = new ChaserSprite[c_q.size()];
        c_q.copyInto(this.chasers);
        this.patrols = new PatrolSprite[p_q.size()];
        p_q.copyInto(this.patrols);
        this.movers = new Mover[m_q.size()];
        m_q.copyInto(this.movers);
        this.platforms = new Platform[l_q.size()];
        l_q.copyInto(this.platforms);
        this.bosses = new Boss[q_q.size()];
        q_q.copyInto(this.bosses);
    }
    
    
    /**
     * Stays null until getEndX first runs.
     */
    private Integer cachedEndX = null;
    
    
    /**
     * Returns the smallest x of any END_MARKER patrol plus 5000, computed once and cached. An end
     * marker at x 30000 gives 35000, and with none the result is 5005000.
     */
    public final int getEndX() {
        if (this.cachedEndX == null) {
            int min = 5000000;
            PatrolSprite b;
            for (int i = this.patrols.length-1; i >= 0; i--) {
                b = this.patrols[i];
                if (b.getType() == PatrolSprite.END_MARKER && b.getX() < min)
                    min = b.getX();
            }
            // The 5000 margin is added even when no end marker exists, which gives 5005000.
            min += 5000;
            this.cachedEndX = new Integer(min);
        }
        return (this.cachedEndX.intValue());
    }
}
