/**
 * A tower's shot. shotState 0-1 flying, 2-6 impact, above 6 removed.
 */
class Shot {
    /** The kind of the tower that fired it. */
    int shotType;
    int vx;
    int vy;
    /** The firing tower's target (0 ground, 1 air, 2 both). */
    int targetType;
    int angle;
    int x;
    int y;
    /** The edge of the tower's range along the aim line; the shot ends there. */
    int targetX;
    int targetY;
    int damage;
    /** Splash damage to enemies near the one hit. */
    int extraDamage;
    int shotStyle;
    int shotState;
    /** Angle in degrees from the target back to the tower, picks the arrow frame. */
    int animationFrame;
    /** Read only: a shot with delay below 0 is not drawn on its first frame. */
    int delay;

    Shot(int shotType, int vx, int vy, int targetType, int angle, int x, int y, int targetX,
            int targetY, int damage, int extraDamage, int shotStyle, int shotState,
            int animationFrame) {
        this.shotType = shotType;
        this.vx = vx;
        this.vy = vy;
        this.targetType = targetType;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.damage = damage;
        this.extraDamage = extraDamage;
        this.shotStyle = shotStyle;
        this.shotState = shotState;
        this.animationFrame = animationFrame;
    }
}
