/**
 * A tower on the map. Its stats are copied from a row of the tower table (tower.td): damage from
 * columns 3-6, range from 7-10, speed from 11-14 and effect from 19-22, one column per level.
 */
class Unit {
    /** Tower kind 0-7, the row of the tower table. */
    int kind;
    /** Level 1-4. */
    int level;
    /** Pixel position, the centre of its 16-pixel cell (cell * 16 + 8). */
    int x;
    int y;
    int damage;
    int range;
    /** Ticks between attacks: cooldown counts up to it and wraps to 0. */
    int speed;
    /** Speed of the tower's shots in pixels per tick (column 18). */
    int shotSpeed;
    /** Splash damage dealt to enemies near the one hit. */
    int effect;
    /** What the tower shoots at: 0 ground, 1 air, 2 both (column 23). */
    int targetType;
    /** Shot style (column 24), handed on to its shots. */
    int shotStyle;
    int cooldown;
    /** Set while the tower is attacking; it ends when cooldown wraps. */
    boolean firing;

    // Copied when a sold tower's slot is filled, but read nowhere.
    int frame;
    int counter;
    int target;
    int phase;
    int facing;
    int state;
    int timer;
    int targetIndex;
    int angle;

    Unit(int kind, int level, int x, int y, int damage, int range, int speed, int shotSpeed,
            int effect, int targetType, int shotStyle, int cooldown, boolean firing) {
        this.kind = kind;
        this.level = level;
        this.x = x;
        this.y = y;
        this.damage = damage;
        this.range = range;
        this.speed = speed;
        this.shotSpeed = shotSpeed;
        this.effect = effect;
        this.targetType = targetType;
        this.shotStyle = shotStyle;
        this.cooldown = cooldown;
        this.firing = firing;
    }
}
