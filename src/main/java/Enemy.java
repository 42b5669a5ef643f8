/**
 * An enemy of the current wave. state: 0 waiting to reach the anchor, 1 walking, 2-4 hit, 8-44
 * lightning charge, 48-55 applying damageTaken, 100-119 dying, 120 gone.
 */
class Enemy {
    int state;
    /** Pixel position on the path; offsetX/offsetY shift where it is drawn and hit. */
    int x;
    int y;
    int offsetX;
    int offsetY;
    int radius;
    /** 0 down, 1 right, 2 up, 3 left. */
    int direction;
    /** Pixels moved per tick. */
    int speed;
    /** Which way to turn at a fork: 1 right, else left. */
    int turnPreference;
    int hp;
    /** 0 ground, 1 air. */
    int isFly;
    /** Armor 0 none, 1 physical, 2 fire, 3 ice, 4 earth, 5 wind, 6 thunder. */
    int monsterType;
    /** Resistance in percent. */
    int immune;
    /** Lightning damage waiting to be applied. */
    int damageTaken;
    /** Above 0 counts up to slowCountDown while slowed; below 0 stunned for stunTimer ticks. */
    int statusEffect;
    int stunTimer;
    int slowCountDown;

    Enemy(int speed, int radius, int x, int y, int offsetX, int offsetY, int direction, int hp,
            int isFly, int monsterType, int turnPreference, int immune, int state,
            int damageTaken, int statusEffect, int stunTimer, int slowCountDown) {
        this.speed = speed;
        this.radius = radius;
        this.x = x;
        this.y = y;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.direction = direction;
        this.hp = hp;
        this.isFly = isFly;
        this.monsterType = monsterType;
        this.turnPreference = turnPreference;
        this.immune = immune;
        this.state = state;
        this.damageTaken = damageTaken;
        this.statusEffect = statusEffect;
        this.stunTimer = stunTimer;
        this.slowCountDown = slowCountDown;
    }
}
